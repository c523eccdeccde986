/*
 * A Runnable holding a MainActivity, a JSONObject, an EditText, a Hoja.Ventana array and two ints.
 * Each run passes them, in constructor order, to a static MainActivity method. The array is kept
 * by reference, so entries written elsewhere are seen at run time.
 */
package com.drasator.cmobd;

import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda63 implements Runnable {
    public final MainActivity f$0;
    public final JSONObject f$1;
    public final EditText f$2;
    public final Hoja.Ventana[] f$3;
    public final int f$4;
    public final int f$5;

    public MainActivity$$ExternalSyntheticLambda63(MainActivity mainActivity, JSONObject json, EditText editText, Hoja.Ventana[] ventanas, int i, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = json;
        this.f$2 = editText;
        this.f$3 = ventanas;
        this.f$4 = i;
        this.f$5 = i2;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$QphKa6Cc7DnuKDDMoM4R1ET8NmQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

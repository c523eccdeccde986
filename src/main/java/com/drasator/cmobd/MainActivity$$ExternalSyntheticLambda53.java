/*
 * A Runnable that stores a MainActivity, a JSONObject, an EditText, a Hoja.Ventana array and an
 * int. On run it passes them, in that order, to a static MainActivity method. The Ventana array is
 * shared by reference with whoever created it.
 */
package com.drasator.cmobd;

import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda53 implements Runnable {
    public final MainActivity f$0;
    public final JSONObject f$1;
    public final EditText f$2;
    public final Hoja.Ventana[] f$3;
    public final int f$4;

    public MainActivity$$ExternalSyntheticLambda53(MainActivity mainActivity, JSONObject json, EditText editText, Hoja.Ventana[] ventanas, int i) {
        this.f$0 = mainActivity;
        this.f$1 = json;
        this.f$2 = editText;
        this.f$3 = ventanas;
        this.f$4 = i;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$8PGhq03qwZOA90B2lZcR_XiTLgU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}

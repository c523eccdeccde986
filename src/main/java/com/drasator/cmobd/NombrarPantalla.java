/*
 * A Runnable that stores a MainActivity, a JSONObject, an EditText, a Hoja.Ventana array and an
 * int. On run it passes them, in that order, to a static MainActivity method. The Ventana array is
 * shared by reference with whoever created it.
 */
package com.drasator.cmobd;

import android.widget.EditText;

import org.json.JSONObject;

public final class NombrarPantalla implements Runnable {
    public final MainActivity activity;
    public final JSONObject perfil;
    public final EditText campo;
    public final Hoja.Ventana[] ventana;
    public final int indice;

    public NombrarPantalla(MainActivity activity, JSONObject perfil, EditText campo, Hoja.Ventana[] ventana, int indice) {
        this.activity = activity;
        this.perfil = perfil;
        this.campo = campo;
        this.ventana = ventana;
        this.indice = indice;
    }

    @Override
    public final void run() {
        MainActivity.nombrarPantalla(this.activity, this.perfil, this.campo, this.ventana, this.indice);
    }
}

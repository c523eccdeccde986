/*
 * A Runnable holding a MainActivity, a JSONObject, an EditText, a Hoja.Ventana array and two ints.
 * Each run passes them, in constructor order, to a static MainActivity method. The array is kept
 * by reference, so entries written elsewhere are seen at run time.
 */
package com.drasator.cmobd;

import android.widget.EditText;

import org.json.JSONObject;

public final class AnadirPantalla implements Runnable {
    public final MainActivity activity;
    public final JSONObject perfil;
    public final EditText campo;
    public final Hoja.Ventana[] ventana;
    public final int indice;
    public final int tipo;

    public AnadirPantalla(MainActivity activity, JSONObject perfil, EditText campo, Hoja.Ventana[] ventana, int indice, int tipo) {
        this.activity = activity;
        this.perfil = perfil;
        this.campo = campo;
        this.ventana = ventana;
        this.indice = indice;
        this.tipo = tipo;
    }

    @Override
    public final void run() {
        MainActivity.anadirPantalla(this.activity, this.perfil, this.campo, this.ventana, this.indice, this.tipo);
    }
}

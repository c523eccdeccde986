/*
 * A Runnable holding a MainActivity, a String array, an int, a JSONObject and a second Runnable.
 * On run all of them go, in constructor order, to a static MainActivity method; the second
 * Runnable is passed along, not executed directly.
 */
package com.drasator.cmobd;

import org.json.JSONObject;

public final class ElegirOpcion implements Runnable {
    public final MainActivity activity;
    public final String[] opciones;
    public final int indice;
    public final JSONObject objeto;
    public final Runnable repintar;

    public ElegirOpcion(MainActivity activity, String[] opciones, int indice, JSONObject objeto, Runnable repintar) {
        this.activity = activity;
        this.opciones = opciones;
        this.indice = indice;
        this.objeto = objeto;
        this.repintar = repintar;
    }

    @Override
    public final void run() {
        MainActivity.elegirOpcion(this.activity, this.opciones, this.indice, this.objeto, this.repintar);
    }
}

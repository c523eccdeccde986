/*
 * A Runnable that stores a MainActivity, another Runnable, a Hoja.Ventana array and two ints.
 * Running it passes all five, in constructor order, to a static MainActivity method; the inner
 * Runnable is handed over, not run here.
 */
package com.drasator.cmobd;

public final class MoverEnLista implements Runnable {
    public final MainActivity activity;
    public final Runnable repintar;
    public final Hoja.Ventana[] ventana;
    public final int desde;
    public final int hasta;

    public MoverEnLista(MainActivity activity, Runnable repintar, Hoja.Ventana[] ventana, int desde, int hasta) {
        this.activity = activity;
        this.repintar = repintar;
        this.ventana = ventana;
        this.desde = desde;
        this.hasta = hasta;
    }

    @Override
    public final void run() {
        MainActivity.moverEnLista(this.activity, this.repintar, this.ventana, this.desde, this.hasta);
    }
}

/*
 * A Runnable that stores a MainActivity, another Runnable, a Hoja.Ventana array and two ints.
 * Running it passes all five, in constructor order, to a static MainActivity method; the inner
 * Runnable is handed over, not run here.
 */
package com.drasator.cmobd;

public final class MainActivity$$ExternalSyntheticLambda85 implements Runnable {
    public final MainActivity f$0;
    public final Runnable f$1;
    public final Hoja.Ventana[] f$2;
    public final int f$3;
    public final int f$4;

    public MainActivity$$ExternalSyntheticLambda85(MainActivity mainActivity, Runnable runnable, Hoja.Ventana[] ventanas, int i, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
        this.f$2 = ventanas;
        this.f$3 = i;
        this.f$4 = i2;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$jurBqogtZHG1xsNRZWjEoDmx9NE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}

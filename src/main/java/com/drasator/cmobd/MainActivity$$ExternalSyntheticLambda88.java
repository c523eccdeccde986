/*
 * A Runnable holding a MainActivity, a String array, an int, a JSONObject and a second Runnable.
 * On run all of them go, in constructor order, to a static MainActivity method; the second
 * Runnable is passed along, not executed directly.
 */
package com.drasator.cmobd;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda88 implements Runnable {
    public final MainActivity f$0;
    public final String[] f$1;
    public final int f$2;
    public final JSONObject f$3;
    public final Runnable f$4;

    public MainActivity$$ExternalSyntheticLambda88(MainActivity mainActivity, String[] cadenas, int i, JSONObject json, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = cadenas;
        this.f$2 = i;
        this.f$3 = json;
        this.f$4 = runnable;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$O12rxeV_E3n94qtquVgKM8DS7eY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}

/*
 * Writes the given display cutout mode into the window layout parameters, with no checks.
 */
package com.drasator.cmobd;

import android.view.WindowManager;

public abstract class RecorteDePantalla {
    public static void poner(WindowManager.LayoutParams atributos, int modo) {
        atributos.layoutInDisplayCutoutMode = modo;
    }
}

/*
 * A click listener that holds the values given at construction. On each click it passes them,
 * together with the clicked view, to a static MainActivity method. The arrays are stored as
 * references, so any changes to their contents are seen by later clicks and by whoever holds the
 * same arrays.
 */
package com.drasator.cmobd;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity$$ExternalSyntheticLambda156 implements View.OnClickListener {
    public final double[] f$0;
    public final int f$1;
    public final int f$2;
    public final double f$3;
    public final TextView f$4;
    public final String f$5;
    public final boolean[] f$6;
    public final Switch f$7;

    public MainActivity$$ExternalSyntheticLambda156(double[] valores, int i, int i2, double d, TextView textView, String texto, boolean[] banderas, Switch interruptor) {
        this.f$0 = valores;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = d;
        this.f$4 = textView;
        this.f$5 = texto;
        this.f$6 = banderas;
        this.f$7 = interruptor;
    }

    @Override
    public final void onClick(View view) {
        // Argument order matches the constructor, with the clicked view last.
        MainActivity.$r8$lambda$oZfF0KdqRDCiO1qrVwXx2e91Vlk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}

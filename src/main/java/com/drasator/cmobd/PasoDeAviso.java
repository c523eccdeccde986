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

public final class PasoDeAviso implements View.OnClickListener {
    public final double[] valores;
    public final int indice;
    public final int direccion;
    public final double paso;
    public final TextView texto;
    public final String unidad;
    public final boolean[] encendidos;
    public final Switch interruptor;

    public PasoDeAviso(double[] valores, int indice, int direccion, double paso, TextView texto, String unidad, boolean[] encendidos, Switch interruptor) {
        this.valores = valores;
        this.indice = indice;
        this.direccion = direccion;
        this.paso = paso;
        this.texto = texto;
        this.unidad = unidad;
        this.encendidos = encendidos;
        this.interruptor = interruptor;
    }

    @Override
    public final void onClick(View view) {
        // Argument order matches the constructor, with the clicked view last.
        MainActivity.pasoDeAviso(this.valores, this.indice, this.direccion, this.paso, this.texto, this.unidad, this.encendidos, this.interruptor, view);
    }
}

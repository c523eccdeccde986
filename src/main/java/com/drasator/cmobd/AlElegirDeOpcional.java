/*
 * Adapts a MainActivity.AlElegirOpcional to MainActivity.AlElegir by passing each pid call's
 * integer, unchanged, to the wrapped object.
 */
package com.drasator.cmobd;

public final class AlElegirDeOpcional implements MainActivity.AlElegir {
    public final MainActivity.AlElegirOpcional opcional;

    public AlElegirDeOpcional(MainActivity.AlElegirOpcional opcional) {
        this.opcional = opcional;
    }

    @Override
    public final void pid(int pid) {
        this.opcional.pid(pid);
    }
}

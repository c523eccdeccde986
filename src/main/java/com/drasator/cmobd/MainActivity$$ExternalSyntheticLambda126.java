/*
 * Adapts a MainActivity.AlElegirOpcional to MainActivity.AlElegir by passing each pid call's
 * integer, unchanged, to the wrapped object.
 */
package com.drasator.cmobd;

public final class MainActivity$$ExternalSyntheticLambda126 implements MainActivity.AlElegir {
    public final MainActivity.AlElegirOpcional f$0;

    public MainActivity$$ExternalSyntheticLambda126(MainActivity.AlElegirOpcional alElegirOpcional) {
        this.f$0 = alElegirOpcional;
    }

    @Override
    public final void pid(int i) {
        this.f$0.pid(i);
    }
}

package com.drasator.cmobd;

import java.lang.reflect.Field;

/** Lo que las pruebas comparten: el estado de proceso que cada una empieza sin él. */
final class Pruebas {
    private Pruebas() {}

    static void estatico(Class<?> clase, String campo, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Olvida los únicos por proceso, que en Robolectric sobreviven de una prueba a otra. */
    static void limpiar() throws Exception {
        estatico(Perfiles.class, "todo", null);
        estatico(Almacen.class, "unico", null);
    }
}

/*
 * Holds shared test helpers that reset process-wide static state, which Robolectric keeps from one
 * test to the next in the same JVM. Tests call limpiar first. estatico writes a private static
 * field by reflection, and limpiar uses it together with direct assignments.
 */
package com.drasator.cmobd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/** Lo que las pruebas comparten: el estado de proceso que cada una empieza sin él. */
final class Pruebas {
    private Pruebas() {}

    /**
     * Sets a static field that clase itself declares; inherited fields are not found by
     * getDeclaredField.
     */
    static void estatico(Class<?> clase, String campo, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Olvida los estáticos de la app, que en Robolectric sobreviven de una prueba a otra. */
    static void limpiar() throws Exception {
        estatico(Perfiles.class, "todo", null);
        Field unico = Almacen.class.getDeclaredField("unico");
        unico.setAccessible(true);
        // The existing Almacen instance is closed before the reference to it is dropped.
        if (unico.get(null) != null) ((Almacen) unico.get(null)).close();
        unico.set(null, null);
        for (String f : new String[]{"cm", "cbCamara", "cbMovil", "camara", "obdWifi", "movil"}) estatico(Red.class, f, null);
        estatico(Obligatoria.class, "abierto", null);
        estatico(Envio.class, "modo", null);
        Envio.ultimo = "";
        Envio.fallo = false;
        estatico(Avisos.class, "actual", new org.json.JSONObject());
        Avisos.fuera.clear();
        Avisos.silencio.clear();
        Marchas.actual = null;
        ServicioObd.oyente = null;
        ServicioObd.pedirAverias = false;
        ServicioObd.pedirBorrarAverias = false;
        ServicioObd.posicion = null;
        // A fresh Estado supplies the defaults: final maps and collections are cleared in place,
        // other instance fields are copied from it, and static fields are skipped.
        ServicioObd.Estado nuevo = new ServicioObd.Estado();
        for (Field f : ServicioObd.Estado.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(ServicioObd.estado);
            if (v instanceof Map && Modifier.isFinal(f.getModifiers())) ((Map<?, ?>) v).clear();
            else if (v instanceof Collection && Modifier.isFinal(f.getModifiers())) ((Collection<?>) v).clear();
            else f.set(ServicioObd.estado, f.get(nuevo));
        }
    }
}

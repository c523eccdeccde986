package com.drasator.cmobd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perfiles de configuración por coche, guardados como JSON en las
 * preferencias. Los coches sin perfil propio usan el perfil general ("_").
 * Junto a los perfiles se guardan datos por coche en claves que empiezan
 * por "#" (avisos, marchas, RPM) y las marcas de las migraciones hechas.
 */
final class Perfiles {

    /**
     * Key of the general profile, and also the key that clave gives to null or blank car names, so
     * the general profile and those names share all "#" data.
     */
    static final String GENERAL = "_";

    // Todos los perfiles y datos por coche, cargados de las preferencias.
    private static JSONObject todo;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Perfiles() {}

    /**
     * Always goes through the application context, whatever context is passed, so every caller
     * reads and writes the same "cmobd" file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmobd", Context.MODE_PRIVATE);
    }

    private static String clave(String coche) {
        // Trims names, so " ABC " and "ABC" share one entry, and maps null, "" and "   " to
        // GENERAL.
        return (coche == null || coche.trim().isEmpty()) ? GENERAL : coche.trim();
    }

    /**
     * The first call parses the stored "perfiles" string, or starts from an empty object if it is
     * missing or fails to parse. Later calls reuse the cached tree, and each migration runs only
     * until its "#var_..." marker is set. Every caller holds the class lock, so loading and
     * migrating never overlap.
     */
    private static synchronized JSONObject todo(Context c) {
        if (todo == null) {
            try {
                todo = new JSONObject(prefs(c).getString("perfiles", "{}"));
            } catch (Exception e) {
                todo = new JSONObject();
            }
            // A missing general profile means a first run or unreadable data. Here the defaults
            // are built and any old positive global "rpm_max" is copied as a confirmed value,
            // since no "pend" flag is set.
            if (todo.optJSONObject(GENERAL) == null) {
                try {
                    todo.put(GENERAL, porDefecto(c));
                    // Migración: el rpm_max global antiguo pasa al perfil general.
                    int rpmAntiguo = prefs(c).getInt("rpm_max", 0);
                    if (rpmAntiguo > 0)
                        todo.put("#rpm", new JSONObject().put(GENERAL,
                                new JSONObject().put("max", rpmAntiguo)));
                } catch (Exception e) { /* no debería pasar */ }
                // Saved at once so the new general profile survives even if nothing else writes
                // the tree.
                grabar(c);
            }
            // Migración: la pantalla "Rally marcha" se añade al perfil
            // general, como segunda pantalla, si no tiene ninguna de marcha.
            if (!todo.has("#var_marcha")) {
                try {
                    JSONObject gen = todo.optJSONObject(GENERAL);
                    JSONArray pant = gen.optJSONArray("pantallas");
                    boolean conMarcha = false;
                    for (int i = 0; pant != null && i < pant.length(); i++)
                        if ("marcha".equals(pant.optJSONObject(i).optString("horizontal")))
                            conMarcha = true;
                    // Inserts the new screen at index 1. For example, [A,B,C] becomes
                    // [A,Marcha,B,C], and [A] or [] falls to the check below and becomes
                    // [A,Marcha] or [Marcha].
                    if (pant != null && !conMarcha) {
                        JSONArray nuevo = new JSONArray();
                        for (int i = 0; i < pant.length(); i++) {
                            if (i == 1) nuevo.put(pantallaRallyMarcha());
                            nuevo.put(pant.get(i));
                        }
                        if (pant.length() <= 1) nuevo.put(pantallaRallyMarcha());
                        gen.put("pantallas", nuevo);
                    }
                    todo.put("#var_marcha", true);
                } catch (Exception e) { /* se reintentará */ }
                grabar(c);
            }
        }
        // Migración: la pantalla "Rally velocidad" se añade al perfil
        // general, justo después de la primera pantalla de marcha.
        if (!todo.has("#var_vel")) {
            try {
                JSONObject gen = todo.optJSONObject(GENERAL);
                JSONArray pant = gen.optJSONArray("pantallas");
                // A general profile without a "pantallas" array is left as is, but the marker is
                // still set.
                if (pant != null) {
                    boolean conVel = false;
                    int posMarcha = -1;
                    for (int i = 0; i < pant.length(); i++) {
                        JSONObject p = pant.optJSONObject(i);
                        if ("Rally velocidad".equals(p.optString("nombre"))) conVel = true;
                        if ("marcha".equals(p.optString("horizontal")) && posMarcha < 0) posMarcha = i;
                    }
                    if (!conVel) {
                        JSONArray nuevo = new JSONArray();
                        for (int i = 0; i < pant.length(); i++) {
                            nuevo.put(pant.get(i));
                            if (i == posMarcha) nuevo.put(pantallaRallyVelocidad());
                        }
                        if (posMarcha < 0) nuevo.put(pantallaRallyVelocidad());
                        gen.put("pantallas", nuevo);
                    }
                }
                todo.put("#var_vel", true);
            } catch (Exception e) { /* se reintentará */ }
            grabar(c);
        }
        // Migración: en los perfiles de coche existentes se añaden, tras
        // la primera pantalla, la "Rally marcha" (con G) y la "Rally
        // velocidad" (sin G) que les falten.
        if (!todo.has("#var_coches")) {
            try {
                Iterator<String> it = todo.keys();
                List<String> perfiles = new ArrayList<>();
                while (it.hasNext()) {
                    String k = it.next();
                    if (!k.startsWith("#") && !k.equals(GENERAL)) perfiles.add(k);
                }
                for (String k : perfiles) {
                    JSONObject p = todo.optJSONObject(k);
                    JSONArray pant = p != null ? p.optJSONArray("pantallas") : null;
                    if (pant == null) continue;
                    boolean conMarcha = false, conVel = false;
                    for (int i = 0; i < pant.length(); i++) {
                        JSONObject pi = pant.optJSONObject(i);
                        // A "marcha" screen with "g" true (the default when absent) counts as
                        // Rally marcha. One with "g" false counts as Rally velocidad.
                        if (pi != null && "marcha".equals(pi.optString("horizontal")))
                            if (pi.optBoolean("g", true)) conMarcha = true; else conVel = true;
                    }
                    // The missing screens go right after the first one. For example, [A,B] with
                    // neither becomes [A,Marcha,Vel,B], and an empty array gains nothing because
                    // the loop never runs.
                    JSONArray nuevo = new JSONArray();
                    for (int i = 0; i < pant.length(); i++) {
                        nuevo.put(pant.get(i));
                        if (i == 0 && !conMarcha) nuevo.put(pantallaRallyMarcha());
                        if (i == 0 && !conVel) nuevo.put(pantallaRallyVelocidad());
                    }
                    p.put("pantallas", nuevo);
                }
                todo.put("#var_coches", true);
            } catch (Exception e) { /* se reintentará */ }
            grabar(c);
        }
        // Migración: las pantallas "rally" con orientación automática
        // pasan a horizontal.
        if (!todo.has("#var_hor")) {
            try {
                Iterator<String> it = todo.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.startsWith("#")) continue;
                    JSONObject p = todo.optJSONObject(k);
                    JSONArray pant = p != null ? p.optJSONArray("pantallas") : null;
                    if (pant == null) continue;
                    for (int i = 0; i < pant.length(); i++) {
                        JSONObject pi = pant.optJSONObject(i);
                        if (pi != null && "rally".equals(pi.optString("tipo"))
                                && "auto".equals(pi.optString("orientacion", "auto")))
                            pi.put("orientacion", "horizontal");
                    }
                }
                todo.put("#var_hor", true);
            } catch (Exception e) { /* se reintentará */ }
            grabar(c);
        }
        return todo;
    }

    private static synchronized void grabar(Context c) {
        prefs(c).edit().putString("perfiles", todo.toString()).apply();
    }

    /** Tras tocar un JSONObject devuelto por perfil(coche), persiste todo. */
    public static synchronized void guardado(Context c) {
        // Does nothing before the first load, since there are no edits to save yet.
        if (todo != null) grabar(c);
    }

    /** Perfil del coche para modificarlo; si no tiene, se crea como copia
     *  del general. */
    public static synchronized JSONObject paraCambiar(Context c, String coche) {
        // Returns the live object inside the tree, so callers edit it in place and then call
        // guardado.
        String k = clave(coche);
        JSONObject t = todo(c);
        JSONObject p = t.optJSONObject(k);
        boolean nuevo = p == null;
        if (nuevo) {
            // Perfil de coche nuevo: hereda de GENERAL con una COPIA profunda.
            try {
                // Round-trips through a string so the new car profile shares no nested objects
                // with the general one. It is only kept in memory until the next grabar.
                p = new JSONObject(t.optJSONObject(GENERAL).toString());
                t.put(k, p);
            } catch (Exception e) {
                p = t.optJSONObject(GENERAL); // fallback
            }
        }
        return p;
    }

    /** Perfil de un coche; si no tiene, el general. */
    public static synchronized JSONObject perfil(Context c, String coche) {
        JSONObject t = todo(c);
        // Returns the live object: for a car without its own profile, that is the general profile
        // itself.
        JSONObject p = t.optJSONObject(clave(coche));
        return p != null ? p : t.optJSONObject(GENERAL);
    }

    public static synchronized boolean propio(Context c, String coche) {
        String k = clave(coche);
        // False for the general key even though it exists, and true only when the car has its own
        // entry.
        return !k.equals(GENERAL) && todo(c).has(k);
    }

    /** Borra el perfil del coche para que use el general. */
    public static synchronized void usarGenerales(Context c, String coche) {
        String k = clave(coche);
        if (k.equals(GENERAL)) return;
        // Only the profile is removed; the car's "#" data (alerts, gears, RPM) stays.
        todo(c).remove(k);
        grabar(c);
    }

    /** Copia de los avisos guardados para el coche. */
    public static synchronized JSONObject avisos(Context c, String coche) {
        try {
            JSONObject todos = todo(c).optJSONObject("#avisos");
            if (todos == null) return new JSONObject();
            JSONObject a = todos.optJSONObject(clave(coche));
            // Returns a deep copy, so changing it never alters stored data; use ponerAviso to
            // write an alert.
            return a != null ? new JSONObject(a.toString()) : new JSONObject();
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Stores the given object by reference under the car and alert id, replacing any earlier alert
     * with the same id.
     */
    public static synchronized void ponerAviso(Context c, String coche, String id, JSONObject aviso) {
        try {
            JSONObject t = todo(c);
            JSONObject todos = t.optJSONObject("#avisos");
            if (todos == null) { todos = new JSONObject(); t.put("#avisos", todos); }
            JSONObject a = todos.optJSONObject(clave(coche));
            if (a == null) { a = new JSONObject(); todos.put(clave(coche), a); }
            // Sin umbral máximo ni mínimo activo, el aviso se quita.
            if (!aviso.optBoolean("umax") && !aviso.optBoolean("umin")) a.remove(id);
            else a.put(id, aviso);
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /** Texto de marchas guardado para el coche. */
    public static synchronized String marchas(Context c, String coche) {
        JSONObject m = todo(c).optJSONObject("#marchas");
        // Returns an empty string when no text is stored for the car.
        return m != null ? m.optString(clave(coche), "") : "";
    }

    public static synchronized void marchas(Context c, String coche, String txt) {
        try {
            JSONObject t = todo(c);
            JSONObject m = t.optJSONObject("#marchas");
            if (m == null) { m = new JSONObject(); t.put("#marchas", m); }
            // Overwrites any earlier text and saves the whole tree.
            m.put(clave(coche), txt);
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /**
     * Datos del número de marchas del coche: "n" es el número y "pend"
     * indica que está pendiente de confirmar. Con crear, se crean si faltan.
     */
    private static JSONObject nMarchas(Context c, String coche, boolean crear) {
        try {
            JSONObject t = todo(c);
            JSONObject todos = t.optJSONObject("#nmarchas");
            if (todos == null) { todos = new JSONObject(); t.put("#nmarchas", todos); }
            JSONObject m = todos.optJSONObject(clave(coche));
            if (m == null && crear) { m = new JSONObject(); todos.put(clave(coche), m); }
            return m;
        } catch (Exception e) { return null; }
    }

    /** Número de marchas guardado para el coche, o 0. */
    public static synchronized int numMarchas(Context c, String coche) {
        JSONObject m = nMarchas(c, coche, false);
        return m != null ? m.optInt("n", 0) : 0;
    }

    /** Número de marchas recibido de CM: confirma el pendiente si coincide;
     *  sin pendiente, se guarda. */
    public static synchronized void numMarchasDeCm(Context c, String coche, int n) {
        // Values outside 1..10 are ignored.
        if (n < 1 || n > 10) return;
        try {
            JSONObject m = nMarchas(c, coche, true);
            // A value set by ponerNumMarchas waits here. For example, after ponerNumMarchas(6), a
            // report of 5 changes nothing, and a report of 6 clears "pend". Without a pending
            // value, a new report replaces "n".
            if (m.optBoolean("pend")) {
                // Se confirma si coincide con el valor pendiente.
                if (m.optInt("n", 0) == n) { m.put("pend", false); grabar(c); }
                return;
            }
            if (m.optInt("n", 0) == n) return;
            m.put("n", n);
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /** Número de marchas pendiente de confirmar, o 0. */
    public static synchronized int numMarchasPendiente(Context c, String coche) {
        JSONObject m = nMarchas(c, coche, false);
        // Returns 0 once confirmed, even though numMarchas still returns the stored count.
        return (m != null && m.optBoolean("pend")) ? m.optInt("n", 0) : 0;
    }

    public static synchronized void ponerNumMarchas(Context c, String coche, int n) {
        try {
            JSONObject m = nMarchas(c, coche, true);
            // Zero or less clears the count and any pending state. A positive value stays pending
            // until numMarchasDeCm reports the same number.
            if (n <= 0) { m.remove("n"); m.put("pend", false); }
            else { m.put("n", n); m.put("pend", true); }
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /**
     * Same layout and side effect as nMarchas, under "#rpm". It is only called from synchronized
     * methods.
     */
    private static JSONObject rpm(Context c, String coche, boolean crear) {
        try {
            JSONObject t = todo(c);
            JSONObject todos = t.optJSONObject("#rpm");
            if (todos == null) { todos = new JSONObject(); t.put("#rpm", todos); }
            JSONObject r = todos.optJSONObject(clave(coche));
            if (r == null && crear) { r = new JSONObject(); todos.put(clave(coche), r); }
            return r;
        } catch (Exception e) { return null; }
    }

    /** RPM máximo del motor guardado para el coche, o 0. */
    public static synchronized int rpmMax(Context c, String coche) {
        JSONObject r = rpm(c, coche, false);
        // Returns the car's own positive maximum, whether pending or not.
        if (r != null && r.optInt("max", 0) > 0) return r.optInt("max");
        // Solo el perfil general recurre al valor general.
        if (!clave(coche).equals(GENERAL))
            return 0;
        r = rpm(c, GENERAL, false);
        return r != null ? r.optInt("max", 0) : 0;
    }

    public static synchronized int rpmPendiente(Context c, String coche) {
        JSONObject r = rpm(c, coche, false);
        // Only a value still waiting for confirmation is returned; otherwise 0.
        return (r != null && r.optBoolean("pend")) ? r.optInt("max", 0) : 0;
    }

    public static synchronized void ponerRpmMax(Context c, String coche, int rpm) {
        try {
            JSONObject r = rpm(c, coche, true);
            // Same pending scheme as ponerNumMarchas: zero or less clears, a positive value waits
            // for rpmDeCm.
            if (rpm <= 0) { r.remove("max"); r.put("pend", false); }
            else { r.put("max", rpm); r.put("pend", true); }
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /** RPM máximo recibido de CM: confirma el pendiente si coincide;
     *  sin pendiente, se guarda. */
    public static synchronized void rpmDeCm(Context c, String coche, int rpm) {
        // Readings outside 1000..25000 are ignored. For example, after ponerRpmMax(7000), a report
        // of 6800 leaves it pending and a report of 7000 confirms it.
        if (rpm < 1000 || rpm > 25000) return;
        try {
            JSONObject r = rpm(c, coche, true);
            if (r.optBoolean("pend")) {
                // Se confirma si coincide con el valor pendiente.
                if (r.optInt("max", 0) == rpm) { r.put("pend", false); grabar(c); }
                return;
            }
            if (r.optInt("max", 0) == rpm) return;
            r.put("max", rpm);
            grabar(c);
        } catch (Exception e) { /* informativo */ }
    }

    /** Pantalla rally, con luces, G, marcha y pedales. */
    public static JSONObject pantallaRally() throws JSONException {
        // Every call builds a new object, so callers and migrations never share screen instances.
        return new JSONObject()
                .put("nombre", "Rally").put("tipo", "rally")
                .put("tema", "oscuro").put("acento", Tema.ACENTOS[0])
                .put("orientacion", "horizontal")
                .put("cajas", new JSONArray().put("05").put("5C").put("0F").put("-1"))
                .put("luces", true)
                .put("g", true).put("marcha", true).put("pedales", true);
    }

    /** Rally marcha: como la Rally, con la marcha en horizontal y menos cajas. */
    public static JSONObject pantallaRallyMarcha() throws JSONException {
        // Starts from a fresh Rally screen and overrides the name, the "horizontal" field and the
        // boxes. Every other field, including "g" true, is inherited.
        return pantallaRally().put("nombre", "Rally marcha")
                .put("horizontal", "marcha").put("orientacion", "horizontal")
                .put("cajas", new JSONArray().put("05").put("5C").put("-1"));
    }

    /** Rally velocidad: como la Rally marcha, sin la G. */
    public static JSONObject pantallaRallyVelocidad() throws JSONException {
        // Differs from Rally marcha only in name and "g" false, which is the flag the car
        // migration uses to tell the two apart.
        return pantallaRallyMarcha().put("nombre", "Rally velocidad")
                .put("g", false);
    }

    /** Pantalla de rejilla con los datos dados, cada uno {pid, estilo, ancho}. */
    public static JSONObject pantallaRejilla(String nombre, int columnas, Object[][] pids)
            throws JSONException {
        // Each row must be {String, String, Integer}. Any other types throw ClassCastException
        // before the screen is built.
        JSONArray datos = new JSONArray();
        for (Object[] d : pids)
            datos.put(dato((String) d[0], (String) d[1], ((Integer) d[2]).intValue()));
        return new JSONObject()
                .put("nombre", nombre).put("tipo", "rejilla")
                .put("tema", "oscuro").put("acento", Tema.ACENTOS[1])
                .put("orientacion", "auto")
                .put("columnas", columnas).put("datos", datos);
    }

    public static JSONObject dato(String pid, String formato, int escala) throws JSONException {
        // The "formato" argument is stored as "estilo" and "escala" as "ancho"; "color" always
        // starts as "auto".
        return new JSONObject().put("pid", pid).put("estilo", formato)
                .put("ancho", escala).put("color", "auto");
    }

    /**
     * Builds the three rally screens, the "Motor" grid and a "Relojes" grid taken from the stored
     * "panel" list.
     */
    private static JSONObject porDefecto(Context c) throws JSONException {
        JSONArray pantallas = new JSONArray();

        // Pantallas rally.
        pantallas.put(pantallaRally());
        pantallas.put(pantallaRallyMarcha());
        pantallas.put(pantallaRallyVelocidad());

        // Rejilla Motor.
        pantallas.put(pantallaRejilla("Motor", 2, new Object[][] {
                {"0C", "reloj", 2}, {"0D", "cifra", 1}, {"05", "cifra", 1},
                {"04", "barra", 2}, {"11", "barra", 2}, {"0B", "cifra", 1},
                {"-1", "cifra", 1}, {"0C", "grafica", 2} }));

        // Relojes con el panel guardado en las preferencias.
        String panel = prefs(c).getString("panel", "0C,0D,05,04,11,-1");
        // Splits the panel on commas and skips empty entries, so "0C,,05" gives two gauges.
        JSONArray relojes = new JSONArray();
        for (String p : panel.split(","))
            if (!p.trim().isEmpty()) relojes.put(dato(p.trim(), "reloj", 1));
        pantallas.put(new JSONObject()
                .put("nombre", "Relojes")
                .put("tipo", "rejilla")
                .put("tema", "oscuro")
                .put("acento", Tema.ACENTOS[0])
                .put("orientacion", "auto")
                .put("columnas", 2)
                .put("datos", relojes));

        return new JSONObject().put("pantallas", pantallas);
    }

    /** PID: decimal con "-" delante (-1…), hex en los demás.
     *  pidTexto(-1) = "-1". */
    public static int pid(String p) {
        // Text starting with "-" is parsed as decimal and everything else as hexadecimal. For
        // example, "0C" gives 12 and "-1" gives -1. Text that fits neither format throws
        // NumberFormatException.
        p = p.trim();
        return p.startsWith("-") ? Integer.parseInt(p) : Integer.parseInt(p, 16);
    }
    public static String pidTexto(int pid) {
        // Inverse of pid for values it produces: 12 gives "0C", 5 gives "05" and -1 gives "-1".
        return pid < 0 ? String.valueOf(pid) : String.format("%02X", pid);
    }
}

/*
 * Checks each batch of vehicle readings against per-vehicle thresholds loaded from the profile by
 * cargar, which maps a box code to {umax,max,umin,min}. revisar records in fuera which boxes are
 * out of range and beeps or vibrates through pitar while they stay out. It writes a one-off
 * "aviso" event into the panel JSON. On each entry into the out-of-range state it builds an
 * incident and appends it to a JSON array kept in Prefs. enviar drains that queue on one
 * background thread, removing an item only after Envio.incidencia succeeds.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos de parámetros del coche por encima/debajo de un umbral: configurables
 * por coche en su perfil, con pitido/vibración en el móvil, evento en el JSON
 * del panel y cola de incidencias para enviar. Cada incidencia lleva un
 * instantáneo del resto de parámetros, el tramo y la posición.
 */
final class Avisos {
    static final int AGUA_ACEITE = -100;   // combinado aceite o refrigerante
    static final int COMBUSTIBLE = -102;   // combinado de combustible
    /**
     * Holds only the boxes currently out of range. An absent key means the box is in range or has
     * no reading.
     */
    static final Map<Integer, String> fuera = new ConcurrentHashMap<>();  // código caja -> "alto" | "bajo"
    /**
     * Epoch milliseconds until which beeps are suppressed. It is set by silenciar and dropped when
     * the box returns to range or loses its reading.
     */
    static final Map<Integer, Long> silencio = new ConcurrentHashMap<>(); // caja -> hasta cuándo no pita (60 s)
    /**
     * Time of the last beep per box. revisar sets it to 0 on entry, so the first beep fires at
     * once.
     */
    private static final Map<Integer, Long> ultimoPitido = new ConcurrentHashMap<>();
    private static ToneGenerator tono;
    /** Configuración actual: caja -> {umax,max,umin,min}. */
    private static volatile JSONObject actual = new JSONObject();
    private static volatile String vinActual = "";

    private Avisos() {}

    /** Carga los umbrales del coche desde su perfil. */
    public static void cargar(Context c, String vin) {
        String v = vin != null ? vin : "";
        // Otro coche: lo que estaba fuera era del anterior.
        if (!v.equals(vinActual)) { fuera.clear(); silencio.clear(); }
        vinActual = v;
        actual = Perfiles.avisos(c, vinActual);
    }

    /** Interruptor por canal: pit, vib, cm. */
    public static boolean como(Context c, String canal) {
        // A channel that was never stored defaults to 1, so it is on. Any other stored value means
        // off.
        return Prefs.num(c, "aviso_" + canal, 1) == 1;
    }
    public static void como(Context c, String canal, boolean on) {
        Prefs.ponNum(c, "aviso_" + canal, on ? 1 : 0);
    }

    /** ¿La caja tiene aviso activo? */
    public static boolean configurado(int caja) {
        // The combined code counts as configured if either box 5 or box 92 has a switch on.
        if (caja == AGUA_ACEITE) return configurado(5) || configurado(92);
        JSONObject a = de(caja);
        // An entry with both switches off counts as unconfigured.
        return a != null && (a.optBoolean("umax") || a.optBoolean("umin"));
    }

    /** Configuración de aviso de una caja (null si sin umbrales). */
    public static JSONObject de(int caja) {
        // Keys are the decimal text of the code, so negative codes are stored as "-7" or "-1".
        return actual.optJSONObject(String.valueOf(caja));
    }

    /** Guarda los umbrales de una caja en el perfil de {@code vin} y los recarga. */
    public static void poner(Context c, String vin, int caja, boolean umax, double max, boolean umin, double min) {
        try {
            // Both limits are saved even when their switch is off, because the flags decide
            // whether a limit applies. A failed save is swallowed and the reload still runs.
            JSONObject a = new JSONObject()
                    .put("umax", umax).put("max", max).put("umin", umin).put("min", min);
            Perfiles.ponerAviso(c, vin, String.valueOf(caja), a);
        } catch (Exception ignorar) {}
        cargar(c, vin);
        // If the value is still outside the new limits, the next revisar treats it as a fresh
        // entry, with a new incident and a new beep.
        fuera.remove(caja);   // re-evalúa desde cero con los umbrales nuevos
    }

    /**
     * Revisa los valores leídos contra los umbrales: cada paso de normal a
     * fuera encola una incidencia; mientras siga fuera, pita cada ~1,4 s salvo
     * silencio; al volver dentro limpia. Añade {@code aviso} al JSON del panel
     * (evento puntual).
     */
    public static void revisar(Context c, String vin, Map<Integer, Double> vals,
                                JSONObject pn, long ahora, Location loc) {
        // Takes a local copy of the volatile config, so the whole pass uses one configuration even
        // if cargar replaces it during the loop.
        JSONObject actual = Avisos.actual;
        // With no thresholds at all, leftover states are cleared without sending an "acaba" event.
        if (actual.length() == 0) { if (!fuera.isEmpty()) fuera.clear(); return; }
        Iterator<String> it = actual.keys();
        while (it.hasNext()) {
            String k = it.next();
            int caja;
            try { caja = Integer.parseInt(k); } catch (Exception e) { continue; }
            JSONObject a = actual.optJSONObject(k);
            if (a == null) continue;
            Double v = valor(vals, caja);
            String nuevo = null;   // "alto" | "bajo" | null
            if (v != null) {
                // The upper limit wins when both could apply. A missing "max" defaults to
                // Double.MAX_VALUE, so it never triggers. Example: max 110 and v 112.5 give
                // "alto".
                if (a.optBoolean("umax") && v > a.optDouble("max", Double.MAX_VALUE)) nuevo = "alto";
                else if (a.optBoolean("umin") && v < a.optDouble("min", -Double.MAX_VALUE)) nuevo = "bajo";
            }
            String antes = fuera.get(caja);
            // Only the move from in range to out of range yields an incident. Staying out on later
            // passes yields none, and a switch from "alto" to "bajo" keeps the first state.
            if (nuevo != null && antes == null) {
                fuera.put(caja, nuevo);
                ultimoPitido.put(caja, 0L);
                JSONObject inc = incidencia(vin, caja, v, a, nuevo, ahora, loc, vals);
                // The incident is copied through toString, so "estado" goes only into the panel
                // event and not into the queued incident.
                try { pn.put("aviso", new JSONObject(inc.toString()).put("estado", "empieza")); } catch (Exception e) {}
                // With the "cm" channel off, the panel still gets the event but nothing is queued.
                if (como(c, "cm")) encolar(c, inc);
            } else if (antes != null && v == null) {
                fuera.remove(caja);   // sin lectura: se limpia sin evento
                silencio.remove(caja);
            } else if (nuevo == null && antes != null) {
                fuera.remove(caja);
                silencio.remove(caja);
                try {
                    pn.put("aviso", new JSONObject().put("sensor", caja)
                            .put("nombre", PanelRally.nombreCaja(caja))
                            .put("estado", "acaba"));
                } catch (Exception e) {}
            }
            // Pitido + vibración mientras esté fuera, repitiendo cada ~1,4 s.
            if (nuevo != null) {
                long ms = System.currentTimeMillis();
                Long sil = silencio.get(caja);
                Long ult = ultimoPitido.get(caja);
                // A beep needs an expired silence and more than 1400 ms since the last beep. This
                // uses the wall clock, not ahora. Example: after a beep at t, the next can come no
                // sooner than t+1401.
                if ((sil == null || sil < ms) && (ult == null || ms - ult > 1400L)) {
                    ultimoPitido.put(caja, ms);
                    pitar(c);
                }
            }
        }
    }

    /** Un pitido corto + vibración, según los interruptores del móvil. */
    private static void pitar(Context c) {
        try {
            if (como(c, "pit")) {
                // The generator is created once on the alarm stream at volume 90 and reused for
                // every beep.
                if (tono == null)
                    tono = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
                tono.startTone(ToneGenerator.TONE_PROP_BEEP2, 220);
            }
        } catch (Exception ignorar) {}   // el pitido es accesorio: no tumba la lectura
        try {
            if (como(c, "vib")) {
                Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                // The timings are 0 ms delay, 200 ms on, 100 ms off and 200 ms on. A repeat index
                // of -1 plays the pattern once.
                if (v != null) v.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, 200, 100, 200}, -1));   // doble pulso corto
            }
        } catch (Exception e) {}
    }

    /**
     * Silencia 60 s los pitidos de la caja (o de ambas del combinado
     * AGUA_ACEITE) que esté fuera. Devuelve true si alguna lo estaba.
     */
    public static boolean silenciar(int caja) {
        // Only boxes already out of range get silenced, so calling this beforehand does nothing
        // and returns false.
        long hasta = System.currentTimeMillis() + 60_000L;
        boolean alguno = false;
        for (int sub : caja == AGUA_ACEITE ? new int[]{5, 92} : new int[]{caja})
            if (fuera.containsKey(sub)) { silencio.put(sub, hasta); alguno = true; }
        return alguno;
    }

    /** Valor de una caja; el combinado de combustible toma el primer PID disponible. */
    public static Double valor(Map<Integer, Double> vals, int caja) {
        if (caja == COMBUSTIBLE) {
            // The first key in this order that has a reading wins and is divided by 100. Example:
            // 250 becomes 2.5.
            for (int pid : new int[]{0x23, 0x59, 0x22, 0x0A}) {
                Double lam = vals.get(pid);
                if (lam != null) return lam / 100.0;
            }
            return null;
        }
        return vals.get(caja);
    }
    public static String unidad(int caja) {
        // These codes have fixed units. Every other code falls through to Pids.unidad.
        if (caja == 5 || caja == 92 || caja == 0x0F || caja == 0x46) return "°C";
        if (caja == 0x2F || caja == 0x04 || caja == 0x11) return "%";
        if (caja == Pids.TURBO || caja == COMBUSTIBLE) return "bar";
        if (caja == Pids.BATERIA) return "V";
        if (caja == 0x5E) return "L/h";
        return Pids.unidad(caja);
    }
    /** Paso del spinner del umbral: resolución real del parámetro. */
    public static double paso(int caja) {
        return caja == Pids.TURBO || caja == COMBUSTIBLE || caja == Pids.BATERIA ? 0.1 : 1.0;
    }

    /** Estado actual de una caja (null si dentro). */
    public static String estadoCaja(int caja) {
        if (caja == AGUA_ACEITE) {   // primero el refrigerante, si no el aceite
            String r5 = fuera.get(5), r92 = fuera.get(92);
            return r5 != null ? r5 : r92;
        }
        return fuera.get(caja);
    }

    /** Flecha de la caja: ↑ alto, ↓ bajo; ambos = ⇅; "" si sin aviso. */
    public static String icono(int caja) {
        boolean up = false, down = false;
        if (caja == AGUA_ACEITE) {
            JSONObject a5 = de(5), a92 = de(92);
            up = (a5 != null && a5.optBoolean("umax")) || (a92 != null && a92.optBoolean("umax"));
            down = (a5 != null && a5.optBoolean("umin")) || (a92 != null && a92.optBoolean("umin"));
        } else {
            JSONObject a = de(caja);
            up = a != null && a.optBoolean("umax");
            down = a != null && a.optBoolean("umin");
        }
        if (up && down) return "⇅";
        if (up) return "↑";
        if (down) return "↓";
        return "";
    }

    /** Arma la incidencia (sin enviar ni encolar: eso lo decide el llamador). */
    private static JSONObject incidencia(String vin, int caja, double valor, JSONObject a,
                                          String lado, long ahora, Location loc, Map<Integer, Double> vals) {
        // Any exception while building is swallowed, and the partly filled object is returned.
        JSONObject o = new JSONObject();
        try {
            // Numbers are rounded to two decimals with Math.round(x*100)/100.0, so 98.456 becomes
            // 98.46. "limite" is whichever threshold was crossed. valor is never null here,
            // because revisar only builds an incident when it has a reading.
            o.put("a", "incidencia")
                    .put("t", ahora).put("vin", vin != null ? vin : "").put("sesion", ServicioObd.estado.sesion)
                    .put("sensor", caja).put("nombre", PanelRally.nombreCaja(caja))
                    .put("valor", Math.round(valor * 100) / 100.0).put("unidad", unidad(caja))
                    .put("tipo", "alto".equals(lado) ? "max" : "min")
                    .put("limite", a.optDouble("alto".equals(lado) ? "max" : "min"));
            Envio.Modo m = Envio.modo;
            // The stage is included only while in a stage with a non-empty name.
            if (m != null && m.enTramo && !m.tramo.isEmpty()) o.put("tramo", m.tramo);
            // Position is included only when the fix is less than 30 s older than ahora.
            if (loc != null && ahora - loc.getTime() < 30_000L)
                o.put("lat", loc.getLatitude()).put("lon", loc.getLongitude());
            JSONObject d = new JSONObject();   // instantáneo de los parámetros principales
            for (String[] par : new String[][]{
                    {"rpm", "12"}, {"vel", "13"}, {"aceite", "92"}, {"refrigerante", "5"}, {"bat", "v"},
                    {"mariposa", "17"}, {"carga", "4"}, {"aire", "15"}, {"map", "11"}, {"maf", "16"}}) {
                // The "v" entry reads box -1. The other entries parse their text as a decimal box
                // code.
                Double val = vals.get(par[1].startsWith("v") ? Pids.BATERIA : Integer.parseInt(par[1]));
                if (val != null) d.put(par[0], Math.round(val * 100) / 100.0);
            }
            Double comb = valor(vals, COMBUSTIBLE);
            if (comb != null) d.put("combustible", Math.round(comb * 100) / 100.0);
            JSONObject p = new JSONObject();   // todos los parámetros leídos
            // Iterating holds the map's own monitor, so it only excludes writers that synchronize
            // on the same map.
            synchronized (vals) {
                for (Map.Entry<Integer, Double> e : vals.entrySet())
                    if (e.getValue() != null) p.put(String.valueOf(e.getKey()), Math.round(e.getValue() * 100) / 100.0);
            }
            d.put("p", p);
            o.put("datos", d);
        } catch (Exception e) {}
        return o;
    }

    // ---- cola persistente de incidencias y su vaciado por el móvil ----
    private static final ExecutorService red = Executors.newSingleThreadExecutor();
    private static volatile boolean enviando;

    /**
     * This uses the same Avisos.class lock as the read and remove blocks in enviar, so an append
     * and a head removal cannot overwrite each other.
     */
    private static synchronized void encolar(Context c, JSONObject inc) {
        try {
            JSONArray a = new JSONArray(Prefs.txt(c, "incidencias_pend", "[]"));
            a.put(inc);
            while (a.length() > 200) a.remove(0);   // tope de seguridad
            Prefs.ponTxt(c, "incidencias_pend", a.toString());
        } catch (Exception e) {}
        enviar(c);
    }

    /** Vacía la cola, una incidencia por envío, en orden y sin solapes. */
    public static void enviar(Context c) {
        if (enviando || Prefs.tokenEnvio(c).isEmpty()) return;
        // The flag is set before the task is submitted and cleared in finally (or when the queue
        // is found empty), so an exception still lets a later enviar start a new drain.
        enviando = true;
        Context app = c.getApplicationContext();
        // A single-thread executor keeps sends one at a time and in queue order.
        red.execute(() -> {
            try {
                for (;;) {
                    JSONObject inc;
                    synchronized (Avisos.class) {
                        JSONArray a = new JSONArray(Prefs.txt(app, "incidencias_pend", "[]"));
                        // Cleared under the lock that encolar holds, so an incident queued from
                        // here on starts a new drain.
                        if (a.length() == 0) { enviando = false; break; }
                        // The head is read without removing it, and the lock is released during
                        // the network call so encolar can keep appending.
                        inc = a.getJSONObject(0);
                    }
                    // On failure the item stays at the head and the loop ends.
                    if (!Envio.incidencia(app, inc)) break;   // si falla, se reintenta en el próximo enviar()
                    synchronized (Avisos.class) {
                        // The queue is read again so items appended during the send are kept, and
                        // only the head is removed.
                        JSONArray a = new JSONArray(Prefs.txt(app, "incidencias_pend", "[]"));
                        if (a.length() > 0) a.remove(0);
                        Prefs.ponTxt(app, "incidencias_pend", a.toString());
                    }
                }
            } catch (Exception e) {
            } finally { enviando = false; }
        });
    }

    /** Alguna incidencia esperando vaciado. */
    public static boolean hayPendientes(Context c) {
        // An empty array is stored as "[]", two characters, so anything longer holds at least one
        // item.
        return Prefs.txt(c, "incidencias_pend", "[]").length() > 2;
    }
}

/*
 * Keeps the signed-in session, user, team and vehicle list in the private "cmobd_cuenta"
 * preferences, and sends every request to the remote API through llamar. A server answer passed to
 * guardar updates those keys in one write, and the getters read them back, returning null, "" or 0
 * when nothing is stored. llamar adds the device, session token, selected car, VIN and car details
 * to each request body. It also updates the desactivado flag from the HTTP status. The WMI table
 * lets marcaDeVin suggest a brand from the first three characters of a VIN.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sesión, cuenta y equipo, guardados en los SharedPreferences "cmobd_cuenta".
 */
final class Cuenta {

    /**
     * Default of the "api" setting, the endpoint that llamar posts every request to through
     * Red.abrirInternet.
     */
    static final String API = "https://api.example/area/app_api.php";
    /**
     * Fallback that crearEquipo returns until a server response has supplied a non-empty
     * crear_equipo.
     */
    static final String WEB = "https://api.example/area/";

    /**
     * Keyed by three uppercase characters; filled once by the static block below and read only by
     * marcaDeVin.
     */
    private static final Map<String, String> WMI = new HashMap<>();

    static {
        String[][] marcas = {
            {"VF1","Renault"},{"VF2","Renault"},{"VF6","Renault"},
            {"VF3","Peugeot"},{"VR3","Peugeot"},
            {"VF7","Citroën"},{"VR7","Citroën"},
            {"VSS","Seat"},{"VSK","Nissan"},{"VSE","Suzuki"},{"VSX","Opel"},
            {"UU1","Dacia"},{"TMB","Škoda"},
            {"WVW","Volkswagen"},{"WV1","Volkswagen"},{"WV2","Volkswagen"},{"WVG","Volkswagen"},
            {"WAU","Audi"},{"WUA","Audi"},
            {"WBA","BMW"},{"WBS","BMW"},{"WBY","BMW"},{"WMW","Mini"},
            {"WDB","Mercedes-Benz"},{"WDD","Mercedes-Benz"},{"W1K","Mercedes-Benz"},
            {"WP0","Porsche"},{"WP1","Porsche"},
            {"W0L","Opel"},{"W0V","Opel"},
            {"WF0","Ford"},
            {"WME","Smart"},
            {"ZFA","Fiat"},{"ZAR","Alfa Romeo"},{"ZLA","Lancia"},
            {"ZFF","Ferrari"},{"ZHW","Lamborghini"},{"ZAM","Maserati"},{"ZCF","Abarth"},
            {"SAJ","Jaguar"},{"SAL","Land Rover"},{"SCC","Lotus"},
            {"SB1","Toyota"},{"SJN","Nissan"},{"SHH","Honda"},{"SHS","Honda"},
            {"JHM","Honda"},{"JHL","Honda"},
            {"JMZ","Mazda"},{"JM1","Mazda"},
            {"JN1","Nissan"},{"JN8","Nissan"},
            {"JT2","Toyota"},{"JTD","Toyota"},{"JTE","Toyota"},{"JTN","Toyota"},
            {"VNK","Toyota"},{"NMT","Toyota"},
            {"JF1","Subaru"},{"JF2","Subaru"},
            {"JMB","Mitsubishi"},{"JMY","Mitsubishi"},
            {"JSA","Suzuki"},{"JS2","Suzuki"},{"TSM","Suzuki"},
            {"KMH","Hyundai"},{"TMA","Hyundai"},{"NLH","Hyundai"},
            {"KNA","Kia"},{"KNE","Kia"},{"U5Y","Kia"},
            {"YV1","Volvo"},{"YS3","Saab"},
            {"VF9","Bugatti"},{"SCF","Aston Martin"},{"SFZ","McLaren"},
            {"TRU","Audi"},
            {"VWV","Volkswagen"},{"LSG","MG"},{"SDB","MG"},
        };
        // Each pair becomes key to brand; a repeated key would keep the last brand listed.
        for (String[] par : marcas) WMI.put(par[0], par[1]);
    }

    private Cuenta() {}

    /**
     * Going through the application context means an activity or a service reaches the same
     * preferences file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("cmobd_cuenta", Context.MODE_PRIVATE);
    }

    /**
     * An empty token means signed out; dentro and llamar rely on that.
     */
    public static String token(Context ctx) { return prefs(ctx).getString("token", ""); }
    public static boolean dentro(Context ctx) { return !token(ctx).isEmpty(); }

    /**
     * Null when nothing was saved, when the stored text is "null", or when it does not parse.
     */
    public static JSONObject usuario(Context ctx) {
        return obj(prefs(ctx).getString("usuario", ""));
    }

    public static JSONObject equipo(Context ctx) {
        return obj(prefs(ctx).getString("equipo", ""));
    }

    /** ¿La cuenta es administradora del equipo? */
    public static boolean esJefe(Context ctx) {
        // False when there is no stored team or when its admin key is missing.
        JSONObject e = equipo(ctx);
        return e != null && e.optBoolean("admin");
    }

    public static String crearEquipo(Context ctx) {
        return prefs(ctx).getString("crear_equipo", WEB);
    }

    public static void bloqueada(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean("obd_bloqueada", v).apply();
    }

    public static boolean bloqueada(Context ctx) {
        return prefs(ctx).getBoolean("obd_bloqueada", false);
    }

    /**
     * Guarda una respuesta de CM. Token, usuario, vehículos y crear_equipo solo se tocan si vienen;
     * el equipo se reescribe siempre (vacío si no viene como objeto).
     */
    public static void guardar(Context ctx, JSONObject r) {
        // One editor and a single apply at the end, so all keys from one response change together.
        SharedPreferences.Editor ed = prefs(ctx).edit();
        // An empty or missing token leaves the current session in place.
        if (r.has("token") && !r.optString("token").isEmpty()) ed.putString("token", r.optString("token"));
        if (r.has("usuario")) ed.putString("usuario", String.valueOf(r.optJSONObject("usuario")));
        // isNull is true for an absent key or a JSON null, which stores ""; a non-object value
        // stores String.valueOf(null), "null", which obj later reads back as null.
        ed.putString("equipo", r.isNull("equipo") ? "" : String.valueOf(r.optJSONObject("equipo")));
        if (r.has("vehiculos")) {
            JSONArray vs = r.optJSONArray("vehiculos");
            ed.putString("vehiculos", String.valueOf(vs));
            // El consentimiento de telemetría de cada vehículo se memoriza por bastidor.
            if (vs != null) for (int i = 0; i < vs.length(); i++) {
                JSONObject veh = vs.optJSONObject(i);
                // Vehicles without a VIN or without a telemetria key keep whatever consent was
                // stored before.
                if (veh != null && !veh.optString("bastidor").isEmpty() && veh.has("telemetria"))
                    Telemetria.poner(ctx, veh.optString("bastidor"), veh.optBoolean("telemetria"));
            }
        }
        if (r.has("crear_equipo") && !r.optString("crear_equipo").isEmpty())
            ed.putString("crear_equipo", r.optString("crear_equipo"));
        JSONObject obd = r.optJSONObject("obd");
        if (obd != null)
            ed.putBoolean("obd_bloqueada", obd.optBoolean("pago") && !obd.optBoolean("activa", true));
        ed.apply();
    }

    /** Petición a la API de CM (bloqueante). Devuelve {ok,...}. */
    public static JSONObject llamar(Context ctx, String a, JSONObject datos, boolean conToken) {
        try {
            // Copied through toString so the puts below never change the caller's object.
            JSONObject body = datos != null ? new JSONObject(datos.toString()) : new JSONObject();
            body.put("a", a);
            body.put("dispositivo", dispositivo(ctx));
            // The token goes both in the body and in the Authorization header, and only on calls
            // with conToken while signed in.
            if (conToken && dentro(ctx)) body.put("token", token(ctx));
            // The app's version, unless the caller sent its own (a car's).
            if (!body.has("version")) body.put("version", "2.5.30");
            // A stored car id of 0 means none is selected, so no vehiculo_id is sent; nor is it
            // when the caller sent its own.
            if (conToken && coche(ctx) > 0 && !body.has("vehiculo_id")) body.put("vehiculo_id", coche(ctx));
            // Bastidor en vivo o, si no hay, el último leído; solo si tiene 17 caracteres.
            String vinVivo = ServicioObd.estado.vin.isEmpty() ? Prefs.txt(ctx, "ultimo_vin", "") : ServicioObd.estado.vin;
            // Any other length, including an empty stored ultimo_vin, sends no vin key, and a vin
            // the caller sent (even an empty one) is kept.
            if (conToken && vinVivo.length() == 17 && !body.has("vin")) body.put("vin", vinVivo);
            // Ficha del coche actual:
            JSONObject cv = Coches.actual(ctx);
            // Car details are sent only when Coches.actual returns a car.
            if (conToken && cv != null) {
                body.put("coche_marca", cv.optString("marca"));
                body.put("coche_modelo", cv.optString("modelo"));
                body.put("coche_version", cv.optString("version"));
            }

            HttpURLConnection c = Red.abrirInternet(Prefs.txt(ctx, "api", API));
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (conToken && dentro(ctx)) c.setRequestProperty("Authorization", "Bearer " + token(ctx));
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = c.getResponseCode();
            // The error stream is read for status 400 and above, so a JSON error body is still
            // parsed; it can be null, which leaves the buffer empty.
            InputStream in = http >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (in != null) try (in) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            }
            JSONObject r;
            try {
                r = new JSONObject(baos.toString("UTF-8"));
            } catch (Exception e) {
                // An empty or non-JSON body becomes ok false with an error that includes the HTTP
                // status.
                r = new JSONObject().put("ok", false).put("error", "Respuesta no válida de CM (HTTP " + http + ")");
            }
            // _http lets callers tell the status apart even when the body says nothing.
            r.put("_http", http);
            Obligatoria.desde(ctx, r);
            if (conToken) {
                // Only token calls touch the flag: a 403 with desactivado sets it, a 200 clears
                // it, and any other status leaves it unchanged.
                if (http == 403 && r.optBoolean("desactivado")) desactivado(ctx, true);
                else if (http == 200) desactivado(ctx, false);
            }
            // Mensaje propio para el 429 cuando la API no lo detalla.
            if (http == 429 && r.optString("error").isEmpty())
                r.put("error", "Demasiados intentos. Espera unos minutos.");
            return r;
        } catch (Exception e) {
            try {
                return new JSONObject().put("ok", false)
                        .put("error", "Sin conexión con CM. Revisa los datos móviles o el WiFi.")
                        .put("_red", true);
            } catch (Exception ignore) {
                // Reached only if building the fallback object itself throws.
                return new JSONObject();
            }
        }
    }

    // ---------- Vehículos ----------

    public static int coche(Context ctx) { return prefs(ctx).getInt("coche", 0); }
    /**
     * Picking a car also sets coche_preguntado, so the car choice screen need not be shown again.
     */
    public static void coche(Context ctx, int id) {
        // Elegir coche cuenta como decisión: ya no hay que preguntar otra vez.
        prefs(ctx).edit().putInt("coche", id).putBoolean("coche_preguntado", true).apply();
    }
    public static void cochePreguntado(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean("coche_preguntado", v).apply();
    }
    /** ¿El usuario ha pasado ya por la pantalla de elegir coche? */
    public static boolean cochePreguntado(Context ctx) {
        return prefs(ctx).getBoolean("coche_preguntado", false);
    }

    /**
     * A missing key parses as "[]"; corrupt text also gives an empty array, never null.
     */
    public static JSONArray vehiculos(Context ctx) {
        try { return new JSONArray(prefs(ctx).getString("vehiculos", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Linear search that returns the first match; optInt gives 0 for a missing id, so asking for
     * id 0 matches the first vehicle without one.
     */
    public static JSONObject vehiculo(Context ctx, int id) {
        JSONArray vs = vehiculos(ctx);
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            if (v != null && v.optInt("id") == id) return v;
        }
        return null;
    }

    /**
     * The VIN comparison ignores case; a null or empty VIN returns null without a lookup.
     */
    public static JSONObject vehiculoDeVin(Context ctx, String vin) {
        if (vin == null || vin.isEmpty()) return null;
        JSONArray vs = vehiculos(ctx);
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            if (v != null && vin.equalsIgnoreCase(v.optString("bastidor"))) return v;
        }
        return null;
    }

    /** Marca propuesta por el VIN (WMI, 3 primeros caracteres); "" si no se reconoce. */
    public static String marcaDeVin(String vin) {
        // The prefix is upper-cased first, so "abc…" looks up "ABC"; an unknown prefix or a VIN
        // shorter than 3 characters gives "".
        if (vin == null || vin.length() < 3) return "";
        String m = WMI.get(vin.substring(0, 3).toUpperCase());
        return m != null ? m : "";
    }

    public static void ponerVehiculo(Context ctx, JSONObject v) {
        if (v == null) return;
        // Rebuilds the list in its original order, putting v in place of every entry with the same
        // id, and appends v at the end when none matched.
        JSONArray vs = vehiculos(ctx), out = new JSONArray();
        boolean hecho = false;
        for (int i = 0; i < vs.length(); i++) {
            JSONObject x = vs.optJSONObject(i);
            if (x != null && x.optInt("id") == v.optInt("id")) { out.put(v); hecho = true; }
            else out.put(x);
        }
        if (!hecho) out.put(v);
        prefs(ctx).edit().putString("vehiculos", out.toString()).apply();
    }

    public static boolean desactivado(Context ctx) { return prefs(ctx).getBoolean("desactivado", false); }

    /**
     * Writes only when the value changes, so llamar can call this on every 200 without a write
     * each time.
     */
    public static void desactivado(Context ctx, boolean v) {
        if (v != desactivado(ctx))
            prefs(ctx).edit().putBoolean("desactivado", v).apply();
    }

    /**
     * Removes every key in this preferences file, including the selected car, the lock flag and
     * crear_equipo.
     */
    public static void salirLocal(Context ctx) { prefs(ctx).edit().clear().apply(); }

    public static String nombre(Context ctx) {
        JSONObject u = usuario(ctx);
        return u == null ? "" : u.optString("nombre");
    }

    /** Descripción del móvil: fabricante, modelo y android_id. */
    public static String dispositivo(Context ctx) {
        // With a null id the text ends in " · ", and trim then leaves "·" as the last character.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (Build.MANUFACTURER + " " + Build.MODEL + " · " + (id != null ? id : "")).trim();
    }

    /** ¿Un bastidor tiene formato real? (17 caracteres VIN). */
    public static boolean vinValido(String vin) { return vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}"); }

    /**
     * The literal "null" counts as absent because guardar can store String.valueOf of a missing
     * object.
     */
    private static JSONObject obj(String s) {
        try { return (s == null || s.isEmpty() || s.equals("null")) ? null : new JSONObject(s); }
        catch (Exception e) { return null; }
    }
}

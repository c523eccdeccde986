/*
 * Uploads locally stored readings to the CM server by HTTP POST and applies what the server
 * answers. enviar0 reads the oldest rows of the lecturas table in batches and groups them by
 * session. For each session it builds one JSON body holding the session row, any vehicle data
 * still to upload and the readings, then sends it through post. Only after an {ok:true} answer are
 * those ids handed to the Almacen as confirmed. leerModo stores the returned mode in the shared
 * static modo and passes rpm, gears and telemetry to the vehicle profile, while incidencia and
 * preguntarModo reuse post for single requests.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manda a CM las lecturas pendientes del Almacen. Lo llama, entre otros, EnvioTrabajo cuando hay red.
 *
 * Cada POST lleva el token de envío en el cuerpo y en Authorization: Bearer.
 *
 * Por cada petición se manda UNA sesión con sus lecturas. Si CM no responde {ok:true} no se marca
 * nada y esas lecturas se quedan en el móvil para el siguiente envío.
 */
final class Envio {

    /** El último modo recibido de CM. */
    static volatile Modo modo;
    /** Cuándo se confirmó el último envío. */
    static volatile long ultimoOkT;

    private Envio() {
    }

    /** El resultado de la última pasada, en texto. */
    static volatile String ultimo = "";
    /**
     * Set to true on every failing return of enviar0 and cleared only when a pass finishes its
     * loop without error; incidencia and preguntarModo never touch it.
     */
    static volatile boolean fallo;

    /**
     * Manda lo pendiente. Devuelve el resultado para la pantalla, p. ej. "Enviadas 128 lecturas a CM".
     */
    public static synchronized String enviar(Context ctx) {
        // Synchronized so concurrent callers never read and confirm the same rows at once; the
        // message is also kept in ultimo for the screen.
        return ultimo = enviar0(ctx);
    }

    /**
     * Returns a user-facing message; every exception raised inside the try ends in the outer
     * catch, which also reports how many readings had already been sent.
     */
    private static String enviar0(Context ctx) {
        String url = Prefs.url(ctx).trim();
        // A blank address stops before the database is opened, so nothing is read or marked.
        if (url.isEmpty()) {
            fallo = true;
            return "Falta la dirección de CM (Ajustes)";
        }
        if (Prefs.tokenEnvio(ctx).isEmpty()) {
            fallo = true;
            return "Entra con tu cuenta de CM para enviar";
        }

        Almacen fichero = Almacen.de(ctx);
        fichero.vaciar();
        SQLiteDatabase db = fichero.getWritableDatabase();
        // Counts readings whose session was accepted; it feeds both the success text and the
        // partial-failure texts.
        int enviadas = 0;
        try {
            // Hasta 50 tandas de 500 lecturas, agrupadas por sesión: una petición por sesión.
            for (int intento = 0; intento < 50; intento++) {
                // ids and porSesion share the same keys and insertion order, so each session's
                // JSON array and its id list line up; each id is wrapped in a one-element long
                // array.
                Map<String, List<long[]>> ids = new LinkedHashMap<>();   // {id} de lo que va en cada sesión
                Map<String, JSONArray> porSesion = new LinkedHashMap<>();
                // Each round re-reads the 500 lowest ids, so a later round sees new rows only if
                // the rows confirmed earlier no longer appear in lecturas; with 50 rounds at most
                // 25,000 readings go out per pass.
                Cursor c = db.rawQuery(
                        "SELECT id, sesion, t, datos FROM lecturas ORDER BY id LIMIT 500", null);
                try {
                    while (c.moveToNext()) {
                        String sesionId = c.getString(1);
                        // The stored datos JSON is the base of each reading; the row's id and t
                        // are written over any keys of the same name.
                        JSONObject l = new JSONObject(c.getString(3));
                        l.put("id", c.getLong(0));
                        l.put("t", c.getLong(2));
                        // Sessions keep the order of their first reading by id, e.g. rows 1 (A), 2
                        // (B), 3 (A) give two requests: A with ids 1 and 3, then B with id 2.
                        if (!porSesion.containsKey(sesionId)) {
                            porSesion.put(sesionId, new JSONArray());
                            ids.put(sesionId, new ArrayList<>());
                        }
                        porSesion.get(sesionId).put(l);
                        ids.get(sesionId).add(new long[]{c.getLong(0)});
                    }
                } finally {
                    c.close();
                }
                // An empty result means nothing is pending and leads to the success path.
                if (porSesion.isEmpty()) {
                    break;
                }

                // Sin internet, fuera: las lecturas se quedan en el móvil.
                if (!Red.hayInternet(ctx)) {
                    fallo = true;
                    return enviadas > 0
                            ? "Enviadas " + enviadas + "; sin cobertura, el resto espera en el móvil"
                            : "Sin cobertura: los datos esperan en el móvil";
                }

                // Sessions are posted one after another; a failure on one ends the pass, leaving
                // it and all later sessions unconfirmed while earlier ones stay confirmed.
                for (Map.Entry<String, JSONArray> entrada : porSesion.entrySet()) {
                    JSONArray lecturas = entrada.getValue();
                    JSONObject raiz = new JSONObject();
                    raiz.put("app", "cm-obd");
                    raiz.put("version", "2.5.30");
                    raiz.put("dispositivo", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                    raiz.put("token", Prefs.tokenEnvio(ctx));
                    // sesion rebuilds the header from the sesiones row, so every request carries
                    // its own session data.
                    raiz.put("sesion", sesion(db, entrada.getKey()));
                    raiz.put("lecturas", lecturas);
                    // Adds a vehiculo object only when the profile has rpm or gear values waiting.
                    rpmPendiente(ctx, raiz);

                    // Un error de red o del servidor lanza y para toda la vuelta; las lecturas se quedan.
                    String txt;
                    try {
                        txt = post(ctx, url, Prefs.tokenEnvio(ctx), raiz.toString());
                    } catch (Exception cobro) {
                        // post signals a missing payment with the exact message "pago"; any other
                        // failure is rethrown to the outer catch.
                        if (!"pago".equals(cobro.getMessage())) {
                            throw cobro;        // red, HTTP, JSON: las lecturas se quedan
                        }
                        // Sin pago activo: se bloquea la cuenta y se para.
                        Cuenta.bloqueada(ctx, true);
                        fallo = true;
                        return "CM OBD es de pago para tu cuenta y aún no está activado";
                    }
                    // A body that isn't JSON throws here and is reported through the outer catch
                    // like a network error.
                    JSONObject res = new JSONObject(txt);
                    // A well-formed answer without ok:true ends the pass without confirming
                    // anything; the server's error text is preferred over the raw body.
                    if (!res.optBoolean("ok")) {
                        fallo = true;   // el servidor rechazó los datos
                        return "CM no aceptó los datos: " + res.optString("error", txt);
                    }
                    // Mode and vehicle data from the answer are applied before the readings are
                    // confirmed.
                    leerModo(ctx, res);
                    List<Long> peticion = new ArrayList<>();
                    for (long[] row : ids.get(entrada.getKey())) {
                        peticion.add(row[0]);
                    }
                    // Only this session's ids are confirmed, and only after the server accepted
                    // them.
                    fichero.confirmadas(peticion, ServicioObd.estado.sesion);
                    enviadas += lecturas.length();
                    ultimoOkT = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            fallo = true;
            return (enviadas > 0
                    ? "Enviadas " + enviadas + "; luego error (el resto espera en el móvil): "
                    : "No se pudo enviar (los datos esperan en el móvil): ") + e.getMessage();
        }

        // Reached only when a round found no rows or all 50 rounds ran; either way every request
        // in the pass was accepted.
        fallo = false;
        return enviadas == 0 ? "No había nada pendiente" : "Enviadas " + enviadas + " lecturas a CM";
    }

    /**
     * Avisa una incidencia suelta. Una sola petición, sin reintento. Devuelve true si CM la tomó
     * o la rechazó con un error que no pide actualizar.
     */
    public static boolean incidencia(Context ctx, JSONObject cuerpo) {
        String url = Prefs.url(ctx).trim();
        String token = Prefs.tokenEnvio(ctx);
        // Without an address or token it returns false with no network call.
        if (url.isEmpty() || token.isEmpty()) {
            return false;       // sin destino no hay a dónde avisar
        }
        try {
            // Parsing the text again gives a separate object, so adding token and version never
            // changes the caller's cuerpo.
            JSONObject copia = new JSONObject(cuerpo.toString());
            copia.put("token", token);
            copia.put("version", "2.5.30");
            JSONObject res = new JSONObject(post(ctx, url, token, copia.toString()));
            com.drasator.cmobd.Obligatoria.desde(ctx, res);
            // Because post throws on every non-200 code, this only sees answers sent with status
            // 200; a rejection that carries an error and doesn't ask for an update counts as
            // handled.
            if (!res.optBoolean("ok") && res.has("error") && !res.optBoolean("actualizar")) {
                return true;
            }
            return res.optBoolean("ok");
        } catch (Exception e) {
            // Any exception, including HTTP errors turned into exceptions by post, returns false.
            return false;       // sin red o caído
        }
    }

    /**
     * Pide el modo sin mandar datos. Si responde también trae el rpm_max. Silencioso ante errores.
     */
    public static void preguntarModo(Context ctx, String vin) {
        String url = Prefs.url(ctx).trim();
        if (url.isEmpty() || Prefs.tokenEnvio(ctx).isEmpty()) {
            return;
        }
        try {
            JSONObject raiz = new JSONObject();
            raiz.put("token", Prefs.tokenEnvio(ctx));
            // solo_modo marks a request with no readings and no session.
            raiz.put("solo_modo", true);
            rpmPendiente(ctx, raiz);
            // A null vin is sent as an empty string.
            raiz.put("vin", vin == null ? "" : vin);
            JSONObject res = new JSONObject(post(ctx, url, Prefs.tokenEnvio(ctx), raiz.toString()));
            Obligatoria.desde(ctx, res);
            // Obligatoria.desde runs on every answer, but mode and vehicle data are applied only
            // when ok is true.
            if (res.optBoolean("ok")) {
                leerModo(ctx, res);
            }
        } catch (Exception ignorada) {
            // El modo es accesorio: no molestar con mensajes por esto.
        }
    }

    /** Añade al cuerpo las rpm máximas y las marchas del vehículo pendientes de subir a CM. */
    private static void rpmPendiente(Context ctx, JSONObject raiz) {
        // Pending values are looked up for the VIN in the current ServicioObd state, not for the
        // session being sent.
        String vin = ServicioObd.estado.vin;
        int rpm = Perfiles.rpmPendiente(ctx, vin);
        int marchas = Perfiles.numMarchasPendiente(ctx, vin);
        // Zero or negative means nothing waiting; then no vehiculo key is added at all.
        if (rpm <= 0 && marchas <= 0) {
            return;
        }
        try {
            JSONObject veh = new JSONObject();
            // Each value is added only when positive, e.g. rpm 6500 with 0 gears sends
            // {"rpm_max":6500}.
            if (rpm > 0) veh.put("rpm_max", rpm);
            if (marchas > 0) veh.put("marchas", marchas);
            raiz.put("vehiculo", veh);
        } catch (Exception ignorada) {
        }
    }

    /** El modo que CM manda en la respuesta. */
    public static final class Modo {
        final boolean enTramo;
        final String tramo;
        final int intervalo;
        final int envio;
        final String proxTramo;      // "" = ninguno
        final long proxEmpiezaMs;    // y cuándo, en ms
        final boolean grabar;
        /**
         * Local clock time when this Modo was built, not a value from the server.
         */
        final long recibido = System.currentTimeMillis();

        /**
         * Missing keys become false, "" or 0; isNull also turns an explicit JSON null for
         * intervalo or envio into 0.
         */
        public Modo(JSONObject o) {
            enTramo = o.optBoolean("en_tramo");
            tramo = o.optString("tramo", "");
            intervalo = o.isNull("intervalo") ? 0 : o.optInt("intervalo", 0);
            envio = o.isNull("envio") ? 0 : o.optInt("envio", 0);
            JSONObject p = o.optJSONObject("proximo");
            proxTramo = p != null ? p.optString("tramo", "") : "";
            // A missing proximo leaves proxTramo "" and proxEmpiezaMs 0; values above
            // 100,000,000,000 are kept as milliseconds and smaller ones multiplied by 1000, e.g. 5
            // becomes 5000.
            long e = p != null ? p.optLong("empieza", 0) : 0;
            // Valores pequeños vienen en segundos.
            proxEmpiezaMs = e > 100_000_000_000L ? e : e * 1000;
            grabar = o.optBoolean("grabar");
        }
    }

    private static void leerModo(Context ctx, JSONObject res) {
        // A missing modo keeps the previous one in the static field.
        com.drasator.cmobd.Obligatoria.desde(ctx, res);
        JSONObject m = res.optJSONObject("modo");
        if (m != null) {
            modo = new Modo(m);
        }
        JSONObject vh = res.optJSONObject("vehiculo");
        // rpm_max comes from vehiculo when that object exists, otherwise from the top level; an
        // absent key gives 0, which is still passed on.
        int rpm = vh != null ? vh.optInt("rpm_max", 0) : res.optInt("rpm_max", 0);
        ServicioObd.Estado st = ServicioObd.estado;
        Perfiles.rpmDeCm(ctx, st.vin, rpm);
        // Las marchas que CM guarda bajan al perfil del coche.
        if (vh != null) {
            // A missing marchas key passes 0.
            Perfiles.numMarchasDeCm(ctx, st.vin, vh.optInt("marchas", 0));
        }
        // Telemetry is set only when the key is present, so an answer without it leaves the
        // current setting.
        if (vh != null && vh.has("telemetria")) {
            Telemetria.poner(ctx, st.vin, vh.optBoolean("telemetria"));
        }
    }

    /** Un POST a la API. Devuelve el cuerpo de la respuesta o lanza en texto claro. */
    private static String post(Context ctx, String url, String token, String cuerpo) throws Exception {
        HttpURLConnection conn = Red.abrirInternet(url);
        // 15 s to connect and 30 s for each read.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // An empty token sends no Authorization header.
        if (!token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Closing the stream finishes the request body before getResponseCode waits for the
        // answer.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }

        int codigo = conn.getResponseCode();
        // Codes of 400 and above are read from the error stream, which may be null and leaves an
        // empty body.
        InputStream is = codigo >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) try (is) {
            byte[] buf = new byte[4096];
            // The loop stops when read returns 0 or -1.
            for (int n; (n = is.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
        }
        String txt = bos.toString("UTF-8");
        // 402: la cuenta no tiene el pago activo. Se lanza una excepción marcada ("pago").
        if (codigo == 402) {
            // Checked before any parsing; enviar0 compares against this exact message.
            throw new Exception("pago");
        }
        // «desactivado»: el jefe de equipo apagó este dispositivo en CM Manager.
        if (codigo == 403) {
            // The desactivado exception is not a JSONException, so it escapes this catch; only
            // bodies that aren't JSON fall through to the generic error.
            try {
                JSONObject jd = new JSONObject(txt);
                if (jd.optBoolean("desactivado")) {
                    Cuenta.desactivado(ctx, true);
                    throw new Exception(jd.optString("error",
                            "El jefe de equipo ha desactivado este dispositivo en CM Manager."));
                }
            } catch (org.json.JSONException ig) {
                // 403 sin JSON: cae al throw genérico de abajo.
            }
        }
        // Una respuesta 200 confirma que el dispositivo sigue activo.
        if (codigo == 200) {
            // Any 200 clears the deactivated flag, whichever request it answered.
            Cuenta.desactivado(ctx, false);
        }
        // Non-200 codes throw with the body's non-empty error text if it is JSON, otherwise with
        // text like "HTTP 500".
        if (codigo != 200) {
            String err = "HTTP " + codigo;
            try {
                String e = new JSONObject(txt).optString("error");
                if (!e.isEmpty()) {
                    err = e;
                }
            } catch (Exception ignorada) {
                // Cuerpo que no es JSON: nos quedamos con el código HTTP.
            }
            throw new Exception(err);
        }
        return txt;
    }

    /**
     * Builds the session header; if the id has no row, the object holds only id.
     */
    private static JSONObject sesion(SQLiteDatabase db, String id) throws JSONException {
        JSONObject s = new JSONObject();
        // El adaptador/ELM/VIN salen de la propia fila de la sesión, no del estado actual.
        Cursor c = db.rawQuery(
                "SELECT inicio, fin, adaptador, elm, vin, protocolo, pids, averias, fijos "
                        + "FROM sesiones WHERE id=?", new String[]{id});
        try {
            s.put("id", id);
            if (c.moveToFirst()) {
                s.put("inicio", c.getLong(0));
                s.put("fin", c.getLong(1));
                s.put("adaptador", c.getString(2));
                s.put("elm", c.getString(3));
                s.put("vin", c.getString(4));
                s.put("protocolo", c.getString(5));
                // Null JSON columns default to an empty array or object so they always parse.
                s.put("pids", new JSONArray(c.getString(6) == null ? "[]" : c.getString(6)));
                s.put("averias", new JSONArray(c.getString(7) == null ? "[]" : c.getString(7)));
                s.put("fijos", new JSONObject(c.getString(8) == null ? "{}" : c.getString(8)));
                // Cada PID con su nombre y su unidad.
                JSONObject cat = new JSONObject();
                // catalogo maps each PID hex string to [name, unit], e.g. "0C" parses as 12; a PID
                // that isn't hex throws NumberFormatException, which enviar0 reports as a failed
                // send.
                for (int i = 0, n = s.getJSONArray("pids").length(); i < n; i++) {
                    String hex = s.getJSONArray("pids").getString(i);
                    int p = Integer.parseInt(hex, 16);
                    cat.put(hex, new JSONArray().put(Pids.nombre(p)).put(Pids.unidad(p)));
                }
                s.put("catalogo", cat);
            }
        } finally {
            c.close();
        }
        return s;
    }
}

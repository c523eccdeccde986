/*
 * Stand-in for the team's server, on HTTP at 127.0.0.1, keeping everything it is sent in memory.
 * app_api.php answers the account actions the app sends ("a" in the JSON body) with the fields
 * the app reads; obd_api.php takes the uploads of readings, the mode questions and the incidents;
 * cmobd.apk serves the newest APK it announces. Sign-in is a plain stand-in: it gives a session to
 * the users and passwords it knows and refuses the others. Its billing answer is unpaid: accounts
 * come with obd {pago:true, activa:false} and obd_api.php refuses them with 402; only a test, by
 * overriding activa, makes an account paid.
 */
package com.drasator.cmobd.simulador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * El servidor del equipo (CM), en 127.0.0.1 y en memoria.
 */
public class ServidorCm implements AutoCloseable {

    private final HttpServer http;
    /** Usuarios por email y por teléfono. */
    protected final Map<String, JSONObject> usuarios = new HashMap<>();
    /** Sesiones: token → usuario. */
    protected final Map<String, JSONObject> sesiones = new HashMap<>();
    /** Datos de cada coche por VIN: rpm_max, marchas, telemetria. */
    protected final Map<String, JSONObject> coches = new HashMap<>();
    /** Lo recibido por obd_api.php: sesiones con sus lecturas, e incidencias. */
    public final List<JSONObject> envios = new ArrayList<>(), incidencias = new ArrayList<>();
    /** El modo que se manda con cada respuesta de obd_api.php. */
    public volatile JSONObject modo;
    /** La versión más nueva y la obligatoria. */
    public volatile String ultima = "2.5.30", obligatoria = "";
    private final byte[] apk = "APK de CM OBD (simulado)".getBytes(StandardCharsets.UTF_8);

    public ServidorCm(int puerto) throws IOException {
        try {
            modo = new JSONObject().put("en_tramo", false).put("tramo", "").put("grabar", true).put("envio", 0);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 16);
        http.createContext("/", this::atender);
        http.start();
    }

    public int puerto() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + puerto() + "/"; }

    @Override
    public void close() { http.stop(0); }

    /** ¿La cuenta tiene CM OBD pagado y activo? Aquí, nunca. */
    protected boolean activa(JSONObject usuario) { return false; }

    /** Da de alta un usuario que ya puede entrar. */
    public synchronized JSONObject usuario(String nombre, String apellidos, String email, String telefono, String clave) {
        JSONObject u = new JSONObject();
        try {
            u.put("id", usuarios.size() + 1).put("nombre", nombre).put("apellidos", apellidos)
                    .put("email", email).put("telefono", telefono).put("clave", clave);
        } catch (JSONException ignorada) {}
        usuarios.put(email.toLowerCase(), u);
        usuarios.put(telefono, u);
        return u;
    }

    private void atender(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        int codigo = 200;
        byte[] salida;
        try {
            if (ruta.endsWith("/cmobd.apk")) {
                salida = apk;
            } else {
                JSONObject cuerpo = new JSONObject(leer(x.getRequestBody()));
                String cabecera = x.getRequestHeaders().getFirst("Authorization");
                String token = cabecera != null && cabecera.startsWith("Bearer ") ? cabecera.substring(7) : cuerpo.optString("token");
                JSONObject r;
                synchronized (this) {
                    r = ruta.endsWith("/obd_api.php") ? obd(cuerpo, token) : app(cuerpo.optString("a"), cuerpo, token);
                }
                codigo = r.optInt("_codigo", 200);
                r.remove("_codigo");
                salida = r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            codigo = 400;
            salida = "{\"ok\":false,\"error\":\"JSON no válido\"}".getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(codigo, salida.length);
        try (OutputStream os = x.getResponseBody()) { os.write(salida); }
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        String s = b.toString("UTF-8");
        return s.isEmpty() ? "{}" : s;
    }

    protected static JSONObject error(int codigo, String texto) throws JSONException {
        return new JSONObject().put("ok", false).put("error", texto).put("_codigo", codigo);
    }

    protected static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    /** Las acciones de app_api.php. */
    protected JSONObject app(String a, JSONObject c, String token) throws JSONException {
        JSONObject u = sesiones.get(token);
        switch (a) {
            case "config":
                return ok().put("google", true).put("provincias", new JSONArray()
                        .put("A Coruña").put("Asturias").put("Barcelona").put("Madrid").put("Valencia"));
            case "version":
                return ok().put("ultima", ultima).put("apk", base() + "cmobd.apk").put("version_obligatoria", obligatoria);
            case "entrar": {
                JSONObject v = usuarios.get(c.optString("usuario").toLowerCase());
                if (v == null || !v.optString("clave").equals(c.optString("clave")))
                    return error(401, "Usuario o contraseña incorrectos.");
                return sesion(v);
            }
            case "yo":
                if (u == null) return error(401, "Sesión caducada.");
                return cuenta(u);
            default:
                return error(400, "Acción desconocida: " + a);
        }
    }

    /** Nueva sesión para el usuario, con su cuenta. */
    protected JSONObject sesion(JSONObject u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sesiones.put(token, u);
        return cuenta(u).put("token", token);
    }

    /** Lo que la app guarda de la cuenta (Cuenta.guardar). */
    protected JSONObject cuenta(JSONObject u) throws JSONException {
        JSONObject usuario = new JSONObject();
        for (String k : new String[]{"id", "nombre", "apellidos", "email", "telefono"}) usuario.put(k, u.opt(k));
        return ok().put("usuario", usuario)
                .put("equipo", u.has("equipo") ? u.getJSONObject("equipo") : JSONObject.NULL)
                .put("vehiculos", u.has("equipo") ? u.getJSONObject("equipo").optJSONArray("vehiculos") : new JSONArray())
                .put("crear_equipo", base() + "crear_equipo")
                .put("obd", new JSONObject().put("pago", true).put("activa", activa(u)));
    }

    /** obd_api.php: lecturas, modo e incidencias. */
    protected JSONObject obd(JSONObject c, String token) throws JSONException {
        JSONObject u = sesiones.get(token);
        if (u == null) return error(401, "Token de envío no válido.");
        if (!activa(u)) return error(402, "CM OBD es de pago para esta cuenta y no está activado.");
        if ("incidencia".equals(c.optString("a"))) {
            incidencias.add(c);
            return ok();
        }
        String vin = c.optBoolean("solo_modo") ? c.optString("vin") : c.optJSONObject("sesion").optString("vin");
        JSONObject coche = coches.get(vin);
        if (coche == null) coches.put(vin, coche = new JSONObject());
        JSONObject pedido = c.optJSONObject("vehiculo");
        if (pedido != null) for (String k : new String[]{"rpm_max", "marchas"}) if (pedido.has(k)) coche.put(k, pedido.get(k));
        JSONObject r = ok().put("modo", modo).put("vehiculo", coche);
        if (!c.optBoolean("solo_modo")) {
            envios.add(c);
            r.put("recibidas", c.optJSONArray("lecturas").length());
        }
        return r;
    }

    /** Solo: {@code ServidorCm [puerto]}, 8080 si no se da, con un usuario de prueba. */
    public static void main(String[] args) throws Exception {
        ServidorCm s = new ServidorCm(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.usuario("Piloto", "De Pruebas", "piloto@equipo.example", "600111222", "rally2026");
        System.out.println("CM en " + s.base() + "app_api.php · usuario piloto@equipo.example, clave rally2026");
        Thread.currentThread().join();
    }
}

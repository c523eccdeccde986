/*
 * Stand-in for the team's server, on HTTP at 127.0.0.1, keeping everything it is sent in memory.
 * app_api.php answers the account actions the app sends ("a" in the JSON body) with the fields
 * the app reads; obd_api.php takes the uploads of readings, the mode questions and the incidents;
 * the rally of the day (live feed and pace notes) is RallyCm's; cam_api.php takes the camera's
 * JPEG frames (answering ok and mirando) and the YouTube notices; cmobd.apk serves the newest APK
 * it announces. Sign-in is a plain stand-in: it gives a session to
 * the users and passwords it knows and refuses the others; a team code sent with no session
 * signs in as that team's member account, made on first use. Its billing answer is unpaid: accounts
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
    /** El rally del día: directo del equipo y notas del reconocimiento. */
    public final RallyCm rally = new RallyCm();
    /** El modo que se manda con cada respuesta de obd_api.php. */
    public volatile JSONObject modo;
    /** La versión más nueva y la obligatoria. */
    public volatile String ultima = "2.5.30", obligatoria = "";
    /**
     * The body served as cmobd.apk is this fixed short text, not an Android package, so a download
     * from here cannot be installed the way an APK from a real release could.
     */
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
            } else if (ruta.endsWith("/cam_api.php")) {
                JSONObject r;
                synchronized (this) { r = camara(x.getRequestURI().getRawQuery(), x.getRequestBody().readAllBytes()); }
                codigo = r.optInt("_codigo", 200);
                r.remove("_codigo");
                salida = r.toString().getBytes(StandardCharsets.UTF_8);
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

    /** Equipos por id: nombre, código de vinculación (llave) y vehículos. */
    protected final Map<Integer, JSONObject> equipos = new HashMap<>();
    /** La cuenta de miembro que cada equipo da a quien entra con su código, por id de equipo. */
    protected final Map<Integer, JSONObject> miembros = new HashMap<>();
    /** Altas a medias, recuperaciones de clave, cambios de contacto y entradas con Google. */
    protected final Map<String, JSONObject> pendientes = new HashMap<>(), recuperaciones = new HashMap<>(),
            contactos = new HashMap<>(), google = new HashMap<>();
    /** El último código mandado a cada teléfono o email, como lo leería su destinatario. */
    public final Map<String, String> buzon = new java.util.concurrent.ConcurrentHashMap<>();
    private int ids = 100;
    private final java.util.Random azar = new java.util.Random();

    /** Un equipo con su código de vinculación y su jefe, si lo tiene. */
    public synchronized JSONObject equipo(String nombre, String llave, JSONObject jefe) {
        JSONObject e = new JSONObject();
        try {
            e.put("id", ++ids).put("nombre", nombre).put("llave", llave).put("vehiculos", new JSONArray());
            if (jefe != null) jefe.put("equipo", e.getInt("id")).put("admin", true).put("miembro_id", ++ids);
        } catch (JSONException ignorada) {}
        equipos.put(e.optInt("id"), e);
        return e;
    }

    /** Un vehículo del equipo en CManager. */
    public synchronized JSONObject vehiculo(JSONObject equipo, String nombre, String marca, String modelo,
                                           String version, String bastidor) {
        JSONObject v = new JSONObject();
        try {
            v.put("id", ++ids).put("nombre", nombre).put("marca", marca).put("modelo", modelo).put("version", version)
                    .put("bastidor", bastidor).put("activo", true).put("telemetria", true);
            equipo.getJSONArray("vehiculos").put(v);
        } catch (JSONException ignorada) {}
        return v;
    }

    /** Lo que la página de Google devolvería a la app como {@code cmobd://google?c=…}. */
    public synchronized void google(String c, String email, String nombre, String apellidos) {
        try {
            google.put(c, new JSONObject().put("email", email).put("nombre", nombre).put("apellidos", apellidos));
        } catch (JSONException ignorada) {}
    }

    /** Manda un código de 6 cifras por SMS o email (aquí, por la consola). */
    private String mandarCodigo(String canal, String destino) {
        String codigo = String.format("%06d", azar.nextInt(1_000_000));
        buzon.put(destino, codigo);
        System.out.println("[CM] " + ("sms".equals(canal) ? "SMS" : "Email") + " a " + destino + ": tu código es " + codigo);
        return codigo;
    }

    private static boolean esta(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    private static JSONArray sin(JSONArray a, String v) {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!v.equals(a.optString(i))) r.put(a.opt(i));
        return r;
    }

    private static final String[][] CATALOGO = {
            {"Seat", "Ibiza", "1.0 TSI", "1.5 TSI FR", "Cupra"}, {"Seat", "León", "1.5 TSI", "Cupra 300"},
            {"Renault", "Clio", "RS", "Rally5"}, {"Peugeot", "208", "GTi", "Rally4"},
            {"Ford", "Fiesta", "ST", "Rally4"}, {"Toyota", "Yaris", "GR", "Hybrid"}};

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
            case "alta": {
                if (usuarios.containsKey(c.optString("email").toLowerCase()) || usuarios.containsKey(c.optString("telefono")))
                    return ok().put("ya_existe", true);
                String id = "p" + (++ids);
                JSONArray falta = new JSONArray().put("sms").put("email");
                pendientes.put(id, new JSONObject().put("datos", c).put("falta", falta)
                        .put("sms", mandarCodigo("sms", c.optString("telefono")))
                        .put("email", mandarCodigo("email", c.optString("email"))));
                return ok().put("pendiente_id", id).put("falta", falta).put("envio", "ok").put("envio_email", "ok");
            }
            case "google": {
                JSONObject g = google.remove(c.optString("c"));
                if (g == null) return error(401, "Google no ha confirmado tu cuenta. Prueba otra vez.");
                JSONObject v = usuarios.get(g.optString("email").toLowerCase());
                if (v != null) return sesion(v);
                String id = "p" + (++ids);
                JSONArray falta = new JSONArray().put("datos").put("sms");
                pendientes.put(id, new JSONObject().put("datos", g).put("falta", falta));
                return ok().put("pendiente_id", id).put("falta", falta).put("datos", g);
            }
            case "completar": {
                JSONObject p = pendientes.get(c.optString("pendiente_id"));
                if (p == null) return error(404, "El alta ha caducado. Empieza otra vez.");
                JSONObject d = p.getJSONObject("datos");
                for (String k : new String[]{"nombre", "apellidos", "telefono", "direccion", "cp", "poblacion", "provincia"}) d.put(k, c.optString(k));
                if (c.optString("telefono").isEmpty()) return error(400, "Falta el teléfono móvil.").put("pendiente_id", c.optString("pendiente_id")).put("falta", p.getJSONArray("falta")).put("datos", d);
                p.put("falta", sin(p.getJSONArray("falta"), "datos")).put("sms", mandarCodigo("sms", d.optString("telefono")));
                return ok().put("pendiente_id", c.optString("pendiente_id")).put("falta", p.getJSONArray("falta")).put("envio", "ok");
            }
            case "reenviar": {
                JSONObject p = pendientes.get(c.optString("pendiente_id"));
                if (p == null) return error(404, "El alta ha caducado. Empieza otra vez.");
                String canal = c.optString("canal");
                p.put(canal, mandarCodigo(canal, p.getJSONObject("datos").optString("sms".equals(canal) ? "telefono" : "email")));
                return ok().put("envio", "ok");
            }
            case "codigo": {
                String id = c.optString("pendiente_id"), canal = c.optString("canal");
                JSONObject p = pendientes.get(id);
                if (p == null) return error(404, "El alta ha caducado. Empieza otra vez.");
                if (!esta(p.getJSONArray("falta"), canal) || !p.optString(canal).equals(c.optString("codigo")))
                    return error(400, "El código no es correcto.");
                p.put("falta", sin(p.getJSONArray("falta"), canal));
                if (p.getJSONArray("falta").length() > 0)
                    return ok().put("pendiente_id", id).put("falta", p.getJSONArray("falta")).put("envio", "ok").put("envio_email", "ok");
                pendientes.remove(id);
                JSONObject d = p.getJSONObject("datos");
                JSONObject nuevo = usuario(d.optString("nombre"), d.optString("apellidos"), d.optString("email"),
                        d.optString("telefono"), d.optString("clave"));
                return sesion(nuevo);
            }
            case "recuperar": {
                String dato = c.optString("dato"), id = "r" + (++ids);
                JSONObject v = usuarios.get(dato.toLowerCase());
                boolean sms = !dato.contains("@");
                if (v != null) recuperaciones.put(id, new JSONObject().put("usuario", v).put("codigo", mandarCodigo(sms ? "sms" : "email", dato)));
                return ok().put("rec_id", id).put("via", sms ? "sms" : "email");
            }
            case "recuperar_comprobar":
            case "recuperar_cambiar": {
                JSONObject r = recuperaciones.get(c.optString("rec_id"));
                if (r == null || !r.optString("codigo").equals(c.optString("codigo"))) return error(400, "El código no es correcto.");
                if ("recuperar_comprobar".equals(a)) return ok();
                recuperaciones.remove(c.optString("rec_id"));
                JSONObject v = r.getJSONObject("usuario");
                v.put("clave", c.optString("clave"));
                return sesion(v);
            }
            case "marcas":
            case "modelos":
            case "versiones": {
                JSONArray lista = new JSONArray();
                for (String[] m : CATALOGO) {
                    if ("marcas".equals(a)) { if (!esta(lista, m[0])) lista.put(m[0]); continue; }
                    if (!m[0].equalsIgnoreCase(c.optString("marca"))) continue;
                    if ("modelos".equals(a)) lista.put(m[1]);
                    else if (m[1].equalsIgnoreCase(c.optString("modelo"))) for (int i = 2; i < m.length; i++) lista.put(m[i]);
                }
                return ok().put("lista", lista);
            }
            case "vincular": {
                // Sin sesión, el código entra como el miembro del equipo que representa.
                if (u != null) break;
                JSONObject e = equipoDeLlave(c.optString("llave"));
                if (e == null) return error(404, "Ese código no es válido o ha caducado.");
                JSONObject m = miembros.get(e.getInt("id"));
                if (m == null) {
                    miembros.put(e.getInt("id"), m = new JSONObject().put("id", ++ids).put("nombre", "Piloto")
                            .put("apellidos", e.optString("nombre")).put("equipo", e.getInt("id")).put("admin", false).put("miembro_id", ++ids));
                }
                return sesion(m).put("vinculada", new JSONObject().put("equipo", e.optString("nombre")).put("rol", "Piloto"));
            }
        }
        if (u == null) return error(401, "Sesión caducada.");
        JSONObject equipo = equipos.get(u.optInt("equipo"));
        switch (a) {
            case "yo":
                return cuenta(u);
            case "vehiculo": {
                if (equipo == null) return error(400, "Tu cuenta aún no tiene equipo.").put("crear_equipo", base() + "crear_equipo");
                if (!u.optBoolean("admin")) return error(403, "Solo el jefe de equipo puede dar de alta coches.");
                String vin = c.optString("vin");
                JSONArray vs = equipo.getJSONArray("vehiculos");
                JSONObject elegido = null;
                for (int i = 0; i < vs.length(); i++) {
                    JSONObject v = vs.getJSONObject(i);
                    if (v.optInt("id") == c.optInt("vehiculo_id") && v.optString("bastidor").isEmpty()) elegido = v;
                    else if (!vin.isEmpty() && vin.equalsIgnoreCase(v.optString("bastidor")))
                        return error(409, "Ese VIN ya está en «" + v.optString("nombre") + "», otro coche del equipo.");
                }
                if (elegido != null) return ok().put("vehiculo", elegido.put("bastidor", vin));
                return ok().put("vehiculo", vehiculo(equipo, (c.optString("marca") + " " + c.optString("modelo")).trim(),
                        c.optString("marca"), c.optString("modelo"), c.optString("version"), vin));
            }
            case "vincular": {
                JSONObject nuevo = equipoDeLlave(c.optString("llave"));
                if (nuevo == null) return error(404, "Ese código no es válido o ha caducado.");
                if (equipo != null && equipo != nuevo && !c.optBoolean("confirmar"))
                    return error(409, "Tu cuenta ya está en «" + equipo.optString("nombre") + "». ¿La pasas a «"
                            + nuevo.optString("nombre") + "»?").put("confirmar", true);
                u.put("equipo", nuevo.getInt("id")).put("admin", false).put("miembro_id", ++ids);
                return cuenta(u).put("vinculada", new JSONObject().put("equipo", nuevo.optString("nombre")).put("rol", "Piloto"));
            }
            case "cuenta": {
                JSONObject datos = new JSONObject().put("nombre", u.optString("nombre")).put("apellidos", u.optString("apellidos"))
                        .put("usuario", u.optString("email")).put("telefono", u.optString("telefono")).put("telefono_verificado", true)
                        .put("email", u.optString("email")).put("email_verificado", true);
                JSONArray vinc = new JSONArray();
                if (equipo != null) vinc.put(new JSONObject().put("equipo", equipo.optString("nombre"))
                        .put("rol", u.optBoolean("admin") ? "jefe" : "piloto").put("rol_txt", u.optBoolean("admin") ? "Jefe de equipo" : "Piloto")
                        .put("activa", true).put("miembro_id", u.optInt("miembro_id")));
                return ok().put("cuenta", datos).put("vinculaciones", vinc);
            }
            case "cuenta_guardar":
                u.put("nombre", c.optString("nombre")).put("apellidos", c.optString("apellidos"));
                return ok();
            case "clave_cambiar":
                if (!u.optString("clave").equals(c.optString("actual"))) return error(403, "La contraseña actual no es correcta.");
                u.put("clave", c.optString("nueva"));
                return ok();
            case "contacto_cambiar": {
                String tipo = c.optString("tipo"), valor = c.optString("valor");
                if (valor.isEmpty() || usuarios.containsKey(valor.toLowerCase())) return error(400, "Ese dato no vale o ya es de otra cuenta.");
                contactos.put(token + tipo, new JSONObject().put("valor", valor).put("codigo", mandarCodigo("telefono".equals(tipo) ? "sms" : "email", valor)));
                return ok().put("envio", "ok");
            }
            case "contacto_codigo": {
                String tipo = c.optString("tipo");
                JSONObject p = contactos.get(token + tipo);
                if (p == null || !p.optString("codigo").equals(c.optString("codigo"))) return error(400, "El código no es correcto.");
                contactos.remove(token + tipo);
                usuarios.remove(u.optString(tipo).toLowerCase());
                u.put(tipo, p.optString("valor"));
                usuarios.put(p.optString("valor").toLowerCase(), u);
                return ok();
            }
            case "directo":
                return rally.directo(u, c.optInt("desde"));
            case "directo_hora":
                return rally.hora(u, c);
            case "directo_enviar":
                return rally.enviar(u, c);
            case "anota_rallies":
                return rally.rallies();
            case "notas":
                return rally.notas(c);
            case "desvincular":
                if (u.optInt("miembro_id") != c.optInt("miembro_id")) return error(404, "Esa vinculación ya no existe.");
                u.remove("equipo");
                u.remove("admin");
                return ok();
            default:
                return error(400, "Acción desconocida: " + a);
        }
    }

    /** El equipo de ese código de vinculación, o null. */
    private JSONObject equipoDeLlave(String llave) {
        for (JSONObject e : equipos.values()) if (e.optString("llave").equalsIgnoreCase(llave)) return e;
        return null;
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
        JSONObject e = equipos.get(u.optInt("equipo"));
        return ok().put("usuario", usuario)
                .put("equipo", e == null ? JSONObject.NULL
                        : new JSONObject().put("id", e.getInt("id")).put("nombre", e.optString("nombre")).put("admin", u.optBoolean("admin")))
                .put("vehiculos", e == null ? new JSONArray() : e.getJSONArray("vehiculos"))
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

    /** Imágenes recibidas de cada cámara (su nombre, tamaño y si son JPEG) y avisos de YouTube por cámara. */
    public final List<JSONObject> fotos = new ArrayList<>();
    public final Map<String, JSONObject> youtube = new HashMap<>();
    /** ¿Hay alguien del equipo mirando la cámara? */
    public volatile boolean mirando = true;

    /** cam_api.php: un fotograma JPEG, o con a=youtube el aviso del directo. */
    protected JSONObject camara(String consulta, byte[] cuerpo) throws JSONException {
        Map<String, String> q = new HashMap<>();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] kv = par.split("=", 2);
            q.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String cam = q.getOrDefault("cam", "");
        if ("youtube".equals(q.get("a"))) {
            youtube.put(cam, new JSONObject(new String(cuerpo, StandardCharsets.UTF_8)));
            return ok();
        }
        boolean jpeg = cuerpo.length > 2 && (cuerpo[0] & 0xFF) == 0xFF && (cuerpo[1] & 0xFF) == 0xD8;
        if (!jpeg) return error(400, "Eso no es una imagen JPEG.");
        fotos.add(new JSONObject().put("cam", cam).put("bytes", cuerpo.length));
        return ok().put("mirando", mirando);
    }

    /** Solo: {@code ServidorCm [puerto]}, 8080 si no se da, con un usuario de prueba. */
    public static void main(String[] args) throws Exception {
        ServidorCm s = new ServidorCm(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.usuario("Piloto", "De Pruebas", "piloto@equipo.example", "600111222", "rally2026");
        System.out.println("CM en " + s.base() + "app_api.php · usuario piloto@equipo.example, clave rally2026");
        Thread.currentThread().join();
    }
}

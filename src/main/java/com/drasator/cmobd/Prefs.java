/*
 * Reads and writes app settings in one private SharedPreferences file: the chosen adapter, the
 * WiFi host and port, server sending options and free-form keys. Getters supply a default when a
 * key is missing, and setters write through apply(). adaptador(), wifi() and ajustes() each write
 * several keys in one edit, so related values change together. Sending reads url() and
 * tokenEnvio(), which may replace the stored value.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.content.SharedPreferences;

// SharedPreferences de la app: adaptador, envío al servidor y ajustes genéricos.
final class Prefs {

    // URL del servidor al que se envían los datos si no hay otra guardada.
    static final String URL_POR_DEFECTO = "https://servidor.example/obd_api.php";

    private Prefs() {}

    /**
     * Uses the application context, so every caller reaches the same "cmobd" file whatever Context
     * it passes.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmobd", Context.MODE_PRIVATE);
    }

    // Nombre guardado del adaptador; los nombres antiguos "ELM327 WiFi" se muestran como "Lector OBD WiFi".
    public static String adaptadorNombre(Context c) { return prefs(c).getString("adaptador_nombre", "").replace("ELM327 WiFi", "Lector OBD WiFi"); }
    /**
     * "" when nothing was chosen; "wifi" marks the TCP reader that adaptadorWifi() checks.
     */
    public static String adaptador(Context c) { return prefs(c).getString("adaptador", ""); }
    public static boolean adaptadorBle(Context c) { return prefs(c).getBoolean("adaptador_ble", false); }
    // Lector por WiFi: se conecta por TCP (host + puerto). Por defecto 192.168.0.10 / 35000.
    public static boolean adaptadorWifi(Context c) { return "wifi".equals(adaptador(c)); }
    public static String wifiHost(Context c) { return prefs(c).getString("wifi_host", "192.168.0.10"); }
    public static int wifiPuerto(Context c) { return prefs(c).getInt("wifi_puerto", 35000); }
    public static void wifi(Context c, String h, int p) {
        prefs(c).edit().putString("adaptador", "wifi").putString("adaptador_nombre", "Lector OBD WiFi " + h + ":" + p).putBoolean("adaptador_ble", false).putString("wifi_host", h).putInt("wifi_puerto", p).apply();
    }
    /**
     * Leaves wifi_host and wifi_puerto untouched, so they keep their old values if WiFi is chosen
     * again.
     */
    public static void adaptador(Context c, String a, String n, boolean ble) {
        prefs(c).edit().putString("adaptador", a).putString("adaptador_nombre", n).putBoolean("adaptador_ble", ble).apply();
    }

    public static boolean activo(Context c) { return prefs(c).getBoolean("activo", false); }
    public static void activo(Context c, boolean v) { prefs(c).edit().putBoolean("activo", v).apply(); }

    // Intervalo de envío en segundos (5 por defecto, mínimo 1).
    public static int envio(Context c) { return Math.max(1, prefs(c).getInt("envio_s", 5)); }
    public static boolean autoEnviar(Context c) { return prefs(c).getBoolean("auto", false); }
    public static boolean gps(Context c) { return prefs(c).getBoolean("gps", true); }
    public static String url(Context c) {
        String guardada = prefs(c).getString("url", URL_POR_DEFECTO);
        // Una URL guardada con el formato antiguo (api.php?a=obd) se sustituye por la actual.
        if (guardada.contains("api.php?a=obd")) return URL_POR_DEFECTO;
        return guardada;
    }
    public static String token(Context c) { return prefs(c).getString("token", ""); }
    // Token que se usa en los envíos: el de la cuenta si lo hay; si no, el de los ajustes.
    public static String tokenEnvio(Context c) {
        // An empty account token falls back to the token from settings.
        String cuenta = Cuenta.token(c);
        return cuenta.isEmpty() ? token(c) : cuenta;
    }

    // Preferencia genérica de texto.
    public static String txt(Context c, String clave, String def) { return prefs(c).getString(clave, def); }
    public static void ponTxt(Context c, String clave, String v) { prefs(c).edit().putString(clave, v).apply(); }

    // Preferencia genérica numérica.
    public static int num(Context c, String clave, int def) { return prefs(c).getInt(clave, def); }
    public static void ponNum(Context c, String clave, int v) { prefs(c).edit().putInt(clave, v).apply(); }

    /**
     * Stores envio as given; the minimum of 1 is applied only when envio() reads it back.
     */
    public static void ajustes(Context c, int envio, String url, String token, boolean auto, boolean gps) {
        prefs(c).edit().putInt("envio_s", envio).putString("url", url).putString("token", token)
                .putBoolean("auto", auto).putBoolean("gps", gps).apply();
    }
}

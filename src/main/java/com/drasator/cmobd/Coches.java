package com.drasator.cmobd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Garaje: la lista de coches guardados y cuál es el activo.
 *
 * <p>Cada coche es una ficha JSON con su id, guardada en preferencias.
 */
final class Coches {
    private Coches() {}

    private static SharedPreferences prefs(Context c) {
        // The application context keeps the preferences file the same whatever Context the caller
        // passes in.
        return c.getApplicationContext().getSharedPreferences("cmobd_coches", Context.MODE_PRIVATE);
    }

    public static List<JSONObject> todos(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            // Entries that are not objects are skipped, and broken JSON gives an empty list
            // through the catch.
            for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    /** Guarda la ficha (nueva si trae id vacío) y la deja como activa. Devuelve la misma ficha. */
    public static JSONObject guardar(Context c, JSONObject ficha) {
        try {
            // Sets an id in place on the given object, taken from the first 8 characters of a
            // random UUID.
            if (ficha.optString("id").isEmpty()) ficha.put("id", UUID.randomUUID().toString().substring(0, 8));
            JSONArray a = new JSONArray();
            boolean sustituido = false;
            for (JSONObject it : todos(c)) {
                // Replaces the matching entry in its original position; a new id is appended at
                // the end.
                if (it.optString("id").equals(ficha.optString("id"))) { a.put(ficha); sustituido = true; }
                else a.put(it);
            }
            if (!sustituido) a.put(ficha);
            // apply() writes in the background, and the same edit makes this car the active one.
            prefs(c).edit().putString("lista", a.toString()).putString("actual", ficha.optString("id")).apply();
            // Las peticiones a CM llevan el vehículo del equipo del coche activo.
            Cuenta.coche(c, ficha.optInt("cm"));
        } catch (Exception ignored) {}
        return ficha;
    }

    public static void borrar(Context c, String id) {
        JSONArray a = new JSONArray();
        for (JSONObject it : todos(c)) if (!it.optString("id").equals(id)) a.put(it);
        SharedPreferences.Editor e = prefs(c).edit().putString("lista", a.toString());
        // When the active car is removed, "actual" is cleared, so actual() then returns null.
        if (id.equals(prefs(c).getString("actual", ""))) { e.remove("actual"); Cuenta.coche(c, 0); }
        e.apply();
    }

    public static JSONObject actual(Context c) { return porId(c, prefs(c).getString("actual", "")); }
    /**
     * The id is not checked, so an unknown id makes actual() return null.
     */
    public static void elegir(Context c, String id) {
        prefs(c).edit().putString("actual", id).apply();
        JSONObject ficha = porId(c, id);
        Cuenta.coche(c, ficha != null ? ficha.optInt("cm") : 0);
    }
    public static JSONObject porId(Context c, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JSONObject it : todos(c)) if (id.equals(it.optString("id"))) return it;
        return null;
    }

    /** Ficha ya guardada por VIN (insensible a mayúsculas). null si no está. */
    public static JSONObject deVin(Context c, String vin) {
        if (vin == null || vin.isEmpty()) return null;
        // Entries without a vin give "", which never matches because an empty vin returns early.
        for (JSONObject it : todos(c)) if (vin.equalsIgnoreCase(it.optString("vin"))) return it;
        return null;
    }

    /** "Marca Modelo Version", o "Coche sin nombre" si no queda nada. */
    public static String nombre(JSONObject ficha) {
        if (ficha == null) return "";
        // Missing fields become "", and collapsing the spaces turns, for example, "Seat", no model
        // and "FR" into "Seat FR".
        String n = (ficha.optString("marca") + " " + ficha.optString("modelo") + " "
                + ficha.optString("version")).trim().replaceAll("\\s+", " ");
        return n.isEmpty() ? "Coche sin nombre" : n;
    }
}

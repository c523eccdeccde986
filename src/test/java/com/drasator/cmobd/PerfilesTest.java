/*
 * Robolectric tests of Perfiles. They cover the default screen set, the migration of profiles
 * stored as JSON under "perfiles" in the "cmobd" preferences, and rpm and gear counts that stay
 * pending until CM confirms them. They also check the conversion of PIDs to and from text. Each
 * test first calls Pruebas.limpiar so Perfiles drops its static cache and reads the preferences
 * again.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pantallas por defecto, migraciones y valores pendientes de confirmar de Perfiles. */
@RunWith(RobolectricTestRunner.class)
public class PerfilesTest {

    private Context ctx;

    @Before
    public void antes() throws Exception {
        // Without this reset, a profile cached by an earlier test would be reused.
        Pruebas.limpiar();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Joins the screen names with commas, for example "A,B"; it expects the profile to have a
     * "pantallas" array.
     */
    private static String nombres(JSONObject perfil) {
        JSONArray p = perfil.optJSONArray("pantallas");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.length(); i++) s.append(i > 0 ? "," : "").append(p.optJSONObject(i).optString("nombre"));
        return s.toString();
    }

    @Test
    public void pantallasPorDefectoYRpmAntiguo() {
        SharedPreferences sp = ctx.getSharedPreferences("cmobd", Context.MODE_PRIVATE);
        // Seeds the old rpm_max and panel keys; the fifth default screen's 2 data match the two
        // non-empty entries of "0C,,05".
        sp.edit().putInt("rpm_max", 6800).putString("panel", "0C,,05").commit();
        JSONObject p = Perfiles.perfil(ctx, "VINSINPERFIL");
        assertEquals("Rally,Rally marcha,Rally velocidad,Motor,Relojes", nombres(p));
        assertEquals(2, p.optJSONArray("pantallas").optJSONObject(4).optJSONArray("datos").length());
        // With a null VIN the old rpm_max of 6800 is read and nothing is pending; a VIN with no
        // stored profile is not its own profile.
        assertEquals(6800, Perfiles.rpmMax(ctx, null));
        assertEquals(0, Perfiles.rpmPendiente(ctx, null));
        assertFalse(Perfiles.propio(ctx, "VINSINPERFIL"));
    }

    @Test
    public void migracionesDePerfilesGuardados() throws Exception {
        // Key "_" holds the general profile and each VIN key holds that vehicle's own profile.
        JSONObject guardado = new JSONObject()
                .put("_", new JSONObject().put("pantallas", new JSONArray()
                        .put(new JSONObject().put("nombre", "A").put("tipo", "rejilla"))
                        .put(new JSONObject().put("nombre", "B").put("tipo", "rally").put("orientacion", "auto"))))
                .put("VIN1", new JSONObject().put("pantallas", new JSONArray()
                        .put(new JSONObject().put("nombre", "C").put("tipo", "rejilla"))));
        ctx.getSharedPreferences("cmobd", Context.MODE_PRIVATE).edit()
                .putString("perfiles", guardado.toString()).commit();
        JSONObject general = Perfiles.perfil(ctx, null);
        // Loading inserts "Rally marcha" and "Rally velocidad" after the first screen, and the
        // rally screen's "auto" orientation becomes "horizontal".
        assertEquals("A,Rally marcha,Rally velocidad,B", nombres(general));
        assertEquals("horizontal", general.optJSONArray("pantallas").optJSONObject(3).optString("orientacion"));
        assertEquals("C,Rally marcha,Rally velocidad", nombres(Perfiles.perfil(ctx, "VIN1")));
        // The VIN is trimmed before the lookup.
        assertTrue(Perfiles.propio(ctx, " VIN1 "));
        // Lo migrado queda guardado.
        Pruebas.limpiar();
        // After the cache is dropped, the same names come back from the preferences, so the
        // migration was written back.
        assertEquals("A,Rally marcha,Rally velocidad,B", nombres(Perfiles.perfil(ctx, null)));
    }

    @Test
    public void rpmYMarchasPendientesHastaQueCmConfirma() {
        // A locally set 7000 stays pending while CM reports 6800; a matching report clears it.
        Perfiles.ponerRpmMax(ctx, "VIN2", 7000);
        Perfiles.rpmDeCm(ctx, "VIN2", 6800);
        assertEquals(7000, Perfiles.rpmPendiente(ctx, "VIN2"));
        Perfiles.rpmDeCm(ctx, "VIN2", 7000);
        assertEquals(0, Perfiles.rpmPendiente(ctx, "VIN2"));
        assertEquals(7000, Perfiles.rpmMax(ctx, "VIN2"));
        // Sin pendiente, lo que manda CM se guarda; fuera de rango, no.
        Perfiles.rpmDeCm(ctx, "VIN2", 7200);
        // With nothing pending, CM's 7200 is stored, but 900 is rejected as out of range; an
        // unknown VIN gives 0.
        Perfiles.rpmDeCm(ctx, "VIN2", 900);
        assertEquals(7200, Perfiles.rpmMax(ctx, "VIN2"));
        assertEquals(0, Perfiles.rpmMax(ctx, "OTRO"));

        // Gear counts follow the same pending rule, and setting 0 locally stores 0.
        Perfiles.ponerNumMarchas(ctx, "VIN2", 6);
        Perfiles.numMarchasDeCm(ctx, "VIN2", 5);
        assertEquals(6, Perfiles.numMarchasPendiente(ctx, "VIN2"));
        Perfiles.numMarchasDeCm(ctx, "VIN2", 6);
        assertEquals(0, Perfiles.numMarchasPendiente(ctx, "VIN2"));
        assertEquals(6, Perfiles.numMarchas(ctx, "VIN2"));
        Perfiles.ponerNumMarchas(ctx, "VIN2", 0);
        assertEquals(0, Perfiles.numMarchas(ctx, "VIN2"));
    }

    @Test
    public void pidYTexto() {
        // pid reads hex after trimming, so " 0C" gives 12, and keeps negative numbers as decimals;
        // pidTexto writes two uppercase hex digits, or the plain negative number.
        assertEquals(12, Perfiles.pid(" 0C"));
        assertEquals(-1, Perfiles.pid("-1"));
        assertEquals(-100, Perfiles.pid("-100"));
        assertEquals("05", Perfiles.pidTexto(5));
        assertEquals("-7", Perfiles.pidTexto(-7));
        assertEquals("A4", Perfiles.pidTexto(Perfiles.pid("a4")));
    }
}

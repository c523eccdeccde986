/*
 * Tests three rules under Robolectric: the label PanelRally gives each box code, when AlarmaVel
 * plays a tone from speed and limit, and when Actualizador reports an update from the stored
 * preferences. Before each test, Pruebas.limpiar() runs and the tones ShadowToneGenerator recorded
 * are reset, so the tone counts start at zero.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** Nombres de las cajas, la alarma de velocidad y cuándo hay actualización. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void antes() throws Exception {
        Pruebas.limpiar();
        ShadowToneGenerator.reset();
    }

    @Test
    public void nombresDeLasCajas() {
        // Codes mix PIDs, negative values and Avisos constants; an unlisted PID such as 0x9F falls
        // back to "PID" plus its two hex digits in upper case.
        assertEquals("Agua", PanelRally.nombreCaja(0x05));
        assertEquals("Aceite", PanelRally.nombreCaja(0x5C));
        assertEquals("Batería", PanelRally.nombreCaja(-1));
        assertEquals("Agua / aceite", PanelRally.nombreCaja(Avisos.AGUA_ACEITE));
        assertEquals("Presión combustible", PanelRally.nombreCaja(Avisos.COMBUSTIBLE));
        assertEquals("Presión turbo", PanelRally.nombreCaja(-7));
        assertEquals("Carga del motor", PanelRally.nombreCaja(0x04));
        assertEquals("PID 9F", PanelRally.nombreCaja(0x9F));
    }

    @Test
    public void alarmaSoloDesdeElLimite() {
        AlarmaVel a = new AlarmaVel();
        // 79 is under the limit of 80, and a limit of 0 plays nothing even at 120 km/h, so no tone
        // yet.
        a.velocidad(79, 80);
        a.velocidad(120, 0);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // Reaching exactly the limit sounds once, and staying above it at 95 adds no second tone.
        a.velocidad(80, 80);
        a.velocidad(95, 80);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Bajar del límite y volver a pasarlo avisa otra vez; callar también la rearma.
        a.velocidad(70, 80);
        // Trace: 70 rearms it and 85 sounds (2); callar rearms it and 85 sounds again (3).
        a.velocidad(85, 80);
        a.callar();
        a.velocidad(85, 80);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void hayNuevaSoloSiEsMasNuevaYTieneApk() {
        // With nothing stored there is no update, and a version alone isn't enough until act_apk
        // is set. Parts compare as numbers: 2.5.9 is not newer because 9 < 30, while 2.10 is newer
        // because 10 > 5. 2.5.30 counts as not newer.
        assertFalse(Actualizador.hayNueva(ctx));
        Prefs.ponTxt(ctx, "act_version", "2.5.31");
        assertFalse(Actualizador.hayNueva(ctx));
        Prefs.ponTxt(ctx, "act_apk", "http://127.0.0.1/cmobd.apk");
        assertTrue(Actualizador.hayNueva(ctx));
        Prefs.ponTxt(ctx, "act_version", "2.5.30");
        assertFalse(Actualizador.hayNueva(ctx));
        Prefs.ponTxt(ctx, "act_version", "2.5.9");
        assertFalse(Actualizador.hayNueva(ctx));
        Prefs.ponTxt(ctx, "act_version", "2.10");
        assertTrue(Actualizador.hayNueva(ctx));
    }
}

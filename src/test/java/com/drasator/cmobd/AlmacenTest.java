/*
 * Exercises Almacen under Robolectric with real SQLite. Each test drives the store through sesion,
 * lectura, vaciar, confirmadas or averias. It then checks the store's own pendientes counter and
 * the raw tables, which filas reads through the store's writable database. The only shared state
 * is the almacen field, set in antes.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cuenta de pendientes, confirmaciones y averías del Almacen. */
@RunWith(RobolectricTestRunner.class)
public class AlmacenTest {

    private Almacen almacen;

    @Before
    public void antes() throws Exception {
        Pruebas.limpiar();
        // The Robolectric application is the context Almacen.de receives, and it is requested only
        // after Pruebas.limpiar has returned.
        Context ctx = RuntimeEnvironment.getApplication();
        almacen = Almacen.de(ctx);
    }

    /**
     * Returns column 0 of the first row as a long, which serves both COUNT(*) queries and
     * single-value selects such as the session end; the cursor closes with the try block.
     */
    private long filas(String sql, String... args) {
        try (Cursor c = almacen.getWritableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void cuentaLasDeLaTandaYLasEscritas() {
        almacen.sesion("s1", 1000, "Lector", "ELM327 v1.5", "VIN", "CAN", "[\"0C\"]", "[]", "{}");
        // Fifteen readings with timestamps 1000 to 1014, all for session s1.
        for (int i = 0; i < 15; i++) almacen.lectura("s1", 1000 + i, "{\"p\":{}}");
        assertEquals(15, almacen.pendientes());
        // Only ten of the fifteen are expected in the table so far, while pendientes already
        // counts all fifteen, so the count must include readings not yet written.
        assertEquals(10, filas("SELECT COUNT(*) FROM lecturas"));
        almacen.vaciar();
        // After vaciar all fifteen rows are in the table and the pending count is unchanged:
        // writing readings does not confirm them.
        assertEquals(15, filas("SELECT COUNT(*) FROM lecturas"));
        assertEquals(15, almacen.pendientes());
        // The session end follows the last reading written: 1000 + 14 = 1014.
        assertEquals(1014, filas("SELECT fin FROM sesiones WHERE id=?", "s1"));
    }

    @Test
    public void confirmadasBorraYGuardaLaSesionViva() {
        almacen.sesion("vieja", 1, "", "", "", "", "[]", "[]", "{}");
        almacen.sesion("viva", 2, "", "", "", "", "[]", "[]", "{}");
        // Readings 0 and 1 go to vieja, 2 and 3 to viva.
        for (int i = 0; i < 4; i++) almacen.lectura(i < 2 ? "vieja" : "viva", i, "{}");
        almacen.vaciar();
        List<Long> ids = new ArrayList<>();
        try (Cursor c = almacen.getWritableDatabase().rawQuery("SELECT id FROM lecturas ORDER BY id", null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        // The first three ids cover both vieja readings and one of viva, leaving one pending;
        // vieja goes once nothing of it is pending, while viva stays.
        almacen.confirmadas(ids.subList(0, 3), "viva");
        assertEquals(1, almacen.pendientes());
        assertEquals(0, filas("SELECT COUNT(*) FROM sesiones WHERE id='vieja'"));
        assertEquals(1, filas("SELECT COUNT(*) FROM sesiones WHERE id='viva'"));
        // With every reading confirmed, viva still survives because it is named as the live
        // session.
        almacen.confirmadas(Arrays.asList(ids.get(3)), "viva");
        assertEquals(0, almacen.pendientes());
        assertEquals(1, filas("SELECT COUNT(*) FROM sesiones"));
        // Una sesión sin lecturas que ya no es la viva se va con la siguiente confirmación.
        almacen.confirmadas(new ArrayList<>(), "otra");
        assertEquals(0, filas("SELECT COUNT(*) FROM sesiones"));
    }

    @Test
    public void averiasDeLaSesion() {
        almacen.sesion("s", 1, "", "", "", "", "[]", "[\"P0133\"]", "{}");
        // averias replaces the stored fault list: the session was created with P0133 and must read
        // back as an empty JSON array.
        almacen.averias("s", "[]");
        SQLiteDatabase db = almacen.getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT averias FROM sesiones WHERE id='s'", null)) {
            c.moveToFirst();
            assertEquals("[]", c.getString(0));
        }
    }
}

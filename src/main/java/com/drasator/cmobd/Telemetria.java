/*
 * Stores per-car recording consent in a separate preferences file, "cmobd_tele", under the
 * upper-cased car id, so "abc" and "ABC" share one entry. graba combines that mark with the
 * presence of a send token.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Permisos de grabación por coche, guardados en sus propias preferencias.
 */
final class Telemetria {
    private Telemetria() {}

    private static SharedPreferences sharedPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("cmobd_tele", Context.MODE_PRIVATE);
    }

    public static void poner(Context ctx, String coche, boolean ok) {
        // A null or empty car is never stored, and estado reports 0 for it.
        if (coche == null || coche.isEmpty()) return;
        sharedPrefs(ctx).edit().putInt(coche.toUpperCase(), ok ? 1 : 0).apply();
    }

    /** 1 = sí, 0 = no (también sin coche), -1 = aún sin marca. */
    public static int estado(Context ctx, String coche) {
        if (coche == null || coche.isEmpty()) return 0;
        // The default -1 separates a car never asked about from one that refused.
        return sharedPrefs(ctx).getInt(coche.toUpperCase(), -1);
    }

    /** ¿Se graba la sesión en curso? Sólo si hay token de envío y el coche está marcado. */
    public static boolean graba(Context ctx, String coche) {
        // Without a token the result is false whatever the car's mark.
        if (Prefs.tokenEnvio(ctx).isEmpty()) return false;
        return estado(ctx, coche) == 1;
    }

}

/*
 * Keeps the car-tablet mode flag in Prefs under "tablet_coche" as 1 or 0 and enables or disables
 * the InicioCoche component to match, then opens the home settings so the user can choose it as
 * launcher.
 */
package com.drasator.cmobd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

final class TabletCoche {
    private TabletCoche() {}

    /** ¿Está activado el modo tablet de coche? */
    public static boolean activa(Context ctx) {
        // Any stored value other than 1, including the default 0, reads as off.
        return Prefs.num(ctx, "tablet_coche", 0) == 1;
    }

    /** Guarda la opción y activa/desactiva el componente InicioCoche. */
    public static void poner(Context ctx, boolean on) {
        Prefs.ponNum(ctx, "tablet_coche", on ? 1 : 0);
        try {
            // The flag is saved first, and any failure here is swallowed. DONT_KILL_APP keeps the
            // running process alive while the component changes state.
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx, "com.drasator.cmobd.InicioCoche"),
                    on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {}
    }

    /** Abre el selector de launcher por defecto para que el usuario elija. */
    public static void elegirInicio(Context ctx) {
        try {
            // Falls back to the general settings screen if the home-settings screen cannot be
            // started.
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
        } catch (Exception e) {
            // Si no existe esa pantalla, se abren los ajustes.
            try { ctx.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }
}

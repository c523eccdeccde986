/*
 * Finds out from the team's server (action "version") which is the newest version of the app and
 * where its APK is, keeps both in Prefs, downloads the APK into ApkProvider's file and hands it to
 * the system installer through ApkProvider's content URI.
 */
package com.drasator.cmobd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Actualizaciones de la app: la versión más nueva en CM, su descarga y su instalación.
 */
final class Actualizador {

    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /** Sin forzar, no se pregunta más de una vez cada 6 horas. */
    private static final long CADA = 6 * 3600_000L;

    private Actualizador() {}

    /** Pregunta a CM por la última versión; {@code alTerminar} corre en el hilo principal, haya ido como haya ido. */
    public static void comprobar(Activity act, boolean forzar, Runnable alTerminar) {
        Context app = act.getApplicationContext();
        if (!forzar && System.currentTimeMillis() - Prefs.num(app, "act_min", 0) * 60_000L < CADA) {
            if (alTerminar != null) PRINCIPAL.post(alTerminar);
            return;
        }
        new Thread(() -> {
            JSONObject r = Cuenta.llamar(app, "version", null, false);
            if (r.optBoolean("ok")) {
                Prefs.ponTxt(app, "act_version", r.optString("ultima"));
                Prefs.ponTxt(app, "act_apk", r.optString("apk"));
                Prefs.ponNum(app, "act_min", (int) (System.currentTimeMillis() / 60_000L));
            }
            if (alTerminar != null) PRINCIPAL.post(alTerminar);
        }, "actualizador").start();
    }

    /** ¿Hay en CM una versión más nueva que esta, con su APK? */
    public static boolean hayNueva(Context c) {
        String v = Prefs.txt(c, "act_version", "");
        return !v.isEmpty() && !Prefs.txt(c, "act_apk", "").isEmpty()
                && Obligatoria.comparar(v, BuildConfig.VERSION_NAME) > 0;
    }

    /** Descarga el APK nuevo y abre el instalador. */
    public static void descargar(Activity act) {
        Context app = act.getApplicationContext();
        String url = Prefs.txt(app, "act_apk", "");
        Carga.en(act).mostrar("Descargando", "CM OBD " + Prefs.txt(app, "act_version", ""));
        new Thread(() -> {
            boolean ok = false;
            File f = ApkProvider.fichero(app);
            try {
                HttpURLConnection c = Red.abrirInternet(url);
                c.setConnectTimeout(15_000);
                c.setReadTimeout(30_000);
                if (c.getResponseCode() == 200) {
                    f.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[16 * 1024];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    ok = f.length() > 0;
                }
                c.disconnect();
            } catch (Exception ignorada) {
                // Sin red o sin fichero: se avisa abajo.
            }
            boolean listo = ok;
            PRINCIPAL.post(() -> {
                Carga.en(act).quitar();
                if (!listo) {
                    Toast.makeText(act, "No se pudo descargar la actualización", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ApkProvider.uri(act), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Toast.makeText(act, "No hay instalador para la actualización", Toast.LENGTH_LONG).show();
                }
            });
        }, "descarga").start();
    }
}

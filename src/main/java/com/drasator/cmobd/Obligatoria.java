/*
 * Decides whether this build, fixed as "2.5.30", is below the mandatory version kept in Prefs, and
 * if so covers the app with a screen the user cannot dismiss. comprobar asks the server on a
 * worker thread and passes the answer to desde, which stores a changed version and stops
 * ServicioObd if the build has just become blocked. Activities then call mostrarSiHace, which
 * shows the blocking dialog, or removes it once the stored version no longer blocks. The single
 * open dialog is kept in the static field abierto.
 */
package com.drasator.cmobd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Comprueba si la versión marcada como obligatoria supera a la que
 * se está usando. Si sí, pide que se actualice y bloquea el uso.
 */
final class Obligatoria {
    /**
     * Used only to run the callback from comprobar on the main thread.
     */
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /**
     * The one blocking dialog, on the activity that showed it last; it is set in mostrarSiHace
     * and cleared there or by the dialog's dismiss listener.
     */
    private static Dialog abierto;

    private Obligatoria() {}

    /**
     * True si esta versión ya no se puede usar: hay una obligatoria por encima.
     */
    public static boolean bloqueada(Context c) {
        String obligatoria = version(c);
        // An empty stored version means there is no requirement, so the build is never blocked.
        if (obligatoria.isEmpty()) return false;
        // For example, a stored "2.6" gives comparar("2.5.30", "2.6") < 0 at the second part (5 <
        // 6), so the build is blocked; a stored "2.5.30" gives 0 and it is not.
        return comparar("2.5.30", obligatoria) < 0;
    }

    /** Comparación numérica de versiones tipo 2.5.22 → negativo si a < b. */
    public static int comparar(String a, String b) {
        // Splitting on runs of non-digits keeps only the numbers; missing parts and empty pieces
        // count as 0, so "2.5" and "2.5.0" compare equal.
        String[] pa = a.split("[^0-9]+"), pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            // The first differing part decides, compared as numbers: "2.5.9" against "2.5.30"
            // compares 9 with 30, so a < b, unlike a text comparison.
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /** Pide la versión obligatoria al servidor y aplica si hay. Llama al callback (si lo hay) en el hilo principal al terminar. */
    public static void comprobar(Context context, Runnable alTerminar) {
        Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            JSONObject response = Cuenta.llamar(applicationContext, "version", null, false);
            // Runs even when the request failed: desde simply returns when the response lacks the
            // field.
            desde(applicationContext, response);
            // The callback is posted whatever the outcome, so callers cannot tell from it whether
            // a version arrived.
            if (alTerminar != null) PRINCIPAL.post(alTerminar);
        }, "obligatoria").start();
    }

    /** Guarda la versión obligatoria que venga en la respuesta del backend. */
    public static void desde(Context c, JSONObject resp) {
        // Only a response that carries the field changes anything; one without it leaves the
        // stored value untouched.
        if (resp == null || !resp.has("version_obligatoria")) return;
        String raw = resp.optString("version_obligatoria", "");
        // A JSON null comes back from optString as the text "null", so it and an empty value both
        // clear the requirement.
        String v = (raw == null || raw.equals("null")) ? "" : raw.trim();
        // An unchanged value is skipped, so Prefs is not rewritten and the service is not
        // rechecked on every response.
        if (v.equals(version(c))) return;
        Prefs.ponTxt(c, "version_obligatoria", v);
        // Si ahora ya no se puede usar, para el servicio en vivo por si estaba grabando.
        if (bloqueada(c) && ServicioObd.estado.corriendo) { try { ServicioObd.parar(c); } catch (Exception ignored) {} }
    }

    public static String version(Context c) {
        // Returns "" when no mandatory version has been saved yet.
        return Prefs.txt(c, "version_obligatoria", "");
    }

    /**
     * Pinta la PANTALLA BLOQUEANTE si la versión está por debajo de la obligatoria.
     * Si la versión ya es válida, la oculta y libera el uso de la app.
     * @return true si hay pantalla de "hay que actualizar" (la actividad debe parar)
     */
    public static boolean mostrarSiHace(Activity activity) {
        // Si ya no está bloqueada, quita la pantalla si seguía puesta y libera la app.
        if (!bloqueada(activity)) {
            // Exceptions from dismiss are ignored and the reference is always cleared, so a later
            // block builds a new dialog.
            if (abierto != null) { try { abierto.dismiss(); } catch (Exception ignored) {} abierto = null; }
            return false;
        }
        // ya está puesta en esta actividad — y bloquea; la de una actividad ya cerrada
        // (al girar la pantalla) no cuenta
        if (abierto != null && abierto.isShowing() && abierto.getOwnerActivity() == activity) return true;
        // Still returns true so the caller stops, even though no dialog can be shown on a closing
        // activity.
        if (activity.isFinishing() || activity.isDestroyed()) return true;
        // Para el servicio en vivo si estaba grabando, antes de bloquear la pantalla.
        if (ServicioObd.estado.corriendo) { try { ServicioObd.parar(activity); } catch (Exception ignored) {} }
        // Quita la de otra actividad antes de poner la nueva, para que al liberar no quede ninguna.
        if (abierto != null) { try { abierto.dismiss(); } catch (Exception ignored) {} abierto = null; }

        float d = activity.getResources().getDisplayMetrics().density;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0C0E11);
        int pad = Math.round(28 * d);
        root.setPadding(pad, pad, pad, pad);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        root.addView(logo, new LinearLayout.LayoutParams(Math.round(170 * d), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titulo = new TextView(activity);
        titulo.setText("Hay que actualizar CM OBD");
        titulo.setTextColor(0xFFEEF1F4);
        titulo.setTextSize(24);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.CENTER);
        titulo.setPadding(0, Math.round(26 * d), 0, Math.round(10 * d));
        root.addView(titulo);

        TextView texto = new TextView(activity);
        texto.setText("Esta versión (2.5.30) ya no se puede usar. Para seguir, "
                + "actualiza a la " + version(activity) + " o a una más nueva.");
        texto.setTextColor(0xFF9AA3AD);
        texto.setTextSize(16);
        texto.setGravity(Gravity.CENTER);
        texto.setLineSpacing(0, 1.2f);
        root.addView(texto);

        Button boton = new Button(activity);
        boton.setText("Actualizar ahora");
        boton.setAllCaps(false);
        boton.setTextSize(18);
        boton.setTypeface(Typeface.DEFAULT_BOLD);
        boton.setTextColor(Color.WHITE);
        boton.setBackground(Hoja.redondo(activity, 0xFFF32D21, 16.0F));
        boton.setStateListAnimator(null);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Math.round(280 * d), Math.round(58 * d));
        bp.topMargin = Math.round(30 * d);
        root.addView(boton, bp);
        // Comprueba en el servidor si ya hay una versión nueva; si la hay, la descarga directamente.
        boton.setOnClickListener(b -> Actualizador.comprobar(activity, true, () -> {
            if (Actualizador.hayNueva(activity)) Actualizador.descargar(activity);
            else Toast.makeText(activity,
                    "Aún no se puede descargar la versión nueva. Prueba otra vez en un rato.",
                    Toast.LENGTH_LONG).show();
        }));

        dialog.setContentView(root);
        // Not cancelable, so the dialog's default cancel on back does not close it; the back key
        // is handled by the key listener below instead.
        dialog.setCancelable(false);
        dialog.setOnKeyListener((d2, keyCode, event) -> {
            // Acting only on ACTION_UP moves the task to the back once per press; returning true
            // consumes the key so the dialog stays.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // atrás no la quita: manda la app al fondo
                activity.moveTaskToBack(true);
                return true;
            }
            return false;
        });
        // Clears abierto only while it still points to this dialog, so dismissing an older dialog
        // does not forget a newer one.
        dialog.setOnDismissListener(d2 -> { if (abierto == dialog) abierto = null; });
        abierto = dialog;
        // If show fails the reference is dropped, yet the method still reports that the app is
        // blocked.
        try { dialog.show(); } catch (Exception e) { abierto = null; }
        return true;
    }
}

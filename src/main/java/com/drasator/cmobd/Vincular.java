/*
 * Shows a dialog where the user pastes a team-link code, or reads it from an opened link, and
 * sends it to the server. abrir builds the sheet and, on click, cleans the text with llaveDe and
 * calls mandar. mandar posts the request from a background thread and returns to the main thread
 * through the shared handler H. A 409 reply that asks for confirmation makes mandar call itself
 * again with confirmar set. The outcome reaches abrir through the Fin callback.
 */
package com.drasator.cmobd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Vinculación de una cuenta con CM Manager, pegando el código de
 * 8 caracteres (Equipo → Vincular).
 */
final class Vincular {
    /**
     * One main-looper handler shared by every call, so network results from background threads are
     * always applied on the UI thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    private Vincular() {}


    // ── VINCULACIÓN CON UN CÓDIGO DE CM MANAGER ─────────────────────────

    /** Fin de la vinculación. {@code error} es un mensaje listo para mostrar. */
    public interface Fin { void fin(boolean ok, String error); }

    /** Diálogo para pegar el código de 8 caracteres que muestra CM Manager
     *  (Equipo → Vincular). Si llega ya un código válido, se vincula en
     *  cuanto se abre. */
    public static void abrir(Activity act, String prefijo, Runnable alVincular) {
        // Density converts the dp sizes below into pixels; at density 2, the 14 dp margin becomes
        // 28 px.
        float dp = act.getResources().getDisplayMetrics().density;

        LinearLayout raiz = new LinearLayout(act);
        raiz.setOrientation(LinearLayout.VERTICAL);

        raiz.addView(Hoja.texto(act, "Pide a tu jefe de equipo el código de CM Manager (Equipo › Vincular). Con la cámara del móvil puedes leer su QR: se abre CM OBD y se vincula solo.",
                14f, Hoja.TENUE, false));

        EditText campo = new EditText(act);
        campo.setHint("Código de 8 letras y números");
        campo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        campo.setTextSize(24);
        campo.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        campo.setGravity(Gravity.CENTER);
        campo.setTextColor(Hoja.TINTA);
        campo.setHintTextColor(Hoja.APAGADO);
        // A prefilled code, for example one taken from an opened link, is placed in the field so
        // the auto-click at the end can submit it.
        if (prefijo != null) campo.setText(prefijo);
        LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pc.topMargin = Math.round(14 * dp);
        raiz.addView(campo, pc);

        // Starts empty and only ever shows validation or server error text, directly under the
        // field.
        TextView estado = Hoja.texto(act, "", 14f, Hoja.ROJO, false);
        estado.setPadding(0, Math.round(8 * dp), 0, 0);
        raiz.addView(estado);

        Button btn = new Button(act);
        btn.setText("Vincular");
        btn.setAllCaps(false);
        btn.setTextSize(17);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackground(Hoja.redondo(act, Hoja.ROJO, 14));
        btn.setStateListAnimator(null);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(54 * dp));
        pb.topMargin = Math.round(14 * dp);
        raiz.addView(btn, pb);

        // The dialog is shown before the click listener is set because the listener's callback
        // needs the dialogo reference to dismiss it.
        Hoja.Ventana dialogo = new Hoja(act).setTitle("Vincular con CM Manager")
                .setView(raiz).setNegativeButton("Atrás", null).show();

        btn.setOnClickListener(v -> {
            String llave = llaveDe(campo.getText().toString());
            // Only a cleaned code shorter than 8 characters is rejected here; longer codes are
            // sent as they are and left to the server.
            if (llave.length() < 8) { estado.setText("El código tiene 8 letras y números."); return; }
            // Disabling the button until the callback runs prevents a second request while one is
            // still in flight.
            btn.setEnabled(false);
            btn.setText("Un momento…");
            estado.setText("");
            mandar(act, llave, false, (ok, error) -> {
                btn.setEnabled(true);
                btn.setText("Vincular");
                if (ok) {
                    try { dialogo.dismiss(); } catch (Exception ignored) {}
                    if (alVincular != null) alVincular.run();
                } else if (error != null) estado.setText(error);
            });
        });

        // Con un código ya válido (p. ej. desde el enlace del QR) se vincula
        // solo en cuanto se abre la hoja.
        if (prefijo != null && prefijo.length() >= 8) btn.performClick();
    }

    /** Extrae el código del parámetro k de un enlace, o toma el código
     *  pelado; deja solo letras y números, en mayúsculas. */
    public static String llaveDe(String s) {
        // A null input becomes empty and yields an empty code, which abrir's length check rejects.
        s = s == null ? "" : s.trim();
        try {
            // Only text containing "k=" is parsed as a URI, and a parse failure falls back to the
            // raw text. The value of k then replaces the whole string.
            if (s.contains("k=")) {
                String k = Uri.parse(s).getQueryParameter("k");
                if (k != null) s = k;
            }
        } catch (Exception ignored) {}
        // Keeps letters and digits and uppercases them, so " ab12-cd34 " becomes "AB12CD34".
        return s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /** Código de vinculación en un enlace de CM Manager (/CManager/v…) que
     *  abrió la app, o null si no era uno. */
    public static String llaveDeEnlace(Intent intent) {
        if (intent == null) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        // Links from any other host, or with a path outside /CManager/v, yield null, so the caller
        // can tell them apart from a real code.
        if (!"cmanager.example".equalsIgnoreCase(data.getHost())) return null;
        String path = data.getPath();
        if (path == null || !path.startsWith("/CManager/v")) return null;
        // The whole URI string goes through llaveDe, which picks out the k parameter. An empty
        // result is turned into null.
        String llave = llaveDe(data.toString());
        return llave.isEmpty() ? null : llave;
    }

    /** Llama a vincular y, si hay conflicto de equipo (409) y el servidor pide
     *  confirmación, pregunta si se cambia: al confirmarlo se repite con {@code confirmar:true}. */
    private static void mandar(Activity act, String llave, boolean confirmar, Fin fin) {
        // The application context is used on the background thread, while act is only touched back
        // on the main thread.
        final Context app = act.getApplicationContext();
        new Thread(() -> {
            JSONObject r;
            JSONObject cuerpo = new JSONObject();
            try {
                cuerpo.put("llave", llave);
                // confirmar is sent only on the retry that follows the user's "yes", telling the
                // server to move the account to the new team.
                if (confirmar) cuerpo.put("confirmar", true);
            } catch (Exception ignored) {}
            r = Cuenta.llamar(app, "vincular", cuerpo, true);
            // The reply is handled on the main thread. A finishing activity drops it, so no dialog
            // or toast is shown on a dead window.
            H.post(() -> {
                if (act.isFinishing()) return;
                if (r.optBoolean("ok")) {
                    // Success stores the returned account data and clears the deactivated flag
                    // before the toast and the ok callback.
                    Cuenta.guardar(app, r);
                    Cuenta.desactivado(app, false);
                    JSONObject v = r.optJSONObject("vinculada");
                    // The message adds equipo, then rol and coche only when they are non-empty.
                    // For example, equipo "A" and coche "7" with no rol gives "Vinculada · A · 7".
                    Toast.makeText(act, v != null
                            ? "Vinculada · " + v.optString("equipo")
                                + (v.optString("rol").isEmpty() ? "" : " · " + v.optString("rol"))
                                + (v.optString("coche").isEmpty() ? "" : " · " + v.optString("coche"))
                            : "Vinculada", Toast.LENGTH_LONG).show();
                    fin.fin(true, null);
                } else if (r.optInt("_http") == 409 && r.optBoolean("confirmar")) {
                    new Hoja(act).setTitle("¿Cambiar de equipo?")
                            .setMessage(r.optString("error", "Tu cuenta ya está en otro equipo."))
                            .setPositiveButton("Sí, cambiar de equipo",
                                    (d, w) -> mandar(act, llave, true, fin))
                            .setNegativeButton("No", (d, w) -> fin.fin(false, null)).show();
                } else {
                    fin.fin(false, r.optString("error", "No se ha podido vincular. Revisa el código."));
                }
            });
        }, "vincular").start();
    }
}

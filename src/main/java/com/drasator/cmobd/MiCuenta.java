/*
 * Builds the account sheet from the server's account data and wires each edit to a server action.
 * Every request goes through llamar, which runs Cuenta.llamar on a worker thread and returns to
 * the main thread through the shared mainHandler. There, a response whose "ok" is true reaches the
 * Al callback, and any other response shows its "error" text as a toast. abrir fetches "cuenta"
 * and hands it to pintar, whose rows open cambiarContacto, cambiarClave or an unlink confirmation,
 * each sending its own action. Sheets already shown are never repainted after a change.
 */
package com.drasator.cmobd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla "Mi cuenta": datos, acceso y vinculaciones con equipos. */
final class MiCuenta {
    /**
     * Receives only responses whose "ok" flag is true; llamar handles every other response itself,
     * so implementations never see failures.
     */
    public interface Al {
        void ok(JSONObject result);
    }

    /**
     * Bound to the main looper so every callback and toast from llamar runs on the UI thread, even
     * though the request itself ran on a worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MiCuenta() {}

    /**
     * The sheet only appears once the "cuenta" request succeeds; on failure the user gets just the
     * error toast from llamar.
     */
    public static void abrir(Activity activity) {
        llamar(activity, "cuenta", null, datos -> pintar(activity, datos));
    }

    /**
     * Full-width button 46 dp tall; for example, at density 2.0 the height is round(92.0) = 92 px.
     * The primary flag only picks one of two background colors.
     */
    private static Button boton(Context context, String text, boolean primary) {
        float density = context.getResources().getDisplayMetrics().density;
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15.0F);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setBackground(Hoja.redondo(context, primary ? Hoja.ROJO : Hoja.SECUNDARIO, 12.0F));
        button.setStateListAnimator(null);
        button.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(density * 46.0F)));
        return button;
    }

    /**
     * The new password is checked locally for at least 6 characters before anything is sent; the
     * current password is sent as typed and is checked only by the server.
     */
    private static void cambiarClave(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText currentField = campo(activity, "Contraseña actual", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newField = campo(activity, "Contraseña nueva (mínimo 6)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(currentField);
        layout.addView(newField);
        new Hoja(activity).setTitle("Cambiar la contraseña").setView(layout)
                .setPositiveButton("Cambiar", (dialog, which) -> {
            String newPassword = newField.getText().toString();
            // For example, "abc12" has length 5, so the toast shows and no request leaves;
            // "abc123" passes and is sent.
            if (newPassword.length() < 6) {
                Toast.makeText(activity, "La contraseña nueva tiene que tener al menos 6 caracteres", Toast.LENGTH_LONG).show();
                return;
            }
            llamar(activity, "clave_cambiar", buildJson("actual", currentField.getText().toString(), "nueva", newPassword),
                    result -> Toast.makeText(activity, "Contraseña cambiada (vale en todas las apps de CM)", Toast.LENGTH_LONG)
                    .show());
        }).setNegativeButton("Atrás", null).show();
    }

    /**
     * kind is sent as "tipo" in both steps, and only "telefono" selects the phone labels and input
     * type; any other value gets the email ones. The change takes two steps: "contacto_cambiar"
     * asks for a code, then a second sheet sends that code with "contacto_codigo".
     */
    private static void cambiarContacto(Activity activity, String kind) {
        boolean isPhone = "telefono".equals(kind);
        EditText valueField = campo(activity, isPhone ? "Móvil nuevo" : "Email nuevo", "",
                isPhone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new Hoja(activity).setTitle(isPhone ? "Cambiar el móvil" : "Cambiar el email").setView(valueField)
                .setPositiveButton("Mandar código",
                        (dialog, which) -> llamar(activity, "contacto_cambiar", buildJson("tipo", kind, "valor", valueField.getText().toString().trim()),
                        result -> {
            // Only "limite", "sin_sms" and "error" change the message; a missing "envio" or any
            // other value falls through to the code-sent text, and the code sheet opens in every
            // case.
            String sendResult = result.optString("envio");
            String message = "limite".equals(sendResult)
                    ? "Has pedido muchos códigos. Usa el último que te llegó o espera un poco."
                    : "sin_sms".equals(sendResult) ? "Ahora no se puede mandar el SMS. Prueba más tarde."
                    : "error".equals(sendResult) ? "No se ha podido mandar el código. Prueba otra vez."
                    : "Te hemos mandado un código de 6 cifras.";
            EditText codeField = campo(activity, "Código", "", InputType.TYPE_CLASS_NUMBER);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(Hoja.texto(activity, message, 14.0F, Hoja.TENUE, false));
            layout.addView(codeField);
            new Hoja(activity).setTitle("Escribe el código").setView(layout)
                    .setPositiveButton("Comprobar",
                            (confirmDialog, confirmWhich) -> llamar(activity, "contacto_codigo",
                            buildJson("tipo", kind, "codigo", codeField.getText().toString().trim()),
                            confirmResult -> Toast.makeText(activity, isPhone ? "Móvil cambiado" : "Email cambiado", Toast.LENGTH_LONG).show()))
                    .setNegativeButton("Atrás", null).show();
        })).setNegativeButton("Atrás", null).show();
    }

    /**
     * Helper for one styled text field; value pre-fills the field and inputType is passed through
     * unchanged.
     */
    private static EditText campo(Context context, String hint, String value, int inputType) {
        EditText text = new EditText(context);
        text.setHint(hint);
        text.setText(value);
        text.setInputType(inputType);
        text.setTextColor(Hoja.TINTA);
        text.setHintTextColor(Hoja.APAGADO);
        text.setTextSize(16.0F);
        return text;
    }

    /**
     * One row: a label over a value on the left, taking all spare width through weight 1, and an
     * optional tappable action text on the right. An empty value is shown as a dash.
     */
    private static LinearLayout fila(Context context, String label, String value, String action, Runnable onAction) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        float padding = 8.0F * density;
        layout.setPadding(0, Math.round(padding), 0, Math.round(padding));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Hoja.texto(context, label, 13.0F, Hoja.TENUE, false));
        texts.addView(Hoja.texto(context, value.isEmpty() ? "—" : value, 16.0F, Hoja.TINTA, true));
        layout.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
        // onAction is only read when action is non-null, so read-only rows pass null for both; a
        // non-null action with a null onAction would fail on tap.
        if (action != null) {
            TextView actionView = Hoja.texto(context, action, 14.0F, Hoja.ROJO, true);
            actionView.setPadding(Math.round(density * 12.0F), Math.round(padding), 0, Math.round(padding));
            actionView.setOnClickListener(v -> onAction.run());
            layout.addView(actionView);
        }
        return layout;
    }

    /**
     * Arguments alternate key, value. The loop stops as soon as no value follows the current key,
     * so a trailing unpaired key is dropped: ("a", 1, "b") gives {"a":1}. If a put throws, the
     * pairs added so far are returned.
     */
    private static JSONObject buildJson(Object... keyValues) {
        JSONObject json = new JSONObject();
        int i = 0;
        while (true) {
            int next = i + 1;
            try {
                if (next < keyValues.length) {
                    json.put((String) keyValues[i], keyValues[next]);
                    i += 2;
                    continue;
                }
            } catch (Exception e) {
            }
            return json;
        }
    }

    private static void llamar(Activity activity, String action, JSONObject params, Al callback) {
        // Only the application context goes to the worker thread; the activity itself is used only
        // back on the main thread.
        Context applicationContext = activity.getApplicationContext();
        new Thread(() -> {
            JSONObject response = Cuenta.llamar(applicationContext, action, params, true);
            mainHandler.post(() -> {
                // If the activity is closing by the time the answer arrives, the result is dropped
                // with no callback and no toast.
                if (activity.isFinishing()) {
                    return;
                }
                if (response.optBoolean("ok")) {
                    callback.ok(response);
                } else {
                    Toast.makeText(activity, response.optString("error", "No se ha podido. Inténtalo otra vez."), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }, "micuenta").start();
    }

    private static void pintar(Activity activity, JSONObject response) {
        float density = activity.getResources().getDisplayMetrics().density;
        // A missing "cuenta" object is replaced by an empty one, so every optString below yields
        // "" and the rows show a dash instead of failing.
        JSONObject account = response.optJSONObject("cuenta");
        if (account == null) {
            account = new JSONObject();
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(seccion(activity, "DATOS"));
        EditText nameField = campo(activity, "Nombre", account.optString("nombre"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText surnameField = campo(activity, "Apellidos", account.optString("apellidos"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        layout.addView(nameField);
        layout.addView(surnameField);
        View saveButton = boton(activity, "Guardar nombre", true);
        layout.addView(saveButton);
        // Both trimmed name fields are sent together in one "cuenta_guardar" request, whichever
        // one was edited.
        saveButton.setOnClickListener(v -> llamar(activity, "cuenta_guardar",
                buildJson("nombre", nameField.getText().toString().trim(), "apellidos", surnameField.getText().toString().trim()),
                saveResult -> Toast.makeText(activity, "Guardado", Toast.LENGTH_SHORT).show()));
        layout.addView(seccion(activity, "ACCESO"));
        layout.addView(fila(activity, "Usuario", account.optString("usuario"), null, null));
        // The check mark is appended only when the matching verified flag is true; the email row
        // below uses the same rule with the test inverted.
        layout.addView(fila(activity, "Móvil",
                new StringBuilder().append(account.optString("telefono"))
                .append(account.optBoolean("telefono_verificado") ? "  ✓" : "").toString(), "Cambiar",
                () -> cambiarContacto(activity, "telefono")));
        layout.addView(fila(activity, "Email",
                new StringBuilder().append(account.optString("email"))
                .append(!account.optBoolean("email_verificado") ? "" : "  ✓").toString(), "Cambiar",
                () -> cambiarContacto(activity, "email")));
        layout.addView(fila(activity, "Contraseña", "••••••", "Cambiar",
                () -> cambiarClave(activity)));
        layout.addView(seccion(activity, "EQUIPO"));
        // A missing or empty "vinculaciones" array shows a hint instead of rows; null entries
        // inside the array are skipped.
        JSONArray vinculaciones = response.optJSONArray("vinculaciones");
        if (vinculaciones != null && vinculaciones.length() != 0) {
            for (int i = 0; i < vinculaciones.length(); i++) {
                JSONObject member = vinculaciones.optJSONObject(i);
                if (member != null) {
                    // The role prefers "rol_txt" and falls back to "rol"; the car is appended only
                    // when non-empty, and "desactivada" only when "activa" is explicitly false,
                    // since it defaults to true.
                    String summary = new StringBuilder().append(member.optString("rol_txt", member.optString("rol")))
                            .append(member.optString("coche").isEmpty() ? "" : " · " + member.optString("coche"))
                            .append(member.optBoolean("activa", true) ? "" : " · desactivada").toString();
                    // Read once per entry and captured by the confirm handler; a missing id
                    // becomes 0 and is sent as such.
                    int miembroId = member.optInt("miembro_id");
                    layout.addView(fila(activity, member.optString("equipo"), summary, "Desvincular",
                            () -> new Hoja(activity).setTitle("¿Desvincular?")
                            .setMessage("Dejarás de estar en «" + member.optString("equipo")
                                    + "». Tu cuenta sigue funcionando sin equipo.")
                            .setPositiveButton("Desvincular",
                            (dialog, which) -> llamar(activity, "desvincular", buildJson("miembro_id", miembroId), unlinkResult -> {
                        Toast.makeText(activity, "Desvinculada", Toast.LENGTH_SHORT).show();
                        // This only refreshes the stored account in the background; the sheet
                        // already on screen keeps listing the unlinked team.
                        refrescar(activity);
                    })).setNegativeButton("No", null).show()));
                }
            }
        } else {
            layout.addView(Hoja.texto(activity, "Sin equipo. Para unirte a uno: ☰ › Vincular con CM Manager.",
                    14.0F, Hoja.TENUE, false));
        }
        layout.setPadding(0, 0, 0, Math.round(density * 8.0F));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        new Hoja(activity).setTitle("Mi cuenta").setView(scroll).setPositiveButton("Listo", null).show();
    }

    /**
     * Fetches "yo" and stores the response through Cuenta.guardar only when "ok" is true; a
     * failure is silent and nothing on screen changes.
     */
    private static void refrescar(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        new Thread(() -> {
            JSONObject response = Cuenta.llamar(applicationContext, "yo", null, true);
            if (response.optBoolean("ok")) {
                Cuenta.guardar(applicationContext, response);
            }
        }, "yo").start();
    }

    private static TextView seccion(Context context, String title) {
        TextView header = Hoja.texto(context, title, 12.0F, Hoja.APAGADO, true);
        header.setLetterSpacing(0.1F);
        int spacing = Math.round(context.getResources().getDisplayMetrics().density * 14.0F);
        // The bottom padding is a third of the top; for example, at density 2.0 that is 28 px
        // above and 9 px below.
        header.setPadding(0, spacing, 0, spacing / 3);
        return header;
    }
}

/*
 * Runs the whole sign-in and car-setup flow of the app on one Activity, rebuilding the screen for
 * each step: sign in, sign up, SMS and email code checks, password recovery, the car list and car
 * sheet, and linking with CManager vehicles. Every step calls armazon first, which replaces the
 * shared fields cuerpo, pie, error, principal and capa, and then adds its fields to cuerpo and
 * wires principal. Server calls go through llamar, which runs Cuenta.llamar on a background thread
 * and posts the result back to the main thread through h. Replies that carry a token or a
 * pendiente_id go to respuesta, which picks the next step, while pendiente, falta and recId carry
 * state between steps. Leaving always ends in alApp, which opens MainActivity and closes this
 * screen.
 */
package com.drasator.cmobd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La puerta de entrada: todo se lleva en esta pantalla. Pasos: entrar · alta ·
 * código SMS/email · recuperar clave · coches · vincular CManager. Cada paso
 * cambia el contenido.
 */
public class EntrarActivity extends Activity {

    /** Negro carbón detrás. */
    private static final int FONDO = 0xFF0C0E11;
    /** Fondo de los campos y las tarjetas. */
    private static final int CAJA = 0xFF1B1F26;
    /** Borde sutil de los campos y las tarjetas. */
    private static final int BORDE = 0xFF2E343C;
    /** Texto principal. */
    private static final int TINTA = 0xFFEEF1F4;
    /** Texto secundario. */
    private static final int TENUE = 0xFF9AA3AD;
    /** El rojo de la marca: sólo acento. */
    private static final int ROJO = 0xFFF32D21;
    /** Errores y enlaces. */
    private static final int ERROR = 0xFFFF7A70;

    /**
     * Province names from the public config. The list is static, so it is shared by every instance
     * of this screen in the process and is filled only once, the first time a config reply brings
     * it while it is empty.
     */
    private static final List<String> PROVINCIAS = new ArrayList<>();
    /**
     * Whether the config reply enabled Google sign-in. It is static, so a later screen starts with
     * the last known value before its own config call returns.
     */
    private static boolean hayGoogle;

    /**
     * Scrolling content column and fixed bottom bar of the current step. Both are replaced on
     * every armazon call, so a reference kept from an earlier step points at views that are no
     * longer shown.
     */
    private LinearLayout cuerpo, pie;
    /**
     * Main action button of the current step, rebuilt by armazon. Each step sets its text and
     * click listener, and llamar disables it and restores its text around a request.
     */
    private Button principal;
    /**
     * Error line above the main button, hidden until fallo shows it and hidden again at the start
     * of every llamar.
     */
    private TextView error;
    /**
     * Wrapper around the Google band of the latest screen that has one, kept so cargarConfig can
     * show or hide it when the config reply arrives after the screen is built.
     */
    private View botonGoogle;
    /**
     * True while a llamar request is in flight. Any further llamar call is dropped without running
     * until the reply comes back.
     */
    private boolean ocupado;
    /**
     * Main-thread handler that background threads use to post results back to the views.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /** Estado del paso en curso. */
    private String pendiente = "", vinCoche = "", recId = "";
    /**
     * Steps still pending from the last reply that carried a pendiente_id, such as "datos", "sms"
     * or "email". It decides the next screen and the "Paso 1 de 2" or "Paso 2 de 2" prefix.
     */
    private JSONArray falta = new JSONArray();
    /** Se llegó a la ficha desde la lista: al salir, se vuelve a ella. */
    private boolean desdeLista;

    /**
     * Order matters here. A mandatory update screen wins and stops everything else. The car VIN
     * comes from the intent or from the live OBD state. Config loading starts before any step is
     * drawn, and a Google return claims the intent before the link and step checks run.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(FONDO);
        getWindow().setNavigationBarColor(FONDO);
        // Si hay una actualización obligatoria, se muestra; si no, se comprueba.
        if (Obligatoria.mostrarSiHace(this)) return;
        // When no update screen was shown yet, an update check starts, and its callback shows the
        // update screen if the check finds one.
        Obligatoria.comprobar(this, () -> Obligatoria.mostrarSiHace(this));
        vinCoche = getIntent().getStringExtra("vin");
        if (vinCoche == null) vinCoche = ServicioObd.estado.vin;
        cargarConfig();
        if (vueltaGoogle(getIntent())) return;   // venimos de iniciar con Google
        // Enlace de CM Manager por el que se entra: sin cuenta, primero entrar y vincular.
        String llave = getIntent().getStringExtra("llave");
        // A CM Manager key may come as a "llave" extra or inside the opening link. With no
        // account, the sign-in step is drawn under the Vincular flow, which calls seguir when it
        // finishes, with the code already used, so the app does not link again.
        if (llave == null) llave = Vincular.llaveDeEnlace(getIntent());
        if (llave != null && !Cuenta.dentro(this)) {
            pasoEntrar();
            Vincular.abrir(this, llave, () -> { setIntent(new Intent()); seguir(); });
        } else {
            // The "coche" step is honoured only for a signed-in account. Any other signed-in case
            // goes straight to the app, and without an account the sign-in step is shown.
            if ("coche".equals(getIntent().getStringExtra("paso")) && Cuenta.dentro(this)) {
                pasoCoche();
            } else if (Cuenta.dentro(this)) seguir();
            else pasoEntrar();
        }
    }

    /** Sólo para Google: el intent vuelve con cmobd://google?c= o con un error por query. */
    @Override public void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); vueltaGoogle(i); }

    /**
     * In the car sheet reached from the list, back returns to the list. Outside the sheet but
     * opened for the "coche" step, back goes to the app. Every other case falls through to the
     * normal back behaviour.
     */
    @Override public void onBackPressed() {
        boolean enFicha = this.enFicha;
        if (enFicha && desdeLista) { pasoLista(); return; }
        if (!enFicha && "coche".equals(getIntent().getStringExtra("paso"))) { alApp(); return; }
        super.onBackPressed();
    }

    /** ¿Vuelve de Google? Con código: termina la entrada en la API; sin él, el error
     * de Google o la cancelación. Sólo si la entrada con Google se empezó en esta app,
     * y una vez. True si reclamó el intent. */
    private boolean vueltaGoogle(Intent it) {
        Uri u = (it == null) ? null : it.getData();
        if (u == null || !"cmobd".equals(u.getScheme()) || !"google".equals(u.getHost())) return false;
        if (Prefs.txt(this, "google_pedido", "").isEmpty()) return false;
        Prefs.ponTxt(this, "google_pedido", "");
        String c = u.getQueryParameter("c");
        if (c != null && !c.isEmpty()) {
            armazon("Entrando con Google…", null);
            principal.setText("Un momento…");
            llamar("google", jsonOf("c", c), false, this::respuesta);
        } else {
            pasoEntrar();
            fallo("cancelado".equals(u.getQueryParameter("error"))
                    ? "Has cancelado la entrada con Google."
                    : "Google no ha confirmado tu cuenta. Prueba otra vez.");
        }
        return true;
    }

    // ───────────────────────── esqueleto de cada paso ─────────────────────────

    private void armazon(String titulo, String bajada) {
        // The root is a vertical column: a ScrollView with height 0 and weight 1 takes all the
        // spare space, so the bottom bar with the error line and the main button stays pinned at
        // the bottom however long the content is.
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(FONDO);

        ScrollView scroll = new ScrollView(this);
        // Fill viewport stretches the content to the full height even when it is short, so the
        // layout looks the same on every step.
        scroll.setFillViewport(true);
        cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(dp(24), dp(28), dp(24), dp(16));
        scroll.addView(cuerpo);
        raiz.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(150), WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, 0, 0, dp(6));
        cuerpo.addView(logo, lp);
        TextView linea = texto("COMPETITION MANAGER · OBD", 12, TENUE, true);
        linea.setGravity(Gravity.CENTER_HORIZONTAL);
        linea.setLetterSpacing(0.12f);
        cuerpo.addView(linea);
        cuerpo.addView(hueco(26));

        // The title and the optional subtitle follow the logo and brand line. A null bajada leaves
        // the subtitle out entirely.
        cuerpo.addView(texto(titulo, 24, TINTA, true));
        if (bajada != null) {
            TextView b = texto(bajada, 15, TENUE, false);
            b.setPadding(0, dp(6), 0, dp(4));
            cuerpo.addView(b);
        }
        cuerpo.addView(hueco(12));

        pie = new LinearLayout(this);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setPadding(dp(24), dp(8), dp(24), dp(20));
        // The error line starts empty and GONE, so it takes no space until fallo fills it.
        error = texto("", 14, ERROR, false);
        error.setVisibility(View.GONE);
        error.setPadding(0, 0, 0, dp(8));
        pie.addView(error);
        principal = new Button(this);
        principal.setAllCaps(false);
        principal.setTextSize(17);
        principal.setTypeface(Typeface.DEFAULT_BOLD);
        principal.setTextColor(0xFFFFFFFF);
        principal.setBackground(redondo(ROJO, 14, 0));
        pie.addView(principal, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        raiz.addView(pie);

        // The FrameLayout wraps the whole screen so floating views, such as the add-car button,
        // can be laid over the content and the bottom bar.
        capa = new FrameLayout(this);
        capa.addView(raiz, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(capa);
    }

    /** Capa que cubre todo: ahí cae el botón flotante de añadir coche. */
    private FrameLayout capa;

    /** Botón «Atrás» al lado del principal, que pasa a compartir la fila con él. */
    private Button botonAtras(Runnable haz) {
        // Pulls principal out of the bottom bar and puts it in a new row beside a back button.
        // Weights 1 and 1.6 give the back button 1/2.6, about 38% of the width after its 10dp end
        // margin. It needs principal to be a direct child of pie, so it must run once per armazon.
        ViewGroup padre = (ViewGroup) principal.getParent();
        padre.removeView(principal);
        LinearLayout fila = new LinearLayout(this);
        Button back = new Button(this);
        back.setAllCaps(false); back.setTextSize(17);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextColor(TINTA);
        back.setText("Atrás");
        back.setBackground(redondo(Hoja.SECUNDARIO, 14, 0));
        back.setStateListAnimator(null);
        // The button returns itself so a caller such as pasoLista can change its margins later.
        back.setOnClickListener(x -> haz.run());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(56), 1);
        bp.setMarginEnd(dp(10));
        fila.addView(back, bp);
        fila.addView(principal, new LinearLayout.LayoutParams(0, dp(56), 1.6f));
        pie.addView(fila);
        return back;
    }

    /** Botón flotante abajo a la derecha: "Añadir otro coche". */
    private View flotante(Runnable haz) {
        // A pill-shaped add button with a 28dp radius, half its 56dp height, so the ends are fully
        // round. It is anchored to the bottom end of capa with 22dp and 28dp margins, and it
        // floats over the content with a 6dp elevation.
        TextView b = new TextView(this);
        b.setText("+  Coche");
        b.setTextSize(17); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(0xFFFFFFFF); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(22), 0, dp(24), 0);
        b.setBackground(redondo(ROJO, 28, 0));
        b.setElevation(dp(6));
        b.setContentDescription("Añadir otro coche");
        b.setOnClickListener(x -> haz.run());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                WRAP_CONTENT, dp(56), Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, dp(22), dp(28));
        capa.addView(b, lp);
        return b;
    }

    /**
     * Shared text factory. The 1.15 line-spacing multiplier gives every label in the flow the same
     * looser line height.
     */
    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLineSpacing(0, 1.15f);
        return tv;
    }

    /**
     * A fixed-height spacer 1px wide for vertical gaps in cuerpo. dp(dp) converts the given
     * density-independent height to pixels.
     */
    private View hueco(int dp) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return v;
    }

    /**
     * Shared look for every input. Password inputs get the masking transformation explicitly, and
     * their typeface is reset to the default so they match the other fields.
     */
    private void estiloCampo(EditText e, String pista, int tipo) {
        e.setHint(pista); e.setInputType(tipo);
        e.setTextSize(17); e.setTextColor(TINTA); e.setHintTextColor(0xFF6B7280);
        e.setSingleLine(true);
        if (esClave(tipo)) {
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
            e.setTypeface(Typeface.DEFAULT);
        }
        e.setPadding(dp(16), dp(14), dp(16), dp(14));
        e.setBackground(redondo(CAJA, 12, BORDE));
    }

    /** Campo normal; los de tipo clave llevan el "ojo" para ver lo que se escribe. */
    private EditText campo(String pista, int tipo) {
        // A non-password field goes straight into cuerpo followed by a 10dp gap. A password field
        // is wrapped in a FrameLayout with the eye on top at the end, and the field gets 54dp of
        // end padding so typed text never runs under the 50dp-wide eye.
        EditText e = new EditText(this);
        estiloCampo(e, pista, tipo);
        if (!esClave(tipo)) { cuerpo.addView(e); cuerpo.addView(hueco(10)); return e; }
        FrameLayout r = new FrameLayout(this);
        e.setPadding(dp(16), dp(14), dp(54), dp(14));   // hueco a la derecha para el ojo
        r.addView(e, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ojo o = new Ojo(this);
        o.setContentDescription("Mostrar la contraseña");
        // Toggles between showing and masking the text. Changing the transformation can move the
        // cursor, so its end position is read first and put back, capped at the current length.
        // Example: cursor at 5 in "secret" stays at 5 after the toggle.
        o.setOnClickListener(x -> {
            o.abierto = !o.abierto;
            int cursor = e.getSelectionEnd();
            e.setTransformationMethod(o.abierto ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // The typeface is reset on every toggle so the font does not change between shown and
            // hidden text.
            e.setTypeface(Typeface.DEFAULT);
            if (cursor >= 0) e.setSelection(Math.min(cursor, e.length()));
            o.setContentDescription(o.abierto ? "Ocultar la contraseña" : "Mostrar la contraseña");
            o.invalidate();
        });
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(dp(50), dp(48));
        op.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        r.addView(o, op);
        cuerpo.addView(r);
        cuerpo.addView(hueco(10));
        return e;
    }

    private static boolean esClave(int tipo) {
        // Only the variation bits of the input type are compared. Example: TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD gives true, while the email-address variation or a plain
        // number class gives false and gets no eye.
        int var = tipo & android.text.InputType.TYPE_MASK_VARIATION;
        return var == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    /** Ojo dibujado a mano: contorno con pupila; tachado mientras la contraseña está oculta. */
    public static final class Ojo extends View {
        /**
         * Read by onDraw: true while the password is shown. The click handler in campo flips it
         * and then calls invalidate.
         */
        boolean abierto;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cam = new Path();

        public Ojo(Context c) { super(c); setClickable(true); }

        @Override public void onDraw(Canvas cv) {
            // All sizes scale with screen density. The outline spans 22dp across, and both
            // quadratic curves use control points 2h above and below the centre. A quadratic curve
            // reaches half that at its midpoint, so the outline peaks at h, which is 7dp, above
            // and below centre.
            float d = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float w = 11 * d, h = 7 * d;                  // semiancho y altura del contorno
            p.setColor(abierto ? TINTA : TENUE);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f * d);
            p.setStrokeCap(Paint.Cap.ROUND);
            cam.reset();
            cam.moveTo(cx - w, cy);
            cam.quadTo(cx, cy - 2 * h, cx + w, cy);       // arriba
            cam.quadTo(cx, cy + 2 * h, cx - w, cy);       // abajo
            cv.drawPath(cam, p);                          // contorno del ojo
            p.setStyle(Paint.Style.FILL);
            cv.drawCircle(cx, cy, 3.2f * d, p);           // pupila
            if (!abierto) {                               // tachado: la contraseña está oculta
                p.setStyle(Paint.Style.STROKE);
                // The slash runs from lower left to upper right. It starts and ends 2dp inside the
                // outline's width and reaches 1dp beyond its height on both ends, so it crosses
                // the whole eye.
                cv.drawLine(cx - w + 2 * d, cy + h + d, cx + w - 2 * d, cy - h - d, p);
            }
        }
    }

    /** Etiqueta tenue en negrita. */
    private TextView etiqueta(String t) {
        // Builds the label and puts a 4dp gap into cuerpo. The label itself is returned for the
        // caller to place.
        TextView tv = texto(t, 13, TENUE, true);
        tv.setPadding(0, dp(6), 0, dp(4));
        cuerpo.addView(hueco(4));
        return tv;
    }

    private CheckBox casilla(String t) {
        CheckBox c = new CheckBox(this);
        c.setText(t); c.setTextSize(15); c.setTextColor(TINTA);
        // Tinting the box with the brand red keeps every checkbox in the flow the same accent
        // colour.
        c.setButtonTintList(ColorStateList.valueOf(ROJO));
        c.setPadding(dp(6), dp(8), 0, dp(8));
        cuerpo.addView(c);
        return c;
    }

    private CheckBox casillaDatos() {
        return casilla("Acepto que Competition Manager trate los datos de uso de la app y de mi vehículo según la política de privacidad");
    }

    /**
     * Casilla con los documentos clicables: cada término del texto abre su enlace.
     * {@code termino1, url1, termino2, url2}.
     */
    private CheckBox casillaEnlaces(String t, String... pares) {
        // Each term is looked up with lastIndexOf, so when a term appears twice only its last
        // occurrence becomes a link. A term not found in the text is skipped, and an odd final
        // element with no URL is ignored. Example: "Acepto las condiciones y la privacidad" links
        // "condiciones" and "privacidad" to their own URLs.
        CheckBox c = casilla(t);
        SpannableString s = new SpannableString(t);
        for (int i = 0; i + 1 < pares.length; i += 2) {
            int a = t.lastIndexOf(pares[i]);
            if (a < 0) continue;
            String url = pares[i + 1];
            s.setSpan(new ClickableSpan() {
                @Override public void onClick(View w) { abrir(url); }
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(ERROR); ds.setUnderlineText(true);   // el enlace, en rojo y subrayado
                }
            }, a, a + pares[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        c.setText(s);
        // LinkMovementMethod is what makes the spans respond to taps. Without it, tapping the
        // words would only toggle the checkbox.
        c.setMovementMethod(LinkMovementMethod.getInstance());
        c.setHighlightColor(0);   // sin el fogonazo de toque sobre el texto
        return c;
    }

    /**
     * Caja con una cifra grande ajustable entre "−" y "+" ({@code valor[subir]}): 0 o
     * menos se muestra como "—" (sin fijar) y el primer toque salta a {@code base};
     * después sube o baja de {@code paso} en {@code paso} entre {@code min} y {@code max}.
     */
    private View cifra(String titulo, final int[] valor, final int subir, final int paso,
                       final int min, final int max, final int base) {
        // The value lives in a shared int array at index subir, so the caller reads the final
        // number from the same array after the user taps.
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER_HORIZONTAL);
        caja.setPadding(dp(10), dp(12), dp(10), dp(14));
        caja.setBackground(redondo(0xFF14171C, 18, 0));
        TextView t = texto(titulo, 11, TENUE, true);
        t.setLetterSpacing(0.1f);
        t.setGravity(Gravity.CENTER);
        caja.addView(t);
        final TextView n = texto("", 40, TINTA, true);
        n.setGravity(Gravity.CENTER);
        final Runnable pinta = () -> {
            int v = valor[subir];
            n.setText(v > 0 ? String.valueOf(v) : "—");
        };
        pinta.run();
        caja.addView(n);
        LinearLayout botones = new LinearLayout(this);
        botones.setGravity(Gravity.CENTER);
        // Builds "−" with signo -1 and "+" with signo +1 in one loop. A value of 0 or less jumps
        // to base on either button; otherwise it moves by one paso. The result is always clamped
        // to the range. Example for revolutions (paso 100, range 1000 to 25000, base 6000): unset
        // then "+" gives 6000, then "−" gives 5900; at 25000 "+" stays 25000.
        for (int i = -1; i <= 1; i += 2) {
            final int signo = i;
            TextView b = texto(signo < 0 ? "−" : "+", 24, TINTA, false);
            b.setGravity(Gravity.CENTER);
            b.setBackground(redondo(Hoja.SECUNDARIO, 10, 0));
            b.setOnClickListener(x -> {
                int v = valor[subir];
                valor[subir] = Math.max(min, Math.min(max, v > 0 ? v + signo * paso : base));
                pinta.run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(44));
            lp.setMargins(dp(4), dp(4), dp(4), 0);
            botones.addView(b, lp);
        }
        caja.addView(botones);
        return caja;
    }

    /** Autocompletado de marca/modelo/versión: al tocarlo vacío, despliega la lista. */
    private AutoCompleteTextView autocompletar(String pista) {
        // Threshold 1 shows suggestions from the first typed character. Tapping an empty box opens
        // the full list, but only once rellenar has set an adapter.
        AutoCompleteTextView a = new AutoCompleteTextView(this);
        estiloCampo(a, pista, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        a.setThreshold(1);
        a.setOnClickListener(v -> { if (a.getAdapter() != null && a.getText().length() == 0) a.showDropDown(); });
        return a;
    }

    /** Selector de provincias: abre una lista al tocar. */
    private TextView provincia(String actual) {
        // The selected province lives in the view's tag, not its text. With no value the text is
        // the grey "Provincia" hint and the tag is "", so trimmedText sends "" rather than the
        // hint.
        TextView btn = texto(actual.isEmpty() ? "Provincia" : actual, 17,
                actual.isEmpty() ? 0xFF6B7280 : TINTA, false);
        btn.setPadding(dp(16), dp(14), dp(16), dp(14));
        btn.setBackground(redondo(CAJA, 12, BORDE));
        btn.setTag(actual);
        btn.setOnClickListener(v -> {
            // If the config reply has not filled the list yet, this asks for config again and
            // tells the user to tap once more, since the list loads asynchronously.
            if (PROVINCIAS.isEmpty()) {
                cargarConfig();
                fallo("Cargando las provincias… vuelve a tocar en un momento.");
                return;
            }
            String[] lista = PROVINCIAS.toArray(new String[0]);
            // The current choice is found by its index in the list. Choosing an item stores it in
            // both the tag and the text and switches the text to the normal ink colour.
            int marcada = PROVINCIAS.indexOf(String.valueOf(btn.getTag()));
            new Hoja(this)
                    .setTitle("Provincia")
                    .setSingleChoiceItems(lista, marcada, (d, w) -> {
                        btn.setTag(lista[w]);
                        btn.setText(lista[w]);
                        btn.setTextColor(TINTA);
                        d.dismiss();
                    })
                    .show();
        });
        cuerpo.addView(btn);
        cuerpo.addView(hueco(10));
        return btn;
    }

    /** Botón de opción con el estilo de las casillas. */
    private RadioButton radio(String t) {
        // Unlike casilla, this one does not add itself to cuerpo, so the caller places it.
        RadioButton r = new RadioButton(this);
        r.setText(t); r.setTextSize(16); r.setTextColor(TINTA);
        r.setButtonTintList(ColorStateList.valueOf(ROJO));
        r.setPadding(dp(6), dp(8), 0, dp(8));
        return r;
    }

    /** Grupo redondeado de filas de ajuste. */
    private LinearLayout grupoAjustes() {
        // Rounded dark card with a 12dp top margin that groups filaAjuste rows. Its layout params
        // are set here, so adding it with a plain addView keeps the margin.
        LinearLayout g = new LinearLayout(this);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setBackground(redondo(0xFF14171C, 16, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, dp(12), 0, 0);
        g.setLayoutParams(lp);
        return g;
    }

    /** Fila "título · valor · icono" dentro de un grupo; devuelve el texto del valor. */
    private TextView filaAjuste(LinearLayout grupo, String titulo, String valor, String icono,
                                boolean raya, Runnable haz) {
        // The value text takes all the spare width, with weight 1, and ends in an ellipsis, so a
        // long VIN or name shortens instead of pushing the title or icon out of the row.
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dp(16), dp(15), dp(14), dp(15));
        fila.setMinimumHeight(dp(54));
        fila.addView(texto(titulo, 16, TINTA, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView val = texto(valor, 16, TENUE, false);
        val.setGravity(Gravity.END);
        val.setSingleLine(true);
        val.setEllipsize(TextUtils.TruncateAt.END);
        val.setPadding(dp(12), 0, 0, 0);
        fila.addView(val, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!icono.isEmpty()) {
            TextView ic = texto(icono, 16, 0xFF6B7280, false);
            ic.setPadding(dp(10), 0, 0, 0);
            fila.addView(ic);
        }
        // A null action leaves the row inert. Otherwise the theme's selectable background is put
        // on as a foreground, giving a touch ripple without losing the row's own background.
        if (haz != null) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                fila.setForeground(getDrawable(tv.resourceId));
            }
            fila.setOnClickListener(x -> haz.run());
        }
        grupo.addView(fila);
        // The divider is a 1px line added after the row inside the same group, so the last row of
        // a group passes raya false to avoid a line at the bottom.
        if (raya) {
            View linea = new View(this);
            linea.setBackgroundColor(0xFF22262D);
            grupo.addView(linea, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        }
        return val;
    }

    /** Media fila; la de la izquierda deja un margen hasta la otra. */
    private LinearLayout.LayoutParams pesoMitad(boolean izquierda) {
        // Width 0 with weight 1 makes two of these share a row equally. Only the left one gets a
        // 10dp end margin so there is a gap between them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (izquierda) lp.setMarginEnd(dp(10));
        return lp;
    }

    /**
     * Writes to whatever error view the latest armazon created, so calling it after a step change
     * shows the message on the new screen.
     */
    private void fallo(String t) {
        error.setText(t);
        error.setVisibility(View.VISIBLE);
    }

    // ───────────────────────────── los pasos ─────────────────────────────

    /** Entrar (paso por defecto). */
    private void pasoEntrar() {
        // The user field is prefilled with the last user name saved in Prefs. That value is
        // written before every sign-in attempt, so a failed attempt is remembered too.
        armazon("Entra en tu cuenta", "Introduce el usuario y contraseña");
        EditText u = campo("Teléfono móvil o email", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText c = campo("Contraseña", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        u.setText(Prefs.txt(this, "ultimo_usuario", ""));
        // The recovery step opens with whatever is typed in the user field at the moment of the
        // tap.
        enlace("He olvidado la contraseña", () -> pasoRecuperar(trimmedText(u)));
        enlace("Tengo un código de mi equipo (CM Manager)", () -> Vincular.abrir(this, null, EntrarActivity.this::seguir));
        ponerGoogle("Continuar con Google");
        cuerpo.addView(hueco(18));

        LinearLayout pregunta = new LinearLayout(this);
        pregunta.setGravity(Gravity.CENTER_VERTICAL);
        pregunta.addView(texto("¿No tienes cuenta?  ", 15, TENUE, false));
        TextView enlaceAlta = texto("Crear cuenta", 15, ERROR, true);
        enlaceAlta.setPadding(0, dp(10), dp(10), dp(10));
        enlaceAlta.setOnClickListener(v -> pasoAlta());
        pregunta.addView(enlaceAlta);
        cuerpo.addView(pregunta);

        principal.setText("Entrar");
        principal.setOnClickListener(v -> {
            String usuario = u.getText().toString().trim(), clave = c.getText().toString();
            // Only the user name is trimmed. The password is sent exactly as typed, spaces
            // included.
            if (usuario.isEmpty() || clave.isEmpty()) { fallo("Escribe tu teléfono o email y la contraseña."); return; }
            Prefs.ponTxt(this, "ultimo_usuario", usuario);
            llamar("entrar", jsonOf("usuario", usuario, "clave", clave), false, this::respuesta);
        });
    }

    private void pasoAlta() {
        // Address, postcode, town and province are optional. Only the first five fields are
        // checked for empty values before the request.
        armazon("Crear cuenta", "CM OBD es gratis. Te mandaremos un código por SMS y otro por email: con los dos verificados, la cuenta se activa.");
        ponerGoogle("Continuar con Google");
        cuerpo.addView(hueco(14));

        EditText nombre = campo("Nombre", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText apellidos = campo("Apellidos", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText telefono = campo("Teléfono móvil", android.text.InputType.TYPE_CLASS_PHONE);
        EditText email = campo("Email", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText clave = campo("Contraseña", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // ── Dirección de contacto ──
        EditText direccion = campo("Dirección", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText cp = campo("Código postal", android.text.InputType.TYPE_CLASS_NUMBER);
        EditText poblacion = campo("Población", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextView prov = provincia("");

        CheckBox okCondiciones = casillaEnlaces("Acepto las condiciones y la privacidad",
                "condiciones", "https://cuenta.example/CManager/condiciones.php",
                "privacidad", "https://cuenta.example/CManager/privacidad.php");
        CheckBox okDatos = casillaDatos();
        CheckBox okPubli = casilla("Quiero recibir novedades");

        cuerpo.addView(hueco(8));
        enlace("Ya tengo cuenta: entrar", this::pasoEntrar);

        principal.setText("Crear cuenta");
        principal.setOnClickListener(v -> {
            // Both the terms box and the data box must be ticked. The newsletter box is optional
            // and sent as 0 or 1.
            if (!okCondiciones.isChecked() || !okDatos.isChecked()) {
                fallo("Sin aceptar las condiciones y el tratamiento de datos no se puede proceder a la activación de la cuenta."); return;
            }
            for (EditText s : new EditText[] { nombre, apellidos, telefono, email, clave })
                if (s.getText().toString().trim().isEmpty()) { fallo("Rellena " + s.getHint().toString().toLowerCase() + "."); s.requestFocus(); return; }
            JSONObject body = jsonOf("nombre", trimmedText(nombre), "apellidos", trimmedText(apellidos),
                    "telefono", trimmedText(telefono), "email", trimmedText(email),
                    "clave", clave.getText().toString(), "direccion", trimmedText(direccion), "cp", trimmedText(cp),
                    "poblacion", trimmedText(poblacion), "provincia", trimmedText(prov));
            // The consent flags are sent as the integers 1, or 0 and 1 for the newsletter, on top
            // of the string fields that jsonOf builds.
            try { body.put("acepta_condiciones", 1); body.put("acepta_publi", okPubli.isChecked() ? 1 : 0); body.put("acepta_datos", 1); } catch (Exception e) { }
            // The phone, not the email, is remembered as the last user for the next sign-in
            // screen.
            Prefs.ponTxt(this, "ultimo_usuario", trimmedText(telefono));
            llamar("alta", body, false, r -> {
                // A successful reply can still report an existing account. That case stays on the
                // form with a message instead of going on to respuesta.
                if (r.optBoolean("ya_existe")) { fallo("Ese teléfono ya tiene cuenta. Entra con él."); return; }
                respuesta(r);
            });
        });
    }

    /** Registro con Google: mismo formulario, sin clave ni email. */
    private void pasoCompletar(JSONObject datos) {
        // A null datos is treated as empty, so the name fields and the email note simply come out
        // blank.
        JSONObject d = (datos != null) ? datos : new JSONObject();
        armazon("Termina el alta",
                "Has entrado con Google" + (d.optString("email").isEmpty() ? "" : " (" + d.optString("email") + ")")
                + ". Faltan tu móvil y tus datos; después te mandamos un SMS para verificarlo.");

        EditText nombre = campo("Nombre", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText apellidos = campo("Apellidos", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nombre.setText(d.optString("nombre")); apellidos.setText(d.optString("apellidos"));
        EditText telefono = campo("Teléfono móvil", android.text.InputType.TYPE_CLASS_PHONE);
        EditText direccion = campo("Dirección", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText cp = campo("Código postal", android.text.InputType.TYPE_CLASS_NUMBER);
        EditText poblacion = campo("Población", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextView prov = provincia("");
        CheckBox okCondiciones = casillaEnlaces("Acepto las condiciones y la privacidad",
                "condiciones", "https://cuenta.example/CManager/condiciones.php",
                "privacidad", "https://cuenta.example/CManager/privacidad.php");
        CheckBox okDatos = casillaDatos();
        CheckBox okPubli = casilla("Quiero recibir novedades");

        principal.setText("Seguir: verificar mi móvil");
        principal.setOnClickListener(v -> {
            if (!okCondiciones.isChecked() || !okDatos.isChecked()) {
                fallo("Sin aceptar las condiciones y el tratamiento de datos no se puede proceder a la activación de la cuenta."); return;
            }
            // pendiente must already hold the id from the reply that asked for "datos", because
            // the server links these fields to that pending sign-up. Unlike pasoAlta, no field is
            // checked for emptiness here.
            JSONObject body = jsonOf("pendiente_id", pendiente, "nombre", trimmedText(nombre), "apellidos", trimmedText(apellidos),
                    "telefono", trimmedText(telefono), "direccion", trimmedText(direccion), "cp", trimmedText(cp),
                    "poblacion", trimmedText(poblacion), "provincia", trimmedText(prov));
            try { body.put("acepta_condiciones", 1); body.put("acepta_publi", okPubli.isChecked() ? 1 : 0); body.put("acepta_datos", 1); } catch (Exception e) { }
            llamar("completar", body, false, this::respuesta);
        });
    }

    private void pasoCodigo(String canal, String envio) {
        boolean sms = "sms".equals(canal);
        // The prefix depends on what is still missing. With both "sms" and "email" in falta it
        // reads "Paso 1 de 2". With the SMS channel, or "sms" still pending, there is no prefix.
        // Otherwise, for example falta ["email"] on the email channel, it reads "Paso 2 de 2".
        String vuelta = tiene(falta, "sms") && tiene(falta, "email") ? "Paso 1 de 2 · "
                : sms || tiene(falta, "sms") ? "" : "Paso 2 de 2 · ";
        // The subtitle follows the server's delivery status: "limite" for too many requests,
        // "error" for a failed send, "sin_sms" when no SMS can be sent, and any other value for a
        // normal send on the current channel.
        String bajada = "limite".equals(envio)
                ? "Has pedido muchos códigos seguidos. Usa el último que te llegó o espera un poco."
                : "error".equals(envio)
                ? "No se ha podido mandar el código. Pide otro en un momento o llama al 600 000 000."
                : "sin_sms".equals(envio)
                ? "Ahora no podemos mandar el SMS: comprobaremos tu teléfono y activaremos la cuenta nosotros. Si tienes prisa, llama al 600 000 000."
                : (sms ? "Te hemos mandado un SMS con un código de 6 cifras."
                       : "Te hemos mandado un email con un código de 6 cifras (mira también en correo no deseado).");
        armazon(sms ? "Verifica tu móvil" : "Verifica tu email", vuelta + bajada);
        EditText co = campo(sms ? "Código del SMS" : "Código del email", android.text.InputType.TYPE_CLASS_NUMBER);
        co.setTextSize(28); co.setLetterSpacing(0.3f); co.setGravity(Gravity.CENTER);
        // Resending redraws this same step with the delivery status of the new reply, so the
        // subtitle reflects the latest attempt.
        enlace(sms ? "Mandarme otro SMS" : "Mandarme otro email", () -> llamar("reenviar", jsonOf("pendiente_id", pendiente, "canal", canal), false, r -> pasoCodigo(canal, r.optString("envio"))));
        enlace("Hasta que no verifiques el móvil y el email, la cuenta no está activa. Volver a entrar", this::pasoEntrar);
        principal.setText(sms ? "Verificar móvil" : "Verificar email");
        principal.setOnClickListener(v -> {
            // All non-digits are removed before checking the length. Example: "123 456" becomes
            // "123456" and passes, while "12345" is rejected.
            String codigo = co.getText().toString().replaceAll("\\D", "");
            if (codigo.length() != 6) { fallo("El código tiene 6 cifras."); return; }
            llamar("codigo", jsonOf("pendiente_id", pendiente, "codigo", codigo, "canal", canal), false, this::respuesta);
        });
    }

    /** Vincular un coche con un vehículo del equipo en CManager, o darlo de alta allí. */
    private void pasoCM(JSONObject coche) {
        // Only a team boss is offered the "give it a CM entry" card. For other users only existing
        // team vehicles are listed.
        boolean puedeDar = Cuenta.esJefe(this);
        String vin = coche.optString("vin");
        armazon("Conexión con CManager",
                Coches.nombre(coche) + (vin.isEmpty() ? "" : " · VIN " + vin) + ". Elige su vehículo en tu equipo de CManager"
                + (puedeDar ? " o dalo de alta." : "."));
        // Selection codes: 0 means nothing chosen, -1 means create it in CManager, and a positive
        // value is a CM vehicle id. The start value is the car's current link, so a linked car
        // opens with its vehicle already highlighted.
        final int[] elegido = { coche.optInt("cm") };          // 0 sin elegir · -1 dar de alta · n id
        final List<View> filas = new ArrayList<>();
        // The repaint runnable is held in a one-slot array because the card click handlers are
        // created before it exists. They read pinta[0] at tap time, after it has been set below.
        final Runnable[] pinta = { null };
        JSONArray vs = Cuenta.vehiculos(this);
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            // Vehicles marked inactive are hidden. A vehicle with no "activo" key counts as
            // active.
            if (v == null || !v.optBoolean("activo", true)) continue;
            String mmv = (v.optString("marca") + " " + v.optString("modelo") + " " + v.optString("version")).trim();
            String sub = (mmv.isEmpty() ? "" : mmv + " · ")
                    + (v.optString("bastidor").isEmpty() ? "sin VIN" : "VIN " + v.optString("bastidor"))
                    + (v.optBoolean("telemetria") ? " · telemetría" : "");
            int id = v.optInt("id");
            View fila = tarjeta(v.optString("nombre"), sub, () -> { elegido[0] = id; pinta[0].run(); });
            fila.setTag(id); filas.add(fila); cuerpo.addView(fila);
        }
        if (puedeDar) {
            View nuevo = tarjeta("Darlo de alta en CManager", "Con su marca, modelo, versión y VIN",
                    () -> { elegido[0] = -1; pinta[0].run(); });
            nuevo.setTag(-1); filas.add(nuevo); cuerpo.addView(nuevo);
        } else if (vs.length() == 0) {
            cuerpo.addView(texto("Tu equipo aún no tiene coches en CManager. Los da de alta el jefe de equipo.", 15, TENUE, false));
        }
        enlace("Volver", this::pasoCoche);
        // Each card's tag holds its code, so repainting gives the card matching elegido a red
        // border and every other card the normal border.
        pinta[0] = () -> { for (View f : filas) f.setBackground(redondo(CAJA, 14, ((int) f.getTag()) == elegido[0] ? ROJO : BORDE)); };
        pinta[0].run();

        principal.setText("Conectar");
        principal.setOnClickListener(v -> {
            if (elegido[0] == 0) { fallo("Elige un vehículo."); return; }
            // An invalid VIN is sent as an empty string so the server never receives a malformed
            // one. vehiculo_id 0 names no vehicle, so a new one is created, not the active car's.
            JSONObject body = jsonOf("vin", Cuenta.vinValido(vin) ? vin : "", "vehiculo_id", "0",
                    "marca", coche.optString("marca"), "modelo", coche.optString("modelo"), "version", coche.optString("version"));
            int sel = elegido[0];
            // For an existing CM vehicle, the server is called only when a boss links a car that
            // has a valid VIN to a CM vehicle with no bastidor, so the VIN gets stored there.
            // Every other existing pick is linked locally without a request. A pick of -1 skips
            // this block and creates the vehicle.
            if (sel > 0) {
                JSONObject enCm = Cuenta.vehiculo(this, sel);
                if (puedeDar && enCm != null && enCm.optString("bastidor").isEmpty() && Cuenta.vinValido(vin)) {
                    try { body.put("vehiculo_id", elegido[0]); } catch (Exception e) { }   // asignar el VIN en CM
                } else {
                    unirCM(coche, enCm);
                    return;
                }
            }
            llamar("vehiculo", body, true, r -> unirCM(coche, r.optJSONObject("vehiculo")));
        });
    }

    /** Da de alta en el equipo de CManager el coche ya guardado y lo vincula con él. */
    private void altaEnCM(JSONObject coche) {
        // Creates the CM vehicle from the saved car's data, sending an empty VIN when it is not
        // valid, and naming no vehicle (0). The created vehicle from the reply is then linked
        // through unirCM.
        String vin = coche.optString("vin");
        llamar("vehiculo", jsonOf("vin", Cuenta.vinValido(vin) ? vin : "", "vehiculo_id", "0",
                "marca", coche.optString("marca"), "modelo", coche.optString("modelo"),
                "version", coche.optString("version")), true,
                r -> unirCM(coche, r.optJSONObject("vehiculo")));
    }

    /** Añade en el móvil un coche del equipo en CManager y abre su ficha. */
    private void anadirDeCm(JSONObject v) {
        try {
            // The bastidor is upper-cased and used as the VIN only if it passes validation;
            // otherwise the car is stored with an empty VIN.
            String vin = Cuenta.vinValido(v.optString("bastidor")) ? v.optString("bastidor").toUpperCase() : "";
            JSONObject coche = new JSONObject();
            coche.put("vin", vin);
            coche.put("marca", v.optString("marca"));
            coche.put("modelo", v.optString("modelo"));
            coche.put("version", v.optString("version"));
            // With neither make nor model, the CM vehicle's name goes into the model so the new
            // car still has a readable name.
            if (coche.optString("marca").isEmpty() && coche.optString("modelo").isEmpty()) {
                coche.put("modelo", v.optString("nombre"));               // sin marca ni modelo: al menos el nombre
            }
            coche.put("cm", v.optInt("id"));
            JSONObject guardado = Coches.guardar(this, coche);

            // After the car is saved, the CM vehicle's record and telemetry flag are stored, and
            // its rev limit and gear count override the local profile when positive.
            Cuenta.ponerVehiculo(this, v);
            Telemetria.poner(this, v.optString("bastidor"), v.optBoolean("telemetria"));
            if (v.optInt("rpm_max", 0) > 0) Perfiles.rpmDeCm(this, vin, v.optInt("rpm_max"));
            if (v.optInt("marchas", 0) > 0) Perfiles.numMarchasDeCm(this, vin, v.optInt("marchas"));
            Toast.makeText(this, "Añadido: " + Coches.nombre(guardado), Toast.LENGTH_SHORT).show();
            pasoFicha(guardado);
        } catch (Exception e) {
            fallo("No se ha podido añadir.");
        }
    }

    /**
     * With a vehicle, the car is saved with the CM id, the CM vehicle is stored and set as the
     * current one, and positive rev and gear values from CM replace the local ones. With null
     * nothing is saved. Either way the flow goes back to the list if it came from there, otherwise
     * to the app.
     */
    private void unirCM(JSONObject coche, JSONObject v) {
        if (v != null) {
            try { coche.put("cm", v.optInt("id")); } catch (Exception e) { }
            Coches.guardar(this, coche);
            Cuenta.ponerVehiculo(this, v);                                  // a qué CM enviar y su telemetría
            Cuenta.coche(this, v.optInt("id"));
            Telemetria.poner(this, v.optString("bastidor"), v.optBoolean("telemetria"));
            // Los parámetros que trae de CM mandan donde los haya.
            String vin = coche.optString("vin");
            if (v.optInt("rpm_max", 0) > 0) Perfiles.rpmDeCm(this, vin, v.optInt("rpm_max"));
            if (v.optInt("marchas", 0) > 0) Perfiles.numMarchasDeCm(this, vin, v.optInt("marchas"));
            Toast.makeText(this, "Vinculado con «" + v.optString("nombre") + "» de CManager", Toast.LENGTH_SHORT).show();
        }
        if (desdeLista) pasoLista(); else alApp();
    }

    /**
     * Completa los campos vacíos con los datos de CManager, guarda el coche y lo
     * vincula; si el vehículo de CM no tiene VIN y el coche sí, el jefe se lo asigna.
     */
    private void vincular(JSONObject v, AutoCompleteTextView marca, AutoCompleteTextView modelo,
                          AutoCompleteTextView version, Supplier<JSONObject> guardar) {
        // Only empty fields are filled from CM, so whatever the user already typed is kept.
        if (trimmedText(marca).isEmpty()) marca.setText(v.optString("marca"));
        if (trimmedText(modelo).isEmpty()) modelo.setText(v.optString("modelo"));
        if (trimmedText(version).isEmpty()) version.setText(v.optString("version"));
        JSONObject coche = guardar.get();
        // A null from guardar means validation or saving failed, and the error is already on
        // screen.
        if (coche == null) return;
        String vin = coche.optString("vin");
        // Same rule as in pasoCM: a boss linking a car that has a valid VIN to a CM vehicle with
        // no bastidor asks the server to store the VIN there. If that reply has no vehicle, the
        // original v is linked instead.
        if (Cuenta.esJefe(this) && v.optString("bastidor").isEmpty() && Cuenta.vinValido(vin)) {
            JSONObject body = jsonOf("vin", vin, "marca", coche.optString("marca"),
                    "modelo", coche.optString("modelo"), "version", coche.optString("version"));
            try { body.put("vehiculo_id", v.optInt("id")); } catch (Exception e) { }
            llamar("vehiculo", body, true,
                    r -> unirCM(coche, r.optJSONObject("vehiculo") != null ? r.optJSONObject("vehiculo") : v));
            return;
        }
        unirCM(coche, v);
    }

    /** Paso "coche": con un VIN nuevo leído del OBD, su ficha; si no, la lista de coches. */
    private void pasoCoche() {
        // A valid VIN read from the OBD that matches no stored car opens a blank sheet for it,
        // unless the intent asked for the list explicitly. desdeLista false makes back and save go
        // to the app rather than the list.
        if (Cuenta.vinValido(vinCoche) && Coches.deVin(this, vinCoche) == null
                && !getIntent().getBooleanExtra("lista", false)) {
            desdeLista = false; pasoFicha(null); return;     // coche nuevo conectado: dirige su alta
        }
        pasoLista();
    }

    /**
     * Ficha de un coche (o de uno nuevo, con {@code null}): VIN, marca/modelo/versión,
     * marchas y revoluciones máximas, y su enlace con CManager.
     */
    private void pasoFicha(JSONObject v) {
        // Marks the sheet as open so onBackPressed can route back correctly. pasoLista clears it.
        enFicha = true;
        final boolean nuevo = (v == null);    // vehículo NUEVO: sólo toma el VIN conectado si no es de otro coche
        // A new car takes the connected VIN only when it is valid and not already stored on
        // another car; otherwise it gets none. An existing car keeps its own VIN, which the sheet
        // shows locked.
        final String vin = nuevo ? (Cuenta.vinValido(vinCoche) && Coches.deVin(this, vinCoche) == null ? vinCoche : "")
                                 : v.optString("vin");
        armazon(nuevo ? "Coche nuevo" : Coches.nombre(v),
                (nuevo && !vin.isEmpty()) ? "El OBD ha leído su VIN. Dinos qué coche es: la próxima vez se reconocerá solo."
                                          : "Toca un dato para cambiarlo");
        // VIN arriba: leído del coche al conectar, no se toca
        LinearLayout giv = grupoAjustes();
        filaAjuste(giv, "VIN", vin.isEmpty() ? "Sin VIN" : vin, "🔒", false, null);
        cuerpo.addView(giv);
        if (vin.isEmpty()) cuerpo.addView(texto("Se lee del coche al conectar, si lo da.", 12, TENUE, false));
        // Marca / Modelo / Versión; en un coche nuevo la marca sale del VIN.
        final String[] val = new String[] {
            nuevo ? Cuenta.marcaDeVin(vin) : v.optString("marca"),
            nuevo ? "" : v.optString("modelo"),
            nuevo ? "" : v.optString("version")
        };
        final String[] nom = { "Marca", "Modelo", "Versión" };
        LinearLayout g = grupoAjustes();
        final TextView[] vals = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int f = i;
            String s = val[f].isEmpty() ? (f == 2 ? "Opcional" : "Sin poner") : val[f];
            // Only make and model get a divider after them. The version row is last in the group,
            // and its empty text reads "Opcional" instead of "Sin poner".
            vals[f] = filaAjuste(g, nom[f], s, "›", f < 2,
                    () -> editarTexto(nom[f], val, f, vals));   // versión opcional; marca y modelo, requeridas
        }
        cuerpo.addView(g);

        // [0] revoluciones máximas, [1] marchas, en dos columnas con su cifra y sus botones.
        final int[] nums = { Perfiles.rpmMax(this, vin), Perfiles.numMarchas(this, vin) };
        final int rpmIni = nums[0], marchasIni = nums[1];
        LinearLayout dos = new LinearLayout(this);
        LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpd.setMargins(0, dp(12), 0, 0);
        dos.setLayoutParams(lpd);
        // Gears move by 1 between 1 and 10 and start at 5 when unset. Revs move by 100 between
        // 1000 and 25000 and start at 6000.
        dos.addView(cifra("MARCHAS", nums, 1, 1, 1, 10, 5), pesoMitad(true));
        dos.addView(cifra("REVOLUCIONES MÁX.", nums, 0, 100, 1000, 25000, 6000), pesoMitad(false));
        cuerpo.addView(dos);

        // Enlace con CM (sólo con equipo): coche ya enlazado → informativo; si no,
        // casilla para darlo de alta al guardar.
        CheckBox casillaAlta = null;
        JSONObject equipo = Cuenta.equipo(this);
        if (equipo != null) {
            // The CManager section appears only when the account has a team. A car already linked
            // shows its CM name, or "✓ Dado de alta" when that vehicle is not stored locally. Any
            // other car gets a box to create it in CM on save.
            JSONObject enl = (!nuevo && v.optInt("cm") > 0) ? Cuenta.vehiculo(this, v.optInt("cm")) : null;
            if (!nuevo && v.optInt("cm") > 0) {
                LinearLayout ge = grupoAjustes();
                filaAjuste(ge, "CManager", enl != null ? "✓ " + enl.optString("nombre") : "✓ Dado de alta", "›", false, () -> pasoCM(v));
                cuerpo.addView(ge);
            } else {
                if (!nuevo) enlace("Elegir su vehículo del equipo en CManager", () -> pasoCM(v));
                cuerpo.addView(hueco(6));
                casillaAlta = casilla("Dar de alta en CManager");
                cuerpo.addView(texto("Se crea en tu equipo al guardar, con su marca, modelo, versión y VIN.", 12, TENUE, false));
            }
        }
        final CheckBox darAlta = casillaAlta;
        // Coche nuevo con equipo: también puede ser uno de sus vehículos de CManager aún sin coche aquí.
        final List<JSONObject> delEquipo = new ArrayList<>();
        final RadioGroup elegirCm = new RadioGroup(this);
        JSONArray vsCm = nuevo && equipo != null ? Cuenta.vehiculos(this) : new JSONArray();
        for (int i = 0; i < vsCm.length(); i++) {
            JSONObject vc = vsCm.optJSONObject(i);
            if (vc == null || !vc.optBoolean("activo", true) || Coches.todos(this).stream().anyMatch(c -> c.optInt("cm") == vc.optInt("id"))) continue;
            RadioButton r = radio(vc.optString("nombre") + (vc.optString("bastidor").isEmpty() ? " · sin VIN" : " · VIN " + vc.optString("bastidor")));
            r.setId(View.generateViewId());
            elegirCm.addView(r);
            delEquipo.add(vc);
        }
        if (!delEquipo.isEmpty()) { cuerpo.addView(etiqueta("O ES UNO DE TU EQUIPO EN CMANAGER")); cuerpo.addView(elegirCm); }

        Supplier<JSONObject> guardar = () -> {
            // Make and model are required and version may be empty. On failure the error is shown
            // and null is returned, which callers take as "stop here".
            if (val[0].trim().isEmpty() || val[1].trim().isEmpty()) { fallo("Pon al menos la marca y el modelo."); return null; }
            try {
                // v is copied through its JSON text, so the edits go into a separate object and
                // the caller's v stays unchanged. Keys already on the car, such as its id or cm
                // link, are carried into the save.
                JSONObject base = (v != null) ? new JSONObject(v.toString()) : new JSONObject();
                base.put("vin", vin);
                base.put("marca", val[0].trim()); base.put("modelo", val[1].trim());
                base.put("version", val[2].trim());                     // versión opcional: vacía sí se guarda
                JSONObject guardado = Coches.guardar(this, base);
                if (nums[0] != rpmIni) Perfiles.ponerRpmMax(this, vin, nums[0]);
                if (nums[1] != marchasIni) {
                    Perfiles.ponerNumMarchas(this, vin, nums[1]);
                    // si es el coche conectado, la cuenta de marchas en curso se actualiza ya
                    if (Marchas.actual != null && vin.equalsIgnoreCase(ServicioObd.estado.vin)) {
                        Marchas.actual.total(nums[1]);
                    }
                }
                return guardado;
            } catch (Exception e) { fallo("No se ha podido guardar."); return null; }
        };
        Runnable atras = () -> { if (desdeLista) pasoLista(); else alApp(); };
        botonAtras(atras);
        principal.setText(nuevo ? "Guardar coche" : "Guardar cambios");
        principal.setOnClickListener(x -> {
            int cm = elegirCm.indexOfChild(elegirCm.findViewById(elegirCm.getCheckedRadioButtonId()));
            if (cm >= 0) {
                // Los campos de la ficha, en cajas de texto que vincular rellena si están vacías.
                AutoCompleteTextView[] cajas = { caja(val[0]), caja(val[1]), caja(val[2]) };
                vincular(delEquipo.get(cm), cajas[0], cajas[1], cajas[2], () -> {
                    for (int i = 0; i < 3; i++) val[i] = trimmedText(cajas[i]);
                    return guardar.get();
                });
                return;
            }
            JSONObject guardado = guardar.get(); if (guardado == null) return;
            // With the CM box ticked, the save continues into altaEnCM, which navigates when done.
            // Otherwise it shows a toast and leaves the same way as the back button.
            if (darAlta != null && darAlta.isChecked()) { altaEnCM(guardado); return; }
            Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show(); atras.run();
        });
    }

    /** Se está en la ficha o en «Añadir coche» (decide el botón atrás). */
    private boolean enFicha;
    /** La tarjeta marcada a la espera de "Seleccionar". */
    private String marcado = "";

    private void pasoLista() {
        // Clearing enFicha makes back from the list follow the "coche" step rule, or the normal
        // behaviour, instead of returning to the list.
        enFicha = false;
        boolean conVin = Cuenta.vinValido(vinCoche);
        List<JSONObject> todos = Coches.todos(this);
        armazon("Mis coches", todos.isEmpty()
                ? "Aún no tienes coches. Pulsa + para añadir el primero."
                : (!conVin && ServicioObd.estado.corriendo)
                  ? "Este coche no da su VIN. Toca el tuyo para elegirlo."
                  : "Toca un coche para marcarlo y pulsa «Seleccionar». Tócalo otra vez para cambiar sus datos.");
        JSONObject cur = Coches.actual(this);
        final String sel = (cur != null) ? cur.optString("id") : "";
        // marcado is a field, so a marked car stays marked across redraws. It is cleared when that
        // car no longer exists, for example after it was deleted.
        if (Coches.porId(this, marcado) == null) marcado = "";      // lo marcado pudo borrarse
        final List<View> filas = new ArrayList<>();
        final Runnable[] pinta = { null };
        for (JSONObject v : todos) {
            String nombre = Coches.nombre(v), vin = v.optString("vin"), id = v.optString("id");
            int frpm = Perfiles.rpmMax(this, vin);
            int fnum = Perfiles.numMarchas(this, vin);
            // The subtitle shows VIN, revs and gears when set. A car whose VIN matches the
            // connected one gets "Conectado ahora", which takes priority over "Elegido" for the
            // currently chosen car.
            String sub = (vin.isEmpty() ? "Sin VIN" : "VIN " + vin)
                    + (frpm > 0 ? " · " + frpm + " rpm" : "") + (fnum > 0 ? " · " + fnum + " marchas" : "")
                    + ((conVin && vin.equalsIgnoreCase(vinCoche)) ? "\n● Conectado ahora"
                       : (id.equals(sel) ? "\n✓ Elegido" : ""));
            // The first tap marks a card and the second tap on the same card opens its sheet, with
            // desdeLista set so the sheet returns here.
            LinearLayout item = (LinearLayout) tarjeta(nombre, sub, () -> {
                if (id.equals(marcado)) {                    // tocarlo de nuevo: cambiar sus datos
                    desdeLista = true; pasoFicha(Coches.porId(this, id));
                } else { marcado = id; pinta[0].run(); }
            });
            item.setTag(id); filas.add(item);
            ImageView borrar = new ImageView(this);
            borrar.setImageResource(R.drawable.ic_borrar);
            borrar.setColorFilter(ROJO);
            borrar.setPadding(dp(10), dp(8), 0, 0);
            borrar.setContentDescription("Borrar este coche");
            borrar.setClickable(true);
            borrar.setOnClickListener(x -> new Hoja(this)
                    .setTitle("¿Borrar «" + nombre + "»?")
                    .setMessage("Se borra de tus coches en este móvil. En CManager no se toca nada.")
                    .setPositiveButton("Borrar", (d, w) -> {
                        // Deletes only the local car and redraws the list, which also clears
                        // marcado through the check above.
                        Coches.borrar(this, id);
                        Toast.makeText(this, "Coche borrado", Toast.LENGTH_SHORT).show();
                        pasoLista();
                    })
                    .setNegativeButton("Cancelar", null)
                    .show());
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(40), dp(36));
            blp.gravity = Gravity.END;
            item.addView(borrar, blp);
            cuerpo.addView(item);
        }
        // The 72dp spacer at the end keeps the last card scrollable above the floating button.
        cuerpo.addView(hueco(72));   // por si el botón flotante tapa la última tarjeta
        Button atras = botonAtras(this::alApp);
        principal.setText("Seleccionar");
        principal.setOnClickListener(x -> {
            // Selecting does nothing without a marked car that still exists. Otherwise it makes
            // that car the current one and goes to the app.
            JSONObject g = Coches.porId(this, marcado);
            if (g == null) return;
            Coches.elegir(this, marcado);
            Toast.makeText(this, "Coche elegido: " + Coches.nombre(g), Toast.LENGTH_SHORT).show();
            alApp();
        });
        View mas = flotante(this::pasoAnadir);
        final String selF = sel;
        pinta[0] = () -> {
            for (View f : filas) {
                String id = (String) f.getTag();
                // Marked card: dark red fill and red border. Currently chosen card: grey border.
                // Any other card: the normal border.
                f.setBackground(redondo(id.equals(marcado) ? 0xFF2A1A1A : CAJA, 14, id.equals(marcado) ? ROJO
                        : (id.equals(selF) ? 0xFF6B7280 : BORDE)));
            }
            boolean hayMarcado = !marcado.isEmpty();
            // The main button shows only while a car is marked. With it hidden, the back button's
            // end margin drops to 0 so it fills the row alone.
            principal.setVisibility(hayMarcado ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) atras.getLayoutParams();
            alp.setMarginEnd(hayMarcado ? dp(10) : 0);                  // con 1 botón, ocupa toda la fila
            atras.setLayoutParams(alp);
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) mas.getLayoutParams();
            // The floating button is lifted to 96dp from the bottom so it sits above the bottom
            // bar instead of over it.
            mlp.bottomMargin = dp(96);                                  // encima de los botones de abajo
            mas.setLayoutParams(mlp);
        };
        pinta[0].run();
    }

    /** Editar un dato de texto al tocarlo, con autocompletado de marcas, modelos o versiones. */
    private void editarTexto(String titulo, String[] val, int campo, TextView[] vals) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(4), dp(20), 0);
        AutoCompleteTextView ed = autocompletar(titulo);
        ed.setText(val[campo]);
        ed.setSelection(ed.length());
        col.addView(ed);
        // Suggestions depend on the field. Makes need no query, models need the make
        // (cargarModelos), and versions the make and model (cargarVersiones); without them nothing
        // is fetched and the box has no list.
        if (campo == 1) cargarModelos(caja(val[0]), ed);
        else if (campo == 2) cargarVersiones(caja(val[0]), caja(val[1]), ed);
        else {
            fondo(() -> {
                JSONObject r = Cuenta.llamar(this, "marcas", null, true);
                // The reply arrives on a background thread, so filling the adapter is posted to
                // the main thread.
                h.post(() -> rellenar(ed, lista(r, "marcas")));
            });
        }
        new Hoja(this).setTitle(titulo).setView(col)
                .setPositiveButton("Aceptar", (d, w) -> {
                    // Accepting writes the trimmed text into val, which guardar reads later, and
                    // updates the visible row. An empty value shows the same placeholder as when
                    // the sheet was built.
                    val[campo] = trimmedText(ed);
                    vals[campo].setText(val[campo].isEmpty() ? (campo == 2 ? "Opcional" : "Sin poner") : val[campo]);
                })
                .setNegativeButton("Cancelar", null).show();
        ed.requestFocus();
    }

    private void pasoAnadir() {
        // Set first so both the picker and a blank sheet opened from here return to the car list.
        desdeLista = true;
        JSONArray vs = (Cuenta.equipo(this) != null) ? Cuenta.vehiculos(this) : new JSONArray();
        List<JSONObject> libres = new ArrayList<>();
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            // A CM vehicle is offered only if it is active and no stored car already carries its
            // id in "cm" or has a VIN equal to its bastidor, ignoring case.
            if (v == null || !v.optBoolean("activo", true)) continue;
            boolean ya = false;                                 // no proponer uno ya añadido
            for (JSONObject g : Coches.todos(this))
                if (g.optInt("cm") == v.optInt("id")
                        || (!v.optString("bastidor").isEmpty()
                            && v.optString("bastidor").equalsIgnoreCase(g.optString("vin")))) {
                    ya = true; break;
                }
            if (!ya) libres.add(v);
        }
        // With nothing left to offer, including when the account has no team, it goes straight to
        // a blank sheet.
        if (libres.isEmpty()) { pasoFicha(null); return; }      // nada en CM: el registro vacío a mano
        enFicha = true;
        armazon("Añadir coche", "Toca un coche de tu equipo en CManager para añadirlo, o crea uno nuevo.");
        for (JSONObject v : libres) {
            String mmv = (v.optString("marca") + " " + v.optString("modelo") + " " + v.optString("version")).trim();
            String sub = (mmv.isEmpty() ? "" : mmv + " · ")
                    + (v.optString("bastidor").isEmpty() ? "sin VIN" : "VIN " + v.optString("bastidor"))
                    + (v.optInt("rpm_max", 0) > 0 ? " · " + v.optInt("rpm_max") + " rpm" : "")
                    + (v.optInt("marchas", 0) > 0 ? " · " + v.optInt("marchas") + " marchas" : "");
            // A vehicle without a name is titled with its make, model and version.
            View fila = tarjeta(v.optString("nombre").isEmpty() ? mmv : v.optString("nombre"), sub,
                    () -> anadirDeCm(v));
            fila.setBackground(redondo(CAJA, 14, BORDE));
            cuerpo.addView(fila);
        }
        View nuevo = tarjeta("+ Coche nuevo", "Escribe tú la marca, el modelo y la versión",
                () -> pasoFicha(null));
        nuevo.setBackground(redondo(CAJA, 14, ROJO));
        cuerpo.addView(nuevo);
        // This step is just a list of cards that act on tap, so the main button is hidden.
        principal.setVisibility(View.GONE);
    }

    /** Una fila con título grande y subtítulo bajo él, clicable. */
    private View tarjeta(String titulo, String sub, Runnable haz) {
        // The card has no background of its own. Callers paint it, either directly or through a
        // repaint runnable.
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.VERTICAL);
        fila.setPadding(dp(16), dp(14), dp(16), dp(14));
        TextView t = texto(titulo, 17, TINTA, true);
        fila.addView(t);
        if (sub != null && !sub.isEmpty()) fila.addView(texto(sub, 13, TENUE, false));
        fila.setOnClickListener(v -> haz.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        fila.setLayoutParams(lp);
        return fila;
    }

    /** Tras entrar, a la app. */
    private void seguir() {
        alApp();
    }

    /** Texto-enlace que hace {@code haz} al tocarlo. */
    private void enlace(String t, Runnable haz) {
        TextView b = texto(t, 15, ERROR, false);
        b.setPadding(0, dp(10), 0, dp(10));
        b.setOnClickListener(v -> haz.run());
        cuerpo.addView(b);
    }

    // ─────────────────── contraseña olvidada ───────────────────

    private void pasoRecuperar(String prellenado) {
        armazon("Recuperar contraseña",
                "Escribe el teléfono móvil o el email de tu cuenta. Te mandaremos un código para poner una contraseña nueva.");
        EditText u = campo("Teléfono móvil o email", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        u.setText(prellenado);
        enlace("Volver a entrar", this::pasoEntrar);
        principal.setText("Enviarme el código");
        principal.setOnClickListener(v -> {
            String dato = trimmedText(u);
            if (dato.isEmpty()) { fallo("Escribe tu teléfono móvil o tu email."); return; }
            llamar("recuperar", jsonOf("dato", dato), false, r -> {
                // The recovery id from the reply is kept for the check and change requests that
                // follow.
                recId = r.optString("rec_id");
                pasoNuevaClave(dato, r.optString("via"));
            });
        });
    }

    private void pasoNuevaClave(String dato, String via) {
        // The subtitle follows the reply's "via" value: "limite", "error", "sms" or otherwise
        // email. The normal messages say "if this is an account", so they read the same whether or
        // not the account exists.
        String bajada = "limite".equals(via)
                ? "Ya te hemos mandado varios códigos en la última hora. Usa el último que te llegó o prueba más tarde."
                : "error".equals(via)
                ? "No se ha podido mandar el código. Pide otro en un momento o llama al 600 000 000."
                : ("sms".equals(via)
                   ? "Si " + dato + " es de una cuenta, te hemos mandado un SMS con un código de 6 cifras."
                   : "Si " + dato + " es de una cuenta, te hemos mandado un email con un código de 6 cifras (mira también en correo no deseado).");
        armazon("Escribe el código", bajada);
        EditText co = campo("Código", android.text.InputType.TYPE_CLASS_NUMBER);
        co.setTextSize(28); co.setLetterSpacing(0.3f); co.setGravity(Gravity.CENTER);
        // Resending repeats the recovery request, stores the new recovery id and redraws this step
        // with the new delivery status.
        enlace("Mandarme otro código", () -> llamar("recuperar", jsonOf("dato", dato), false, r -> {
            recId = r.optString("rec_id"); pasoNuevaClave(dato, r.optString("via"));
        }));
        enlace("Volver a entrar", this::pasoEntrar);
        principal.setText("Continuar");
        principal.setOnClickListener(v -> {
            String codigo = co.getText().toString().replaceAll("\\D", "");
            if (codigo.length() != 6) { fallo("El código tiene 6 cifras."); return; }
            // On a correct code, the same code is passed forward because the final change request
            // sends it again together with recId.
            llamar("recuperar_comprobar", jsonOf("rec_id", recId, "codigo", codigo), false, r -> pasoClaveNueva(dato, codigo));
        });
    }

    private void pasoClaveNueva(String dato, String codigo) {
        armazon("Contraseña nueva", "Código correcto. Escribe tu contraseña nueva (mínimo 6 caracteres).");
        EditText c1 = campo("Contraseña nueva", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText c2 = campo("Repite la contraseña", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        enlace("Volver a entrar", this::pasoEntrar);
        principal.setText("Cambiar y entrar");
        principal.setOnClickListener(v -> {
            String nueva = c1.getText().toString();
            // The checks run in order: at least 6 characters first, then an exact match between
            // the two fields. The text is not trimmed, so spaces count.
            if (nueva.length() < 6) { fallo("La contraseña tiene que tener al menos 6 caracteres."); return; }
            if (!nueva.equals(c2.getText().toString())) { fallo("Las dos contraseñas no coinciden."); return; }
            llamar("recuperar_cambiar", jsonOf("rec_id", recId, "codigo", codigo, "clave", nueva),
                    false, r -> { Prefs.ponTxt(this, "ultimo_usuario", dato); respuesta(r); });
        });
    }

    // ─────────────────── equipo de CManager: comprobar o crearlo ───────────────────

    /** Cuenta sin equipo: el equipo se crea en la web, no aquí. */
    private void pasoSinEquipo() {
        armazon("Crea tu equipo",
                "Hola, " + Cuenta.nombre(this) + ". Tu cuenta aún no tiene equipo. El equipo se crea en la web "
                + "(con su plan y el rally de regalo). Cuando lo tengas, vuelve aquí.");
        // Fetches the account again with the session, stores it and goes to the app, so a team
        // created on the web gets picked up.
        enlace("Ya lo he creado: comprobar", () ->
                llamar("yo", null, true, r -> { Cuenta.guardar(this, r); alApp(); }));
        enlace("Seguir sin equipo", this::alApp);
        principal.setText("Crear mi equipo en la web");
        principal.setOnClickListener(v -> abrir(Cuenta.crearEquipo(this)));
    }

    // ───────────────────────────── llamadas a la API ─────────────────────────────

    /** Lo que se hace con una respuesta correcta. */
    public interface AlOk {
        /**
         * Called on the main thread with the full reply, only when its "ok" flag is true.
         */
        void ok(JSONObject p0);
    }

    /**
     * Una llamada a la cuenta con el botón ocupado y la capa de carga. Las respuestas
     * con {@code pendiente_id} van a {@link #respuesta}; las correctas, al callback.
     */
    private void llamar(String endpoint, JSONObject body, boolean conSesion, AlOk ok) {
        // Requests do not queue: a second call while one is in flight is dropped. The main button
        // is disabled and its text saved, so the reply can restore exactly what the current step
        // showed.
        if (ocupado) return;
        ocupado = true;
        error.setVisibility(View.GONE);
        CharSequence antes = principal.getText();
        principal.setText("Un momento…");
        principal.setEnabled(false);
        // "entrar" and "google" show a sign-in message on the loading layer; every other endpoint
        // shows a generic wait message.
        Carga.en(this).mostrar(endpoint.equals("entrar") || endpoint.equals("google") ? "Entrando…" : "Un momento…", "Conectando con CM");
        fondo(() -> {
            JSONObject r = Cuenta.llamar(this, endpoint, body, conSesion);
            // Everything from here runs on the main thread. The loading layer goes away, ocupado
            // is cleared and the button is restored before any branch runs, so every outcome
            // leaves the screen usable again.
            h.post(() -> {
                Carga.en(this).quitar();
                ocupado = false;
                principal.setEnabled(true);
                principal.setText(antes);
                if (r.optBoolean("ok")) { ok.ok(r); return; }
                // A failed reply that still carries a pendiente_id redraws the step through
                // respuesta first and only then shows the error, so the message lands on the new
                // screen's error line.
                if (!r.optString("pendiente_id").isEmpty()) { respuesta(r); if (!r.optString("error").isEmpty()) fallo(r.optString("error")); return; }
                String msg;
                // The message depends on the status code. A 401 on a session call goes back to
                // sign-in as an expired session. A 403 on "vehiculo" says only the boss can add
                // cars. A 409 defaults to a duplicate-VIN message. A "crear_equipo" reply with no
                // stored team opens pasoSinEquipo with no message. The server's "error" text wins
                // over the defaults.
                if (r.optInt("_http") == 401 && conSesion) { pasoEntrar(); msg = "Tu sesión ha caducado. Vuelve a entrar."; }
                else if (r.optInt("_http") == 403 && "vehiculo".equals(endpoint)) msg = "Solo el jefe de equipo puede dar de alta coches.";
                else {
                    String porDefecto;
                    if (r.optInt("_http") == 409) porDefecto = "Ese VIN ya está en otro coche del equipo.";
                    else if (r.has("crear_equipo") && Cuenta.equipo(this) == null) { pasoSinEquipo(); return; }
                    else porDefecto = "No se ha podido. Inténtalo otra vez.";
                    msg = r.optString("error", porDefecto);
                }
                fallo(msg);
            });
        });
    }

    /** Resultado del ciclo (alta/completar/entrar/código/google): o entra, o pide el siguiente dato. */
    private void respuesta(JSONObject r) {
        // A token always wins and signs in. Without a pendiente_id the flow restarts at sign-in.
        // Otherwise falta decides the step in order: "datos", then "sms", then "email". Example:
        // falta ["sms","email"] opens the SMS screen marked "Paso 1 de 2".
        if (!r.optString("token").isEmpty()) { dentro(r); return; }
        if (r.optString("pendiente_id").isEmpty()) { pasoEntrar(); fallo(r.optString("error", "No se ha podido. Inténtalo otra vez.")); return; }
        pendiente = r.optString("pendiente_id");
        falta = (r.optJSONArray("falta") != null) ? r.optJSONArray("falta") : new JSONArray();
        if (tiene(falta, "datos")) pasoCompletar(r.optJSONObject("datos"));
        else if (tiene(falta, "sms")) pasoCodigo("sms", r.optString("envio"));
        else if (tiene(falta, "email")) pasoCodigo("email", r.optString("envio_email"));
        else pasoEntrar();
    }

    /**
     * Stores the session before moving on, so the main screen starts with the account signed in.
     */
    private void dentro(JSONObject sesion) { Cuenta.guardar(this, sesion); seguir(); }

    /** A la pantalla principal, cerrando esta y lo que haya encima de aquella. */
    private void alApp() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and closes whatever
        // is above it, and finish removes this screen too.
        // A team link that opened this screen goes on to the app, which links with it.
        String llave = getIntent().getStringExtra("llave");
        startActivity(new Intent(this, MainActivity.class)
            .putExtra("llave", llave != null ? llave : Vincular.llaveDeEnlace(getIntent()))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /** Abre un enlace fuera de la app; si no hay con qué abrirlo, no hace nada. */
    private void abrir(String url) {
        try {
            // Any failure to start the viewer, such as no app for the link, is swallowed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignorar) { }
    }

    /** Trabajo de red fuera del hilo principal. */
    private void fondo(Runnable haz) {
        // Starts a new thread named "cuenta" on every call. The work must post its view changes
        // back through h.
        new Thread(haz, "cuenta").start();
    }

    // ───────────────────────────── apariencia ─────────────────────────────

    /** Banda discreta de entrada con Google como alternativa. */
    private void ponerGoogle(String texto) {
        // "o" con líneas a los lados.
        LinearLayout o = new LinearLayout(this);
        // Builds an "o" between two 1px lines that share the spare width equally, as a divider
        // above the Google button.
        o.setGravity(Gravity.CENTER_VERTICAL);
        View l1 = new View(this), l2 = new View(this);
        l1.setBackgroundColor(Hoja.LINEA); l2.setBackgroundColor(Hoja.LINEA);
        o.addView(l1, new LinearLayout.LayoutParams(0, 1, 1));
        TextView o1 = texto("o", 13, 0xFF7C8590, false);
        o1.setPadding(dp(12), 0, dp(12), 0);
        o.addView(o1);
        o.addView(l2, new LinearLayout.LayoutParams(0, 1, 1));
        // El botón de Google: logo y texto sobre fondo oscuro con borde.
        LinearLayout btn = new LinearLayout(this);
        btn.setGravity(Gravity.CENTER);
        btn.setMinimumHeight(dp(52));
        btn.setBackground(redondo(CAJA, 14, 0xFF3A414B));
        ImageView g = new ImageView(this);
        g.setImageResource(R.drawable.logo_google);
        LinearLayout.LayoutParams lg = new LinearLayout.LayoutParams(dp(20), dp(20));
        lg.setMargins(0, 0, dp(12), 0);
        btn.addView(g, lg);
        btn.addView(texto("Continuar con Google", 16, TINTA, true));
        btn.setOnClickListener(v -> {
            Prefs.ponTxt(this, "google_pedido", "1");
            abrir("https://cuenta.example/CManager/AreaPrivada/google.php?app=1");
        });

        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(0, dp(14), 0, dp(14));
        caja.addView(o, cp);
        caja.addView(btn, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        cuerpo.addView(caja);
        // The field tracks the latest band so a late config reply can still toggle it; the band
        // starts visible or hidden from the last known hayGoogle.
        botonGoogle = caja;
        caja.setVisibility(hayGoogle ? View.VISIBLE : View.GONE);
    }

    /** Texto recortado; en los selectores (no EditText) con etiqueta de texto, la etiqueta. */
    private static String trimmedText(TextView s) {
        // Non-EditText views with a String tag return the tag, which is how the province selector
        // gives its chosen value rather than its hint. EditText views, including the autocomplete
        // boxes, always return their text. Both are trimmed.
        return ((!(s instanceof EditText) && s.getTag() instanceof String)
                ? (String) s.getTag() : s.getText().toString()).trim();
    }

    private static boolean tiene(JSONArray f, String campo) {
        // A null array counts as not containing the value. Items are compared by their string
        // form.
        if (f == null) return false;
        for (int i = 0; i < f.length(); i++) if (campo.equals(f.optString(i))) return true;
        return false;
    }

    /** La lista de la respuesta: bajo "lista" o, si no, bajo su propia clave. */
    private static JSONArray lista(JSONObject j, String clave) {
        // Different endpoints return their list under "lista" or under their own name, such as
        // "modelos". "lista" is tried first, and a reply with neither gives null, which rellenar
        // ignores.
        JSONArray a = j.optJSONArray("lista");
        return a == null ? j.optJSONArray(clave) : a;
    }

    private void rellenar(AutoCompleteTextView ac, JSONArray datos) {
        if (datos == null) return;
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < datos.length(); i++) {
            Object o = datos.opt(i);
            String s;
            if (o instanceof JSONObject) {
                JSONObject jo = (JSONObject) o;
                // Object items use "nombre", or "valor" when there is no name. Plain items use
                // their string form. Empty strings and "null", the text form of a JSON null, are
                // left out.
                s = jo.optString("nombre", jo.optString("valor"));
            } else {
                s = String.valueOf(o);
            }
            if (!s.isEmpty() && !s.equals("null")) nombres.add(s);
        }
        ac.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, nombres));
        ac.setThreshold(1);
    }

    /** Configuración pública (Google sí/no + provincias). */
    private void cargarConfig() {
        fondo(() -> {
            JSONObject j = Cuenta.llamar(this, "config", null, false);
            h.post(() -> {
                // Runs on the main thread after the public config call. Provinces are added only
                // while the shared list is empty, so a second load does not duplicate them.
                hayGoogle = j.optBoolean("google");
                JSONArray pr = j.optJSONArray("provincias");
                if (pr != null && PROVINCIAS.isEmpty())
                    for (int i = 0; i < pr.length(); i++) PROVINCIAS.add(pr.optString(i));
                if (botonGoogle != null)
                    botonGoogle.setVisibility(hayGoogle ? View.VISIBLE : View.GONE);
            });
        });
    }

    /** Caja de texto con un valor, para los que leen marca, modelo o versión de una caja. */
    private AutoCompleteTextView caja(String valor) {
        AutoCompleteTextView a = new AutoCompleteTextView(this);
        a.setText(valor);
        return a;
    }

    private void cargarModelos(AutoCompleteTextView m, AutoCompleteTextView mo) {
        // Fetches models for the typed make with the session and fills the model box. An empty
        // make sends no request.
        String marca = trimmedText(m);
        if (marca.isEmpty()) return;
        fondo(() -> {
            JSONObject j = Cuenta.llamar(this, "modelos", jsonOf("marca", marca), true);
            h.post(() -> rellenar(mo, lista(j, "modelos")));
        });
    }

    private void cargarVersiones(AutoCompleteTextView m, AutoCompleteTextView mo, AutoCompleteTextView v) {
        // Needs both make and model, otherwise no request is sent. The reply fills the version
        // box.
        String marca = trimmedText(m), modelo = trimmedText(mo);
        if (marca.isEmpty() || modelo.isEmpty()) return;
        fondo(() -> {
            JSONObject j = Cuenta.llamar(this, "versiones", jsonOf("marca", marca, "modelo", modelo), true);
            h.post(() -> rellenar(v, lista(j, "versiones")));
        });
    }

    /**
     * Converts dp to pixels, rounded to the nearest integer. Example: at density 2.75, dp(24)
     * gives 66 pixels and dp(1.5f) gives 4.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * A border colour of 0 means no outline. Any other colour draws a 1.5dp stroke, so callers
     * pass 0 for plain fills.
     */
    private GradientDrawable redondo(int relleno, float radioDp, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(relleno); g.setCornerRadius(dp(radioDp));
        if (borde != 0) g.setStroke(dp(1.5f), borde);
        return g;
    }

    private static JSONObject jsonOf(String... pares) {
        JSONObject j = new JSONObject();
        // Keys and values are taken in pairs and stored as strings. An odd final key with no value
        // is skipped. Example: jsonOf("c", "x") gives {"c":"x"}, and jsonOf("a", "1", "b") gives
        // {"a":"1"}.
        try { for (int i = 0; i + 1 < pares.length; i += 2) j.put(pares[i], pares[i + 1]); } catch (Exception e) { }
        return j;
    }
}

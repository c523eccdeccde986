/*
 * Shows a full-screen, three-step tutorial dialog for connecting an OBD adapter, and stores in
 * Prefs that it has been seen. mostrar builds the whole layout once and keeps the views in fields.
 * ir then clamps the step and refreshes the texts, buttons, progress dots and the Dibujo view from
 * that one index. Dibujo redraws itself about every 33 ms while shown, picking one of three
 * looping animations by step and timing each loop from when the step was set. Skip and the last
 * button both end in terminar, while cancelling only saves the flag.
 */
package com.drasator.cmobd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Ayudante gráfico para conectar y emparejar el adaptador OBD con el móvil.
 * <p>
 * Es un tutorial en tres pasos, ilustrado con pictogramas dibujados con la
 * API 2D de Android, sin imágenes externas. Cada paso es una vista con dibujo
 * en bucle.
 */
final class Ayudante {

    /**
     * TITULOS and TEXTOS are indexed by paso, which ir keeps in 0..2, so both arrays need exactly
     * three entries to match the hard-coded 3 in ir and in the dots loop.
     */
    private static final String[] TITULOS = {
            "Conecta el adaptador en el coche",
            "Empareja el adaptador con el móvil",
            "Busca el adaptador en la app"
    };
    private static final String[] TEXTOS = {
            "Busca el enchufe OBD: suele estar debajo del volante, cerca de los pedales. " +
                    "Mete el adaptador hasta el fondo y da el contacto. Se encenderá su luz.",
            "Abre los ajustes de Bluetooth del móvil y busca el adaptador (OBDII, OBD, Vgate, V-LINK…). " +
                    "Si pide un código, prueba 1234 o 0000. Si no aparece ahí, no pasa nada: algunos se buscan directamente desde la app.",
            "Pulsa «Buscar» y elige tu adaptador en la lista. La app lo recordará y la próxima vez se conectará sola."
    };

    private final Activity activity;
    /**
     * Read once in the constructor and used by dp for every size in the layout.
     */
    private final float density;
    /**
     * May be null; terminar checks it before running it.
     */
    private final Runnable alTerminar;

    /**
     * Stays null until mostrar runs, which is why terminar guards it; the view fields below are
     * also created only in mostrar, so ir must not run before it.
     */
    private Dialog dlg;
    private Dibujo dibujo;
    private TextView num;
    private TextView titulo;
    private TextView texto;
    private Button atras;
    private Button siguiente;
    private Button extra;
    private final View[] puntos = new View[3];

    /**
     * Always kept in 0..2 by the clamp in ir.
     */
    private int paso = 0;

    public Ayudante(Activity activity, Runnable alTerminar) {
        this.activity = activity;
        this.alTerminar = alTerminar;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /** Devuelve si el tutorial ya se marcó como visto (o se saltó). */
    public static boolean visto(Activity a) {
        // Only a stored 1 counts as seen; terminar and the cancel listener are what write that 1.
        return Prefs.num(a, "ayudante_visto", 0) == 1;
    }

    /** Marca el tutorial como visto para no volver a mostrarlo. */
    private void terminar() {
        // The flag is written before dismissing and before the callback, so the callback already
        // sees the tutorial as seen.
        Prefs.ponNum(activity, "ayudante_visto", 1);
        if (dlg != null) dlg.dismiss();
        if (alTerminar != null) alTerminar.run();
    }

    // ---- Construcción de la interfaz ------------------------------------------------

    public void mostrar() {
        dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout raiz = new LinearLayout(activity);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xff0c0e11);
        raiz.setPadding(dp(20), dp(18), dp(20), dp(18));

        // Cabecera: contador + Saltar.
        LinearLayout cabecera = new LinearLayout(activity);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        num = new TextView(activity);
        num.setTextColor(ACENTO);
        num.setTextSize(13);
        num.setTypeface(Typeface.DEFAULT_BOLD);
        num.setLetterSpacing(0.1f);
        // Zero width with weight 1 lets the counter take the free space, pushing Saltar to the
        // right edge.
        cabecera.addView(num, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView saltar = new TextView(activity);
        saltar.setText("Saltar");
        saltar.setTextColor(GRIS);
        saltar.setTextSize(15);
        saltar.setPadding(dp(12), dp(8), dp(4), dp(8));
        // Skipping follows the same path as finishing the last step, so the callback also runs.
        saltar.setOnClickListener(v -> terminar());
        cabecera.addView(saltar);
        raiz.addView(cabecera);

        // Dibujo animado (recibe el peso elástico).
        dibujo = new Dibujo(activity);
        // Height 0 with weight 1 gives the drawing all vertical space left after the fixed rows.
        raiz.addView(dibujo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Puntos de progreso.
        LinearLayout puntosFila = new LinearLayout(activity);
        puntosFila.setGravity(Gravity.CENTER);
        // One dot per step; ir colours them, so they start with no background here.
        for (int i = 0; i < 3; i++) {
            puntos[i] = new View(activity);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.setMargins(dp(4), dp(10), dp(4), dp(14));
            puntosFila.addView(puntos[i], lp);
        }
        raiz.addView(puntosFila);

        // Título y texto.
        titulo = new TextView(activity);
        titulo.setTextColor(BLANCO);
        titulo.setTextSize(22);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        raiz.addView(titulo);

        texto = new TextView(activity);
        texto.setTextColor(GRIS);
        texto.setTextSize(16);
        texto.setLineSpacing(0, 1.15f);
        texto.setPadding(0, dp(8), 0, dp(16));
        raiz.addView(texto);

        // Acción extra (abrir el Bluetooth), solo en el paso 2.
        extra = boton("", false);
        extra.setOnClickListener(v -> {
            // If no activity handles the Bluetooth settings intent, startActivity throws; the
            // exception is swallowed and the button simply does nothing.
            try {
                activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (Exception ignorada) {
            }
        });
        raiz.addView(extra, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Atrás / Siguiente.
        LinearLayout nav = new LinearLayout(activity);
        nav.setPadding(0, dp(10), 0, 0);
        atras = boton("Atrás", false);
        // At step 0 this asks for -1, which ir clamps back to 0, although the button is hidden
        // there anyway.
        atras.setOnClickListener(v -> ir(paso - 1));
        siguiente = boton("Siguiente", true);
        siguiente.setOnClickListener(v -> {
            // On the last step the button finishes the tutorial instead of advancing.
            if (paso < 2) ir(paso + 1);
            else terminar();
        });
        LinearLayout.LayoutParams lp1 =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // With weights 1 and 1.4, Siguiente takes about 1.4/2.4, roughly 58%, of the row when
        // Atrás is visible, and the whole row when Atrás is GONE on step 0.
        lp1.setMarginEnd(dp(10));
        nav.addView(atras, lp1);
        LinearLayout.LayoutParams lp2 =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        nav.addView(siguiente, lp2);
        raiz.addView(nav);

        dlg.setContentView(raiz);
        dlg.setCancelable(true);
        // Cancelling by back only saves the flag: unlike terminar it does not run alTerminar.
        dlg.setOnCancelListener(d -> Prefs.ponNum(activity, "ayudante_visto", 1));
        // The first step is filled in before show so the dialog never appears with empty texts.
        ir(0);
        dlg.show();
    }

    private void ir(int p) {
        // Clamping means ir(3) shows step 2 and ir(-1) shows step 0.
        paso = Math.max(0, Math.min(2, p));
        num.setText("PASO " + (paso + 1) + " DE 3");
        titulo.setText(TITULOS[paso]);
        texto.setText(TEXTOS[paso]);
        atras.setVisibility(paso == 0 ? View.GONE : View.VISIBLE);
        siguiente.setText(paso == 2 ? "Buscar el adaptador" : "Hecho, siguiente");
        extra.setVisibility(paso == 1 ? View.VISIBLE : View.GONE);
        // The label is set again on every step change even though it never varies.
        extra.setText("Abrir el Bluetooth del móvil");
        for (int i = 0; i < 3; i++) {
            // The current step's dot gets ACENTO, the others GRIS_RAMA.
            puntos[i].setBackground(Hoja.redondo(activity,
                    i == paso ? ACENTO : GRIS_RAMA, 4));
        }
        // Also restarts the drawing's animation clock so the new step begins at the start of its
        // loop.
        dibujo.paso(paso);
    }

    // ---- Pequeñas utilidades de UI --------------------------------------------------

    private int dp(float v) {
        // With density 2.75, dp(20) gives round(55) = 55 and dp(18) gives round(49.5) = 50.
        return Math.round(v * density);
    }

    private Button boton(String t, boolean primario) {
        Button b = new Button(activity);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primario ? 0xffffffff : BLANCO);
        b.setBackground(Hoja.redondo(activity, primario ? ACENTO : Hoja.SECUNDARIO, 14));
        b.setMinHeight(dp(52));
        // Removing the state list animator drops the default raise-on-press elevation effect of
        // Button.
        b.setStateListAnimator(null);
        return b;
    }

    // ---- Color -----------------------------------------------------------------------

    private static final int BLANCO = 0xffeef1f4;
    private static final int GRIS = 0xff9aa3ad;
    private static final int GRIS_OSCURO = 0xff1b1f26;
    private static final int GRIS_RAMA = 0xff3a3f47;

    /**
     * flecha and buscar hard-code the same RGB 0xf32d21 with a computed alpha, so changing ACENTO
     * alone leaves those drawings in the old colour.
     */
    private static final int ACENTO = 0xfff32d21;

    private static final int VERDE = 0xff22c55e;

    /**
     * Vista con el dibujo animado. Se vuelve a dibujar cada 33 ms con
     * {@code postInvalidateDelayed} mientras esté visible. El tiempo avanza
     * con la hora real, así la animación es fluida.
     */
    public static final class Dibujo extends android.view.View {

        /**
         * Both paints are shared by every drawing method; methods that switch pincel to STROKE set
         * it back to FILL before returning, which the following fills rely on.
         */
        private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path ruta = new Path();

        private int paso;
        /**
         * Start of the current step's animation; onDraw measures elapsed time from here.
         */
        private long desde = System.currentTimeMillis();

        public Dibujo(Context c) {
            super(c);
            texto.setTextAlign(Paint.Align.CENTER);
            texto.setTypeface(Typeface.DEFAULT_BOLD);
        }

        public void paso(int p) {
            this.paso = p;
            desde = System.currentTimeMillis();
            // invalidate restarts the frame loop even if it had stopped.
            invalidate();
        }

        @Override
        public void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Before layout the size is zero; returning here also skips scheduling a frame, and
            // the draw after layout starts the loop again.
            if (w == 0 || h == 0) return;
            // Pictograms are designed in a 360-unit box; w=1080, h=900 gives min(1080, 1170)/360 =
            // 3, and a tall 720×1600 view gives min(720, 2080)/360 = 2.
            float s = Math.min(w, h * 1.3f) / 360f;
            float cx = w / 2f, cy = h / 2f;
            // Elapsed milliseconds since the step began; each animation takes it modulo its own
            // cycle length.
            long t = System.currentTimeMillis() - desde;
            if (paso == 0) enchufar(c, cx, cy, s, t);
            else if (paso == 1) emparejar(c, cx, cy, s, t);
            else buscar(c, cx, cy, s, t);
            // Reprogramar el siguiente fotograma solo si la vista sigue montada.
            if (isShown()) postInvalidateDelayed(33);
        }

        // ---- 1. Enchufar ---------------------------------------------------

        /** Un adaptador OBD sube hasta el enchufe del salpicadero. */
        private void enchufar(Canvas c, float cx, float cy, float s, long t) {
            // Phase in a 4-second cycle, from 0 up to just under 1.
            float u = (float) (t % 4000) / 4000f;

            // Volante (arco grande).
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(GRIS_OSCURO);
            rect.set(cx - 170 * s, cy - 140 * s, cx + 170 * s, cy - 40 * s);
            c.drawRoundRect(rect, 18 * s, 18 * s, pincel);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(10 * s);
            pincel.setColor(GRIS_RAMA);
            rect.set(cx - 95 * s, cy - 200 * s, cx + 95 * s, cy - 10 * s);
            c.drawArc(rect, 20, 140, false, pincel);
            pincel.setStyle(Paint.Style.FILL);
            texto.setTextSize(11 * s);
            texto.setColor(0xff6b7280);
            c.drawText("DEBAJO DEL VOLANTE", cx, cy - 120 * s, texto);

            // Salpicadero.
            float tx = cy - 20 * s;
            ruta.reset();
            ruta.moveTo(cx - 52 * s, tx - 22 * s);
            ruta.lineTo(cx + 52 * s, tx - 22 * s);
            ruta.lineTo(cx + 44 * s, tx + 22 * s);
            ruta.lineTo(cx - 44 * s, tx + 22 * s);
            ruta.close();
            pincel.setColor(0xff2a3039);
            c.drawPath(ruta, pincel);
            pincel.setColor(0xff0c0e11);
            // Two rows of eight holes, 10*s apart, spanning cx-35*s to cx+35*s.
            for (int fila = 0; fila < 2; fila++)
                for (int col = 0; col < 8; col++)
                    c.drawCircle(cx - 35 * s + col * 10 * s, tx - 8 * s + fila * 16 * s, 2.6f * s, pincel);

            // Conector OBD que sube.
            float caida = suave(u / 0.45f);
            float cajaY = cy + 150 * s - caida * 128 * s;
            pincel.setColor(GRIS_RAMA);
            rect.set(cx - 46 * s, cajaY, cx + 46 * s, cajaY + 92 * s);
            c.drawRoundRect(rect, 12 * s, 12 * s, pincel);
            pincel.setColor(0xff22262d);
            rect.set(cx - 40 * s, cajaY - 12 * s, cx + 40 * s, cajaY + 4 * s);
            c.drawRoundRect(rect, 4 * s, 4 * s, pincel);
            texto.setTextSize(13 * s);
            texto.setColor(0xffc4c9d1);
            c.drawText("OBD", cx, cajaY + 52 * s, texto);

            // LED: apagado hasta conectar; después parpadea.
            boolean conectado = u > 0.47f;
            // Blinking uses t, not u, toggling every 350 ms.
            boolean encendido = conectado && ((t / 350) % 2 == 0);
            pincel.setColor(encendido ? VERDE : GRIS_OSCURO);
            float ledX = cx + 28 * s, ledY = cajaY + 18 * s;
            c.drawCircle(ledX, ledY, 5 * s, pincel);

            if (!conectado) {
                // The arrow below the connector fades as it rises, reaching alpha 0 when caida is
                // 1.
                flecha(c, cx, cajaY + 110 * s, s, true, 1f - caida);
            } else {
                texto.setTextSize(13 * s);
                texto.setColor(VERDE);
                c.drawText("¡Conectado! Da el contacto", cx, cy + 135 * s, texto);
            }
        }

        /** Una flecha pequeña apuntando arriba o abajo, con transparencia. */
        private void flecha(Canvas c, float cx, float cy, float s, boolean arriba, float alfa) {
            // Negative alpha is clamped to 0; values above 1 would not fit the alpha byte, but
            // callers pass 1-caida, which stays in 0..1. alfa 0.5 gives 127<<24 OR'd with the RGB,
            // since shift binds tighter than OR.
            pincel.setColor((int) (Math.max(0f, alfa) * 255) << 24 | 0xf32d21);
            ruta.reset();
            // d flips which side the tip is on: with arriba true the tip sits 14*s above cy.
            float d = arriba ? -1f : 1f;
            ruta.moveTo(cx, cy + d * 14 * s);
            ruta.lineTo(cx - 14 * s, cy);
            ruta.lineTo(cx + 14 * s, cy);
            ruta.close();
            c.drawPath(ruta, pincel);
        }

        // ---- 2. Emparejar --------------------------------------------------

        /** El móvil y el adaptador comparten un código y quedan emparejados. */
        private void emparejar(Canvas c, float cx, float cy, float s, long t) {
            // 3.6-second cycle: "Buscando…" until u=0.40 (1.44 s), the code until 0.75 (2.7 s),
            // then paired; the Bluetooth circle turns green at the same 0.75.
            float u = (float) (t % 3600) / 3600f;

            float movX = cx - 95 * s, oboX = cx + 105 * s;

            // Teléfono.
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(0xff2a3039);
            rect.set(movX - 48 * s, cy - 90 * s, movX + 48 * s, cy + 90 * s);
            c.drawRoundRect(rect, 14 * s, 14 * s, pincel);
            pincel.setColor(0xff12151a);
            rect.set(movX - 40 * s, cy - 76 * s, movX + 40 * s, cy + 76 * s);
            c.drawRoundRect(rect, 8 * s, 8 * s, pincel);
            dibujarBt(c, movX, cy - 22 * s, s * 1.1f, u < 0.75f ? 0xff3b82f6 : VERDE);
            texto.setTextSize(11 * s);
            texto.setColor(GRIS);
            c.drawText(u < 0.40f ? "Buscando…" : u < 0.75f ? "Código: 1234" : "Emparejado",
                    movX, cy + 40 * s, texto);

            // Adaptador.
            pincel.setColor(GRIS_RAMA);
            rect.set(oboX - 34 * s, cy - 44 * s, oboX + 34 * s, cy + 44 * s);
            c.drawRoundRect(rect, 10 * s, 10 * s, pincel);
            texto.setTextSize(12 * s);
            texto.setColor(0xffc4c9d1);
            c.drawText("OBD", oboX, cy + 5 * s, texto);
            // The adapter LED toggles every 300 ms regardless of phase.
            boolean led = ((t / 300) % 2 == 0);
            pincel.setColor(led ? 0xff3b82f6 : GRIS_OSCURO);
            c.drawCircle(oboX + 20 * s, cy - 30 * s, 4.5f * s, pincel);

            // Ondas / handshake.
            if (u < 0.75f) {
                pincel.setStyle(Paint.Style.STROKE);
                pincel.setStrokeWidth(3 * s);
                pincel.setStrokeCap(Paint.Cap.ROUND);
                for (int i = 0; i < 3; i++) {
                    // Three waves offset by a third of a cycle, each repeating every second;
                    // radius grows from 20*s to 130*s while alpha fades from 0xc0 to 0. At ondaU
                    // 0.5 the radius is 75*s and alpha 0x60.
                    float ondaU = ((t / 1000f + i / 3f) % 1f);
                    float r = (20 + ondaU * 110) * s;
                    pincel.setColor((int) ((1f - ondaU) * 0xc0) << 24 | 0x3b82f6);
                    // Arcs are centred 50*s right of the phone and span -30 to +30 degrees, so
                    // they open towards the adapter.
                    rect.set(movX + 50 * s - r, cy - r, movX + 50 * s + r, cy + r);
                    c.drawArc(rect, -30, 60, false, pincel);
                }
                pincel.setStyle(Paint.Style.FILL);
            } else {
                float apX = (movX + oboX) / 2 + 10 * s;
                // The green disc grows from nothing to full size between u=0.75 and 0.85 (0.36 s),
                // and the tick is drawn only once it passes 0.9.
                float apU = suave((u - 0.75f) / 0.10f);
                pincel.setColor(VERDE);
                c.drawCircle(apX, cy, 24 * s * apU, pincel);
                pincel.setStyle(Paint.Style.STROKE);
                pincel.setStrokeWidth(5 * s);
                pincel.setColor(0xffffffff);
                pincel.setStrokeCap(Paint.Cap.ROUND);
                if (apU > 0.9f) {
                    ruta.reset();
                    ruta.moveTo(apX - 10 * s, cy);
                    ruta.lineTo(apX - 3 * s, cy + 8 * s);
                    ruta.lineTo(apX + 11 * s, cy - 8 * s);
                    c.drawPath(ruta, pincel);
                }
                pincel.setStyle(Paint.Style.FILL);
            }
        }

        /** Símbolo de Bluetooth (B) con dos triángulos apilados. */
        private void dibujarBt(Canvas c, float cx, float cy, float s, int fondo) {
            pincel.setColor(fondo);
            pincel.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, 26 * s, pincel);
            pincel.setColor(0xffffffff);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(3.2f * s);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setStrokeJoin(Paint.Join.ROUND);
            ruta.reset();
            // The six points trace the zigzag of the Bluetooth rune from the lower-left diagonal
            // upward.
            ruta.moveTo(cx - 9 * s, cy - 8 * s);
            ruta.lineTo(cx + 9 * s, cy + 8 * s);
            ruta.lineTo(cx, cy + 16 * s);
            ruta.lineTo(cx, cy - 16 * s);
            ruta.lineTo(cx + 9 * s, cy - 8 * s);
            ruta.lineTo(cx - 9 * s, cy + 8 * s);
            c.drawPath(ruta, pincel);
            pincel.setStyle(Paint.Style.FILL);
        }

        // ---- 3. Buscar en la app -------------------------------------------

        /** Lista de dispositivos con el adaptador señalado. */
        private void buscar(Canvas c, float cx, float cy, float s, long t) {
            // 3-second cycle; the first half moves the finger, the second half shows selection and
            // ripple.
            float u = (float) (t % 3000) / 3000f;
            pincel.setStyle(Paint.Style.FILL);

            // Diálogo.
            pincel.setColor(Hoja.FONDO);
            rect.set(cx - 140 * s, cy - 110 * s, cx + 140 * s, cy + 110 * s);
            c.drawRoundRect(rect, 16 * s, 16 * s, pincel);

            // Only index 1 is the adapter row: it gets the bright text and, after u=0.5, the
            // selected background.
            String[] nombres = {"Auriculares", "★ OBDII", "Altavoz"};
            for (int i = 0; i < 3; i++) {
                float fy = cy - 70 * s + i * 52 * s;
                boolean obd = i == 1;
                boolean seleccion = obd && u > 0.50f;
                pincel.setColor(seleccion ? 0xff341614 : 0xff22262d);
                rect.set(cx - 124 * s, fy - 20 * s, cx + 124 * s, fy + 20 * s);
                c.drawRoundRect(rect, 10 * s, 10 * s, pincel);
                // texto is shared, and the other drawings expect CENTER alignment, so each row
                // sets LEFT and then restores CENTER.
                texto.setTextAlign(Paint.Align.LEFT);
                texto.setTextSize(14 * s);
                texto.setColor(obd ? BLANCO : 0xff6b7280);
                c.drawText(nombres[i], cx - 108 * s, fy + 5 * s, texto);
                texto.setTextAlign(Paint.Align.CENTER);
            }

            // Dedo tocando la fila del adaptador.
            float tap = suave(u / 0.50f);
            float dx = cx + 60 * s, dy = cy + 120 * s - tap * 138 * s;
            pincel.setColor(0xcceef1f4);
            c.drawCircle(dx, dy, 14 * s, pincel);
            if (u > 0.5f) {
                // Ripple alpha falls from 0x90 at u=0.5 to 0 at u=1 while the radius grows by up
                // to 25*s; at u=0.75 alpha is 0x48 and radius 14*s+12.5*s.
                pincel.setColor((int) ((1f - (u - 0.5f) * 2f) * 0x90) << 24 | 0xf32d21);
                c.drawCircle(dx, dy, 14 * s + (u - 0.5f) * 50 * s, pincel);
            }
        }

        /** Curva suave 0→1 (smoothstep) para que no rebote. */
        private static float suave(float x) {
            // Input is clamped to 0..1 first, so callers may pass ratios outside the range; x=0.5
            // gives 0.5 and x=0.25 gives 0.0625×2.5 = 0.15625.
            float v = Math.max(0f, Math.min(1f, x));
            return v * v * (3f - 2f * v);
        }
    }
}

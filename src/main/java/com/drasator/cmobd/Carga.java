/*
 * Shows a full-screen loading overlay: a dark veil, a pulsing logo, a row of ten bars that light
 * up in a wave, an upper-cased title and an optional one-line detail. Callers get the single
 * instance with en(), then call mostrar() and quitar(). The animation time comes from the clock
 * relative to desde, and each onDraw schedules the next one while the view is shown. Logo, bars,
 * texts and the optional button are stacked as one block centred vertically, and onDraw and
 * onLayout both derive its heights from altoTextos() and altoBoton(), so both must keep the same
 * sizes.
 */
package com.drasator.cmobd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Indicador de carga centrado sobre un velo oscuro.
 *
 * <ul>
 *   <li>El logo ({@code R.drawable.logo_cm}) arriba, latiendo despacio.</li>
 *   <li>Debajo, una fila de diez barras que se encienden en ola, una tras otra,
 *       y vuelven a apagarse.</li>
 *   <li>Un título en mayúsculas y, si lo hay, un detalle recortado al ancho.</li>
 * </ul>
 *
 * <p>Todo se dibuja en un único {@code onDraw} que avanza por {@code postInvalidateDelayed}.
 * Cuando se oculta deja de invalidar. El botón, si lo hay, se cuelga como hijo y
 * {@code onLayout} lo centra bajo el texto.
 */
final class Carga extends FrameLayout {

    private static final Paint.Align CENTRO = Paint.Align.CENTER;

    /** El velo que tapa la pantalla. */
    private static final int FONDO = 0xED0C0E11;
    /** Color de una barra apagada. */
    private static final int APAGADA = 0xFF2A3039;

    /** Color encendido de cada una de las diez barras: verde, amarillo y rojo. */
    private static final int[] COLOR = {
            0xFF22C55E, 0xFF22C55E, 0xFF22C55E, 0xFF22C55E, 0xFF22C55E,
            0xFFFACC15, 0xFFFACC15, 0xFFFACC15,
            0xFFEF4444, 0xFFEF4444,
    };

    private static final Typeface NEGRITA = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    /* --- Pinceles y estado ---------------------------------------------------- */

    private final Paint paintBars = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLogo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final RectF rect = new RectF();
    /**
     * Pixels per dp, read once, multiplies every measurement in dp below.
     */
    private final float density;
    /** El logo; si no se puede cargar, se dibuja sin él. */
    private Bitmap logo;

    private String titulo = "";
    private String detalle = "";
    /**
     * Clock time of the latest show from hidden; the logo and bar phases are measured from it, so
     * each new show starts with all bars off.
     */
    private long desde;

    /**
     * Optional child placed under the texts by onLayout; it is the only child this view adds.
     */
    private Button boton;

    /* --- Construcción --------------------------------------------------------- */

    private Carga(Context context) {
        super(context);
        // Converting dp to pixels needs this factor, which stays fixed for the view's lifetime.
        density = context.getResources().getDisplayMetrics().density;

        try {
            // Any failure leaves logo null, and every size and draw step below treats null as a
            // logo of zero height.
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_cm);
        } catch (Throwable ignored) {
            // sin logo se ven las barras a palo seco: peor, pero no se cae nadie por esto
        }

        paintText.setTextAlign(CENTRO);
        // A clickable view consumes touches, so while visible the veil stops taps from reaching
        // the views it covers.
        setClickable(true);
        setWillNotDraw(false);      // un view que solo sale por onDraw se salta el dibujado sin esto
        // Starts hidden, so adding it in en() covers nothing until mostrar() is called.
        setVisibility(GONE);
    }

    /** Devuelve la Carga ya colgada del contenido de la actividad, o la crea. */
    public static Carga en(Activity activity) {
        // Attaches to the activity's content root, so the veil covers the whole layout but not the
        // system bars.
        return en((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /** Devuelve la Carga hija de {@code contenedor}, o la crea y la añade a pantalla completa. */
    public static Carga en(ViewGroup contenedor) {
        // Reuses an existing child so repeated calls on one container share a single overlay
        // instead of stacking several.
        for (int i = 0; i < contenedor.getChildCount(); i++)
            if (contenedor.getChildAt(i) instanceof Carga) return (Carga) contenedor.getChildAt(i);

        Carga carga = new Carga(contenedor.getContext());
        contenedor.addView(carga, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The elevation is in pixels and keeps the veil drawn above siblings with lower elevation,
        // which bringToFront() alone does not ensure.
        carga.setElevation(100);
        return carga;
    }

    /* --- API ------------------------------------------------------------------ */

    public void mostrar(String titulo, String detalle) {
        // A null title becomes empty; otherwise it is upper-cased with the Reloj.ES locale.
        this.titulo = titulo == null ? "" : titulo.toUpperCase(Reloj.ES);
        if (detalle == null) detalle = "";

        // The block height changes only when the detail appears or disappears, because an existing
        // detail line keeps its height whatever its text.
        boolean cambioAltura = this.detalle.isEmpty() != detalle.isEmpty();
        this.detalle = detalle;

        if (getVisibility() != VISIBLE) {
            desde = System.currentTimeMillis();
            setVisibility(VISIBLE);
            bringToFront();                 // por encima de los demás hijos
        } else if (!cambioAltura) {
            // Already visible with the same height, so only the text needs repainting and the
            // button keeps its place.
            invalidate();                   // el ciclo ya avanza solo, no reinicia nada
            return;
        }

        // The button's top depends on the block height, so it is laid out again whenever the
        // overlay is shown or the detail line appears or disappears.
        if (boton != null) requestLayout();
        invalidate();
    }

    /** Cuelga un botón bajo el texto. Pasar {@code null} lo quita. */
    public void boton(Button b) {
        if (b == boton) return;
        if (boton != null) removeView(boton);
        boton = b;
        if (b != null) {
            // A view can have only one parent, so addView would throw if the button were still
            // attached elsewhere.
            if (b.getParent() instanceof ViewGroup) ((ViewGroup) b.getParent()).removeView(b);
            addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    public void quitar() {
        if (getVisibility() == GONE) return;
        setVisibility(GONE);        // para de invalidarse solo; el siguiente mostrar() vuelve a empezar por el punto inicial
    }

    public boolean visible() {
        return getVisibility() == VISIBLE;
    }

    /* --- La maqueta ------------------------------------------------------------ */

    private float altoLogo() {
        // Height of the logo scaled to a width of LOGO_ANCHO dp while keeping its aspect ratio.
        return logo != null ? LOGO_ANCHO * density * logo.getHeight() / logo.getWidth() : 0;
    }
    /** Logo, hueco, barras, hueco, título y, si lo hay, detalle. */
    private float altoTextos() {
        // Adds the logo, a gap, the 8 dp bars, a gap and the title, plus the detail and 6 dp above
        // it when there is one; with no logo, no detail and density 2 this gives 34+16+34+27 = 111
        // px.
        return altoLogo() + GAP_LOGO * density
                + 8 * density + GAP_LOGO * density + SIZE_TITULO * density
                + (detalle.isEmpty() ? 0 : SIZE_DETALLE * density + 6 * density);
    }
    private float altoBoton() {
        // A 22 dp gap above the button plus its measured height; zero without a button.
        return boton != null ? 22 * density + boton.getMeasuredHeight() : 0;
    }

    @Override
    public void onLayout(boolean cambio, int izquierda, int arriba, int derecha, int abajo) {
        // FrameLayout first places the button at its default position, and the lines below then
        // move it.
        super.onLayout(cambio, izquierda, arriba, derecha, abajo);
        if (boton == null) return;

        int ancho = derecha - izquierda;
        // The button is at least 170 dp wide even if it measures narrower.
        int w = Math.max(boton.getMeasuredWidth(), Math.round(170 * density));
        int h = boton.getMeasuredHeight();
        // The block starts half of the leftover height down, and the button goes 22 dp below the
        // texts; with H = 1000, texts 111 and button 140 (density 2) this gives 374.5 + 111 + 44,
        // rounded to 530.
        int top = Math.round((abajo - arriba - altoTextos() - altoBoton()) / 2f + altoTextos() + 22 * density);
        boton.layout((ancho - w) / 2, top, (ancho + w) / 2, top + h);
    }

    /* --- Dibujado --------------------------------------------------------------- */

    @Override
    public void onDraw(Canvas canvas) {
        int W = getWidth(), H = getHeight();
        // Before the first layout there is no size to centre in, and returning here also skips the
        // next invalidation.
        if (W == 0 || H == 0) return;

        long t = System.currentTimeMillis() - desde;

        canvas.drawColor(FONDO);

        float anchoLogo = LOGO_ANCHO * density;
        float altoLogo = logo != null ? logo.getHeight() * anchoLogo / logo.getWidth() : 0;
        float barra = 12 * density, altoBarra = 8 * density, hueco = 4 * density, aire = GAP_LOGO * density;
        float tEscala = SIZE_TITULO * density;
        boolean conDetalle = !detalle.isEmpty();

        // Top of the block, using the same heights as onLayout so the texts and the button line
        // up.
        float y = (H - altoTextos() - altoBoton()) / 2;
        float tDetalle = SIZE_DETALLE * density;

        /* Logo: centrado arriba, latiendo despacio. */
        if (logo != null) {
            // Position within the 1800 ms beat from 0 to 1.
            float fase = t % CICLO_LOGO / (float) CICLO_LOGO;
            // Baja suave y vuelve: un coseno envuelto, que va de 0 a 1 y de vuelta a 0.
            float flote = (float) (1 - Math.cos(fase * 2 * Math.PI)) / 2;
            // Hasta un 4% más pequeño y un 40% más transparente en el punto más bajo.
            float escala = 1 - 0.04f * flote;
            float w = anchoLogo * escala, h = altoLogo * escala;
            // Centred on the unscaled slot, so the shrinking logo pulses in place and the bars
            // below do not move.
            float cy = y + altoLogo / 2;
            // At fase 0.5 (t = 900 ms) flote is 1, giving a scale of 0.96 and an alpha of 153.
            paintLogo.setAlpha(Math.round(255 * (1 - 0.4f * flote)));
            rect.set((W - w) / 2, cy - h / 2, (W + w) / 2, cy + h / 2);
            canvas.drawBitmap(logo, null, rect, paintLogo);
        }

        /* Diez barras en fila; cada una arranca 80 ms después de la anterior y en cada
         * ciclo de 1400 ms se enciende, se queda encendida un rato y se apaga. */
        y = y + (altoLogo + aire);
        // Ten 12 dp bars and nine 4 dp gaps take 156 dp; at density 2 on a 1080 px width the row
        // starts at x = 384.
        float x = (W - (10 * barra + 9 * hueco)) / 2;
        for (int k = 0; k < 10; k++) {
            long tk = t - k * 80L;
            float encendido;
            // Bars still waiting for their 80 ms delay stay dark, which creates the wave at the
            // start of a show.
            if (tk > 0) {
                // Rises during the first 35% of the cycle, stays lit until 60% and fades over the
                // last 40%; for example k = 0 at t = 100 gives fase 0.071, and suave(0.204) ≈
                // 0.11.
                float fase = tk % 1400L / 1400f;
                if (fase < 0.35f) {
                    encendido = suave(fase / 0.35f);
                } else if (fase <= 0.6f) {
                    encendido = 1;
                } else {
                    // At fase 0.8 the argument is 0.5, so the bar is halfway between off and lit.
                    encendido = suave(1 - (fase - 0.6f) / 0.4f);
                }
            } else {
                encendido = 0;
            }
            paintBars.setColor(mezcla(APAGADA, COLOR[k], encendido));
            rect.set(x, y, x + barra, y + altoBarra);
            canvas.drawRoundRect(rect, density * 2, density * 2, paintBars);
            x += barra + hueco;
        }

        /* Título y detalle. */
        y = y + (altoBarra + aire);

        paintText.setTypeface(NEGRITA);
        paintText.setTextSize(tEscala);
        paintText.setLetterSpacing(0.06f);
        paintText.setColor(0xFFCFD5DC);
        // 0.8 times the text size is used as the ascent, so the title's baseline sits inside its
        // slot.
        canvas.drawText(titulo, W / 2f, tEscala * .8f + y, paintText);
        if (conDetalle) {
            paintText.setTypeface(Typeface.DEFAULT);
            paintText.setTextSize(tDetalle);
            paintText.setLetterSpacing(0);
            paintText.setColor(0xFF8A939D);
            String pie = detalle;
            float maxAncho = W - density * 32;
            if (paintText.measureText(pie) > maxAncho) {
                // Room for the ellipsis is reserved before finding how many characters fit, and
                // Math.max keeps the cut from going negative.
                int corte = paintText.breakText(pie, true, maxAncho - paintText.measureText("\u2026"), null);
                pie = pie.substring(0, Math.max(0, corte)) + "\u2026";
            }
            // The detail's baseline is 6 dp below the title's slot, matching the extra height that
            // altoTextos() adds.
            canvas.drawText(pie, W / 2f, y + tEscala + density * 6 + tDetalle * .8f, paintText);
        }
        // Gives about 30 frames per second; once hidden or detached, isShown() is false and the
        // loop stops until mostrar() invalidates again.
        if (isShown()) postInvalidateDelayed(33);
    }

    /* --- Medidas (en dp) --------------------------------------------------------- */

    private static final float
            SIZE_TITULO = 13.5f,
            SIZE_DETALLE = 12;

    /** Ancho del logo y hueco entre logo, barras y título. */
    private static final float LOGO_ANCHO = 150f, GAP_LOGO = 17f;
    /** Duración de un latido del logo, en ms. */
    private static final long CICLO_LOGO = 1800;

    /* --- Pintura e interpolación ---------------------------------------------- */

    /** Mezcla lineal de dos colores RGB según {@code k}; el resultado es opaco. */
    private static int mezcla(int a, int b, float k) {
        // The alpha of both inputs is ignored; each channel is interpolated separately, so one
        // going from 40 to 240 at k = 0.25 gives 90.
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int r = Math.round(ar + ((b >> 16 & 0xFF) - ar) * k) << 16;
        int g = Math.round(ag + ((b >> 8 & 0xFF) - ag) * k) << 8;
        int bl = Math.round(ab + ((b & 0xFF) - ab) * k);
        return 0xFF000000 | r | g | bl;
    }

    /** Curva smoothstep: suaviza un tramo 0→1 sin escalonar. */
    private static float suave(float x) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends; callers pass only
        // values in 0..1.
        return x * x * (3 - 2 * x);
    }
}

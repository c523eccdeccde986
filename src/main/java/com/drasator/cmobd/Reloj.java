/*
 * Draws one reading as a custom gauge View. poner picks a PID and clears the data, valor feeds
 * readings, and both invalidate so onDraw repaints. onDraw takes min, max and the warning
 * threshold from escala and maps values onto a 240° arc that starts at Canvas angle 150°
 * (clockwise from 3 o'clock). On that arc it draws the background arc, the red zone, the ticks,
 * the value arc with its needle, a peak dot and text labels. The peak survives across readings
 * until poner resets it, and formato gives the comma-decimal labels.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * Dial analógico (arco de 240°) con aguja, marcas y caja con esquinas
 * redondeadas. La escala viene de Pids.rango; desde el umbral el arco va en rojo.
 */
class Reloj extends View {
    // Paleta base.
    static final int NEGRO = 0xFF101216, TEXTO = 0xFFEEF0F2, GRIS = 0xFF2A2E35, SUAVE = 0xFF8A9099;
    static final int ROJO = 0xFFF32D21;

    static final Locale ES = Locale.forLanguageTag("es");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Shows PID 12 until poner is called; a null valor means no reading and is drawn as a dash.
     */
    int pid = 12;
    Double valor;
    double pico = Double.NaN;      // máximo registrado en este dial

    public Reloj(Context ctx) { super(ctx); }

    /** Elige el PID del dial y borra los datos cargados. */
    public void poner(int pid) {
        this.pid = pid;
        this.valor = null;
        this.pico = Double.NaN;
        invalidate();
    }

    public void valor(Double v) {
        this.valor = v;
        // Null readings leave the peak as it is. The explicit isNaN check is needed because v >
        // NaN is always false.
        if (v != null && (Double.isNaN(pico) || v > pico)) pico = v;
        invalidate();
    }

    /** Escala del dial. Con rango vacío se ajusta al pico registrado. */
    private double[] escala() {
        double[] r = Pids.rango(pid);
        // If the range is empty (max <= min), the scale runs from 0 to 125% of the peak, at least
        // 1, or to 100 when there is no peak, with warn at 999. For example, a peak of 80 gives
        // max 100; a peak above 799.2 gives max above 999, so the red zone appears.
        if (r[1] <= r[0]) return new double[] {0, Double.isNaN(pico) ? 100 : Math.max(1, pico * 1.25), 999};
        return r;
    }

    /**
     * Converts dp to pixels; at density 2, dp(16) is 32 px.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override public void onDraw(Canvas canvas) {
        float w = getWidth(), alto = getHeight();
        // lado is the gauge side, limited by the width or 1.05× the height, less a 16 dp margin.
        // The centre sits at 54% of the height because the arc is open at the bottom.
        float lado = Math.min(w, alto * 1.05f) - dp(16);
        float cx = w / 2f, cy = alto * 0.54f;

        // Caja de fondo redondeada.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NEGRO);
        rect.set(dp(3), dp(3), w - dp(3), alto - dp(3));
        canvas.drawRoundRect(rect, dp(14), dp(14), paint);

        double[] esc = escala();
        double min = esc[0], max = esc[1], warn = esc[2];

        // Arco de fondo.
        float grosor = lado * 0.07f;
        // The radius is inset by the stroke width, so the thick stroke stays inside lado.
        float rad = lado / 2f - grosor;
        rect.set(cx - rad, cy - rad, cx + rad, cy + rad);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(grosor);
        paint.setColor(GRIS);
        // A sweep from 150° to 390° goes from lower left, over the top, to lower right, leaving a
        // 120° gap at the bottom.
        canvas.drawArc(rect, 150, 240, false, paint);

        // Zona "fuera del recomendado" de fondo (todo PID con warn < max).
        if (warn < max) {
            // Example: min 0, max 8000 and warn 6000 give 180°, so the red zone covers the last
            // 60°, from 330° to 390°.
            float desdeZona = (float) ((warn - min) / (max - min)) * 240f;
            paint.setColor(0x66F32D21);  // rojo/40%
            canvas.drawArc(rect, 150 + desdeZona, 240 - desdeZona, false, paint);
        }

        // Marcas de escala (11 marcas).
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(SUAVE);
        // Eleven ticks, one every 24°; ticks 0, 5 and 10 reach further inward (1.9 versus 1.4
        // stroke widths).
        for (int i = 0; i <= 10; i++) {
            double a = Math.toRadians(150 + i * 240f / 10);
            float r1 = rad - grosor * 0.9f;
            float r2 = rad - grosor * (i % 5 == 0 ? 1.9f : 1.4f);
            canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, paint);
        }

        // Arco de valor: rojo desde el umbral, naranja por debajo.
        if (valor != null) {
            // The fraction is clamped to [0,1], so out-of-range readings pin to the ends, while
            // the colour still compares the raw value with warn. Example: 3000 on a 0–8000 scale
            // gives 0.375, a 90° sweep, and a needle at 240°.
            float frac = (float) Math.max(0, Math.min(1, (valor - min) / (max - min)));
            paint.setStrokeWidth(grosor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(valor >= warn ? ROJO : 0xFFFF6A3D);
            // A sweep of at least 1° with a round cap still shows a dot at the minimum value.
            canvas.drawArc(rect, 150, Math.max(1, frac * 240f), false, paint);

            // Aguja.
            double a = Math.toRadians(150 + frac * 240f);
            paint.setStrokeWidth(dp(3));
            paint.setColor(TEXTO);
            // The needle runs from 25% of the radius to the inner edge of the arc stroke.
            canvas.drawLine(cx + (float) Math.cos(a) * rad * 0.25f, cy + (float) Math.sin(a) * rad * 0.25f,
                    cx + (float) Math.cos(a) * (rad - grosor), cy + (float) Math.sin(a) * (rad - grosor), paint);
        }

        // Marca del pico registrado.
        if (!Double.isNaN(pico)) {
            // Clamped like the value, and placed just outside the arc at rad + 0.75 stroke widths.
            float fracPico = (float) Math.max(0, Math.min(1, (pico - min) / (max - min)));
            double a = Math.toRadians(150 + fracPico * 240f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ROJO);
            canvas.drawCircle(cx + (float) Math.cos(a) * (rad + grosor * 0.75f),
                    cy + (float) Math.sin(a) * (rad + grosor * 0.75f), dp(3), paint);
        }

        // Valor grande + unidad.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(TEXTO);
        paint.setTextSize(lado * 0.20f);
        canvas.drawText(valor == null ? "—" : formato(valor), cx, cy + grosor, paint);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(lado * 0.075f);
        paint.setColor(SUAVE);
        canvas.drawText(Pids.unidad(pid), cx, cy + lado * 0.17f, paint);

        // Nombre del PID y mínimo/máximo de la escala.
        paint.setColor(TEXTO);
        paint.setTextSize(lado * 0.075f);
        canvas.drawText(corto(Pids.nombre(pid)), cx, alto - dp(12), paint);
        paint.setTextSize(lado * 0.06f);
        paint.setColor(SUAVE);
        paint.setTextAlign(Paint.Align.LEFT);
        // The min and max labels sit near the two ends of the arc, at 0.85 and 0.78 of the radius.
        canvas.drawText(formato(min), cx - rad * 0.85f, cy + rad * 0.78f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formato(max), cx + rad * 0.85f, cy + rad * 0.78f, paint);
    }

    /** Nombre del dial acortado si es muy largo. */
    private static String corto(String nombre) {
        // Gives 23 characters plus the ellipsis, so names of exactly 24 characters are kept whole.
        return nombre.length() > 24 ? nombre.substring(0, 23) + "…" : nombre;
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        // The height is always 92% of the given width; the height spec is ignored.
        setMeasuredDimension(w, (int) (w * 0.92f));
    }

    /** Sin notación científica y con coma decimal: 2500 y luego 12,50. */
    public static String formato(double v) {
        double a = Math.abs(v);
        // Whole numbers and magnitudes of 100 or more are rounded: 2500.4 gives "2500" and 12.0
        // gives "12". Between 10 and 100 one decimal is kept (12.5 gives "12,5"); below 10, two
        // decimals (3.14159 gives "3,14"). Locale.ROOT guarantees the '.' that replace swaps for a
        // comma.
        if (a >= 100 || v == Math.rint(v)) return String.valueOf(Math.round(v));
        if (a >= 10) return String.format(Locale.ROOT, "%.1f", v).replace('.', ',');
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
    }
}

/*
 * Draws a live line chart of one PID from the sample history that ServicioObd keeps. On each frame
 * it copies, while holding the history's lock, the samples inside the time window that have a
 * value for pid. Next it computes the minimum, mean and maximum and a padded vertical scale. Then
 * it draws the grid, labels, a gradient fill and the line. No samples are kept between frames
 * beyond the reused arrays, so the chart follows the history on every redraw.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Mini-gráfica EN VIVO de un PID: dibuja el historial que va acumulando el servicio
 * (ServicioObd.Estado.historia), así que se rellena en tiempo real mientras se conduce.
 *
 * Pensada para leerse de un vistazo: línea fina con relleno degradado, eje de tiempo,
 * escala implícita por min/máx, y etiqueta con mín / media / máx de la ventana.
 */
class Grafica extends View {

    /**
     * Both fields are package-private and are read on every draw. Changing them takes effect at
     * the next invalidate.
     */
    int pid = 12;
    long ventanaMs = 5 * 60_000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linea = new Path(), relleno = new Path();
    private final RectF tmp = new RectF();

    private LinearGradient sombra;
    private float sombraY0, sombraY1;
    // buffers del historial (se reusan entre frames)
    private long[] ts = new long[0];
    private double[] vs = new double[0];
    private int n;

    public Grafica(Context context) { super(context); }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override public void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws);
        // The height always follows the width and the height spec is ignored. A width of 1000
        // gives a height of 620.
        setMeasuredDimension(w, (int) (w * 0.62f)); // ~16:10
    }

    @Override public void onDraw(Canvas canvas) {
        float W = getWidth(), H = getHeight();
        float pad = dp(10), izq = dp(46), abajo = dp(22);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Reloj.NEGRO);
        tmp.set(0, 0, W, H);
        canvas.drawRoundRect(tmp, dp(14), dp(14), paint);

        // recoge el historial visible en la ventana (más nuevo → más viejo)
        long ahora = System.currentTimeMillis();
        ServicioObd.Estado e = ServicioObd.estado;
        // The copy is made under the history's own lock. Drawing afterwards uses only the arrays,
        // without holding it.
        synchronized (e.historia) {
            // The arrays are sized to the whole history, so any subset that falls inside the
            // window always fits.
            if (ts.length < e.historia.size()) {
                ts = new long[e.historia.size()];
                vs = new double[e.historia.size()];
            }
            int i = 0;
            for (Iterator<ServicioObd.Muestra> it = e.historia.descendingIterator(); it.hasNext(); ) {
                ServicioObd.Muestra m = it.next();
                // The loop stops at the first sample older than the window. That is correct only
                // if the history is in time order, so the descending iterator yields the newest
                // first.
                if (m.t < ahora - ventanaMs) break;
                Double v = m.v(pid);
                // Samples with no value for this pid are skipped and not counted in n.
                if (v != null) { ts[i] = m.t; vs[i] = v; i++; }
            }
            n = i; // buffers ordenados al revés: el primero = el más reciente
        }

        paint.setTextSize(dp(11));
        paint.setColor(Reloj.SUAVE);
        paint.setTextAlign(Paint.Align.CENTER);
        // At least two points are needed to draw a line.
        if (n < 2) {
            canvas.drawText("Esperando datos de «" + Pids.nombre(pid) + "»…", W / 2f, H / 2f, paint);
            return;
        }
        // vista en orden viejo→nuevo sobre los buffers
        List<Double> pts = new AbstractList<Double>() {
            @Override public Double get(int i) { return vs[n - 1 - i]; }
            @Override public int size() { return n; }
        };

        // extremos de la ventana (con margen vertical para que no toque bordes)
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, suma = 0;
        // min and max are taken from the raw values, before any padding, so the label shows real
        // extremes.
        for (double v : pts) { lo = Math.min(lo, v); hi = Math.max(hi, v); suma += v; }
        double min = lo, max = hi;
        // A flat series, for example all 50, widens to 49..51. The 8% margin then gives
        // 48.84..51.16.
        if (hi - lo < 1e-6) { lo -= 1; hi += 1; }
        double marg = (hi - lo) * 0.08;
        lo -= marg;
        hi += marg;

        float x1 = W - pad, x0 = izq, y1 = H - abajo, y0 = pad + dp(16);
        // cuadrícula horizontal sutil (5 líneas)
        paint.setStrokeWidth(dp(1f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Reloj.GRIS);
        for (int i = 0; i <= 4; i++) {
            float gy = y0 + (y1 - y0) * i / 4f;
            canvas.drawLine(x0, gy, x1, gy, paint);
        }
        // ejes: escala (máx arriba, mín abajo) + tiempo
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Reloj.SUAVE);
        for (int i = 0; i <= 4; i++) {
            // The labels run from hi at the top to lo at the bottom, in quarter steps matching the
            // grid lines.
            double v = hi - (hi - lo) * i / 4.0;
            canvas.drawText(Reloj.formato(v), x0 - dp(6), y0 + (y1 - y0) * i / 4f + dp(4), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        // Integer division: 300000 ms gives "5".
        canvas.drawText("−" + (ventanaMs / 60_000) + " min", x0, H - dp(6), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("ahora", x1, H - dp(6), paint);
        // etiqueta: nombre · mín/med/máx de la ventana
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Reloj.TEXTO);
        // The mean is the sum divided by n over the points in the window.
        canvas.drawText(Pids.nombre(pid) + " (" + Pids.unidad(pid) + ")   mín " + Reloj.formato(min)
                + " · media " + Reloj.formato(suma / pts.size()) + " · máx " + Reloj.formato(max),
                x0, pad + dp(8), paint);

        // línea + relleno degradado
        linea.reset();
        relleno.reset();
        for (int i = 0; i < pts.size(); i++) {
            long t = ts[n - 1 - i]; // los buffers van nuevo→viejo; la línea viejo→nuevo
            // x is linear in time across the window. A sample 150 s old in a 5-minute window lands
            // at the horizontal midpoint.
            float x = x0 + (x1 - x0) * (float) (t - (ahora - ventanaMs)) / ventanaMs;
            // lo maps to y1, the bottom, and hi maps to y0, the top.
            float y = y1 - (y1 - y0) * (float) ((pts.get(i) - lo) / (hi - lo));
            // The fill path starts on the baseline below the first point, follows the line, then
            // drops to the baseline below the last point and closes.
            if (i == 0) { linea.moveTo(x, y); relleno.moveTo(x, y1); }
            else linea.lineTo(x, y);
            relleno.lineTo(x, y);
            if (i == pts.size() - 1) { relleno.lineTo(x, y1); relleno.close(); }
        }
        // The gradient is rebuilt only when the plot's top or bottom changes, which happens after
        // a resize.
        if (sombra == null || sombraY0 != y0 || sombraY1 != y1) {
            // degradado translúcido bajo la línea (alfa 0x66 del color de la línea)
            sombra = new LinearGradient(0, y0, 0, y1, 0x66F32D21, 0x00F32D21, Shader.TileMode.CLAMP);
            sombraY0 = y0;
            sombraY1 = y1;
        }
        // The fill is drawn first, so the stroked line lies on top of it.
        paint.setShader(sombra);
        canvas.drawPath(relleno, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2f));
        paint.setColor(Reloj.ROJO);
        canvas.drawPath(linea, paint);
    }

}

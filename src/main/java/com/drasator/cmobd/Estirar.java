/*
 * Wraps a content view with a pull-to-refresh gesture and draws a spinner overlay that follows the
 * pull. onInterceptTouchEvent takes over a drag only when it is mostly downward, longer than the
 * touch slop, and no inner scroller can still scroll up. After that, onTouchEvent turns the finger
 * distance into the circle's position, fill and rotation. Releasing past the threshold sets
 * actualizando and calls the Al listener. Every later gesture is refused until fin() runs. The
 * fields y0, arrastrando, actualizando and tirado carry state between these handlers, and
 * Circulo.onDraw reads circulo.progreso and circulo.girando.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * "Estirar para actualizar". Envuelve el bloque de datos: al arrastrar hacia abajo
 * con el contenido arriba del todo, un círculo animado cae desde fuera de la tarjeta
 * hasta alcanzar el umbral (cae y rota en proporción a cuánto se ha tirado; al
 * soltar con suficiente recorrido gira indefinidamente mientras se repite la consulta).
 * Requiere que puede.si() sea cierto para iniciarse (ver soloSi).
 */
final class Estirar extends FrameLayout {

    /**
     * Called once for each release past the threshold. It receives this view so the caller can
     * call fin() when its work is done.
     */
    public interface Al { void actualizar(Estirar view); }
    /**
     * Checked on every intercepted event. The default lambda always allows the gesture.
     */
    public interface Puede { boolean si(); }

    private Al al;
    private Puede puede = () -> true;
    /**
     * Pixel sizes come from the screen density. At density 2, umbral is 144, maximo is 240 and tam
     * is 80.
     */
    private final int slop, umbral, maximo, tam;
    private final Circulo circulo;

    /**
     * On ACTION_DOWN this holds the touch-down point. Once the drag is captured it is moved to the
     * capture point, so the pull is measured from zero.
     */
    private float y0, x0;
    /**
     * While actualizando is true, onInterceptTouchEvent lets every event pass to the children
     * until fin() clears it.
     */
    private boolean arrastrando, actualizando;
    private float tirado;

    public Estirar(Context context, View content) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        umbral = Math.round(72 * dp);
        maximo = Math.round(120 * dp);
        tam = Math.round(40 * dp);
        // The content must be added first so that getChildAt(0) in onInterceptTouchEvent refers to
        // it. The circle is added second, so it draws on top.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        circulo = new Circulo(context);
        addView(circulo, new LayoutParams(tam, tam, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        circulo.setTranslationY(-tam); // oculto, justo fuera de la tarjeta
        circulo.setVisibility(INVISIBLE);
        circulo.setElevation(dp * 6f);
    }

    public void alActualizar(Al listener) { al = listener; }
    public void soloSi(Puede p) { puede = p; }

    /** Parar el giro cuando termina lo pedido (con pequeña pausa para que se aprecie). */
    public void fin() {
        // actualizando is cleared at the start of the delayed runnable, so a new pull can begin
        // while the exit animation is still playing.
        postDelayed(() -> {
            actualizando = false;
            circulo.girando = false;
            // The fade to alpha 0 stays in place until the next captured drag sets alpha back to
            // 1.
            circulo.animate().translationY(-tam).alpha(0f).setDuration(220)
                    .withEndAction(() -> circulo.setVisibility(INVISIBLE)).start();
        }, 450);
    }

    /** ¿queda algún contenedor con scroll propio dentro que suba más? (gráfica, etc.) */
    private boolean hijoSubeMas(View v) {
        // Views that are not shown are ignored, so hidden scrollers never block the pull.
        if (!v.isShown()) return false;
        // canScrollVertically(-1) is true when the view is not at its top. The wrapper and the
        // circle are skipped.
        if (v != this && v != circulo && v.canScrollVertically(-1)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Searches depth first through the whole subtree. Any descendant that can still
                // scroll up blocks the pull.
                if (g.getChildAt(i) != circulo && hijoSubeMas(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (actualizando || al == null || !puede.si()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the start point is recorded here and the event is not intercepted, so
                // children still receive taps and their own drags.
                y0 = e.getY();
                x0 = e.getX();
                arrastrando = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - y0;
                float dx = e.getX() - x0;
                // la gráfica (u otro scroller interno) sube más: no competir con él
                if (dy > slop && dy > Math.abs(dx) * 1.5f && !hijoSubeMas(getChildAt(0))) {
                    arrastrando = true;
                    y0 = e.getY(); // 0 = punto de inicio del estiramiento
                    circulo.animate().cancel();   // la salida anterior no lo esconde a medias
                    circulo.setVisibility(VISIBLE);
                    circulo.setAlpha(1f);
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Events that arrive without a captured drag get the default FrameLayout handling.
        if (!arrastrando) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The 0.55 factor damps the pull and the result is clamped to 0..maximo. At
                // density 1, a 100 px drag gives 55 and a 300 px drag gives 120.
                tirado = Math.max(0, Math.min(maximo, (e.getY() - y0) * 0.55f)); // resistencia
                // At tirado 0 the circle sits 24 px above the top edge, 60% hidden at tam 40. At
                // tirado 72 it sits 48 px down.
                circulo.setTranslationY(tirado - tam + tam * 0.4f);
                // progreso reaches 1 exactly at umbral and stays there for longer pulls.
                circulo.progreso = Math.min(1f, tirado / umbral);
                circulo.setRotation(tirado * 2.2f);
                circulo.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                arrastrando = false;
                // ACTION_CANCEL never starts a refresh, even when the pull is past the threshold.
                if (tirado >= umbral && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    actualizando = true;
                    circulo.girando = true;
                    circulo.progreso = 1f;
                    // The circle is parked at 55% of umbral while it spins.
                    circulo.animate().translationY(umbral * 0.55f).setDuration(150).start();
                    circulo.invalidate();
                    // The listener runs synchronously on the UI thread.
                    al.actualizar(this);
                } else {
                    circulo.animate().translationY(-tam).setDuration(180)
                            .withEndAction(() -> circulo.setVisibility(INVISIBLE)).start();
                }
                // Resetting tirado stops the next release from comparing against this gesture's
                // pull.
                tirado = 0;
                return true;
        }
        // While dragging, all other actions are consumed so the children do not see them.
        return true;
    }

    /** Círculo de carga: arco que rellena y gira + punta de flecha. */
    public static final class Circulo extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        float progreso; // 0..1 mientras se estira
        boolean girando;

        public Circulo(Context c) { super(c); }

        @Override public void onDraw(Canvas canvas) {
            float size = getWidth();
            float dp = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1A1E24);
            canvas.drawCircle(size / 2, size / 2, size / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(0xFF2E343C);
            canvas.drawCircle(size / 2, size / 2, size / 2 - dp, paint);

            // The arc is inset 28% on each side. At 40 px the arc box runs from 11.2 to 28.8.
            float pad = size * 0.28f;
            arc.set(pad, pad, size - pad, size - pad);
            paint.setStrokeWidth(2.6f * dp);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFF32D21);
            // While pulling, the arc grows from the top, -90°. At progreso 0.5 it sweeps 150°.
            // While spinning it is a fixed 270° arc.
            float sweep = girando ? 270f : 300f * progreso;
            // The start angle comes from the wall clock. At 450 ms into a 900 ms cycle it is 180°.
            float start = girando
                    ? (System.currentTimeMillis() % 900) / 900f * 360f // vuelta cada 0,9 s
                    : -90f;
            canvas.drawArc(arc, start, sweep, false, paint);

            // The arrow is drawn only while pulling, once more than 15% of the arc is visible.
            if (!girando && progreso > 0.15f) { // flechita al final del arco
                // The arrow sits at the arc's end angle, on the arc's radius.
                double ang = Math.toRadians(start + sweep);
                float fx = (float) (size / 2 + Math.cos(ang) * arc.width() / 2);
                float fy = (float) (size / 2 + Math.sin(ang) * arc.width() / 2);
                paint.setStyle(Paint.Style.FILL);
                Path p = new Path();
                float h = dp * 4.2f;
                // The triangle's tip points 90° ahead, in the sweep direction. Its base lies along
                // the radius, from h inside to h outside the arc.
                p.moveTo(fx + (float) Math.cos(ang + Math.PI / 2) * h, fy + (float) Math.sin(ang + Math.PI / 2) * h);
                p.lineTo(fx - (float) Math.cos(ang) * h, fy - (float) Math.sin(ang) * h);
                p.lineTo(fx + (float) Math.cos(ang) * h, fy + (float) Math.sin(ang) * h);
                p.close();
                canvas.drawPath(p, paint);
            }
            // Requests another frame on every draw while spinning. The loop stops after fin()
            // clears girando.
            if (girando) postInvalidateOnAnimation();
        }
    }
}

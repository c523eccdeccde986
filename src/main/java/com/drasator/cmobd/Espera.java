/*
 * Custom View that paints the waiting screen directly on the canvas and handles the touch on its
 * one button. poner and iniciar change the texts, the recording flag and the button action, and
 * invalidate only when something changed. onDraw lays everything out from the current size on
 * every frame and stores the button rectangle that onTouchEvent later tests. While recording or
 * while the button is shown, onDraw keeps the animation going by posting its next redraw through
 * latir.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pantalla de espera pintada a mano: fondo oscuro con brillo rojo y retícula, logo, título,
 * píldora de estado y, si hay acción, el botón INICIAR.
 */
final class Espera extends View {

    /**
     * Reused for every shape; color and shader are set before each use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private static final Typeface NEGRITA = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    private Bitmap logo;            // null si no se pudo cargar
    private String estado = "DETENIDO";
    private String detalle = "";
    private String detalle2 = "";
    private boolean activo;
    /**
     * True while a redraw is posted, so repeated onDraw calls queue at most one latido.
     */
    private boolean latiendo;
    /** Qué hacer con el botón de INICIAR; null ⇒ sin botón. */
    private Runnable alIniciar;
    /**
     * Filled in onDraw and emptied when there is no action, so touches before the first draw are
     * ignored.
     */
    private final RectF boton = new RectF();
    /**
     * True from a press inside the button until up or cancel; drawn as a darker fill.
     */
    private boolean pulsado;
    /** Brillo de la esquina: se guarda y se regenera solo si cambian las dimensiones. */
    private RadialGradient brillo;
    /**
     * Size the cached gradient was built for.
     */
    private int brilloW, brilloH;

    /**
     * Clears the flag before invalidating, so the next onDraw can post the following frame.
     */
    private final Runnable latido = () -> {
        latiendo = false;
        invalidate();
    };

    public Espera(Context ctx) {
        super(ctx);
        // If loading fails, logo stays null and the title is drawn 30 ks below the logo's center
        // line.
        try {
            logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_cm);
        } catch (Throwable ignorada) {
            logo = null;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Mezcla dos colores RGB; t = 0 da el primero, t = 1 el segundo. Para los latidos del botón de iniciar. */
    private static int mezcla(int c1, int c2, float t) {
        // Each channel is interpolated and rounded, e.g. t 0.5 between 0xF32D21 and 0xFF5A4E gives
        // 0xF94438; alpha is dropped, so callers add 0xFF000000.
        int r = Math.round(((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * t);
        int g = Math.round(((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * t);
        int b = Math.round((c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * t);
        return (r << 16) | (g << 8) | b;
    }

    private void latir(long ms) {
        // isShown stops the loop while the view is hidden; the next draw restarts it.
        if (!latiendo && isShown()) {
            latiendo = true;
            postDelayed(latido, ms);
        }
    }

    /** Pone el botón de INICIAR (o lo quita con null) y pinta. */
    public void iniciar(Runnable cuando) {
        // Compared by reference, so passing the same Runnable again doesn't redraw.
        if (cuando != alIniciar) {
            alIniciar = cuando;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing to draw before layout gives a size.
        if (w == 0 || h == 0) {
            return;
        }

        // Escala de las medidas (base 1080 px de lado menor), con suelo según la densidad de píxel.
        float s = Math.min(w, h) / 1080f * 2.2f;
        float d = getResources().getDisplayMetrics().density;
        // s is 2.2 on a 1080 px short side and 1.1 on 540 px; with density 3 the floor 2.25 wins
        // in the second case.
        float ks = Math.max(s, d * 0.75f);

        // Base oscura plana.
        canvas.drawColor(0xFF0C0E11);

        // Foco rojo suave desde la esquina superior derecha; solo se rehace si cambia el tamaño.
        float fs = Math.max(w, h) * 0.70f;
        if (brillo == null || brilloW != w || brilloH != h) {
            // Centered near the top right, radius 70% of the longer side, fading to transparent.
            brillo = new RadialGradient(w * 0.82f, h * 0.04f, fs, new int[]{0x47F32D21, 0x00F32D21}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            brilloW = w;
            brilloH = h;
        }
        paint.setShader(brillo);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // Retícula diagonal fina encima del fondo.
        paint.setColor(0x09FFFFFF);
        paint.setStrokeWidth(2 * d);
        float sep = 24 * d;
        // desfaz is the horizontal run of a line at 65 degrees across the full height; starting at
        // -desfaz covers the left corner.
        float desfaz = (float) (h / Math.tan(Math.toRadians(65)));
        for (float x = -desfaz; x < w + desfaz; x += sep) {
            canvas.drawLine(x, 0, x + desfaz, h, paint);
        }

        // Logo centrado con el título debajo. En horizontal el logo ocupa menos ancho,
        // y su ancho también se topa según el alto.
        boolean horizontal = w > h;
        // e.g. 1080x1920 gives lw = min(799.2, 2304) = 799.2, and 1920x1080 gives min(806.4, 1296)
        // = 806.4.
        float lf = horizontal ? 0.42f : 0.74f;
        float lw = Math.min(w * lf, h * 1.2f);
        float ley = h * (horizontal ? 0.40f : 0.42f);
        float lh = 0f;
        if (logo != null) {
            // Keeps the bitmap's aspect ratio.
            lh = lw * logo.getHeight() / logo.getWidth();
            rect.set((w - lw) / 2f, ley - lh / 2f, (w + lw) / 2f, ley + lh / 2f);
            canvas.drawBitmap(logo, null, rect, logoPaint);
        }

        float ty = ley + lh / 2 + 30 * ks;
        textPaint.setTypeface(NEGRITA);
        textPaint.setTextSize(15 * ks);
        textPaint.setLetterSpacing(0.12f);
        textPaint.setColor(0xFFEEF1F4);
        String marca = TabletCoche.activa(getContext()) ? "COMPETITION MANAGER" : "COMPETITION MANAGER · OBD";
        canvas.drawText(marca, w / 2f, ty, textPaint);

        // Píldora de estado con punto pulsante.
        float py = ty + 26 * ks;
        textPaint.setTextSize(13 * ks);
        textPaint.setLetterSpacing(0.08f);
        float pw = 34 * ks;
        // Text width plus 58 ks for the dot and padding.
        float tw = textPaint.measureText(estado) + 58 * ks;
        float px = (w - tw) / 2f;
        paint.setColor(activo ? 0xFF341614 : 0xFF1B1F26);
        rect.set(px, py, px + tw, py + pw);
        canvas.drawRoundRect(rect, pw / 2, pw / 2, paint);
        float dx = px + 20 * ks;
        float dy = py + pw / 2;
        if (activo) {
            // Anillo que se expande para dar sensación de grabación en curso.
            float t = (System.currentTimeMillis() % 1600) / 1600f;
            // t cycles from 0 to 1 every 1600 ms; the ring grows from 5 ks to 14 ks while alpha
            // falls from 0x70 to 0.
            int alpha = (int) (0x70 * (1f - t));
            paint.setColor((alpha << 24) | 0xF32D21);
            canvas.drawCircle(dx, dy, 5 * ks + 9 * ks * t, paint);
            // About 15 frames per second.
            latir(66);
        }
        paint.setColor(activo ? 0xFFF32D21 : 0xFF6B7280);
        canvas.drawCircle(dx, dy, 5 * ks, paint);
        textPaint.setColor(activo ? 0xFFFF7A70 : 0xFFC4C9D1);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(estado, dx + 14 * ks, dy + 4.6f * ks, textPaint);
        // Restored because the remaining texts are drawn centered.
        textPaint.setTextAlign(Paint.Align.CENTER);

        float by = py + pw;
        if (!detalle.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setLetterSpacing(0);
            textPaint.setTextSize(13 * ks);
            textPaint.setColor(0xFF9AA3AD);
            canvas.drawText(detalle, w / 2f, by + 26 * ks, textPaint);
        }
        if (!detalle2.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setLetterSpacing(0);
            textPaint.setTextSize(11.5f * ks);
            textPaint.setColor(0xFF6B7280);
            canvas.drawText(detalle2, w / 2f, by + 48 * ks, textPaint);
        }

        // INICIAR: solo si hay acción. Pastilla roja que late; el toque llama a la acción.
        if (alIniciar != null) {
            float bw = Math.min(w * 0.62f, 300 * ks);
            float bh = 64 * ks;
            float bx = (w - bw) / 2f;
            // The button top moves down past whichever detail lines are drawn.
            float btop = py + pw + (detalle.isEmpty() ? 30 : 52) * ks + (detalle2.isEmpty() ? 0 : 22 * ks);
            boton.set(bx, btop, bx + bw, btop + bh);

            // t follows a sine between 0 and 1 every 1400 ms, driving halo size, halo alpha up to
            // 0x55 and the fill color.
            float t = (float) (0.5 + 0.5 * Math.sin((System.currentTimeMillis() % 1400) / 1400.0 * 2 * Math.PI));
            float ext = 10 * ks * t;                // el halo late hacia fuera
            paint.setColor(((int) (0x55 * t) << 24) | 0xF32D21);
            rect.set(boton.left - ext, boton.top - ext, boton.right + ext, boton.bottom + ext);
            canvas.drawRoundRect(rect, bh / 2 + ext, bh / 2 + ext, paint);

            // A pressed button shows a fixed darker red instead of the pulsing mix.
            paint.setColor(pulsado ? 0xFFB91C12 : mezcla(0xF32D21, 0xFF5A4E, t) | 0xFF000000);
            canvas.drawRoundRect(boton, bh / 2, bh / 2, paint);

            textPaint.setTypeface(NEGRITA);
            textPaint.setLetterSpacing(0.14f);
            textPaint.setTextSize(22 * ks);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText("INICIAR", w / 2f, boton.centerY() + 8 * ks, textPaint);

            latir(40);                              // sigue el latido del botón
        } else {
            boton.setEmpty();
        }

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setLetterSpacing(0.04f);
        textPaint.setTextSize(11 * ks);
        textPaint.setColor(0xFF5A626C);
        canvas.drawText("CM OBD 2.5.30", w / 2f, h - 18 * ks, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without an action or before the first draw, false lets touches reach other views.
        if (alIniciar == null || boton.isEmpty()) {
            return false;
        }
        boolean dentro = boton.contains(ev.getX(), ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!dentro) return false;        // que no robe eventos del resto del layout
                pulsado = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Fires only for a press that began inside the button and ends inside it.
                boolean did = pulsado;
                pulsado = false;
                invalidate();
                if (did && dentro) {
                    // performClick is called first for accessibility, then the action.
                    performClick();
                    alIniciar.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulsado = false;
                invalidate();
                return true;
        }
        // Other actions such as moves return true so this view keeps the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void poner(String cabecera, String linea1, String linea2, boolean grabando) {
        // Unchanged values skip the redraw.
        if (cabecera.equals(estado) && linea1.equals(detalle) && linea2.equals(detalle2) && grabando == activo) {
            return;
        }
        estado = cabecera;
        detalle = linea1;
        detalle2 = linea2;
        activo = grabando;
        invalidate();
    }

    /** Una sola línea de detalle. */
    public void poner(String cabecera, String linea1, boolean grabando) {
        // The second detail line is left empty.
        poner(cabecera, linea1, "", grabando);
    }
}

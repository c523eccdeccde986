/*
 * Draws a grid of cards, one per configured pid, each showing its reading as a number, a dial
 * gauge, a bar or a 30-second line graph. configurar builds the Celda list from a screen's JSON,
 * onMeasure and colocar place cards in greedy rows and store positions in each Celda, poner copies
 * fresh values and running min/max from a ServicioObd.Estado, and onDraw eases the shown values
 * toward them before handing each card to its style's painter. Paints, paths, rects and sample
 * buffers are shared by all cells, so each painter sets what it needs and restores alignment and
 * spacing it changed. Redraws come from poner, from vsync posts while values animate, and from a
 * delayed latido while an alert blinks or a graph is visible.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canvas que pinta una rejilla de celdas, cada una con su estilo
 * (cifra, reloj, gráfica, barra), su tamaño y su color.
 *
 * La rejilla es FLOW: cada fila ocupa el alto de su celda más alta y la
 * siguiente empieza debajo.
 */
class PanelRejilla extends View {

    /**
     * Fixed status colours used by colorDe for battery and threshold bands; ROJO also outlines a
     * blinking alert card.
     */
    private static final int VERDE  = 0xFF22C55E;
    private static final int NARANJA = 0xFFF97316;
    private static final int ROJO   = 0xFFEF3226;

    /** Toque sobre una celda. */
    public interface AlTocar { void celda(int pos); }

    // ---- modelo runtime de celdas ----
    public static final class Celda {
        /**
         * Key into s.valores and into the history samples; also picks the scale, label and unit.
         */
        int pid;
        String estilo;
        /**
         * Columns this cell spans, clamped by configurar to 1..columnas so every cell fits in a
         * row.
         */
        int ancho;
        /**
         * Colour the cached sombra was built with; compared in grafica to decide whether to
         * rebuild it.
         */
        int sombraCol;
        /**
         * An alert is strict: valor above alto or below bajo; a null bound never triggers.
         */
        Double alto, bajo;      // umbrales configurables de la alerta
        Integer color;          // color fijo elegido en el editor (null = el del tema)
        /**
         * visto is the eased value drawn on screen, NaN until the first reading; min and max are
         * extremes since configurar and survive readings going null.
         */
        double visto = Double.NaN, min = Double.NaN, max = Double.NaN;
        /**
         * Latest raw reading; null while the service is not running or the pid has no value.
         */
        Double valor;
        // escala (mín, máx, marca): buffer reutilizado para no asignar un array en cada frame.
        final double[] rangoEscala = new double[3];
        // geometría y estilo sombra, fijos tras colocar(): la Shader de la gráfica
        // se recrea SÓLO si cambia el tamaño o el color.
        float posX, posY, anchura, altura;
        /**
         * Gradient under the graph line, kept between frames together with the top, bottom and
         * colour it was made for.
         */
        Shader sombra;
        float sombraY0, sombraY1;
        /**
         * Filled lazily by nombreDe on first draw and never cleared, since a Celda's pid does not
         * change.
         */
        String nombre;          // nombre(pid) en mayúsculas, cacheado para el draw.

        /**
         * Private so that only configurar creates cells.
         */
        private Celda() {}
    }

    /**
     * List order is layout order, and indices here are what celdaEn returns.
     */
    private final List<Celda> celdas = new ArrayList<>();
    /**
     * Clears latiendo so latir may post again; the redraw it causes calls latir again if an alert
     * or graph still needs it.
     */
    private final Runnable latido = () -> { latiendo = false; invalidate(); };

    // herramientas reutilizadas en cada frame
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintorTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectangulo = new RectF();
    private final RectF rectanguloArco = new RectF();   // arco de referencia del reloj (radio mayor), reutilizado
    // gráfica: buffers de muestras reutilizados en cada frame para no
    // allocar arrays en el draw.
    private float[] muestrasX = new float[0];
    /**
     * Grown to 400 entries on first graph draw and then reused.
     */
    private float[] muestrasY = new float[0];
    private final android.graphics.Path linea = new android.graphics.Path();     // reutilizado en la gráfica; no guardar entre frames.
    private final android.graphics.Path relleno = new android.graphics.Path();   // ídem; el relleno de la gráfica bajo la línea.
    private final Typeface fuerte = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private final float densidad;
    private final java.util.Locale es = Reloj.ES;

    /**
     * Theme in use until configurar reads one from the screen JSON.
     */
    private Tema tema = Tema.de("oscuro", Tema.ACENTOS[1]);
    private int columnas = 2;
    /**
     * Drives the RPM scale in escala: its top and its red mark.
     */
    private int rpmLimite = 7000;

    /**
     * Zero means natural flow height; colocar then returns the sum of row heights.
     */
    private int altoFijo = 0;          // >0 = la rejilla llena este alto

    /**
     * Width colocar last ran for; -1 makes onDraw re-place cells even if no measure pass came
     * first.
     */
    private int medidoPara = -1;
    private AlTocar alTocar;
    /**
     * True while a latido post is pending, so repeated onDraw calls do not stack posts.
     */
    private boolean latiendo;

    public PanelRejilla(Context ctx) {
        super(ctx);
        densidad = ctx.getResources().getDisplayMetrics().density;
    }

    public void alTocar(AlTocar a) { alTocar = a; setClickable(a != null); }

    /** Dónde fue el último toque: la celda que se toca al soltar. */
    private float toqueX, toqueY;

    @Override public boolean onTouchEvent(android.view.MotionEvent e) {
        toqueX = e.getX();
        toqueY = e.getY();
        return super.onTouchEvent(e);
    }

    /** La celda del último toque, o -1. */
    public int celdaTocada() { return celdaEn(toqueX, toqueY); }

    @Override public boolean performClick() {
        int i = celdaTocada();
        if (alTocar != null && i >= 0) alTocar.celda(i);
        return super.performClick();
    }

    /** El panel llena este alto exacto; 0 = volver a medir solo. */
    public void altoFijo(int px) {
        // Unchanged height skips a needless layout pass.
        if (px == altoFijo) return;
        altoFijo = px;
        medidoPara = -1;
        requestLayout();
        invalidate();
    }

    /**
     * Linear scan with inclusive bounds, so a point on a shared edge goes to the earlier cell;
     * padding and gaps give -1.
     */
    public int celdaEn(float x, float y) {
        for (int i = 0; i < celdas.size(); i++) {
            Celda c = celdas.get(i);
            if (x >= c.posX && x <= c.posX + c.anchura && y >= c.posY && y <= c.posY + c.altura) return i;
        }
        return -1;
    }

    /** Carga una pantalla completa desde su JSON: limpia lo anterior y añade cada celda. */
    public void configurar(JSONObject pantalla) {
        // Missing keys fall back to the dark theme and the second accent.
        tema = Tema.de(pantalla.optString("tema", "oscuro"),
                pantalla.optInt("acento", Tema.ACENTOS[1]));
        // Column count is clamped to 1..3 whatever the JSON says.
        columnas = Math.max(1, Math.min(3, pantalla.optInt("columnas", 2)));
        // Old cells are dropped with their min/max, eased value and cached shader; the new screen
        // starts fresh.
        celdas.clear();
        JSONArray datos = pantalla.optJSONArray("datos");
        if (datos != null) {
            for (int i = 0; i < datos.length(); i++) {
                JSONObject d = datos.optJSONObject(i);
                if (d == null) continue;
                Celda c = new Celda();
                // A pid that fails to parse falls back to 12, the pid labelled RPM.
                try { c.pid = Perfiles.pid(d.optString("pid", "0C")); }
                catch (Exception e) { c.pid = 12; }
                c.estilo = d.optString("estilo", "cifra");
                // Example: ancho 3 on a 2-column screen becomes 2.
                c.ancho = Math.max(1, Math.min(columnas, d.optInt("ancho", 1)));
                Object col = d.opt("color");
                // Only a numeric colour is taken; a string or other type leaves the theme colour.
                c.color = col instanceof Number ? ((Number) col).intValue() : null;
                // An absent key and an explicit JSON null both mean no threshold.
                c.alto = (d.isNull("alto") || !d.has("alto")) ? null : d.optDouble("alto");
                c.bajo = (d.isNull("bajo") || !d.has("bajo")) ? null : d.optDouble("bajo");
                celdas.add(c);
            }
        }
        medidoPara = -1;    // fuerza recolocar al siguiente layout
        requestLayout();
        invalidate();
    }

    /**
     * Values under 1000 reset to 7000 rather than keeping the previous limit.
     */
    public void limite(int rpm) { rpmLimite = rpm < 1000 ? 7000 : rpm; }    // ignora basura (<1000): deja el límite por defecto

    /** Alto px de la celda según su estilo. Tamaño AUTO: la gráfica pide
     *  más que un número para ser gráfica. */
    private float altoDe(Celda c, float cw, float den) {
        // cw is the cell's full width here, so a wide gauge grows up to the 260·den cap; at den 1
        // a 166 px gauge cell asks 136.1 px.
        switch (c.estilo) {
            case "grafica": return 120 * den;
            case "barra":   return 58 * den;
            case "reloj":   return Math.min(cw * 0.82f, 260 * den);
            // Single-width cells in a 3-column grid are shorter (78 vs 92) because they are
            // narrower.
            default:        return den * (columnas == 3 && c.ancho == 1 ? 78 : 92);
        }
    }

    /** Layout flow: forma filas cuya suma de anchos no pasa de las columnas;
     *  cada fila toma el alto de su celda más alta. Devuelve el alto total necesario. */
    private float colocar(int ancho) {
        // Sizes scale with the view width over 360, not with screen density.
        float den = ancho / 360f;
        float pad = 10 * den, gap = 8 * den;
        // Column width; at w 360 with 2 columns: pad 10, gap 8, cw = (360 - 20 - 8) / 2 = 166.
        float cw = (ancho - 2 * pad - (columnas - 1) * gap) / columnas;
        float y = pad;

        // Forma las filas (a lo ancho la suma de anchos = columnas: flow).
        java.util.List<int[]> filas = new java.util.ArrayList<>();
        java.util.List<Float> altFila = new java.util.ArrayList<>();
        int i = 0;
        // Greedy rows: take cells until the next would exceed columnas; since ancho never exceeds
        // columnas, each row takes at least one cell and the loop ends.
        while (i < celdas.size()) {
            int ini = i, fil = 0;
            float alt = 0;
            while (i < celdas.size() && fil + celdas.get(i).ancho <= columnas) {
                Celda c = celdas.get(i);
                c.anchura = c.ancho * cw + (c.ancho - 1) * gap;
                c.posX = pad + fil * (cw + gap);
                // Each cell first gets its own height; the loop below overwrites it with the row's
                // tallest so cards in a row align.
                alt = Math.max(alt, c.altura = altoDe(c, c.anchura, den));
                fil += c.ancho; i++;
            }
            for (int j = ini; j < i; j++) { celdas.get(j).posY = y; celdas.get(j).altura = alt; }
            filas.add(new int[]{ini, i}); altFila.add(alt);
            // Every row, the last included, adds a gap, so the flow height ends with gap + pad.
            y += alt + gap;
        }
        // Alto fijo: el alto total manda; todas las filas se escalan por igual
        // (entre 0.35 y 3 veces su alto natural) para llenarlo.
        if (altoFijo > 0 && !filas.isEmpty()) {
            float total = 0;
            for (float a : altFila) total += a;
            // Example at den 1: altoFijo 600, rows 92 and 120: (600 - 20 - 8) / 212 ≈ 2.70, giving
            // rows of about 248 and 324 that fill 600 exactly.
            float escala = Math.max(0.35f, Math.min(3f,
                    (altoFijo - 2 * pad - (filas.size() - 1) * gap) / total));
            float yy = pad;
            for (int fi = 0; fi < filas.size(); fi++) {
                float alt = altFila.get(fi) * escala;
                for (int j = filas.get(fi)[0]; j < filas.get(fi)[1]; j++) {
                    celdas.get(j).posY = yy;
                    celdas.get(j).altura = alt;
                }
                yy += alt + gap;
            }
            // Reports altoFijo even when the 0.35..3 clamp leaves rows short of it or past it.
            return altoFijo;
        }
        return y + pad;    // flow desde arriba
    }

    @Override public void onMeasure(int wSpec, int hSpec) {
        // Only the width size is read; the height spec is ignored and the height comes from
        // colocar or altoFijo.
        int w = MeasureSpec.getSize(wSpec);
        float alto;
        // With no cells the view keeps a fixed 120/360 of its width for the empty-screen hint.
        if (celdas.isEmpty()) alto = altoFijo > 0 ? altoFijo : w * 120 / 360f;
        else alto = colocar(w);
        setMeasuredDimension(w, Math.round(alto));
        // Lets onDraw skip colocar while the width is unchanged.
        medidoPara = w;
    }

    /** Texto de un número: desde 100, o si es entero, sin decimales; por debajo de 100
     *  lleva decimales (2 por debajo de 10, 1 si no). La batería (pid -1) siempre lleva decimales.
     *  Si hay decimales, se recortan los ceros de la derecha. */
    private String formato(int pid, double v) {
        // Examples: 150.4 gives 150; 50.0 gives 50; 12.8 gives 12,8; 3.456 gives 3,46; battery
        // 12.0 gives 12,00, trimmed to 12.
        double a = Math.abs(v);
        boolean entero = pid != Pids.BATERIA && (!(a < 100) || a == Math.rint(a));
        if (entero) return String.valueOf(Math.round(v));
        // Formats v, not a, so the sign is kept; a only picks the decimals.
        String s = String.format(es, a < 10 ? "%.2f" : "%.1f", v);
        int n = s.length();
        // Trimming runs only when the text holds a comma, and stops there, so integer digits such
        // as the zero in 10,00 stay.
        if (s.indexOf(',') >= 0) {                       // recorta ceros sobrantes: "12,80" -> "12,8"
            while (n > 0 && s.charAt(n - 1) == '0') n--;
            if (n > 0 && s.charAt(n - 1) == ',') n--;
        }
        return s.substring(0, n);
    }

    private float factorEscala() {
        // Before layout the width is 0, so the screen width stands in to keep text sizes sane.
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return w / 360f;
    }

    @Override public void onDraw(Canvas canvas) {
        int w = getWidth();
        // The width can change without onMeasure for this width, so positions are rebuilt here
        // first.
        if (medidoPara != w) colocar(w);
        float den = factorEscala();
        // A graph's gradient may still be on the shared paint from the last frame.
        pincel.setShader(null);
        pincel.setStyle(Paint.Style.FILL);
        pincel.setColor(tema.exterior);
        canvas.drawRect(0, 0, w, getHeight(), pincel);

        if (celdas.isEmpty()) {
            pintorTexto.setTypeface(normal);
            pintorTexto.setTextSize(14 * den);
            pintorTexto.setColor(tema.suave);
            pintorTexto.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Pantalla vacía: toca ✎ para añadir datos", w / 2f, getHeight() / 2f, pintorTexto);
            pintorTexto.setTextAlign(Paint.Align.LEFT);
            return;
        }
        // Flips every 350 ms; the red border shows on even half-periods, matching the latido
        // delay.
        boolean parpadeo = (System.currentTimeMillis() / 350) % 2 == 0;
        boolean hayAlerta = false, enMovimiento = false;
        for (Celda c : celdas) {
            if (c.valor != null) {
                // The first reading snaps in instead of sweeping up from zero.
                if (Double.isNaN(c.visto)) c.visto = c.valor;
                // Each frame moves a quarter of the remaining gap: from 0 toward 100 it shows 25,
                // 43.75, 57.8 …
                c.visto += (c.valor - c.visto) * 0.25;
                // tolerancia: absoluta (0.01) para valores pequeños, relativa
                // para grandes; abs porque el valor puede ser negativo.
                double tol = Math.max(0.01, Math.abs(c.valor) * 0.002);    // tolerancia animación: max(0.01, 0.2%·|v|)
                if (Math.abs(c.valor - c.visto) > tol) enMovimiento = true; else c.visto = c.valor;
            }
            // Alerts test the raw reading, not the eased one, so the border reacts at once.
            boolean alerta = c.valor != null && ((c.alto != null && c.valor > c.alto)
                    || (c.bajo != null && c.valor < c.bajo));
            hayAlerta |= alerta;
            celda(canvas, c, den, alerta && parpadeo);
        }
        // Keeps redrawing on vsync only while some value is still easing.
        if (enMovimiento) postInvalidateOnAnimation();
        // Latido de parpadeo: un post diferido.
        if (hayAlerta) latir(350);
    }

    /** Programa SOLO el latido del parpadeo. La animación de los números NO usa
     *  esta vía: corre sola con postInvalidateOnAnimation (vsync). */
    private void latir(long ms) {
        // Posts nothing while the view is hidden, and only one post at a time; when the alert
        // clears, blinking stops after the pending latido.
        if (!latiendo && isShown()) { latiendo = true; postDelayed(latido, ms); }
    }

    /** Lecturas nuevas: guarda valor, mínimo y máximo de cada celda. Pintar
     *  ocurre solo en onDraw. */
    public void poner(ServicioObd.Estado s) {
        // Min and max are kept across outages; a stopped service only blanks valor, shown as a
        // dash.
        for (Celda c : celdas) {
            c.valor = s.corriendo ? s.valores.get(c.pid) : null;   // caído = sin valor fresco (se ve el «—»)
            if (c.valor != null) {
                if (Double.isNaN(c.min) || c.valor < c.min) c.min = c.valor;
                if (Double.isNaN(c.max) || c.valor > c.max) c.max = c.valor;
            }
        }
        invalidate();
    }

    /**
     * Card first, then content; unknown styles fall to cifra, matching altoDe's default height.
     */
    private void celda(Canvas c, Celda e, float den, boolean suena) {
        caja(c, e, den, suena);
        switch (e.estilo) {
            case "barra":  barra(c, e, den);  break;
            case "reloj":  reloj(c, e, den);  break;
            case "grafica":grafica(c, e, den);break;
            default:       cifra(c, e, den);  break;
        }
    }

    /** Tarjeta: fondo + borde (en rojo si alerta). */
    private void caja(Canvas c, Celda e, float den, boolean suena) {
        rectangulo.set(e.posX, e.posY, e.posX + e.anchura, e.posY + e.altura);
        pincel.setStyle(Paint.Style.FILL);
        pincel.setColor(tema.fondo);
        c.drawRoundRect(rectangulo, 12 * den, 12 * den, pincel);
        pincel.setStyle(Paint.Style.STROKE);
        // Alert outline is thicker (3 vs 1.2) as well as red.
        pincel.setStrokeWidth((suena ? 3f : 1.2f) * den);
        pincel.setColor(suena ? ROJO : tema.borde);
        c.drawRoundRect(rectangulo, 12 * den, 12 * den, pincel);
    }

    private String nombreDe(Celda e) {
        if (e.nombre == null) e.nombre = nombre(e.pid);
        return e.nombre;
    }

    private void etiqueta(Canvas c, String txt, float x, float y, float den, float maxAncho) {
        pintorTexto.setTypeface(fuerte);
        pintorTexto.setTextSize(9.5f * den);
        pintorTexto.setColor(tema.suave);
        pintorTexto.setLetterSpacing(0.1f);
        while (txt.length() > 1 && pintorTexto.measureText(txt) > maxAncho) txt = txt.substring(0, txt.length() - 1);
        c.drawText(txt, x, y, pintorTexto);
        // Spacing is reset because pintorTexto is shared with the other painters.
        pintorTexto.setLetterSpacing(0);
    }

    private void cifra(Canvas c, Celda e, float den) {
        float x = e.posX + 12 * den;
        etiqueta(c, nombreDe(e), x, e.posY + 20 * den, den, e.anchura - 24 * den);
        // Shows the eased value so digits roll toward the reading.
        String txt = e.valor == null ? "—" : formato(e.pid, e.visto);
        // Example on a 166×92 card: "2450" gets min(38.64, 46.48) = 38.64; "12,45" gets min(38.64,
        // 33.2) = 33.2.
        float ts = Math.min(e.altura * 0.42f, e.anchura * (txt.length() > 4 ? 0.20f : 0.28f));   // textos de más de 4 caracteres, más pequeños
        pintorTexto.setTypeface(fuerte);
        pintorTexto.setTextSize(ts);
        pintorTexto.setColor(tema.texto);
        float fondo = e.posY + e.altura * 0.66f;
        c.drawText(txt, x, fondo, pintorTexto);
        // Unit sits just after the measured width of the number, in the same baseline.
        float sub = pintorTexto.measureText(txt);
        pintorTexto.setTypeface(normal);
        pintorTexto.setTextSize(ts * 0.42f);
        pintorTexto.setColor(tema.suaveClaro);
        c.drawText(Pids.unidad(e.pid), x + sub + 4 * den, fondo, pintorTexto);

        // Max label needs more than 120·den width: at 2 columns a 166 px card shows it, a 108 px
        // card at 3 columns does not.
        if (!Double.isNaN(e.max) && e.anchura > 120 * den) {
            pintorTexto.setTextSize(9f * den);
            pintorTexto.setColor(tema.suave);
            pintorTexto.setTextAlign(Paint.Align.RIGHT);
            c.drawText("máx " + formato(e.pid, e.max), e.posX + e.anchura - 12 * den, e.posY + 20 * den, pintorTexto);
            pintorTexto.setTextAlign(Paint.Align.LEFT);
        }
        // Progress strip along the card's bottom edge.
        tira(c, e, x, e.posY + e.altura - 14 * den, e.posX + e.anchura - 12 * den, 4.5f * den);
    }

    private void reloj(Canvas c, Celda e, float den) {
        // 1.15× the height lets the dial be wider than the card is tall, since the arc leaves the
        // bottom open.
        float diametro = Math.min(e.anchura, e.altura * 1.15f) - 22 * den;
        float cx = e.posX + e.anchura / 2f, cy = e.posY + e.altura * 0.53f;
        float grueso = diametro * 0.08f;
        float radio = diametro / 2f - grueso;
        rectangulo.set(cx - radio, cy - radio, cx + radio, cy + radio);
        // Arco de 240° desde 150°; fracción del valor dentro de la escala.
        double[] esc = escala(e);
        // Example: RPM eased 3500 on a 0..8000 scale gives 0.4375, a 105° sweep; a null value
        // parks the needle at the start.
        double fraccion = e.valor == null ? 0 : Math.max(0, Math.min(1, (e.visto - esc[0]) / (esc[1] - esc[0]))), v = fraccion;

        pincel.setShader(null);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeCap(Paint.Cap.ROUND);
        pincel.setStrokeWidth(grueso);
        pincel.setColor(tema.pista);
        // Track runs 240° from 150° clockwise to 30°, leaving the gap centred at the bottom
        // (canvas y grows down).
        c.drawArc(rectangulo, 150, 240, false, pincel);
        // Arco de referencia: desde la marca hasta el máximo de escala, por fuera
        // del arco principal.
        if (esc[2] < esc[1]) {
            // Example: limit 7000 gives scale 0..8000, mark 6300, so desde = 189° and the red band
            // covers the last 51°.
            float desde = (float) ((esc[2] - esc[0]) * 240 / (esc[1] - esc[0]));
            pincel.setStrokeCap(Paint.Cap.BUTT);
            pincel.setStrokeWidth(grueso * 0.35f);
            pincel.setColor(0x99EF3226);
            rectanguloArco.set(rectangulo);
            rectanguloArco.inset(-grueso * 0.85f, -grueso * 0.85f);   // inset negativo: radio mayor que el arco principal.
            c.drawArc(rectanguloArco, 150 + desde, 240 - desde, false, pincel);
            // Cap and width are restored for the value arc and needle after the thin band.
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setStrokeWidth(grueso);
        }
        // A near-zero sweep is skipped because a round cap would still paint a dot.
        if (v > 0.003) {
            pincel.setColor(colorDe(e, e.valor));
            c.drawArc(rectangulo, 150, (float) (v * 240), false, pincel);
        }

        double an = Math.toRadians(150 + v * 240);
        float nx = (float) Math.cos(an), ny = (float) Math.sin(an);
        float l = radio - grueso * 0.9f;
        pincel.setStrokeWidth(2.6f * den);
        pincel.setColor(tema.texto);
        c.drawLine(cx, cy, cx + nx * l, cy + ny * l, pincel);
        pincel.setStyle(Paint.Style.FILL);
        pincel.setColor(tema.acento);
        c.drawCircle(cx, cy, diametro * 0.045f, pincel);

        // Example: 2346 rpm is shown as 2350.
        String txt = e.valor == null ? "—" : formato(e.pid, e.pid == 12 ? Math.round(e.visto / 10.0) * 10L : e.visto);   // RPM redondeadas a decenas
        pintorTexto.setTypeface(fuerte);
        pintorTexto.setTextSize(diametro * 0.17f);
        pintorTexto.setColor(tema.texto);
        pintorTexto.setTextAlign(Paint.Align.CENTER);
        c.drawText(txt, cx, cy + diametro * 0.27f, pintorTexto);
        pintorTexto.setTextSize(Math.max(8 * den, diametro * 0.055f));
        pintorTexto.setColor(tema.suave);
        pintorTexto.setLetterSpacing(0.1f);
        String u = Pids.unidad(e.pid);
        // The unit is left out when empty and for pid 12.
        c.drawText(nombreDe(e) + (u.isEmpty() || e.pid == 12 ? "" : " · " + u), cx, cy + diametro * 0.36f, pintorTexto);   // quita " · rpm" si pid 12 (= nombreDe 'RPM')
        pintorTexto.setLetterSpacing(0);
        pintorTexto.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Returns either the cell's buffer or Pids.rango's array itself, so callers only read it and
     * use it before the next call.
     */
    private double[] escala(Celda e) {
        double[] r = e.rangoEscala;
        if (e.pid == 12) {
            // El tope es el límite redondeado hacia arriba a 1000: a 7350 el
            // tope es 8000 (no 9000).
            double tope = Math.ceil(rpmLimite / 1000.0) * 1000.0;
            if (tope - rpmLimite < 500) tope += 1000;         // redondeo demasiado justo: un paso de margen más
            // Red mark at 90% of the limit: 6300 for 7000.
            r[0] = 0; r[1] = tope; r[2] = rpmLimite * 0.9;
            return r;
        }
        double[] base = Pids.rango(e.pid);
        // No usable range: scale to 1.25× the observed max (at least 1), or 0..100 before any
        // reading, and no mark.
        if (base[1] <= base[0]) {
            r[0] = 0; r[1] = Double.isNaN(e.max) ? 100 : Math.max(1, e.max * 1.25);
            r[2] = Double.MAX_VALUE;
            return r;
        }
        return base;
    }

    /**
     * Order: fixed colour, battery voltage bands, accent when there is no mark, then green, orange
     * within 8% of the span below the mark, red at or past it; RPM at 0..8000 with mark 6300 turns
     * orange from 5660.
     */
    private int colorDe(Celda e, double v) {
        if (e.color != null) return e.color;
        if (e.pid == Pids.BATERIA) {
            if (v < 12.0) return ROJO;
            if (v < 12.6) return NARANJA;
            return VERDE;
        }
        double[] esc = escala(e);
        double umbral = esc[2];
        if (umbral >= Double.MAX_VALUE * 0.5) return tema.acento;
        double margen = (esc[1] - esc[0]) * 0.08;
        if (v >= umbral) return ROJO;
        if (v >= umbral - margen) return NARANJA;
        return VERDE;
    }

    private void tira(Canvas c, Celda e, float x0, float y, float x1, float alto) {
        pincel.setStyle(Paint.Style.FILL);
        pincel.setColor(tema.pista);
        rectangulo.set(x0, y, x1, y + alto);
        c.drawRoundRect(rectangulo, alto / 2, alto / 2, pincel);
        if (e.valor == null) return;
        double[] esc = escala(e);
        // At least 2% is filled, so a reading at or below the scale floor still shows a sliver.
        double p = Math.max(0.02, Math.min(1.0, (e.visto - esc[0]) / (esc[1] - esc[0])));
        pincel.setColor(colorDe(e, e.valor));
        rectangulo.set(x0, y, x0 + (float) ((x1 - x0) * p), y + alto);
        c.drawRoundRect(rectangulo, alto / 2, alto / 2, pincel);
    }

    private void barra(Canvas c, Celda e, float den) {
        float x0 = e.posX + 12 * den, x1 = e.posX + e.anchura - 12 * den;
        etiqueta(c, nombreDe(e), x0, e.posY + 20 * den, den, e.anchura * 0.6f);
        // Value and unit are joined and right-aligned in the header line.
        String txt = e.valor == null ? "—" : formato(e.pid, e.visto) + " " + Pids.unidad(e.pid);
        pintorTexto.setTypeface(fuerte);
        pintorTexto.setTextSize(16 * den);
        pintorTexto.setColor(tema.texto);
        pintorTexto.setTextAlign(Paint.Align.RIGHT);
        c.drawText(txt, x1, e.posY + 22 * den, pintorTexto);
        pintorTexto.setTextAlign(Paint.Align.LEFT);
        // Thicker bar (10·den) near the card bottom, sharing tira's scale and colours.
        tira(c, e, x0, e.posY + e.altura - 22 * den, x1, 10 * den);
    }

    private void grafica(Canvas c, Celda e, float den) {
        float x0 = e.posX + 12 * den, x1 = e.posX + e.anchura - 12 * den;
        float top = e.posY + 30 * den, bot = e.posY + e.altura - 12 * den;
        etiqueta(c, nombreDe(e) + " · 30 s", x0, e.posY + 20 * den, den, e.anchura * 0.6f);
        // The header shows the raw reading, not the eased one, to match the newest graph point.
        String txt = e.valor == null ? "—" : formato(e.pid, e.valor) + " " + Pids.unidad(e.pid);
        pintorTexto.setTypeface(fuerte);
        pintorTexto.setTextSize(16 * den);
        pintorTexto.setColor(tema.texto);
        pintorTexto.setTextAlign(Paint.Align.RIGHT);
        c.drawText(txt, x1, e.posY + 22 * den, pintorTexto);
        pintorTexto.setTextAlign(Paint.Align.LEFT);

        long ahora = System.currentTimeMillis();
        long ventana = 30_000;

        int n = 0; double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Reads the shared history while holding the lock of that history object; points are
        // copied out so the drawing itself runs outside the lock.
        synchronized (ServicioObd.estado.historia) {
            if (muestrasX.length < 400) { muestrasX = new float[400]; muestrasY = new float[400]; }
            // Goes newest first and stops at the first sample older than 30 s, so it relies on the
            // history being in time order; at most 400 points are taken.
            java.util.Iterator<ServicioObd.Muestra> it = ServicioObd.estado.historia.descendingIterator();
            while (it.hasNext() && n < muestrasX.length) {
                ServicioObd.Muestra m = it.next();
                if (m.t < ahora - ventana) break;
                Double v = m.v(e.pid);
                if (v == null) continue;
                // x is the sample's offset in ms within the window, 0 at its left edge and 30000
                // at now.
                muestrasX[n] = m.t - (ahora - ventana); muestrasY[n] = v.floatValue();
                n++;                                // de la muestra más nueva a la más vieja
                min = Math.min(min, v); max = Math.max(max, v);
            }
        }
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(den);
        pincel.setColor(tema.borde);
        for (int k = 1; k < 4; k++) {
            float yy = top + (bot - top) * k / 4f;
            c.drawLine(x0, yy, x1, yy, pincel);
        }
        // With fewer than two points nothing is plotted, but a 200 ms post keeps checking for
        // data.
        if (n < 2) { latir(200); return; }
        // A flat series would divide by zero below, so it is widened to ±1.
        if (max - min < 1e-6) { min -= 1; max += 1; }
        // Example: min 80, max 100 gives a 2 margin, axis 78..102.
        double margen = (max - min) * 0.1, y0 = max + margen, y1 = min - margen;    // y0/y1: techo y suelo visibles del eje

        linea.reset();
        relleno.reset();
        // Buffers hold newest first, so walking from n-1 down draws left to right; the fill starts
        // and ends on the baseline so close() seals it.
        for (int k = n - 1; k >= 0; k--) {
            float xx = x0 + (x1 - x0) * muestrasX[k] / ventana;
            float yy = (float) (bot - (bot - top) * (muestrasY[k] - y1) / (y0 - y1));
            if (k == n - 1) { linea.moveTo(xx, yy); relleno.moveTo(xx, bot); }
            else linea.lineTo(xx, yy);
            relleno.lineTo(xx, yy);
            if (k == 0) { relleno.lineTo(xx, bot); relleno.close(); }
        }
        int col = e.color != null ? e.color : tema.acento;
        pincel.setStyle(Paint.Style.FILL);
        // Shader sombra cacheada en cada Celda: sólo se recrea si cambia la geometría
        // (top, bot) o el color de la línea.
        if (e.sombra == null || e.sombraY0 != top || e.sombraY1 != bot || e.sombraCol != col) {
            // Same RGB as the line, alpha 0x55 at the top fading to fully clear at the bottom.
            e.sombra = new LinearGradient(0, top, 0, bot,
                    (col & 0x00FFFFFF) | 0x55000000, col & 0x00FFFFFF, Shader.TileMode.CLAMP);
            e.sombraY0 = top; e.sombraY1 = bot; e.sombraCol = col;
        }
        pincel.setShader(e.sombra);
        c.drawPath(relleno, pincel);
        pincel.setShader(null);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(2.2f * den);
        pincel.setStrokeJoin(Paint.Join.ROUND);
        pincel.setColor(col);
        c.drawPath(linea, pincel);
        // Redraws every 200 ms while a graph is shown so it scrolls even when no new readings
        // arrive.
        latir(200);
    }

    /** Nombre corto del PID, en mayúsculas, para las etiquetas. */
    private String nombre(int pid) {
        String n = Pids.nombre(pid);
        // Algunos nombres se acortan a mano para la etiqueta.
        if (pid == 0x05) n = "Agua";
        else if (pid == 0x5C) n = "Aceite";
        else if (pid == 0x0F) n = "Admisión";
        else if (pid == Pids.BATERIA) n = "Batería";
        else if (pid == 12) n = "RPM";
        else if (pid == 13) n = "Velocidad";
        // ROOT keeps the uppercase the same on every device language.
        return n.toUpperCase(java.util.Locale.ROOT);
    }
}

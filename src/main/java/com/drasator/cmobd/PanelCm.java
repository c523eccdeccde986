/*
 * Builds the CM Manager screen and keeps it filled from a server feed: a fixed column (brand
 * header, route card, current stage card, optional extra blocks) with a draggable team-messages
 * sheet floating over its bottom edge. While `activo(true)` is in effect, `pedir` repeatedly calls
 * `pedirYa`, which sends `desde` (the last message id seen) on the shared `red` thread and hands
 * the answer to `pintar` on the main thread. `pintar` then rebuilds the card, stage and extras and
 * appends only newer messages. User actions (hour -1/+1, quick replies, `enviar`) update the
 * screen first, then call the server on `red` and finish with `pedirYa` so the next paint
 * reconciles with the server. All view state is touched only on the main looper through `h`, and
 * `ultimaR` keeps the last answer so a settings change can repaint without a new request.
 */
package com.drasator.cmobd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capa CM Manager: carnet de ruta, tramo en curso, bloques extra y la hoja inferior
 * de comunicaciones del equipo. Mientras esta activa pide el estado cada 5 s si hay
 * rally y cada 15 s si no lo hay.
 */
final class PanelCm extends FrameLayout {

    /** Bloques que se pueden mostrar: clave, titulo, explicacion y si vienen encendidos ("1"). */
    private static final String[][] OPCIONES = {
        {"resultados", "Resultados del tramo",
            "Crono en el tramo y, al llegar, la tarjeta de fin de tramo", "1"},
        {"meteo", "Tiempo",
            "Del pr\u00f3ximo tramo; sin tramo, donde est\u00e1 el coche", "1"},
        {"asistencia", "Pr\u00f3xima asistencia",
            "Hora, minutos y lo que se va a hacer", "1"},
        {"clasif", "Clasificaci\u00f3n", "Puesto en la general y en la categor\u00eda", "0"},
        {"ruedas", "Ruedas", "Qu\u00e9 ruedas toca montar en la pr\u00f3xima asistencia", "0"},
        {"gasolina", "Gasolina", "Litros hasta el pr\u00f3ximo repostaje", "0"},
        {"tablon", "Tabl\u00f3n oficial", "\u00daltimo comunicado de la organizaci\u00f3n", "0"}
    };

    /**
     * Round-button microphone icon drawn with a white stroke; it has no tag, so the group-button
     * loops in `abrirGrupo` and `estado` skip it.
     */
    public final class Micro extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Micro(Context c) {
            super(c);
            setClickable(true);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFFFFFFF);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * The icon is a stroked capsule, an arc and a stand drawn in 24-unit coordinates, centred
         * in the view by the `ox`/`oy` offsets and scaled so the 24 units span 26 dp.
         */
        @Override public void onDraw(Canvas cv) {
            // Capsula del micro y pie, en blanco, dibujados en una rejilla de 24 escalada a 26 dp.
            float s = dp(26) / 24f;
            float ox = (getWidth() - dp(26)) / 2f, oy = (getHeight() - dp(26)) / 2f;
            p.setStrokeWidth(2f * s);
            cv.save();
            cv.translate(ox, oy);
            cv.scale(s, s);
            // Inside the scaled canvas a width of 2 units comes out as 2·s pixels, the same as the
            // value set before scaling.
            p.setStrokeWidth(2f);
            cv.drawRoundRect(new RectF(9, 3, 15, 14), 3, 3, p);
            Path a = new Path();
            a.moveTo(5, 11);
            a.cubicTo(5, 20.3f, 19, 20.3f, 19, 11);
            a.moveTo(12, 18);
            a.lineTo(12, 21);
            a.moveTo(8, 21);
            a.lineTo(16, 21);
            cv.drawPath(a, p);
            cv.restore();
        }
    }

    private static final int ROJO = 0xFFF32D21, FONDO = 0xFF101216, CAJA = 0xFF1B1F25;
    private static final int TARJETA = 0xFF15181D, BORDE = 0xFF2A3039;
    private static final int TINTA = 0xFFEEF1F4;
    private static final int SUAVE = 0xFF9AA3AD;
    private static final int TENUE = 0xFF6B7280;
    private static final int VERDE = 0xFF22C55E;
    /**
     * One static single-thread executor shared by every panel, so hour changes, sends and status
     * requests run one after another in the order they were queued, never in parallel.
     */
    private static final ExecutorService red = Executors.newSingleThreadExecutor();

    /**
     * Every network result is posted back through this main-looper handler, and it also runs the
     * polling and clock loops, so all view and field updates happen on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Gates the `pedir` and `reloj` loops; each loop returns without rescheduling once this is
     * false.
     */
    private boolean activo;
    private boolean primeraVez = true;          // la hoja se abre sola la primera vez con contenido
    /**
     * Highest message id already painted; it is sent as `desde` so the server can return only
     * newer messages, and `mensajes` also uses it to drop repeats.
     */
    private int desde = 0;
    /**
     * Unread count shown in `badge`; it grows only while the sheet is collapsed and is reset
     * whenever `estado` opens the sheet.
     */
    private int sinLeer = 0;
    /**
     * Id of the rally currently shown, 0 when there is none; a change triggers a full reload of
     * the messages.
     */
    private int rallyId = 0;
    /**
     * Stays null until the first answer arrives, which lets `enviar` and the poll interval tell
     * "unknown" apart from a known "no rally".
     */
    private Boolean hayRally = null;
    // Lo ultimo recibido se guarda por si se cambia un ajuste sin volver a consultar.
    private JSONObject ultimaR;

    private final float density;

    private final LinearLayout cuerpo;
    private final LinearLayout cabCm, carnet, tramo, extras, hoja;
    private final LinearLayout horario;
    /**
     * Both callbacks are assigned by the owner of the panel and may be null; the click handlers
     * check for null before running them.
     */
    Runnable alHablar;             // se llama al tocar el microfono
    Runnable alVolver;             // se llama al tocar la flecha de cambio
    private final TextView cabRally, badge, flecha, carnetSub, carnetHora;
    private final TextView kpiSalida, kpiHora, kpiTras;
    // Hoja de mensajes (recogida / media / alta)
    private final TextView ultimo;
    private final ScrollView msgsScroll;
    private final LinearLayout msgs, grupos;
    private final Flujo opciones;
    private JSONObject rapidos = new JSONObject();
    private JSONArray urgentesTxt = new JSONArray();
    private String grupoAbierto = null;
    /**
     * `carnetMin` is the hour on screen in minutes of the day (-1 unknown) and may differ from
     * `carnetMinServidor`, the last value the server confirmed, while a change is pending;
     * `carnetId` 0 means there is no card to move.
     */
    private int carnetId = 0, carnetMin = -1, carnetMinServidor = -1;
    /**
     * Parallel lists, index for index: the text views of the next schedule entries and their
     * original server minutes, so `moverCarnet` can shift them by the same offset.
     */
    private final List<TextView> horasHorario = new ArrayList<>();
    private final List<Integer> minHorario = new ArrayList<>();
    private TextView crono;
    /**
     * Stage start as a Unix time in seconds (the clock multiplies it by 1000); 0 means there is no
     * running stopwatch.
     */
    private long salidaTs = 0;
    // Estado de la hoja. La posicion exacta la manda el arrastre (estable mientras se coge);
    // sin arrastre, a cada estado le toca su altura segun el contenido
    private int estado = 0;
    /**
     * Raw Y of the finger and sheet height when the gesture began, so a drag is computed as an
     * offset from the starting point.
     */
    private float yToque, altoToque;
    private boolean moviendo;

    public PanelCm(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        setBackgroundColor(FONDO);

        // Contenido: marca, carnet, tramo en curso y extras. La hoja de comunicaciones
        // flota por debajo.
        cuerpo = new LinearLayout(ctx);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding keeps the last content above the 80 dp collapsed sheet that
        // overlaps the bottom of the panel.
        cuerpo.setPadding(dp(12), dp(10), dp(12), dp(88));
        addView(cuerpo, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        cabCm = new LinearLayout(ctx);
        cabCm.setGravity(Gravity.CENTER_VERTICAL);
        TextView cm = texto("", 16, TINTA, true);
        SpannableStringBuilder sb = new SpannableStringBuilder("CM Manager");
        // The span covers the last seven characters, colouring only "Manager" red and leaving "CM
        // " in the base colour.
        sb.setSpan(new ForegroundColorSpan(ROJO), sb.length() - 7, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cm.setText(sb);
        // La marca abre los ajustes de que se ve en CM Manager.
        cm.setOnClickListener(v -> queSeVe());
        cm.setContentDescription("Qu\u00e9 se ve en CM Manager");
        cabCm.addView(cm);
        cabRally = texto("", 12, SUAVE, true);
        cabRally.setSingleLine(true);
        cabRally.setEllipsize(TextUtils.TruncateAt.END);
        cabRally.setPadding(dp(8), 0, dp(6), 0);
        // Width 0 with weight 1 lets the rally name take whatever space the brand, live label and
        // arrow leave, and be cut with an ellipsis.
        cabCm.addView(cabRally, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView live = texto("\u25CF EN DIRECTO", 10.5f, VERDE, true);
        live.setLetterSpacing(0.1f);
        cabCm.addView(live);
        // Flecha para cambiar a CM Anota.
        TextView cambio = texto("\u21C4", 20, SUAVE, true);
        cambio.setPadding(dp(12), 0, dp(2), 0);
        cambio.setContentDescription("Cambiar a CM Anota");
        cambio.setOnClickListener(v -> { if (alVolver != null) alVolver.run(); });
        cabCm.addView(cambio);
        cuerpo.addView(cabCm);

        // El carnet se ve siempre, con o sin rally. Su hora se ajusta aqui mismo con -1 / +1.
        carnet = tarjeta();
        LinearLayout cLinea = fila();
        cLinea.addView(texto("CARNET DE RUTA", 14, TINTA, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        carnetSub = texto("", 12.5f, SUAVE, false);
        cLinea.addView(carnetSub);
        carnet.addView(cLinea);
        LinearLayout cHora = fila();
        cHora.setPadding(0, dp(8), 0, 0);
        TextView menos = boton("\u22121", CAJA, TINTA), mas = boton("+1", CAJA, TINTA);
        // The hour uses dark text on a light pill, unlike the rest of the dark card, so it stands
        // out.
        carnetHora = texto("--:--", 30, 0xFF14171B, true);
        carnetHora.setGravity(Gravity.CENTER);
        carnetHora.setBackground(redondo(0xFFEEF0F2, 12, 0));
        carnetHora.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        cHora.addView(menos, new LinearLayout.LayoutParams(dp(54), dp(50)));
        LinearLayout.LayoutParams lh = new LinearLayout.LayoutParams(0, dp(50), 1);
        lh.leftMargin = lh.rightMargin = dp(9);
        cHora.addView(carnetHora, lh);
        cHora.addView(mas, new LinearLayout.LayoutParams(dp(54), dp(50)));
        carnet.addView(cHora);
        // Each tap shifts the card hour by one minute; the send itself is delayed inside
        // `moverCarnet`.
        menos.setOnClickListener(v -> moverCarnet(-1));
        mas.setOnClickListener(v -> moverCarnet(1));

        LinearLayout fKpi = fila();
        fKpi.setPadding(0, dp(8), 0, 0);
        // `kpiSalida` and `kpiTras` are filled from the card data, while `kpiHora` is updated by
        // the `reloj` loop with the device time.
        kpiSalida = kpi(fKpi, "SALIDA", false);
        kpiHora = kpi(fKpi, "HORA", true);
        kpiTras = kpi(fKpi, "TRAS EL 1\u00ba", true);
        carnet.addView(fKpi);
        horario = new LinearLayout(ctx);
        horario.setOrientation(LinearLayout.VERTICAL);
        horario.setPadding(0, dp(6), 0, 0);
        carnet.addView(horario);
        // Child 0 of `carnet` is the title row; `pintarCarnet` hides or shows every child from
        // index 1 on and leaves that row visible.
        cuerpo.addView(carnet, margenArriba(dp(9)));

        // Tramo en curso y tarjeta de fin, en el mismo hueco.
        tramo = tarjeta();
        // Starts hidden and is shown by `pintarTramo` once an answer has been painted.
        tramo.setVisibility(GONE);
        cuerpo.addView(tramo, margenArriba(dp(9)));

        extras = new LinearLayout(ctx);
        extras.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(extras, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Hoja de comunicaciones que se arrastra entre recogida, media y alta.
        hoja = new LinearLayout(ctx) {
            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                // The starting point is recorded here too, because once a child takes the down
                // event `onTouchEvent` never sees it.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    yToque = e.getRawY();
                    altoToque = getHeight();
                    moviendo = false;
                }
                // Recogida o en la cabecera, el arrastre es de la hoja. En la lista, solo si
                // ya esta arriba del todo y el dedo baja.
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE
                        && Math.abs(e.getRawY() - yToque) > dp(10)
                        && (estado == 0 || e.getY() < dp(70)
                        || (!msgsScroll.canScrollVertically(-1) && e.getRawY() > yToque))) {
                    moviendo = true;
                    return true;
                }
                return false;
            }
            @Override public boolean onTouchEvent(MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        yToque = e.getRawY();
                        altoToque = getHeight();
                        moviendo = false;
                        return true;
                    // Height follows the finger, limited between collapsed and full; for example,
                    // with a start height of 400 px and the finger 150 px higher (dy = -150), 550
                    // px is requested and then clamped to `altoArriba()`.
                    case MotionEvent.ACTION_MOVE: {
                        float dy = e.getRawY() - yToque;
                        // A 6 dp dead zone keeps a slightly shaky tap from counting as a drag.
                        if (Math.abs(dy) > dp(6)) moviendo = true;
                        if (moviendo) ponerAlto(Math.round(Math.max(altoRecogida(),
                            Math.min(altoArriba(), altoToque - dy))), true);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        float dy = e.getRawY() - yToque;
                        if (!moviendo) {
                            // Sin desplazamiento cuenta como toque en la cabecera: abre o recoge
                            if (e.getY() < dp(70)) estado(estado == 0 ? 1 : 0);
                            return true;
                        }
                        // Arrastre hacia arriba abre al menos a media altura, hacia abajo recoge
                        int dest;
                        // Past a 40 dp threshold, an upward drag opens to at least half (from
                        // state 2 it stays at 2) and a downward drag collapses; smaller drags snap
                        // back to the current state's height.
                        if (dy < -dp(40)) dest = Math.max(estado, 1);
                        else if (dy > dp(40)) dest = 0;
                        else dest = estado;
                        estado(dest);
                        return true;
                    }
                }
                return true;
            }
        };
        hoja.setOrientation(LinearLayout.VERTICAL);
        hoja.setPadding(dp(14), dp(4), dp(14), dp(12));
        GradientDrawable hojaFondo = new GradientDrawable();
        hojaFondo.setColor(TARJETA);
        hojaFondo.setStroke(Math.max(1, dp(1)), 0xFF353C46);
        float hr = dp(20);
        // The radii go in corner order starting top-left, so only the two top corners are rounded
        // and the bottom edge sits flush with the screen.
        hojaFondo.setCornerRadii(new float[]{hr, hr, hr, hr, 0, 0, 0, 0});
        hoja.setBackground(hojaFondo);
        hoja.setElevation(dp(12));

        View agarrador = new View(ctx);
        agarrador.setBackground(redondo(0xFF4A525D, 3, 0));
        LinearLayout.LayoutParams lAg = new LinearLayout.LayoutParams(dp(46), dp(5));
        lAg.gravity = Gravity.CENTER_HORIZONTAL;
        lAg.topMargin = dp(4);
        lAg.bottomMargin = dp(6);
        hoja.addView(agarrador, lAg);

        LinearLayout cab = fila();
        cab.addView(texto("EQUIPO", 14, TINTA, true));
        badge = texto("", 12, 0xFFFFFFFF, true);
        badge.setBackground(redondo(ROJO, 99, 0));
        badge.setPadding(dp(8), dp(1), dp(8), dp(1));
        badge.setVisibility(GONE);
        LinearLayout.LayoutParams lBadge = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lBadge.leftMargin = dp(8);
        cab.addView(badge, lBadge);
        // Empty weighted spacer that pushes the arrow to the right edge of the header.
        cab.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        flecha = texto("\u25B2", 14, SUAVE, false);
        cab.addView(flecha);
        hoja.addView(cab);

        // Recogida: lo ultimo dicho, de una sola linea
        ultimo = texto("", 13.5f, TINTA, false);
        ultimo.setSingleLine(true);
        ultimo.setEllipsize(TextUtils.TruncateAt.END);
        ultimo.setPadding(0, dp(4), 0, 0);
        hoja.addView(ultimo);

        // Mensajes, lo mas reciente abajo. Se desvanecen por arriba en vez de cortarse.
        msgsScroll = new ScrollView(ctx);
        msgsScroll.setVerticalScrollBarEnabled(false);
        msgsScroll.setFadingEdgeLength(dp(24));
        msgsScroll.setVerticalFadingEdgeEnabled(true);
        msgs = new LinearLayout(ctx);
        msgs.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity together with `setFillViewport(true)` keeps a short list pinned to the
        // bottom of the area, next to the buttons, instead of at its top.
        msgs.setGravity(Gravity.BOTTOM);
        msgsScroll.addView(msgs);
        msgsScroll.setFillViewport(true);
        // Height 0 with weight 1 gives the list whatever height is left after the header, quick
        // replies and buttons.
        LinearLayout.LayoutParams lMsgs = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        lMsgs.topMargin = dp(6);
        hoja.addView(msgsScroll, lMsgs);

        // Respuestas rapidas del grupo abierto.
        opciones = new Flujo(ctx, dp(7));
        opciones.setVisibility(GONE);
        hoja.addView(opciones, margenArriba(dp(6)));

        // Botones de grupo: cada uno despliega sus respuestas rapidas, uno abierto a la vez,
        // y un toque en una la manda.
        grupos = fila();
        // Each group button is tagged with its name; `abrirGrupo` and `estado` find group buttons
        // only by that String tag, and the weights make the last two wider than "Ok".
        grupo("Ok", 0xFF15301F, 0xFF4CC37A, 1f);
        grupo("Problemas", 0xFF3B1715, 0xFFFF4436, 1.25f);
        grupo("Asistencia", 0xFF382810, 0xFFF0A83A, 1.25f);
        // Microfono al lado de los grupos.
        View mic = new Micro(ctx);
        mic.setBackground(redondo(ROJO, 12, 0));
        mic.setContentDescription("Hablar");
        mic.setOnClickListener(v -> { if (alHablar != null) alHablar.run(); });
        LinearLayout.LayoutParams lMic = new LinearLayout.LayoutParams(dp(58), dp(52));
        lMic.leftMargin = dp(7);
        grupos.addView(mic, lMic);
        hoja.addView(grupos, margenArriba(dp(8)));

        // Starts at the collapsed height of 80 dp at the bottom; the real height is applied later
        // by `onSizeChanged` and `estado`.
        addView(hoja, new LayoutParams(MATCH_PARENT, dp(80), Gravity.BOTTOM));
        verHoja();
    }

    /**
     * Converts dp to pixels with rounding; for example, at a density of 2.75, dp(10) = round(27.5)
     * = 28.
     */
    private int dp(float v) { return Math.round(v * density); }

    // --- hoja ----------------------------------------------------------------

    /** Abre o cierra la lista de un grupo y muestra sus respuestas rapidas. Las urgentes
     * van resaltadas en rojo para distinguirlas al primer vistazo. */
    private void abrirGrupo(final String nombre) {
        // Tapping the group that is already open closes it and returns the sheet to half height;
        // tapping another one switches to it.
        boolean cerrar = nombre.equals(grupoAbierto);
        grupoAbierto = cerrar ? null : nombre;
        for (int i = 0; i < grupos.getChildCount(); i++) {
            View b = grupos.getChildAt(i);
            if (!(b.getTag() instanceof String)) continue;
            boolean es = b.getTag().equals(grupoAbierto);
            ((GradientDrawable) b.getBackground()).setStroke(es ? dp(2) : 0,
                ((TextView) b).getCurrentTextColor());
        }
        opciones.removeAllViews();
        if (cerrar) { opciones.setVisibility(GONE); estado(1); return; }
        // A group with no list in `rapidos` still opens the sheet fully, but with no options
        // inside.
        JSONArray l = rapidos.optJSONArray(nombre);
        if (l != null) for (int i = 0; i < l.length(); i++) {
            final String t = l.optString(i);
            boolean urgente = esUrgente(t);
            TextView o = texto(t, 14.5f, urgente ? 0xFFFF4436 : TINTA, urgente);
            o.setPadding(dp(14), dp(9), dp(14), dp(9));
            o.setBackground(redondo(0xFF1A1E24, 99, urgente ? 0xFFFF4436 : 0xFF3A414B));
            // After sending, the same name is passed back, so if the group is still open it
            // closes, which collapses the options and returns to state 1.
            o.setOnClickListener(v -> { enviar(t); abrirGrupo(nombre); });
            opciones.addView(o);
        }
        opciones.setVisibility(VISIBLE);
        // State 2 is needed so the options row and the list both fit.
        estado(2);
    }

    /**
     * Room left below the lowest visible content (header, card, stage, extras), minus an 8 dp gap,
     * never less than the collapsed height; bottoms are only valid after layout, which is why
     * callers post to `h` before calling it.
     */
    private int altoAbierta() {
        int fin = cabCm.getBottom();
        for (View v : new View[]{carnet, tramo})
            if (v.getVisibility() == VISIBLE) fin = Math.max(fin, v.getBottom());
        if (extras.getChildCount() > 0) fin = Math.max(fin, extras.getBottom());
        return Math.max(altoRecogida(), getHeight() - fin - dp(8));
    }

    /**
     * Full height leaves only the brand header uncovered, with the same 8 dp gap and the same
     * collapsed minimum.
     */
    private int altoArriba() { return Math.max(altoRecogida(), getHeight() - cabCm.getBottom() - dp(8)); }

    private int altoRecogida() { return dp(80); }

    private void aviso(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a card with a title and optional time, appends it to `extras` and returns it so the
     * caller can add content below.
     */
    private LinearLayout bloque(String tit, String hora) {
        LinearLayout b = tarjeta();
        // El titulo se corta y la hora no.
        LinearLayout bl = fila();
        TextView t = texto(tit, 13, TINTA, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        bl.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (hora != null && !hora.isEmpty())
            bl.addView(texto(hora, 12, SUAVE, false));
        b.addView(bl);
        extras.addView(b, margenArriba(dp(9)));
        return b;
    }

    private TextView boton(String txt, int fondo, int color) {
        TextView b = texto(txt, 15, color, true);
        b.setGravity(Gravity.CENTER);
        // Buttons whose text is the main ink colour get a grey border; coloured buttons such as
        // the groups get none.
        b.setBackground(redondo(fondo, 12, color == TINTA ? 0xFF3A414B : 0));
        b.setClickable(true);
        return b;
    }

    /** Burbuja de mensaje: autor y hora arriba, el texto debajo; las propias a la derecha. */
    private void burbuja(String quien, String hora, String texto, boolean mio,
                         boolean urgente, final boolean provisional) {
        // Header and body are one spanned text: the author in bold and coloured, then the time in
        // a dimmer colour, both at 11 dp, then a newline and the body at the view's 15 sp.
        TextView b = new TextView(getContext());
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(quien.toUpperCase());
        // Flag 33 is `Spanned.SPAN_EXCLUSIVE_EXCLUSIVE`, the same flag used by name in the
        // constructor.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 33);
        // Only received urgent messages get a red author; for own messages urgency is shown by the
        // background and border.
        sb.setSpan(new ForegroundColorSpan(urgente && !mio ? 0xFFFF4436 : SUAVE),
            0, sb.length(), 33);
        int h0 = sb.length();
        sb.append("   ").append(hora);
        sb.setSpan(new ForegroundColorSpan(TENUE), h0, sb.length(), 33);
        sb.setSpan(new AbsoluteSizeSpan(11, true), 0, sb.length(), 33);
        sb.append("\n").append(texto);
        b.setText(sb);
        b.setTextColor(TINTA);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setLineSpacing(0, 1.1f);
        b.setPadding(dp(10), dp(7), dp(10), dp(7));
        int fondo = mio ? (urgente ? 0xFF3B1715 : 0xFF2A1513) : (urgente ? 0xFF1D1212 : 0xFF14171C);
        int borde = mio ? (urgente ? 0xFFFF4436 : 0xFF5A2420) : (urgente ? 0xFF7A2A24 : 0xFF23272E);
        b.setBackground(redondo(fondo, 12, borde));
        // Provisional bubbles are tagged with their text so `quitarProvisional` can find them; two
        // provisional bubbles with the same text share a tag.
        if (provisional) b.setTag("prov:" + texto);   // para poder quitarla luego
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = dp(8);
        lp.gravity = mio ? Gravity.END : Gravity.START;
        if (mio) lp.leftMargin = dp(30);            // propio a la derecha
        else lp.rightMargin = dp(20);               // recibido a la izquierda
        // Older bubbles are dropped from the top so the list never holds more than 40 views.
        msgs.addView(b, lp);
        while (msgs.getChildCount() > 40) msgs.removeViewAt(0);
        // Recogida: una linea, siempre lo ultimo
        ultimo.setText(quien.toUpperCase() + "  \u00b7  " + texto);
        // Pegarse al ultimo mensaje.
        msgsScroll.post(() -> msgsScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Dato de la tarjeta de fin de tramo, con el color segun su tipo:
     * <ul>
     *   <li>a = ambar: el rival a batir.</li>
     *   <li>p = morado: la general.</li>
     *   <li>r = rojo: a peor, o lo que se tiene el lider.</li>
     *   <li>v = verde: a mejor, o lider.</li>
     *   <li>cualquier otro (g) = gris: tus datos.</li>
     * </ul>
     */
    private View celda(char tipo, String etiqueta, String dato, float sp) {
        // `fondo` is the cell background, `letra` the label colour and `tinte` the value colour;
        // any unknown type character falls into the grey default.
        int fondo, letra, tinte;
        switch (tipo) {
            case 'a': fondo = 0xFF412402; letra = 0xFFEF9F27; tinte = 0xFFFAEEDA; break;
            case 'p': fondo = 0xFF2B1D52; letra = 0xFFB9A6F5; tinte = 0xFFF0EBFF; break;
            case 'r': fondo = 0xFF501313; letra = 0xFFF09595; tinte = 0xFFFCEBEB; break;
            case 'v': fondo = 0xFF173404; letra = 0xFF97C459; tinte = 0xFFEAF3DE; break;
            default:  fondo = 0xFF252A32; letra = 0xFFC9CFD6; tinte = 0xFFFFFFFF; break;
        }
        LinearLayout c = new LinearLayout(getContext());
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(redondo(fondo, 10, 0));
        c.setPadding(dp(10), dp(5), dp(10), dp(6));
        // Etiqueta y dato a una linea cada uno.
        TextView lbl = texto(etiqueta, 11, letra, true);
        lbl.setSingleLine(true);
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(lbl);
        TextView val = texto(dato, sp, tinte, true);
        val.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        val.setSingleLine(true);
        c.addView(val);
        return c;
    }

    /**
     * One decimal with a comma and no sign; for example, -0.84 becomes "0,8", so callers add "+"
     * or "−" themselves.
     */
    private static String dec(double d) {
        return String.format(Locale.ROOT, "%.1f", Math.abs(d)).replace('.', ',');
    }

    /**
     * Case-insensitive prefix match against the server list; blank entries are skipped so they do
     * not mark every message as urgent. For example, an entry "  Grua " matches "grúa... " only if
     * the text starts with "grua".
     */
    private boolean esUrgente(String t) {
        for (int i = 0; i < urgentesTxt.length(); i++) {
            String p = urgentesTxt.optString(i).trim().toLowerCase();
            if (!p.isEmpty() && t.toLowerCase().startsWith(p)) return true;
        }
        return false;
    }

    private void estado(int s) {
        // Any state below fully open closes an open group, hiding its options and clearing every
        // group border.
        if (s < 2 && grupoAbierto != null) {
            grupoAbierto = null;
            opciones.setVisibility(GONE);
            for (int i = 0; i < grupos.getChildCount(); i++) {
                View b = grupos.getChildAt(i);
                if (b.getTag() instanceof String)
                    ((GradientDrawable) b.getBackground()).setStroke(0, 0);
            }
        }
        estado = s;
        // Opening the sheet at any height counts as reading, so the unread count and badge are
        // cleared.
        if (s > 0) {
            sinLeer = 0;
            badge.setVisibility(GONE);
        }
        verHoja();
        int dest = s == 0 ? altoRecogida() : s == 1 ? altoAbierta() : altoArriba();
        // Animada: sin esto el cambio de altura es brusco
        ValueAnimator va = ValueAnimator.ofInt(hoja.getHeight() > 0 ? hoja.getHeight()
            : altoRecogida(), dest);
        va.setDuration(300);
        va.setInterpolator(new android.view.animation.DecelerateInterpolator());
        // `sync` is false here because `verHoja` has already set visibility for the new state.
        va.addUpdateListener(a -> ponerAlto((Integer) a.getAnimatedValue(), false));
        va.start();
    }

    private LinearLayout fila() {
        LinearLayout f = new LinearLayout(getContext());
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        return f;
    }

    /** Fila de opcion con titulo y explicacion. */
    private LinearLayout filaOpcion(String titulo, String resto) {
        LinearLayout f = fila();
        f.setPadding(0, dp(10), 0, dp(10));
        LinearLayout t = new LinearLayout(getContext());
        t.setOrientation(LinearLayout.VERTICAL);
        t.addView(texto(titulo, 16, TINTA, true));
        t.addView(texto(resto, 12.5f, SUAVE, false));
        f.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return f;
    }

    /**
     * Examples: 0 gives "=", 2 gives "↑2", -3 gives "↓3".
     */
    private static String flechaEv(int evol) {
        return evol == 0 ? "=" : (evol > 0 ? "\u2191" : "\u2193") + Math.abs(evol);
    }

    /** Boton de un grupo de respuestas rapidas. */
    private void grupo(final String nombre, int color, int arena, float peso) {
        // The group button shows its own `arena` colour as text, and `boton` takes no border
        // because that colour is not `TINTA`.
        TextView g = boton(nombre + " \u25be", color, arena);
        g.setTag(nombre);
        g.setOnClickListener(v -> abrirGrupo(nombre));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(52), peso);
        if (grupos.getChildCount() > 0) lp.leftMargin = dp(7);
        grupos.addView(g, lp);
    }

    /**
     * Minutes of the day to HH:MM, wrapping past midnight both ways: 1500 gives "01:00"; any
     * negative value gives "--:--" instead of wrapping.
     */
    private static String hhmm(int min) {
        if (min < 0) return "--:--";
        min = (min % 1440 + 1440) % 1440;
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }

    private TextView kpi(LinearLayout f, String etiqueta, boolean margen) {
        LinearLayout k = new LinearLayout(getContext());
        k.setOrientation(LinearLayout.VERTICAL);
        k.setGravity(Gravity.CENTER);
        k.setBackground(redondo(CAJA, 11, 0));
        k.setPadding(dp(4), dp(5), dp(4), dp(5));
        // Starts as an em dash until `pintarCarnet` or `reloj` writes a value.
        TextView v = texto("\u2014", 17, TINTA, true);
        v.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        k.addView(v);
        TextView e = texto(etiqueta, 10, SUAVE, false);
        e.setLetterSpacing(0.06f);
        k.addView(e);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (margen) lp.leftMargin = dp(7);
        f.addView(k, lp);
        return v;
    }

    /** Bloque con su titulo y el aviso de que aun no hay datos. */
    private void vacioBloque(String titulo, String txt) {
        bloque(titulo, "").addView(vacio(txt));
    }

    /**
     * Un bloque de texto plano de un campo. Con el ajuste apagado ni se pinta; sin valor,
     * avisa de que aun no hay informacion.
     */
    private void linea(String attr, String titulo, JSONObject d) {
        // With the setting off nothing is added; with no data object an empty-state block is shown
        // instead.
        if (!ver(attr)) return;
        if (d == null) { vacioBloque(titulo, "A\u00fan no hay informaci\u00f3n"); return; }
        LinearLayout b = bloque(titulo, d.optString("hora"));
        TextView t = texto(d.optString("texto"), 14, TINTA, false);
        // Long notices are cut at three lines so a single block cannot take over the column.
        t.setMaxLines(3);
        t.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(t, margenArriba(dp(3)));
    }

    /**
     * A single stored Runnable instance, so `removeCallbacks` in `moverCarnet` can cancel a send
     * that is already scheduled.
     */
    private final Runnable mandarHora = this::mandarHoraYa;
    private boolean horaPendiente;

    private void mandarHoraYa() {
        horaPendiente = false;
        // Snapshots the values on the main thread; taps that come after this are sent later by the
        // next scheduled run.
        final int id = carnetId, rally = rallyId, min = carnetMin;
        final String txt = hhmm(min);
        final Context app = getContext().getApplicationContext();
        red.execute(() -> {
            JSONObject peticion = new JSONObject();
            try { peticion.put("rally", rally).put("id", id).put("hora", txt); } catch (Exception ig) {}
            JSONObject r = Cuenta.llamar(app, "directo_hora", peticion, true);
            h.post(() -> {
                String msg;
                if (r.optBoolean("ok")) {
                    // Only a successful answer moves the confirmed hour; `moverCarnet` measures
                    // the schedule shift against this value.
                    carnetMinServidor = min;
                    msg = "Hora del carnet: " + txt + ". Avisado el equipo";
                } else {
                    // Si falla, vuelve a lo que diga el servidor
                    carnetMin = carnetMinServidor;
                    carnetHora.setText(hhmm(carnetMin));
                    msg = r.optString("error", "No se ha podido cambiar la hora");
                }
                aviso(msg);
                pedirYa();
            });
        });
    }

    private LinearLayout.LayoutParams margenArriba(int px) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = px;
        return lp;
    }

    /** Pinta lo nuevo. Cada mensaje entra una sola vez aunque vuelvan a traerlo. */
    private void mensajes(JSONObject r, int no_primera) {
        JSONArray l = r.optJSONArray("mensajes");
        if (l != null) for (int i = 0; i < l.length(); i++) {
            JSONObject m = l.optJSONObject(i);
            // Ids at or below `desde` are skipped, so a message sent again is painted once;
            // `desde` moves forward inside the loop, so it assumes ids arrive in ascending order.
            if (m == null || m.optInt("id") <= desde) continue;
            desde = m.optInt("id");
            // El propio ya se pinto al mandarlo: se quita la burbuja provisional y se pinta
            // lo que manda el servidor.
            if (m.optBoolean("mio")) quitarProvisional(m.optString("texto"));
            burbuja(m.optString("quien"), m.optString("hora"), textoMensaje(m),
                m.optBoolean("mio"), m.optBoolean("urgente")
                    || "sensor".equals(m.optString("tipo")), false);
            if (no_primera > 0 && !m.optBoolean("mio") && estado == 0) sinLeer++;
        }
        badge.setText(String.valueOf(sinLeer));
        badge.setVisibility(sinLeer > 0 ? VISIBLE : GONE);
    }

    /** "H:MM" a minutos del dia. -1 si no se entiende. */
    private static int minutos(String hhmm) {
        try {
            String[] t = hhmm.split(":");
            return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
        } catch (Exception e) { return -1; }
    }

    private void moverCarnet(int minutos) {
        // Ignored while there is no card or its hour is unknown.
        if (carnetId == 0 || carnetMin < 0) return;
        carnetMin = (carnetMin + minutos + 1440) % 1440;   // 00:00 − 1 es 23:59
        carnetHora.setText(hhmm(carnetMin));
        // Las siguientes del horario se mueven lo mismo que la principal.
        for (int i = 0; i < horasHorario.size(); i++)
            horasHorario.get(i).setText(hhmm(minHorario.get(i) + (carnetMin - carnetMinServidor)));
        // El envio espera: con +/- 1 es facil dar mas de un toque seguido y se manda
        // solo el ultimo valor.
        horaPendiente = true;
        // Debounce: each tap resets a 1200 ms timer, so a run of taps sends only the final hour;
        // `horaPendiente` keeps incoming polls from overwriting it meanwhile.
        h.removeCallbacks(mandarHora);
        h.postDelayed(mandarHora, 1200);
    }

    private void pedirYa() {
        // Only one status request at a time; calls made while one is in flight are dropped rather
        // than queued.
        if (pidiendo || !Cuenta.dentro(getContext())) return;
        pidiendo = true;
        // The local copy is sent to the server and then passed to `pintar` as `no_primera`, so the
        // paint knows whether this was an incremental request.
        final int desde = this.desde;
        final Context app = getContext().getApplicationContext();
        red.execute(() -> {
            JSONObject peticion = new JSONObject();
            try { peticion.put("desde", desde); } catch (Exception ig) {}
            JSONObject r = Cuenta.llamar(app, "directo", peticion, true);
            h.post(() -> {
                pidiendo = false;
                // Failed answers leave the screen as it is; `pidiendo` is still cleared so the
                // next poll can try again.
                if (r.optBoolean("ok")) pintar(r, desde);
            });
        });
    }

    /** Fila de algo que se ve siempre, sin interruptor. */
    private LinearLayout opcionFija(String a, String b) {
        LinearLayout f = filaOpcion(a, b);
        TextView siempre = texto("Siempre", 12, SUAVE, false);
        siempre.setPadding(dp(10), dp(3), dp(10), dp(3));
        siempre.setBackground(redondo(Color.TRANSPARENT, 99, 0xFF3A414B));
        f.addView(siempre);
        return f;
    }

    private boolean pidiendo;

    /**
     * `no_primera` is 0 for the first load and for repaints from `ultimaR`; only then can a rally
     * change be painted straight away instead of being fetched again.
     */
    private void pintar(JSONObject r, int no_primera) {
        JSONObject rally = r.optJSONObject("rally");
        boolean hay = rally != null;
        if (hayRally == null || hayRally != hay) {
            hayRally = hay;
        }
        if (!hay) {
            // Sin rally: si antes lo habia, se vacian los mensajes y se vuelve a pedir todo.
            if (rallyId != 0) { rallyId = 0; desde = 0; msgs.removeAllViews(); if (no_primera != 0) { pedirYa(); return; } }
            cabRally.setText("Sin rally hoy");
            JSONObject nr = r.optJSONObject("rapidos"); if (nr != null) rapidos = nr;
            JSONArray nu = r.optJSONArray("urgentes_txt"); if (nu != null) urgentesTxt = nu;
            mensajes(r, no_primera);
            ultimaR = r;
            pintarCarnet(null, null);
            // Sin rally el tramo solo avisa de que aun no hay resultados.
            if (ver("resultados")) pintarTramo(null, ""); else tramo.setVisibility(GONE);
            pintarExtras(r);
            // Posted so the bottoms read by `altoAbierta` come from the new layout; the first
            // answer with more than 220 dp of free space opens the sheet to half once, later
            // answers only resize it if it is already at half.
            h.post(() -> { if (primeraVez && altoAbierta() > dp(220)) { primeraVez = false; estado(1); }
                else if (estado == 1) ponerAlto(altoAbierta(), false); });
            return;
        }

        int nuevoRally = rally.optInt("id");
        // A different rally id starts over: the old rally's messages are removed and, for an
        // incremental answer, a full request is made instead of mixing message ids.
        if (nuevoRally != rallyId) {
            rallyId = nuevoRally;
            desde = 0;
            msgs.removeAllViews();
            if (no_primera != 0) { pedirYa(); return; }
        }
        String et = rally.optString("etapa");
        cabRally.setText(rally.optString("nombre") + (et.isEmpty() ? "" : " \u00b7 " + et));

        // Respuestas rapidas y textos urgentes de la hoja.
        JSONObject a = r.optJSONObject("rapidos"); if (a != null) rapidos = a;
        JSONArray b = r.optJSONArray("urgentes_txt"); if (b != null) urgentesTxt = b;

        pintarCarnet(r.optJSONObject("carnet"), r.optJSONArray("horario"));

        ultimaR = r;
        if (ver("resultados")) pintarTramo(r.optJSONObject("tramo"), rally.optString("dorsal"));
        else tramo.setVisibility(GONE);
        pintarExtras(r);
        h.post(() -> { if (primeraVez && altoAbierta() > dp(220)) { primeraVez = false; estado(1); }
            else if (estado == 1) ponerAlto(altoAbierta(), false); });
        // Unlike the no-rally branch, messages are painted last, after the blocks and the posted
        // resize.
        mensajes(r, no_primera);
    }

    /**
     * Empty-state row added to the card the first time it is needed and then only shown, hidden or
     * relabelled.
     */
    private LinearLayout carnetVacio;

    private void pintarCarnet(JSONObject c, JSONArray horario) {
        // Sin carnet ni horario el bloque no desaparece: avisa de que aun no lo hay.
        boolean vacio = c == null && (horario == null || horario.length() == 0);
        carnet.setVisibility(VISIBLE);
        for (int i = 1; i < carnet.getChildCount(); i++) {
            View v = carnet.getChildAt(i);
            if (v != carnetVacio) v.setVisibility(vacio ? GONE : VISIBLE);
        }
        if (vacio) {
            if (carnetVacio == null) {
                carnetVacio = vacio(Boolean.TRUE.equals(hayRally)
                    ? "A\u00fan no hay carnet de ruta" : "Hoy no hay rally: a\u00fan no hay carnet de ruta");
                carnet.addView(carnetVacio);
            }
            carnetSub.setText("");
            carnetVacio.setVisibility(VISIBLE);
            ((TextView) carnetVacio.getChildAt(1)).setText(
                Boolean.TRUE.equals(hayRally) ? "A\u00fan no hay carnet de ruta"
                    : "Hoy no hay rally: a\u00fan no hay carnet de ruta");
        } else if (carnetVacio != null) carnetVacio.setVisibility(GONE);
        if (c != null) {
            // La hora del servidor solo manda si el usuario no la esta moviendo; si no,
            // un refresco a mitad de toques la anularia.
            int min = minutos(c.optString("hora"));
            // The server hour replaces the local one only when no change is waiting to be sent and
            // the card or its confirmed minute has changed, so a poll in the middle of a run of
            // taps does not undo them.
            if (!horaPendiente && (c.optInt("id") != carnetId || min != carnetMinServidor)) {
                carnetId = c.optInt("id");
                carnetMinServidor = min;
                carnetMin = min;
            }
            carnetSub.setText("pr\u00f3ximo control \u00b7 " + c.optString("codigo"));
            carnetHora.setText(hhmm(carnetMin));
            kpiSalida.setText(c.optInt("puesto") > 0
                ? c.optInt("puesto") + "\u00ba" : "\u2014");
            int tras = c.optInt("tras_primero_min");
            // Examples: 0 or less gives "0 min", 45 gives "+45 min", 75 gives "+1h15".
            kpiTras.setText(tras <= 0 ? "0 min"
                : tras >= 60 ? "+" + (tras / 60) + "h" + String.format(Locale.ROOT, "%02d", tras % 60)
                : "+" + tras + " min");
        }

        // The schedule rows are rebuilt from scratch on every paint, and both parallel lists are
        // cleared with them so their indexes stay aligned.
        this.horario.removeAllViews();
        horasHorario.clear();
        minHorario.clear();
        if (horario == null) return;
        // Solo los tres siguientes.
        for (int i = 0; i < Math.min(3, horario.length()); i++) {
            JSONObject p = horario.optJSONObject(i);
            if (p == null) continue;
            LinearLayout fila = fila();
            fila.setPadding(0, dp(5), 0, dp(5));
            // While a change is pending, rebuilt rows get the same shift as the main hour so a
            // poll does not reset them.
            TextView hora = texto(hhmm(minutos(p.optString("hora"))
                + (horaPendiente ? carnetMin - carnetMinServidor : 0)), 14.5f, TINTA, true);
            hora.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            fila.addView(hora, new LinearLayout.LayoutParams(dp(50), WRAP_CONTENT));
            // Las tres siguientes llevan el mismo desfase que la principal.
            horasHorario.add(hora);
            minHorario.add(minutos(p.optString("hora")));
            String tipo = p.optString("tipo").toLowerCase();
            // "tc" and "as" entries get their own badge colours; the type is lower-cased first so
            // case does not matter.
            TextView badge = texto(p.optString("codigo"), 12,
                tipo.equals("tc") ? 0xFFFFFFFF : tipo.equals("as") ? 0xFFB5D4F4 : TINTA, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(redondo(tipo.equals("tc") ? ROJO : tipo.equals("as") ? 0xFF042C53 : 0xFF2A2E35, 5, 0));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(50), WRAP_CONTENT);
            bp.rightMargin = dp(8);
            fila.addView(badge, bp);
            TextView n = texto(p.optString("nombre"), 14, TINTA, false);
            n.setSingleLine(true);
            n.setEllipsize(TextUtils.TruncateAt.END);
            fila.addView(n, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            fila.addView(texto(p.optString("detalle"), 12, TENUE, false));
            // Separador entre filas del horario
            View linea = new View(getContext());
            linea.setBackgroundColor(0xFF23282F);
            this.horario.addView(linea, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(1))));
            this.horario.addView(fila);
        }
    }

    private void pintarExtras(JSONObject r) {
        // Every extra block is rebuilt on each paint, so switching a setting off removes its block
        // on the next `pintar`.
        extras.removeAllViews();
        // Cada bloque sale si su ajuste esta encendido; sin datos, con un aviso en vez de
        // desaparecer en silencio.
        JSONObject w = r.optJSONObject("meteo");
        if (ver("meteo") && w == null) vacioBloque("TIEMPO", "A\u00fan no hay informaci\u00f3n del tiempo");
        if (ver("meteo") && w != null) {
            LinearLayout b = bloque("TIEMPO"
                    + (w.optString("donde").isEmpty() ? "" : " \u00b7 "
                        + w.optString("donde").toUpperCase()), w.optString("hora"));
            LinearLayout l = fila();
            // The temperature is rounded to whole degrees, and a dash is shown when the field is
            // absent.
            TextView temp = texto(w.has("temp")
                ? Math.round(w.optDouble("temp")) + "\u00b0" : "\u2014", 28, TINTA, true);
            temp.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            l.addView(temp);
            String cielo = w.optString("cielo");
            // Rain is joined to the sky text on the same line, wind goes on a new line, and the
            // road condition is added to the end.
            if (w.has("lluvia")) cielo += (cielo.isEmpty() ? "" : " \u00b7 ")
                + "lluvia " + w.optInt("lluvia") + " %";
            if (w.has("viento")) cielo += (cielo.isEmpty() ? "" : "\n")
                + "viento " + w.optInt("viento") + " km/h";
            TextView detalle = texto(w.optString("firme").isEmpty() ? cielo
                : cielo + " \u00b7 " + w.optString("firme"), 13, SUAVE, false);
            detalle.setPadding(dp(12), 0, 0, 0);
            l.addView(detalle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            b.addView(l, margenArriba(dp(4)));
        }
        JSONObject as = r.optJSONObject("asistencia");
        if (ver("asistencia") && as == null)
            vacioBloque("PR\u00d3XIMA ASISTENCIA", "A\u00fan no hay informaci\u00f3n de la asistencia");
        if (ver("asistencia") && as != null) {
            LinearLayout b = bloque("PR\u00d3XIMA " + as.optString("nombre", "ASISTENCIA").toUpperCase(),
                    as.optString("hora") + (as.has("min")
                        ? " \u00b7 " + as.optInt("min") + " min" : ""));
            JSONArray ts = as.optJSONArray("tareas");
            // At most four tasks are listed; done tasks get a ticked box and the dimmer colour.
            if (ts != null) for (int i = 0; i < Math.min(4, ts.length()); i++) {
                JSONObject t = ts.optJSONObject(i);
                if (t == null) continue;
                TextView tt = texto((t.optBoolean("hecha") ? "\u2611  " : "\u2610  ")
                    + t.optString("texto"), 14, t.optBoolean("hecha") ? SUAVE : TINTA, false);
                tt.setPadding(0, dp(3), 0, dp(3));
                b.addView(tt);
            }
        }
        JSONObject cl = r.optJSONObject("clasif");
        if (ver("clasif") && cl == null) vacioBloque("CLASIFICACI\u00d3N", "A\u00fan no hay clasificaci\u00f3n");
        if (ver("clasif") && cl != null) {
            LinearLayout b = bloque("CLASIFICACI\u00d3N", cl.optString("tras", ""));
            LinearLayout l = fila();
            // Overall and category cells appear only for positions above 0, so a block with both
            // missing shows just its title.
            if (cl.optInt("general") > 0)
                l.addView(celda('p', "General " + flechaEv(cl.optInt("gen_evol")),
                    cl.optInt("general") + "\u00ba", 20), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (cl.optInt("cat") > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                lp.leftMargin = dp(6);
                l.addView(celda('v', cl.optString("agr", "Categor\u00eda") + " "
                        + flechaEv(cl.optInt("cat_evol")), cl.optInt("cat") + "\u00ba", 20), lp);
            }
            b.addView(l, margenArriba(dp(4)));
        }
        linea("ruedas", "RUEDAS", r.optJSONObject("ruedas"));
        linea("gasolina", "GASOLINA", r.optJSONObject("gasolina"));
        linea("tablon", "TABL\u00d3N OFICIAL", r.optJSONObject("tablon"));
    }

    /** Tramo en curso con su crono o, al llegar, la tarjeta de fin de tramo. */
    private void pintarTramo(JSONObject t, String dorsalPorDefecto) {
        // The stopwatch reference is dropped on every paint, so `reloj` only ever updates the view
        // built for the current answer.
        tramo.removeAllViews();
        crono = null;
        salidaTs = 0;
        // With no stage data the card still shows with an empty-state message.
        if (t == null) {
            tramo.setVisibility(VISIBLE);
            tramo.addView(titulo("FIN DE TRAMO", ""));
            tramo.addView(vacio("A\u00fan no hay resultados de tramo"));
            return;
        }
        tramo.setVisibility(VISIBLE);
        boolean fin = "fin".equals(t.optString("estado"));
        // For a finished stage the fields come from its `tarjeta`; a finished stage without one
        // hides the card.
        JSONObject d = fin ? t.optJSONObject("tarjeta") : t;
        if (d == null) { tramo.setVisibility(GONE); return; }

        // The card's own race number wins, falling back to the rally's number passed in.
        String dorsal = !d.optString("dorsal").isEmpty() ? d.optString("dorsal") : dorsalPorDefecto;
        LinearLayout cab = fila();
        TextView tit = texto((fin ? "FIN DE TRAMO" : "TRAMO EN CURSO")
            + (dorsal.isEmpty() ? "" : " \u00b7 #" + dorsal), 11.5f, ROJO, true);
        tit.setLetterSpacing(0.08f);
        cab.addView(tit, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        cab.addView(texto(fin ? t.optString("hora") : "salida " + t.optString("salida"),
            11.5f, 0xFFA3ABB4, true));
        tramo.addView(cab);
        LinearLayout tc = fila();
        tc.setGravity(Gravity.CENTER);
        tc.setPadding(0, dp(6), 0, 0);
        TextView cod = texto(fin ? d.optString("tc") : d.optString("codigo"),
            19, 0xFFFFFFFF, true);
        cod.setBackground(redondo(ROJO, 6, 0));
        cod.setPadding(dp(10), dp(1), dp(10), dp(1));
        tc.addView(cod);
        TextView nombre = texto(d.optString("nombre"), 20, TINTA, true);
        nombre.setPadding(dp(9), 0, 0, 0);
        nombre.setSingleLine(true);
        nombre.setEllipsize(TextUtils.TruncateAt.END);
        tc.addView(nombre);
        tramo.addView(tc);

        if (!fin) {
            // En pleno tramo solo va el crono; el tiempo oficial llega con la tarjeta.
            TextView e = texto("", 36, TINTA, true);
            e.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            e.setGravity(Gravity.CENTER);
            tramo.addView(e);
            // The running stopwatch is driven by `reloj` from `salida_ts`; nothing is shown until
            // its first 100 ms tick.
            salidaTs = t.optLong("salida_ts");
            crono = e;
            double km = t.optDouble("km", 0);
            TextView aviso = texto((km > 0 ? String.format(Locale.ROOT, "%.1f", km)
                .replace('.', ',') + " km \u00b7 " : "") + "el tiempo oficial sale al llegar",
                12.5f, SUAVE, false);
            aviso.setGravity(Gravity.CENTER);
            tramo.addView(aviso);
            return;
        }

        // Tarjeta de fin: celdas de dos en dos por fila.
        List<View> c = new ArrayList<>();
        // Penalty seconds go next to the stage label; for example, penalty 10 gives "Tiempo <tc>
        // (+10 s)".
        String tc2 = "Tiempo " + d.optString("tc") + (d.optInt("penal") > 0 ? " (+" + d.optInt("penal") + " s)" : "");
        c.add(celda('g', tc2, d.optString("tiempo"), 24));
        // La anterior pasada por el mismo tramo.
        JSONObject pa = d.optJSONObject("pasada");
        // Compared with the previous run, a difference of zero or less is green with a minus sign
        // and a positive one red with a plus; `dec` drops the sign, so it is added here.
        c.add(pa != null
            ? celda(pa.optDouble("dif") <= 0 ? 'v' : 'r', "Anterior pasada \u00b7 " + pa.optString("tc"),
                (pa.optDouble("dif") <= 0 ? "\u2212" : "+") + dec(pa.optDouble("dif")) + " s", 20)
            : celda('g', "Anterior pasada", "\u2014", 20));
        if (d.optInt("pos") > 0) {
            int ev = d.optInt("evol");
            // The category cell is green when `evol` is above 0, red when below 0 and grey when 0.
            c.add(celda(ev > 0 ? 'v' : ev < 0 ? 'r' : 'g', "Categor\u00eda " + flechaEv(ev),
                d.optInt("pos") + "\u00ba " + d.optString("agr"), 20));
        }
        JSONObject ge = d.optJSONObject("general");
        if (ge != null && ge.optInt("pos") > 0)
            c.add(celda('p', "General " + flechaEv(ge.optInt("evol")),
                ge.optInt("pos") + "\u00ba general", 20));
        // Rival a batir y su diferencia.
        JSONObject ri = d.optJSONObject("rival");
        if (ri != null) {
            c.add(celda('a', "A batir"
                    + (ri.optString("dorsal").isEmpty() ? "" : " #" + ri.optString("dorsal")),
                dec(ri.optDouble("dif")) + " s", 20));
        }
        JSONObject li = d.optJSONObject("lider");
        if (li != null) {
            // The leader label says "agr." when the category text starts with "Agr" and "clase"
            // otherwise; with no leader data and position 1, a green "Líder" cell is shown
            // instead.
            c.add(celda('r', "1\u00ba " + (d.optString("agr").startsWith("Agr") ? "agr." : "clase")
                    + (li.optString("dorsal").isEmpty() ? "" : " #" + li.optString("dorsal")),
                "+" + dec(li.optDouble("dif")) + " s", 20));
        } else if (d.optInt("pos") == 1)
            c.add(celda('v', "Categor\u00eda", "L\u00edder", 20));
        // Cells are laid out two per row, each half by weight; for example, five cells make three
        // rows, the last padded with an empty view so its cell keeps half the width.
        for (int i = 0; i < c.size(); i += 2) {
            LinearLayout row = fila();
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            row.addView(c.get(i), lp);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            lp2.leftMargin = dp(6);
            // Sin pareja, un hueco vacio ocupa la otra mitad.
            row.addView(i + 1 < c.size() ? c.get(i + 1) : new View(getContext()), lp2);
            tramo.addView(row, margenArriba(dp(6)));
        }
    }

    /**
     * `sync` is true only while dragging, when the list and buttons are hidden as soon as the
     * height is within 40 dp of collapsed; animated changes leave visibility to `verHoja`.
     */
    private void ponerAlto(int px, boolean sync) {
        ViewGroup.LayoutParams lp = hoja.getLayoutParams();
        lp.height = px;
        hoja.setLayoutParams(lp);
        if (sync) {
            boolean alta = px > altoRecogida() + dp(40);
            msgsScroll.setVisibility(alta ? VISIBLE : INVISIBLE);
            grupos.setVisibility(alta ? VISIBLE : INVISIBLE);
        }
    }

    /** Lista de todo lo que la capa puede mostrar, con interruptor. Se abre tocando la marca. */
    private void queSeVe() {
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(4), 0, dp(4), dp(8));
        // Lo que no se apaga nunca va sin interruptor.
        l.addView(opcionFija("Carnet de ruta",
            "Pr\u00f3ximo control con \u22121 / +1 y los 3 siguientes"));
        // One switch per entry in OPCIONES, starting from the current `ver` value and saved as an
        // int under "cm_ver_" plus the key.
        for (final String[] o : OPCIONES) {
            LinearLayout f = filaOpcion(o[1], o[2]);
            Switch sw = new Switch(getContext());
            sw.setChecked(ver(o[0]));
            sw.setOnCheckedChangeListener((b, marcado) -> {
                Prefs.ponNum(getContext(), "cm_ver_" + o[0], marcado ? 1 : 0);
                // Se pinta enseguida con lo ultimo recibido, sin esperar a la siguiente consulta.
                if (ultimaR != null) pintar(ultimaR, 0);
            });
            f.addView(sw);
            l.addView(f);
        }
        l.addView(opcionFija("Comunicaciones", "Mensajes del equipo y respuestas r\u00e1pidas"));
        ScrollView sv = new ScrollView(getContext());
        sv.addView(l);
        new Hoja(getContext()).setTitle("Qu\u00e9 se ve en CM Manager").setView(sv)
            .setPositiveButton("Listo", null).show();
    }

    /** Quita la burbuja provisional de un mensaje propio. */
    private boolean quitarProvisional(String texto) {
        // Removes only the first bubble with a matching tag, so with two identical provisional
        // texts each server echo clears one.
        String marca = "prov:" + texto;
        for (int i = 0; i < msgs.getChildCount(); i++)
            if (marca.equals(msgs.getChildAt(i).getTag())) {
                msgs.removeViewAt(i);
                return true;
            }
        return false;
    }

    // --- utilidades de UI --------------------------------------------------

    private GradientDrawable redondo(int color, float radioDp, int borde) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radioDp));
        // A border colour of 0 means no border; a stroke is never thinner than one pixel.
        if (borde != 0) d.setStroke(Math.max(1, dp(1)), borde);
        return d;
    }

    private LinearLayout tarjeta() {
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(redondo(TARJETA, 16, BORDE));
        l.setPadding(dp(12), dp(10), dp(12), dp(10));
        return l;
    }

    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView v = new TextView(getContext());
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (negrita) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** La tarjeta de fin de tramo resumida en una sola linea para la hoja. */
    private String textoMensaje(JSONObject m) {
        JSONObject t = m.optJSONObject("tarjeta");
        if ("tarjeta".equals(m.optString("tipo")) && t != null)
            return "Fin de tramo " + t.optString("tc") + " \u00b7 " + t.optString("tiempo")
                + (t.optInt("pos") > 0 ? " \u00b7 " + t.optInt("pos") + "\u00ba "
                + t.optString("agr") : "");
        return m.optString("texto");
    }

    /** Milisegundos a m:ss,d para el crono del tramo. */
    private static String tiempo(long ms) {
        // Negative durations, as when the start time is ahead of the device clock, show as 0:00,0;
        // 61234 ms gives d=612, s=61, min=1, so "1:01,2".
        if (ms < 0) ms = 0;
        long d = ms / 100, s = d / 10, min = s / 60;
        return min + ":" + String.format(Locale.ROOT, "%02d", s % 60) + "," + (d % 10);
    }

    /** Cabecera con el nombre a la izquierda y la nota gris a la derecha. */
    private LinearLayout titulo(String nombre, String nota) {
        LinearLayout l = fila();
        l.addView(texto(nombre, 13, TINTA, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!nota.isEmpty()) l.addView(texto(nota, 12, SUAVE, false));
        return l;
    }

    /** Estado vacio: el logo en gris apagado junto al texto. */
    private LinearLayout vacio(String txt) {
        LinearLayout f = fila();
        f.setPadding(0, dp(8), 0, dp(4));
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        logo.setAlpha(0.35f);
        // Saturation 0 turns the logo grey and the alpha dims it, so the empty state reads as
        // inactive.
        android.graphics.ColorMatrix gris = new android.graphics.ColorMatrix();
        gris.setSaturation(0f);
        logo.setColorFilter(new android.graphics.ColorMatrixColorFilter(gris));
        f.addView(logo, new LinearLayout.LayoutParams(dp(54), WRAP_CONTENT));
        TextView v = texto(txt, 13.5f, TENUE, false);
        v.setPadding(dp(12), 0, 0, 0);
        f.addView(v, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return f;
    }

    private boolean ver(String attr) {
        // Keys listed in OPCIONES read the saved pref, defaulting to their "1"/"0" column; any
        // other key always counts as visible.
        for (String[] o : OPCIONES) if (o[0].equals(attr)) return Prefs.num(getContext(),
            "cm_ver_" + attr, o[3].equals("1") ? 1 : 0) == 1;
        return true;
    }

    /** Minimizada: una linea con la ultima. Desplegada: todo lo reciente. */
    private void verHoja() {
        boolean expandida = estado > 0;
        ultimo.setVisibility(expandida ? GONE : VISIBLE);
        // INVISIBLE rather than GONE keeps the list and buttons measured, so their space stays
        // reserved while the sheet is collapsed.
        msgsScroll.setVisibility(expandida ? VISIBLE : INVISIBLE);
        grupos.setVisibility(expandida ? VISIBLE : INVISIBLE);
        flecha.setText(expandida ? "\u25BC" : "\u25B2");
    }

    // Cada 5 s mientras hay rally, y cada 15 s mirando si aparece.
    private final Runnable pedir = new Runnable() {
        @Override public void run() {
            if (!activo) return;
            pedirYa();
            // Reschedules after every run, picking 5 s or 15 s from the latest `hayRally`; stops
            // once `activo` is false.
            h.postDelayed(this, Boolean.TRUE.equals(hayRally) ? 5000 : 15000);
        }
    };

    private final Runnable reloj = new Runnable() {
        @Override public void run() {
            if (!activo) return;
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Refreshed every 100 ms so the stopwatch shows tenths; the HH:MM box only changes
            // when the minute does.
            kpiHora.setText(String.format(Locale.ROOT, "%02d:%02d",
                now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE)));
            if (crono != null && salidaTs > 0)
                crono.setText(tiempo(System.currentTimeMillis() - salidaTs * 1000));
            h.postDelayed(this, 100);
        }
    };

    /** Arranca o para las consultas y el reloj. */
    public void activo(boolean on) {
        // Repeated calls with the same value do nothing; otherwise both loops are removed before
        // being posted again, so there is never more than one of each.
        if (on == activo) return;
        activo = on;
        h.removeCallbacks(pedir);
        h.removeCallbacks(reloj);
        if (on) {
            h.post(pedir);
            h.post(reloj);
        }
    }

    /** Manda un mensaje al equipo. */
    public void enviar(String raw) {
        String texto = raw == null ? "" : raw.trim();
        // Blank text is never sent, nor is text sent while the rally id is 0 unless the last
        // answer said there is no rally; so nothing is sent before the first answer arrives.
        if (texto.isEmpty() || rallyId == 0 && !Boolean.FALSE.equals(hayRally)) return;
        // La burbuja sale al momento con lo escrito. Cuando el servidor responde se repinta,
        // y si dice que no se mando se quita.
        java.util.Calendar ahora = java.util.Calendar.getInstance();
        String hora = String.format(Locale.ROOT, "%02d:%02d",
            ahora.get(java.util.Calendar.HOUR_OF_DAY),
            ahora.get(java.util.Calendar.MINUTE));
        // The own bubble is shown straight away as provisional; the server copy replaces it in
        // `mensajes` on the next poll, or it is removed on failure.
        burbuja("T\u00fa", hora, texto, true, esUrgente(texto), true);
        final int rally = rallyId;
        final Context app = getContext().getApplicationContext();
        final String mandado = texto;
        red.execute(() -> {
            JSONObject peticion = new JSONObject();
            // The rally id captured at tap time is sent, even if a poll changes `rallyId` before
            // the request runs.
            try { peticion.put("rally", rally).put("texto", mandado); } catch (Exception ig) {}
            JSONObject r = Cuenta.llamar(app, "directo_enviar", peticion, true);
            h.post(() -> {
                if (!r.optBoolean("ok")) {
                    quitarProvisional(mandado);
                    aviso(r.optString("error", "No se ha podido mandar el mensaje"));
                }
                // A poll follows every send, successful or not, so the server copy shows without
                // waiting for the next interval.
                pedirYa();
            });
        });
    }

    /**
     * Leaving the window stops both loops so the handler stops calling into a detached view.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activo(false);
    }

    @Override public void onSizeChanged(int w, int hh, int ow, int oh) {
        super.onSizeChanged(w, hh, ow, oh);
        // Posted so the re-measured children are in place before `altoAbierta` and `altoArriba`
        // read their bottoms; the height is set without animation.
        h.post(() -> ponerAlto(estado == 0 ? altoRecogida() : estado == 1 ? altoAbierta()
            : altoArriba(), false));
    }

    /**
     * Flujo de opciones: las que caben en la linea y las demas bajan a la siguiente.
     */
    public static final class Flujo extends android.view.ViewGroup {
        private final int hueco;

        public Flujo(android.content.Context c, int hueco) { super(c); this.hueco = hueco; }

        @Override public void onMeasure(int wSpec, int hSpec) {
            int alto = 0, ancho = MeasureSpec.getSize(wSpec), x = 0, y = 0, fila = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                // Each child is measured with the full width as its limit and an unspecified
                // height (a spec of 0), so a chip wider than the row still gets one row to itself.
                v.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.AT_MOST), 0);
                // A child that does not fit starts a new row only when the current row already has
                // something in it (x > 0); for example, with width 300 and gap 7, chips of 120,
                // 120 and 100 put the third on row two, at y = row height + 7.
                if (x > 0 && x + v.getMeasuredWidth() > ancho) { x = 0; y += fila + hueco; fila = 0; }
                x += v.getMeasuredWidth() + hueco;
                fila = Math.max(fila, v.getMeasuredHeight());
            }
            // Total height is the top of the last row plus its tallest child; the trailing gap
            // after the last chip is never counted.
            alto = getChildCount() == 0 ? 0 : y + fila;
            setMeasuredDimension(ancho, alto);
        }

        @Override public void onLayout(boolean cambio, int l, int t, int r, int b) {
            int ancho = r - l, x = 0, y = 0, fila = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                // Uses the same wrapping rule as `onMeasure`, so children land exactly where their
                // height was counted.
                if (x > 0 && x + v.getMeasuredWidth() > ancho) { x = 0; y += fila + hueco; fila = 0; }
                v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                x += v.getMeasuredWidth() + hueco;
                fila = Math.max(fila, v.getMeasuredHeight());
            }
        }
    }
}

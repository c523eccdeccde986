/*
 * Shows the pace notes for the current rally stage on one full-screen panel while driving, with a
 * row of speed lights above them. A one-minute reload loop runs both network calls on a single
 * background thread. It picks a rally, a stage and that stage's notes, then posts the result to
 * the main thread, which builds a sorted note list and an optional track whose points carry
 * cumulative metres. Progress along the stage comes from matching the shared GPS fix to that
 * track, or from integrating the pushed speeds when there is no track. Each speed update also
 * drives the lights and the alarm, then redraws the notes around the current position.
 */
package com.drasator.cmobd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vista de notas para el reconocimiento. Lee el rally y el tramo de
 * hoy (anota_rallies) y sus notas (notas) y, con el GPS sobre la
 * traza, muestra la nota ACTUAL en grande, hasta dos anteriores y
 * hasta tres siguientes. Encima, las luces de velocidad.
 *
 * Solo lee datos. Desde aquí puedes cambiar con un toque a CM Manager.
 */
final class PanelAnota extends FrameLayout {

    /** Colores del panel. */
    private static final int FONDO = 0xFF101216;
    private static final int PAPEL = 0xFFF4EFE4; // tarjetas
    private static final int TINTA = 0xFFEEF1F4;
    private static final int ROTU = 0xFFC0261C;
    private static final int MARCA = 0xFFF7E27A;
    private static final int ROJO = 0xFFF32D21;
    private static final int SUAVE = 0xFF9AA3AD;
    private static final int LAPIZ = 0xFF141414;

    /** True mientras este panel está activo y quiere posición GPS. */
    static volatile boolean quiereGps = false;

    /* ---- peticiones de red (1 hilo, fuera del principal) ---- */
    private static final ExecutorService red =
            Executors.newSingleThreadExecutor();

    /**
     * All view updates and the reload timer go through this main-thread handler, and background
     * work posts here before it touches views or notes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AlarmaVel alarma = new AlarmaVel();

    /**
     * Display density, captured once in the constructor; dp() multiplies by it, so it is set
     * before any dp() call.
     */
    private final float den;
    /**
     * Speed limit in km/h for the lights and the alarm; pintarDatos replaces it with the rally's
     * vel_max only when that value is positive, so it is never zero.
     */
    private int velMax = 80;
    private final Luces luces;
    private final TextView titTramo;
    private final TextView km;
    private final LinearLayout antes;
    private final LinearLayout despues;
    private final LinearLayout lupa;
    private final TextView lupaCab;
    private final TextView lupaNota;
    private final TextView lupaExtra;
    private final TextView vacio;

    /** Se ejecuta al tocar "Cambiar a CM Manager". */
    Runnable alVolver;

    /**
     * Mirrors the last value passed to activo(boolean); the reload loop and velocidad do nothing
     * while it is false.
     */
    private boolean activo;
    /**
     * cargar compares this with the freshly fetched rally id, so a stage chosen by hand survives a
     * reload only while the same rally comes back.
     */
    private int rallyId;
    private int tramoId;
    /**
     * Stage length in km, shown after the progress counter; zero hides the total.
     */
    private double tramoKm;
    private String tramoNombre = "";
    /**
     * Stage list from the last applied load; elegirTramo builds its choices from it and reloads
     * instead when it is empty.
     */
    private JSONArray tramos = new JSONArray();
    /** Tramo elegido a mano: no sigue al reloj mientras sea del
     *  mismo rally. */
    private boolean tramoManual;

    /** Una nota, lista para pintar. */
    public static final class Nota {
        /**
         * Position in metres from the start: km times 1000 when the source has km, otherwise m,
         * otherwise 0.
         */
        double metros;     // desde la salida
        String texto;      // lo que se pinta en la lupa
        String extra;      // palabras secundarias (opcional)
    }
    /**
     * leerNotas sorts this by metros in ascending order, and pintarNotas relies on that order when
     * it scans for the first note not yet passed.
     */
    private final List<Nota> notas = new ArrayList<>();

    /* ---- progreso ---- */
    private double[] trazaLat = new double[0];
    private double[] trazaLon = new double[0];
    /**
     * Cumulative metres, index-aligned with trazaLat and trazaLon; a length below 2 means there is
     * no usable track, and progress then falls back to speed integration.
     */
    private double[] trazaM = new double[0];
    private double metros; // avance desde la salida del tramo
    /**
     * Time of the previous speed update; it stays zero until the first update, so the first sample
     * never adds distance.
     */
    private long ultimoT;

    /**
     * Limits GPS matching to at most once per second of speed updates.
     */
    private long ultimoGps;
    /**
     * Index last drawn in the large card; -1 forces a full rebuild on the next pintarNotas.
     */
    private int actual = -1; // índice de la nota actual

    /**
     * Builds the whole view tree once, top to bottom: header, progress text, lights, the note card
     * with earlier rows, the large current note, later rows and an empty-state message, then two
     * buttons. Nothing is fetched here; loading starts only with activo(true).
     */
    public PanelAnota(Context c) {
        super(c);
        den = c.getResources().getDisplayMetrics().density;
        setBackgroundColor(FONDO);

        LinearLayout raiz = new LinearLayout(c);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(dp(14), dp(10), dp(14), dp(12));
        // The root fills the panel.
        addView(raiz, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Cabecera: "CM Anota" + tramo (toca el nombre → elegir tramo)
        LinearLayout cab = fila();
        TextView marca = texto("CM ", 16, TINTA, true);
        TextView anota = texto("Anota", 16, ROJO, true);
        cab.addView(marca);
        cab.addView(anota);
        titTramo = texto("Elige el tramo ▾", 12.5f, SUAVE, true);
        titTramo.setSingleLine(true);
        titTramo.setEllipsize(TextUtils.TruncateAt.END);
        titTramo.setPadding(dp(10), dp(4), dp(6), dp(4));
        titTramo.setOnClickListener(v -> elegirTramo());
        // Zero width with weight 1 gives the title whatever space is left, so a long name is
        // ellipsized instead of pushing the switch button off screen.
        cab.addView(titTramo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView cambiar = texto("⇄", 20, SUAVE, true);
        cambiar.setPadding(dp(10), 0, dp(2), 0);
        cambiar.setContentDescription("Cambiar a CM Manager");
        cambiar.setOnClickListener(v -> {
            // Tapping does nothing when no handler has been assigned.
            if (alVolver != null) alVolver.run();
        });
        cab.addView(cambiar);
        raiz.addView(cab);

        km = texto("", 13, SUAVE, false);
        km.setGravity(Gravity.END);
        raiz.addView(km);

        /* ---- luces OBD (vel) ---- */
        luces = new Luces(c);
        LinearLayout.LayoutParams pLuces =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(26));
        pLuces.topMargin = dp(4);
        raiz.addView(luces, pLuces);

        /* ---- tarjeta de notas ---- */
        LinearLayout tarjeta = new LinearLayout(c);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setBackground(redondo(PAPEL, 14, 0, 0));
        tarjeta.setPadding(dp(12), dp(6), dp(12), dp(8));

        antes = new LinearLayout(c);
        antes.setOrientation(LinearLayout.VERTICAL);
        despues = new LinearLayout(c);
        despues.setOrientation(LinearLayout.VERTICAL);

        // la ACTUAL en grande (bloque de texto denso)
        lupa = new LinearLayout(c);
        lupa.setOrientation(LinearLayout.VERTICAL);
        // The current note gets its own rounded fill with a dp(3) border and elevation, so it
        // stands out from the earlier and later rows on the card.
        lupa.setBackground(redondo(MARCA, 12, dp(3), LAPIZ));
        lupa.setPadding(dp(10), dp(4), dp(10), dp(8));
        lupa.setElevation(dp(6));
        lupaCab = texto("", 12, 0xFF5C5233, true);
        lupa.addView(lupaCab);
        lupaNota = texto("", 60, LAPIZ, true);
        lupaNota.setTypeface(Typeface.create(
                "sans-serif-condensed", Typeface.BOLD));
        // Two lines at most; pintarNotas later resizes this text according to how many chained
        // steps the note has.
        lupaNota.setMaxLines(2);
        lupaNota.setLineSpacing(0, 0.9f);
        lupa.addView(lupaNota);
        lupaExtra = texto("", 24, ROTU, true);
        lupaExtra.setTypeface(Typeface.create(
                "sans-serif-condensed", Typeface.BOLD));
        lupaExtra.setSingleLine(true);
        lupaExtra.setEllipsize(TextUtils.TruncateAt.END);
        lupa.addView(lupaExtra);

        vacio = texto("", 16, 0xFF5C5233, false);
        vacio.setGravity(Gravity.CENTER);
        vacio.setPadding(dp(10), dp(30), dp(10), dp(30));

        tarjeta.addView(antes);
        LinearLayout.LayoutParams pLupa =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pLupa.topMargin = pLupa.bottomMargin = dp(6);
        // Negative side margins let the highlighted current note reach dp(6) past the card's
        // padding on each side.
        pLupa.leftMargin = pLupa.rightMargin = -dp(6);
        tarjeta.addView(lupa, pLupa);
        tarjeta.addView(despues);
        // vacio comes last, and pintarNotas shows either it or lupa, never both.
        tarjeta.addView(vacio);

        LinearLayout.LayoutParams pTar = new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1);
        pTar.topMargin = dp(10);
        raiz.addView(tarjeta, pTar);

        /* ---- botones de avance (recalibrar sin GPS perfecto) ---- */
        LinearLayout botones = fila();
        View salida = boton("Salida · km 0", ROJO, 0xFFFFFFFF);
        salida.setOnClickListener(v -> {
            // Restarts progress at zero and forces a full redraw. ultimoIdx is kept, so with a
            // track the next GPS match overwrites this value; without a track, integration
            // restarts from zero.
            metros = 0;
            actual = -1;
            pintarNotas();
        });
        View tramo = boton("Tramo ▾", 0xFF1B1F25, TINTA);
        tramo.setOnClickListener(v -> elegirTramo());
        botones.addView(salida, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams pSig = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        pSig.leftMargin = dp(8);
        botones.addView(tramo, pSig);
        LinearLayout.LayoutParams pBot = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        pBot.topMargin = dp(10);
        raiz.addView(botones, pBot);

        // notas is still empty here, so this first paint shows the empty state.
        pintarNotas();
    }

    /* ---------- ciclo de visibilidad ---------- */

    public void activo(boolean on) {
        // A repeated call with the same value returns at once, so the reload loop is never posted
        // twice.
        if (on == activo) return;
        activo = on;
        quiereGps = on;
        if (on) ServicioObd.mirarGpsYa = true;
        // Any pending reload is removed before a new one is posted, so at most one pedir is
        // queued; turning off only cancels it.
        handler.removeCallbacks(pedir);
        if (on) handler.post(pedir);
        else alarma.callar(); // fuera de la pantalla, a callar
    }

    /** Al salir de la ventana deja de pedir datos y calla la alarma. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activo(false);
    }

    private final Runnable pedir = new Runnable() {
        @Override
        public void run() {
            // Loads at once, then reschedules itself every 60000 ms. This check ends the loop if a
            // run was already queued when the panel turned off.
            if (!activo) return;
            cargar();
            handler.postDelayed(this, 60000);
        }
    };

    /* ---------- datos: rallies / tramos / notas ---------- */

    private int carga;

    /**
     * Reads tramoId, tramoManual and a new generation number on the main thread. It then makes
     * both calls on the single red thread, so loads run one after another and never overlap. It
     * returns without loading when Cuenta.dentro is false.
     */
    private void cargar() {
        if (!Cuenta.dentro(getContext())) return;
        final android.content.Context app =
                getContext().getApplicationContext();
        final int pedido = tramoId;
        // Each call raises carga, and a reply is applied only if its gen still equals carga.
        // Example: loads 3 and 4 are started, and the reply to 3 arrives last; it sees carga 4 and
        // is dropped.
        final int gen = ++carga;
        final boolean fijo = tramoManual;
        red.execute(() -> {
            JSONObject r = Cuenta.llamar(app, "anota_rallies", null, true);
            // When the rallies call fails, nothing is posted and the panel keeps what it shows.
            if (!r.optBoolean("ok")) return;
            JSONObject rally = elegirRally(r.optJSONArray("rallies"));
            int rid = rally == null ? 0 : rally.optInt("id");
            JSONArray t = rally == null
                    ? new JSONArray() : rally.optJSONArray("tramos");
            if (t == null) t = new JSONArray();
            // El tramo sigue al reloj SALVO que lo hayas cambiado a
            // mano y sea del MISMO rally (cambio de rally = resetea).
            int tr = fijo && pedido > 0 && rid == rallyId
                    ? pedido : tramoAhora(t);
            JSONObject rn = null;
            // Notes are requested only when both ids are positive; otherwise rn stays null and
            // pintarDatos keeps the current notes.
            if (rid > 0 && tr > 0) {
                JSONObject b = new JSONObject();
                try {
                    b.put("rally_id", rid).put("tramo_id", tr);
                } catch (Exception ignorar) {}
                rn = Cuenta.llamar(app, "notas", b, true);
            }
            final JSONObject fRally = rally, fRn = rn;
            final JSONArray fTramos = t;
            final int fTr = tr;
            handler.post(() -> {
                if (gen != carga) return; // hubo otra carga después
                pintarDatos(fRally, fTramos, fTr, fRn);
            });
        });
    }

    /** El primer rally activo con tramos, con preferencia por el que
     *  tiene mi_coche. */
    private static JSONObject elegirRally(JSONArray lista) {
        // Scans the list in order. The first active rally that has a tramos array and a mi_coche
        // object is returned at once; otherwise the first active rally with tramos wins. Returns
        // null for a null list or when none qualifies.
        if (lista == null) return null;
        JSONObject protag = null;
        for (int i = 0; i < lista.length(); i++) {
            JSONObject r = lista.optJSONObject(i);
            if (r == null || !r.optBoolean("activo")) continue;
            if (r.optJSONArray("tramos") == null) continue;
            if (r.optJSONObject("mi_coche") != null) return r;
            if (protag == null) protag = r;
        }
        return protag;
    }

    /** El tramo empezado hace menos de 1 h (el más reciente); si no,
     *  el próximo en empezar; si no, el primero de la lista. */
    private static int tramoAhora(JSONArray tramos) {
        // Start times come from dia plus hora, parsed in the device's default time zone, which
        // SimpleDateFormat uses when none is set; stages whose date fails to parse are skipped.
        long ahora = System.currentTimeMillis();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.ROOT);
        int mejor = 0, ultimo = 0;
        long mejorT = Long.MIN_VALUE, ultimoT = Long.MAX_VALUE;
        for (int i = 0; i < tramos.length(); i++) {
            JSONObject t = tramos.optJSONObject(i);
            if (t == null) continue;
            long cuando;
            try {
                String d = t.optString("dia") + " "
                        + t.optString("hora");
                cuando = fmt.parse(d).getTime();
            } catch (Exception e) {
                continue;
            }
            // Keeps the latest stage that started under an hour ago. Example: at 10:30, stages at
            // 9:20, 9:45 and 10:10 give 9:20 excluded at 70 minutes, and 10:10 beats 9:45.
            if (cuando <= ahora && ahora - cuando < 3600000
                    && cuando > mejorT) {
                mejorT = cuando;
                mejor = t.optInt("id");
            }
            // Meanwhile, tracks the earliest stage that has not started yet.
            if (cuando > ahora && cuando < ultimoT) {
                ultimoT = cuando;
                ultimo = t.optInt("id");
            }
        }
        // An id of 0 counts as not found, so a matching stage whose id is 0 falls through to the
        // next rule.
        if (mejor > 0) return mejor;
        if (ultimo > 0) return ultimo;
        // Falls back to the first entry even if its date failed to parse; an empty list gives 0.
        JSONObject primero = tramos.optJSONObject(0);
        return primero == null ? 0 : primero.optInt("id");
    }

    /** Deja ELEGIR el tramo a mano; sin tramos, vuelve a cargar. */
    private void elegirTramo() {
        // With no known stages, a tap starts a reload instead of opening an empty list.
        if (tramos.length() == 0) {
            cargar();
            return;
        }
        String[] nombres = new String[tramos.length()];
        for (int i = 0; i < nombres.length; i++) {
            JSONObject t = tramos.optJSONObject(i);
            if (t == null) {
                nombres[i] = "";
                continue;
            }
            // Each label is the name, or the code when there is no name, followed by the start
            // time.
            nombres[i] = t.optString("nombre", t.optString("codigo"))
                    + " · " + t.optString("hora");
        }
        new Hoja(getContext())
                .setTitle("¿Qué tramo?")
                .setItems(nombres, (d, idx) -> {
                    // The stage is read from tramos at tap time, and a missing entry is ignored.
                    JSONObject t = tramos.optJSONObject(idx);
                    if (t == null) return;
                    tramoId = t.optInt("id");
                    tramoManual = true;
                    // Progress, notes and track are cleared before the reload, so the old stage's
                    // notes are neither shown nor matched while the new ones load; tramoManual
                    // makes cargar keep this choice.
                    metros = 0;
                    actual = -1;
                    ultimoIdx = -1;
                    notas.clear();
                    trazaM = trazaLon = trazaLat = new double[0];
                    titTramo.setText(t.optString("nombre",
                            t.optString("codigo")) + " ▾");
                    cargar();
                })
                .show();
    }

    private LinearLayout fila() {
        LinearLayout f = new LinearLayout(getContext());
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        return f;
    }

    private String cabecera(Nota n) {
        // The distance left is rounded and clamped at zero, and 0 reads aquí. Example: a note at
        // 1530 m with metros 1290 gives "en 240 m · km 1,53"; the comma comes from formatting with
        // ROOT and swapping the dot.
        int d = (int) Math.max(0, Math.round(n.metros - metros));
        return "AHORA · " + (d > 0 ? "en " + d + " m" : "aquí")
                + "   ·   km " + String.format(Locale.ROOT, "%.2f",
                        n.metros / 1000).replace('.', ',');
    }

    /**
     * Compact row: km in a fixed dp(42) column, then text and extra in capitals on one ellipsized
     * line; extra is appended only when it is not empty.
     */
    private View filaNota(Nota n) {
        LinearLayout r = fila();
        r.setPadding(0, dp(6), 0, dp(6));
        TextView km = texto(String.format(Locale.ROOT, "%.2f",
                n.metros / 1000).replace('.', ','), 11.5f, 0xFF7A7262,
                false);
        r.addView(km, new LinearLayout.LayoutParams(dp(42), WRAP_CONTENT));
        TextView mini = texto(n.texto.toUpperCase()
                + (n.extra.isEmpty() ? ""
                : "  " + n.extra.toUpperCase()), 20, LAPIZ, true);
        mini.setTypeface(Typeface.create("sans-serif-condensed",
                Typeface.BOLD));
        mini.setSingleLine(true);
        mini.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(mini, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return r;
    }

    /* ---------- traducir notas ---------- */

    private static String curva(JSONObject n) {
        // When lado or grado is present, grado decides: an empty grado gives no curve, HORQ goes
        // before the side, and anything else is side then degree. Example: lado L and grado 3 give
        // "L 3". With neither field, texto or nota is used.
        String lado = n.optString("lado", "");
        String grado = n.optString("grado", "");
        if (!lado.isEmpty() || !grado.isEmpty()) {
            if (grado.isEmpty()) return "";
            return grado.equals("HORQ")
                    ? "HORQ " + lado : (lado + " " + grado).trim();
        }
        if (n.has("mods")) return ""; // solo palabras, sin curva
        return n.optString("texto", n.optString("nota", "")).trim();
    }

    private static String palabras(JSONObject n) {
        // Joins the mods in order, then extra in capitals, then despues when it is 10 or more, all
        // separated by " · ". Example: mods [A, B], extra x and despues 30 give "A · B · X · 30";
        // despues 5 is left out.
        StringBuilder s = new StringBuilder();
        JSONArray mods = n.optJSONArray("mods");
        if (mods != null) for (int i = 0; i < mods.length(); i++) {
            if (s.length() > 0) s.append(" · ");
            s.append(mods.optString(i));
        }
        String extra = n.optString("extra", "").trim();
        if (!extra.isEmpty()) {
            if (s.length() > 0) s.append(" · ");
            s.append(extra.toUpperCase());
        }
        int despues = n.optInt("despues", 0);
        if (despues >= 10) {
            if (s.length() > 0) s.append(" · ");
            s.append(despues);
        }
        return s.toString();
    }

    /* ---------- pintado ---------- */

    /** Lee las notas de la respuesta: elige la versión de Copiloto (o
     *  la más reciente), encadena los enlaces CON/PARA a la nota
     *  anterior y carga la traza para el avance por GPS. Si la nota no
     *  tiene curva, se pinta lo que SÍ tiene para que la lupa nunca
     *  salga en vacío. */
    private void leerNotas(JSONArray arr) {
        // prioridad Copiloto; entre iguales, la más actualizada
        JSONObject pick = null;
        // Because && binds tighter than ||, a copiloto entry replaces a non-copiloto pick, and
        // between two entries of the same kind the larger actualizado wins. Entries without datos
        // are skipped, and the first valid one is the starting pick.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject app = arr.optJSONObject(i);
            if (app == null || app.optJSONObject("datos") == null)
                continue;
            if (pick == null) {
                pick = app;
                continue;
            }
            boolean cop = "copiloto".equals(app.optString("app"));
            boolean pickC = "copiloto".equals(pick.optString("app"));
            if (cop && !pickC
                    || cop == pickC && app.optLong("actualizado")
                    > pick.optLong("actualizado")) pick = app;
        }
        // Notes and track are cleared even when no entry qualifies, so a stage without notes shows
        // the empty message instead of the previous stage's notes.
        notas.clear();
        actual = -1;
        trazaM = trazaLon = trazaLat = new double[0];
        if (pick == null) return;
        JSONObject datos = pick.optJSONObject("datos");
        JSONArray orig = datos.optJSONArray("notas");
        Nota ultima = null;
        if (orig != null) for (int i = 0; i < orig.length(); i++) {
            JSONObject n = orig.optJSONObject(i);
            if (n == null) continue;
            String txt = curva(n), pal = palabras(n);
            if (txt.isEmpty() && pal.isEmpty()) continue;
            String enlace = n.optString("enlace", "");
            // A CON or PARA link seen before any kept note has nothing to chain to, so it becomes
            // a note of its own; a chained step keeps the earlier note's metres.
            if (ultima != null && (enlace.equals("CON")
                    || enlace.equals("PARA"))) {
                // el enlace se encadena con › a la nota anterior
                ultima.texto += " › " + enlace + " " + txt;
                if (!pal.isEmpty()) ultima.extra += (ultima.extra.isEmpty()
                        ? "" : " · ") + pal;
                continue;
            }
            Nota nn = new Nota();
            // Example: km 1.25 gives 1250 m; without km, m is used as given.
            nn.metros = n.has("km") ? n.optDouble("km") * 1000
                    : n.optDouble("m", 0);
            nn.texto = txt.isEmpty() ? pal : txt;
            nn.extra = txt.isEmpty() ? "" : pal;
            notas.add(nn);
            ultima = nn;
        }
        // Sorting comes after chaining, so links attach to the previous note in source order, not
        // in distance order.
        Collections.sort(notas, (a, b) ->
                Double.compare(a.metros, b.metros));
        // traza para el avance por GPS
        JSONObject ref = datos.optJSONObject("referencia");
        JSONArray p = null;
        // iM is the position of the cumulative-metres value inside each point: 3 for referencia.p
        // points and 6 for traza points. Points shorter than that get metres summed from
        // straight-line distances to the previous point.
        int iM = 6;
        if (ref != null && ref.optJSONArray("p") != null) {
            p = ref.optJSONArray("p");
            iM = 3;
        } else p = datos.optJSONArray("traza");
        // With fewer than two points the arrays stay empty, which switches progress to speed
        // integration.
        if (p == null || p.length() <= 1) return;
        int n = p.length();
        trazaLat = new double[n];
        trazaLon = new double[n];
        trazaM = new double[n];
        float[] d = new float[1];
        for (int i = 0; i < n; i++) {
            JSONArray pt = p.optJSONArray(i);
            if (pt == null) continue;
            trazaLat[i] = pt.optDouble(0);
            trazaLon[i] = pt.optDouble(1);
            // Example: three points 100 m apart with no metres field give 0, 100 and 200; the
            // first point's value stays 0.
            if (pt.length() > iM) {
                trazaM[i] = pt.optDouble(iM);
            } else if (i > 0) {
                Location.distanceBetween(trazaLat[i - 1],
                        trazaLon[i - 1], trazaLat[i], trazaLon[i], d);
                trazaM[i] = trazaM[i - 1] + d[0];
            }
        }
    }

    private void pintarDatos(JSONObject rally, JSONArray tramos,
            int tr, JSONObject rn) {
        // Applies one load on the main thread. With no rally, the notes are cleared and a message
        // is set, while the stage list and ids are kept.
        if (rally == null) {
            vacio.setText("Hoy no hay ningún rally activo en CM Manager.");
            notas.clear();
            actual = -1;
        } else {
            // Otro rally: lo elegido a mano era del anterior, y el tramo vuelve a seguir al reloj.
            if (rally.optInt("id") != rallyId) tramoManual = false;
            rallyId = rally.optInt("id");
            int vm = rally.optInt("vel_max", 80);
            velMax = vm > 0 ? vm : 80;
            this.tramos = tramos;
            // A new stage resets progress and the GPS search anchor; the same stage keeps its
            // progress across the one-minute reloads.
            if (tr != tramoId) {
                tramoId = tr;
                metros = 0;
                ultimoIdx = -1;
            }
            // If the id is not in the list, the previous name and length remain.
            for (int i = 0; i < tramos.length(); i++) {
                JSONObject tj = tramos.optJSONObject(i);
                if (tj != null && tj.optInt("id") == tramoId) {
                    tramoNombre = tj.optString("nombre",
                            tj.optString("codigo"));
                    tramoKm = tj.optDouble("km", 0);
                }
            }
            titTramo.setText((tramoNombre.isEmpty() ? "Elige el tramo"
                    : tramoNombre) + " ▾");
            // A failed or missing notes reply leaves the current notes as they are.
            if (rn != null && rn.optBoolean("ok"))
                leerNotas(rn.optJSONArray("notas"));
            vacio.setText(notas.isEmpty()
                    ? "Este tramo aún no tiene notas en CM.\n"
                    + "Se hacen con CM Anota en el reconocimiento." : "");
        }
        pintarNotas();
    }

    private void pintarNotas() {
        // Example: metros 2345 with tramoKm 8.1 shows "2,35 / 8,10 km".
        km.setText(String.format(Locale.ROOT, "%.2f", metros / 1000)
                .replace('.', ',') + (tramoKm > 0 ? " / "
                + String.format(Locale.ROOT, "%.2f", tramoKm)
                .replace('.', ',') + " km" : " km"));
        if (notas.isEmpty()) {
            antes.removeAllViews();
            despues.removeAllViews();
            lupa.setVisibility(View.GONE);
            vacio.setVisibility(View.VISIBLE);
            return;
        }
        lupa.setVisibility(View.VISIBLE);
        vacio.setVisibility(View.GONE);
        // la primera nota que aún no hemos pasado (con 5 m de cola)
        int idx = 0;
        // Moves on while a note lies 5 m or more behind and stops at the last one, so past the end
        // the last note stays current. Example: with notes at 100, 250 and 400, metros 254 gives
        // 250, and metros 256 gives 400.
        while (idx < notas.size() - 1
                && notas.get(idx).metros <= metros - 5) idx++;
        // When the note is the same as before, only the distance line is updated, which avoids
        // rebuilding the rows on every speed update.
        if (idx == actual) {
            lupaCab.setText(cabecera(notas.get(idx))); // solo la distancia
            return;
        }
        actual = idx;
        antes.removeAllViews();
        // Up to two earlier notes above the large card and up to three later ones below it.
        for (int i = Math.max(0, idx - 2); i < idx; i++)
            antes.addView(filaNota(notas.get(i)));
        despues.removeAllViews();
        for (int i = idx + 1; i <= Math.min(notas.size() - 1, idx + 3); i++)
            despues.addView(filaNota(notas.get(i)));
        Nota a = notas.get(idx);
        lupaCab.setText(cabecera(a));
        // Chained steps are counted by splitting on ›: one step uses 64 sp, two use 44, and three
        // or more use 34. Example: "L 3 › CON R 2" has 2 steps, so 44 sp.
        int pasos = Math.max(1, a.texto.split("›").length);
        lupaNota.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                pasos <= 1 ? 64 : pasos == 2 ? 44 : 34);
        lupaNota.setText(a.texto.toUpperCase());
        lupaExtra.setText(a.extra.toUpperCase());
        lupaExtra.setVisibility(a.extra.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /* ---------- avance (GPS o integración) ---------- */

    private int ultimoIdx = -1;

    /**
     * Returns the index in [d, min(h, length)) of the track point nearest loc, or -1 when that
     * range is empty. It uses a flat approximation with longitude differences scaled by
     * cos(latitude); only the comparison matters, so no square root is taken.
     */
    private int cercano(Location loc, int d, int h) {
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        double cl = Math.cos(Math.toRadians(lat));
        double mejor = Double.MAX_VALUE;
        int idx = -1;
        for (int i = Math.max(0, d);
                i < Math.min(h, trazaLat.length); i++) {
            double dx = (trazaLat[i] - lat) * 111320;
            double dy = (trazaLon[i] - lon) * 111320 * cl;
            double dd = dx * dx + dy * dy;
            if (dd < mejor) {
                mejor = dd;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Exact distance in metres to point i, used for the 60 m thresholds in porGps.
     */
    private double dist(Location loc, int i) {
        float[] d = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                trazaLat[i], trazaLon[i], d);
        return d[0];
    }

    /**
     * Walks from index from until the cumulative metres pass trazaM[from] + m. Going back, it
     * returns the first index at or below the target, or 0. Going forward, it returns one past the
     * first index at or beyond the target, which can equal the array length; cercano's upper bound
     * absorbs that. Example: trazaM 0,100,…,1000, from 1, m 150 gives target 250, stops at 3 and
     * returns 4.
     */
    private int desde(int from, double m) {
        double obj = trazaM[from] + m;
        int i = from;
        if (m < 0) {
            while (i > 0 && trazaM[i] > obj) i--;
            return i;
        }
        while (i < trazaM.length - 1 && trazaM[i] < obj) i++;
        return i + 1;
    }

    /* ---------- velocidad desde el servicio OBD ---------- */

    /** Recibe la última velocidad en km/h (null si no hay). */
    public void velocidad(Double kmh) {
        // Ignored while inactive; a null speed shows as 0 on the lights and the alarm.
        if (!activo) return;
        long ahora = System.currentTimeMillis();
        int v = kmh == null ? 0 : (int) Math.round(kmh);
        luces.poner(v, velMax);
        alarma.velocidad(v, velMax);

        // Sin traza, el progreso va por integración de la velocidad
        // (se recalibra con el botón de salida).
        if (trazaM.length < 2 && ultimoT > 0 && kmh != null)
            metros += kmh / 3.6 * Math.min(2.0, (ahora - ultimoT) / 1000.0);
        // ultimoT is refreshed on every call. The integration step above is capped at 2 s, so a
        // gap cannot add a big jump. Example: 72 km/h with 500 ms elapsed adds 20 m/s × 0.5 = 10
        // m.
        ultimoT = ahora;
        // With a track, GPS matching runs at most once per second, while pintarNotas runs on every
        // call either way.
        if (trazaM.length >= 2 && ahora - ultimoGps > 1000) {
            ultimoGps = ahora;
            porGps();
        }
        pintarNotas();
    }

    private void porGps() {
        Location loc = ServicioObd.posicion;
        // A fix older than 10 s is ignored, and metros is left unchanged.
        if (loc == null || System.currentTimeMillis()
                - loc.getTime() > 10000) return; // GPS parado/viejo
        // Busca de 300 m atrás a 600 m adelante del último punto;
        // búsqueda global si se separa más de 60 m.
        int lo = ultimoIdx < 0 ? 0 : desde(ultimoIdx, -300);
        int hi = ultimoIdx < 0 ? trazaLat.length : desde(ultimoIdx, 600);
        int i = cercano(loc, lo, hi);
        if (i < 0 || dist(loc, i) > 60) i = cercano(loc, 0, trazaLat.length);
        // A match 60 m or more from the track, even after a full search, is not applied, so
        // progress holds instead of jumping; exactly 60 m fails both strict tests.
        if (i >= 0 && dist(loc, i) < 60) {
            metros = trazaM[i];
            ultimoIdx = i;
        }
    }

    /* ---------- helpers UI ---------- */

    private TextView boton(String t, int fondo, int tinta) {
        // Only buttons with TINTA text get a dp(1) border.
        TextView b = texto(t, 15, tinta, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(redondo(fondo, 12,
                tinta == TINTA ? dp(1) : 0, 0xFF3A414B));
        b.setClickable(true);
        return b;
    }

    private TextView texto(String t, float sp, int color, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(t);
        // Sizes are in sp, so text follows the system font scale.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private GradientDrawable redondo(int color, float radio, int grosor,
            int gris) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // radio is in dp and converted here, while grosor is already in pixels; a stroke is drawn
        // only when it is positive.
        d.setCornerRadius(dp(radio));
        if (grosor > 0) d.setStroke(grosor, gris);
        return d;
    }

    private int dp(float v) {
        return Math.round(v * den);
    }

    /* ---------- luces ---------- */

    /** 14 luces que se encienden de izquierda a derecha según vel/max;
     *  al llegar al máximo, todas en rojo. Dibujadas, sin XML/assets. */
    public final class Luces extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * poner skips invalidation when both values are unchanged. maximo gets velMax, which is
         * always positive, so the division in onDraw never divides by zero.
         */
        private int valor, maximo = 80;

        public Luces(Context cx) {
            super(cx);
            // el resplandor blur no va por hardware acelerado
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        public void poner(int v, int max) {
            if (v == valor && max == maximo) return;
            valor = v;
            maximo = max;
            invalidate();
        }

        @Override
        public void onDraw(Canvas cv) {
            int n = 14;
            // Fourteen equal pills separated by dp(6) fill the width.
            float sep = dp(6), lado = (getWidth() - sep * (n - 1)) / n;
            float alto = dp(14), y = (getHeight() - alto) / 2;
            // Lit count is valor/maximo × 14, rounded and clamped to 0..14. Example: 50 of 80 km/h
            // gives 8.75, so 9 are lit: 8 green and the ninth amber.
            int enc = Math.max(0, Math.min(n,
                    Math.round((float) valor / maximo * n)));
            for (int i = 0; i < n; i++) {
                int c = ROJO; // en el máximo o pasado, todas en rojo
                if (valor < maximo) {
                    // Below the limit, colour depends on position: eight green, three amber, two
                    // orange and the last one red.
                    c = i < 8 ? 0xFF22C55E   // verde
                            : i < 11 ? 0xFFF5C518  // ámbar
                            : i < 13 ? 0xFFF97316 // naranja
                            : ROJO;   // la última
                }
                float x = i * (lado + sep);
                if (i < enc) {
                    // encendida = resplandor fuerte (blur)
                    halo.setColor(c);
                    halo.setShadowLayer(dp(5), 0, 0, c);
                    paint.setColor(c);
                    cv.drawRoundRect(x, y, x + lado, y + alto,
                            alto / 2, alto / 2, halo);
                } else {
                    // Unlit pills get a flat dark fill with no glow.
                    paint.setColor(0xFF2A2E35);
                    cv.drawRoundRect(x, y, x + lado, y + alto,
                            alto / 2, alto / 2, paint);
                }
            }
        }
    }
}

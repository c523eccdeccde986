/*
 * Draws a "rally" screen as Perfiles builds it: shift lights against the car's top rpm, the gear
 * (the car's own PID A4 when it gives it, else the one Marchas works out), the speed and rpm, a G
 * meter from the calculated acceleration, the accelerator and brake bars, and a row of boxes, one
 * per code in "cajas", each with its value, unit and alert state from Avisos. With "horizontal":
 * "marcha" the gear and the speed share the middle row across the screen. poner copies what it
 * needs from the service's state and invalidates; onDraw lays everything out from the size and
 * keeps where each box and the gear went. A tap on a box that is out of range silences its alert;
 * other taps and long presses on a box or the gear go to the AlTocar listener.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla rally: luces de cambio, marcha, G, pedales y cajas con avisos.
 */
class PanelRally extends View {

    private static final int VERDE = 0xFF22C55E, AMARILLO = 0xFFF5C518, ROJO = 0xFFEF3226, AZUL = 0xFF3B82F6;
    /** Luces de cambio: se encienden del 65 % al 97 % del máximo de vueltas. */
    private static final int LUCES = 10;

    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Typeface fuerte = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final Runnable latido = this::invalidate;

    private Tema tema = Tema.de("oscuro", Tema.ACENTOS[0]);
    private boolean luces, g, marcha, pedales, enFila;
    private int[] cajas = new int[0];
    /** Dónde quedó cada caja en el último dibujo, para los toques. */
    private RectF[] sitios = new RectF[0];
    private int rpmLimite = 7000;
    private final Map<Integer, Double> valores = new HashMap<>();

    private AlTocar alTocar;
    private final RectF sitioMarcha = new RectF();
    private float toqueX, toqueY;

    public PanelRally(Context ctx) {
        super(ctx);
        setClickable(true);
        setLongClickable(true);
    }

    /** Nombre de una caja: PID, pseudo-PID o combinado. */
    static String nombreCaja(int caja) {
        switch (caja) {
            case Avisos.AGUA_ACEITE: return "Agua / aceite";
            case Avisos.COMBUSTIBLE: return "Presión combustible";
            case 0x05: return "Agua";
            case 0x5C: return "Aceite";
            case 0x0F: return "Admisión";
            case Pids.BATERIA: return "Batería";
            case 0x0C: return "RPM";
            case 0x0D: return "Velocidad";
            default: return Pids.nombre(caja);
        }
    }

    public void configurar(JSONObject pantalla) {
        tema = Tema.de(pantalla.optString("tema", "oscuro"), pantalla.optInt("acento", Tema.ACENTOS[0]));
        luces = pantalla.optBoolean("luces");
        g = pantalla.optBoolean("g");
        marcha = pantalla.optBoolean("marcha");
        pedales = pantalla.optBoolean("pedales");
        enFila = "marcha".equals(pantalla.optString("horizontal"));
        JSONArray a = pantalla.optJSONArray("cajas");
        int n = 0;
        int[] cs = new int[a == null ? 0 : a.length()];
        for (int i = 0; i < cs.length; i++) {
            try { cs[n] = Perfiles.pid(a.optString(i)); n++; } catch (Exception ignorada) {}
        }
        cajas = java.util.Arrays.copyOf(cs, n);
        sitios = new RectF[n];
        invalidate();
    }

    /** Máximo de vueltas para las luces; por debajo de 1000, 7000. */
    public void limite(int rpm) { rpmLimite = rpm < 1000 ? 7000 : rpm; }

    public void poner(ServicioObd.Estado s) {
        synchronized (s.valores) {
            valores.clear();
            if (s.corriendo) valores.putAll(s.valores);
        }
        invalidate();
    }

    /** La marcha: la del coche (A4) si la da; si no, la calculada. */
    private Double marcha() {
        Double m = valores.get(0xA4);
        return m != null ? m : valores.get(Marchas.PID);
    }

    /** Toque en una caja (su código) o en la marcha (Marchas.PID); largo = pulsación larga. */
    interface AlTocar { void tocado(int codigo, boolean largo); }

    public void alTocar(AlTocar a) { alTocar = a; }

    @Override public boolean onTouchEvent(MotionEvent e) {
        toqueX = e.getX();
        toqueY = e.getY();
        return super.onTouchEvent(e);
    }

    /** Lo que hay en un punto: el código de una caja, Marchas.PID si es la marcha, o null. */
    Integer codigoEn(float x, float y) {
        for (int i = 0; i < sitios.length; i++) if (sitios[i] != null && sitios[i].contains(x, y)) return cajas[i];
        return marcha && sitioMarcha.contains(x, y) ? Integer.valueOf(Marchas.PID) : null;
    }

    /** Tocar una caja fuera de rango calla su aviso; si no, avisa a quien escuche. */
    @Override public boolean performClick() {
        Integer c = codigoEn(toqueX, toqueY);
        if (c != null && c != Marchas.PID && Avisos.estadoCaja(c) != null && Avisos.silenciar(c)) invalidate();
        else if (c != null && alTocar != null) alTocar.tocado(c, false);
        return super.performClick();
    }

    @Override public boolean performLongClick() {
        Integer c = codigoEn(toqueX, toqueY);
        if (c == null || c == Marchas.PID || alTocar == null) return super.performLongClick();
        alTocar.tocado(c, true);
        return true;
    }

    @Override public void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float u = Math.min(w, h) / 360f;
        float pad = 8 * u;
        c.drawColor(tema.exterior);
        boolean parpadeo = (System.currentTimeMillis() / 250) % 2 == 0, latir = false;

        float arriba = pad, abajo = h - pad;
        if (luces) {
            latir |= luces(c, pad, arriba, w - pad, arriba + 26 * u, parpadeo);
            arriba += 26 * u + pad;
        }
        if (cajas.length > 0) {
            float alto = Math.min(96 * u, (abajo - arriba) * 0.38f);
            latir |= cajas(c, pad, abajo - alto, w - pad, abajo, u, parpadeo);
            abajo -= alto + pad;
        }
        float izq = pad, der = w - pad;
        if (pedales) {
            pedales(c, izq, arriba, izq + 56 * u, abajo, u);
            izq += 56 * u + pad;
        }
        if (g) {
            float lado = Math.min(abajo - arriba, (der - izq) * 0.4f);
            gmetro(c, der - lado, arriba, der, arriba + lado, u);
            der -= lado + pad;
        }
        centro(c, izq, arriba, der, abajo, u);
        if (latir) postDelayed(latido, 250);
    }

    /** Luces de cambio; true si hay que seguir parpadeando. */
    private boolean luces(Canvas c, float x0, float y0, float x1, float y1, boolean parpadeo) {
        Double rpm = valores.get(0x0C);
        double f = rpm == null ? 0 : rpm / rpmLimite;
        boolean corta = f >= 0.97;
        float paso = (x1 - x0) / LUCES;
        float r = Math.min(paso * 0.36f, (y1 - y0) / 2);
        pincel.setStyle(Paint.Style.FILL);
        for (int i = 0; i < LUCES; i++) {
            int color = i < 4 ? VERDE : i < 7 ? AMARILLO : ROJO;
            boolean encendida = corta ? parpadeo : f >= 0.65 + i * (0.32 / LUCES);
            pincel.setColor(encendida ? (corta ? AZUL : color) : tema.pista);
            c.drawCircle(x0 + paso * (i + 0.5f), (y0 + y1) / 2, r, pincel);
        }
        return corta;
    }

    /** Marcha, velocidad y vueltas. */
    private void centro(Canvas c, float x0, float y0, float x1, float y1, float u) {
        caja(c, x0, y0, x1, y1, u, tema.borde);
        Double m = marcha(), kmh = valores.get(0x0D), rpm = valores.get(0x0C);
        if (kmh == null) kmh = valores.get(Pids.VEL_GPS);
        String marchaTxt = m == null ? "—" : m < 1 ? "N" : String.valueOf(Math.round(m));
        String velTxt = kmh == null ? "—" : String.valueOf(Math.round(kmh));
        String rpmTxt = rpm == null ? "— rpm" : Math.round(rpm) + " rpm";
        float alto = y1 - y0, ancho = x1 - x0;
        letra.setTypeface(fuerte);
        letra.setTextAlign(Paint.Align.CENTER);
        if (enFila || !marcha) {
            // La marcha a la izquierda y la velocidad a la derecha, en una fila.
            float xm = marcha ? x0 + ancho * 0.28f : x0;
            sitioMarcha.set(x0, y0, xm, y1);
            if (marcha) texto(c, marchaTxt, x0 + ancho * 0.14f, y0 + alto * 0.72f, Math.min(alto * 0.75f, ancho * 0.3f), tema.acento);
            float cx = (xm + x1) / 2;
            texto(c, velTxt, cx, y0 + alto * 0.62f, Math.min(alto * 0.55f, (x1 - xm) * 0.4f), tema.texto);
            texto(c, "km/h · " + rpmTxt, cx, y0 + alto * 0.86f, Math.min(alto * 0.11f, (x1 - xm) * 0.07f), tema.suave);
        } else {
            sitioMarcha.set(x0, y0, x1, y0 + alto * 0.75f);
            texto(c, marchaTxt, (x0 + x1) / 2, y0 + alto * 0.70f, Math.min(alto * 0.72f, ancho * 0.6f), tema.acento);
            texto(c, velTxt + " km/h · " + rpmTxt, (x0 + x1) / 2, y0 + alto * 0.90f, Math.min(alto * 0.1f, ancho * 0.07f), tema.suave);
        }
        letra.setTextAlign(Paint.Align.LEFT);
    }

    private void texto(Canvas c, String t, float x, float y, float tam, int color) {
        letra.setTextSize(tam);
        letra.setColor(color);
        c.drawText(t, x, y, letra);
    }

    private void caja(Canvas c, float x0, float y0, float x1, float y1, float u, int borde) {
        rect.set(x0, y0, x1, y1);
        pincel.setStyle(Paint.Style.FILL);
        pincel.setColor(tema.fondo);
        c.drawRoundRect(rect, 12 * u, 12 * u, pincel);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(1.5f * u);
        pincel.setColor(borde);
        c.drawRoundRect(rect, 12 * u, 12 * u, pincel);
        pincel.setStyle(Paint.Style.FILL);
    }

    /** Acelerador (-4) y freno (-5) en dos barras verticales. */
    private void pedales(Canvas c, float x0, float y0, float x1, float y1, float u) {
        caja(c, x0, y0, x1, y1, u, tema.borde);
        float ancho = (x1 - x0 - 18 * u) / 2;
        int[] pids = {Pedales.PID_ACEL, Pedales.PID_FRENO};
        for (int i = 0; i < 2; i++) {
            Double v = valores.get(pids[i]);
            float bx = x0 + 6 * u + i * (ancho + 6 * u), top = y0 + 8 * u, bot = y1 - 22 * u;
            rect.set(bx, top, bx + ancho, bot);
            pincel.setColor(tema.pista);
            c.drawRoundRect(rect, 4 * u, 4 * u, pincel);
            double f = v == null ? 0 : Math.max(0, Math.min(100, v)) / 100;
            rect.set(bx, (float) (bot - (bot - top) * f), bx + ancho, bot);
            pincel.setColor(i == 0 ? VERDE : ROJO);
            c.drawRoundRect(rect, 4 * u, 4 * u, pincel);
            letra.setTextAlign(Paint.Align.CENTER);
            letra.setTypeface(fuerte);
            texto(c, i == 0 ? "A" : "F", bx + ancho / 2, y1 - 7 * u, 12 * u, tema.suave);
        }
        letra.setTextAlign(Paint.Align.LEFT);
    }

    /** Aceleración longitudinal (-6) en G: el punto sube al frenar y baja al acelerar. */
    private void gmetro(Canvas c, float x0, float y0, float x1, float y1, float u) {
        caja(c, x0, y0, x1, y1, u, tema.borde);
        float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, r = (x1 - x0) / 2 - 14 * u;
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(1.2f * u);
        pincel.setColor(tema.pista);
        c.drawCircle(cx, cy, r, pincel);
        c.drawCircle(cx, cy, r / 2, pincel);
        c.drawLine(cx - r, cy, cx + r, cy, pincel);
        c.drawLine(cx, cy - r, cx, cy + r, pincel);
        pincel.setStyle(Paint.Style.FILL);
        Double a = valores.get(Pedales.PID_A);
        double gs = a == null ? 0 : a / 9.81;
        float dy = (float) Math.max(-1, Math.min(1, gs / 1.5)) * r;
        pincel.setColor(tema.acento);
        c.drawCircle(cx, cy + dy, 7 * u, pincel);
        letra.setTextAlign(Paint.Align.CENTER);
        letra.setTypeface(fuerte);
        texto(c, a == null ? "— G" : String.format(Locale.ROOT, "%.2f G", Math.abs(gs)).replace('.', ','),
                cx, y1 - 8 * u, 13 * u, tema.suaveClaro);
        letra.setTextAlign(Paint.Align.LEFT);
    }

    /** La fila de cajas; true si alguna está fuera de rango y parpadea. */
    private boolean cajas(Canvas c, float x0, float y0, float x1, float y1, float u, boolean parpadeo) {
        float gap = 6 * u, ancho = (x1 - x0 - gap * (cajas.length - 1)) / cajas.length, alto = y1 - y0;
        boolean alguna = false;
        for (int i = 0; i < cajas.length; i++) {
            int caja = cajas[i];
            float bx = x0 + i * (ancho + gap);
            String estado = Avisos.estadoCaja(caja);
            boolean silenciada = estado != null && Avisos.silencio.containsKey(caja == Avisos.AGUA_ACEITE ? 5 : caja);
            alguna |= estado != null;
            int borde = estado == null ? tema.borde : "alto".equals(estado) ? ROJO : AZUL;
            caja(c, bx, y0, bx + ancho, y1, u, estado != null && (parpadeo || silenciada) ? borde : tema.borde);
            if (sitios[i] == null) sitios[i] = new RectF();
            sitios[i].set(bx, y0, bx + ancho, y1);
            letra.setTypeface(fuerte);
            texto(c, recortar(nombreCaja(caja).toUpperCase(Reloj.ES) + " " + Avisos.icono(caja), ancho - 12 * u, 10 * u),
                    bx + 6 * u, y0 + 15 * u, 10 * u, tema.suave);
            String valor;
            if (caja == Avisos.AGUA_ACEITE) {
                Double agua = valores.get(0x05), aceite = valores.get(0x5C);
                valor = (agua == null ? "—" : Reloj.formato(agua)) + " / " + (aceite == null ? "—" : Reloj.formato(aceite));
            } else {
                Double v = Avisos.valor(valores, caja);
                valor = v == null ? "—" : Reloj.formato(v);
            }
            float tam = Math.min(alto * 0.42f, ancho / Math.max(3, valor.length()) * 1.5f);
            texto(c, valor, bx + 6 * u, y0 + alto * 0.62f + tam * 0.3f, tam,
                    estado == null ? tema.texto : borde);
            texto(c, Avisos.unidad(caja), bx + 6 * u, y1 - 6 * u, 10 * u, tema.suaveClaro);
        }
        return alguna;
    }

    private String recortar(String t, float max, float tam) {
        letra.setTextSize(tam);
        while (t.length() > 1 && letra.measureText(t) > max) t = t.substring(0, t.length() - 1);
        return t;
    }
}

/*
 * Part of the team-server stand-in (ServidorCm): the rally of the day as the team's server keeps
 * it, in memory. It answers the live feed ("directo": the rally, quick replies, urgent prefixes,
 * messages after "desde", the time card and schedule, the stage and the weather, assistance,
 * standings, tyres, fuel and board blocks), the time-card hour changes ("directo_hora") and the
 * messages the crew sends ("directo_enviar"), which come back in the feed; and, for the pace-notes
 * screen, the rallies with their stages ("anota_rallies") and each stage's notes ("notas"), the
 * first stage with a GPS track of points and metres, the second without one. Times are laid out
 * around the moment the stand-in starts.
 */
package com.drasator.cmobd.simulador;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * El rally del día del servidor del equipo, en memoria.
 */
public class RallyCm {

    static final int ID = 7;
    private final long inicio = System.currentTimeMillis();
    /** Mensajes del equipo: id, autor (id de usuario, 0 el equipo), quién, hora, texto. */
    private final List<JSONObject> mensajes = new ArrayList<>();
    /** Hora del próximo control del carnet, en minutos del día. */
    private int carnetMin;
    /** Velocidad máxima del reconocimiento, km/h. */
    public volatile int velMax = 80;
    /** Id del rally activo del reconocimiento (CM Anota); otro id es otro rally, con los mismos tramos. */
    public volatile int idAnota = ID;

    public RallyCm() {
        carnetMin = minutos(inicio) + 20;
        mensaje(0, "Jefe de equipo", "Buenos días. Salida del TC1 en hora.");
        mensaje(0, "Asistencia", "Ruedas blandas montadas para la segunda pasada.");
    }

    private static int minutos(long t) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
    }

    private static String hhmm(int min) {
        min = (min % 1440 + 1440) % 1440;
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }

    private static final String[] URGENTES = {"Accidente", "Salida de carretera", "Necesito asistencia ya"};

    private synchronized JSONObject mensaje(int autor, String quien, String texto) {
        JSONObject m = new JSONObject();
        try {
            boolean urgente = false;
            for (String u : URGENTES) urgente |= texto.toLowerCase().startsWith(u.toLowerCase());
            m.put("id", mensajes.size() + 1).put("autor", autor).put("quien", quien)
                    .put("hora", hhmm(minutos(System.currentTimeMillis()))).put("texto", texto).put("urgente", urgente);
        } catch (JSONException ignorada) {}
        mensajes.add(m);
        return m;
    }

    /** El estado en directo para un usuario, con los mensajes posteriores a {@code desde}. */
    synchronized JSONObject directo(JSONObject usuario, int desde) throws JSONException {
        JSONArray ms = new JSONArray();
        for (JSONObject m : mensajes) {
            if (m.optInt("id") <= desde) continue;
            JSONObject c = new JSONObject(m.toString());
            c.put("mio", m.optInt("autor") == usuario.optInt("id"));
            c.remove("autor");
            ms.put(c);
        }
        long ahora = System.currentTimeMillis();
        JSONArray urgentes = new JSONArray();
        for (String u : URGENTES) urgentes.put(u);
        return ServidorCm.ok()
                .put("rally", new JSONObject().put("id", ID).put("nombre", "Rally de Prueba").put("etapa", "Etapa 1").put("dorsal", "12"))
                .put("rapidos", new JSONObject()
                        .put("Ok", new JSONArray().put("Todo bien").put("Recibido").put("En el control"))
                        .put("Problemas", new JSONArray().put("Pinchazo").put("Salida de carretera").put("Accidente"))
                        .put("Asistencia", new JSONArray().put("Necesito asistencia ya").put("Llegamos tarde a asistencia")))
                .put("urgentes_txt", urgentes)
                .put("mensajes", ms)
                .put("carnet", new JSONObject().put("id", 3).put("codigo", "TC3").put("hora", hhmm(carnetMin))
                        .put("puesto", 14).put("tras_primero_min", 21))
                .put("horario", new JSONArray()
                        .put(new JSONObject().put("hora", hhmm(carnetMin + 3)).put("tipo", "tramo").put("codigo", "TC3").put("nombre", "Salida TC3").put("detalle", "12,4 km"))
                        .put(new JSONObject().put("hora", hhmm(carnetMin + 40)).put("tipo", "tc").put("codigo", "CH4").put("nombre", "Control horario").put("detalle", ""))
                        .put(new JSONObject().put("hora", hhmm(carnetMin + 70)).put("tipo", "as").put("codigo", "AS1").put("nombre", "Asistencia").put("detalle", "30 min")))
                .put("tramo", new JSONObject().put("estado", "en_curso").put("codigo", "TC2").put("nombre", "Las Cumbres")
                        .put("salida", hhmm(minutos(inicio) - 2)).put("salida_ts", inicio / 1000 - 120).put("km", 12.4))
                .put("meteo", new JSONObject().put("donde", "TC3").put("hora", hhmm(minutos(ahora))).put("temp", 17.6)
                        .put("cielo", "Nubes y claros").put("lluvia", 20).put("viento", 14).put("firme", "seco"))
                .put("asistencia", new JSONObject().put("nombre", "Asistencia").put("hora", hhmm(carnetMin + 70)).put("min", 30)
                        .put("tareas", new JSONArray().put(new JSONObject().put("texto", "Cambiar ruedas").put("hecha", false))
                                .put(new JSONObject().put("texto", "Repostar 20 L").put("hecha", true))))
                .put("clasif", new JSONObject().put("tras", "tras TC2").put("general", 14).put("gen_evol", 2).put("cat", 3).put("cat_evol", -1).put("agr", "Clase 2"))
                .put("ruedas", new JSONObject().put("hora", hhmm(carnetMin + 70)).put("texto", "Blandas delante, medias detrás"))
                .put("gasolina", new JSONObject().put("hora", hhmm(carnetMin + 70)).put("texto", "38 L hasta el repostaje"))
                .put("tablon", new JSONObject().put("hora", hhmm(minutos(inicio))).put("texto", "Comunicado 3: el TC5 se corre con 10 min de retraso."));
    }

    /** Cambio de hora del carnet: queda y se avisa al equipo. */
    synchronized JSONObject hora(JSONObject usuario, JSONObject c) throws JSONException {
        if (c.optInt("rally") != ID || c.optInt("id") != 3) return ServidorCm.error(404, "Ese control ya no está en el carnet.");
        String[] h = c.optString("hora").split(":");
        try { carnetMin = Integer.parseInt(h[0]) * 60 + Integer.parseInt(h[1]); }
        catch (Exception e) { return ServidorCm.error(400, "Esa hora no vale."); }
        mensaje(usuario.optInt("id"), usuario.optString("nombre"), "Hora del carnet TC3: " + hhmm(carnetMin));
        return ServidorCm.ok();
    }

    /** Un mensaje de la tripulación al equipo. */
    synchronized JSONObject enviar(JSONObject usuario, JSONObject c) throws JSONException {
        if (c.optInt("rally") != ID) return ServidorCm.error(404, "Ese rally ya no está en directo.");
        if (c.optString("texto").trim().isEmpty()) return ServidorCm.error(400, "El mensaje está vacío.");
        mensaje(usuario.optInt("id"), usuario.optString("nombre"), c.optString("texto").trim());
        return ServidorCm.ok();
    }

    /** Los mensajes recibidos, en orden. */
    public synchronized List<String> textos() {
        List<String> r = new ArrayList<>();
        for (JSONObject m : mensajes) r.add(m.optString("texto"));
        return r;
    }

    /** Los rallies del reconocimiento, con sus tramos de hoy. */
    synchronized JSONObject rallies() throws JSONException {
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(inicio));
        return ServidorCm.ok().put("rallies", new JSONArray().put(new JSONObject()
                .put("id", idAnota).put("nombre", "Rally de Prueba").put("activo", true).put("vel_max", velMax)
                .put("mi_coche", new JSONObject().put("dorsal", "12"))
                .put("tramos", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("codigo", "TC1").put("nombre", "Las Cumbres").put("dia", hoy)
                                .put("hora", hhmm(minutos(inicio) - 10)).put("km", 1.2))
                        .put(new JSONObject().put("id", 2).put("codigo", "TC2").put("nombre", "El Valle").put("dia", hoy)
                                .put("hora", hhmm(minutos(inicio) + 50)).put("km", 2.0)))));
    }

    /** Las notas de un tramo; el 1 con su traza (puntos con metros), el 2 sin ella. */
    synchronized JSONObject notas(JSONObject c) throws JSONException {
        int tramo = c.optInt("tramo_id");
        if (c.optInt("rally_id") != idAnota || tramo < 1 || tramo > 2) return ServidorCm.error(404, "Ese tramo no tiene notas.");
        JSONArray notas = new JSONArray();
        // En orden de metros: un enlace («CON») va tras la nota que enlaza.
        String[][] n = {{"100", "L", "3", "", ""}, {"250", "R", "4", "largo", ""}, {"400", "L", "HORQ", "", ""},
                {"550", "R", "2", "cuidado", ""}, {"560", "L", "3", "", "CON"}, {"700", "", "", "cresta", ""}, {"900", "L", "5", "", ""}};
        for (String[] x : n) {
            JSONObject o = new JSONObject().put("m", Double.parseDouble(x[0]) * tramo).put("lado", x[1]).put("grado", x[2]);
            if (!x[3].isEmpty()) o.put("mods", new JSONArray().put(x[3].toUpperCase()));
            if (!x[4].isEmpty()) o.put("enlace", x[4]);
            notas.put(o);
        }
        JSONObject datos = new JSONObject().put("notas", notas);
        if (tramo == 1) {
            JSONArray traza = new JSONArray();
            for (int i = 0; i <= 12; i++)
                traza.put(new JSONArray().put(43.0 + i * 0.0009).put(-3.0).put(0).put(0).put(0).put(0).put(i * 100.0));
            datos.put("traza", traza);
        }
        return ServidorCm.ok().put("notas", new JSONArray()
                .put(new JSONObject().put("app", "copiloto").put("actualizado", inicio / 1000).put("datos", datos)));
    }
}

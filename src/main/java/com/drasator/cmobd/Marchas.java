/*
 * Learns a car's gear table from samples of rpm divided by km/h, which stays nearly constant
 * within each gear. Each sample goes through muestra, which keeps a window of the last five
 * ratios. When that window is steady at 10 km/h or more, aprender moves the nearest weighted group
 * toward the ratio or starts a new group. marchas builds the numbered table from hand-fixed gears
 * plus groups heavy enough to count, and caches it in cacheM until any state change clears the
 * cache. corregir and fijar let the user renumber or pin gears, and texto and the constructor
 * write and read the state as a single line.
 */
package com.drasator.cmobd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tabla de marchas del coche aprendida sola a partir de la cifra = rpm / velocidad.
 *
 * En cada marcha la cifra se mantiene casi fija, así que las cifras estables forman grupos
 * estrechos (uno por marcha). Los grupos con medidas suficientes se numeran por orden de cifra,
 * y el usuario puede corregir la numeración o fijar marchas a mano.
 */
final class Marchas {

    static final int PID = -3;

    /** Distancia relativa para fundir dos cifras en un mismo grupo de marcha. */
    static final double TOL_GRUPO = 0.04;

    /** Variación relativa máxima entre las últimas cifras para darlas por estables. */
    static final double TOL_ESTABLE = 0.025;

    /** Distancia relativa máxima para que una cifra cuente como una marcha de la tabla. */
    static final double TOL_MARCHA = 0.06;

    /** Tope del umbral de medidas para que un grupo cuente como marcha. */
    static final int TOPE_NUEVA = 600;

    /** Cota de grupos. */
    static final int MAX_GRUPOS = 12;

    /** Medidas mínimas para que un grupo cuente como marcha. */
    static final int CONFIRMADA = 20;

    /** Muestras iguales seguidas para cambiar la marcha que se muestra. */
    static final int REPES = 3;

    static final boolean LIMITAR = false;

    /** Modelo vigente, o {@code null} si no hay ninguno cargado. */
    static volatile Marchas actual;

    /**
     * Each group is {centre ratio, number of measurements}; fijas maps a gear number to a ratio
     * pinned by hand.
     */
    private final List<double[]> grupos = new ArrayList<>(); private final TreeMap<Integer, Double> fijas = new TreeMap<>();
    /** Últimas cinco cifras: de ellas sale la cifra estable. */
    private final ArrayDeque<Double> ultimas = new ArrayDeque<>();

    /**
     * mostrada is the gear on display (0 means none), candidata is the gear matched by the latest
     * samples, and repes counts how many samples in a row gave that candidate.
     */
    private int mostrada=0,candidata= -1,repes=0;
    /** Ancla de la numeración: cifra corregida a mano y su número de marcha. */
    private double anclaC=Double.NaN;
    private int anclaN=0;
    /** Total de marchas del coche; 0 = desconocido. */
    private volatile int total=0;

    /** Cifra de la muestra en curso y, si las últimas son estables, su media. NaN si no hay. */
    volatile double cifraAhora=Double.NaN;
    volatile double cifraEstable=Double.NaN;


    /**
     * Every method that changes grupos, fijas, the anchor or total sets cacheM to null so that
     * marchas() rebuilds the table; here, cambiado is only ever set to true.
     */
    private TreeMap<Integer, Double> cacheM; boolean cambiado;

    /** Carga el aprendizaje guardado: {@code cifra:peso;…|marcha=cifra;…|a=marcha@cifra}. */
    public Marchas(String estado) { leer(estado); }

    /** Grupo más cercano a la cifra dentro de {@link #TOL_GRUPO}, o {@code null}. */
    private double[] grupoCercano(double cifra) {
        double[] mejor=null;
        // The distance is relative to each group's centre, and the nearest group by absolute gap
        // wins; for example, 41.5 joins a group at 40 because 1.5/40 = 0.0375 < 0.04.
        for (var g:grupos) if (Math.abs(cifra-g[0])/g[0]<TOL_GRUPO && (mejor==null || Math.abs(cifra-g[0])<Math.abs(cifra-mejor[0]))) mejor=g;
        return mejor;
    }

    /** Aprende una cifra estable: la acerca a su grupo o abre uno nuevo. */
    private void aprender(double cifra) {
        var grupo=grupoCercano(cifra);
        // Running mean whose step is 1/(weight+1), capped at 1/300 so a heavy group can still
        // drift slowly; for example, {40, 3} fed 41 becomes {40.25, 4}. The weight stops growing
        // at 100000.
        if (grupo!=null) { grupo[0]+=(cifra-grupo[0])/Math.min(grupo[1]+1,300); if (grupo[1]<100000) grupo[1]++; }
        else grupos.add(new double[]{cifra,1});
        /* Fundir grupos que han ido a parar al mismo sitio (o se han empalmado) en uno: el centro
           es la media ponderada por las medidas acumuladas. */
        for (int i=0;i<grupos.size();i++) for (int j=grupos.size()-1;j>i;j--) {
            var a=grupos.get(i); var b=grupos.get(j);
            if (Math.abs(a[0]-b[0])/Math.max(a[0],b[0])>=TOL_GRUPO) continue;
            double p=a[1]+b[1];
            // Weighted merge: {40, 10} and {41, 30} become {40.75, 40}.
            a[0]=(a[0]*a[1]+b[0]*b[1])/p; a[1]=p;
            grupos.remove(j);
        }
        /* Con tope, fuera los más flojos. */
        while (grupos.size()>MAX_GRUPOS) { double[] min=grupos.get(0); for (var g:grupos) if (g[1]<min[1]) min=g; grupos.remove(min); }
        cambiado=true; cacheM=null;
    }

    /** True si el salto entre las dos cifras más altas no destaca: la marcha más corta no se ve. */
    private static boolean faltaCorta(List<Double> desc) {
        // desc is sorted by falling ratio, so index 0 is first gear; needs at least two entries.
        // lec is the jump from gear 1 to gear 2, and pre is the largest jump between the later
        // neighbours. With 120, 70, 50, 40 the result is lec 1.71 against pre 1.4, so no gear is
        // missing; with 70, 50, 40 it is lec 1.4, so true.
        double lec=desc.get(0)/desc.get(1), pre=0;
        for (int i=1;i+1<desc.size();i++) pre=Math.max(pre,desc.get(i)/desc.get(i+1));
        return !(lec>=1.5 && lec>=pre);
    }

    private void leer(String estado) {
        if (estado==null||estado.isEmpty()) return;
        try {
            // The -1 limit keeps empty trailing sections, so "…|" still yields a second element.
            String[] s=estado.split("\\|",-1);
            for (String g:s[0].split(";")) { if (g.isEmpty()) continue; String[] p=g.split(":"); grupos.add(new double[]{Double.parseDouble(p[0]),Double.parseDouble(p[1])}); }
            if (s.length>1) for (String f:s[1].split(";")) { if (f.isEmpty()) continue; String[] p=f.split("="); fijas.put(Integer.parseInt(p[0]),Double.parseDouble(p[1])); }
            if (s.length>2 && s[2].startsWith("a=")) { String[] p=s[2].substring(2).split("@"); anclaN=Integer.parseInt(p[0]); anclaC=Double.parseDouble(p[1]); }
        } catch (Exception e) { grupos.clear(); fijas.clear(); anclaC=Double.NaN; }
    }

    /** Marcha que pinta una cifra, o 0 si no casa con ninguna. */
    private int marchaDe(double cifra) {
        int marcha=0; double dif=Double.MAX_VALUE;
        // Picks the gear whose ratio is nearest in relative terms; with table {1:120, 2:70} and
        // ratio 73, the gap is 3/70 ≈ 0.043, so the result is gear 2.
        for (var e:marchas().entrySet()) { double d=Math.abs(cifra-e.getValue())/e.getValue(); if (d<dif) { dif=d; marcha=e.getKey(); } }
        return dif<=TOL_MARCHA? marcha : 0;
    }

    /** Da número a la cifra del momento cuando aún no se muestra ninguna marcha. */
    private int nuevaAhora(TreeMap<Integer,Double> desc) {
        // Prefers the steady average and falls back to the latest ratio.
        double cifra=!Double.isNaN(cifraEstable)?cifraEstable:cifraAhora;
        if (Double.isNaN(cifra)) return -1;
        int numero;
        if (desc.isEmpty()) numero=1;
        else {
            double ult=desc.get(desc.lastKey()), pri=desc.get(desc.firstKey());
            // Key order runs from gear 1 down to the smallest ratio, so a ratio below the last
            // gear's becomes the next number and one above the first gear's becomes the one before
            // it.
            if (cifra<ult) numero=desc.lastKey()+1;
            else if (cifra>pri) { numero=desc.firstKey()-1; if (numero<1) return -1; }
            else {
                /* Hueco entre dos marchas no consecutivas que abarque la cifra. */
                numero=-1; Integer previa=null;
                // With {1:120, 3:50} and ratio 70, the gap between 1 and 3 brackets it, so the
                // number is 2.
                for (var e:desc.entrySet()) { if (previa!=null && e.getValue()<cifra && desc.get(previa)>cifra && e.getKey()-previa>=2) { numero=previa+1; break; } previa=e.getKey(); }
                if (numero<0) return -1;
            }
        }
        // Once any gear is pinned, the new one is pinned too; otherwise its group is made
        // confirmed and used as the numbering anchor.
        if (!fijas.isEmpty()) fijas.put(numero,cifra);
        else {
            reforzar(cifra);
            anclaC=cifra;
            anclaN=numero;
        }
        cacheM=null;
        // Setting repes to REPES shows the gear at once instead of waiting for repeated samples.
        mostrada=numero; candidata=numero; repes=REPES;
        cambiado=true;
        return numero;
    }

    /** Da al grupo de la cifra al menos el peso de una marcha confirmada, creándolo si no existía. */
    private void reforzar(double cifra) {
        var grupo=grupoCercano(cifra);
        // The threshold is read before the group is added or raised, so this group's own weight
        // does not count toward it.
        int medidas=umbral();
        if (grupo==null) grupos.add(new double[]{cifra,medidas});
        else if (grupo[1]<medidas) grupo[1]=medidas;
        cacheM=null;
    }

    /** Medidas para que un grupo cuente como marcha: el 15 % de la mediana de los confirmados, acotado. */
    private int umbral() {
        List<Double> pesos=new ArrayList<>();
        for (var g:grupos) if (g[1]>=CONFIRMADA) pesos.add(g[1]);
        // Below three confirmed groups the threshold is CONFIRMADA. Otherwise it is the upper
        // median times 0.15: weights 100, 400 and 1000 give 60, clamped to between 20 and 600.
        if (pesos.size()<3) return CONFIRMADA;
        pesos.sort(null);
        return (int)Math.max(CONFIRMADA,Math.min(TOPE_NUEVA,pesos.get(pesos.size()/2)*0.15));
    }


    /** Descarta solo la tabla medida; las marchas que se han fijado a mano no se tocan. */
    public synchronized void borrarAprendido() { grupos.clear(); mostrada=0; anclaC=Double.NaN; cambiado=true; cacheM=null; }

    /** Descarta las marchas fijadas a mano. */
    public synchronized void borrarFijas() { fijas.clear(); cambiado=true; cacheM=null; }

    /** Cifra de la marcha mostrada si está confirmada, o 0. */
    public synchronized double cifraActual() { return mostrada>0 && candidata==mostrada ? marchas().getOrDefault(mostrada,0d) : 0; }

    /**
     * Corrige que la marcha es {@code delta} respecto a lo mostrado, y aprende al momento.
     * Devuelve la nueva marcha mostrada, o -1 si no se puede.
     */
    public synchronized int corregir(int delta) {
        var desc=marchas();
        // With no gear on display, delta is ignored and the current ratio gets a number from
        // nuevaAhora.
        if (mostrada<=0) return nuevaAhora(desc);
        if (desc.isEmpty()) return -1;
        int dest=mostrada+delta;
        if (dest<1) return -1;
        if (total>0 && dest>total) return -1;
        if (!fijas.isEmpty()) {
            /* Las marchas fijadas se corren todas; las que se salen del rango se pierden. */
            TreeMap<Integer,Double> nuevas=new TreeMap<>();
            // Shifting every pinned gear by delta keeps the table and the displayed gear
            // consistent.
            for (var e:fijas.entrySet()) { int n=e.getKey()+delta; if (n>=1 && (total<=0 || n<=total)) nuevas.put(n,e.getValue()); }
            fijas.clear(); fijas.putAll(nuevas);
        } else {
            Double grupo=desc.get(mostrada);
            if (grupo==null) return -1;
            double cifra=grupo;
            /* La cifra del momento manda si casa con la marcha mostrada. */
            if (!Double.isNaN(cifraAhora) && Math.abs(cifraAhora-grupo)/grupo<TOL_MARCHA) cifra=cifraAhora;
            reforzar(cifra);
            // Anchoring the shown group's ratio at dest makes marchas() renumber the whole table
            // around it; for example, shown gear 2 at 70 with delta +1 anchors 70 at gear 3.
            anclaC=cifra;
            anclaN=dest;
        }
        cacheM=null;
        mostrada+=delta;
        // The candidate moves with the display so the next matching sample does not restart the
        // repeat count; 0 and -1 mean no candidate and stay as they are.
        if (candidata>0) candidata+=delta;
        cambiado=true;
        return mostrada;
    }

    /** Fija la cifra estable del momento como la marcha {@code pos}; false si no hay cifra estable. */
    public synchronized boolean fijar(int pos) {
        if (Double.isNaN(cifraEstable)) return false;
        // pos is stored as given, without checking it against total.
        fijas.put(pos,cifraEstable); cambiado=true; cacheM=null;
        return true;
    }

    public synchronized boolean hayMarchas() { return !marchas().isEmpty(); }

    /** Tabla marcha → cifra: las fijadas a mano más los grupos confirmados, numerados por orden de cifra. */
    public synchronized TreeMap<Integer,Double> marchas() {
        if (cacheM!=null) return cacheM;
        TreeMap<Integer,Double> out=new TreeMap<>();
        int umbral=umbral();
        if (!fijas.isEmpty()) {
            out.putAll(fijas);
            /* Grupos confirmados que no están ya cerca de una marcha fijada. */
            List<Double> libres=new ArrayList<>();
            grupo: for (var g:grupos) {
                if (g[1]<umbral) continue;
                // Groups within 8% of any pinned ratio are taken to be that pinned gear.
                for (double f:fijas.values()) if (Math.abs(g[0]-f)/f<0.08) continue grupo;
                libres.add(g[0]);
            }
            libres.sort((x,y)->Double.compare(y,x));
            double ult=fijas.get(fijas.lastKey()), pri=fijas.get(fijas.firstKey());
            int n=fijas.lastKey();
            // Free ratios smaller than the last pinned one are numbered after the highest pinned
            // key, biggest first; ratios above the first pinned one count down from its key and
            // stop at 1. Free ratios between pinned ones are left out.
            for (double c:libres) if (c<ult) out.put(++n,c);
            n=fijas.firstKey();
            for (int i=libres.size()-1;i>=0;i--) if (libres.get(i)>pri && n>1) out.put(--n,libres.get(i));
            cacheM=out;
            return out;
        }
        List<double[]> validos=new ArrayList<>();
        for (var g:grupos) if (g[1]>=umbral) validos.add(g);
        if (total>0 && validos.size()>total) {
            // When there are more groups than the known total, only the heaviest ones are kept.
            validos.sort((x,y)->Double.compare(y[1],x[1]));
            validos=new ArrayList<>(validos.subList(0,total));
        }
        List<Double> desc=new ArrayList<>();
        for (var g:validos) desc.add(g[0]);
        desc.sort((x,y)->Double.compare(y,x));
        // If the first-gear jump does not stand out, the unseen gears are taken to be the lowest
        // ones; with total 6 and ratios 70, 50, 40, 33, base is 2, so they number 3 to 6.
        int base=total>0 && desc.size()<total && desc.size()>=2 && faltaCorta(desc) ? total-desc.size() : 0;
        if (!Double.isNaN(anclaC) && !desc.isEmpty()) {
            /* El ancla fija el número del grupo más cercano a su cifra. */
            int cerca=0;
            for (int i=1;i<desc.size();i++) if (Math.abs(desc.get(i)-anclaC)<Math.abs(desc.get(cerca)-anclaC)) cerca=i;
            // The group nearest the anchor, by absolute gap, gets anclaN: anchor 3@70 over 120,
            // 70, 50 gives cerca 1, base 1, so the numbers are 2, 3, 4.
            base=anclaN-1-cerca;
        }
        // Numbers below 1 or above a known total are dropped from the table.
        for (int i=0;i<desc.size();i++) { int n=base+i+1; if (n>=1 && (total<=0 || n<=total)) out.put(n,desc.get(i)); }
        cacheM=out;
        return out;
    }

    /** Procesa una muestra de régimen y velocidad; devuelve la marcha mostrada, o null si aún no hay marchas. */
    public synchronized Integer muestra(Double rpm, Double kmh) {
        if (rpm==null || kmh==null) return hayMarchas() ? mostrada : null;
        int marcha;
        // Below 5 km/h or 600 rpm the ratio is meaningless, so the window is emptied and a steady
        // value needs five fresh samples.
        if (!(kmh<5) && !(rpm<600)) {
            double cifra=rpm/kmh;
            cifraAhora=cifra;
            ultimas.addLast(cifra);
            while (ultimas.size()>5) ultimas.removeFirst();
            double suma=0, min=Double.MAX_VALUE, max=0;
            for (double c:ultimas) { min=Math.min(min,c); max=Math.max(max,c); suma+=c; }
            double media=suma/ultimas.size();
            // Steady means five samples spread by less than 2.5% of their mean.
            boolean estable=ultimas.size()==5 && (max-min)/media<TOL_ESTABLE;
            cifraEstable=estable?media:Double.NaN;
            if (estable && kmh>=10) aprender(media);
            marcha=marchaDe(cifra);
        } else {
            ultimas.clear();
            cifraAhora=Double.NaN;
            cifraEstable=Double.NaN;
            marcha=0;
        }
        // While the table is empty, candidata and repes are not updated.
        if (!hayMarchas()) return null;
        // A value of 0 also counts, so three unmatched samples in a row set the display to 0.
        if (marcha==candidata) repes++;
        else { candidata=marcha; repes=1; }
        if (repes>=REPES) mostrada=candidata;
        return mostrada;
    }

    /** Texto legible de la tabla de marchas. */
    public synchronized String resumen() {
        var d=marchas();
        if (d.isEmpty()) return "A\u00fan ninguna"+(total>0?" (el coche tiene "+total+")":"");
        StringBuilder s=new StringBuilder();
        // The Spanish locale prints a decimal comma, as in "1.ª 120,0 · 2.ª 70,0".
        for (Map.Entry<Integer,Double> e:d.entrySet()) { if (s.length()>0) s.append(" \u00b7 "); s.append(e.getKey()).append(".\u00aa ").append(String.format(Locale.forLanguageTag("es"),"%.1f",e.getValue())); }
        return s.toString();
    }

    /**
     * Todo el estado del modelo en UNA línea, reinyectable con {@code new Marchas(texto)}.
     */
    public synchronized String texto() {
        StringBuilder s=new StringBuilder();
        // Locale.ROOT writes a decimal point, which Double.parseDouble in leer reads back; weights
        // are cut to whole numbers.
        for (var g:grupos) s.append(s.length()>0?";":"").append(String.format(Locale.ROOT,"%.3f:%d",g[0],(long)g[1]));
        s.append('|');
        boolean p=true;
        for (var e:fijas.entrySet()) { s.append(p?"":";").append(e.getKey()).append('=').append(String.format(Locale.ROOT,"%.3f",e.getValue())); p=false; }
        if (!Double.isNaN(anclaC)) s.append("|a=").append(anclaN).append('@').append(String.format(Locale.ROOT,"%.3f",anclaC));
        return s.toString();
    }

    public int total() { return total; }

    /** Fija el total de marchas del coche (0 = desconocido). */
    public synchronized void total(int cota) { if (cota!=total) { total=cota; cacheM=null; } }

    public synchronized boolean usaFijas() { return !fijas.isEmpty(); }

}

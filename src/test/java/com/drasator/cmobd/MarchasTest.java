package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.junit.Test;

/** Aprendizaje de la tabla de marchas, correcciones y su texto. */
public class MarchasTest {

    /** Treinta muestras estables a una cifra dada; devuelve la última marcha mostrada. */
    private static Integer rodar(Marchas m, double cifra) {
        Integer r = null;
        for (int i = 0; i < 30; i++) r = m.muestra(cifra * 30, 30.0);
        return r;
    }

    private static Marchas aprendida() {
        Marchas m = new Marchas("");
        assertNull(m.muestra(3600.0, 30.0));
        rodar(m, 120);
        rodar(m, 70);
        rodar(m, 50);
        return m;
    }

    @Test
    public void aprendeDeMuestrasEstables() {
        Marchas m = aprendida();
        TreeMap<Integer, Double> t = m.marchas();
        assertEquals(3, t.size());
        assertEquals(120, t.get(1), 0.5);
        assertEquals(70, t.get(2), 0.5);
        assertEquals(50, t.get(3), 0.5);
        assertEquals(Integer.valueOf(2), rodar(m, 70));
        // Parado o al ralentí no se aprende ni se reconoce nada.
        assertEquals(Integer.valueOf(2), m.muestra(800.0, 3.0));
        assertTrue(Double.isNaN(m.cifraEstable));
        // Muestras que no se estabilizan no abren grupo.
        Marchas inestable = new Marchas("");
        for (int i = 0; i < 40; i++) inestable.muestra((i % 2 == 0 ? 90.0 : 100.0) * 30, 30.0);
        assertFalse(inestable.hayMarchas());
    }

    @Test
    public void corregirYFijar() {
        Marchas m = aprendida();
        rodar(m, 70);
        assertEquals(3, m.corregir(+1));
        assertEquals(70, m.marchas().get(3), 0.5);
        assertEquals(120, m.marchas().get(2), 0.5);
        m.total(3);
        assertEquals(-1, m.corregir(+1));
        // Fijar sin cifra estable no se puede.
        m.muestra(0.0, 0.0);
        assertFalse(m.fijar(5));
        rodar(m, 50);
        assertTrue(m.fijar(3));
        assertTrue(m.usaFijas());
        m.borrarFijas();
        assertFalse(m.usaFijas());
        m.borrarAprendido();
        assertFalse(m.hayMarchas());
    }

    @Test
    public void textoIdaYVuelta() {
        Marchas m = aprendida();
        rodar(m, 70);
        m.corregir(+1);
        rodar(m, 50);
        m.fijar(4);
        Marchas copia = new Marchas(m.texto());
        assertEquals(m.marchas(), copia.marchas());
        assertEquals(m.texto(), copia.texto());
        assertFalse(new Marchas("basura|x=y").hayMarchas());
    }
}

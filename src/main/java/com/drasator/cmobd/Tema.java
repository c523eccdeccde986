/*
 * Builds immutable colour sets. de picks one of five canvas palettes by id, falls back to "oscuro"
 * for null or unknown ids, and attaches the accent unchanged. IDS and NOMBRES are parallel arrays,
 * as are ACENTOS and ACENTOS_NOMBRE, and indice and indiceAcento map stored values back to
 * positions in them.
 */
package com.drasator.cmobd;

/**
 * Temas de color: "lienzo" (fondo, bordes, texto…) y color de acento. El acento
 * va aparte y vale para cualquier tema.
 */
final class Tema {
    // ---- lienzo ----
    final int exterior, fondo, borde, pista, caja, texto, suave, suaveClaro;
    /** Color de acento elegido. */
    final int acento;
    /** true en el tema claro. */
    final boolean claro;

    private Tema(int exterior, int fondo, int borde, int pista, int caja,
                 int texto, int suave, int suaveClaro, int acento, boolean claro) {
        this.exterior = exterior; this.fondo = fondo; this.borde = borde; this.pista = pista;
        this.caja = caja; this.texto = texto; this.suave = suave; this.suaveClaro = suaveClaro;
        this.acento = acento;
        this.claro = claro;
    }

    /**
     * Parallel to NOMBRES: entry i of one names entry i of the other, so both must keep the same
     * order and length.
     */
    static final String[] IDS = {"oscuro", "carbono", "noche", "claro", "contraste"};
    static final String[] NOMBRES = {"Oscuro CM", "Carbono", "Azul noche", "Claro (de día)", "Alto contraste"};

    /** Acentos para elegir, en el orden de ACENTOS_NOMBRE. */
    static final int[] ACENTOS = {
            0xFFEF3226,  // rojo
            0xFFF97316,  // naranja
            0xFFF5C518,  // amarillo
            0xFF22C55E,  // verde
            0xFF06B6D4,  // turquesa
            0xFF3B82F6,  // azul
            0xFF8B5CF6,  // morado
            0xFFEC4899,  // rosa
            0xFFF3F4F6,  // blanco
    };
    static final String[] ACENTOS_NOMBRE =
            {"Rojo", "Naranja", "Amarillo", "Verde", "Turquesa", "Azul", "Morado", "Rosa", "Blanco"};

    public static Tema de(String id, int acento) {
        // null is mapped to "" because a switch on a null String throws NullPointerException.
        switch (id == null ? "" : id) {
            case "carbono":   // negro-gris
                return new Tema(0xFF050505, 0xFF0D0D0D, 0xFF262626, 0xFF2B2B2B, 0xFF151515,
                        0xFFF5F5F5, 0xFF8C8C8C, 0xFFC8C8C8, acento, false);
            case "noche":     // azul
                return new Tema(0xFF070B16, 0xFF0D1424, 0xFF1E2A44, 0xFF22304D, 0xFF121B30,
                        0xFFEAF0FF, 0xFF7F8DB0, 0xFFB9C4E2, acento, false);
            case "claro":     // de día
                return new Tema(0xFFE5E7EB, 0xFFFFFFFF, 0xFFD1D5DB, 0xFFE5E7EB, 0xFFF3F4F6,
                        0xFF111827, 0xFF6B7280, 0xFF374151, acento, true);
            case "contraste": // contraste, sin medias tintas
                return new Tema(0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFF333333, 0xFF000000,
                        0xFFFFFFFF, 0xFFDDDDDD, 0xFFFFFFFF, acento, false);
            default: // "oscuro" y cualquier id desconocido
                return new Tema(0xFF0B0D10, 0xFF101216, 0xFF23272E, 0xFF2A2E35, 0xFF171A1F,
                        0xFFF3F4F6, 0xFF8A9099, 0xFFC4C9D1, acento, false);
        }
    }

    public static int indice(String id) {
        // A null or unknown id gives 0, "oscuro", which matches the default in de.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    public static int indiceAcento(int color) {
        // Only an exact ARGB match counts; any other colour maps to 0 (red) in the picker,
        // although de would use it unchanged.
        for (int i = 0; i < ACENTOS.length; i++) if (ACENTOS[i] == color) return i;
        return 0;
    }
}

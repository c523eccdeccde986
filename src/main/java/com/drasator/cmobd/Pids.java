/*
 * Holds the catalogue of mode 01 PIDs plus the negative pseudo-PIDs, and turns the data bytes of a
 * reply into a rounded number. The static block fills TABLA through define() once, when the class
 * loads, and only then creates RANGOS. valor() looks up a Def, checks that enough bytes arrived,
 * runs its Formula and rounds the result. nombre(), unidad() and bytes() read the same entries and
 * fall back to defaults for unknown PIDs. rango() caches display limits per PID, computed from a
 * fixed list or, failing that, from the unit.
 */
package com.drasator.cmobd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Tabla de PIDs del modo 01 con su nombre, unidad, nº de bytes y fórmula de conversión.
final class Pids {

    // PIDs pseudo (negativos): no se piden al coche con "01 XX".
    // -1 = tensión del adaptador.
    static final int BATERIA = -1;
    // -2 = velocidad por GPS.
    static final int VEL_GPS = -2;
    /**
     * Pseudo-PID -7, also used as a case label in calcularRango.
     */
    static final int TURBO = -7;

    // Convierte los bytes de una respuesta 41 XX en un valor numérico (°C, rpm, %, kPa…); null = sin valor.
    public interface Formula { Double f(int[] d); }

    // Una entrada del catálogo de PIDs.
    public static final class Def {
        /**
         * Name shown in the UI.
         */
        final String nombre;
        /**
         * Unit text; calcularRango falls back on it for PIDs it does not list.
         */
        final String unidad;
        /**
         * Minimum data length that valor() demands before it calls the formula.
         */
        final int bytes;
        /**
         * Receives the data bytes starting at byte A, so d[0] is A.
         */
        final Formula formula;
        public Def(String nombre, String unidad, int bytes, Formula formula) {
            this.nombre = nombre; this.unidad = unidad; this.bytes = bytes; this.formula = formula;
        }
    }

    // El valor de 16 bits de dos bytes consecutivos (A, B).
    private static double word(int[] d) { return d[0] * 256 + d[1]; }

    // Catálogo PID → definición. Los PIDs pseudo llevan una fórmula que devuelve null
    // y 99 bytes, así que no se calculan a partir de una respuesta.
    static final Map<Integer, Def> TABLA = new HashMap<>();

    /**
     * Lazily filled cache of rango() results; a ConcurrentHashMap so lookups from several threads
     * share it. It is final, so the static block must assign it.
     */
    private static final Map<Integer, double[]> RANGOS;

    // Porcentaje 0..100 desde un byte 0..255 (carga, TPS, etanol…).
    private static double percent(int v) { return v * 100.0 / 255.0; }

    // Correcciones de combustible (STFT/LTFT): byte 0..255 centrado en 128. 0% = ideal.
    private static double trim(int v) { return (v - 128) * 100.0 / 128.0; }

    /**
     * A second call with the same pid replaces the earlier entry, since HashMap.put overwrites.
     */
    private static void define(int pid, String nombre, String unidad, int bytes, Formula f) {
        TABLA.put(pid, new Def(nombre, unidad, bytes, f));
    }

    static {
        // Tensión del adaptador
        define(BATERIA, "Batería (adaptador)", "V", 99, d -> null);
        // Velocidad por GPS
        define(VEL_GPS, "Velocidad GPS", "km/h", 99, d -> null);
        // Marcha calculada
        define(Marchas.PID, "Marcha (calculada)", "", 99, d -> null);
        // Acelerador, freno y aceleración calculados
        define(Pedales.PID_ACEL, "Acelerador (calculado)", "%", 99, d -> null);
        // Like the other pseudo-PIDs, 99 bytes means valor() rejects any normal reply, and the
        // formula would return null anyway.
        define(Pedales.PID_FRENO, "Freno (calculado)", "%", 99, d -> null);
        define(Pedales.PID_A, "Aceleración (calculada)", "m/s²", 99, d -> null);
        // Presión turbo
        define(TURBO, "Presión turbo", "bar", 99, d -> null);

        // PIDs con varios canales: un bit del byte 0 indica si el canal leído viene en la respuesta.
        // Bit 0 → bytes 1-2 (/32).
        define(135, "Presión colector (alta)", "kPa", 5,
                d -> (d[0] & 1) == 0 ? null : word(new int[]{d[1], d[2]}) / 32.0);
        // Bit 0 → byte 1 tal cual.
        define(111, "Presión entrada turbo", "kPa", 3, d -> (d[0] & 1) == 0 ? null : Double.valueOf(d[1]));
        // Bit 1 → bytes 3-4 (·0.03125).
        define(112, "Sobrepresión turbo (real)", "kPa", 10,
                d -> (d[0] & 2) == 0 ? null : word(new int[]{d[3], d[4]}) * 0.03125);

        // 01 01: bit 7 del byte A (testigo) suma 1000; bits 0-6 = nº de averías.
        define(0x01, "Testigo motor / nº averías", "", 4, d -> {
            // Example: A = 0x83 gives 1000 + 3 = 1003, meaning the lamp is on with 3 faults; A =
            // 0x02 gives 2.
            int a = d[0];
            return (double) ((((a & 0x80) != 0) ? 1000 : 0) + (a & 0x7F));
        });
        define(0x04, "Carga del motor", "%", 1, d -> percent(d[0]));
        define(0x05, "Temp. refrigerante", "°C", 1, d -> d[0] - 40.0);
        // trim() example: 0 gives -100%, 128 gives 0% and 255 gives about 99.22%.
        define(0x06, "Corrección corta comb. B1", "%", 1, d -> trim(d[0]));
        define(0x07, "Corrección larga comb. B1", "%", 1, d -> trim(d[0]));
        define(0x08, "Corrección corta comb. B2", "%", 1, d -> trim(d[0]));
        define(0x09, "Corrección larga comb. B2", "%", 1, d -> trim(d[0]));
        define(0x0A, "Presión combustible", "kPa", 1, d -> d[0] * 3.0);
        define(0x0B, "Presión colector (MAP)", "kPa", 1, d -> (double) d[0]);
        // Example: A = 0x1A, B = 0xF8 gives 26*256 + 248 = 6904, and 6904 / 4 = 1726 rpm.
        define(0x0C, "RPM", "rpm", 2, d -> word(d) / 4.0);
        define(0x0D, "Velocidad", "km/h", 1, d -> (double) d[0]);
        // Example: A = 128 gives 64 - 64 = 0°, and A = 0 gives -64°.
        define(0x0E, "Avance encendido", "°", 1, d -> d[0] / 2.0 - 64.0);
        define(0x0F, "Temp. aire admisión", "°C", 1, d -> d[0] - 40.0);
        define(0x10, "Caudal aire (MAF)", "g/s", 2, d -> word(d) / 100.0);
        define(0x11, "Mariposa", "%", 1, d -> percent(d[0]));
        // Sondas lambda 01 14..1B: A = tensión (/200).
        for (int s = 0; s < 8; s++) {
            final int n = s + 1;
            // n is copied per iteration because a lambda or string built in the loop may only use
            // effectively final values. The formula reads only d[0].
            define(0x14 + s, "Sonda O2 " + n + " tensión", "V", 2, d -> d[0] / 200.0);
        }
        // Tiempo desde arranque 01 1F: 2 bytes → segundos
        define(0x1F, "Tiempo desde arranque", "s", 2, Pids::word);
        // Distancia con testigo 01 21: 2 bytes → km
        define(0x21, "Distancia con testigo", "km", 2, Pids::word);
        // Presión rail relativa 01 22: 2 bytes → kPa (·0.079).
        define(0x22, "Presión rail (relativa)", "kPa", 2, d -> word(d) * 0.079);
        // Presión rail 01 23: 2 bytes → kPa (·10).
        define(0x23, "Presión rail", "kPa", 2, d -> word(d) * 10.0);
        // Sondas lambda 01 24..2B: A,B = razón equivalente (·2/65536).
        for (int s = 0; s < 8; s++) {
            final int n = s + 1;
            // Example: A,B = 0x80,0x00 gives 32768 * 2 / 65536 = 1.0, the stoichiometric value.
            define(0x24 + s, "Sonda O2 " + n + " lambda", "λ", 4, d -> word(d) * 2.0 / 65536.0);
        }
        define(0x2C, "EGR comandada", "%", 1, d -> percent(d[0]));
        define(0x2D, "Error EGR", "%", 1, d -> trim(d[0]));
        define(0x2E, "Purga evaporación", "%", 1, d -> percent(d[0]));
        define(0x2F, "Nivel combustible", "%", 1, d -> percent(d[0]));
        // Calentamientos / distancia desde que se borraron las averías 01 30/31: conteo y km.
        define(0x30, "Calentamientos desde borrado", "", 1, d -> (double) d[0]);
        // Like 0x1F and 0x21, the raw 16-bit value is already the unit, so the method reference to
        // word is the whole formula.
        define(0x31, "Distancia desde borrado", "km", 2, Pids::word);
        // Presión de vapores EVAP 01 32: A,B con signo (complemento a dos, /4) → Pa.
        define(0x32, "Presión vapores evap.", "Pa", 2,
                d -> (double) ((short) ((d[0] << 8) | d[1])) / 4.0);
        // Presión atmosférica (barométrica) 01 33: 1 byte → kPa.
        define(0x33, "Presión atmosférica", "kPa", 1, d -> (double) d[0]);
        // Sondas lambda de corriente 01 34..3B: A,B = razón equivalente (·2/65536).
        for (int s = 0; s < 8; s++) {
            final int n = s + 1;
            define(0x34 + s, "Sonda O2 " + n + " lambda (corriente)", "λ", 4, d -> word(d) * 2.0 / 65536.0);
        }

        // Example: A,B = 0x0F,0xA0 gives 4000 / 10 - 40 = 360 °C.
        define(0x3C, "Temp. catalizador B1S1", "°C", 2, d -> word(d) / 10.0 - 40.0);
        define(0x3D, "Temp. catalizador B2S1", "°C", 2, d -> word(d) / 10.0 - 40.0);
        define(0x3E, "Temp. catalizador B1S2", "°C", 2, d -> word(d) / 10.0 - 40.0);
        define(0x3F, "Temp. catalizador B2S2", "°C", 2, d -> word(d) / 10.0 - 40.0);

        // Example: A,B = 0x32,0xC8 gives 13000 / 1000 = 13.0 V.
        define(0x42, "Tensión centralita", "V", 2, d -> word(d) / 1000.0);
        define(0x43, "Carga absoluta", "%", 2, d -> word(d) * 100.0 / 255.0);
        define(0x44, "Lambda comandada", "λ", 2, d -> word(d) * 2.0 / 65536.0);

        define(0x45, "Mariposa relativa", "%", 1, d -> percent(d[0]));
        define(0x46, "Temp. ambiente", "°C", 1, d -> d[0] - 40.0);
        define(0x47, "Mariposa B", "%", 1, d -> percent(d[0]));
        define(0x48, "Mariposa C", "%", 1, d -> percent(d[0]));
        define(0x49, "Pedal acelerador D", "%", 1, d -> percent(d[0]));
        define(0x4A, "Pedal acelerador E", "%", 1, d -> percent(d[0]));
        define(0x4B, "Pedal acelerador F", "%", 1, d -> percent(d[0]));
        define(0x4C, "Mariposa comandada", "%", 1, d -> percent(d[0]));

        define(0x4D, "Tiempo con testigo", "min", 2, Pids::word);
        define(0x4E, "Tiempo desde borrado", "min", 2, Pids::word);
        define(0x51, "Tipo de combustible", "", 1, d -> (double) d[0]);
        define(0x52, "Etanol", "%", 1, d -> percent(d[0]));
        // Presión rail absoluta 01 59: 2 bytes → kPa (·10).
        define(0x59, "Presión rail (absoluta)", "kPa", 2, d -> word(d) * 10.0);
        define(0x5A, "Pedal relativo", "%", 1, d -> percent(d[0]));
        define(0x5B, "Batería híbrido", "%", 1, d -> percent(d[0]));
        define(0x5C, "Temp. aceite", "°C", 1, d -> d[0] - 40.0);

        // Example: A,B = 0x69,0x00 gives 26880 / 128 - 210 = 0°.
        define(0x5D, "Avance inyección", "°", 2, d -> word(d) / 128.0 - 210.0);
        define(0x5E, "Consumo", "L/h", 2, d -> word(d) / 20.0);

        // The offset gives a range of -125 to 130, matching calcularRango.
        define(0x61, "Par solicitado", "%", 1, d -> d[0] - 125.0);
        define(0x62, "Par real", "%", 1, d -> d[0] - 125.0);
        define(0x63, "Par de referencia", "Nm", 2, Pids::word);
        // Marcha 01 A4: bit 1 del byte 0 = dato válido; la marcha va en el nibble alto del byte 1.
        define(0xA4, "Marcha", "", 4, d -> ((d[0] & 0x02) == 0) ? null : Double.valueOf(d[1] >> 4));
        // Built in long so a top byte of 128 or more cannot go negative. Example: 00 01 86 A0 is
        // 100000, so 10000.0 km.
        define(0xA6, "Cuentakilómetros", "km", 4, d -> (((long) d[0] << 24) | ((long) d[1] << 16) | ((long) d[2] << 8) | d[3]) / 10.0);

        // Created last, after every define() call.
        RANGOS = new ConcurrentHashMap<>();
    }

    /**
     * Static members only; never instantiated.
     */
    private Pids() {}

    // ── Consultas de catálogo ─────────

    // Nombre para la UI; "PID XX" si no está en el catálogo.
    public static String nombre(int pid) {
        Def d = TABLA.get(pid);
        // %02X prints at least two uppercase hex digits. Example: 0x9F gives "PID 9F".
        return d != null ? d.nombre : String.format("PID %02X", pid);
    }

    // Unidad con que se muestra el dato (p.ej. "°C", "rpm"); "" si no se conoce.
    public static String unidad(int pid) {
        Def d = TABLA.get(pid);
        return d != null ? d.unidad : "";
    }

    // Bytes de datos que necesita la fórmula del PID; 0 si no se conoce.
    public static int bytes(int pid) {
        Def d = TABLA.get(pid);
        return d != null ? d.bytes : 0;
    }

    // Valor convertido del PID redondeado a 3 decimales; null si no se conoce, faltan
    // bytes o la fórmula no da un número válido.
    public static Double valor(int pid, int[] datos) {
        Def d = TABLA.get(pid);
        // Extra bytes beyond d.bytes are allowed and ignored; a null array or one shorter than
        // d.bytes gives null.
        if (d != null && datos != null && datos.length >= d.bytes) {
            try {
                Double v = d.formula.f(datos);
                if (v != null && !v.isNaN() && !v.isInfinite()) {
                    // Math.round returns a long, and dividing by 1000.0 brings it back to a
                    // double. Example: 1726.4567 becomes 1726457 and then 1726.457.
                    return Math.round(v * 1000.0) / 1000.0;
                }
            } catch (Exception e) {
                // respuesta que la fórmula no sabe convertir: sin valor
            }
        }
        return null;
    }

    // PIDs cuyo valor no cambia: 0x1C, 0x13, 0x1D y 0x51 (tipo de combustible).
    public static boolean esFijo(int pid) {
        // Only these four values return true.
        return pid == 0x1C || pid == 0x13 || pid == 0x1D || pid == 0x51;
    }

    // Múltiplos de 0x20: PIDs que devuelven el mapa de PIDs soportados.
    public static boolean esMapa(int pid) {
        // True for 0x00, 0x20, 0x40 and so on, including 0; none of the pseudo-PIDs -1 to -7 is a
        // multiple.
        return pid % 0x20 == 0;
    }

    // Rango {mínimo, máximo, tope} de un PID; 999 = sin tope. Se calcula una vez y se guarda en RANGOS.
    public static double[] rango(int pid) {
        // The get-then-put is not atomic, so two threads may each compute the range. Both arrays
        // hold equal values and the later put wins. Every later call returns that same stored
        // array instance.
        double[] r = RANGOS.get(pid);
        if (r == null) {
            r = calcularRango(pid);
            RANGOS.put(pid, r);
        }
        return r;
    }

    /**
     * Returns {min, max, cap}. The listed cases win; any other PID is matched by its unit from
     * TABLA.
     */
    private static double[] calcularRango(int pid) {
        switch (pid) {
            case TURBO: return new double[]{0, 2.5, 999};   // sobrepresión turbo, bar
            case 0x0A: return new double[]{0, 255, 999};   // presión combustible, kPa
            case 0x0B: return new double[]{0, 255, 999};   // presión colector (MAP), kPa
            case 0x33: return new double[]{0, 255, 999};   // presión atmosférica, kPa
            case VEL_GPS: return new double[]{0, 220, 999};   // velocidad por GPS, km/h
            case 0x0D: return new double[]{0, 220, 999};   // velocidad, km/h
            case BATERIA: return new double[]{10, 16, 15};    // tensión del adaptador
            case 0x42: return new double[]{10, 16, 15};       // tensión centralita (mismo límite)
            case 0x04: return new double[]{0, 100, 999};       // carga motor %
            case 0x2F: return new double[]{0, 100, 999};       // nivel combustible %
            case 0x11: return new double[]{0, 100, 999};       // mariposa %
            // The four fuel-trim PIDs share one range, with the cap at ±20 inside ±25.
            case 0x06: case 0x07: case 0x08: case 0x09:
                return new double[]{-25, 25, 20};   // correcciones de combustible %
            case 0x0C: return new double[]{0, 8000, 6500};    // RPM
            case 0x0E: return new double[]{-20, 60, 999};     // avance encendido °
            case 0x0F: return new double[]{-20, 80, 60};      // temp. aire admisión °C
            case 0x10: return new double[]{0, 200, 999};      // caudal aire g/s
            case 0x46: return new double[]{-20, 80, 60};      // temp. ambiente °C
            case 0x05: return new double[]{40, 140, 110};     // temp. refrigerante °C
            case 0x5C: return new double[]{40, 140, 110};     // temp. aceite °C (misma regla que el refrigerante)
            case 0x3C: case 0x3D: case 0x3E: case 0x3F:
                return new double[]{0, 1000, 850};   // temp. catalizador °C
            case 0x22: return new double[]{0, 5000, 999};     // presión rail relativa, kPa
            case 0x23: return new double[]{0, 200000, 999};   // 200 MPa = 2000 bar
            case 0x59: return new double[]{0, 200000, 999};   // 200 MPa = 2000 bar
            case 0x61: return new double[]{-125, 130, 999};   // par solicitado %
            case 0x62: return new double[]{-125, 130, 999};   // par real % (mismo intervalo)
            case 0x5E: return new double[]{0, 40, 999};       // consumo L/h
            case 0xA4: return new double[]{0, 7, 999};        // marcha
            case Marchas.PID: return new double[]{0, 7, 999};          // marcha calculada
            // The acceleration pseudo-PID -6 is not listed and its unit m/s² has no generic rule,
            // so it ends at {0, 0, 999}.
            case Pedales.PID_ACEL: case Pedales.PID_FRENO: return new double[]{0, 100, 999}; // acelerador / freno %
        }
        // Genéricos por unidad.
        String u = unidad(pid);
        // Examples: 0x2C (EGR, "%") gives {0, 100, 999}, 0x14 (O2 voltage, "V") gives {0, 1.2,
        // 999}, and 0x24 ("λ") gives {0, 2, 999}.
        if (u.equals("%"))  return new double[]{0, 100, 999};
        if (u.equals("λ"))  return new double[]{0, 2, 999};
        if (u.equals("V"))  return new double[]{0, 1.2, 999};
        if (u.equals("°C")) return new double[]{-40, 150, 999};
        // Also reached by unknown PIDs, because unidad() returns "" for them.
        return new double[]{0, 0, 999};           // sin rango conocido
    }
}

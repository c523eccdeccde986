/*
 * Abstracts the underlying link, so callers send text and read replies without depending on the
 * medium.
 */
package com.drasator.cmobd;

import java.io.IOException;

interface Transporte {
    void conectar() throws IOException;
    void escribir(String s) throws IOException;
    /** Lee hasta el prompt o hasta agotar el tiempo (ms). */
    String leerHastaPrompt(int timeoutMs) throws IOException;
    void cerrar();
    void vaciar();
}

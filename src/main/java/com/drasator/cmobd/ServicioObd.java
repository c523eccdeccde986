/*
 * Runs a foreground service that keeps a background thread talking to an OBD adapter over TCP,
 * Bluetooth LE or Bluetooth serial, reading car data about ten times a second. The outer loop in
 * bucle connects, wakes the car and hands over to leer; leer discovers the PIDs, opens a session
 * in Almacen and then repeats a read, derive, store and send cycle until the connection drops or
 * the car goes quiet. When the car stops answering, the service enters a rest state and only
 * probes now and then until the ignition comes back. All live data goes into the static Estado,
 * which the screen reads. The screen learns of changes through avisar. A generation counter lets
 * detener invalidate any thread that is still running, so a stale loop exits instead of carrying
 * on alongside a new one.
 */
package com.drasator.cmobd;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("MissingPermission")
public class ServicioObd extends Service implements LocationListener {

    private static final String CANAL = "obd_fijo";
    private static final int ID = 1;

    /** Estado vivo para la pantalla. */
    public static final class Estado {
        /**
         * Set true when the reading thread is started and false only at the end of detener.
         */
        volatile boolean corriendo;

        volatile String fase = "Detenido";
        volatile String vin = "";
        volatile String protocolo = "";
        volatile String elm = "";
        volatile String sesion = "";
        volatile boolean graba;
        volatile boolean grabando;
        volatile long lecturas;
        volatile boolean esTurbo;        // este coche tiene turbo (visto más de 0,15 de sobrepresión)
        /**
         * Copied from almacen.pendientes() on every cycle. The notification text and the decision
         * to start a send both depend on it being above zero.
         */
        volatile long pendientes;
        volatile long ultimaT;
        volatile long ultimoCicloMs;
        volatile List<Integer> pids = new ArrayList<>();
        /**
         * Keys are OBD PIDs plus the negative keys listed in leer. These maps are synchronized
         * because the obd thread writes them while other threads read them, and both are cleared
         * whenever the connection closes or the car goes to rest.
         */
        final Map<Integer, Double> valores = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<Integer, String> brutos = Collections.synchronizedMap(new LinkedHashMap<>()); // hex bruto
        volatile List<String> averias = new ArrayList<>();
        volatile String averiasTexto = "";
        volatile long averiasT;
        volatile boolean leyendoAverias;
        volatile String ritmo = "";
        volatile boolean reposo;        // coche apagado, a la espera del contacto
        volatile boolean reposoAdaptador; // el adaptador aceptó dormirse
        /**
         * Holds the last battery voltage above 5 V measured before the adapter was put to sleep.
         * It is reset to 0 in salirReposo.
         */
        volatile double reposoBateria;

        static final int HISTORIA_MAX = 12000;     // ~20 min a 10 Hz

        /** Todas las muestras de los últimos minutos, a la velocidad a la que se leen. */
        final ArrayDeque<Muestra> historia = new ArrayDeque<>();
    }

    /**
     * Extends IOException so that it can leave leer through the same throws clause. bucle must
     * catch it before the general IOException, so that a quiet car leads to rest instead of
     * counting as a connection failure.
     */
    public static class CocheApagado extends IOException {
        public CocheApagado() {
            super("Coche apagado");
        }
    }

    /** Una muestra: marca de tiempo y el valor de cada clave que hubiera. */
    public static final class Muestra {
        final long t;
        private final int[] claves;
        private final float[] valores;

        /**
         * Copies the map into parallel arrays as floats to keep each of the up to 12000 history
         * entries small, so doubles lose precision here. Iteration order is whatever the map
         * gives.
         */
        public Muestra(long t, Map<Integer, Double> v) {
            this.t = t;
            claves = new int[v.size()];
            valores = new float[v.size()];
            int i = 0;
            for (Map.Entry<Integer, Double> e : v.entrySet()) {
                claves[i] = e.getKey();
                valores[i++] = e.getValue().floatValue();
            }
        }

        /**
         * Does a linear scan over a handful of keys. It returns null when the key was not present
         * in that cycle, so callers can tell a missing value from zero.
         */
        public Double v(int clave) {
            for (int i = 0; i < claves.length; i++) {
                if (claves[i] == clave) return (double) valores[i];
            }
            return null;
        }
    }

    /**
     * Callbacks always arrive on the main thread, because avisar posts them through principal.
     */
    public interface Oyente {
        void cambio();
    }

    /**
     * Shared with the rest of the app through static fields. The pedir flags and mirarGpsYa are
     * set from outside and cleared by the reading loop when it acts on them.
     */
    static final Estado estado = new Estado();
    static volatile Oyente oyente;
    static volatile boolean pedirAverias;
    static volatile boolean pedirBorrarAverias;
    static volatile boolean mirarGpsYa; // revisar el GPS ya, sin esperar al ciclo de 30 s
    /**
     * posicion is the static copy others can read, and ultima is the instance copy that leer uses
     * for the log. onLocationChanged sets both.
     */
    static volatile Location posicion;
    private volatile Location ultima;
    private LocationManager lm;
    private static final Handler principal = new Handler(Looper.getMainLooper());

    /**
     * Runs network work on one thread so that a slow send never delays the 0.1 s read cycle.
     * enviando keeps at most one task queued or running.
     */
    private final ExecutorService red = Executors.newSingleThreadExecutor();
    private final AtomicBoolean enviando = new AtomicBoolean();

    private volatile boolean seguir;
    private volatile Transporte actual;
    private Thread hilo;
    /**
     * Incremented for each new reading thread and again in detener. A thread whose captured value
     * no longer matches sees sigue() return false.
     */
    private volatile int gen;
    private Notification.Builder aviso;
    private String ultimoAviso = "";
    private PowerManager.WakeLock despierto;
    /**
     * Time before which no new send may start. It is set 10 s ahead when recording begins and
     * pushed further after each send.
     */
    private long proxEnvio;

    // ---------- Control desde la UI ----------

    public static void arrancar(Context c) {
        // The active flag is saved before starting. Because this uses startForegroundService,
        // onStartCommand must reach startForeground quickly, and primerPlano does that on every
        // start.
        Prefs.activo(c, true);
        c.getApplicationContext().startForegroundService(new Intent(c, ServicioObd.class));
    }

    public static void parar(Context c) {
        Prefs.activo(c, false);
        // Stopping goes through an intent with the action "parar" rather than calling the service
        // directly, so onStartCommand handles it on the service's own instance.
        c.getApplicationContext().startService(new Intent(c, ServicioObd.class).setAction("parar"));
    }

    public static void avisar() {
        // Reads the volatile oyente once into a local so that it cannot become null between the
        // check and the call.
        principal.post(() -> {
            Oyente o = oyente;
            if (o != null) o.cambio();
        });
    }

    // ---------- Ciclo de vida ----------

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported. Clients talk to the service only through the start intents and
        // the static fields.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "parar" intent, from parar() or the notification's action, clears the active flag,
        // tears everything down and does not ask to be restarted.
        if (intent != null && "parar".equals(intent.getAction())) {
            Prefs.activo(this, false);
            detener();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service is brought to the foreground on every start, even if the thread is already
        // running, to honour the startForegroundService contract.
        primerPlano("Conectando…");
        // A repeated start while the thread is alive leaves it alone, so only one reading loop
        // exists at a time.
        if (hilo == null || !hilo.isAlive()) {
            seguir = true;
            // The thread captures this generation. detener bumps gen, which makes sigue(g) false
            // for this thread.
            final int g = ++gen;
            estado.corriendo = true;
            // CPU encendida mientras leemos aunque la pantalla se apague.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            despierto = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cmobd:lectura");
            despierto.acquire();
            gpsEmpezar();
            hilo = new Thread(() -> bucle(g), "obd");
            hilo.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // start may have a null intent, which falls through to a normal start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        detener();
        // shutdownNow interrupts any send or mode query that is still in progress on the network
        // thread.
        red.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Prefs.activo(this, false);
        detener();
        stopSelf();
        super.onTaskRemoved(intent);
    }

    /**
     * Clears seguir and bumps gen before closing the transport. A read that is blocked then fails,
     * and the thread sees sigue() false instead of trying to reconnect.
     */
    private void detener() {
        seguir = false;
        gen++; // invalida cualquier hilo que siga vivo
        if (actual != null) try { actual.cerrar(); } catch (Exception ignored) {}
        if (hilo != null) hilo.interrupt();
        hilo = null;
        // Almacen.de(this).vaciar() is called, then EnvioTrabajo.programar(this).
        Almacen.de(this).vaciar();
        estado.grabando = false;
        estado.reposo = false;
        EnvioTrabajo.programar(this);
        synchronized (estado.historia) { estado.historia.clear(); }
        gpsParar();
        // The wake lock is released only when it is held, because releasing a lock that is not
        // held throws.
        if (despierto != null && despierto.isHeld()) despierto.release();
        estado.corriendo = false;
        fase("Detenido");
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    // ---------- Bucle principal ----------

    private void bucle(int g) {
        // fallos drives the retry delay below. apagado records when the current rest period began
        // and stays 0 while the car is connected.
        int fallos = 0;
        long apagado = 0;
        while (sigue(g)) {
            Transporte t = null;
            try {
                t = crearTransporte();
                actual = t;
                // While resting, no "connecting" text is shown, so the screen and notification
                // keep the rest message during each probe.
                if (!estado.reposo) {
                    fase("Conectando con " + Prefs.adaptadorNombre(this) + "…");
                    notificar("Conectando con el adaptador…");
                }
                t.conectar();
                Elm elm = new Elm(t);
                // En reposo solo se mira si el coche contesta; si no, el adaptador vuelve a dormir.
                if (estado.reposo) {
                    // Asks Elm.despierto whether the car answers on the last protocol that was
                    // saved as a number. Without an answer the adapter is put back to sleep and
                    // CocheApagado makes the loop stay in rest.
                    if (!elm.despierto(Prefs.num(this, "protocolo_ult", 0))) {
                        dormirAdaptador(elm);
                        throw new CocheApagado();
                    }
                    salirReposo();
                }
                fase("Iniciando el adaptador…");
                int intentos = 0;
                // The loop allows two attempts. The first failure waits 5 s. The second failure
                // puts the adapter to sleep and treats the car as off. If the loop stops early,
                // the check after it returns without reading.
                while (sigue(g) && !elm.iniciar()) {
                    // El adaptador ya responde: se espera un poco. Si no hay contacto, duerme.
                    if (++intentos >= 2) { dormirAdaptador(elm); throw new CocheApagado(); }
                    fase("Adaptador conectado. Esperando al coche (pon el contacto)…");
                    notificar("Esperando al coche");
                    dormir(5000);
                }
                if (!sigue(g)) return;
                try {
                    // protocoloNum is parsed as hex and saved for the next rest probe. If it
                    // cannot be parsed, the previous saved value stays.
                    Prefs.ponNum(this, "protocolo_ult", Integer.parseInt(elm.protocoloNum, 16));
                } catch (Exception ignored) {}
                // Conectado con el coche: los contadores de fallos y de reposo empiezan de cero.
                fallos = 0;
                apagado = 0;
                // leer only returns normally when sigue() turns false. In every other case it ends
                // with an exception, which is handled below.
                leer(elm, g);
            } catch (CocheApagado fin) {
                if (!sigue(g)) return;
                // El coche se ha parado. Entramos a reposo, donde no hay que hacer NADA:
                // solo mirar cada poco a ver si el coche vuelve a contestar.
                if (!estado.reposo) entrarReposo();
                // Set only when it is still 0, so repeated rest probes keep timing from the first
                // one. This lets the probe interval stretch after 15 minutes.
                if (apagado == 0) apagado = System.currentTimeMillis();
                fallos = 0;
            } catch (IOException e) {
                if (!sigue(g)) return;
                if (!estado.reposo) {
                    // Failures are not counted while resting, so the rest probe interval does not
                    // grow with the failure backoff.
                    fallos++;
                    fase("Sin conexión: " + e.getMessage() + ". Reintentando…");
                    notificar("Sin conexión, reintentando");
                }
            } catch (Exception e) {
                if (!sigue(g)) return;
                fallos++;
                fase("Error: " + e + ". Reintentando…");
            } finally {
                // Runs for every outcome, including a return, so the transport is always closed
                // and the screen never shows values from a dead connection.
                if (t != null) t.cerrar();
                if (actual == t) actual = null;
                // Al cerrar la conexión se vacía el almacén y se borran los valores en pantalla.
                Almacen.de(this).vaciar();
                estado.valores.clear();
                estado.brutos.clear();
                avisar();
            }
            if (!sigue(g)) return;
            if (estado.reposo) {
                // En reposo se mira cada 30 s, y cada minuto pasados 15 minutos.
                dormir(System.currentTimeMillis() - apagado > 15 * 60_000 ? 60_000 : 30_000);
            } else {
                // The delay grows linearly and is capped. For example, fallos=0 or 1 waits 3 s,
                // fallos=4 waits 12 s, and fallos of 10 or more waits 30 s.
                int espera = (int) Math.min(30_000, 3_000L * Math.max(1, fallos));
                dormir(espera);
            }
        }
    }

    /** Coche apagado: se para el GPS y se borran los valores hasta que vuelva a contestar. */
    private void entrarReposo() {
        // The GPS is stopped to save power while resting. salirReposo starts it again.
        estado.reposo = true;
        estado.valores.clear();
        estado.brutos.clear();
        gpsParar();
        fase("Coche apagado · en reposo");
        notificar("Coche apagado · en reposo. Se activa sola al dar el contacto");
    }

    private void dormirAdaptador(Elm elm) {
        // Solo se guarda una tensión creíble (más de 5 V).
        Double v = elm.bateria();
        if (v != null && v > 5.0) estado.reposoBateria = v;
        // reposoAdaptador is set only when the adapter confirms through aDormir that it accepted
        // sleeping.
        if (elm.aDormir()) estado.reposoAdaptador = true;
    }

    /** Contacto dado: el adaptador se levanta y arranca todo de cero. */
    private void salirReposo() {
        // Clears both rest markers and the saved voltage so the screen stops showing the rest
        // state before the full initialisation that follows in bucle.
        estado.reposo = false;
        estado.reposoAdaptador = false;
        estado.reposoBateria = 0;
        gpsEmpezar();
        fase("Contacto dado. Conectando…");
        notificar("Conectando con el coche…");
        avisar();
    }

    /** El bucle de lectura: busca qué datos da el coche y los lee en ciclos de 0,1 s. */
    private void leer(Elm elm, int g) throws IOException, JSONException {
        // Any exception thrown in this method goes back to bucle, which closes the transport and
        // decides whether to retry or rest.
        fase("Buscando qué datos da el coche…");

        // Supported PIDs, VIN and stored fault codes are asked for once per connection, before the
        // cycle starts.
        List<Integer> ofrecidos = elm.soportados();
        String vin = elm.vin();
        List<String> averias = elm.averias();

        // Los PID fijos se leen una sola vez y se guardan con la sesión.
        JSONObject respuestas = new JSONObject();
        List<Integer> pids = new ArrayList<>();
        JSONArray ofrecidosJs = new JSONArray();
        for (int pid : ofrecidos) {
            // PIDs that Pids.esMapa flags are skipped entirely. Fixed PIDs are read once into
            // respuestas. All others become cyclic reads and are listed in the session record.
            if (Pids.esMapa(pid)) continue;
            if (Pids.esFijo(pid)) {
                try {
                    int[] r = elm.pid(pid);
                    // The key comes from HEX2, a two-digit uppercase hex string such as "0C" for
                    // 0x0C. The same keys are used for the per-cycle values and raw data.
                    if (r != null) respuestas.put(HEX2[pid & 0xFF], hex(r));
                } catch (Elm.SinRespuesta ignore) {}
            } else {
                pids.add(pid);
                ofrecidosJs.put(HEX2[pid & 0xFF]);
            }
        }

        // Each connection gets a new random session id. Every reading and fault update of this
        // connection is filed under it.
        String sesion = UUID.randomUUID().toString();
        long ahora = System.currentTimeMillis();
        Almacen almacen = Almacen.de(this);
        almacen.sesion(sesion, ahora, Prefs.adaptadorNombre(this) + " " + Prefs.adaptador(this),
                elm.version, vin, elm.protocolo,
                ofrecidosJs.toString(), new JSONArray(averias).toString(), respuestas.toString());
        if (vin != null && !vin.isEmpty()) Prefs.ponTxt(this, "ultimo_vin", vin);

        estado.sesion = sesion;
        estado.vin = vin;
        estado.protocolo = elm.protocolo;
        estado.elm = elm.version;
        estado.averias = averias;
        estado.averiasTexto = averias.isEmpty() ? "Sin averías guardadas" : averias.size() + " avería(s)";
        estado.averiasT = System.currentTimeMillis();
        estado.valores.clear();
        estado.brutos.clear();
        // Claves propias (negativas): -1 batería, -2 velocidad GPS, -3 marcha,
        // -4 a -6 datos de los pedales, -7 turbo.
        List<Integer> activos = new ArrayList<>(pids);
        // The battery (-1) is always shown. GPS speed (-2) is shown only when location use is
        // permitted at this moment.
        activos.add(Pids.BATERIA);
        if (gpsPermitido()) activos.add(Pids.VEL_GPS);
        // Si el coche no da la marcha (PID A4), se deduce de rpm y velocidad.
        boolean leerMarcha = !pids.contains(0xA4);
        // The gear is estimated only when the car does not give PID A4. The gear profile is loaded
        // per VIN and published through Marchas.actual.
        Marchas marchas = leerMarcha ? new Marchas(Perfiles.marchas(this, vin))
                                     : null;
        if (marchas != null) marchas.total(Perfiles.numMarchas(this, vin));
        Marchas.actual = marchas;
        long proximoGps = ahora + 30_000;

        if (leerMarcha) activos.add(Marchas.PID);
        Pedales pedales = new Pedales();
        activos.add(Pedales.PID_ACEL);
        activos.add(Pedales.PID_FRENO);
        activos.add(Pedales.PID_A);
        // El turbo se calcula con el PID 87 o, si no está, con el 0B.
        if (pids.contains(0x87) || pids.contains(0x0B)) activos.add(Pids.TURBO);
        // Remembers from an earlier drive with the same VIN whether boost above 0.15 was seen.
        // Without a VIN it starts false every time.
        estado.esTurbo = vin != null && !vin.isEmpty()
                && Prefs.num(this, "turbo:" + vin, 0) == 1;
        estado.pids = activos;

        Map<Integer, Integer> fallosPid = new HashMap<>();
        long siguienteAverias = ahora + 60_000;
        estado.lecturas = 0;
        estado.pendientes = almacen.pendientes();
        List<Integer> rapidos = new ArrayList<>();
        List<Integer> lentos = new ArrayList<>();
        int acelPid = 0;
        int turboPid = 0;
        int rotacion = 0;
        int fallosVarios = 0;
        // Starting at -1 forces the fast and slow groups to be built on the first cycle.
        int tamañoGrupos = -1;
        long siguienteBateria = 0;
        long siguienteAvisos = 0;
        long ultimaNotificacion = 0;
        boolean puedeEnviar = false;
        int envioSeg = 5;
        // Starts at 101.3 kPa, the standard sea-level pressure, until the car reports a believable
        // PID 33.
        double aireAdmision = 101.3;
        long ventanaT = ahora;
        int muestras = 0;
        int hz = 0;
        boolean graba = false;
        boolean grababa = false;
        long proximaRevMarchas = ahora + 30_000;
        int soloVacios = 0;
        int fallosSeguidos = 0;
        // La red va a peor y se manda menos a menudo.
        int backoff = 0;
        long siguienteAjustes = 0;
        long siguienteSondeoEnvio = 0;

        while (sigue(g)) {
            long inicio = System.currentTimeMillis();

            // Cada segundo se repasan los ajustes.
            if (inicio >= siguienteAjustes) {
                siguienteAjustes = inicio + 1000;
                if (Obligatoria.bloqueada(this)) {
                    fase("Versión antigua: hay que actualizar");
                    // parar() sends the stop intent and the method returns right away. The service
                    // then tears everything down through onStartCommand.
                    parar(this);
                    return;
                }
                Avisos.cargar(this, vin);
                if (inicio >= siguienteAvisos) {
                    siguienteAvisos = inicio + 30_000;
                    // Pending alerts are sent at most every 30 s, but only when Avisos reports
                    // pending ones.
                    if (Avisos.hayPendientes(this)) Avisos.enviar(this);
                }
                graba = Telemetria.graba(this, vin);
                puedeEnviar = !Prefs.tokenEnvio(this).isEmpty();
                envioSeg = Prefs.envio(this);
            }

            // Cada 30 s se decide si hace falta el GPS.
            if (inicio >= proximoGps || mirarGpsYa) {
                mirarGpsYa = false;
                proximoGps = inicio + 30_000;
                // The GPS is wanted when recording, when the car does not report speed (0x0D), or
                // when PanelAnota.quiereGps is set. Otherwise it is switched off until the next
                // check.
                boolean quiere = gpsPermitido()
                        && (graba || !pids.contains(0x0D) || PanelAnota.quiereGps);
                if (quiere && lm == null) gpsEmpezar();
                else if (!quiere && lm != null) gpsParar();
            }

            Envio.Modo m = Envio.modo;
            // A stage counts only if the mode was received less than 30 minutes ago, so an old
            // mode does not keep the session in a stage forever.
            boolean enTramo = m != null && m.enTramo && inicio - m.recibido < 1_800_000;
            // True from 2 minutes before the next stage's start until 10 minutes after it, as long
            // as the current mode does not say a stage is running.
            boolean proximo = !enTramo && m != null && m.proxEmpiezaMs > 0
                    && (m.proxEmpiezaMs - inicio) < 120_000
                    && (inicio - m.proxEmpiezaMs) < 600_000;
            boolean conSonda = enTramo || proximo;
            // Covers a mode received before the next stage's start, when that start has passed
            // less than 30 minutes ago, so recording begins on time even if no newer mode has
            // arrived.
            boolean sondaVieja = !enTramo && m != null && m.proxEmpiezaMs > 0
                    && m.recibido < m.proxEmpiezaMs && inicio >= m.proxEmpiezaMs
                    && (inicio - m.proxEmpiezaMs) < 1_800_000;
            // Recording needs the local graba setting and also a reason from the mode: a running
            // stage, a started stage, or the grabar flag received within the last 6 hours.
            boolean grabando = graba && (enTramo || sondaVieja
                    || (m != null && m.grabar && inicio - m.recibido < 21_600_000));
            // Al empezar a grabar, el primer envío sale a los 10 s.
            if (grabando && !grababa) {
                proxEnvio = inicio + 10_000;
            }
            estado.grabando = grabando;
            // La lista de lo que hay que leer se rehace cuando cambia el número de PID.
            if (pids.size() != tamañoGrupos) {
                tamañoGrupos = pids.size();
                rapidos.clear();
                for (int pid : pids) if (RAPIDOS.contains(pid)) rapidos.add(pid);
                // El primer PID de acelerador que dé el coche, o ninguno.
                acelPid = Arrays.stream(Pedales.PIDS_ACEL)
                        .filter(pids::contains).findFirst().orElse(0);
                // With CAN and at least two fast PIDs, the accelerator PID joins the group
                // request. The turbo PID joins too while the group has fewer than 6 entries.
                if (elm.can && acelPid != 0 && rapidos.size() >= 2) rapidos.add(acelPid);
                turboPid = pids.contains(0x87) ? 0x87
                        : pids.contains(0x0B) ? 0x0B : 0;
                if (elm.can && turboPid != 0 && rapidos.size() >= 2 && rapidos.size() < 6)
                    rapidos.add(turboPid);
                lentos.clear();
                lentos.addAll(pids);
                // Every PID not in the fast group is a slow one and is read one at a time in turn.
                lentos.removeAll(rapidos);
            }

            // Con CAN los rápidos se piden juntos; los que no lleguen se leen uno a uno.
            List<Integer> aLeer = new ArrayList<>();
            // Los grupos se dejan de pedir tras 3 fallos seguidos.
            Map<Integer, int[]> varios = null;
            if (elm.can && rapidos.size() >= 2 && fallosVarios < 3) {
                try {
                    varios = elm.varios(rapidos);
                    // A null group answer and a SinRespuesta both count as failures, and a good
                    // answer resets the count. After 3 failures in a row the group request is
                    // never tried again on this connection.
                    fallosVarios = (varios == null) ? fallosVarios + 1 : 0;
                } catch (Elm.SinRespuesta ignore) {
                    fallosVarios++;
                }
            }
            // Any fast PID that did not come back in the group answer, or all of them when no
            // group was asked, is read on its own this cycle.
            for (int pid : rapidos) if (varios == null || !varios.containsKey(pid)) aLeer.add(pid);
            if (!lentos.isEmpty()) {
                // rotación para los de menor prioridad: uno por ciclo
                int turno = rotacion % lentos.size();
                rotacion = turno + 1;
                aLeer.add(lentos.get(turno));
            }

            JSONObject valoresJs = new JSONObject();
            JSONObject brutosJs = new JSONObject();
            Map<Integer, Double> muestra = new HashMap<>();

            int leidos = 0;
            if (varios != null) for (Map.Entry<Integer, int[]> e : varios.entrySet()) {
                int pid = e.getKey();
                String hex2 = HEX2[pid & 0xFF];
                String bruto = hex(e.getValue());
                brutosJs.put(hex2, bruto);
                estado.brutos.put(pid, bruto);
                Double v = Pids.valor(pid, e.getValue());
                if (v != null) {
                    valoresJs.put(hex2, v);
                    muestra.put(pid, v);
                    estado.valores.put(pid, v);
                }
                // A group answer counts as data for the quiet-car test and also resets the count
                // of missed answers.
                leidos++; fallosSeguidos = 0;
            }
            // Cuatro lecturas seguidas sin respuesta se dan por conexión perdida.
            for (int pid : aLeer) {
                if (!sigue(g)) return;
                try {
                    int[] r = elm.pid(pid);
                    fallosSeguidos = 0;
                    String hex2 = HEX2[pid & 0xFF];
                    // A null reply means the adapter answered with no data for this PID. That is
                    // different from SinRespuesta, which means no reply at all.
                    if (r == null) {
                        int f = fallosPid.getOrDefault(pid, 0) + 1;
                        fallosPid.put(pid, f);
                        // El valor de la pantalla se borra aunque el PID siga en la lista.
                        estado.valores.remove(pid);
                        estado.brutos.remove(pid);
                        // Tras tres respuestas vacías el PID deja de leerse, salvo los rápidos
                        // y el del acelerador.
                        if (f >= 3 && !RAPIDOS.contains(pid) && pid != acelPid) pids.remove((Integer) pid);
                        continue;
                    }
                    fallosPid.remove(pid); leidos++;
                    String bruto = hex(r);
                    brutosJs.put(hex2, bruto);
                    estado.brutos.put(pid, bruto);

                    Double v = Pids.valor(pid, r);
                    if (v != null) {
                        valoresJs.put(hex2, v);
                        muestra.put(pid, v);
                        estado.valores.put(pid, v);
                    }
                    fallosSeguidos = 0;
                } catch (Elm.SinRespuesta ignore) {
                    // Missed answers are counted across PIDs and across cycles, and any answer
                    // resets the count. The fourth miss in a row throws an IOException, and bucle
                    // then reconnects.
                    if (++fallosSeguidos >= 4)
                        throw new IOException("El adaptador no contesta");
                }
            }
            // Tres ciclos seguidos sin ningún dato: el coche se da por apagado.
            if (leidos == 0) {
                // The third cycle in a row with no data at all puts the adapter to sleep and sends
                // the loop into rest.
                if (++soloVacios >= 3) { dormirAdaptador(elm); throw new CocheApagado(); }
            } else soloVacios = 0;

            JSONObject reg = new JSONObject();
            reg.put("p", valoresJs);
            reg.put("r", brutosJs);
            // La batería solo se pregunta cada 5 s.
            Double bateria = null;
            // siguienteBateria actually holds the time of the last battery read. The battery is
            // asked again once 5 s have passed, and immediately on the first cycle because it
            // starts at 0.
            if (inicio - siguienteBateria >= 5_000) {
                siguienteBateria = inicio;
                bateria = elm.bateria();
            }
            if (bateria != null) {
                reg.put("bat", bateria);
                muestra.put(Pids.BATERIA, bateria);
                estado.valores.put(Pids.BATERIA, bateria);
            }
            Location loc = ultima;
            // A fix older than 10 s is left out of the record, so a stale position is never logged
            // as current.
            if (loc != null && inicio - loc.getTime() < 10_000) {
                reg.put("lat", loc.getLatitude());
                reg.put("lon", loc.getLongitude());
                reg.put("prec", Math.round(loc.getAccuracy()));
                if (loc.hasAltitude()) reg.put("alt", Math.round(loc.getAltitude()));
                if (loc.hasSpeed()) {
                    // Converts m/s to km/h with one decimal. For example, 13.9 m/s gives 500.4,
                    // which rounds to 500 and becomes 50.0.
                    double kmhGps = Math.round(loc.getSpeed() * 36.0) / 10.0;
                    reg.put("vgps", kmhGps);
                    muestra.put(Pids.VEL_GPS, kmhGps);
                    estado.valores.put(Pids.VEL_GPS, kmhGps);
                }
                if (loc.hasBearing()) reg.put("rumbo", Math.round(loc.getBearing()));
            }
            // La presión atmosférica (PID 33) cuando el coche la da y es creíble.
            Double aireMedido = estado.valores.get(0x33);
            if (aireMedido != null && aireMedido > 60 && aireMedido < 110) aireAdmision = aireMedido;
            // This uses the latest value in estado.valores, not this cycle's sample, so a
            // slow-rotated turbo PID still gives a value on every cycle.
            Double boostCrudo = turboPid != 0 ? estado.valores.get(turboPid) : null;
            // Sobrepresión del turbo: presión leída menos la atmosférica.
            if (boostCrudo != null) {
                // Gives boost in bar, rounded to hundredths. For example, 181.3 kPa read with
                // 101.3 kPa outside gives 80/100 = 0.80.
                double sobrepresion = Math.round((boostCrudo - aireAdmision) / 100 * 100.0) / 100.0;
                estado.valores.put(Pids.TURBO, sobrepresion);
                muestra.put(Pids.TURBO, sobrepresion);
                reg.put("turbo", sobrepresion);
                // Visto turbo una vez, se recuerda para este VIN.
                if (sobrepresion > 0.15 && !estado.esTurbo) {
                    estado.esTurbo = true;
                    if (vin != null && !vin.isEmpty()) Prefs.ponNum(this, "turbo:" + vin, 1);
                }
            }
            if (marchas != null) {
                Double rpm = muestra.get(0x0C);
                Double kmh = muestra.containsKey(0x0D) ? muestra.get(0x0D)
                        : null;
                // Marchas.muestra gets null for speed when the car did not give 0x0D in this
                // cycle.
                Integer marcha = marchas.muestra(rpm, kmh);
                if (marcha != null) {
                    estado.valores.put(Marchas.PID, marcha.doubleValue());
                    muestra.put(Marchas.PID, marcha.doubleValue());
                    reg.put("marcha", marcha);
                }
                // El número de marchas de la caja se mira cada 30 s, no cada ciclo.
                if (inicio > proximaRevMarchas) {
                    proximaRevMarchas = inicio + 30_000;
                    marchas.total(Perfiles.numMarchas(this, vin));
                    if (marchas.cambiado) {
                        marchas.cambiado = false;
                        Perfiles.marchas(this, vin, marchas.texto());
                    }
                }
            }
            // Pedales estimados a partir de velocidad, rpm y marcha.
            if (muestra.containsKey(0x0D)
                    && pedales.muestra(inicio, muestra.get(0x0D),
                        muestra.get(0x0C), marchas != null ? marchas.cifraActual() : 0,
                        acelPid, acelPid != 0 ? estado.valores.get(acelPid) : null)) {
                double acel = Math.round(pedales.acel);
                double fren = Math.round(pedales.freno);
                estado.valores.put(Pedales.PID_ACEL, acel);
                estado.valores.put(Pedales.PID_FRENO, fren);
                muestra.put(Pedales.PID_ACEL, acel);
                muestra.put(Pedales.PID_FRENO, fren);
                reg.put("acel_e", acel);
                reg.put("freno_e", fren);

                double aceleracion = Math.round(pedales.a * 100) / 100.0;
                estado.valores.put(Pedales.PID_A, aceleracion);
                muestra.put(Pedales.PID_A, aceleracion);
            }
            // Los avisos miran lo recogido en esta vuelta.
            estado.graba = graba;
            // Alerts see estado.valores, which may still hold values from earlier cycles, together
            // with this cycle's record.
            Avisos.revisar(this, vin, estado.valores, reg, inicio, ultima);

            // Records are stored only while recording. Outside recording the data still goes to
            // the screen and the history.
            if (grabando) {
                almacen.lectura(sesion, inicio, reg.toString());
                estado.lecturas++;
            }
            estado.pendientes = almacen.pendientes();
            estado.ultimaT = inicio;
            estado.ultimoCicloMs = System.currentTimeMillis() - inicio;

            // Trimming from the front keeps at most 12000 samples, so the oldest are dropped
            // first.
            synchronized (estado.historia) {
                estado.historia.addLast(new Muestra(inicio, muestra));
                while (estado.historia.size() > Estado.HISTORIA_MAX) estado.historia.removeFirst();
            }
            // Lecturas por segundo reales.
            muestras++;
            long cuanto = inicio - ventanaT;
            // Measures the real rate over windows of at least 1 s. For example, 10 cycles in 1020
            // ms gives 10000/1020 = 9.8, which rounds to 10.
            if (cuanto >= 1000) {
                hz = Math.round(muestras * 1000f / cuanto);
                ventanaT = inicio;
                muestras = 0;
            }
            // A send interval in the mode, when it is positive, overrides the one in preferences.
            int envia = (m != null && m.envio > 0) ? m.envio : envioSeg;
            String ritmo = "cada 0,1 s (" + hz + "/s) · envío cada " + envia + " s";
            String texto = enTramo
                    ? "En tramo " + (m.tramo.isEmpty() ? "" : m.tramo + " ") + "· " + ritmo
                    : proximo
                            ? "Tramo " + m.proxTramo + " a punto de empezar · " + ritmo
                            : "Leyendo " + pids.size() + " datos " + ritmo;
            // The ritmo text is published only during or near a stage. In other cases it is an
            // empty string.
            estado.ritmo = conSonda ? texto : "";
            fase(texto);
            // La notificación se refresca como mucho cada 2 s.
            if (inicio - ultimaNotificacion >= 2_000) {
                // Falls back to the last known rpm and speed when this cycle did not read them.
                Double rpm = muestra.containsKey(0x0C) ? muestra.get(0x0C)
                        : estado.valores.get(0x0C);
                Double kmh = muestra.containsKey(0x0D) ? muestra.get(0x0D)
                        : estado.valores.get(0x0D);
                String aviso = (grabando ? "● Grabando · " : "") + (estado.pendientes > 0
                        ? estado.pendientes + " por enviar"
                        : "todo enviado");
                String paseo = (rpm != null ? " · " + Math.round(rpm) + " rpm" : "")
                        + (kmh != null ? " · " + Math.round(kmh) + " km/h" : "");
                notificar((conSonda ? texto + " · " : "") + aviso + paseo);
                ultimaNotificacion = inicio;
            }

            if (pedirBorrarAverias) {
                pedirBorrarAverias = false;
                // Service 04 is the standard OBD request to clear stored fault codes. Whether it
                // works or not, the codes are read again right afterwards.
                try { elm.cmd("04", 5000); } catch (Elm.SinRespuesta ignore) {}
                pedirAverias = true;
            }
            // Fault codes are read every 60 s or on request. An exception from elm.averias leaves
            // this method, but leyendoAverias is still reset by the finally block.
            if (pedirAverias || inicio > siguienteAverias) {
                pedirAverias = false;
                siguienteAverias = inicio + 60_000;
                List<String> nuevas;
                try {
                    nuevas = elm.averias();
                } finally {
                    estado.leyendoAverias = false;
                }
                estado.averias = nuevas;
                estado.averiasTexto = nuevas.isEmpty() ? "Sin averías guardadas" : nuevas.size() + " avería(s)";
                estado.averiasT = System.currentTimeMillis();
                almacen.averias(sesion, new JSONArray(nuevas).toString());
                avisar();
            }

            // Envío en otro hilo, uno a la vez: la lectura del coche no espera a la red.
            long intervalo = (puedeEnviar && estado.pendientes > 0) ? envia * 1000L : 0;
            if (intervalo > 0 && inicio > proxEnvio && !enviando.get()) {
                proxEnvio = inicio + intervalo;
                siguienteSondeoEnvio = inicio + 30_000;
                enviando.set(true);
                red.execute(() -> {
                    try { Envio.enviar(this); } finally { enviando.set(false); }
                });
                // The delay doubles with each step of backoff up to 6, capped at 60 s. For
                // example, with intervalo 5000 and backoff 1 the wait is 10 s, and with backoff 4
                // the 80 s wait is capped to 60 s.
                if (Envio.fallo) {
                    backoff = Math.min(backoff + 1, 6);
                    proxEnvio = inicio + Math.min(60_000L, intervalo * (1L << backoff));
                } else {
                    backoff = 0;
                }
            } else if (puedeEnviar && inicio > siguienteSondeoEnvio && !enviando.get()) {
                // Sin nada que enviar, cada 30 s se pregunta el modo para este VIN.
                siguienteSondeoEnvio = inicio + 30_000;
                // The VIN is read before queuing so that the task uses the value current at this
                // cycle.
                String vinActual = estado.vin;
                enviando.set(true);
                red.execute(() -> {
                    try { Envio.preguntarModo(this, vinActual); } finally { enviando.set(false); }
                });
            }

            // Un ciclo cada 0,1 s.
            long resto = inicio + 100 - System.currentTimeMillis();
            if (resto > 0) dormir(resto);

            // Saved at the end so that the next cycle can detect the moment recording starts and
            // schedule the first send 10 s later.
            grababa = grabando;
        }
    }

    private void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that sigue() sees it and the loop stops, instead of
            // the interrupt being lost.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An empty address or Bluetooth being off throws an IOException, which bucle shows as the
     * error and retries.
     */
    private Transporte crearTransporte() throws IOException {
        String dir = Prefs.adaptador(this);
        if (dir.isEmpty()) throw new IOException("Elige el adaptador OBD");
        if (Prefs.adaptadorWifi(this))
            return new TransporteTcp(this, Prefs.wifiHost(this), Prefs.wifiPuerto(this));
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null || !ba.isEnabled()) throw new IOException("Activa el Bluetooth");
        BluetoothDevice dev = ba.getRemoteDevice(dir);
        // With BLE preferred, a BLE transport is built for the paired address. Otherwise a
        // Bluetooth serial transport is used.
        return Prefs.adaptadorBle(this) ? new TransporteBle(this, dev) : new TransporteSpp(dev);
    }

    private void gpsEmpezar() {
        if (!gpsPermitido()) return;
        // lm is assigned straight away, before the request runs, so a gpsParar called in between
        // still sees it. This non-null lm is also how leer knows the GPS is on.
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        principal.post(() -> {
            try {
                // Una posición por segundo.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 0, this,
                        Looper.getMainLooper());
            } catch (Exception ignore) {}
        });
    }

    private void gpsParar() {
        // Removal is skipped when lm is already null, so this method can be called any number of
        // times.
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignore) {}
        lm = null;
    }

    /** El GPS es opcional: sin permiso el servicio sigue igual, sin ruta. */
    private boolean gpsPermitido() {
        // Needs both the app's GPS setting and the fine location permission granted at runtime.
        return Prefs.gps(this)
                && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location loc) {
        ultima = loc;
        posicion = loc;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Every phase change also notifies the screen, so fase must not be called from code that the
     * listener itself triggers.
     */
    private void fase(String f) {
        estado.fase = f;
        avisar();
    }

    private boolean sigue(int g) {
        // Fails when the service was stopped, when a newer thread has taken over, or when this
        // thread was interrupted.
        return seguir && g == gen && !Thread.currentThread().isInterrupted();
    }

    private void notificar(String texto) {
        // Identical text is skipped so that the ongoing notification is not reposted every 0.1 s
        // cycle.
        if (texto.equals(ultimoAviso)) return;
        ultimoAviso = texto;
        try {
            getSystemService(NotificationManager.class).notify(ID, aviso().setContentText(texto).build());
        } catch (Exception ignore) {
        }
    }

    private Notification.Builder aviso() {
        // The builder is built once and reused. Each update only changes the content text.
        if (aviso != null) return aviso;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only if it does not exist yet, with low importance.
        if (nm.getNotificationChannel(CANAL) == null)
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Lectura OBD", NotificationManager.IMPORTANCE_LOW));
        PendingIntent abrir = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps this stop intent separate from the open intent that uses request
        // code 0.
        PendingIntent parar = PendingIntent.getService(this, 1,
                new Intent(this, ServicioObd.class).setAction("parar"), PendingIntent.FLAG_IMMUTABLE);

        aviso = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("CM OBD")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(abrir)
                .addAction(new Notification.Action.Builder(null, "Detener", parar).build());
        return aviso;
    }

    private void primerPlano(String notificacion) {
        // Saving the text here stops notificar from reposting the same message.
        ultimoAviso = notificacion;
        Notification n = aviso().setContentText(notificacion).build();
        if (Build.VERSION.SDK_INT >= 29) {
            int tipo = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            // On API 29 and later, the location type is declared only when location use is
            // permitted. If starting with both types fails, it tries again with the
            // connected-device type alone.
            if (gpsPermitido()) tipo |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            try {
                startForeground(ID, n, tipo);
            } catch (Exception ignore) {
                try {
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } catch (Exception e) {
                }
            }
        } else {
            startForeground(ID, n);
        }
    }

    private static final char[] HEXD = "0123456789ABCDEF".toCharArray();
    private static final String[] HEX2 = new String[256];

    static {
        // Builds a table of two-digit uppercase hex strings for 0 to 255, such as 0x0C to "0C", so
        // PID keys are not formatted again on every cycle.
        for (int i = 0; i < 256; i++) HEX2[i] = "" + HEXD[i >> 4] + HEXD[i & 0x0F];
    }

    /**
     * Writes two hex digits per element using only the low byte. For example, {0x1A, 0xF8} gives
     * "1AF8".
     */
    private static String hex(int[] v) {
        char[] c = new char[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            int b = v[i] & 0xFF;
            c[i * 2] = HEXD[b >> 4];
            c[i * 2 + 1] = HEXD[b & 0x0F];
        }
        return new String(c);
    }

    /** PID que se leen en cada ciclo: rpm (0C) y velocidad (0D). */
    private static final Set<Integer> RAPIDOS = new HashSet<>(Arrays.asList(0x0C, 0x0D));
}

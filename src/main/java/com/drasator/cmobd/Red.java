/*
 * Tracks up to three networks in shared static fields: a local camera Wi-Fi, an OBD Wi-Fi and a
 * cellular network with internet. Every change to them ends in atarProceso, which binds the whole
 * process to cellular while a local Wi-Fi is known and to the system default otherwise. The
 * cellular request starts when either local Wi-Fi is requested or registered, and it is released
 * only once neither remains. The connection helpers read the fields to route HTTP, UDP and stream
 * sockets explicitly. The ConnectivityManager is cached by the first public call that receives a
 * Context, and the private helpers rely on it being set.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.SocketFactory;

/**
 * Separa las redes: el wifi local (cámara u OBD), que no da internet, y los
 * datos móviles, que se mantienen pedidos mientras haya wifi local para que el
 * tráfico a internet salga por ellos.
 */
final class Red {
    private Red() {}

    /**
     * Cached from the application context and shared by every method; atarProceso and soltarMovil
     * do nothing while it is still null.
     */
    private static ConnectivityManager cm;
    /**
     * A non-null callback means a request is registered, so mantenerMovil can skip duplicate
     * requests and the release methods unregister each callback only once.
     */
    private static ConnectivityManager.NetworkCallback cbCamara, cbMovil;
    /**
     * Volatile because network callbacks write these fields while the connection helpers may read
     * them from other threads.
     */
    private static volatile Network camara;      // wifi de la cámara
    private static volatile Network obdWifi;     // wifi del OBD
    private static volatile Network movil;       // datos celulares (con internet)

    // --------------------------- aplicación ---------------------------

    // Con wifi local el proceso se ata al móvil; si no, a la red por defecto.
    private static void atarProceso() {
        if (cm == null) return;
        // A null argument clears the binding, and it is also used when cellular is not available
        // yet. For example, with the camera up and movil null the process stays on the default
        // route until the cellular onAvailable calls this again.
        Network r = wifiLocal() ? movil : null;
        cm.bindProcessToNetwork(r);
    }

    private static boolean wifiLocal() { return camara != null || obdWifi != null; }

    // --------------------------- cámara (wifi) ---------------------------

    /** Pide el wifi de la cámara por su nombre, o usa el wifi actual si no hay nombre o Android < 10. */
    public static void conectarCamara(Context ctx, String ssid, String pass, AlConectar alConectar) {
        // The order matters: the manager is cached, the previous camera request is dropped (which
        // may also drop cellular), and cellular is requested again before the new Wi-Fi request.
        // The result arrives only through alConectar, either immediately in the fallback branch or
        // later from the callbacks. ssid and pass must not be null, because isEmpty is called on
        // both.
        Context app = ctx.getApplicationContext();
        cm = app.getSystemService(ConnectivityManager.class);
        soltarCamara(ctx);
        mantenerMovil();
        // WifiNetworkSpecifier needs API 29, and with no SSID there is nothing to request, so the
        // first network with Wi-Fi transport is taken as the camera, whichever one it is.
        if (ssid.isEmpty() || Build.VERSION.SDK_INT < 29) {
            // Sin nombre (o Android < 10): usar el wifi que ya esté activo.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Recording it makes wifiLocal true, so the process moves to cellular at once
                    // if movil is already known.
                    camara = n; atarProceso();
                    alConectar.listo(true, "Usando el wifi actual");
                    return;
                }
            }
            alConectar.listo(false, "Conecta el móvil al wifi de la cámara (o pon su nombre en Configurar)");
            return;
        }
        // A passphrase is set only when one is given, so an empty pass requests an open network.
        WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!pass.isEmpty()) b.setWpa2Passphrase(pass);
        // Dropping the INTERNET capability lets the request match an access point that gives no
        // internet.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(b.build())
                .build();
        cbCamara = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network net) {
                camara = net; atarProceso();
                alConectar.listo(true, "Conectado al wifi " + ssid);
            }
            @Override public void onLost(Network net) {
                // Only the network recorded here is handled; losing any other leaves camara
                // untouched. The callback stays registered until soltarCamara.
                if (net.equals(camara)) {
                    camara = null; atarProceso();
                    alConectar.listo(false, "Se perdió el wifi de la cámara");
                }
            }
            @Override public void onUnavailable() {
                // Called when nothing matches within the 30000 ms timeout given to requestNetwork.
                alConectar.listo(false, "No se pudo conectar al wifi " + ssid);
            }
        };
        cm.requestNetwork(req, cbCamara, 30000);
    }

    public static void soltarCamara(Context ctx) {
        // Can run before conectarCamara, so the manager is fetched lazily here.
        if (cm == null) cm = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        // camara is cleared before soltarMovil, so the decision to keep cellular depends only on
        // whether the OBD Wi-Fi is still known.
        camara = null; atarProceso();
        if (cbCamara != null) {
            // Errors from unregistering are swallowed, and cbCamara is cleared regardless, so no
            // later call retries it.
            try { cm.unregisterNetworkCallback(cbCamara); } catch (Exception ignored) {}
            cbCamara = null;
        }
        soltarMovil();
    }

    // --------------------------- OBD wifi ---------------------------

    /** Registra u olvida el wifi del OBD. */
    public static void obdWifi(Context ctx, Network net) {
        if (cm == null) cm = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Set before soltarMovil runs, so passing null keeps cellular only if the camera network
        // is still known.
        obdWifi = net;
        if (net != null) mantenerMovil();
        else soltarMovil();
        atarProceso();
    }

    // --------------------------- móvil (internet) ---------------------------

    /** Mantiene un callback de red móvil con INTERNET. */
    private static void mantenerMovil() {
        // Camera and OBD share a single cellular request, so a second call does nothing.
        if (cbMovil != null) return;
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cbMovil = new ConnectivityManager.NetworkCallback() {
            // movil arrives asynchronously; rebinding here moves the process to it if a local
            // Wi-Fi is present.
            @Override public void onAvailable(Network net) { movil = net; atarProceso(); }
            @Override public void onLost(Network net) {
                if (net.equals(movil)) { movil = null; atarProceso(); }
            }
        };
        // If the request throws, cbMovil is reset, so a later call tries again.
        try { cm.requestNetwork(req, cbMovil); } catch (Exception e) { cbMovil = null; }
    }

    private static void soltarMovil() {
        // Se conserva mientras haya wifi local.
        if (wifiLocal()) return;
        if (cbMovil != null && cm != null) {
            try { cm.unregisterNetworkCallback(cbMovil); } catch (Exception ignored) {}
            // Clearing movil and rebinding return the process to the default network.
            cbMovil = null; movil = null; atarProceso();
        }
    }

    // --------------------------- conexiones ad-hoc ---------------------------

    /** Conexión a internet: por el móvil si hay wifi local y red móvil. */
    public static HttpURLConnection abrirInternet(String url) throws IOException {
        // The volatile field is read once, so the check and the use below see the same network
        // even if a callback clears it in between.
        Network n = movil;
        if (wifiLocal() && n != null)
            return (HttpURLConnection) n.openConnection(new URL(url));
        // With no local Wi-Fi or no cellular, the URL opens on whatever route the process binding
        // currently gives.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** Conexión por el wifi de la cámara si lo hay. */
    public static HttpURLConnection abrirCamara(String url) throws IOException {
        // Without a camera network this falls back to the process binding, which is cellular if
        // only the OBD Wi-Fi is known.
        Network n = camara;
        if (n != null)
            return (HttpURLConnection) n.openConnection(new URL(url));
        return (HttpURLConnection) new URL(url).openConnection();
    }

    // --------------------------- aplicadores ---------------------------

    /** El socket ya creado se ata a la cámara cuando la hay. */
    public static void atarACamara(DatagramSocket s) throws IOException {
        Network n = camara;
        // Without a camera the socket is left unbound and follows the process binding. Android
        // requires the socket to be not yet connected for bindSocket.
        if (n != null) n.bindSocket(s);
    }

    /** Fábrica de sockets por el wifi de la cámara, o la de por defecto. */
    public static SocketFactory socketsCamara() {
        Network n = camara;
        // The network is captured when the factory is created, so the factory keeps using it even
        // after the camera is lost.
        return n != null ? n.getSocketFactory() : SocketFactory.getDefault();
    }

    public static Network camara() { return camara; }
    /** Hay red con INTERNET validada (de cualquier transporte), aunque esté atada a proceso. */
    public static boolean hayInternet(android.content.Context ctx) {
        // Uses its own manager from the Context, so it works before cm is cached. Every network is
        // checked, not only the bound one; for example, a camera Wi-Fi without INTERNET is skipped
        // while a validated cellular network returns true.
        ConnectivityManager vcm = ctx.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        for (Network n : vcm.getAllNetworks()) {
            NetworkCapabilities c = vcm.getNetworkCapabilities(n);
            if (c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return true;
        }
        return false;
    }

    /** El primer wifi activo, si lo hay. */
    public static Network wifiActual(android.content.Context ctx) {
        ConnectivityManager vcm = ctx.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        for (Network n : vcm.getAllNetworks()) {
            NetworkCapabilities c = vcm.getNetworkCapabilities(n);
            // When several Wi-Fi networks exist, the one returned depends on the order of
            // getAllNetworks.
            if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n;
        }
        return null;
    }

    /**
     * May be called several times for one conectarCamara: synchronously in the fallback branch, or
     * from onAvailable, onLost and onUnavailable.
     */
    public interface AlConectar {
        void listo(boolean ok, String estado);
    }
}

package com.drasator.cmobd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * La parte del anfitrión (Android) bajo Robolectric, y nada más: abre las actividades que la app
 * pide, corre los servicios que arranca y los trabajos que programa, deja pasar el tiempo en el
 * hilo principal y da una red con internet.
 */
final class Anfitrion {

    final Application app = RuntimeEnvironment.getApplication();
    /** Lo que la app pidió abrir a otras apps (instalador, ajustes del sistema, navegador…). */
    final List<Intent> fuera = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> actividades = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();

    Anfitrion() throws Exception {
        Pruebas.limpiar();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null) c = ShadowNetworkCapabilities.newInstance();
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(n, c);
        }
    }

    /** Abre una actividad como lo hace el sistema. */
    <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        actividades.add(c);
        return c.get();
    }

    /** Un intent para la actividad de arriba, como el que le llega de un enlace (singleTop). */
    void nuevoIntent(Intent i) {
        ActivityController<? extends Activity> c = arriba();
        if (c != null) c.newIntent(i);
    }

    /** Gira la pantalla: la actividad de arriba se cierra y se crea de nuevo. */
    void girar() { arriba().recreate(); }

    /** La actividad de arriba que sigue viva. */
    Activity actual() {
        ActivityController<? extends Activity> c = arriba();
        return c == null ? null : c.get();
    }

    /** El controlador de la actividad de arriba que sigue viva, o null. */
    private ActivityController<? extends Activity> arriba() {
        for (int i = actividades.size() - 1; i >= 0; i--) {
            Activity a = actividades.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return actividades.get(i);
        }
        return null;
    }

    /** La hoja o el diálogo abierto más reciente, o null. */
    static Dialog dialogo() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        return null;
    }

    /** Deja pasar {@code ms} de tiempo real, con el hilo principal al día y el sistema atendiendo a la app. */
    void esperar(long ms) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            atender();
        } while (System.currentTimeMillis() < fin);
    }

    /** Espera hasta que se cumpla algo, como mucho {@code ms}. */
    boolean hasta(java.util.function.BooleanSupplier algo, long ms) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        while (!algo.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) return false;
            esperar(50);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void atender() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) { fuera.add(i); continue; }
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (ActivityController<? extends Activity> a : actividades)
                    if (a.get().getClass() == c && !a.get().isDestroyed()) a.get().finish();
            abrir(c, i);
        }
        for (ActivityController<? extends Activity> a : actividades) {
            if (a.get().isFinishing() && !a.get().isDestroyed()) a.pause().stop().destroy();
            if (a.get().isDestroyed()) continue;
            // El sistema gira la pantalla cuando la actividad lo pide.
            int pedida = a.get().getRequestedOrientation();
            boolean tumbada = pedida == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || pedida == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            boolean ahora = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (a.get() == actual() && tumbada != ahora) {
                RuntimeEnvironment.setQualifiers(tumbada ? "+land" : "+port");
                a.configurationChange(app.getResources().getConfiguration());
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String nombre = i.getComponent().getClassName();
            ServiceController<? extends Service> s = servicios.get(nombre);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(nombre), i).create();
                servicios.put(nombre, s);
            }
            s.withIntent(i).startCommand(0, 1);
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                servicios.remove(nombre);
            }
        }
        JobScheduler js = app.getSystemService(JobScheduler.class);
        for (JobInfo j : js.getAllPendingJobs()) {
            js.cancel(j.getId());
            Service s = Robolectric.buildService((Class<? extends Service>) Class.forName(j.getService().getClassName())).create().get();
            ((android.app.job.JobService) s).onStartJob(null);
        }
    }

    /** Para lo que siga vivo. */
    void cerrar() {
        for (ServiceController<? extends Service> s : servicios.values()) s.destroy();
        servicios.clear();
    }

    /** Los textos visibles de una vista y sus hijas. */
    static List<String> textos(View v) {
        List<String> t = new ArrayList<>();
        textos(v, t);
        return t;
    }

    private static void textos(View v, List<String> t) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) t.add(((TextView) v).getText().toString());
        else if (!(v instanceof ViewGroup) && v.getClass().getPackage().getName().equals("com.drasator.cmobd"))
            t.add("[" + v.getClass().getSimpleName() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), t);
    }

    /** La primera vista con ese texto, o null. */
    static <T extends View> T conTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return (T) v;
        if (v instanceof TextView && ((TextView) v).getHint() != null && texto.contentEquals(((TextView) v).getHint())) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = conTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        return null;
    }

    /** Todas las vistas con ese texto, en orden. */
    static List<View> todos(View v, String texto) {
        List<View> r = new ArrayList<>();
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) r.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(todos(((ViewGroup) v).getChildAt(i), texto));
        return r;
    }

    /** Las vistas cuyo texto cumple algo, en orden. */
    static List<View> cuyoTexto(View v, java.util.function.Predicate<String> algo) {
        List<View> r = new ArrayList<>();
        if (v instanceof TextView && algo.test(((TextView) v).getText().toString())) r.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(cuyoTexto(((ViewGroup) v).getChildAt(i), algo));
        return r;
    }

    /** La vista con esa descripción (las que no tienen texto, como un icono), o null. */
    static View conDescripcion(View v, String d) {
        if (d.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = conDescripcion(((ViewGroup) v).getChildAt(i), d);
                if (r != null) return r;
            }
        return null;
    }

    /** El campo de texto con esa pista, o null. */
    static android.widget.EditText campo(View v, String pista) {
        if (v instanceof android.widget.EditText && ((TextView) v).getHint() != null
                && pista.contentEquals(((TextView) v).getHint())) return (android.widget.EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText r = campo(((ViewGroup) v).getChildAt(i), pista);
                if (r != null) return r;
            }
        return null;
    }

    /** Toca lo que tenga ese texto y se pueda tocar, en la hoja abierta o en la pantalla; false si no está. */
    boolean tocar(String texto) {
        Dialog d = dialogo();
        View v = d != null ? tocable(d.getWindow().getDecorView(), texto) : null;
        if (v == null && actual() != null) v = tocable(actual().getWindow().getDecorView(), texto);
        return v != null && v.performClick();
    }

    /** Toca una vista: la primera que responde al toque, ella o una de las que la contienen. */
    static boolean pulsar(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.hasOnClickListeners()) return p.performClick();
        return false;
    }

    /** La primera vista con ese texto que, ella o una de las que la contienen, responde al toque. */
    private static View tocable(View v, String texto) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = tocable(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        return null;
    }
}

/*
 * Schedules and runs a background job that calls Envio.enviar once any network is available, and
 * asks the system to retry while readings remain pending.
 */
package com.drasator.cmobd;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Trabajo de JobScheduler que manda a CM lo pendiente cuando hay red. Persiste tras reiniciar el móvil.
 */
public class EnvioTrabajo extends JobService {

    /**
     * Used both to schedule and to detect an already queued job, so at most one send job is
     * pending.
     */
    private static final int ID = 7701;

    /** Agenda un envío "cuando haya red" si hay algo pendiente y token de envío. */
    public static void programar(Context ctx) {
        // Nada de esto puede tirar al que llama.
        try {
            // Nothing is scheduled without pending readings or a send token.
            if (Almacen.de(ctx).pendientes() <= 0 || Prefs.tokenEnvio(ctx).isEmpty()) {
                return;
            }
            // ¿Ya hay uno en cola? No se agenda otro.
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null || js.getPendingJob(ID) != null) {
                return;
            }
            // Retries start at 15 s and double each time, e.g. 15, 30, 60 s.
            JobInfo job = new JobInfo.Builder(ID, new ComponentName(ctx, EnvioTrabajo.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)   // lo que haya de cobertura
                    .setBackoffCriteria(15_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)                     // sobrevive al reinicio del móvil
                    .build();
            js.schedule(job);
        } catch (Exception ignorada) {
            // Best-effort.
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // El Job corre en el hilo principal; el envío va en un hilo aparte.
        new Thread(() -> {
            boolean reintentar;
            try {
                Envio.enviar(this);                 // manda lo pendiente (toma su cerrojo)
                // A retry is requested whenever rows are still pending after the pass, whatever
                // caused it.
                reintentar = Almacen.de(this).pendientes() > 0;
            } catch (Throwable t) {
                reintentar = true;                  // reintentar más tarde
            }
            // Must be called from this thread because onStartJob returned true.
            jobFinished(params, reintentar);
        }, "cmobd-envio").start();
        // true tells the system the work continues on the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stop mid-send requests a reschedule; the thread itself is not interrupted.
        return true;    // que el sistema lo reprograme
    }
}

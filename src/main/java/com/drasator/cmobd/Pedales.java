/*
 * Turns a stream of speed, rpm and optional pedal readings into an acceleration a in m/s² and
 * accelerator and brake percentages (acel, freno, 0 to 100). Each muestra call adds timestamped
 * samples to short sliding windows and takes their least-squares slope. It then either scales a
 * real pedal reading or estimates the accelerator from a against the best acceleration seen per 20
 * km/h band. Brake comes from deceleration beyond a threshold, which is learned as retencion while
 * coasting with a real pedal.
 */
package com.drasator.cmobd;

import java.util.ArrayDeque;

final class Pedales {
    /** True si el acelerador sale de un PID del coche y no de la estimación. */
    static volatile boolean real;
    static final int PID_ACEL = -4, PID_FRENO = -5, PID_A = -6;
    static final int[] PIDS_ACEL = {0x49, 0x5A, 0x11, 0x45, 0x04};

    /**
     * Entries are {seconds, value}; speed keeps the last 1 s and rpm the last 0.5 s.
     */
    private final ArrayDeque<double[]> speedSamples = new ArrayDeque<>();
    private final ArrayDeque<double[]> rpmSamples = new ArrayDeque<>();

    /** Aceleración máxima vista por tramo de 20 km/h; referencia para estimar el acelerador. */
    private final double[] maxA = new double[12];
    private double minPedal = Double.NaN;
    private double maxPedal = Double.NaN;

    double retencion = 1.0;
    double acel = 0.0;
    double freno = 0.0;
    double a = 0.0;

    public Pedales() {
        for (int i = 0; i < maxA.length; ++i) {
            // The starting reference drops 0.4 m/s² per band with a floor of 1.2: band 0 is 5.0,
            // band 5 is 3.0, and bands 10 and 11 are 1.2.
            maxA[i] = Math.max(1.2, 5.0 - (i * 20 * 0.02));
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    private static Double pendiente(ArrayDeque<double[]> samples, double windowSeconds) {
        // Needs at least 3 samples spanning the window, otherwise returns null.
        if (samples.size() < 3 || samples.peekLast()[0] - samples.peekFirst()[0] < windowSeconds) {
            return null;
        }
        double n = samples.size();
        double t0 = samples.peekFirst()[0];
        double sumT = 0.0;
        double sumY = 0.0;
        double sumT2 = 0.0;
        double sumTY = 0.0;
        for (double[] sample : samples) {
            double t = sample[0] - t0;
            sumT += t;
            sumY += sample[1];
            sumT2 += t * t;
            sumTY += t * sample[1];
        }
        double denominator = n * sumT2 - sumT * sumT;
        // Times are offset from the first sample; a near-zero denominator, as when all samples
        // share one instant, returns null.
        return denominator <= 1.0e-9 ? null : (n * sumTY - sumT * sumY) / denominator;
    }

    public boolean muestra(long timeMillis, Double speed, Double rpm, double ratio) {
        // Passes no pedal PID, so the accelerator is always estimated.
        return muestra(timeMillis, speed, rpm, ratio, 0, null);
    }

    public boolean muestra(long timeMillis, Double speed, Double rpm, double ratio, int pedalPid, Double pedalValue) {
        double now = timeMillis / 1000.0;
        if (speed == null) {
            // A false return means nothing was updated and the fields keep their previous values.
            return false;
        }
        this.speedSamples.addLast(new double[]{now, speed});
        while (!this.speedSamples.isEmpty() && now - this.speedSamples.peekFirst()[0] > 1.0) {
            this.speedSamples.removeFirst();
        }
        if (rpm != null) {
            this.rpmSamples.addLast(new double[]{now, rpm});
            while (!this.rpmSamples.isEmpty() && now - this.rpmSamples.peekFirst()[0] > 0.5) {
                this.rpmSamples.removeFirst();
            }
        } else {
            this.rpmSamples.clear();
        }
        Double speedSlope = pendiente(this.speedSamples, 0.25);
        if (speedSlope == null) {
            return false;
        }
        // Speed is in km/h, so dividing by 3.6 gives m/s².
        double accel = speedSlope / 3.6;
        if (ratio > 0.0 && this.rpmSamples.size() >= 3) {
            Double rpmSlope = pendiente(this.rpmSamples, 0.2);
            if (rpmSlope != null) {
                // rpm divided by ratio is treated as a speed; its slope replaces the speed slope
                // only when the two differ by less than 2.5 m/s².
                double rpmAccel = rpmSlope / ratio / 3.6;
                if (Math.abs(rpmAccel - accel) < 2.5) {
                    accel = rpmAccel;
                }
            }
        }
        this.a = accel;
        double fuel = Double.NaN;
        if (pedalValue != null && pedalPid != 0) {
            if (pedalPid == 4) {
                if (speed < 3.0 && (rpm == null || rpm < 1500.0)) {
                    fuel = 0.0;
                } else {
                    // Fixed range: a reading of 52 gives (38 / 76) × 100 = 50 %.
                    fuel = clamp(((pedalValue - 14.0) / (90.0 - 14.0)) * 100.0);
                }
            } else {
                if (Double.isNaN(this.minPedal) || pedalValue < this.minPedal) {
                    this.minPedal = pedalValue;
                }
                if (Double.isNaN(this.maxPedal) || pedalValue > this.maxPedal) {
                    this.maxPedal = pedalValue;
                }
                // The range learns from values seen and spans at least 35: with min 10 and max 20,
                // top is 45, so a reading of 28 gives 16.5 / 33.5 ≈ 49 %.
                double top = Math.max(this.maxPedal, this.minPedal + 35.0);
                fuel = clamp(((pedalValue - this.minPedal - 1.5) / (top - this.minPedal - 1.5)) * 100.0);
            }
        }
        real = !Double.isNaN(fuel);
        // Band is speed / 20, clamped to 0..11; for example, 250 km/h falls in band 11.
        int bin = (int) Math.max(0.0, Math.min((double) (this.maxA.length - 1), speed / 20.0));
        if (this.a > 0.3 && speed > 5.0 && this.a > this.maxA[bin]) {
            this.maxA[bin] = Math.min(12.0, this.a);
        }
        if (real) {
            this.acel = fuel;
        } else {
            double idle = 0.0;
            if (this.a > -0.6) {
                // For example, at 90 km/h idle is 35 × 0.25 = 8.75.
                idle = 35.0 * Math.min(1.0, Math.pow(speed / 180.0, 2.0));
            }
            double fromSpeed = 0.0;
            if (this.a > 0.12) {
                fromSpeed = (this.a / this.maxA[bin]) * 100.0;
            }
            // At 90 km/h (band 4, reference 3.4) with a = 1.7: fromSpeed is 50, so acel = 50 + 0.5
            // × 8.75 ≈ 54.4.
            this.acel = clamp(Math.max(fromSpeed + ((1.0 - Math.min(1.0, fromSpeed / 100.0)) * idle), idle));
        }
        double brake;
        if (real && fuel < 3.0 && speed > 25.0 && this.a < 0.0 && (-this.a) < 2.5) {
            // A slow average (2 % per sample) of the gentle deceleration seen while coasting above
            // 25 km/h, clamped on the next line.
            this.retencion += ((-this.a) - this.retencion) * 0.02;
        }
        this.retencion = Math.max(0.4, Math.min(2.2, this.retencion));
        double decel = -this.a;
        if (real && fuel > 15.0) {
            brake = decel > 3.0 ? clamp(((decel - 3.0) / 5.5) * 100.0) : 0.0;
        } else {
            double threshold = real ? (this.retencion + 0.35) : 1.2;
            // When estimated, with the fixed threshold of 1.2, a deceleration of 4.85 gives (3.65
            // / 7.3) × 100 = 50 %.
            brake = decel > threshold ? clamp(((decel - threshold) / (8.5 - threshold)) * 100.0) : 0.0;
        }
        this.freno = brake;
        // Near standstill the brake is cleared, and the accelerator too unless it comes from a
        // real pedal.
        if (speed < 2.0 && Math.abs(this.a) < 0.3) {
            this.acel = real ? this.acel : 0.0;
            this.freno = 0.0;
        }
        return true;
    }
}

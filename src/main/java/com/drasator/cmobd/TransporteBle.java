/*
 * A Bluetooth LE ELM327 reader over GATT. conectar connects, discovers the services and picks, from
 * one service other than Generic Access and Generic Attribute, a characteristic that notifies (the
 * adapter's answers) and one that can be written (the commands), switching the notifications on.
 * Notifications are gathered in a buffer until the '>' prompt; writes go out in chunks that fit the
 * negotiated MTU, each waiting for its confirmation. Every wait ends early when cerrar runs, from
 * whatever thread.
 */
package com.drasator.cmobd;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Lector OBD por Bluetooth LE (GATT).
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
final class TransporteBle implements Transporte {

    /** Descriptor estándar que activa las notificaciones. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Servicios estándar de todo aparato (Generic Access y Generic Attribute), nunca el lector. */
    private static final UUID GAP = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GATT = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    private final Context ctx;
    private final BluetoothDevice dispositivo;
    private final Object cerrojo = new Object();
    private final StringBuilder recibido = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic escritura, lectura;
    private boolean conectado, servicios, escrito, mtuListo, cerrado;
    private int mtu = 23;

    public TransporteBle(Context ctx, BluetoothDevice dispositivo) {
        this.ctx = ctx.getApplicationContext();
        this.dispositivo = dispositivo;
    }

    private final BluetoothGattCallback oyente = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int estado, int nuevo) {
            synchronized (cerrojo) {
                conectado = nuevo == BluetoothProfile.STATE_CONNECTED;
                if (!conectado) cerrado = true;
                cerrojo.notifyAll();
            }
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int estado) {
            synchronized (cerrojo) { servicios = true; cerrojo.notifyAll(); }
        }
        @Override public void onMtuChanged(BluetoothGatt g, int nuevo, int estado) {
            synchronized (cerrojo) {
                if (estado == BluetoothGatt.GATT_SUCCESS) mtu = nuevo;
                mtuListo = true;
                cerrojo.notifyAll();
            }
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int estado) {
            synchronized (cerrojo) { escrito = true; cerrojo.notifyAll(); }
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int estado) {
            synchronized (cerrojo) { escrito = true; cerrojo.notifyAll(); }
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v == null) return;
            synchronized (cerrojo) {
                recibido.append(new String(v, StandardCharsets.ISO_8859_1));
                cerrojo.notifyAll();
            }
        }
    };

    /** Espera a que se cumpla la condición; false si se acaba el tiempo. */
    private boolean esperar(java.util.function.BooleanSupplier hecho, long ms) throws IOException {
        long fin = System.currentTimeMillis() + ms;
        synchronized (cerrojo) {
            while (!hecho.getAsBoolean()) {
                if (cerrado) throw new IOException("Conexión cerrada");
                long queda = fin - System.currentTimeMillis();
                if (queda <= 0) return false;
                try { cerrojo.wait(queda); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Interrumpido"); }
            }
            return true;
        }
    }

    @Override
    public void conectar() throws IOException {
        synchronized (cerrojo) {
            if (cerrado) throw new IOException("Conexión cerrada");
            gatt = dispositivo.connectGatt(ctx, false, oyente, BluetoothDevice.TRANSPORT_LE);
        }
        if (gatt == null || !esperar(() -> conectado, 15_000)) throw new IOException("El adaptador BLE no conecta");
        gatt.discoverServices();
        if (!esperar(() -> servicios, 15_000)) throw new IOException("El adaptador BLE no da sus servicios");
        for (BluetoothGattService s : gatt.getServices()) {
            if (s.getUuid().equals(GAP) || s.getUuid().equals(GATT)) continue;
            BluetoothGattCharacteristic l = null, e = null;
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                int p = c.getProperties();
                if (l == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) l = c;
                if (e == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) e = c;
            }
            if (l != null && e != null) { lectura = l; escritura = e; break; }
        }
        if (lectura == null || escritura == null) throw new IOException("El adaptador BLE no es un lector OBD");
        gatt.setCharacteristicNotification(lectura, true);
        BluetoothGattDescriptor d = lectura.getDescriptor(CCCD);
        if (d != null) {
            d.setValue((lectura.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            synchronized (cerrojo) { escrito = false; }
            if (gatt.writeDescriptor(d)) esperar(() -> escrito, 5_000);
        }
        if (gatt.requestMtu(185)) esperar(() -> mtuListo, 3_000);
    }

    @Override
    public void escribir(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        int trozo = Math.max(20, mtu - 3);
        for (int i = 0; i < b.length; i += trozo) {
            synchronized (cerrojo) {
                if (cerrado) throw new IOException("Conexión cerrada");
                escrito = false;
                escritura.setValue(Arrays.copyOfRange(b, i, Math.min(b.length, i + trozo)));
                if (!gatt.writeCharacteristic(escritura)) throw new IOException("No se pudo escribir al adaptador BLE");
            }
            if (!esperar(() -> escrito, 3_000)) throw new IOException("El adaptador BLE no confirma");
        }
    }

    @Override
    public String leerHastaPrompt(int timeoutMs) throws IOException {
        if (!esperar(() -> recibido.indexOf(">") >= 0, timeoutMs)) return null;
        synchronized (cerrojo) {
            int p = recibido.indexOf(">");
            String r = recibido.substring(0, p);
            recibido.delete(0, p + 1);
            return r;
        }
    }

    @Override
    public void vaciar() {
        synchronized (cerrojo) { recibido.setLength(0); }
    }

    @Override
    public void cerrar() {
        BluetoothGatt g;
        synchronized (cerrojo) {
            if (cerrado && gatt == null) return;
            cerrado = true;
            g = gatt;
            gatt = null;
            cerrojo.notifyAll();
        }
        if (g != null) {
            try { g.disconnect(); g.close(); } catch (Exception ignorada) {}
        }
    }
}

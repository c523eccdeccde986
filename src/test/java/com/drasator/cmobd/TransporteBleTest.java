/*
 * Gives TransporteBle a fake GATT that lists Generic Attribute (1801) before the reader service
 * (fff0). The test then checks that the transport enables notifications on fff1 only, writes
 * commands to fff2 and reads a notified reply up to the prompt. The connection interceptor sets
 * the discovery order and fires the connected callback when TransporteBle opens its GATT.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** TransporteBle ante un GATT de móvil: Generic Attribute primero y el servicio del lector después. */
@RunWith(RobolectricTestRunner.class)
public class TransporteBleTest {

    /**
     * Expands a short code into the Bluetooth base UUID, e.g. "2902" →
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String corto) {
        return UUID.fromString("0000" + corto + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic caracteristica(BluetoothGattService s, String corto, int propiedades) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(corto), propiedades,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Every characteristic gets a 2902 descriptor, so the test can see which one was enabled;
        // its value stays null until it is written.
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    @Test
    public void tomaElServicioDelLectorYNoElDeGenericAttribute() throws Exception {
        BluetoothGattService atributos = new BluetoothGattService(uuid("1801"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 2a05 offers indications, which puts a subscribable decoy in the service discovered
        // first.
        BluetoothGattCharacteristic cambiado = caracteristica(atributos, "2a05", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattService lector = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic respuestas = caracteristica(lector, "fff1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic ordenes = caracteristica(lector, "fff2", BluetoothGattCharacteristic.PROPERTY_WRITE);

        BluetoothDevice aparato = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothDevice sombra = shadowOf(aparato);
        sombra.setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt sg = shadowOf(g);
            LinkedHashSet<BluetoothGattService> enOrden = new LinkedHashSet<>();
            enOrden.add(atributos);
            enOrden.add(lector);
            // A LinkedHashSet keeps insertion order, so discovery yields 1801 before fff0.
            ReflectionHelpers.setField(sg, "discoverableServices", enOrden);
            // Status 0 is GATT success; reporting STATE_CONNECTED lets conectar go on to
            // discovery.
            sg.getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
        });

        TransporteBle t = new TransporteBle(RuntimeEnvironment.getApplication(), aparato);
        t.conectar();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, respuestas.getDescriptor(uuid("2902")).getValue());
        // Generic Attribute's descriptor is never written.
        assertNull(cambiado.getDescriptor(uuid("2902")).getValue());

        t.escribir("ATZ\r");
        // ISO-8859-1 maps one byte to one char, so "ATZ\r" is exactly four bytes.
        assertEquals("ATZ\r", new String(ordenes.getValue(), StandardCharsets.ISO_8859_1));
        respuestas.setValue("ELM327 v1.5\r\r>".getBytes(StandardCharsets.ISO_8859_1));
        // The reply arrives as a notification through the callback of the first GATT this device
        // opened.
        shadowOf(sombra.getBluetoothGatts().get(0)).getGattCallback()
                .onCharacteristicChanged(sombra.getBluetoothGatts().get(0), respuestas);
        // The trailing ">" prompt is dropped and the two carriage returns stay.
        assertEquals("ELM327 v1.5\r\r", t.leerHastaPrompt(1000));
        t.cerrar();
    }
}

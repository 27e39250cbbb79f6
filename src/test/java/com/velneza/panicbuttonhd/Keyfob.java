package com.velneza.panicbuttonhd;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velneza.panicbuttonhd.utils.CryptoHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * The keyfob's side for the tests: builds its advertisements in the format SearchBLEDevice
 * decodes (flags, manufacturer data 0x024B with 16 AES bytes and one trailing byte, name).
 */
public class Keyfob {
    public static final String AMULET_NAME = "AMULET_BLE";
    public static final String SOS_NAME = "AMULET_SOS_BLE";
    public static final byte[] HEADER = {0x02, 0x01, 0x06, 0x14, (byte) 0xFF, 0x4B, 0x02};
    public static final byte SOS = (byte) 0xC4;

    /** An advertisement whose 16 payload bytes are sent as they are. */
    public static ScanResult advertisement(String mac, int rssi, String name, byte[] payload) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(HEADER, 0, HEADER.length);
        record.write(payload, 0, 16);
        record.write(0);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            ScanRecord scanRecord = (ScanRecord) parse.invoke(null, (Object) record.toByteArray());
            return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), scanRecord, rssi, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The radio's scan to the PendingIntent that BLEService registered (it goes to the Nordic
     * scanner's receiver first) reports these advertisements.
     */
    public static void report(PendingIntent scan, Context context, ScanResult... results) throws PendingIntent.CanceledException {
        ArrayList<android.bluetooth.le.ScanResult> radio = new ArrayList<>();
        for (ScanResult result : results) {
            radio.add(new android.bluetooth.le.ScanResult(result.getDevice(),
                    android.bluetooth.le.ScanRecord.parseFromBytes(result.getScanRecord().getBytes()), result.getRssi(), 0));
        }
        scan.send(context, 0, new Intent()
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, radio));
    }

    /** The plain payload: key state, voltage raw (little-endian), time-out-off and the CRC over header and bytes 0..6. */
    public static byte[] plain(byte[] keyState, int voltageRaw, byte timeOutOff) {
        byte[] plain = new byte[16];
        System.arraycopy(keyState, 0, plain, 0, 4);
        plain[4] = (byte) voltageRaw;
        plain[5] = (byte) (voltageRaw >> 8);
        plain[7] = timeOutOff;
        byte[] checked = new byte[14];
        System.arraycopy(HEADER, 0, checked, 0, 7);
        System.arraycopy(plain, 0, checked, 7, 7);
        plain[8] = CryptoHelper.CRC8(checked, 14);
        return plain;
    }

    public static byte[] encrypt(byte[] plain, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static UUID uuid(int handle) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", handle));
    }

    /**
     * The fob's GATT service: 0xFFF1 takes commands, 0xFFF3 takes the bind bytes and the fob
     * answers them on 0xFFF2.
     */
    public static BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int access = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        final BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(uuid(0xFFF2), readWrite, access);
        BluetoothGattCharacteristic bind = new BluetoothGattCharacteristic(uuid(0xFFF3), readWrite, access) {
            @Override
            public boolean setValue(byte[] value) {
                answer.setValue(value);
                return super.setValue(value);
            }
        };
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xFFF1), readWrite, access));
        service.addCharacteristic(answer);
        service.addCharacteristic(bind);
        return service;
    }

    /** An advertisement with the given key state and voltage, encrypted with the key. */
    public static ScanResult advertisement(String mac, String name, byte[] key, byte[] keyState, int voltageRaw) {
        return advertisement(mac, -60, name, encrypt(plain(keyState, voltageRaw, (byte) 0x3C), key));
    }
}

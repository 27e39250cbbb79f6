/*
 * Callbacks for a Bluetooth LE link: connecting, connected, discovery status, disconnect, device
 * offline; characteristic read, write status and change per device and handle; scan hits with RSSI
 * and record; scan start and stop.
 */
package com.velneza.panicbuttonhd.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IBLEServiceGATTCallbacks {
    void OnBLEServicesConnectingCallback();
    void OnBLEServicesConnectCallback();
    void OnBLEServicesDiscoveredCallback(int status);
    void OnBLEServicesDisconnectCallback();
    void OnDeviceOffline(String address);
    void onBLECharacteristicRead(BluetoothDevice device, int  descriptorHandle, byte[] value, boolean isSuccess);
    void onBLECharacteristicWriteStatus(BluetoothDevice device, int descriptorHandle, boolean isSuccess);
    void onBLECharacteristicChanged(BluetoothDevice device, int descriptorHandle, byte[] value);
    void OnBLESearchCallback(BluetoothDevice device, int rssi, byte[] scanRecord);
    void OnStartScanCallback();
    void OnStopScanCallback();
}

// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: one
// advertisement seen by a scan. Two of them are equal when they come from the same device.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

public class RigAvailableDeviceData {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public RigAvailableDeviceData(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return bluetoothDevice.getAddress().equals(((RigAvailableDeviceData) o).bluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }
}

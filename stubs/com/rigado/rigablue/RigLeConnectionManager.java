// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves:
// connections, handed on to android.bluetooth.BluetoothDevice.connectGatt. One observer at a time.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.ArrayList;

public class RigLeConnectionManager {
    private static RigLeConnectionManager instance = null;

    private IRigLeConnectionManagerObserver observer;
    private final ArrayList<RigLeBaseDevice> connectedDevices = new ArrayList<>();

    public static RigLeConnectionManager getInstance() {
        if (instance == null) {
            instance = new RigLeConnectionManager();
        }
        return instance;
    }

    public void setObserver(IRigLeConnectionManagerObserver observer) {
        this.observer = observer;
    }

    /**
     * A copy, so that callers may disconnect while they walk through it.
     */
    public synchronized ArrayList<RigLeBaseDevice> getConnectedDevices() {
        return new ArrayList<>(connectedDevices);
    }

    public void connectDevice(Context context, RigAvailableDeviceData deviceData) {
        RigLeBaseDevice device = new RigLeBaseDevice(deviceData);
        BluetoothGatt gatt = deviceData.getBluetoothDevice().connectGatt(context, false, device.gattCallback);
        if (gatt == null) {
            if (observer != null) {
                observer.deviceConnectionDidFail(deviceData);
            }
            return;
        }
        device.setGatt(gatt);
    }

    public void disconnectDevice(RigLeBaseDevice device) {
        device.getGatt().disconnect();
    }

    void deviceConnected(RigLeBaseDevice device) {
        synchronized (this) {
            connectedDevices.add(device);
        }
        if (observer != null) {
            observer.didConnectDevice(device);
        }
    }

    void deviceDisconnected(RigLeBaseDevice device, int status) {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connectedDevices.remove(device);
        }
        device.getGatt().close();
        if (observer == null) {
            return;
        }
        if (wasConnected) {
            observer.didDisconnectDevice(device.getBluetoothDevice());
        } else {
            observer.deviceConnectionDidFail(device.getAvailableData());
        }
    }
}

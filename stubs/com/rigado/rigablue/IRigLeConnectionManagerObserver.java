// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: what the
// connection manager reports to the screen in front.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

public interface IRigLeConnectionManagerObserver {
    void didConnectDevice(RigLeBaseDevice device);
    void didDisconnectDevice(BluetoothDevice device);
    void deviceConnectionDidFail(RigAvailableDeviceData device);
    void deviceConnectionDidTimeout(RigAvailableDeviceData device);
}

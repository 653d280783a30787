// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: what a
// connected device reports about its services and characteristics.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGattCharacteristic;

public interface IRigLeBaseDeviceObserver {
    void discoveryDidComplete(RigLeBaseDevice device);
    void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
    void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
    void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
}

// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: one
// connected device, handed on to android.bluetooth.BluetoothGatt. GATT takes one operation at a
// time, so writes wait in a queue and each finished one sends the next.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class RigLeBaseDevice {
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final RigAvailableDeviceData availableData;
    private BluetoothGatt gatt;
    private IRigLeBaseDeviceObserver observer;
    private final Queue<Object[]> writeQueue = new ArrayDeque<>();
    private boolean writing = false;

    RigLeBaseDevice(RigAvailableDeviceData availableData) {
        this.availableData = availableData;
    }

    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    RigAvailableDeviceData getAvailableData() {
        return availableData;
    }

    BluetoothDevice getBluetoothDevice() {
        return availableData.getBluetoothDevice();
    }

    public void setObserver(IRigLeBaseDeviceObserver observer) {
        this.observer = observer;
    }

    public void runDiscovery() {
        gatt.discoverServices();
    }

    public List<BluetoothGattService> getServiceList() {
        return gatt.getServices();
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue(new Object[] {characteristic, value});
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            enqueue(new Object[] {descriptor, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE});
        }
    }

    private synchronized void enqueue(Object[] write) {
        writeQueue.add(write);
        if (!writing) {
            sendNextWrite();
        }
    }

    private synchronized void sendNextWrite() {
        Object[] write = writeQueue.poll();
        writing = write != null;
        if (write == null) {
            return;
        }
        boolean started;
        if (write[0] instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) write[0];
            descriptor.setValue((byte[]) write[1]);
            started = gatt.writeDescriptor(descriptor);
        } else {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) write[0];
            characteristic.setValue((byte[]) write[1]);
            started = gatt.writeCharacteristic(characteristic);
        }
        // A write that did not start gets no callback to send the next one.
        if (!started) {
            sendNextWrite();
        }
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                RigLeConnectionManager.getInstance().deviceConnected(RigLeBaseDevice.this);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                RigLeConnectionManager.getInstance().deviceDisconnected(RigLeBaseDevice.this, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (observer != null) {
                observer.discoveryDidComplete(RigLeBaseDevice.this);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (observer != null) {
                observer.didUpdateValue(RigLeBaseDevice.this, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            sendNextWrite();
            if (observer != null) {
                observer.didWriteValue(RigLeBaseDevice.this, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sendNextWrite();
            if (observer != null) {
                observer.didUpdateNotifyState(RigLeBaseDevice.this, descriptor.getCharacteristic());
            }
        }
    };
}

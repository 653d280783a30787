// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: scanning,
// handed on to android.bluetooth.le.BluetoothLeScanner.
package com.rigado.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public class RigLeDiscoveryManager {
    private static RigLeDiscoveryManager instance = null;

    private IRigLeDiscoveryManagerObserver observer;
    private BluetoothLeScanner scanner;

    public static RigLeDiscoveryManager getInstance() {
        if (instance == null) {
            instance = new RigLeDiscoveryManager();
        }
        return instance;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (observer != null) {
                observer.didDiscoverDevice(new RigAvailableDeviceData(result.getDevice(), result.getRssi()));
            }
        }
    };

    /**
     * Returns false when Bluetooth is off or missing; nothing is scanned then.
     */
    public boolean startDiscovery(IRigLeDiscoveryManagerObserver discoveryObserver) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        stopDiscovery();
        observer = discoveryObserver;
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        return true;
    }

    public void stopDiscovery() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        observer = null;
    }
}

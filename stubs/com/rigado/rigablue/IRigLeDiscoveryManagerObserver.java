// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: one call
// for each advertisement that a scan sees.
package com.rigado.rigablue;

public interface IRigLeDiscoveryManagerObserver {
    void didDiscoverDevice(RigAvailableDeviceData device);
}

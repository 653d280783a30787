/*
 * Scans for BLE devices whose advertised name maps to a known X80 hardware code and lists them in
 * the device table. A tap stops scanning and connects to that device. On connect, the device is
 * handed to BLEX80Com with this activity as the observer, and successful identification starts one
 * of three controls screens. Disconnects, failed connections and timeouts restart scanning, but
 * only while the activity is resumed. Between onResume and onPause a one-second main-thread tick
 * keeps refreshing the table.
 */
package com.allevio.x80interfaceandroid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.IRigLeDiscoveryManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;
import com.rigado.rigablue.RigLeDiscoveryManager;

/**
 * Start screen: lists the X80 devices in range, connects to the one tapped and opens the controls
 * screen for its hardware.
 */
public class MainActivity extends Activity implements BLEX80ConnectCompleteObserver, IRigLeDiscoveryManagerObserver
{
    private DeviceTable deviceTable;
    /**
     * Set by didSelectDevice and read when identification completes, so it must be assigned before
     * connectDevice is called.
     */
    private Device selectedDevice;
    private Handler expiryHandler;
    /**
     * Gates StartScan so that connection callbacks arriving after onPause do not restart
     * discovery.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        deviceTable = (DeviceTable) findViewById(R.id.deviceTable);
        expiryHandler = new Handler();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;

        // The connection manager is a shared instance, so the observer is registered on every
        // resume rather than once in onCreate.
        RigLeConnectionManager.getInstance().setObserver(connectionObserver);
        // The permission request is asynchronous, so the StartScan call just below can run before
        // the user has answered.
        RequestBluetoothPermissions();
        StartScan();
        // The first tick fires one second after resume; onPause removes it, which ends the
        // self-reposting chain.
        expiryHandler.postDelayed(expireDevices, 1000);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;

        expiryHandler.removeCallbacks(expireDevices);
        RigLeDiscoveryManager.getInstance().stopDiscovery();
    }

    private void RequestBluetoothPermissions()
    {
        // Below API 23, permissions are granted at install, so there is nothing to ask for at
        // runtime.
        if (Build.VERSION.SDK_INT < 23)
            return;

        // API 31 and above scans with the Bluetooth scan and connect permissions; API 23 to 30
        // needs fine location for BLE scans.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

        for (String permission : permissions)
        {
            // If any one permission is missing, the whole set is requested together with request
            // code 1, and the check stops.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(permissions, 1);
                return;
            }
        }
    }

    private void StartScan()
    {
        if (resumed && !RigLeDiscoveryManager.getInstance().startDiscovery(this))
            Log.d("X80 Remote", "Bluetooth is off, nothing to scan");
    }

    Runnable expireDevices = new Runnable()
    {
        @Override
        public void run()
        {
            // Passes no advert data, then re-posts itself, so the table is updated every second
            // even when no adverts arrive.
            deviceTable.refreshDevice(null);
            expiryHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void didDiscoverDevice(RigAvailableDeviceData data)
    {
        String name = data.getBluetoothDevice().getName();
        // A device with no advertised name gets hardware 0, the same as an unrecognised name, and
        // is ignored.
        int hardware = name != null ? x80_devices.GetHardwareFromAdvName(name) : 0;

        if (hardware == 0)
            return;

        // A new row is added only when refreshDevice returns false for this advert.
        if (!deviceTable.refreshDevice(data))
            deviceTable.add(new Device(data, this, hardware));
    }

    public void didSelectDevice(Device device)
    {
        selectedDevice = device;

        // Discovery is stopped before connecting; it restarts only through the connection
        // observer's callbacks.
        RigLeDiscoveryManager.getInstance().stopDiscovery();
        RigLeConnectionManager.getInstance().connectDevice(this, device.getBtDeviceData());
    }

    @Override
    public void identificationDidComplete(RigLeBaseDevice device)
    {
        // The identification callback is not assumed to be on the main thread, so the screen is
        // started from the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Class<?> screen;
                // Any hardware code other than Echo or remote flash, including the camera's, opens
                // the camera controls.
                if (selectedDevice.hardware == x80_devices.NETWORK_NODE_HW_X80_ECHO)
                    screen = X80EchoControls.class;
                else if (selectedDevice.hardware == x80_devices.NETWORK_NODE_HW_X80_RMFLASH)
                    screen = X80RMFlashControls.class;
                else
                    screen = X80CameraControls.class;

                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    public void identificationFailed(RigLeBaseDevice device)
    {
        RigLeConnectionManager.getInstance().disconnectDevice(device);
    }

    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver()
    {
        @Override
        public void didConnectDevice(RigLeBaseDevice device)
        {
            // Passing this activity is what routes the identification result back to the two
            // callbacks above.
            BLEX80Com.getInstance().SetConnection(device, MainActivity.this);
        }

        @Override
        public void didDisconnectDevice(BluetoothDevice device)
        {
            // The shared communicator drops the lost device before scanning resumes.
            BLEX80Com.getInstance().ClearConnection();
            StartScan();
        }

        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData data)
        {
            // No connection was ever set, so there is nothing to clear; only scanning restarts.
            StartScan();
        }

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData data)
        {
            StartScan();
        }
    };
}

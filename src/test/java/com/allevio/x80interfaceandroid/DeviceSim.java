/*
 * Simulates one device with Robolectric's Bluetooth shadows: the constructor resets the app's
 * singletons and builds the device with a UART service, advertise feeds it to the app's scan, and
 * tapAndConnect taps its list entry and connects. After that, send delivers framed packets to the
 * app, and sent reads back the frames the app wrote. A recorder callback sits between the GATT
 * shadow and the app's own callback, forwarding events and keeping each TX write, so tapAndConnect
 * must run before send can reach the app or sent can find anything. A frame is 0x7F, payload
 * length, port, payload, then a checksum byte.
 */
package com.allevio.x80interfaceandroid;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rigado.rigablue.RigLeConnectionManager;
import com.rigado.rigablue.RigLeDiscoveryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays one X80 device for the tests through Robolectric's Bluetooth shadows: it advertises, offers
 * the UART service, sends frames to the app and collects the frames that the app writes.
 */
class DeviceSim {
    static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The descriptor the app writes to turn on RX notifications; tests read its value back after
     * connecting.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final BluetoothGattCharacteristic rx;
    final BluetoothGattService uartService;
    /**
     * Both stay null until tapAndConnect; appCallback keeps the app's own callback so the recorder
     * can forward to it.
     */
    BluetoothGatt gatt;
    BluetoothGattCallback appCallback;
    /**
     * Raw values of every TX write, in order; one frame may span several writes, so sent joins
     * them before parsing.
     */
    final List<byte[]> writes = new ArrayList<>();

    DeviceSim(String advName, String address) {
        // Reset comes first so the app code run by this test builds fresh singletons instead of
        // reusing those left by an earlier test.
        resetSingletons();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(advName);

        uartService = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        uartService.addCharacteristic(rx);
        uartService.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    }

    /** The app's singletons outlive a test in Robolectric's class loader: each test starts anew. */
    static void resetSingletons() {
        try {
            // Each listed class must have a static field named instance; a missing field fails the
            // test with an AssertionError.
            for (Class<?> c : new Class<?>[] {BLEX80Com.class, RigLeConnectionManager.class, RigLeDiscoveryManager.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void advertise(BluetoothDevice device, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every scan callback the app registered gets the result, and with no scan running nothing
        // is delivered; idling afterwards runs what the callbacks posted to the main thread.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        }
        shadowMainLooper().idle();
    }

    void advertise() {
        advertise(device, -60);
    }

    /** The device views that MainActivity's table shows, in order. */
    static List<View> listedDevices(Activity main) {
        List<View> views = new ArrayList<>();
        ViewGroup table = main.findViewById(R.id.deviceTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                views.add(row.getChildAt(j));
        }
        return views;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps this device in the list, then answers the connection, with or without the UART service. */
    void tapAndConnect(Activity main, boolean withUart) {
        View mine = null;
        // Matches by serial: for X8CM0A12345678, substring(6) is 12345678, which ends the row text
        // SN: 12345678. The last match wins, and with none, mine stays null and the click throws.
        for (View v : listedDevices(main))
            if (text(v, R.id.device_sn).endsWith(device.getName().substring(6)))
                mine = v;
        mine.performClick();
        shadowMainLooper().idle();

        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken, since the tap has just made the connection.
        gatt = gatts.get(gatts.size() - 1);
        // With withUart false, discovery finds only one other service and no UART.
        shadowOf(gatt).addDiscoverableService(withUart ? uartService
                : new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // The app's callback must be read before the recorder replaces it, and the swap must come
        // before notifyConnection so every later write passes through the recorder.
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(recorder);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowMainLooper().idle();
    }

    /** Scans, taps and connects from a new MainActivity, and opens the screen that the app starts. */
    static <T extends Activity> T openControls(DeviceSim sim, Class<T> screen) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        sim.advertise();
        sim.tapAndConnect(main.get(), true);
        return sim.openStarted(main.get(), screen);
    }

    /** Builds the activity that `from` last started, as the system would, and checks its class. */
    <T extends Activity> T openStarted(Activity from, Class<T> screen) {
        return startedController(from, screen).get();
    }

    /** As openStarted, keeping the controller, which can make the screen anew as a turn does. */
    <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so each started screen can be opened once; a
        // null intent or another class fails with what did start.
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + started);
        // Building from the started intent passes its extras to the new screen, and setup runs it
        // up to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        shadowMainLooper().idle();
        return controller;
    }

    /**
     * Sends one framed packet from the device, split into notifications of at most `piece` bytes.
     * As on a phone, they arrive on a thread of their own, and the screens hand them to the main
     * thread, which then runs what is due.
     */
    void send(int port, byte[] payload, int piece) {
        sendBytes(frame(port, payload), piece);
    }

    /** Sends raw bytes from the device, as send does with a frame. */
    void sendBytes(byte[] frame, int piece) {
        // A lambda cannot assign a local, so the one-element array carries any throwable from the
        // notifying thread back to the test.
        Throwable[] failure = new Throwable[1];
        Thread binder = new Thread(() -> {
            try {
                // Each piece replaces the value on the same RX characteristic before the callback,
                // so the app must read it during the call; a 76-byte frame in pieces of 20 arrives
                // as 20, 20, 20 and 16 bytes.
                for (int i = 0; i < frame.length; i += piece) {
                    rx.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + piece)));
                    appCallback.onCharacteristicChanged(gatt, rx);
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        binder.start();
        try {
            // The main thread waits here, so an app that blocks on the main looper inside the
            // callback stalls until the 5 s limit fails the test.
            binder.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (binder.isAlive())
            throw new AssertionError("the app did not take the notification in 5 s");
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        // Only now does the main looper run what the app posted from the notifying thread.
        shadowMainLooper().idle();
    }

    void send(int port, byte[] payload) {
        send(port, payload, 20);
    }

    static byte[] frame(int port, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = 0x7F;
        // The length has one byte, so payloads are limited to 255 bytes.
        f[1] = (byte) payload.length;
        f[2] = (byte) port;
        System.arraycopy(payload, 0, f, 3, payload.length);
        // The checksum makes bytes 1 through the end add up to 0xFF modulo 256; for ints(20, 5) on
        // port 0 it is 255 - 20 - 0 - 5 = 230.
        byte sum = (byte) 0xFF;
        for (int i = 1; i < f.length - 1; i++)
            sum -= f[i];
        f[f.length - 1] = sum;
        return f;
    }

    /** A little-endian payload of 32-bit values. */
    static byte[] ints(int size, int... values) {
        byte[] p = new byte[size];
        // Values go every 4 bytes from offset 0, low byte first; unused bytes stay zero, and size
        // must be at least 4 per value, so ints(4, 2) is {2, 0, 0, 0}.
        for (int i = 0; i < values.length; i++)
            for (int b = 0; b < 4; b++)
                p[i * 4 + b] = (byte) (values[i] >> (8 * b));
        return p;
    }

    /** Access granted (port 0, command 5). */
    void grantAccess() {
        send(0, ints(20, 5));
    }

    /** The payloads of the frames that the app wrote on this port, in order. */
    List<byte[]> sent(int port) {
        List<byte[]> found = new ArrayList<>();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (byte[] w : writes)
            written.write(w, 0, w.length);
        byte[] s = written.toByteArray();
        int i = 0;
        // Four bytes is the smallest frame, one with an empty payload.
        while (i + 3 < s.length) {
            if (s[i] != 0x7F)
                throw new AssertionError("frame does not start with 0x7F at " + i);
            int len = s[i + 1] & 255;
            byte sum = 0;
            // Bytes 1 through the checksum must sum to -1 as a signed byte, as frame builds them;
            // command 1 on port 22 gives 4 + 22 + 1 + 228 = 255.
            for (int j = i + 1; j < i + len + 4; j++)
                sum += s[j];
            if (sum != -1)
                throw new AssertionError("bad checksum in frame at " + i);
            if ((s[i + 2] & 255) == port)
                found.add(Arrays.copyOfRange(s, i + 3, i + 3 + len));
            i += len + 4;
        }
        return found;
    }

    byte[] lastSent(int port) {
        List<byte[]> all = sent(port);
        if (all.isEmpty())
            throw new AssertionError("nothing sent on port " + port);
        return all.get(all.size() - 1);
    }

    static int int32(byte[] p, int offset) {
        // Masking with 255 stops sign extension, so a byte of 0x80 adds 128, not -128.
        return (p[offset] & 255) | (p[offset + 1] & 255) << 8 | (p[offset + 2] & 255) << 16 | (p[offset + 3] & 255) << 24;
    }

    /**
     * Passes each event on to the app's callback unchanged.
     */
    private final BluetoothGattCallback recorder = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(TX)) {
                // The clone keeps later changes to the characteristic's value out of the record,
                // and recording before forwarding puts any write the app makes in response after
                // this one.
                writes.add(c.getValue().clone());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }
    };
}

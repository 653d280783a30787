/*
 * Runs MainActivity against simulated devices. Scanning lists known devices once each and drops
 * those not seen again, and tapping one connects and opens the controls screen for its kind. A
 * device lacking the UART service is disconnected with nothing written.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.bluetooth.BluetoothGattDescriptor;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The list's clock is System.currentTimeMillis, which Robolectric moves with the looper only in
    // the classes that it instruments.
    @Test
    @Config(instrumentedPackages = "com.allevio.x80interfaceandroid")
    public void scanListsKnownDevicesOnceAndDropsTheUnseen() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        DeviceSim echo = new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.bluetooth.BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(stranger).setName("Headset");

        camera.advertise();
        echo.advertise();
        // The camera is advertised twice yet listed once, and the device named Headset is never
        // listed.
        camera.advertise();
        DeviceSim.advertise(stranger, -50);

        List<View> listed = DeviceSim.listedDevices(main);
        assertEquals(2, listed.size());
        assertEquals("Camera 10", DeviceSim.text(listed.get(0), R.id.device_name));
        assertEquals("SN: 12345678", DeviceSim.text(listed.get(0), R.id.device_sn));
        assertEquals(R.drawable.x80bt, shadowOf(((ImageView) listed.get(0).findViewById(R.id.device_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Echo 11", DeviceSim.text(listed.get(1), R.id.device_name));

        // By the second check the camera was last seen 12 s before and the echo 6 s before, so the
        // list keeps the echo and drops the camera.
        shadowMainLooper().idleFor(Duration.ofSeconds(6));
        echo.advertise();
        shadowMainLooper().idleFor(Duration.ofSeconds(6));

        listed = DeviceSim.listedDevices(main);
        assertEquals(1, listed.size());
        assertEquals("Echo 11", DeviceSim.text(listed.get(0), R.id.device_name));
    }

    @Test
    public void tappingACameraConnectsAndOpensItsControls() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        X80CameraControls controls = DeviceSim.openControls(camera, X80CameraControls.class);

        // Connecting turns on notifications through RX's client config descriptor, and the newest
        // frame the app wrote on port 0 holds command 1.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, camera.rx.getDescriptor(DeviceSim.CLIENT_CONFIG).getValue());
        assertEquals(1, DeviceSim.int32(camera.lastSent(0), 0));
        assertEquals("Requesting access...", DeviceSim.text(controls, R.id.textViewSN));
    }

    @Test
    public void echoAndRemoteFlashOpenTheirOwnControls() {
        // openControls fails if any other screen starts, so these calls alone check the screen
        // chosen for each device name.
        DeviceSim.openControls(new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66"), X80EchoControls.class);
        DeviceSim.openControls(new DeviceSim("X8RF0C11223344", "00:11:22:33:44:88"), X80RMFlashControls.class);
    }

    @Test
    public void aDeviceWithoutTheUartServiceIsDisconnected() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        camera.advertise();

        camera.tapAndConnect(main, false);

        // Without UART the GATT is closed, no screen is started and nothing is written on port 0.
        assertTrue(shadowOf(camera.gatt).isClosed());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(camera.sent(0).isEmpty());
    }
}

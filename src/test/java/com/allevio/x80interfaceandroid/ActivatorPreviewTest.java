/*
 * Robolectric tests of the Echo activator preview, opened from a registered Echo's controls
 * screen. Duration buttons are driven with real press-and-hold touch events, and the activation is
 * armed by a checkbox and sent on port 64. The tests check that closing the screen by activating,
 * by a device reply, by Exit or by Back sends exactly one more port-16 frame each time. A running
 * activator is instead deactivated straight away after a confirmation dialog.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivatorPreviewTest {

    /** Opens the registered Echo's controls with these power flags (0x20 present, 0x40 running). */
    static X80EchoControls openControls(DeviceSim echo, int powerFlags) {
        // Mode 2 and node 11, with main and aux levels of 80 and 50, built by
        // ControlsScreensTest.echo.
        return ControlsScreensTest.defined(echo, X80EchoControls.class, ControlsScreensTest.echo(2, 11, powerFlags, 80, 50));
    }

    static X80ActivatorPreview openActivator(DeviceSim echo, Activity controls) {
        // Idling after the click lets the controls screen start the preview before openStarted
        // builds it.
        controls.findViewById(R.id.control_buttonOpenActivatePreview).performClick();
        shadowMainLooper().idle();
        return echo.openStarted(controls, X80ActivatorPreview.class);
    }

    /** Presses the button, holds it this long, and lets go; then waits a second. */
    static void hold(Activity screen, int button, long millis) {
        View v = screen.findViewById(button);
        // Both events share the down time t, and the up event is stamped t plus millis. The looper
        // runs for millis in between, so repeat timers fire while the button is held.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    static String duration(Activity screen) {
        return DeviceSim.text(screen, R.id.textViewActivationDuration);
    }

    @Test
    public void activateSendsTheChosenDurationAndTheDevicesFourCloses() {
        DeviceSim echo = new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66");
        X80EchoControls controls = openControls(echo, 0x20);
        X80ActivatorPreview activator = openActivator(echo, controls);

        // One tap down reads 0.0 with a trailing space in the text. One tap up adds 0.1. A 250 ms
        // hold then reaches 0.4.
        hold(activator, R.id.imageButtonDecrementDuration, 0);
        assertEquals("Duration: 0.0 sec ", duration(activator));
        hold(activator, R.id.imageButtonIncrementDuration, 0);
        assertEquals("Duration: 0.1 sec", duration(activator));
        hold(activator, R.id.imageButtonIncrementDuration, 250);
        assertEquals("Duration: 0.4 sec", duration(activator));

        View activate = activator.findViewById(R.id.buttonActivateNow);
        // Activate stays disabled until the enable checkbox is clicked.
        assertFalse(activate.isEnabled());
        activator.findViewById(R.id.checkBoxAcivateNowEnable).performClick();
        assertTrue(activate.isEnabled());
        // The port-16 count is taken first, so the assertion checks for exactly one more send.
        int stops = echo.sent(16).size();
        activate.performClick();
        // A 0.4 s duration goes out as 400 in the int at offset 4 of the port-64 frame.
        assertEquals(400, DeviceSim.int32(echo.lastSent(64), 4));
        assertEquals(stops + 1, echo.sent(16).size());
        assertTrue(activator.isFinishing());

        activator = openActivator(echo, controls);
        // An 8-byte port-64 frame from the device with 4 in its first int also closes the screen
        // and sends one more stop.
        echo.send(64, DeviceSim.ints(8, 4));
        assertTrue(activator.isFinishing());
        assertEquals(stops + 2, echo.sent(16).size());
    }

    // Past 10 s the screen reads infinite; the activation then carries 0xFFFF, not 10 s.
    @Test
    public void holdingPastTenSecondsSendsInfiniteAndExitOrBackSendsOnlyTheStop() {
        DeviceSim echo = new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66");
        X80EchoControls controls = openControls(echo, 0x20);
        X80ActivatorPreview activator = openActivator(echo, controls);

        // A 13 s hold takes the counter past 10 s. The misspelt text is what the screen shows, and
        // it must match exactly.
        hold(activator, R.id.imageButtonIncrementDuration, 13000);
        assertEquals("Duration: Inifinte", duration(activator));
        activator.findViewById(R.id.checkBoxAcivateNowEnable).performClick();
        activator.findViewById(R.id.buttonActivateNow).performClick();
        assertEquals(0xFFFF, DeviceSim.int32(echo.lastSent(64), 4));

        activator = openActivator(echo, controls);
        int stops = echo.sent(16).size();
        activator.findViewById(R.id.buttonExitActivator).performClick();
        assertEquals(stops + 1, echo.sent(16).size());
        // Exit sends only the stop: port 64 still holds just the one activation sent earlier.
        assertEquals(1, echo.sent(64).size());
        assertTrue(activator.isFinishing());

        activator = openActivator(echo, controls);
        activator.onBackPressed();
        assertEquals(stops + 2, echo.sent(16).size());
        assertTrue(activator.isFinishing());
    }

    @Test
    public void aRunningActivatorIsDeactivatedAtOnce() {
        DeviceSim echo = new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66");
        // Flags 0x60 add the running bit, so the controls button reads Deactivate instead of
        // opening the duration picker.
        X80EchoControls controls = openControls(echo, 0x60);
        assertEquals("Deactivate", DeviceSim.text(controls, R.id.control_buttonOpenActivatePreview));

        controls.findViewById(R.id.control_buttonOpenActivatePreview).performClick();
        // After the confirmation, the started preview sends a duration of 0 on port 64 and
        // finishes without any user input.
        ControlsScreensTest.clickOk();
        X80ActivatorPreview activator = echo.openStarted(controls, X80ActivatorPreview.class);

        assertEquals(0, DeviceSim.int32(echo.lastSent(64), 4));
        assertTrue(activator.isFinishing());
    }
}

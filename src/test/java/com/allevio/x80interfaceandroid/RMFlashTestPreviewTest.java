/*
 * Drives the remote flash's self-test screen through a simulated device. The controls screen opens
 * the preview, a click on run sends a request on port 15, and messages coming back on port 15 move
 * the screen from its running layout to a pass/fail label and a results text. The last step
 * recreates the screen to check that only the new instance takes later results.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RMFlashTestPreviewTest {

    /** A self-test message on port 15: 16-bit command at 8, flags at 10, then four 16-bit readings. */
    static byte[] message(int cmd, int flags, int battVolt, int battCurr, int xlbVolt, int xlbCurr) {
        // Each field is written as a little-endian 16-bit value from byte 8 upward: cmd at 8,
        // flags at 10, the four readings at 12 to 18. For example, 12045 (0x2F0D) gives p[12] =
        // 0x0D and p[13] = 0x2F, and bits above 16 are dropped.
        int[] fields = {cmd, flags, battVolt, battCurr, xlbVolt, xlbCurr};
        byte[] p = new byte[20];
        for (int i = 0; i < fields.length; i++) {
            p[8 + 2 * i] = (byte) fields[i];
            p[9 + 2 * i] = (byte) (fields[i] >> 8);
        }
        return p;
    }

    @Test
    public void selfTestRunsAndShowsAFailedString() {
        DeviceSim flash = new DeviceSim("X8RF0C11223344", "00:11:22:33:44:88");
        X80RMFlashControls controls = ControlsScreensTest.defined(flash, X80RMFlashControls.class, ControlsScreensTest.flash(2, 12, 50, 100));
        controls.findViewById(R.id.control_buttonOpenFlashTestPreview).performClick();
        // Runs the work the click posted to the main looper, so that the preview screen has been
        // started before its controller is fetched.
        shadowMainLooper().idle();
        ActivityController<X80RMFlashTestPreview> screen = flash.startedController(controls, X80RMFlashTestPreview.class);
        X80RMFlashTestPreview test = screen.get();

        test.findViewById(R.id.buttonRunSelfTest).performClick();
        // The run request is 20 bytes long, with command 1 at byte 8 and 5000 as a 32-bit value at
        // byte 4.
        byte[] run = flash.lastSent(15);
        assertEquals(20, run.length);
        assertEquals(1, run[8]);
        assertEquals(5000, DeviceSim.int32(run, 4));

        // Message 3 leaves the running layout on screen; only message 4 below ends it.
        flash.send(15, message(3, 0, 0, 0, 0, 0));
        assertTrue(test.findViewById(R.id.searchingRunningTestLayout).isShown());

        // Flags 0x4 make the result read Failed. The readings are shown divided by 1000 with three
        // decimals (12045 becomes 12.045V, 1500 becomes 1.500A), and zero external readings read
        // Not Connected.
        flash.send(15, message(4, 0x4, 12045, 1500, 0, 0));
        assertFalse(test.findViewById(R.id.searchingRunningTestLayout).isShown());
        assertEquals("Failed", DeviceSim.text(test, R.id.textViewPassFail));
        assertTrue(DeviceSim.text(test, R.id.textViewLastTestDate).startsWith("Last test: "));

        test.findViewById(R.id.buttonCheckTestResults).performClick();
        String results = DeviceSim.text(test, R.id.textViewTestResults);
        assertTrue(results, results.contains("\nTest Results: Failed\n"));
        assertTrue(results, results.contains("\nBattery Box Voltage: 12.045V\nBattery Box Current: 1.500A\n"));
        assertTrue(results, results.endsWith("\nExternal Battery Voltage: Not Connected\nExternal Battery Current: Not Connected"));

        // Turned, the screen is made anew, and the old one no longer takes the results.
        screen.recreate();
        // Flags 0 now give Passed on the recreated screen, while the first instance still shows
        // Failed from before.
        flash.send(15, message(4, 0, 12045, 1500, 0, 0));
        assertEquals("Passed", DeviceSim.text(screen.get(), R.id.textViewPassFail));
        assertEquals("Failed", DeviceSim.text(test, R.id.textViewPassFail));
    }
}

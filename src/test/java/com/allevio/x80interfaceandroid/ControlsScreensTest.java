/*
 * Robolectric tests of the camera, Echo and remote flash controls screens, each driven through a
 * DeviceSim. They cover the access-code exchange on port 0 with an MD5 answer, and closing when no
 * exchange happens within 3 s. They check how port-17 definition frames fill the header, battery
 * images and panels for each hardware and registration mode. They also cover the unregister button
 * revealed by a swipe, and finishing on Back or on a device disconnect. The frame builders,
 * defined and clickOk are reused by the preview tests.
 */
package com.allevio.x80interfaceandroid;

import static com.allevio.x80interfaceandroid.DeviceSim.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControlsScreensTest {
    /** Four ASCII characters of a serial number as one little-endian value. */
    static int sn(String s, int from) {
        // Each character fills one byte, the first in the lowest. For example, "1234" gives
        // 0x34333231, which lands back in order when written little-endian.
        return s.charAt(from) | s.charAt(from + 1) << 8 | s.charAt(from + 2) << 16 | s.charAt(from + 3) << 24;
    }

    /** Camera definition (40 bytes): version v.1.2.5, battery, mode at 30, node at 31. */
    static byte[] camera(int mode, int node, int battery) {
        // The ints land at 4-byte steps: SN halves at 4 and 8, version at 12, battery at 16, zeros
        // up to 31, the int at 32 and radio at 36. Mode and node then overwrite bytes 30 and 31.
        byte[] f = DeviceSim.ints(40, 0x80, sn("12345678", 0), sn("12345678", 4), 0x01020005, battery, 0, 0, 0, 0x0003_0007, 0x2305);
        f[30] = (byte) mode;
        f[31] = (byte) node;
        return f;
    }

    /** Echo definition (48 bytes): main and aux level and millivolts, power flags, mode at 40, node at 41. */
    static byte[] echo(int mode, int node, int flags, int main, int aux) {
        // Ints run from 0 to 47: main at 16 and 20, aux at 24 and 28, flags at 32, the int at 40
        // and radio at 44. Mode and node overwrite bytes 40 and 41, which leaves the 9 at byte 42.
        byte[] f = DeviceSim.ints(48, 0x44, sn("87654321", 0), sn("87654321", 4), 0x01020005, main, 12600, aux, 7500, flags, 0, 0x0009_0000, 0x2305);
        f[40] = (byte) mode;
        f[41] = (byte) node;
        return f;
    }

    /** Remote flash definition (52 bytes): main and XLB level, mode at 44, node at 48. */
    static byte[] flash(int mode, int node, int main, int xlb) {
        // Eleven ints fill bytes 0 to 43: main at 16, XLB at 24, radio at 40. Mode and node sit in
        // the zero tail at 44 and 48.
        byte[] f = DeviceSim.ints(52, 82, sn("11223344", 0), sn("11223344", 4), 0x01020005, main, 12600, xlb, 12000, 0, 0, 0x1005);
        f[44] = (byte) mode;
        f[48] = (byte) node;
        return f;
    }

    /**
     * The last eight characters of each advertised name match the SN placed in that device's
     * frame.
     */
    static final String CAMERA = "X8CM0A12345678", ECHO = "X8EA0B87654321", FLASH = "X8RF0C11223344";

    /** Opens the screen, is granted access and sends the definition frame. */
    static <T extends Activity> T defined(DeviceSim sim, Class<T> screen, byte[] definition) {
        // Access is granted before the definition frame arrives on port 17.
        T controls = DeviceSim.openControls(sim, screen);
        sim.grantAccess();
        sim.send(17, definition);
        return controls;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static int image(Activity a, int id) {
        // Compares the resource id the drawable came from, so the tests check which image was
        // chosen, not its pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click run before the caller asserts.
        shadowMainLooper().idle();
        return dialog;
    }

    /** The device asks for the code with its key; the user types it and presses OK. */
    static byte[] enterCode(DeviceSim sim, byte[] key, String code) {
        // A 20-byte request with 2 in the first int and the 8-byte key at offset 4.
        byte[] ask = new byte[20];
        ask[0] = 2;
        System.arraycopy(key, 0, ask, 4, 8);
        sim.send(0, ask);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Access Code:", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(code);
        clickOk();
        // Returns the app's reply, which is the last frame it sent on port 0.
        return sim.lastSent(0);
    }

    /** The digest as the code documents it: 8 prefix bytes as the code has them, the key, the first 4 code bytes. */
    static byte[] digest(byte[] key, String code) throws Exception {
        // The 20-byte block has the key at 8 and the code bytes at 16.
        byte[] block = new byte[20];
        System.arraycopy(key, 0, block, 8, 8);
        byte[] c = code.getBytes(StandardCharsets.US_ASCII);
        // At most four code bytes are used, so "123456" hashes as "1234", and "12" leaves the last
        // two bytes zero.
        System.arraycopy(c, 0, block, 16, Math.min(4, c.length));
        return MessageDigest.getInstance("MD5").digest(block);
    }

    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    public void theCameraTakesTheCodeAndAsksForItsDefinitionOnceGranted() throws Exception {
        DeviceSim camera = new DeviceSim(CAMERA, "00:11:22:33:44:55");
        DeviceSim.openControls(camera, X80CameraControls.class);

        // The answer has type 4 in its first int and the 16-byte digest at offset 4.
        byte[] answer = enterCode(camera, KEY, "123456");
        assertEquals(4, DeviceSim.int32(answer, 0));
        assertArrayEquals(digest(KEY, "1234"), Arrays.copyOfRange(answer, 4, 20));
        // Five seconds pass, beyond the 3 s limit of the no-answer test, yet the camera stays
        // connected once a code has been answered.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(camera.gatt).isConnected());

        camera.grantAccess();
        // Once granted, the camera screen sends a 4-byte zero frame on port 16 and an 8-byte zero
        // frame on port 37.
        assertArrayEquals(new byte[4], camera.lastSent(16));
        assertArrayEquals(new byte[8], camera.lastSent(37));
    }

    @Test
    public void aWrongCodeOnTheEchoIsTypedHiddenDeniedAndOkCloses() throws Exception {
        DeviceSim echo = new DeviceSim(ECHO, "00:11:22:33:44:66");
        X80EchoControls controls = DeviceSim.openControls(echo, X80EchoControls.class);

        byte[] answer = enterCode(echo, KEY, "12");
        EditText code = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The code field masks what is typed.
        assertTrue(code.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertArrayEquals(digest(KEY, "12"), Arrays.copyOfRange(answer, 4, 20));
        // A reply of type 3 shows the denial dialog; its OK closes the GATT and finishes the
        // screen.
        echo.send(0, DeviceSim.ints(20, 3));
        assertEquals("Access denied!", shadowOf(clickOk()).getTitle().toString());

        assertTrue(shadowOf(echo.gatt).isClosed());
        assertTrue(controls.isFinishing());
    }

    @Test
    public void noAnswerIn3sClosesTheRemoteFlash() {
        DeviceSim flash = new DeviceSim(FLASH, "00:11:22:33:44:88");
        X80RMFlashControls controls = DeviceSim.openControls(flash, X80RMFlashControls.class);

        // With no exchange at all, the device is still connected at 2.9 s and disconnected at 3.0
        // s.
        shadowMainLooper().idleFor(Duration.ofMillis(2900));
        assertTrue(shadowOf(flash.gatt).isConnected());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(flash.gatt).isConnected());
        assertTrue(controls.isFinishing());
    }

    static final int[] CAMERA_PANELS = {R.id.textViewTextLabel1, R.id.control_buttonOpenPreview, R.id.textViewFirmwareVer,
            R.id.textViewPicsOnCamera, R.id.controls_textViewFileTransferState, R.id.controlsRoute_textViewRouteTo,
            R.id.controlsRouteOK_textView, R.id.signalcontrols_buttonCheck};

    @Test
    public void aRegisteredCameraShowsItsHeaderAndPanels() {
        DeviceSim camera = new DeviceSim(CAMERA, "00:11:22:33:44:55");
        X80CameraControls c = defined(camera, X80CameraControls.class, camera(2, 10, 50));

        assertEquals("Camera 10", text(c, R.id.textViewName));
        assertEquals("Registered", text(c, R.id.textViewStatus));
        assertEquals("SN: 12345678", text(c, R.id.textViewSN));
        assertEquals("50%", text(c, R.id.textViewBatteryMain));
        // A 50% level maps to the middle 12 V image.
        assertEquals(R.drawable.batt_12v_10, image(c, R.id.imageBatteryMain));
        assertEquals(R.drawable.x80bt, image(c, R.id.controls_imageDevice));
        for (int id : CAMERA_PANELS)
            assertTrue(shown(c, id));
        assertFalse(shown(c, R.id.controlWaitingReg_textMessage));
    }

    @Test
    public void aRegisteredEchoShowsBothBatteriesAndItsActivator() {
        DeviceSim echo = new DeviceSim(ECHO, "00:11:22:33:44:66");
        // Flags 0x30 include 0x10 but not 0x08. So the aux level is shown, while the main battery
        // reads "- -" with the faded image.
        X80EchoControls c = defined(echo, X80EchoControls.class, echo(2, 11, 0x30, 80, 50));

        assertEquals("Echo 11", text(c, R.id.textViewName));
        assertEquals("Registered", text(c, R.id.textViewStatus));
        assertEquals("SN: 87654321", text(c, R.id.textViewSN));
        assertEquals(R.drawable.msensor, image(c, R.id.controls_imageDevice));
        assertEquals("- -", text(c, R.id.textViewBatteryMain));
        assertEquals(R.drawable.batt_12v_faded_bw, image(c, R.id.imageBatteryMain));
        assertEquals("50%", text(c, R.id.textViewBatteryAux));
        assertEquals(R.drawable.battery_aa_14, image(c, R.id.imageBatteryAux));
        for (int id : new int[] {R.id.textViewMainBattVoltage, R.id.textViewAuxBattVoltage, R.id.textViewActivateOutput,
                R.id.textViewTextLabel1, R.id.signalcontrols_buttonCheck})
            assertTrue(shown(c, id));
        assertFalse(shown(c, R.id.controlWaitingReg_textMessage));
    }

    @Test
    public void anUnregisteredRemoteFlashShowsOnlyFirmwareAndWaitingUntilRegistered() {
        DeviceSim flash = new DeviceSim(FLASH, "00:11:22:33:44:88");
        // Mode 1 is unregistered: the name carries no node number, the waiting message is shown
        // and the registered-only panels stay hidden.
        X80RMFlashControls c = defined(flash, X80RMFlashControls.class, flash(1, 12, 50, 100));

        assertEquals("Remote Flash", text(c, R.id.textViewName));
        assertEquals("Not registered", text(c, R.id.textViewStatus));
        assertEquals("SN: 11223344", text(c, R.id.textViewSN));
        assertEquals(R.drawable.x80_remote_flash, image(c, R.id.controls_imageDevice));
        assertEquals("50%", text(c, R.id.textViewBatteryMain));
        assertEquals(R.drawable.gpack12_10, image(c, R.id.imageBatteryMain));
        assertEquals("100%", text(c, R.id.textViewBatteryMXLB));
        assertEquals(R.drawable.batt_12v_19, image(c, R.id.imageBatteryXLB));
        assertTrue(shown(c, R.id.textViewFirmwareVer));
        assertTrue(shown(c, R.id.controlWaitingReg_textMessage));
        for (int id : new int[] {R.id.textViewTextLabel1, R.id.control_buttonManTrigger, R.id.control_buttonOpenFlashTestPreview,
                R.id.controlsRoute_textViewRouteTo, R.id.signalcontrols_buttonCheck})
            assertFalse(shown(c, id));

        // A second frame with mode 2 updates the same screen in place.
        flash.send(17, flash(2, 12, 50, 100));
        assertEquals("Remote Flash 12", text(c, R.id.textViewName));
        assertEquals("Registered", text(c, R.id.textViewStatus));
        assertTrue(shown(c, R.id.control_buttonManTrigger));
        assertTrue(shown(c, R.id.control_buttonOpenFlashTestPreview));
        assertFalse(shown(c, R.id.controlWaitingReg_textMessage));
    }

    @Test
    public void aDefinitionFrameTooShortToParseChangesNothing() {
        DeviceSim camera = new DeviceSim(CAMERA, "00:11:22:33:44:55");
        // The frame is 39 bytes, one short of the camera's 40. The placeholders stay and nothing
        // is sent on port 29.
        X80CameraControls c = defined(camera, X80CameraControls.class, Arrays.copyOf(camera(2, 10, 50), 39));

        assertEquals("X80 Device", text(c, R.id.textViewName));
        assertEquals("Requesting access...", text(c, R.id.textViewSN));
        assertFalse(shown(c, R.id.controls_imageDevice));
        assertFalse(shown(c, R.id.textViewFirmwareVer));
        assertTrue(camera.sent(29).isEmpty());
    }

    static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // Starting at 90% of the width leaves room for a leftward drag.
        float x = v.getWidth() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 5, 0));
    }

    @Test
    public void aLeftSwipeShowsUnregisterFor4sAndOkSendsPort34() {
        DeviceSim echo = new DeviceSim(ECHO, "00:11:22:33:44:66");
        X80EchoControls c = defined(echo, X80EchoControls.class, echo(2, 11, 0x38, 80, 50));
        View names = c.findViewById(R.id.frameLayouNames);
        int width = names.getWidth();
        assertTrue(width > 0);

        // A drag of 40% of the width does not reveal the button; 60% does, and it hides again
        // after 4 s.
        swipe(names, -0.4f * width);
        assertFalse(shown(c, R.id.buttonUnregister));
        swipe(names, -0.6f * width);
        shadowMainLooper().idleFor(Duration.ofMillis(3900));
        assertTrue(shown(c, R.id.buttonUnregister));
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertFalse(shown(c, R.id.buttonUnregister));

        // The button hides again, so a new swipe is needed before tapping it. Confirming sends one
        // empty frame on port 34.
        swipe(names, -0.6f * width);
        c.findViewById(R.id.buttonUnregister).performClick();
        assertEquals("Are you sure you want to unregister this echo?", shadowOf(clickOk()).getMessage().toString());
        assertEquals(1, echo.sent(34).size());
        assertEquals(0, echo.lastSent(34).length);
    }

    @Test
    public void backDisconnectsAndTheDisconnectClosesTheCamera() {
        DeviceSim camera = new DeviceSim(CAMERA, "00:11:22:33:44:55");
        X80CameraControls c = defined(camera, X80CameraControls.class, camera(2, 10, 50));

        // Back disconnects and closes the GATT before the screen finishes.
        c.findViewById(R.id.buttonBack).performClick();
        shadowMainLooper().idle();

        assertFalse(shadowOf(camera.gatt).isConnected());
        assertTrue(shadowOf(camera.gatt).isClosed());
        assertTrue(c.isFinishing());
    }

    @Test
    public void aDisconnectByTheDeviceClosesTheEcho() {
        DeviceSim echo = new DeviceSim(ECHO, "00:11:22:33:44:66");
        X80EchoControls c = defined(echo, X80EchoControls.class, echo(2, 11, 0x38, 80, 50));

        // A disconnect reported by the device also finishes the screen.
        shadowOf(echo.gatt).notifyDisconnection(echo.device.getAddress());
        shadowMainLooper().idle();

        assertTrue(c.isFinishing());
    }
}

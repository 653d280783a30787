/*
 * Robolectric tests of the camera preview screen. The preview is opened by a port-26 request and
 * the camera's reply. A PNG arrives on port 25 in checksummed chunks, each acknowledged on port
 * 24, and is decoded into the image view. PIR sensitivity is read on port 38 and a user change is
 * sent, delayed, on port 39. Exit asks the camera to leave on port 26, and the screen finishes
 * only when the camera answers.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** Opens the preview as a user does: the registered camera's preview button, then the camera's 2. */
    static X80CameraPreview openPreview(DeviceSim camera) {
        X80CameraControls controls = ControlsScreensTest.defined(camera, X80CameraControls.class, ControlsScreensTest.camera(2, 10, 50));
        controls.findViewById(R.id.control_buttonOpenPreview).performClick();
        // The preview button sends 1 on port 26; the screen opens only after the camera replies
        // with 2.
        assertEquals(1, DeviceSim.int32(camera.lastSent(26), 0));
        camera.send(26, DeviceSim.ints(4, 2));
        return camera.openStarted(controls, X80CameraPreview.class);
    }

    /** A data frame (4) for receive id 1: offset, size, checksum byte at 16, data from 17. */
    static byte[] data(byte[] image, int offset, int size, boolean goodSum) {
        // The header is four ints (type 4, receive id 1, offset, size); byte 16 is then
        // overwritten by the checksum, and data starts at 17.
        byte[] p = DeviceSim.ints(17 + size, 4, 1, offset, size);
        // The sum starts at 0xFF and subtracts each data byte modulo 256. For example, bytes 0x10
        // and 0x20 give 0xCF; a bad sum is that value plus one.
        byte sum = (byte) 0xFF;
        for (int i = 0; i < size; i++) {
            p[17 + i] = image[offset + i];
            sum -= image[offset + i];
        }
        p[16] = goodSum ? sum : (byte) (sum + 1);
        return p;
    }

    @Test
    public void previewShowsThePictureAndSendsTheSensitivityAndExits() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        X80CameraPreview preview = openPreview(camera);
        assertEquals(1, DeviceSim.int32(camera.lastSent(38), 0));

        // A real 6 by 4 PNG, so the decoded picture can be checked against known dimensions.
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        int half = image.length / 2;

        // Announcement type 1 for transfer id 9 with the total length. The app accepts with a
        // 16-byte frame holding 10, 9, 1 and the length.
        camera.send(25, DeviceSim.ints(12, 1, 9, image.length));
        byte[] accept = camera.lastSent(24);
        assertEquals(Arrays.toString(DeviceSim.ints(16, 10, 9, 1, image.length)), Arrays.toString(accept));

        // A chunk with a bad checksum gets no acknowledgement: port 24 still holds only the
        // accept.
        camera.send(25, data(image, 0, half, false));
        assertEquals(1, camera.sent(24).size());
        camera.send(25, data(image, 0, half, true));
        byte[] ack = camera.lastSent(24);
        // The acknowledgement has type 5, the chunk's offset at byte 8 and its size at byte 12.
        assertEquals(5, DeviceSim.int32(ack, 0));
        assertEquals(0, DeviceSim.int32(ack, 8));
        assertEquals(half, DeviceSim.int32(ack, 12));
        camera.send(25, data(image, half, image.length - half, true));
        assertEquals(half, DeviceSim.int32(camera.lastSent(24), 8));

        // Type 6 ends the transfer. The app answers with 8, shows the decoded picture and hides
        // the progress bar.
        camera.send(25, DeviceSim.ints(12, 6, 9, image.length));
        assertEquals(8, DeviceSim.int32(camera.lastSent(24), 0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageView_preview)).getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(4, shown.getHeight());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.preview_progressBar).getVisibility());

        // Bytes 4 to 6 are 1, 100 and 47; byte 6 is shown as the percentage, and the change panel
        // becomes visible.
        byte[] sensor = DeviceSim.ints(8, 1);
        sensor[4] = 1;
        sensor[5] = 100;
        sensor[6] = 47;
        camera.send(38, sensor);
        assertEquals("47%", DeviceSim.text(preview, R.id.TextViewPIRSensitivity));
        assertTrue(preview.findViewById(R.id.SensChangeLayout).isShown());

        SeekBar seekBar = preview.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener user = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calling the captured listener around setProgress makes the change count as a user drag.
        user.onStartTrackingTouch(seekBar);
        seekBar.setProgress(73);
        user.onStopTrackingTouch(seekBar);
        // Nothing is sent at 1.9 s after release, and a send has happened by 2.1 s. A progress of
        // 73 goes out as 70 at byte 8.
        shadowMainLooper().idleFor(Duration.ofMillis(1900));
        assertTrue(camera.sent(39).isEmpty());
        shadowMainLooper().idleFor(Duration.ofMillis(200));
        byte[] change = camera.lastSent(39);
        assertEquals(1, change[4]);
        assertEquals(70, change[8]);

        preview.findViewById(R.id.buttonCameraPreview_Trigger).performClick();
        assertEquals(5, DeviceSim.int32(camera.lastSent(26), 0));

        // With a changed sensitivity, Exit asks for confirmation. OK resends 70 on port 39, then
        // sends 3 on port 26, and the screen stays open until the camera answers.
        preview.findViewById(R.id.buttonExitCameraPreview).performClick();
        ControlsScreensTest.clickOk();
        assertEquals(2, camera.sent(39).size());
        assertEquals(70, camera.lastSent(39)[8]);
        assertEquals(3, DeviceSim.int32(camera.lastSent(26), 0));
        assertFalse(preview.isFinishing());

        camera.send(26, DeviceSim.ints(4, 4));
        assertTrue(preview.isFinishing());
    }

    // The sensitivity stays unknown until the camera answers on port 38; Exit must still work.
    @Test
    public void exitBeforeTheSensorAnswersAsksTheCameraToLeave() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        X80CameraPreview preview = openPreview(camera);

        // No dialog is confirmed here: without a known sensitivity, Exit sends 3 on port 26
        // directly.
        preview.findViewById(R.id.buttonExitCameraPreview).performClick();

        assertEquals(3, DeviceSim.int32(camera.lastSent(26), 0));
        camera.send(26, DeviceSim.ints(4, 4));
        assertTrue(preview.isFinishing());
    }
}

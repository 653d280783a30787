package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** BLEX80Com's framing, seen through the camera screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /** What BLEX80Com hands on for this port from now on. */
    static List<byte[]> listen(int port) {
        List<byte[]> got = new CopyOnWriteArrayList<>();
        BLEX80Com.getInstance().RegisterPacketObserver(port, (type, data) -> got.add(data));
        return got;
    }

    @Test
    public void outgoingFramesCarryTheirChecksumAndGoOutIn20BytePiecesInOrder() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        DeviceSim.openControls(camera, X80CameraControls.class);

        // The access request: command 1 in 20 bytes, 24 framed; 0x14 + 0x00 + 0x01 + 0xEA = 0xFF.
        assertEquals(2, camera.writes.size());
        byte[] head = new byte[20];
        head[0] = 0x7F;
        head[1] = 20;
        head[3] = 1;
        assertArrayEquals(head, camera.writes.get(0));
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 0xEA}, camera.writes.get(1));

        // A registered camera asks for its labels on port 29 with no payload: 0x1D + 0xE2 = 0xFF.
        camera.grantAccess();
        camera.send(17, ControlsScreensTest.camera(2, 5, 50));
        assertTrue(camera.writes.stream().anyMatch(w -> Arrays.equals(w, new byte[] {0x7F, 0, 29, (byte) 0xE2})));
    }

    @Test
    public void aFrameIsDeliveredOnceWholeAndAnEmptyOneNotAtAll() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        X80CameraControls controls = DeviceSim.openControls(camera, X80CameraControls.class);
        List<byte[]> got = listen(17);

        camera.send(17, new byte[0], 20);
        assertTrue(got.isEmpty());

        byte[] definition = ControlsScreensTest.camera(2, 5, 50);
        camera.send(17, definition, 7);
        assertEquals(1, got.size());
        assertArrayEquals(definition, got.get(0));
        assertEquals("Camera 5", DeviceSim.text(controls, R.id.textViewName));
        assertEquals("Registered", DeviceSim.text(controls, R.id.textViewStatus));
    }

    @Test
    public void anObserverCanLeaveInsideItsOwnCallbackAndLaterFramesStillArrive() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        DeviceSim.openControls(camera, X80CameraControls.class);
        List<byte[]> got = listen(17);
        X80BLEComObserver[] once = new X80BLEComObserver[1];
        once[0] = (type, data) -> BLEX80Com.getInstance().RemovePacketObserver(type, once[0]);
        BLEX80Com.getInstance().RegisterPacketObserver(17, once[0]);

        camera.send(17, ControlsScreensTest.camera(2, 5, 50));
        camera.send(17, ControlsScreensTest.camera(2, 6, 50));
        assertEquals(2, got.size());
    }

    @Test
    public void badBytesAreSkippedUpToTheNextStartByte() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        DeviceSim.openControls(camera, X80CameraControls.class);
        List<byte[]> got = listen(17);

        byte[] corrupt = DeviceSim.frame(17, ControlsScreensTest.camera(2, 9, 50));
        corrupt[corrupt.length - 1] ^= 1;
        byte[] good = DeviceSim.frame(17, ControlsScreensTest.camera(2, 6, 50));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A whole frame with a wrong checksum and no other start byte; a frame cut short after 8
        // bytes, whose length swallows the start of the good frame that follows it.
        stream.write(corrupt, 0, corrupt.length);
        stream.write(good, 0, 8);
        stream.write(good, 0, good.length);
        camera.sendBytes(stream.toByteArray(), 20);

        assertEquals(1, got.size());
        assertArrayEquals(ControlsScreensTest.camera(2, 6, 50), got.get(0));
    }
}

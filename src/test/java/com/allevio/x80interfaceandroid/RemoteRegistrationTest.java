/*
 * Checks the remote-registration exchange with simulated devices. Notices on port 36 change the
 * waiting message and the join button on the controls screen, and the app's answers are read back
 * from what the device was sent on ports 36 and 37. One test follows a camera from finding a
 * network through asking to join it to being added. The other checks that the echo and remote
 * flash screens show a found network and answer it exactly once.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RemoteRegistrationTest {

    /** A remote-registration notice on port 36: type, network ID and, from byte 8, its name. */
    static byte[] notice(int type, int id, String name) {
        // The name is encoded as US-ASCII, so a character outside ASCII becomes '?'. "Barn" gives
        // a 12-byte notice, and an empty name gives exactly the 8 header bytes.
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] p = DeviceSim.ints(8 + n.length, type, id);
        System.arraycopy(n, 0, p, 8, n.length);
        return p;
    }

    static String waiting(Activity screen) {
        return DeviceSim.text(screen, R.id.controlWaitingReg_textMessage);
    }

    @Test
    public void anUnregisteredCameraJoinsAFoundNetwork() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        // This definition leaves the screen waiting for networks, with the waiting message
        // showing.
        X80CameraControls controls = ControlsScreensTest.defined(camera, X80CameraControls.class, ControlsScreensTest.camera(1, 10, 50));
        assertEquals("Waiting for networks...", waiting(controls));
        assertTrue(controls.findViewById(R.id.controlWaitingReg_textMessage).isShown());

        // Type 1 announces network 7 named Barn. The screen shows the name and a join button, and
        // the app acknowledges on port 36 with type 2 and the same network ID.
        camera.send(36, notice(1, 7, "Barn"));
        View join = controls.findViewById(R.id.controlRemReg_buttonJoin);
        assertTrue(join.isShown());
        assertEquals("Barn", DeviceSim.text(controls, R.id.controlRemReg_textMessage));
        byte[] ack = camera.lastSent(36);
        assertEquals(2, DeviceSim.int32(ack, 0));
        assertEquals(7, DeviceSim.int32(ack, 4));

        // Join asks for confirmation first. After OK, the request goes out on port 37 as 17
        // followed by the network ID.
        join.performClick();
        ControlsScreensTest.clickOk();
        byte[] request = camera.lastSent(37);
        assertEquals(17, DeviceSim.int32(request, 0));
        assertEquals(7, DeviceSim.int32(request, 4));

        // Type 19 for network 7 switches the message to adding and removes the join button. While
        // adding, a new type-1 notice for network 8 does not bring the button back.
        camera.send(36, notice(19, 7, ""));
        assertEquals("Adding to network...", waiting(controls));
        assertNull(controls.findViewById(R.id.controlRemReg_buttonJoin));
        camera.send(36, notice(1, 8, "Shed"));
        assertNull(controls.findViewById(R.id.controlRemReg_buttonJoin));

        // Type 20 returns to waiting, so a found network can show its button again. Type 3 for
        // that network then removes it, and the app's last port-36 message is type 4.
        camera.send(36, notice(20, 7, ""));
        assertEquals("Waiting for networks...", waiting(controls));
        camera.send(36, notice(1, 7, "Barn"));
        camera.send(36, notice(3, 7, ""));
        assertNull(controls.findViewById(R.id.controlRemReg_buttonJoin));
        assertEquals(4, DeviceSim.int32(camera.lastSent(36), 0));

        // Type 21 ends the exchange with the added message.
        camera.send(36, notice(21, 7, ""));
        assertEquals("Network added", waiting(controls));
    }

    @Test
    public void theEchoAndTheRemoteFlashAnswerAFoundNetworkOnce() {
        DeviceSim echo = new DeviceSim("X8EA0B87654321", "00:11:22:33:44:66");
        foundNetworkIsShownAndAnsweredOnce(echo, DeviceSim.openControls(echo, X80EchoControls.class));
        DeviceSim flash = new DeviceSim("X8RF0C11223344", "00:11:22:33:44:88");
        foundNetworkIsShownAndAnsweredOnce(flash, DeviceSim.openControls(flash, X80RMFlashControls.class));
    }

    static void foundNetworkIsShownAndAnsweredOnce(DeviceSim sim, Activity controls) {
        sim.grantAccess();

        sim.send(36, notice(1, 9, "Barn"));

        assertEquals("Barn", DeviceSim.text(controls, R.id.controlRemReg_textMessage));
        // One notice gets a single port-36 answer, and that answer is the type-2 acknowledgement.
        assertEquals(1, sim.sent(36).size());
        assertEquals(2, DeviceSim.int32(sim.lastSent(36), 0));
    }
}

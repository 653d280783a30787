/*
 * Drives the reroute screen from a simulated camera's controls screen and checks the command value
 * in each payload the screen writes on port 22. Search replies on port 23 become rows sorted by
 * node number, and the route given on port 21 before opening marks one row as present. A
 * selection, a rotation and the exit button are then each checked against what the screen writes.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceRerouteTest {

    /** A search result (7) on port 23: hardware at 4, RSSI at 8, node at 10. */
    static byte[] result(int node, int rssi) {
        // The RSSI lands in bytes 8 to 11 as a little-endian int, and values up to 255 touch byte
        // 8 only, so writing the node into byte 10 leaves it whole: result(5, 60) has byte 8 = 60
        // and byte 10 = 5.
        byte[] p = DeviceSim.ints(72, 7, 0x80, rssi);
        p[10] = (byte) node;
        return p;
    }

    static int command(DeviceSim sim) {
        // Takes the first 32-bit value of the newest port-22 payload as the command; lastSent
        // fails the test if nothing was written on that port yet.
        return DeviceSim.int32(sim.lastSent(22), 0);
    }

    @Test
    public void searchResultsBecomeOrderedRowsAndSelectSetsTheRoute() {
        DeviceSim camera = new DeviceSim("X8CM0A12345678", "00:11:22:33:44:55");
        X80CameraControls controls = ControlsScreensTest.defined(camera, X80CameraControls.class, ControlsScreensTest.camera(2, 10, 50));
        byte[] route = DeviceSim.ints(22, 2);
        // Byte 4 of the port-21 status is the current route, node 3 here, so the row for Camera 3
        // must be marked present.
        route[4] = 3;
        camera.send(21, route);

        controls.findViewById(R.id.controlRoute_buttonReroute).performClick();
        ActivityController<X80DeviceReroute> screen = camera.startedController(controls, X80DeviceReroute.class);
        X80DeviceReroute reroute = screen.get();
        assertEquals(1, command(camera));

        camera.send(23, DeviceSim.ints(4, 2));
        assertTrue(reroute.findViewById(R.id.searchingRerouteBusyLayout).isShown());
        assertEquals(View.INVISIBLE, reroute.findViewById(R.id.controlReroute_buttonSearch).getVisibility());

        // The results are sent out of node order, yet the rows come back 1, 3, 5; node 3's RSSI is
        // not drawn because it is the current route.
        camera.send(23, result(5, 60));
        camera.send(23, result(1, 90));
        camera.send(23, result(3, 0));

        ViewGroup rows = reroute.findViewById(R.id.layoutControlReroutePanels);
        assertEquals(3, rows.getChildCount());
        assertEquals("Camera 1", DeviceSim.text(rows.getChildAt(0), R.id.rerouterow_textViewName));
        assertEquals("Camera 3", DeviceSim.text(rows.getChildAt(1), R.id.rerouterow_textViewName));
        assertEquals("Camera 5", DeviceSim.text(rows.getChildAt(2), R.id.rerouterow_textViewName));
        View present = rows.getChildAt(1);
        assertEquals(View.VISIBLE, present.findViewById(R.id.rerouterow_textViewPresent).getVisibility());
        assertEquals(View.INVISIBLE, present.findViewById(R.id.rerouterow_buttonSelect).getVisibility());
        assertEquals(View.INVISIBLE, present.findViewById(R.id.rerouterow_imageRSSI).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.rerouterow_buttonSelect).getVisibility());
        assertEquals(R.drawable.xrssi7i, shadowOf(((ImageView) rows.getChildAt(2).findViewById(R.id.rerouterow_imageRSSI)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.xrssi2i, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.rerouterow_imageRSSI)).getDrawable()).getCreatedFromResId());

        // Selecting a row writes command 8 with that row's node, 5, in byte 4 of the newest
        // port-22 payload.
        rows.getChildAt(2).findViewById(R.id.rerouterow_buttonSelect).performClick();
        byte[] set = camera.lastSent(22);
        assertEquals(8, DeviceSim.int32(set, 0));
        assertEquals(5, set[4]);

        // Turned, the screen is made anew, and only the new one answers the complete.
        screen.recreate();
        reroute = screen.get();
        // The old row container belongs to the destroyed activity, so it is fetched again from the
        // recreated one for the later child-count check.
        rows = reroute.findViewById(R.id.layoutControlReroutePanels);
        camera.send(23, DeviceSim.ints(4, 5));
        assertEquals(6, command(camera));
        // Counting over every port-22 payload proves command 6 went out once; a destroyed screen
        // still listening would have answered the completion too.
        assertEquals(1, camera.sent(22).stream().filter(p -> DeviceSim.int32(p, 0) == 6).count());
        assertEquals(View.VISIBLE, reroute.findViewById(R.id.controlReroute_buttonSearch).getVisibility());

        reroute.findViewById(R.id.controlReroute_buttonSearch).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(1, command(camera));
        camera.send(23, DeviceSim.ints(4, 2));
        reroute.findViewById(R.id.controlReroute_Exit).performClick();
        assertEquals(3, command(camera));
        assertTrue(reroute.isFinishing());
    }
}

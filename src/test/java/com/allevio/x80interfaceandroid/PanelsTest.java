/*
 * Checks the panels of the controls screens against a simulated device. Each test opens a camera,
 * echo or remote flash screen through defined with a status payload, sends replies on the device's
 * ports, and reads back texts, images and visibility, or the payloads the screen writes. Requests
 * go out on one port and replies arrive on the next port up, such as 18 and 19 for pictures and
 * transfers or 20 and 21 for the route.
 */
package com.allevio.x80interfaceandroid;

import static com.allevio.x80interfaceandroid.ControlsScreensTest.CAMERA;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.ECHO;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.FLASH;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.clickOk;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.defined;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.image;
import static com.allevio.x80interfaceandroid.ControlsScreensTest.shown;
import static com.allevio.x80interfaceandroid.DeviceSim.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    static X80CameraControls camera(DeviceSim sim) {
        return defined(sim, X80CameraControls.class, ControlsScreensTest.camera(2, 10, 50));
    }

    static DeviceSim cameraSim() {
        return new DeviceSim(CAMERA, "00:11:22:33:44:55");
    }

    /**
     * Returns a zero-filled array of the given size with the ASCII bytes of s at offset; s must
     * fit in size minus offset.
     */
    static byte[] ascii(int size, int offset, String s) {
        byte[] p = new byte[size];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, p, offset, b.length);
        return p;
    }

    @Test
    public void labelsAreAskedForAndShown() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        // Opening the screen asks for the labels once, on port 29.
        assertEquals(1, sim.sent(29).size());

        byte[] labels = ascii(64, 0, "Gate");
        // Label 2 starts at byte 32, and the zero padding after each label does not show in the
        // text.
        System.arraycopy("North".getBytes(StandardCharsets.US_ASCII), 0, labels, 32, 5);
        sim.send(30, labels);

        assertEquals("Text 1: Gate", text(c, R.id.textViewTextLabel1));
        assertEquals("Text 2: North", text(c, R.id.textViewTextLabel2));
    }

    static String moreInfo(Activity c) {
        // Each tap moves the version line on by one entry; returns its new text.
        c.findViewById(R.id.vercontrol_buttonMoreInfo).performClick();
        return text(c, R.id.textViewFirmwareVer);
    }

    @Test
    public void moreInfoCyclesTheVersionsAndSkipsWhatTheEchoLacks() {
        X80CameraControls c = camera(cameraSim());
        assertEquals("Firmware: v.1.2.5", text(c, R.id.textViewFirmwareVer));
        assertEquals("Radio: v.2305", moreInfo(c));
        assertEquals("Powerboss: v.7", moreInfo(c));
        assertEquals("PIR: v.3", moreInfo(c));
        // The fourth tap brings the camera back to Firmware, so its cycle has four entries.
        assertEquals("Firmware: v.1.2.5", moreInfo(c));

        X80EchoControls e = defined(new DeviceSim(ECHO, "00:11:22:33:44:66"), X80EchoControls.class,
                ControlsScreensTest.echo(2, 11, 0x38, 80, 50));
        // The echo's cycle has three entries, without Powerboss, so its third tap returns to
        // Firmware.
        assertEquals("Radio: v.2305", moreInfo(e));
        assertEquals("PIR: v.9", moreInfo(e));
        assertEquals("Firmware: v.1.2.5", moreInfo(e));
    }

    @Test
    public void picturesOnTheCameraAreAskedForAndCounted() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        // Opening asks on port 18 with four zero bytes, and the first value of the port-19 reply
        // is the picture count.
        assertArrayEquals(new byte[4], sim.lastSent(18));

        sim.send(19, DeviceSim.ints(16, 7));

        assertEquals("Pics on Camera: 7", text(c, R.id.textViewPicsOnCamera));
    }

    @Test
    public void transferStatusCountsDownPollsWhileDelayedAndShowsProgress() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        // The number of requests after opening is the baseline, so only the polls caused by the
        // delay are counted.
        int asked = sim.sent(18).size();

        // A second value of 300 shows as 5 minutes, and the next request comes after 15 s: none
        // after 14 s, one after 15 s.
        sim.send(19, DeviceSim.ints(16, 3, 300));
        assertEquals("Send in 5 minutes", text(c, R.id.controls_textViewFileTransferState));
        shadowMainLooper().idleFor(Duration.ofSeconds(14));
        assertEquals(asked, sim.sent(18).size());
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(asked + 1, sim.sent(18).size());

        // Progress is 512 of 2048, so 25%, and the fill is a quarter of the progress text's width;
        // while it shows, 30 s pass with no new poll.
        sim.send(19, DeviceSim.ints(16, 3, 0, 2048, 512));
        assertFalse(shown(c, R.id.controls_textViewFileTransferState));
        assertTrue(shown(c, R.id.controls_progressBarFrame));
        assertEquals("25%", text(c, R.id.controls_textViewXferProgressB));
        assertEquals(c.findViewById(R.id.controls_textViewXferProgressB).getLayoutParams().width / 4,
                c.findViewById(R.id.controls_XferProgressBarFill).getLayoutParams().width);
        shadowMainLooper().idleFor(Duration.ofSeconds(30));
        assertEquals(asked + 1, sim.sent(18).size());

        // A reply with every value but the first zero returns the panel to Idle and hides the
        // progress bar.
        sim.send(19, DeviceSim.ints(16, 3));
        assertEquals("Idle", text(c, R.id.controls_textViewFileTransferState));
        assertFalse(shown(c, R.id.controls_progressBarFrame));
    }

    static byte[] routeStatus(int route, boolean checking, String name) {
        // The name runs from byte 6 to the end, at most 16 characters; byte 4 is the route and
        // byte 5 the checking flag. North Pasture 12 has exactly 16 characters, so no zero follows
        // it, yet it is shown whole.
        byte[] p = ascii(22, 6, name);
        p[4] = (byte) route;
        p[5] = (byte) (checking ? 1 : 0);
        return p;
    }

    @Test
    public void routeShowsItsNameOrBaseAndRerouteStartsFromIt() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);

        sim.send(21, routeStatus(3, false, "North Pasture 12"));
        assertEquals("Route: North Pasture 12", text(c, R.id.controlsRoute_textViewRouteTo));
        // Reroute passes the current route, 3, to the new screen as intCurrentRoute.
        c.findViewById(R.id.controlRoute_buttonReroute).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(X80DeviceReroute.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("intCurrentRoute", -1));

        // Route 0 with an empty name reads as Base.
        sim.send(21, routeStatus(0, false, ""));
        assertEquals("Route: Base", text(c, R.id.controlsRoute_textViewRouteTo));
    }

    @Test
    public void routeStatusIsAskedForAndShowsPingingThenOk() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        // Route status is asked for once, on port 20, when the screen opens.
        assertEquals(1, sim.sent(20).size());

        sim.send(21, routeStatus(3, true, "Barn"));
        // The checking flag in byte 5 gives Pinging; with it cleared, the same route reads OK.
        assertEquals("Route to Base: Pinging...", text(c, R.id.controlsRouteOK_textView));
        sim.send(21, routeStatus(3, false, "Barn"));
        assertEquals("Route to Base: OK", text(c, R.id.controlsRouteOK_textView));
    }

    @Test
    public void signalCheckShowsBusyWhileMeasuringThenNaOrBars() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        c.findViewById(R.id.signalcontrols_buttonCheck).performClick();
        assertArrayEquals(new byte[8], sim.lastSent(27));

        // While the first reply value is 0x7FFFFFFE, the busy view replaces the check button.
        sim.send(28, DeviceSim.ints(8, 0x7FFFFFFE, 0));
        assertTrue(shown(c, R.id.signalcontrols_Busy));
        assertFalse(shown(c, R.id.signalcontrols_buttonCheck));

        // Zero values give N/A; for 70 and 5 the first shows as -70dBm and the second as 5 of 8,
        // with image xrssi5i.
        sim.send(28, DeviceSim.ints(8, 0, 0));
        assertEquals("N/A", text(c, R.id.signalcontrols_textDescr));
        assertFalse(shown(c, R.id.signalcontrols_Busy));

        sim.send(28, DeviceSim.ints(8, 70, 5));
        assertEquals("5 of 8, -70dBm", text(c, R.id.signalcontrols_textDescr));
        assertEquals(R.drawable.xrssi5i, image(c, R.id.signalcontrols_imageRSSI));
        assertTrue(shown(c, R.id.signalcontrols_buttonCheck));
    }

    @Test
    public void batteryPanelsShowLevelAndVoltageOrNotConnected() {
        DeviceSim sim = new DeviceSim(ECHO, "00:11:22:33:44:66");
        X80EchoControls e = defined(sim, X80EchoControls.class, ControlsScreensTest.echo(2, 11, 0x18, 80, 50));
        assertEquals("External Battery: 80% (12.6V)", text(e, R.id.textViewMainBattVoltage));
        assertEquals("5xAA Battery: 50% (7.5V)", text(e, R.id.textViewAuxBattVoltage));

        // With the third echo value at 0, both batteries read Not Connected.
        sim.send(17, ControlsScreensTest.echo(2, 11, 0, 80, 50));
        assertEquals("External Battery: Not Connected", text(e, R.id.textViewMainBattVoltage));
        assertEquals("5xAA Battery: Not Connected", text(e, R.id.textViewAuxBattVoltage));

        X80RMFlashControls f = flash(new DeviceSim(FLASH, "00:11:22:33:44:88"));
        assertTrue(text(f, R.id.textViewMainBattVoltage).startsWith("External Battery: 50% ("));
    }

    @Test
    public void echoActivatorShowsPresenceRunningAndLastActivation() {
        DeviceSim sim = new DeviceSim(ECHO, "00:11:22:33:44:66");
        X80EchoControls e = defined(sim, X80EchoControls.class, ControlsScreensTest.echo(2, 11, 0x20, 80, 50));
        assertEquals("Activate Now", text(e, R.id.control_buttonOpenActivatePreview));
        assertFalse(shown(e, R.id.textViewActivateOutputStatus));

        // A third value of 0x60 turns the button to Deactivate and shows the output status;
        // tapping it and confirming the dialog starts the preview in mode 1.
        sim.send(17, ControlsScreensTest.echo(2, 11, 0x60, 80, 50));
        assertEquals("Deactivate", text(e, R.id.control_buttonOpenActivatePreview));
        assertTrue(shown(e, R.id.textViewActivateOutputStatus));
        e.findViewById(R.id.control_buttonOpenActivatePreview).performClick();
        clickOk();
        Intent i = shadowOf(e).getNextStartedActivity();
        assertEquals(X80ActivatorPreview.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("mode", -1));

        // A port-64 reply with 2500 as its second value ends the last-activation text with 2.5.s.
        sim.send(64, DeviceSim.ints(8, 0, 2500));
        assertTrue(text(e, R.id.textViewLastActivation).endsWith(" - Activated for 2.5.s"));

        // With that value at 0 the activator button is hidden and the panel reads Activator Not
        // Available.
        sim.send(17, ControlsScreensTest.echo(2, 11, 0, 80, 50));
        assertFalse(shown(e, R.id.control_buttonOpenActivatePreview));
        assertEquals("Activator Not Available", text(e, R.id.textViewActivateOutput));
    }

    static X80RMFlashControls flash(DeviceSim sim) {
        return defined(sim, X80RMFlashControls.class, ControlsScreensTest.flash(2, 12, 50, 100));
    }

    @Test
    public void manualTriggerSendsCommand5OnPort26() {
        DeviceSim sim = new DeviceSim(FLASH, "00:11:22:33:44:88");
        flash(sim).findViewById(R.id.control_buttonManTrigger).performClick();

        // The manual trigger is command 5 as one little-endian int on port 26.
        assertArrayEquals(new byte[] {5, 0, 0, 0}, sim.lastSent(26));
    }

    @Test
    public void selfTestButtonOpensTheTestScreen() {
        X80RMFlashControls f = flash(new DeviceSim(FLASH, "00:11:22:33:44:88"));
        f.findViewById(R.id.control_buttonOpenFlashTestPreview).performClick();
        shadowMainLooper().idle();

        assertEquals(X80RMFlashTestPreview.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewButtonAsksAndThePreviewOpensOnceOnTheCamerasReply() {
        DeviceSim sim = cameraSim();
        X80CameraControls c = camera(sim);
        c.findViewById(R.id.control_buttonOpenPreview).performClick();
        // The preview request is command 1 on port 26.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, sim.lastSent(26));

        sim.send(26, DeviceSim.ints(4, 2));
        // Two identical replies arrive, yet the second getNextStartedActivity is null: each call
        // consumes one started intent, so the preview started once.
        sim.send(26, DeviceSim.ints(4, 2));

        assertEquals(X80CameraPreview.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(c).getNextStartedActivity());
    }
}

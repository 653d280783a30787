/*
 * Checks the x80_devices lookups as plain calls, without Robolectric. It covers node names built
 * from a node number and a hardware code, hardware codes read from the prefix of an advertised
 * name, and drawable resources chosen from the hardware code plus a colour character in the name.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Names, hardware codes and images of the X80 devices. */
public class X80DevicesTest {

    @Test
    public void nodeNamesNumberNodes1To254AndCallNode0TheBase() {
        // Pairs of a hardware code and the word its names use. Several codes share one word, for
        // example five codes give Camera and two give Echo.
        Object[][] types = {{0x80, "Camera"}, {0x84, "Camera"}, {0x82, "Camera"}, {0x7D, "Camera"},
                {0x50, "Camera"}, {0x46, "Feeder"}, {0x41, "Activator"}, {0x4D, "Echo"}, {0x44, "Echo"},
                {0x52, "Remote Flash"}};
        // Numbers 1 and 254 both append the number after a space, while 255 gives the bare word.
        // That bounds the numbered range at 1 to 254.
        for (Object[] t : types) {
            int hardware = (Integer) t[0];
            assertEquals(t[1] + " 1", x80_devices.GetNodeName(1, hardware));
            assertEquals(t[1] + " 254", x80_devices.GetNodeName(254, hardware));
            assertEquals(t[1], x80_devices.GetNodeName(255, hardware));
        }
        // Node 0 gives Base here even with the remote flash code 0x52.
        assertEquals("Base", x80_devices.GetNodeName(0, 0x52));
        // Node -1 gives the bare word, the same as 255.
        assertEquals("Camera", x80_devices.GetNodeName(-1, 0x80));
        // For an unrecognised hardware code, a numbered node still gets a generic name, while 255
        // gives Unknown.
        assertEquals("Node 7", x80_devices.GetNodeName(7, 0x99));
        assertEquals("Unknown", x80_devices.GetNodeName(255, 0x99));
    }

    @Test
    public void hardwareComesFromTheAdvertisedNamePrefix() {
        // The prefix decides the code: X8CM gives 0x80, but U8CM gives 0x84. X822 and X8T3 show
        // that the third character picks 0x82 or 0x50 whatever the fourth is. A name with no known
        // prefix gives 0.
        assertEquals(0x80, x80_devices.GetHardwareFromAdvName("X8CM0A12345678"));
        assertEquals(0x84, x80_devices.GetHardwareFromAdvName("U8CM0A12345678"));
        assertEquals(0x82, x80_devices.GetHardwareFromAdvName("X8220A12345678"));
        assertEquals(0x50, x80_devices.GetHardwareFromAdvName("X8T30A12345678"));
        assertEquals(0x44, x80_devices.GetHardwareFromAdvName("X8EA0B87654321"));
        assertEquals(0x52, x80_devices.GetHardwareFromAdvName("X8RF0C11223344"));
        assertEquals(0, x80_devices.GetHardwareFromAdvName("Headset"));
    }

    @Test
    public void imagesFollowTheHardwareAndTheColourInTheName() {
        // Node 0 gives the base image whatever the name and hardware code.
        assertEquals(R.drawable.xpcbase, x80_devices.GetNodeImage(0, 0x52, "X8RF0012345678"));
        assertEquals(R.drawable.x80bt, x80_devices.GetNodeImage(-1, 0x80, "X8CM0A12345678"));
        assertEquals(R.drawable.x80bt, x80_devices.GetNodeImage(-1, 0x84, "U8CM0A12345678"));
        // For 0x82 and 0x50, the character at index 3 of the name picks the colour: C gives black,
        // 2 gives green and 3 gives brown.
        assertEquals(R.drawable.x80dl_black, x80_devices.GetNodeImage(-1, 0x82, "X82C0A12345678"));
        assertEquals(R.drawable.x80dl_green, x80_devices.GetNodeImage(-1, 0x82, "X8220A12345678"));
        assertEquals(R.drawable.x80dl_brown, x80_devices.GetNodeImage(-1, 0x82, "X8230A12345678"));
        assertEquals(R.drawable.thermal_black, x80_devices.GetNodeImage(-1, 0x50, "X8TC0A12345678"));
        assertEquals(R.drawable.thermal_green, x80_devices.GetNodeImage(-1, 0x50, "X8T20A12345678"));
        assertEquals(R.drawable.thermal_brown, x80_devices.GetNodeImage(-1, 0x50, "X8T30A12345678"));
        // With a node number and an empty name, the image follows the hardware code alone. The
        // codes 0x41, 0x4D and 0x44 share one image.
        assertEquals(R.drawable.x7d, x80_devices.GetNodeImage(5, 0x7D, ""));
        assertEquals(R.drawable.feeder, x80_devices.GetNodeImage(5, 0x46, ""));
        assertEquals(R.drawable.x80echo, x80_devices.GetNodeImage(5, 0x41, ""));
        assertEquals(R.drawable.x80echo, x80_devices.GetNodeImage(5, 0x4D, ""));
        assertEquals(R.drawable.x80echo, x80_devices.GetNodeImage(-1, 0x44, "X8EA0B87654321"));
        assertEquals(R.drawable.x80_remote_flash, x80_devices.GetNodeImage(-1, 0x52, "X8RF0C11223344"));
        // An unrecognised hardware code gives 0 rather than a drawable ID.
        assertEquals(0, x80_devices.GetNodeImage(-1, 0x99, "Headset"));
    }
}

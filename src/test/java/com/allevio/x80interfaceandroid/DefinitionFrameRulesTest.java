/*
 * Plain JUnit checks of the three definition-frame parsers. Each frame carries the SN "12345678"
 * at offset 4 and chosen little-endian ints at fixed offsets. The tests read back the version
 * strings, SN, mode and node. They also check the battery drawable names picked for each level in
 * LEVELS.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** The device definition frames (port 17): versions, SN, mode, node and battery images. */
public class DefinitionFrameRulesTest {

    /**
     * Includes out-of-range levels: 150 maps like 100 to the top image, and -10 like 0 to the
     * empty one.
     */
    static final int[] LEVELS = {0, 50, 100, 150, -10};

    /** A frame of `size` bytes with "12345678" as SN and little-endian ints at offset, value pairs. */
    static byte[] frame(int size, int... offsetValue) {
        byte[] p = new byte[size];
        System.arraycopy("12345678".getBytes(), 0, p, 4, 8);
        for (int i = 0; i < offsetValue.length; i += 2)
            for (int b = 0; b < 4; b++)
                p[offsetValue[i] + b] = (byte) (offsetValue[i + 1] >> (8 * b));
        return p;
    }

    /**
     * Maps each level, in order, so a whole list can be compared at once.
     */
    static List<String> names(Function<Integer, String> name) {
        List<String> all = new ArrayList<>();
        for (int level : LEVELS)
            all.add(name.apply(level));
        return all;
    }

    @Test
    public void theCameraFrame() {
        // Version 1.2.4660 at 12, Powerboss 7 at 32, PIR 9 at 34, radio 0x2305 at 36.
        byte[] p = frame(40, 12, 0x01021234, 32, 7, 34, 9, 36, 0x2305);
        p[30] = 2;
        // 200 is stored as a negative byte but read back as 200, so the node is parsed unsigned.
        p[31] = (byte) 200;
        x80ble_camera_definition_frame f = new x80ble_camera_definition_frame(p);

        assertEquals("12345678", f.get_SN());
        // The top byte gives 1 and the next gives 2, and the low 16 bits 0x1234 print in decimal
        // as 4660.
        assertEquals("v.1.2.4660", f.getCameraVersion());
        assertEquals("v.7", f.getPowerbossVersion());
        assertEquals("v.9", f.getPIRVersion());
        // The radio value is printed in hex: 0x2305 reads "2305", not its decimal value.
        assertEquals("v.2305", f.getRadioVersion());
        assertEquals(2, f.get_mode());
        assertEquals(200, f.get_node());
        assertEquals(Arrays.asList("batt_12v_0", "batt_12v_10", "batt_12v_19", "batt_12v_19", "batt_12v_0"),
                names(level -> new x80ble_camera_definition_frame(frame(40, 16, level)).getBattDrawableName()));
    }

    @Test
    public void theEchoFrame() {
        // Version 0x03001234 at 12, PIR 4 at 42 and radio 0x1005 at 44.
        byte[] p = frame(48, 12, 0x03001234, 42, 4, 44, 0x1005);
        p[40] = 1;
        p[41] = (byte) 200;
        x80ble_echo_definition_frame f = new x80ble_echo_definition_frame(p);

        assertEquals("12345678", f.get_SN());
        assertEquals("v.3.0.4660", f.getEchoVersion());
        assertEquals("v.4", f.getPIRVersion());
        assertEquals("v.1005", f.getRadioVersion());
        assertEquals(1, f.get_mode());
        assertEquals(200, f.get_node());

        // Flag 0x08 shows the main battery's level, 0x10 the aux battery's; each alone fades the other.
        assertEquals(Arrays.asList("batt_12v_0", "batt_12v_10", "batt_12v_19", "batt_12v_19", "batt_12v_0"),
                names(level -> new x80ble_echo_definition_frame(frame(48, 16, level, 24, 50, 32, 0x08)).getMainBattDrawableName()));
        assertEquals(Arrays.asList("battery_aa_0", "battery_aa_14", "battery_aa_28", "battery_aa_28", "battery_aa_0"),
                names(level -> new x80ble_echo_definition_frame(frame(48, 16, 50, 24, level, 32, 0x10)).getAuxBattDrawableName()));
        // With only flag 0x08, the aux battery shows the faded image whatever its level.
        assertEquals("battery_aa_faded", new x80ble_echo_definition_frame(frame(48, 24, 50, 32, 0x08)).getAuxBattDrawableName());
        assertEquals("batt_12v_faded_bw", new x80ble_echo_definition_frame(frame(48, 16, 50, 32, 0x10)).getMainBattDrawableName());
    }

    @Test
    public void theRemoteFlashFrame() {
        // The remote flash frame puts radio at 40, mode at 44 and node at 48, with main level at
        // 16 and XLB level at 24.
        byte[] p = frame(52, 12, 0x02011234, 40, 0x1005, 44, 2, 48, 200);
        x80ble_rmflash_definition_frame f = new x80ble_rmflash_definition_frame(p);

        assertEquals("12345678", f.get_SN());
        assertEquals("v.2.1.4660", f.getRMFlashVersion());
        assertEquals("v.1005", f.getRadioVersion());
        assertEquals(2, f.get_mode());
        assertEquals(200, f.get_node());
        assertEquals(Arrays.asList("gpack12_0", "gpack12_10", "gpack12_19", "gpack12_19", "gpack12_0"),
                names(level -> new x80ble_rmflash_definition_frame(frame(52, 16, level, 24, 50)).getBattDrawableName()));
        assertEquals(Arrays.asList("batt_12v_0", "batt_12v_10", "batt_12v_19", "batt_12v_19", "batt_12v_0"),
                names(level -> new x80ble_rmflash_definition_frame(frame(52, 16, 50, 24, level)).getXLBattDrawableName()));
    }
}

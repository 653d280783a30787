/*
 * Read-only view of a 40-byte camera definition frame at fixed byte offsets. Hardware code,
 * battery level and power source come from the base class's GetInt32. Serial number, mode, node
 * and the version and voltage fields are built from single bytes, with multi-byte values read
 * little-endian.
 */
package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

public class x80ble_camera_definition_frame extends x80ble_packet_class {
    private static final int HARDWARE32_OFFSET = 0;
    private static final int SN_OFFSET = 4;
    private static final int SN_SIZE = 8;
    private static final int IVERSION32_OFFSET = 12;
    private static final int batt_level32_OFFSET = 16;
    private static final int batt_voltage32_OFFSET = 20;
    private static final int power_source32_OFFSET = 24;
    private static final int flags16_OFFSET = 28;
    private static final int PowerbossVer16_OFFSET = 32;
    /**
     * Mode and node sit in bytes 30 and 31, right after the 16-bit flags field at 28 and before
     * the Powerboss version at 32.
     */
    private static final int MODE8_OFFSET = 30;
    private static final int node8_OFFSET = 31;
    private static final int PIRVersion16_OFFSET = 34;
    private static final int XBeeVer32_OFFSET = 36;

    static final int X80BLE_MODE_UNREGISTERED = 0x01;
    static final int X80BLE_MODE_REGISTERED = 0x02;

    static final int PACKET_SIZE = 40;

    public x80ble_camera_definition_frame(byte[] array) {
        setData(array);
    }
    public int get_hardware(){
        return GetInt32(HARDWARE32_OFFSET);
    }
    public int get_batt_level(){
        return GetInt32(batt_level32_OFFSET);
    }
    public int get_power_source(){
        return GetInt32(power_source32_OFFSET);
    }

    /**
     * Rounds a percentage to 0 to 19 segments and clamps the result. For example 50 gives
     * (950+50)/100 = 10, and -10 gives -1, which is clamped to 0.
     */
    public String getBattDrawableName(){
        int num_segments = 19;
        int val = ((get_batt_level() * num_segments) + 50) / 100;

        if(val<0)
            val = 0;
        if(val>num_segments)
            val = num_segments;

        return String.format("batt_12v_%d",val);
    }

    public String get_SN(){
        String sn = "...";

        try {
            // Takes all 8 bytes as ASCII, including any padding bytes. If the charset lookup
            // fails, "..." is returned.
            sn = new String(packet,SN_OFFSET,SN_SIZE,"ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return sn;
    }

    public byte get_mode(){
        return packet[MODE8_OFFSET];
    }
    public int get_node(){
        return packet[node8_OFFSET] & 0xFF;
    }

    public String getCameraVersion(){
        // Bytes 12 and 13 hold a little-endian build number, byte 14 the revision and byte 15 the
        // major version. For example 2C 01 03 02 gives "v.2.3.300".
        int build = ((packet[IVERSION32_OFFSET+1] & 0xFF) << 8) | (packet[IVERSION32_OFFSET] & 0xFF);
        int rev = packet[14] & 0xFF;
        int maj = packet[15] & 0xFF;

        return String.format("v.%d.%d.%d",maj,rev,build);
    }

    public String getPIRVersion(){
        int pir_ver = packet[PIRVersion16_OFFSET] & 0xFF;
        return String.format("v.%d",pir_ver);
    }

    public String getRadioVersion(){
        int radio_ver = ((packet[XBeeVer32_OFFSET+1] & 0xFF) << 8) | (packet[XBeeVer32_OFFSET] & 0xFF);
        // Only the low 16 bits of the radio field are used, shown as four hex digits.
        return String.format("v.%04X",radio_ver);
    }

    public String getPowerbossVersion(){
        int pb_ver = packet[PowerbossVer16_OFFSET] & 0xFF;
        return String.format("v.%d",pb_ver);
    }

    public String getMainBattVoltage(){
        // Only the low 16 bits of the 32-bit voltage field are read. For example 12600 millivolts
        // gives "12.6V", with the decimal separator taken from the default locale.
        int millivolts = ((packet[batt_voltage32_OFFSET+1]&0xFF)<<8) | (packet[batt_voltage32_OFFSET]&0xFF);
        float volts = (float)millivolts/1000f;

        return String.format("%.1fV",volts);

    }
}

/*
 * Decodes the remote-flash device definition frame into hardware ID, serial number, battery
 * levels, mode, node and version strings. Getters read fixed offsets in the cloned packet. The two
 * battery levels are also mapped to drawable names with twenty steps. Voltages and versions are
 * formatted from the low 16 bits of their fields.
 */
package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

public class x80ble_rmflash_definition_frame extends x80ble_packet_class
{
    /**
     * Reads of fields up to byte 48 need at least this many bytes.
     */
    static final int PACKET_SIZE = 52;

    private static final int HARDWARE32_OFFSET = 0;
    private static final int SN_OFFSET = 4;
    private static final int SN_SIZE = 8;
    private static final int batt_level32_OFFSET = 16;
    private static final int batt_voltage32_OFFSET = 20;
    private static final int xlb_level32_OFFSET = 24;
    private static final int xlb_voltage32_OFFSET = 28;
    private static final int flags32_OFFSET = 32;
    private static final int MODE8_OFFSET = 44;
    private static final int node8_OFFSET = 48;
    private static final int XBeeVer32_OFFSET = 40;
    private static final int IVERSION32_OFFSET = 12;
    private static final int power_source32_OFFSET = 236;

    public x80ble_rmflash_definition_frame(byte[] d)
    {
        // Clones the received bytes; offsets below assume the device's layout.
        setData(d);
    }

    public int get_hardware()
    {
        return  GetInt32(HARDWARE32_OFFSET);
    }


    public int get_batt_level()
    {
        return  GetInt32(batt_level32_OFFSET);
    }

    public int get_xlb_batt_level()
    {
        return  GetInt32(xlb_level32_OFFSET);
    }

    public int get_power_source()
    {
        return  GetInt32(power_source32_OFFSET);
    }

    public String getBattDrawableName()
    {
        int lev = get_batt_level();

        // Rounds to the nearest of 20 steps: 50 gives (950+50)/100 = 10, and 100 gives 19.
        lev = ( lev * 19 + 50) / 100;

        if(lev < 0) lev = 0;
        else
        if(lev > 19) lev = 19;

        return  String.format("gpack12_%d", lev);
    }

    public String getXLBattDrawableName()
    {
        int lev = get_xlb_batt_level();
        // 37 gives (703+50)/100 = 7, so batt_12v_7.
        lev = ( lev * 19 + 50) / 100;  // scale percent to 0..19
        if(lev < 0) lev = 0;
        else
        if(lev > 19) lev = 19;

        return  String.format("batt_12v_%d", lev);
    }

    static final int X80BLE_MODE_UNREGISTERED = 1;
    static final int X80BLE_MODE_REGISTERED = 2;

    public String get_SN()
    {
        // "..." survives only if the charset lookup throws. Otherwise all 8 bytes are decoded,
        // padding included.
        String s = "...";
        try {
            s = new String(packet, SN_OFFSET, SN_SIZE, "ASCII");
        }
        catch (UnsupportedEncodingException e) { }

        return s;
    }

    public byte get_mode()
    {
            // Returned as a signed byte, for comparison with X80BLE_MODE_UNREGISTERED or
            // X80BLE_MODE_REGISTERED.
            return  packet[MODE8_OFFSET];
    }

    public int get_node()
    {
        // Masked, so nodes above 127 stay positive.
        return  packet[node8_OFFSET] & 0xFF;
    }

    public String getRMFlashVersion()
    {

        // Bytes 12 and 13 form a 16-bit build number, byte 14 the minor and byte 15 the major.
        // Bytes 05 01 03 02 give "v.2.3.261".
        int ver16 = ((int)packet[IVERSION32_OFFSET+1] & 0xff) << 8 | ((int)packet[IVERSION32_OFFSET] & 0xff);

        int minor = ((int)packet[IVERSION32_OFFSET+2] & 0xff);
        int major = ((int)packet[IVERSION32_OFFSET+3] & 0xff);

        return  String.format("v.%d.%d.%d",major,minor,ver16);
    }

    public String getRadioVersion()
    {
        int ver16 = ((int)packet[XBeeVer32_OFFSET+1] & 0xff) << 8 | ((int)packet[XBeeVer32_OFFSET] & 0xff);
        // Only the low 16 bits are shown, as 4 hex digits: bytes 10 20 give "v.2010".
        return  String.format("v.%04X",ver16);
    }

    public String getMainBattVoltage() {
        // The low 16 bits are divided by 1000 to one decimal place, so 12400 gives "12.4V". The
        // decimal separator follows the default locale.
        int f = (((int)packet[batt_voltage32_OFFSET+1] & 0xff) << 8 | ((int)packet[batt_voltage32_OFFSET] & 0xff));
        return  String.format("%.1fV",(float)f/1000.0f);
    }
}

/*
 * Decodes a reroute result frame: hardware ID, 16-bit RSSI, node number, and fixed-width ASCII
 * device name and label. IsValid checks that the buffer reaches byte 71, the last label byte.
 * Callers need that check before using the getters, because the getters index up to offset 71
 * without checking.
 */
package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

class x80ble_reroute_result extends x80ble_reroute
{

    public static final int RSSI_HIGHEST = 53;
    public static final int RSSI_LOWEST = 101;
    /**
     * Gives 48, the span between the strongest and weakest RSSI magnitudes.
     */
    public static final int RSSI_RANGE = (RSSI_LOWEST - RSSI_HIGHEST);

    public static final int X80BLE_REROUTE_RSSI_UNKNOWN = 0;
    /**
     * 0x7fff fits the unsigned 16-bit field, so GetRSSI can return it unchanged.
     */
    public static final int X80BLE_REROUTE_RSSI_FAILED = 0x7fff;

    public x80ble_reroute_result(){}

    public x80ble_reroute_result(byte[] pp)
    {
        super(pp);
    }

    public boolean IsValid()
    {
        //4 - 7 : hardware
        //8 - 9 : RSSI (16 bits)
        //10 : node
        //20 - 39 : device name (20 bytes)
        //40 - 71 : device label (32 bytes)

        if(packet.length < 72) return false;
        return true;
    }

    public int GetNode()
    {
        // Masked to 0..255, so node 200 is not read as -56.
        return (int)packet[10] & 0xff;
    }


    public int GetHardware()
    {
        return GetInt32(4);
    }

    public String GetDeviceName()
    {
        int l;
        // Stops at the first zero byte. If none exists, l reaches 20 and the full field is used.
        for(l = 0; l < 20; l++) if(packet[20+l] == 0x00) break;

        String s = "";

        try {
            s = new String(packet, 20, l, "ASCII");
        }
        catch (UnsupportedEncodingException e) { }

        return s;

    }

    public String GetDeviceLabel()
    {
        int l;
        // The label field is 32 bytes, so an unterminated label gives l = 32.
        for(l = 0; l < 32; l++) if(packet[40+l] == 0x00) break;

        String s = "";

        try {
            s = new String(packet, 40, l, "ASCII");
        }
        catch (UnsupportedEncodingException e) { }

        return s;
    }


    public int GetRSSI()
    {
        // 8 - 9 : RSSI (16 bits)
        return GetInt16(8);
    }


}

/*
 * Decodes an 8-byte RSSI measurement reply: a signed 32-bit RSSI in bytes 0 to 3 and a signal-bar
 * count in bytes 4 to 7. The status constants mark unknown, failed or confirming readings in the
 * RSSI field.
 */
package com.allevio.x80interfaceandroid;

class x80ble_xsignal extends x80ble_packet_class
{
    public static final int X80_BLE_RSSI_MEASURE_RQ_PORT = 27;
    public static final int X80_BLE_RSSI_MEASURE_AK_PORT = 28;

    public static final int X80BLE_RSSI_STATUS_UNKNOWN = 0;
    public static final int X80BLE_RSSI_STATUS_FAILED = 0x7fffffff;
    /**
     * Both sentinels sit at the top of the int range, far from real readings.
     */
    public static final int X80BLE_RSSI_STATUS_CONF = 0x7fffffff - 1;

    public boolean IsValid()
    {

        //END DEVICE <-> STATION   (SIZE 4 x 2  = 8) (bytes))
        //0-3 RSSI
        //4-7 BARS
        if(packet.length < 8) return false;
        // Any 8 bytes or more pass, so getters can read both fields.
        return true;
    }

    public x80ble_xsignal()
    {
        // An 8-zero-byte frame reads as RSSI UNKNOWN with 0 bars.
        setLength(8);
    }

    public x80ble_xsignal(byte[] p)
    {
        super(p);
    }

    public int getRSSI()
    {
        // Returned signed, so it can be compared directly with the status constants.
        return GetInt32(0);
    }

    public int getBars()
    {
        return GetInt32(4);
    }
}

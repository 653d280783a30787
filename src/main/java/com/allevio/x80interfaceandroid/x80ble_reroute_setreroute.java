/*
 * Builds an 8-byte SETROUTE_RQ frame whose byte 4 holds the low byte of the requested route.
 */
package com.allevio.x80interfaceandroid;

class x80ble_reroute_setreroute extends x80ble_reroute
{
    public x80ble_reroute_setreroute(int route)
    {
        super();
        setLength(8);
        SetInt32(0, X80BLE_REROUTE_CMD_SETROUTE_RQ);
        packet[4] = (byte)(route & 0xff);
    }
}

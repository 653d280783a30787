package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

class x80ble_route_status_ex extends x80ble_packet_class
{
    public static final int X80_BLE_ROUTE_STATUS_RQ_PORT = 20;
    public static final int X80_BLE_ROUTE_STATUS_AK_PORT = 21;

    public static final int X80BLE_ROUTE_STATUS_SIMPLE_CMD = 1;
    public static final int X80BLE_ROUTE_STATUS_EXT_CMD = 2;

    public x80ble_route_status_ex(byte[] pp)
    {
        super(pp);
    }

    public boolean IsValidPacket()
    {
        //END DEVICE <-> STATION   (SIZE 22) (bytes)
        // 0 - 3 :32bits command, as per defined earlier
        // 4: the current route
        // 5: indicator bit for checking
        // 6 - 21: current route name (note)
        if(packet.length < 22) return false;
        return true;
    }

    public int GetRoute()
    {
        return (int)packet[4] & 0xff;
    }

    public int Get_cmd()
    {
        return GetInt32(0);
    }

    /**
     * Always 16 bytes, including zero padding, with no terminator trim. The packet must pass
     * IsValidPacket first.
     */
    public String GetRouteName()
    {

        String s;

        try {
            s = new String(packet, 6, 16, "ASCII");
        }
        catch (UnsupportedEncodingException e) { s = String.format("Note ", GetRoute()); }

        return s;
    }

}

package com.allevio.x80interfaceandroid;

/**
 * The layout is listed in IsValidPacket. The getters rely on that 22-byte check having passed.
 */
class x80ble_route_status extends x80ble_packet_class
{
    public static final int X80_BLE_ROUTE_STATUS_RQ_PORT = 20;
    public static final int X80_BLE_ROUTE_STATUS_AK_PORT = 21;

    public static final int X80BLE_ROUTE_STATUS_SIMPLE_CMD = 1;
    public static final int X80BLE_ROUTE_STATUS_EXT_CMD = 2;

    public x80ble_route_status(byte[] pp)
    {
        super(pp);
    }

    public boolean IsValidPacket()
    {
        //END DEVICE <-> STATION   (SIZE 22) (bytes)
        // 0 - 3 :32bits command, as per defined earlier
        // 4: the current route
        // 5: indicator for checking route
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
     * Any nonzero value counts as checking.
     */
    public boolean IsRouteChecking()
    {
        return packet[5] != 0;
    }

}

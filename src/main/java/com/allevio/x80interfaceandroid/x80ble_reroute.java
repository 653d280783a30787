/*
 * Represents a reroute command frame whose first four bytes carry a little-endian 32-bit command
 * code. Requests and acknowledgements travel on ports 22 and 23. MakeCommand builds a bare 4-byte
 * command, and subclasses add result and set-route layouts on top of the same buffer.
 */
package com.allevio.x80interfaceandroid;

class x80ble_reroute extends x80ble_packet_class
{
    //BLE commands
    public static final int X80_BLE_REROUTE_COMMAND_RQ_PORT = 22;
    public static final int X80_BLE_REROUTE_COMMAND_AK_PORT = 23;

    /**
     * Each request code is odd, and its acknowledgement is the next even number.
     */
    public static final int X80BLE_REROUTE_CMD_START_RQ = 1;
    public static final int X80BLE_REROUTE_CMD_START_AK = 2;
    public static final int X80BLE_REROUTE_CMD_CANCEL_RQ = 3;
    public static final int X80BLE_REROUTE_CMD_CANCEL_AK = 4;
    public static final int X80BLE_REROUTE_CMD_COMPLETE_RQ = 5;
    public static final int X80BLE_REROUTE_CMD_COMPLETE_AK = 6;
    public static final int X80BLE_REROUTE_CMD_RESULT_RQ = 7;
    public static final int X80BLE_REROUTE_CMD_SETROUTE_RQ = 8;
    public static final int X80BLE_REROUTE_CMD_SETROUTE_AK = 9;


    /**
     * Leaves packet null, so setLength must run before any accessor.
     */
    public x80ble_reroute()
    {

    }

    public int Command()
    {
        //END DEVICE <-> STATION   (SIZE 4) (bytes)
        // 0 - 3 : 32 bit command as per definitions
        if(packet.length < 4) return -1;
        // Any frame of 4 bytes or more gives the command from bytes 0 to 3.
        return GetInt32(0);
    }

    public x80ble_reroute(byte[] pp)
    {
        super(pp);
    }

    // builds a 4 byte command packet to send to the device
    static byte[]  MakeCommand(int cmd)
    {
        x80ble_reroute r = new x80ble_reroute();
        // Allocates exactly the command width before writing, because the no-arg constructor
        // leaves no buffer.
        r.setLength(4);
        r.SetInt32(0, cmd);
        // MakeCommand(1) returns {1,0,0,0}, START_RQ.
        return r.packet;
    }
}

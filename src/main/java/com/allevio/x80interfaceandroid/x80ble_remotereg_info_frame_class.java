/*
 * Reads and builds remote-registration info frames: a 32-bit type, a 32-bit ID, then optional
 * ASCII notes. The type takes the request, acknowledge and status codes below. Both constructors
 * guarantee at least 8 bytes, so the type and ID accessors can always index the first eight.
 */
package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

class x80ble_remotereg_info_frame_class extends x80ble_packet_class
{
    static final int X80_BLE_REMOTEREG_INTERFACE_PORT = 36;
    static final int X80_BLE_REMOTEREG_DEVICE_PORT = 37;


    static final int X80BLE_REMREG_INFO_REQUEST_STATUS = 0;
    static final int X80BLE_REMREG_INFO_FOUNDNETWORK_RQ = 1;
    static final int X80BLE_REMREG_INFO_FOUNDNETWORK_AK = 2;
    static final int X80BLE_REMREG_INFO_LOSTNETWORK_RQ = 3;
    static final int X80BLE_REMREG_INFO_LOSTNETWORK_AK = 4;

    static final int X80BLE_REMREG_INFO_REGONNETWORK_RQ = 17;
    static final int X80BLE_REMREG_INFO_REGONNETWORK_AK = 18;
    static final int X80BLE_REMREG_INFO_REGISTERING = 19;
    static final int X80BLE_REMREG_INFO_FAILEDTOREG = 20;
    static final int X80BLE_REMREG_INFO_REGISTERED = 21;

    // status definitions
    static final int X80BLE_REMREG_INFO_IDLE = 22;


    public x80ble_remotereg_info_frame_class()
    {
        // An 8-byte zeroed frame has type 0 and ID 0.
        setLength(8);
    }

    public x80ble_remotereg_info_frame_class(byte[]p)
    {
        super(p);
        // For input shorter than 8 bytes, the cloned data is replaced by 8 zero bytes, so any
        // partial type value is lost.
        if(p.length < 8) setLength(8);
    }

    public int getType()
    {
       // Type sits in bytes 0 to 3, little-endian.
       return GetInt32(0);
    }

    public void setType(int t)
    {
        SetInt32(0, t);
    }

    public int getID()
    {
        // ID sits in bytes 4 to 7.
        return GetInt32(4);
    }

    public void setID(int t)
    {
        SetInt32(4, t);
    }

    public String GetNotes()
    {
        // Notes are everything after byte 8, with no terminator search, so trailing zero bytes
        // stay in the string.
        int len = packet.length - 8;
        String s = "";
        if(len > 0)
        {
            try {
                // If the named charset throws, s keeps its empty default.
                s = new String(packet, 8, len, "ASCII");
            }
            catch (UnsupportedEncodingException e) { }
        }
        return s;
    }


}

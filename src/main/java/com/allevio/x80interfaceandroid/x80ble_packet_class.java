/*
 * Holds one BLE frame as a byte array and reads or writes little-endian 16- and 32-bit fields
 * inside it. Subclasses set their layout on top of this buffer through setData or setLength. It
 * also defines the login command codes and the port numbers that select a frame type. Every
 * accessor indexes packet directly, so the buffer must exist and be long enough for the offset
 * used.
 */
package com.allevio.x80interfaceandroid;

public class x80ble_packet_class
{
    /**
     * Stays null after the no-arg constructor until setLength or setData assigns it.
     */
    public byte[] packet = null;

    public x80ble_packet_class()
    {

    }

    public x80ble_packet_class(byte[] data)
    {
        setData(data);
    }

    public void setLength(int l)
    {
        packet = new byte[l];
    }

    public void setData(byte[] data)
    {
        // Keeps a copy, so later changes to the caller's array do not reach this frame.
        packet = data.clone();
    }

    /**
     * Byte 0 is least significant: 0x01020304 at offset 0 stores 04 03 02 01.
     */
    public void SetInt32(int offset, int value32)
    {
        packet[0+offset] = (byte)(value32 & 0xff);
        packet[1+offset] = (byte)((value32 >> 8) & 0xff);
        packet[2+offset] = (byte)((value32 >> 16) & 0xff);
        packet[3+offset] = (byte)((value32 >> 24) & 0xff);
    }

    public int GetInt32(int offset)
    {
        // Each byte is masked with 0xff before shifting, so sign extension of negative bytes
        // cannot spill into the upper bits.
        return (((int)packet[3+offset] & 0xff) << 24) | (((int)packet[2+offset] & 0xff) << 16) |
               (((int)packet[1+offset] & 0xff) << 8 )| ((int)packet[0+offset] & 0xff);
    }

    public int GetInt16(int offset)
    {
        // Result is unsigned, 0..65535, because bytes ff ff give 65535 and not -1.
        return (((int)packet[1+offset] & 0xff) << 8 ) | ((int)packet[0+offset] & 0xff);
    }


    static final int X80BLE_LOGING_CMD_ACCESS_REQUEST = 1;
    static final int X80BLE_LOGING_CMD_PASSWD_NEEDED = 2;
    static final int X80BLE_LOGING_CMD_ACCESS_DENIED = 3;
    static final int X80BLE_LOGING_CMD_ACCESS_PWDREQUEST = 4;
    static final int X80BLE_LOGING_CMD_ACCESS_GRANTED = 5;
    static final int X80BLE_LOGING_CMD_ACCESS_BLOCKED = 6;


    /**
     * Port numbers pick which frame class a message belongs to; request and acknowledge ports come
     * in adjacent pairs.
     */
    static final int X80_BLE_LOGIN_PORT = 0;
    static final int X80_BLE_DEVICE_DEFINITION_RQ_PORT = 16;
    static final int X80_BLE_DEVICE_DEFINITION_AK_PORT = 17;
    static final int X80_BLE_ACTIVATOR_COMMAND_PORT = 64;
    static final int X80_BLE_UNREGISTER_REQUEST_RQ_PORT = 34;
    static final int X80_BLE_UNREGISTER_REQUEST_AK_PORT = 35;
    static final int X80_BLE_SETTINGS_REQUEST_RQ_PORT = 29;
    static final int X80_BLE_SETTINGS_REQUEST_AK_PORT = 30;
}

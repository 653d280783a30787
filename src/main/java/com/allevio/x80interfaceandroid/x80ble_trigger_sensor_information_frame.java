/*
 * Holds an 8-byte trigger-sensor information frame in its own buffer, independent of the packet
 * base class. setData copies incoming bytes in. setFlags writes the 32-bit sensor flag word, and
 * the getters read 32-bit or 8-bit fields back little-endian.
 */
package com.allevio.x80interfaceandroid;

class x80ble_trigger_sensor_information_frame
{

    /**
     * Bit 0 of the flag word marks a PIR sensor.
     */
    public static final int X80BLE_TRIGGER_SENSOR_INFO_FLAG_PIR = 0x1;
    public static final int X80_BLE_TRIGGER_SENSOR_INFORMATION_PORT = 38;

    public x80ble_trigger_sensor_information_frame() { }

    public x80ble_trigger_sensor_information_frame(byte[] data)
    {
        setData(data);
    }

    /**
     * Initialized before the constructor body runs, so setData has a target.
     */
    byte[] packet = new byte[8];

    public byte[] getData()
    {
        return packet;
    }

    public boolean setData(byte[] data)
    {
        // Data shorter than 8 bytes returns false and changes nothing. Bytes past 8 are ignored.
        if(data.length >= 8)
        {
            System.arraycopy(data, 0, packet, 0, 8);
            return true;
        }
        else
            return false;
    }

    // 0 - 3: 32 bit flag of sensors
    //        1 : PIR sensor available
    public void setFlags(int flags)
    {
        // Low byte first: flags 1 stores 01 00 00 00.
        packet[0] = (byte)(flags & 0xff);
        packet[1] = (byte)((flags >> 8) & 0xff);
        packet[2] = (byte)((flags >> 16) & 0xff);
        packet[3] = (byte)((flags >> 24) & 0xff);
    }

    public int GetInt32(int offset)
    {
        // Valid offsets are 0 to 4, so the read stays inside the 8-byte buffer.
        return (((int)packet[3+offset] & 0xff) << 24) | (((int)packet[2+offset] & 0xff) << 16) |
                (((int)packet[1+offset] & 0xff) << 8 )| ((int)packet[0+offset] & 0xff);
    }

    public int GetUint8(int offset)
    {
        // Returns 0..255 for offset 0 to 7.
        return ((int)packet[offset] & 0xff);
    }

}

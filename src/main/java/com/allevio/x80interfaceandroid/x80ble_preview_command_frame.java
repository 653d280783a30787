/*
 * Holds a 4-byte preview command frame on its own fixed buffer instead of the shared packet base
 * class. The whole frame is a single little-endian 32-bit command code, read with Command and
 * written with setCommand. Pairs of request and acknowledge codes cover start, stop, manual
 * trigger and LED enable or disable.
 */
package com.allevio.x80interfaceandroid;

class x80ble_preview_command_frame
{
    public static final int X80BLE_PREVIEW_COMMAND_START_RQ = 1;
    public static final int X80BLE_PREVIEW_COMMAND_START_AK = 2;
    public static final int X80BLE_PREVIEW_COMMAND_STOP_RQ = 3;
    public static final int X80BLE_PREVIEW_COMMAND_STOP_AK = 4;

    public static final int X80BLE_PREVIEW_COMMAND_MANTRIG_RQ = 5;
    public static final int X80BLE_PREVIEW_COMMAND_MANTRIG_AK = 6;

    public static final int X80BLE_PREVIEW_COMMAND_ENLED_RQ = 7;
    public static final int X80BLE_PREVIEW_COMMAND_ENLED_AK = 8;

    public static final int X80BLE_PREVIEW_COMMAND_DISLED_RQ = 9;
    public static final int X80BLE_PREVIEW_COMMAND_DISLED_AK = 10;

    public static final int X80_BLE_PREVIEW_COMMAND_PORT = 26;


    public x80ble_preview_command_frame() { }

    public x80ble_preview_command_frame(byte[] data)
    {
        setData(data);
    }

    /**
     * Field initializers run before the constructor body, so the array already exists when the
     * byte[] constructor calls setData.
     */
    byte[] packet = new byte[4];

    public byte[] getData()
    {
        // Returns the internal array itself, so a caller that changes it changes this frame.
        return packet;
    }

    /**
     * Copies only the first 4 bytes and ignores the rest. For shorter input it returns false and
     * leaves the buffer as it was, zeros if it is new.
     */
    public boolean setData(byte[] data)
    {
        if(data.length >= 4)
        {
            System.arraycopy(data, 0, packet, 0, 4);
            return true;
        }
        else
            return false;
    }

    public int Command()
    {
        // Little-endian: bytes 02 00 00 00 give START_AK, 2.
        return  (((int)packet[3] & 0xff) << 24) | (((int)packet[2] & 0xff) << 16) |
                (((int)packet[1] & 0xff) << 8 )| ((int)packet[0] & 0xff);
    }

    public void setCommand(int cmd)
    {
        // Stores the low byte first, the same order Command reads.
        packet[0] = (byte)(cmd & 0xff);
        packet[1] = (byte)((cmd >> 8) & 0xff);
        packet[2] = (byte)((cmd >> 16) & 0xff);
        packet[3] = (byte)((cmd >> 24) & 0xff);
    }

}

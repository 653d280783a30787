/*
 * Wraps a byte buffer for the file-transfer exchange on the transmitter and receiver ports, and
 * defines command codes for the request, data, acknowledge and completion steps and for stream
 * positioning. Fields are written little-endian into the inherited packet array, so setLength must
 * allocate a buffer large enough for the highest offset before any setter is used.
 */
package com.allevio.x80interfaceandroid;

class x80ble_file_transfer extends x80ble_packet_class
{
    /**
     * Transmitter and receiver sides use neighbouring port numbers, 24 and 25.
     */
    public static final int X80_BLE_FILE_TRANSFER_TXER_PORT = 24;
    public static final int X80_BLE_FILE_TRANSFER_RXER_PORT = 25;
    //message cmd
    public static final int X80BLE_FILE_TRANSFER_CMD_REQUEST = 1;
    /**
     * Replies to a request, such as accept or reject, take the codes that follow it.
     */
    public static final int X80BLE_FILE_TRANSFER_CMD_ACCEPT   = 2;
    public static final int X80BLE_FILE_TRANSFER_CMD_REJECT   = 3;
    public static final int X80BLE_FILE_TRANSFER_CMD_DATA   = 4;
    public static final int X80BLE_FILE_TRANSFER_CMD_ACK = 5;
    public static final int X80BLE_FILE_TRANSFER_CMD_COMPLETE = 6;
    public static final int X80BLE_FILE_TRANSFER_CMD_RESTART = 7;
    public static final int X80BLE_FILE_TRANSFER_CMD_DONE = 8;
    //stream part
    public static final int X80BLE_FILE_TRANSFER_CMD_ACCSTREAM = 10;
    /**
     * Stream commands start at 10, leaving a gap after the file commands that end at 8.
     */
    public static final int X80BLE_FILE_TRANSFER_CMD_STREAMDAT = 11;
    public static final int X80BLE_FILE_TRANSFER_CMD_STREAMPOSQ = 12;
    public static final int X80BLE_FILE_TRANSFER_CMD_STREAMPOSA = 13;


    public x80ble_file_transfer(byte[] packet) {
        super(packet);
    }

    @Override
    public void setLength(int len) {
        packet = new byte[len];
    }

    /**
     * Writes the low byte first: 0x1234 stores 0x34 at offset and 0x12 at offset+1. Bits above 16
     * are dropped.
     */
    public void SetInt16(int offset, int value)
    {
        packet[offset] = (byte)(value & 0xff);
        packet[offset+1] = (byte)((value >> 8) & 0xff);
    }

    public void SetInt8(int offset, int value)
    {
        packet[offset] = (byte)(value & 0xff);
    }


}

/*
 * Carries the remote-flash test exchange: a reference ID, an exposure time, a 16-bit command,
 * result flags, and battery-box and XLB voltage and current readings. This class declares its own
 * 20-byte packet that hides the base field. Received bytes go through setData and are read by the
 * inherited getters. The setters build an outgoing frame in the separate array that getData
 * returns. The no-arg constructor leaves the base buffer null, so only setters and getData work on
 * such an object.
 */
package com.allevio.x80interfaceandroid;

public class x80ble_rmflash_test_results_frame extends x80ble_packet_class
{
    /**
     * These codes go in the 16-bit command field at offset 8.
     */
    static final int X80_REMOTE_FLASH_TEST_REQUEST_START = 1;
    static final int X80_REMOTE_FLASH_TEST_REQUEST_DONE = 2;
    static final int X80_REMOTE_FLASH_TEST_RUNNING = 3;
    static final int X80_REMOTE_FLASH_TEST_COMPLETE = 4;
    static final int X80_REMOTE_FLASH_TEST_ERROR = 5;
    static final int X80_REMOTE_FLASH_MANUAL_FLASH_REQ = 6;
    static final int X80_REMOTE_FLASH_MANUAL_FLASH_RUN = 7;
    static final int X80_REMOTE_FLASH_MANUAL_FLASH_DONE = 8;
    static final int X80_REMOTE_FLASH_REDUCE_VIDEO_PWR = 9;
    /**
     * Bytes 0 to 19: ID, exposure time, command, flags and four 16-bit measurements.
     */
    static final int PACKET_SIZE = 20;

    private  static final int ID_OFFSET = 0; // reference id
    private  static final int EXP_TIME_OFFSET = 4;

    private  static final int CMD_OFFSET = 8;
    /**
     * Flags take 2 bytes, though only bits up to 0x80 are defined.
     */
    private  static final int TEST_RESULT_FLAGS_OFFSET = 10;

    static final int X80RMFLASH_STATUS_BIT_STR1FAIL =  0x02;
    static final int X80RMFLASH_STATUS_BIT_STR2FAIL =  0x04;
    static final int X80RMFLASH_STATUS_BIT_STR3FAIL =  0x08;
    static final int X80RMFLASH_STATUS_BIT_BOARDOVERHEAT =  0x40;
    static final int X80RMFLASH_STATUS_BIT_BATT_VOLT_FAILURE = 0x20;
    static final int X80RMFLASH_STATUS_BIT_BATT_CURR_FAILURE = 0x10;
    /**
     * Set alongside a specific failure bit: flags 0x05 mean any-failure plus STR2FAIL.
     */
    static final int X80RMFLASH_STATUS_BIT_FAILDETECTED =   0x01;// any failure
    static final int X80RMFLASH_STATUS_BIT_PASSED =  0x80;


    /**
     * Each measurement is an unsigned 16-bit value at the offsets below.
     */
    private  static final int  BATT_BOX_VOLT_OFFSET = 12;
    private  static final int  BATT_BOX_CURR_OFFSET = 14;
    private  static final int  XLB_VOLT_OFFSET = 16;
    private  static final int  XLB_CURR_OFFSET = 18;

    public x80ble_rmflash_test_results_frame()
    {}


    public x80ble_rmflash_test_results_frame(byte[] d)
    {
        // Fills the base-class buffer that the getters read, not the outgoing array.
        setData(d);
    }

    // outgoing buffer: the setters below write here, getData() returns it;
    // the getters read the received data held by the base class
    byte[] packet = new byte[PACKET_SIZE];

    public byte[] getData()
    {
        return packet;
    }

    public int get_id()
    {
        // Reads received bytes 0 to 3.
        return GetInt32(ID_OFFSET);
    }


    public int get_exp_time()
    {
        return GetInt32(EXP_TIME_OFFSET);
    }

    public int get_cmd()
    {
            // Unsigned 16-bit command, compared against the X80_REMOTE_FLASH codes.
            return GetInt16(CMD_OFFSET);
    }

    public int get_test_result_flags()
    {
        // Test individual bits, for example (flags & X80RMFLASH_STATUS_BIT_PASSED) != 0.
        return GetInt16(TEST_RESULT_FLAGS_OFFSET);
    }

    public int batt_box_measured_volt()
    {
            // Returns 0..65535 from received bytes 12 and 13.
            return GetInt16(BATT_BOX_VOLT_OFFSET);
    }

    public int batt_box_measured_curr()
    {
            // Received bytes 14 and 15.
            return GetInt16(BATT_BOX_CURR_OFFSET);
    }

    public int xlb_measured_curr()
    {
        // Received bytes 18 and 19.
        return GetInt16(XLB_CURR_OFFSET);
    }

    public int xlb_measured_volt()
    {
        // Received bytes 16 and 17.
        return GetInt16(XLB_VOLT_OFFSET);
    }

    public void setCommand(int val)
    {
        // Only the low 16 bits are kept: 0x10006 is stored as 6.
        packet[CMD_OFFSET] = (byte)(val & 0xff);
        packet[CMD_OFFSET+1] = (byte)((val >> 8) & 0xff);
    }
    public void setExpTime(int val)
    {
        // Full 32 bits, low byte first, into the outgoing array.
        packet[EXP_TIME_OFFSET] = (byte)(val & 0xff);
        packet[EXP_TIME_OFFSET+1] = (byte)((val >> 8) & 0xff);
        packet[EXP_TIME_OFFSET+2] = (byte)((val >> 16) & 0xff);
        packet[EXP_TIME_OFFSET+3] = (byte)((val >> 24) & 0xff);
    }
    public void setRefID(int val)
    {
        // Writes the outgoing reference ID into bytes 0 to 3.
        packet[ID_OFFSET] = (byte)(val & 0xff);
        packet[ID_OFFSET+1] = (byte)((val >> 8) & 0xff);
        packet[ID_OFFSET+2] = (byte)((val >> 16) & 0xff);
        packet[ID_OFFSET+3] = (byte)((val >> 24) & 0xff);
    }
}

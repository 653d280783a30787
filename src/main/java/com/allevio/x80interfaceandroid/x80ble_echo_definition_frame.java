/*
 * Read-only view of a 48-byte echo definition frame, laid out like the camera frame but with main
 * and auxiliary batteries and a power-flags word. Bits in the power flags decide whether each
 * battery drawable shows a rounded level or a faded image. The serial, mode, node and version
 * fields are read like those of the camera frame.
 */
package com.allevio.x80interfaceandroid;

import java.io.UnsupportedEncodingException;

public class x80ble_echo_definition_frame extends x80ble_packet_class {
    private static final int HARDWARE32_OFFSET = 0;
    private static final int SN_OFFSET = 4;
    private static final int SN_SIZE = 8;
    private static final int IVERSION32_OFFSET = 12;
    private static final int Main_batt_level32_OFFSET = 16;
    private static final int Main_batt_voltage32_OFFSET = 20;
    private static final int Aux_batt_level32_OFFSET = 24;
    private static final int Aux_batt_voltage32_OFFSET = 28;
    private static final int POWER_FLAGS_OFFSET = 32;
    /**
     * Mode and node are at 40 and 41, after the 8 bytes that start at the power-flags offset 32.
     */
    private static final int MODE8_OFFSET = 40;
    private static final int node8_OFFSET = 41;
    private static final int PIRVersion16_OFFSET = 42;
    private static final int XBeeVer32_OFFSET = 44;

    static final int X80BLE_MODE_UNREGISTERED = 0x01;
    static final int X80BLE_MODE_REGISTERED = 0x02;

    static final int PACKET_SIZE = 48;

    public x80ble_echo_definition_frame(byte[] array) {
        setData(array);
    }
    public int get_hardware(){
        return GetInt32(HARDWARE32_OFFSET);
    }
    public int get_power_flags(){
        return GetInt32(POWER_FLAGS_OFFSET);
    }
    public int get_main_batt_level(){
        return GetInt32(Main_batt_level32_OFFSET);
    }
    public int get_aux_batt_level(){
        return GetInt32(Aux_batt_level32_OFFSET);
    }
    /**
     * Flag bit 0x08 gates the main gauge. Without it the faded image is used; with it the level is
     * rounded to 0 to 19 segments, so 100 gives (1900+50)/100 = 19.
     */
    public String getMainBattDrawableName(){
        if((get_power_flags()&0x08)>0){
            int num_segments = 19;
            int val = ((get_main_batt_level() * num_segments) + 50) / 100;

            if(val<0)
                val = 0;
            if(val>num_segments)
                val = num_segments;

            return String.format("batt_12v_%d",val);
        }else{
            return String.format("batt_12v_faded_bw");
        }
    }
    /**
     * Flag bit 0x10 gates the AA gauge, which has 28 segments. For example 40 gives (1120+50)/100
     * = 11, which is "battery_aa_11".
     */
    public String getAuxBattDrawableName(){
        if((get_power_flags()&0x10)>0){
            int num_segments = 28;
            int val = ((get_aux_batt_level() * num_segments) + 50) / 100;

            if(val<0)
                val = 0;
            if(val>num_segments)
                val = num_segments;

            return String.format("battery_aa_%d",val);
        }else{
            return String.format("battery_aa_faded");
        }
    }

    public String get_SN(){
        String sn = "...";

        try {
            sn = new String(packet,SN_OFFSET,SN_SIZE,"ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return sn;
    }

    public byte get_mode(){
        return packet[MODE8_OFFSET];
    }
    public int get_node(){
        return packet[node8_OFFSET] & 0xFF;
    }

    /**
     * Same byte layout as the camera version: little-endian build in bytes 12 and 13, revision in
     * 14, major in 15.
     */
    public String getEchoVersion(){
        int build = ((packet[IVERSION32_OFFSET+1] & 0xFF) << 8) | (packet[IVERSION32_OFFSET] & 0xFF);
        int rev = packet[14] & 0xFF;
        int maj = packet[15] & 0xFF;

        return String.format("v.%d.%d.%d",maj,rev,build);
    }

    public String getPIRVersion(){
        int pir_ver = packet[PIRVersion16_OFFSET] & 0xFF;
        return String.format("v.%d",pir_ver);
    }

    public String getRadioVersion(){
        int radio_ver = ((packet[XBeeVer32_OFFSET+1] & 0xFF) << 8) | (packet[XBeeVer32_OFFSET] & 0xFF);
        return String.format("v.%04X",radio_ver);
    }

    public String getMainBattVoltage(){
        int millivolts = ((packet[Main_batt_voltage32_OFFSET+1]&0xFF)<<8) | (packet[Main_batt_voltage32_OFFSET]&0xFF);
        float volts = (float)millivolts/1000f;

        return String.format("%.1fV",volts);
    }

    /**
     * Reads only the low 16 bits of the auxiliary voltage field, in millivolts, and formats it
     * with one decimal place.
     */
    public String getAuxBattVoltage(){
        int millivolts = ((packet[Aux_batt_voltage32_OFFSET+1]&0xFF)<<8) | (packet[Aux_batt_voltage32_OFFSET]&0xFF);
        float volts = (float)millivolts/1000f;

        return String.format("%.1fV",volts);
    }

}

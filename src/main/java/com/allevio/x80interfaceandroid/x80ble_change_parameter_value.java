/*
 * Parameter-change packet for port 39; its setters write an 8-bit value, or a little-endian 16-bit
 * value, at an offset the caller chooses inside the base class's packet array.
 */
package com.allevio.x80interfaceandroid;

class x80ble_change_parameter_value extends x80ble_packet_class {
    public static final int X80BLE_CHANGE_WALKTEST_PIR= 0x01;
    public static final int X80BLE_CHANGE_SETTINGS_PARAM_PIR= 0x02;
    public static final int X80_BLE_CHANGE_PARAMETER_VALUE_PORT = 39;


    public x80ble_change_parameter_value(byte[] array) {
        super(array);
    }

    public void SetInt16(int offset,int int16_value){
        packet[offset]   = (byte)(int16_value & 0xFF);
        packet[offset+1] = (byte)((int16_value>>8)&0xFF);
    }

    public void SetInt8(int offset,int int8_value){
        packet[offset]   = (byte)(int8_value & 0xFF);
    }


}

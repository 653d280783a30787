/*
 * Builds and reads 8-byte activator command packets for port 64. setCommand writes a 32-bit
 * command little-endian into bytes 0 to 3. setActivationCommand also puts a 16-bit exposure in
 * bytes 4 and 5 and zeroes bytes 6 and 7. Command reads the first four bytes back.
 */
package com.allevio.x80interfaceandroid;

class x80ble_activator_command_frame {
    public static final int X80BLE_ACTIVATOR_COMMAND_START_RQ= 0x01;
    public static final int X80BLE_ACTIVATOR_COMMAND_START_AK= 0x02;
    public static final int X80BLE_ACTIVATOR_COMMAND_STOP_RQ= 0x03;
    public static final int X80BLE_ACTIVATOR_COMMAND_STOP_AK= 0x04;
    public static final int X80BLE_ACTIVATOR_COMMAND_ACTIVATE_RQ= 0x05;
    public static final int X80BLE_ACTIVATOR_COMMAND_ACTIVATE_AK= 0x06;
    public static final int X80_BLE_ACTIVATOR_COMMAND_PORT = 64;

    /**
     * getData returns this array itself, so later setters change data already handed out.
     */
    byte[] packet = new byte[8];

    public x80ble_activator_command_frame() {

    }

    public x80ble_activator_command_frame(byte[] array) {
        setData(array);
    }
    public byte [] getData(){
        return packet;
    }

    /**
     * Copies only the first four bytes; bytes 4 to 7 keep their earlier contents. An array shorter
     * than four bytes leaves the packet unchanged and returns false.
     */
    public boolean setData(byte[] array){
        if (array.length>=4){
            System.arraycopy(array,0,packet,0,4);
            return true;
        }
        return false;
    }

    /**
     * Little-endian read; for example bytes 05 00 00 00 give 5.
     */
    public int Command(){
        return ((packet[3]&0xFF)<<24) | ((packet[2]&0xFF)<<16) | ((packet[1]&0xFF)<<8) | (packet[0]&0xFF);
    }

    public void setCommand(int value){
        packet[0]= (byte)(value & 0xFF);
        packet[1]= (byte)((value>>8) & 0xFF);
        packet[2]= (byte)((value>>16) & 0xFF);
        packet[3]= (byte)((value>>24) & 0xFF);
    }

    /**
     * Only the low 16 bits of exposure are kept; for example 1000 is stored as bytes E8 03.
     */
    public void setActivationCommand(int value,int exposure){
        packet[0]= (byte)(value & 0xFF);
        packet[1]= (byte)((value>>8) & 0xFF);
        packet[2]= (byte)((value>>16) & 0xFF);
        packet[3]= (byte)((value>>24) & 0xFF);
        packet[4]= (byte)(exposure & 0xFF);
        packet[5]= (byte)((exposure>>8) & 0xFF);
        packet[6]= (byte)(0);
        packet[7]= (byte)(0);
    }
}

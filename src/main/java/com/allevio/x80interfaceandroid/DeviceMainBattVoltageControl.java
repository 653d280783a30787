package com.allevio.x80interfaceandroid;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

/**
 * Shows the external battery level and voltage for Echo and RM flash devices from definition
 * frames.
 */
public class DeviceMainBattVoltageControl extends DeviceControlPanelItem {

    public DeviceMainBattVoltageControl(){

        viewResID = R.layout.device_main_batt_voltage_template;
    }

    @Override
    public void PreactivateItem() {

        super.PreactivateItem();

        Log.d("X80 Remote", "Firmware made visible!!!");

        BLEX80Com.getInstance().RegisterPacketObserver(17, commObserver);

    }



    @Override
    public void ActivateItem(int hw_type, int dev_hw)
    {

        super.ActivateItem(hw_type, dev_hw);



        // Only hardware type 2 keeps the observer registered in PreactivateItem; other types hide
        // the item and stop listening for definition frames.
        if (hw_type == 2) {

            controlView.setVisibility(View.VISIBLE);

        }
        else{

            controlView.setVisibility(View.GONE);

            BLEX80Com.getInstance().RemovePacketObserver(17, commObserver);

        }
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {


            if(packet_type == 17) {

                // A definition frame needs at least 4 bytes to hold the 32-bit hardware id read at
                // offset 0.
                if (data.length < 4) return;


                final x80ble_packet_class packet = new x80ble_packet_class(data);

                final int dev_hw = packet.GetInt32(0);



                if(dev_hw == 128 ||
                        dev_hw == 80 ||
                        dev_hw == 130){

                    // Camera frames are parsed but the UI update does nothing, so the battery text
                    // is left unchanged for cameras.
                    final x80ble_camera_definition_frame in_packet = new x80ble_camera_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        final private x80ble_camera_definition_frame camera_packet = in_packet;

                        @Override
                        public void run() {




                        }
                    });




                }
                else if(dev_hw == 68){

                    final x80ble_echo_definition_frame in_packet = new x80ble_echo_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        final private x80ble_echo_definition_frame echo_packet = in_packet;

                        @Override
                        public void run() {

                            // bit 8: external battery present
                            if((echo_packet.get_power_flags() & 8) > 0) {

                                TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                                MainVoltage5vTxt.setText("External Battery: " + echo_packet.get_main_batt_level() + "% (" + echo_packet.getMainBattVoltage() + ")");

                            }else{

                                TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                                MainVoltage5vTxt.setText("External Battery: Not Connected");

                            }

                        }
                    });

                }
                else if(dev_hw == 82){

                    final x80ble_rmflash_definition_frame in_packet = new x80ble_rmflash_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        final private x80ble_rmflash_definition_frame rmflash_packet = in_packet;

                        @Override
                        public void run() {

                            TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                            // RM flash frames always show a level, since no presence flag is
                            // checked for them.
                            MainVoltage5vTxt.setText("External Battery: " + rmflash_packet.get_batt_level() + "% (" + rmflash_packet.getMainBattVoltage() + ")");

                        }
                    });

                }
            }
        }
    };

    private String byteArrayToStr(byte[] b, int offset, int strlen){
        String ret = "";
        int i;

        for(i = 0; (i < strlen) && (b[i + offset] != 0); i++);

        try {
            ret = new String(b, offset, i, "ASCII");
        }
        catch(UnsupportedEncodingException e){}

        return(ret);
    }
}

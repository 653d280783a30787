/*
 * Shows the external battery level and voltage for Echo and RM flash devices, read from their
 * definition frames. PreactivateItem registers the observer, and ActivateItem keeps it only in
 * registered mode, so the text updates only while the panel is visible. Each frame is parsed by
 * hardware id into its own definition frame type, and the text is set on the UI thread; camera
 * frames are parsed but leave the text unchanged.
 */
package com.allevio.x80interfaceandroid;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class DeviceMainBattVoltageControl extends DeviceControlPanelItem {

    public DeviceMainBattVoltageControl(){

        viewResID = R.layout.device_main_batt_voltage_template;
    }

    @Override
    public void PreactivateItem() {

        super.PreactivateItem();

        Log.d("X80 Remote", "Firmware made visible!!!");

        BLEX80Com.getInstance().RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commObserver);

    }



    @Override
    public void ActivateItem(int newState, int hardware)
    {

        super.ActivateItem(newState, hardware);



        // Only the registered mode keeps the observer registered in PreactivateItem; other modes hide
        // the item and stop listening for definition frames.
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED) {

            controlView.setVisibility(View.VISIBLE);

        }
        else{

            controlView.setVisibility(View.GONE);

            BLEX80Com.getInstance().RemovePacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commObserver);

        }
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {


            if(packet_type == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {

                // Four bytes are enough to read the hardware id; each frame class below gets the
                // whole array.
                if (data.length < 4) return;


                final x80ble_packet_class packet = new x80ble_packet_class(data);

                final int dev_hw = packet.GetInt32(0);



                // Cameras, Echo and RM flash each take a separate branch; any other hardware id is
                // ignored.
                if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_CAMERA ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X80_FLIRCAM ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X82_CAMERA){

                    final x80ble_camera_definition_frame in_packet = new x80ble_camera_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        final private x80ble_camera_definition_frame camera_packet = in_packet;

                        @Override
                        public void run() {




                        }
                    });




                }
                else if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_ECHO){

                    final x80ble_echo_definition_frame in_packet = new x80ble_echo_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        // The Runnable keeps its own final reference to the parsed frame for use
                        // when it runs.
                        final private x80ble_echo_definition_frame echo_packet = in_packet;

                        @Override
                        public void run() {

                            // bit 8: external battery present
                            if((echo_packet.get_power_flags() & 8) > 0) {

                                TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                                // A level of 80 reads "External Battery: 80% (" followed by the
                                // voltage text and ")".
                                MainVoltage5vTxt.setText("External Battery: " + echo_packet.get_main_batt_level() + "% (" + echo_packet.getMainBattVoltage() + ")");

                            }else{

                                TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                                // When the flag is clear the text shows Not Connected instead of
                                // keeping an older reading.
                                MainVoltage5vTxt.setText("External Battery: Not Connected");

                            }

                        }
                    });

                }
                else if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_RMFLASH){

                    final x80ble_rmflash_definition_frame in_packet = new x80ble_rmflash_definition_frame(data);

                    runOnUiThread(new Runnable() {

                        final private x80ble_rmflash_definition_frame rmflash_packet = in_packet;

                        @Override
                        public void run() {

                            TextView MainVoltage5vTxt = (TextView) controlView.findViewById(R.id.textViewMainBattVoltage);
                            // RM flash frames always show a level and voltage, because no presence
                            // flag is checked.
                            MainVoltage5vTxt.setText("External Battery: " + rmflash_packet.get_batt_level() + "% (" + rmflash_packet.getMainBattVoltage() + ")");

                        }
                    });

                }
            }
        }
    };

    /**
     * Returns the bytes from offset up to the first zero byte or strlen bytes, decoded as ASCII,
     * or an empty string if decoding throws.
     */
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

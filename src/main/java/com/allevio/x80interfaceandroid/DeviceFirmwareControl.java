/*
 * Shows one firmware version line at a time for a camera, Echo or RM flash device, and cycles
 * through device, radio, Powerboss and PIR versions on each button press. PreactivateItem
 * registers the observer for definition frames, which fills the four version strings from the
 * frame type that matches the hardware id and then redraws. ActivateItem resets display_index to
 * -1, so the first frame after activation starts the cycle at the device version. RefreshText
 * writes the text view and skips entries whose version is null.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeviceFirmwareControl extends DeviceControlPanelItem {

    private String device_version_str;
    private String radio_version_str;
    private String powerboss_ver_str;
    private String pir_ver_str;

    /**
     * Position in the cycle: 0 device, 1 radio, 2 Powerboss, 3 PIR. -1 means no frame has been
     * shown yet, and RefreshText can leave it at 4 when the last entries are missing.
     */
    private int display_index;


    public DeviceFirmwareControl(){

        viewResID = R.layout.device_firmware_template;

    }

    /**
     * Relies on switch fall-through: cases 2 and 3 return only when their string is set, otherwise
     * they advance display_index and drop into the next case. Example: for an Echo, Powerboss is
     * null, so index 2 becomes 3 and PIR is shown; if PIR is also null the index ends at 4 and the
     * default shows N/A.
     */
    private void RefreshText(){
        switch(display_index){
            case 0: ((TextView)controlView.findViewById(R.id.textViewFirmwareVer)).setText("Firmware: " + device_version_str); break;
            case 1: ((TextView)controlView.findViewById(R.id.textViewFirmwareVer)).setText("Radio: " + radio_version_str); break;
            // a missing version skips on to the next entry
            case 2: if(powerboss_ver_str != null){((TextView)controlView.findViewById(R.id.textViewFirmwareVer)).setText("Powerboss: " + powerboss_ver_str); return;}
                display_index++;
            case 3: if(pir_ver_str != null){((TextView)controlView.findViewById(R.id.textViewFirmwareVer)).setText("PIR: " + pir_ver_str); return;}
                display_index++;
            default:  ((TextView)controlView.findViewById(R.id.textViewFirmwareVer)).setText("Firmware: N/A"); break;
        }

    }

    @Override
    public View makeView(View parent, Activity act) {

        View returnView = super.makeView(parent, act);

        Button More_Info_Button = controlView.findViewById(R.id.vercontrol_buttonMoreInfo);
        More_Info_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Wraps past 3 to 0; an index of 4 left by RefreshText becomes 5 and also wraps to
                // 0.
                display_index++;
                if(display_index > 3)display_index = 0;

                RefreshText();
            }
        });
        return returnView;

    }

    @Override
    public void PreactivateItem() {

        super.PreactivateItem();

        Log.d("X80 Remote", "Virmware made visible!!!");

        BLEX80Com.getInstance().RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commObserver);

    }

    @Override
    public void ActivateItem(int newState, int hardware)
    {

        super.ActivateItem(newState, hardware);

        // -1 marks that no definition frame has been shown since activation.
        display_index = -1;


        controlView.setVisibility(View.VISIBLE);
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {
            if(packet_type == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {

                // A frame is dropped only when it is shorter than all three definition sizes.
                if(data.length < x80ble_camera_definition_frame.PACKET_SIZE &&
                        data.length < x80ble_echo_definition_frame.PACKET_SIZE &&
                        data.length < x80ble_rmflash_definition_frame.PACKET_SIZE ) return;


                final x80ble_packet_class packet = new x80ble_packet_class(data);

                final int dev_hw = packet.GetInt32(0);

                // Only these six hardware ids update the versions; frames from other devices leave
                // the current text as it is.
                if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_CAMERA ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_UWSX80_CAMERA ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X80_FLIRCAM ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X82_CAMERA ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X80_ECHO ||
                        dev_hw == x80_devices.NETWORK_NODE_HW_X80_RMFLASH ) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // 68: Echo, 82: RM flash, others: cameras
                            if (dev_hw == x80_devices.NETWORK_NODE_HW_X80_ECHO) {

                                final x80ble_echo_definition_frame in_packet = new x80ble_echo_definition_frame(packet.packet);

                                device_version_str = in_packet.getEchoVersion();
                                radio_version_str = in_packet.getRadioVersion();
                                // Each branch sets the versions its frame type lacks to null, so
                                // values from an earlier device are not shown in the cycle.
                                powerboss_ver_str = null;
                                pir_ver_str = in_packet.getPIRVersion();



                            }
                            else if (dev_hw == x80_devices.NETWORK_NODE_HW_X80_RMFLASH) {

                                x80ble_rmflash_definition_frame in_packet = new x80ble_rmflash_definition_frame(packet.packet);

                                device_version_str = in_packet.getRMFlashVersion();
                                radio_version_str = in_packet.getRadioVersion();
                                powerboss_ver_str = null;
                                pir_ver_str = null;

                            }
                            else {

                                x80ble_camera_definition_frame in_packet = new x80ble_camera_definition_frame(packet.packet);

                                device_version_str = in_packet.getCameraVersion();
                                radio_version_str = in_packet.getRadioVersion();
                                powerboss_ver_str = in_packet.getPowerbossVersion();
                                pir_ver_str = in_packet.getPIRVersion();


                            }

                            // The first frame after activation starts at the device version; later
                            // frames keep the user's current position.
                            if(display_index < 0) display_index = 0;

                            RefreshText();

                        }
                    });
                }
            }
        }
    };

}

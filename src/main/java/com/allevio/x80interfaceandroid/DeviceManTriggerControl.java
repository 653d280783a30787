/*
 * Gives a registered device a manual trigger button that sends a preview command frame holding the
 * manual-trigger request. ActivateItem shows the button and registers an observer only in
 * registered mode, and otherwise hides it and removes the observer. PreactivateItem is overridden
 * with an empty body, so nothing is registered before activation.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public class DeviceManTriggerControl extends DeviceControlPanelItem {

    private static final int X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT = 0x0f;



    public DeviceManTriggerControl(){

        viewResID = R.layout.device_manual_trigger_template;

    }

    /**
     * This override does not call super, so the base PreactivateItem does not run for this item.
     */
    @Override
    public void PreactivateItem() {


    }

    @Override
    public View makeView(View parent, Activity act){
        View returnView = super.makeView(parent, act);

        Button trigger_Button = controlView.findViewById(R.id.control_buttonManTrigger);
        trigger_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new frame is built on each press, and getData supplies the bytes sent on the
                // preview command port.
                x80ble_preview_command_frame preview_command_frame = new x80ble_preview_command_frame();
                preview_command_frame.setCommand(x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_MANTRIG_RQ);
                BLEX80Com.getInstance().SendPacket(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT,
                        preview_command_frame.getData());

            }
        });

        return returnView;
    }


    @Override
    public void ActivateItem(int newState, int hardware)
    {

        super.ActivateItem(newState, hardware);


        if(newState == x80ble_rmflash_definition_frame.X80BLE_MODE_REGISTERED) {

            controlView.setVisibility(View.VISIBLE);
            // Registration and removal use the same port number and the same observer, so a later
            // activation outside registered mode undoes this one.
            BLEX80Com.getInstance().RegisterPacketObserver(5, commObserver);

        }else{

            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(5, commObserver);

        }
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {
            if(packet_type == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {
                // Frames shorter than the RM flash definition size are ignored before the hardware
                // id is read.
                if(data.length < x80ble_rmflash_definition_frame.PACKET_SIZE)return;

                final x80ble_packet_class packet = new x80ble_packet_class(data);

                final int dev_hw = packet.GetInt32(0);

                if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_RMFLASH){

                    runOnUiThread(new Runnable() {

                        private int dev_hw;
                        x80ble_packet_class in_packet;

                        // init stores the frame and hardware id in the Runnable's fields and
                        // returns the same Runnable, so both are set before runOnUiThread receives
                        // it.
                        private Runnable init (x80ble_packet_class in_packet_, int dev_hw_)
                        {
                            in_packet = in_packet_;
                            dev_hw = dev_hw_;

                            return this;
                        }

                        @Override
                        public void run() {

                        }
                    }.init(
                            packet,
                            dev_hw)
                    );
                }
            }
        }
    };

}

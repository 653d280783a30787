package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * Item with a button that sends a manual trigger request to the device.
 */
public class DeviceManTriggerControl extends DeviceControlPanelItem {

    private static final int X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT = 0x0f;



    public DeviceManTriggerControl(){

        viewResID = R.layout.device_manual_trigger_template;

    }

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
                x80ble_preview_command_frame preview_command_frame = new x80ble_preview_command_frame();
                // Command 5 wrapped in a preview command frame is sent on port 26 as the manual
                // trigger.
                preview_command_frame.setCommand(5);
                BLEX80Com.getInstance().SendPacket(26,
                        preview_command_frame.getData());

            }
        });

        return returnView;
    }


    @Override
    public void ActivateItem(int hw_type, int dev_hw)
    {

        super.ActivateItem(hw_type, dev_hw);


        if(hw_type == 2) {

            controlView.setVisibility(View.VISIBLE);
            // The observer is registered for packet type 5 but only acts on type 17, so packets on
            // this registration are ignored.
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
            if(packet_type == 17) {
                // RM flash definition frames are accepted only at 52 bytes or more.
                if(data.length < 52)return;

                final x80ble_packet_class packet = new x80ble_packet_class(data);

                final int dev_hw = packet.GetInt32(0);

                if(dev_hw == 82){

                    runOnUiThread(new Runnable() {

                        private int dev_hw;
                        x80ble_packet_class in_packet;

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

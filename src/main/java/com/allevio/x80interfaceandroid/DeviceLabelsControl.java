/*
 * Requests the device settings when the panel is activated in registered mode and shows the two
 * 32-byte labels from the reply; in any other mode it hides the panel and unregisters the reply
 * observer.
 */
package com.allevio.x80interfaceandroid;

import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

/**
 * Shows the two text labels read from the device; they are requested only in the registered mode.
 */
public class DeviceLabelsControl extends DeviceControlPanelItem {




    public DeviceLabelsControl(){

        viewResID = R.layout.device_labels_template;

    }

    @Override
    public void ActivateItem(int newState, int hardware)
    {

        // The observer is registered before the request is sent, so it is in place before any
        // reply arrives; each registered activation sends a fresh request.
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED) {

            controlView.setVisibility(View.VISIBLE);
            // labels arrive on 30 after a request on 29
            BLEX80Com.getInstance().RegisterPacketObserver(x80ble_packet_class.X80_BLE_SETTINGS_REQUEST_AK_PORT, commObserver);
            BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_SETTINGS_REQUEST_RQ_PORT, null);
        }else{
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(x80ble_packet_class.X80_BLE_SETTINGS_REQUEST_AK_PORT, commObserver);
        }


    }

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {
            if (packet_type == x80ble_packet_class.X80_BLE_SETTINGS_REQUEST_AK_PORT) {

                // Only the 40-byte bound decides here, since any length under 40 is also under 48
                // and 52.
                if (data.length < 40 &&
                        data.length < 48 &&
                        data.length < 52) return;

                // Label 1 comes from bytes 0 to 31 and label 2 from bytes 32 to 63; a zero byte
                // ends either label early.
                final String label_1 = byteArrayToStr(data, 0, 32);
                final String label_2 = byteArrayToStr(data, 32, 32);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        TextView label_1_text = (TextView) controlView.findViewById(R.id.textViewTextLabel1);
                        label_1_text.setText("Text 1: " + label_1);

                        TextView label_2_text = (TextView) controlView.findViewById(R.id.textViewTextLabel2);
                        label_2_text.setText("Text 2: " + label_2);

                    }
                });
            }
        }
    };

    // reads a zero-terminated ASCII string of at most strlen bytes
    private String byteArrayToStr(byte[] b, int offset, int strlen){
        String ret = "";
        int i;

        // The loop has no body and only leaves i at the string length; for bytes 'A','B',0 it
        // stops at 2, and for 32 nonzero bytes it stops at strlen.
        for(i = 0; (i < strlen) && (b[i + offset] != 0); i++);

        try {
            // If decoding throws, ret keeps its empty-string start value.
            ret = new String(b, offset, i, "ASCII");
        }
        catch(UnsupportedEncodingException e){}

        return(ret);
    }

}

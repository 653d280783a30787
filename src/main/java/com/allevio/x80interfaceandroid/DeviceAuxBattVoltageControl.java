/*
 * Shows the auxiliary battery state of an echo device in a control panel row. PreactivateItem
 * registers an observer for device definition packets. Each packet that is long enough and reports
 * echo hardware is parsed and stored in echo_packet, and the text is then refreshed on the UI
 * thread. ActivateItem shows the row in the registered mode; otherwise it hides the row and
 * removes the observer.
 */
package com.allevio.x80interfaceandroid;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class DeviceAuxBattVoltageControl extends DeviceControlPanelItem {

    private x80ble_echo_definition_frame echo_packet;


    private X80BLEComObserver commObserver= new X80BLEComObserver() {
        @Override
        public void didReceivePacket(int type, byte data[]) {
            if (type == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {
                if (data.length >= x80ble_echo_definition_frame.PACKET_SIZE) {
                    // Packets shorter than PACKET_SIZE are ignored before parsing.
                    final x80ble_echo_definition_frame provframe = new x80ble_echo_definition_frame(data);

                    if (provframe.get_hardware() == x80_devices.NETWORK_NODE_HW_X80_ECHO) {
                        runOnUiThread(new Runnable() {
                            x80ble_echo_definition_frame inframe;

                            @Override
                            public void run() {
                                SetAuxVoltageText();
                            }

                            // init stores the frame in the outer echo_packet before the runnable
                            // is posted, so run shows whichever frame was stored last.
                            private Runnable init(x80ble_echo_definition_frame frame) {
                                echo_packet = frame;
                                return this;
                            }
                        }.init(provframe));
                    }
                }
            }
        }
    };

    public DeviceAuxBattVoltageControl() {
        super();
        viewResID = R.layout.device_aux_batt_voltage_template;
    }

    /**
     * Needs echo_packet to be set, which happens just before this is posted from the observer.
     */
    private void SetAuxVoltageText() {
        // bit 0x10 of the power flags is set when the aux battery is connected
        if ((echo_packet.get_power_flags() & 0x10) > 0) {
            ((TextView) controlView.findViewById(R.id.textViewAuxBattVoltage)).setText("5xAA Battery: " + echo_packet.get_aux_batt_level() + "% (" + echo_packet.getAuxBattVoltage() + ")");
        }
        else
            ((TextView) controlView.findViewById(R.id.textViewAuxBattVoltage)).setText("5xAA Battery: Not Connected");

    }

    @Override
    public void PreactivateItem() {
        super.PreactivateItem();
        Log.d("X80 Remote", "Virmware made visible!!!");
        BLEX80Com.getInstance().RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT,commObserver);
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        super.ActivateItem(newState, hardware);
        // Hiding also removes the observer, so PreactivateItem must run again before updates
        // resume.
        if (newState == x80ble_echo_definition_frame.X80BLE_MODE_REGISTERED) {
            controlView.setVisibility(View.VISIBLE);
        } else {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT,commObserver);
        }
    }

    private String byteArrayToStr(byte[] value, int offset, int maxlen) {
        int len = 0;
        //Determine the length of the string up to the first 0
        for (len=0; len<maxlen && value[len+offset] != 0; len++);

        String retval = "";

        try {
            retval = new String(value,offset,len,"ASCII");
        }
        catch (UnsupportedEncodingException e) {

        }

        return retval;
    }
}

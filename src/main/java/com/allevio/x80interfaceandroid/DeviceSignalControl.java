/*
 * Measures and displays signal strength for a registered camera. The Check button sends a measure
 * request with eight zero bytes. Replies on the RSSI acknowledge port drive four widgets (bar
 * image, description, button and busy indicator) through three states: busy while measuring, N/A
 * on failure or unknown, and otherwise a bar image with a text reading. Activation runs the base
 * handling, then shows the panel and attaches the observer only when registered. The drawable id
 * is looked up on the receiving thread; all view changes go through runOnUiThread.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceSignalControl extends DeviceControlPanelItem {

    public DeviceSignalControl() {
        viewResID = R.layout.device_signal_template;
    }

    @Override
    public void PreactivateItem() {
    }

    @Override
    public View makeView(View eBase, Activity top) {
        View itemView = super.makeView(eBase, top);

        // Start state: only the Check button is shown; the image, description and busy indicator
        // wait for a reply.
        controlView.findViewById(R.id.signalcontrols_imageRSSI).setVisibility(View.INVISIBLE);
        controlView.findViewById(R.id.signalcontrols_textDescr).setVisibility(View.INVISIBLE);
        controlView.findViewById(R.id.signalcontrols_buttonCheck).setVisibility(View.VISIBLE);
        controlView.findViewById(R.id.signalcontrols_Busy).setVisibility(View.INVISIBLE);

        ((Button)controlView.findViewById(R.id.signalcontrols_buttonCheck)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                x80ble_xsignal ePacket = new x80ble_xsignal();
                // Two 32-bit fields, at offsets 0 and 4 and both zero, fill the request payload.
                ePacket.SetInt32(0, 0);
                ePacket.SetInt32(4, 0);

                BLEX80Com.getInstance().SendPacket(x80ble_xsignal.X80_BLE_RSSI_MEASURE_RQ_PORT, ePacket.packet);
            }
        });


        return itemView;
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        super.ActivateItem(newState, hardware);
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            controlView.setVisibility(View.VISIBLE);
            BLEX80Com.getInstance().RegisterPacketObserver(x80ble_xsignal.X80_BLE_RSSI_MEASURE_AK_PORT, commObserver);
        } else
        {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(x80ble_xsignal.X80_BLE_RSSI_MEASURE_AK_PORT, commObserver);
        }
    }


    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(final int port, final byte[] packet) {

            // There is no port check here. In this class the observer is registered only for the
            // RSSI acknowledge port, and IsValid decides whether the packet is used.
            x80ble_xsignal rssi = new x80ble_xsignal(packet);
            if (rssi.IsValid()) {

                // 2147483646 marks a measurement still in progress
                if (rssi.getRSSI() == 2147483646)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is hidden while busy, so this panel cannot start a second
                            // request until a final result arrives.
                            controlView.findViewById(R.id.signalcontrols_imageRSSI).setVisibility(View.INVISIBLE);
                            controlView.findViewById(R.id.signalcontrols_textDescr).setVisibility(View.INVISIBLE);
                            controlView.findViewById(R.id.signalcontrols_buttonCheck).setVisibility(View.INVISIBLE);
                            controlView.findViewById(R.id.signalcontrols_Busy).setVisibility(View.VISIBLE);
                        }
                    });
                }
                else if (rssi.getRSSI() == x80ble_xsignal.X80BLE_RSSI_STATUS_FAILED || rssi.getRSSI() == x80ble_xsignal.X80BLE_RSSI_STATUS_UNKNOWN)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // GONE rather than INVISIBLE, so the N/A text takes the image's space.
                            controlView.findViewById(R.id.signalcontrols_imageRSSI).setVisibility(View.GONE);
                            controlView.findViewById(R.id.signalcontrols_textDescr).setVisibility(View.VISIBLE);
                            ((TextView)controlView.findViewById(R.id.signalcontrols_textDescr)).setText("N/A");

                            controlView.findViewById(R.id.signalcontrols_buttonCheck).setVisibility(View.VISIBLE);
                            controlView.findViewById(R.id.signalcontrols_Busy).setVisibility(View.INVISIBLE);

                        }
                    });
                }
                else {
                    // Bars are clamped to 1..8, so the drawable name below always carries a number
                    // in that range and the text's "of 8" holds.
                    int bars = rssi.getBars();
                    if (bars < 1)
                        bars = 1;
                    else if (bars > 8)
                        bars = 8;

                    // Builds a drawable name from the bar count: 3 bars looks up "xrssi3i" in this
                    // app's package. getIdentifier returns 0 when no such drawable exists.
                    int barsID = topActivity.getResources().getIdentifier(String.format("xrssi%di", bars), "drawable", topActivity.getPackageName());

                    runOnUiThread(new Runnable() {
                        // Copies of the values for the UI run. Inside run they shadow the outer
                        // rssi object and the bars variable.
                        private int rssi, bars, barsID;

                        private Runnable init(int rssi1, int bars1, int barsID1) {
                            barsID = barsID1;
                            rssi = rssi1;
                            bars = bars1;
                            return this;
                        }

                        @Override
                        public void run() {
                            controlView.findViewById(R.id.signalcontrols_imageRSSI).setVisibility(View.VISIBLE);
                            ((ImageView) controlView.findViewById(R.id.signalcontrols_imageRSSI)).setImageResource(barsID);
                            // The reading shows the bars and the measured value after a minus
                            // sign: 3 bars with an rssi of 70 reads "3 of 8, -70dBm".
                            controlView.findViewById(R.id.signalcontrols_textDescr).setVisibility(View.VISIBLE);
                            ((TextView) controlView.findViewById(R.id.signalcontrols_textDescr)).setText(String.format("%d of 8, -%ddBm", bars, rssi));
                            // The button returns once a final result is shown, allowing another
                            // measurement.
                            controlView.findViewById(R.id.signalcontrols_buttonCheck).setVisibility(View.VISIBLE);
                            controlView.findViewById(R.id.signalcontrols_Busy).setVisibility(View.INVISIBLE);
                        }
                    }.init(rssi.getRSSI(), bars, barsID));

                }

            }


        }

    };
}

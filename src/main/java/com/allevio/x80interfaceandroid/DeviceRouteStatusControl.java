/*
 * Shows whether a registered camera's route to the base is being pinged or is OK. Activation
 * registers for route-status replies and sends an empty request so that a first reply comes back;
 * deactivation hides the panel and detaches the observer. Each reply is parsed and validated on
 * the receiving thread, and only the checking flag is passed to the UI runnable.
 */
package com.allevio.x80interfaceandroid;

import android.view.View;
import android.widget.TextView;

public class DeviceRouteStatusControl extends DeviceControlPanelItem {

    public DeviceRouteStatusControl() {
        viewResID = R.layout.device_routestatus_template;
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            controlView.setVisibility(View.VISIBLE);
            BLEX80Com.getInstance().RegisterPacketObserver(x80ble_route_status.X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);

            // An empty payload: the port alone asks for status.
            BLEX80Com.getInstance().SendPacket(x80ble_route_status.X80_BLE_ROUTE_STATUS_RQ_PORT, new byte[] {});

        } else
        {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(x80ble_route_status.X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);
        }
    }


    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(final int port, final byte[] packet) {

            if (port == x80ble_route_status.X80_BLE_ROUTE_STATUS_AK_PORT) {

                x80ble_route_status r = new x80ble_route_status(packet);
                // Invalid replies change nothing, so the text keeps its last value.
                if (r.IsValidPacket()) {

                    runOnUiThread(new Runnable() {
                        boolean isChecking;

                        private Runnable init(boolean isChecking) {
                            this.isChecking = isChecking;
                            return this;
                        }

                        @Override
                        public void run() {
                            // Any valid reply that is not checking reads as OK.
                            if (this.isChecking) {
                                ((TextView) controlView.findViewById(R.id.controlsRouteOK_textView))
                                        .setText("Route to Base: Pinging...");
                            } else
                                ((TextView) controlView.findViewById(R.id.controlsRouteOK_textView))
                                        .setText("Route to Base: OK");

                        }
                    }.init(r.IsRouteChecking()));
                }

            } //end correct port
        } //end didreceive
    }; //end commObserver

}

/*
 * Shows which node a registered camera routes through and opens the reroute screen. Route replies
 * on the route-status acknowledge port are parsed into an x80ble_route_status_ex. The UI runnable
 * then stores the route number in currentRoute and writes the route text. The Reroute button
 * starts X80DeviceReroute with that stored number as an extra. No request is sent on activation;
 * the panel only waits for replies.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeviceRouteControl extends DeviceControlPanelItem {

    /**
     * The last valid route number seen, which is what the reroute screen receives. It stays 0
     * until a valid reply arrives.
     */
    private int currentRoute;

    public DeviceRouteControl() {
        viewResID = R.layout.device_route_template;
    }

    @Override
    public View makeView(View eBase, Activity top) {
        View itemView = super.makeView(eBase, top);

        ((Button)controlView.findViewById(R.id.controlRoute_buttonReroute)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(topActivity.getApplicationContext(), X80DeviceReroute.class);
                // The reroute screen gets the route under the key intCurrentRoute.
                intent.putExtra("intCurrentRoute" , currentRoute);
                topActivity.startActivity(intent);
            }
        });

        return itemView;
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            controlView.setVisibility(View.VISIBLE);
            BLEX80Com.getInstance().RegisterPacketObserver(x80ble_route_status_ex.X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);
        } else
        {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(x80ble_route_status_ex.X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);
        }
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(final int port, final byte[] packet) {

            if (port == x80ble_route_status_ex.X80_BLE_ROUTE_STATUS_AK_PORT) {
                runOnUiThread(new Runnable() {

                    x80ble_route_status_ex status;

                    // Parsing happens here, on the thread that delivered the packet; only
                    // validation and the view updates run later on the UI side.
                    private Runnable init(byte[] packet) {
                        status = new x80ble_route_status_ex(packet);
                        return this;
                    }

                    @Override
                    public void run() {

                  // An invalid reply leaves both the text and currentRoute unchanged.
                  if (status.IsValidPacket()) {
                            currentRoute = status.GetRoute();

                            // Route 0 is shown as the base; any other route shows the name carried
                            // in the reply.
                            if (status.GetRoute() == 0) {
                                ((TextView) controlView.findViewById(R.id.controlsRoute_textViewRouteTo)).
                                        setText("Route: Base");
                            } else
                                ((TextView) controlView.findViewById(R.id.controlsRoute_textViewRouteTo)).
                                        setText("Route: " + status.GetRouteName());

                   } //end if valid packet

                  } //end Runnable run()
              }.init(packet)); //end runnable
            } //end if correct port
        } //end didreceive
    }; //end commObserver
}

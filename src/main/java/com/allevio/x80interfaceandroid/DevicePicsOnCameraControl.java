/*
 * Shows how many pictures a registered camera holds, in a single line of text. Activation
 * registers for replies on port 19 and at once sends a request on port 18. The exception is the
 * Echo hardware value, where the panel is hidden and detached just as when unregistered. Replies
 * are decoded on the receiving thread, and the count is passed to runOnUiThread for display.
 */
package com.allevio.x80interfaceandroid;

import android.view.View;
import android.widget.TextView;

public class DevicePicsOnCameraControl extends DeviceControlPanelItem {

    private static final int X80_BLE_CAMERA_PICSTATUS_RQ_PORT = 18;
    private static final int X80_BLE_CAMERA_PICSTATUS_AK_PORT = 19;

    public DevicePicsOnCameraControl() {
        viewResID = R.layout.pics_on_camera_template;
    }


    @Override
    public void ActivateItem(int newState, int hardware) {
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            // When newState is 2 and hardware is 68, the panel is hidden just as it is for any other
            // newState.
            if (hardware == x80_devices.NETWORK_NODE_HW_X80_ECHO)
            {
                controlView.setVisibility(View.GONE);
                BLEX80Com.getInstance().RemovePacketObserver(X80_BLE_CAMERA_PICSTATUS_AK_PORT, commObserver);
            }
            else {
                controlView.setVisibility(View.VISIBLE);

                // The observer is registered before the request goes out, so a prompt reply is
                // caught.
                BLEX80Com.getInstance().RegisterPacketObserver(X80_BLE_CAMERA_PICSTATUS_AK_PORT, commObserver);
                BLEX80Com.getInstance().SendPacket(X80_BLE_CAMERA_PICSTATUS_RQ_PORT, new byte[]{0, 0, 0, 0});
            }
        }
        else {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(X80_BLE_CAMERA_PICSTATUS_AK_PORT, commObserver);
        }
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(final int port, final byte[] packet) {

            // Replies shorter than 16 bytes are dropped even though only the first four are read,
            // which matches the status layout the transfer panel decodes.
            if (port == X80_BLE_CAMERA_PICSTATUS_AK_PORT && packet.length >= 16) {
                // Little-endian count: the bytes 0x05, 0x00, 0x00, 0x00 give 5.
                final int count = ((packet[3]&0xFF) << 24) | ((packet[2]&0xFF) << 16) | ((packet[1]&0xFF) << 8) | ((packet[0]&0xFF));

                runOnUiThread(new Runnable() {
                    int cnt;

                    private Runnable init(int cnt1) {
                        cnt = cnt1;
                        return this;
                    }

                    @Override
                    public void run() {
                        ((TextView)controlView.findViewById(R.id.textViewPicsOnCamera)).setText(String.format("Pics on Camera: %d", cnt));
                    }
                }.init(count));
            }
        }
    };
}

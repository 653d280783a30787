/*
 * Control panel row with a button that asks the camera to open a preview, and an observer that
 * opens X80CameraPreview when the device acknowledges. Commands travel through BLEX80Com as 4-byte
 * little-endian values on packet type 26. ActivateItem shows the row and registers the observer
 * only in the registered mode on non-echo hardware; in every other case it hides the row and
 * removes the observer.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DeviceCameraPreviewControl extends DeviceControlPanelItem {
    private static final int X80_BLE_PREVIEW_COMMAND_PORT = 26;

    /**
     * Set when a start acknowledgement opens the preview and cleared by a stop acknowledgement, so
     * repeated start acknowledgements open only one preview.
     */
    private boolean previewOpened = false;

    public DeviceCameraPreviewControl() {
        super();
        viewResID = R.layout.camera_preview_template;
    }

    @Override
    public View makeView(View parentLayout,Activity parentActivity) {
        View retval = super.makeView(parentLayout,parentActivity);


        ((Button)controlView.findViewById(R.id.control_buttonOpenPreview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // command 1 as little-endian uint32
                byte[] openpacket = new byte[]{1, 0, 0, 0};

                // The preview does not open here; it opens only when the start acknowledgement
                // arrives through commObserver.
                BLEX80Com.getInstance().SendPacket(X80_BLE_PREVIEW_COMMAND_PORT, openpacket);


            }
        });
        return retval;
    }

    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(int type, byte data[]) {
            if (type ==  X80_BLE_PREVIEW_COMMAND_PORT) {
                if (data.length >= 4) {
                    // little-endian uint32 command
                    int packetcmd = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
                    Log.d("X80 Remote",String.format("Rec Preview packet cmd %d",packetcmd));
                    if (packetcmd == x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_START_AK) {
                        if (!previewOpened) {
                            previewOpened = true;
                            // The activity is started from a runnable posted with runOnUiThread,
                            // which this class inherits from Activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("X80 Remote", "Creating preview!!!");
                                    Intent intent = new Intent(topActivity.getApplicationContext(),
                                            X80CameraPreview.class);
                                    topActivity.startActivity(intent);
                                }
                            });
                        }
                    }
                    else if (packetcmd == x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_STOP_AK) {
                        if (previewOpened)
                            previewOpened = false;
                    }
                }
            }
        }
    };

    @Override
    public void ActivateItem(int newState, int hardware) {
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED) {
            if (hardware == x80_devices.NETWORK_NODE_HW_X80_ECHO) {
                controlView.setVisibility(View.GONE);
                BLEX80Com.getInstance().RemovePacketObserver(X80_BLE_PREVIEW_COMMAND_PORT, commObserver);
            }
            else {
                controlView.setVisibility(View.VISIBLE);
                BLEX80Com.getInstance().RegisterPacketObserver(X80_BLE_PREVIEW_COMMAND_PORT, commObserver);
            }
        } else {
            controlView.setVisibility(View.GONE);
            BLEX80Com.getInstance().RemovePacketObserver(X80_BLE_PREVIEW_COMMAND_PORT, commObserver);
        }
    }

}

/*
 * Offers to join the camera to a named network while the device is not registered. makeView wires
 * the Join button to JoinClicked, which asks the user to confirm with the network name. On OK it
 * sends a remote-registration request carrying NetworkRefID on the remote-registration port.
 * setNetworkName stores the display name and writes it into the message text. ActivateItem runs
 * the base handling, then shows the panel for any state except registered.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeviceRemoteRegControl extends DeviceControlPanelItem {

    /**
     * Read when the dialog is built, so it should be set through setNetworkName before Join is
     * tapped.
     */
    public String NetworkName;
    /**
     * The network identifier placed in the join request. It is read only when OK is pressed, so a
     * change made while the dialog is open goes into the request.
     */
    public int NetworkRefID;

    public DeviceRemoteRegControl() {
        viewResID = R.layout.device_remotereg_template;
    }


    @Override
    public View makeView(View eBase, Activity top) {
        // The base call is made first because the listener below looks up its button inside
        // controlView.
        View itemView = super.makeView(eBase, top);

        ((Button)controlView.findViewById(R.id.controlRemReg_buttonJoin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinClicked();
            }
        });

        return itemView;
    }


    //************************************************************
    //private void JoinClicked
    //
    //  User tapped "Join" with active network, so show a
    //  confirmation and send the Remote Registration Join Request
    //************************************************************
    private void JoinClicked() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(topActivity);
        } else {
            builder = new AlertDialog.Builder(topActivity);
        }

        String sMessage = "Are you sure you want to add this camera to network \"";
        sMessage += NetworkName;
        sMessage += "\"?";
        builder.setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // setID and setType fill the frame's packet bytes, which are then sent as
                        // they are; no reply is awaited here.
                        x80ble_remotereg_info_frame_class eInfo = new x80ble_remotereg_info_frame_class();

                        eInfo.setID(NetworkRefID);
                        eInfo.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGONNETWORK_RQ);

                        BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_DEVICE_PORT, eInfo.packet);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                })
                .show();
    }


    @Override
    public void PreactivateItem() {
    }

    public void setNetworkName(String NetName)
    {
        // An empty or whitespace-only name, such as "   ", is shown as "Undefined network" so the
        // prompt never shows an empty pair of quotes.
        if (NetName.length() <= 0 || NetName.trim().isEmpty())
            NetName = "Undefined network";

        NetworkName = NetName;
        ((TextView)controlView.findViewById(R.id.controlRemReg_textMessage)).setText(NetworkName);
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        // The base-class handling runs before visibility is set.
        super.ActivateItem(newState, hardware);

        // Opposite of the other panels: this one is hidden when newState is 2 and shown for any other
        // value.
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            controlView.setVisibility(View.GONE);
        }
        else {
            controlView.setVisibility(View.VISIBLE);
        }
    }

}

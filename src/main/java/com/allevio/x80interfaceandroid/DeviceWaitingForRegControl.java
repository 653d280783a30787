package com.allevio.x80interfaceandroid;

import android.view.View;
import android.widget.TextView;

/**
 * Stands with the remote-registration join panels while the device is not registered, and tells
 * whether it is waiting for networks, being added to one, or added.
 */
public class DeviceWaitingForRegControl extends DeviceControlPanelItem {

    private boolean busyAdding = false;

    public DeviceWaitingForRegControl() {
        viewResID = R.layout.device_waitingreg_template;
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        super.ActivateItem(newState, hardware);

        // Like the join panels: hidden once the device is registered.
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
            controlView.setVisibility(View.GONE);
        else
            controlView.setVisibility(View.VISIBLE);
    }

    /**
     * While a network is being added, found- and lost-network notices are ignored.
     */
    public boolean IsBusyAdding() {
        return busyAdding;
    }

    public void SetModeWaiting() {
        busyAdding = false;
        setMessage("Waiting for networks...");
    }

    public void SetModeAddingNetwork() {
        busyAdding = true;
        setMessage("Adding to network...");
    }

    public void SetModeNetworkAdded() {
        setMessage("Network added");
    }

    private void setMessage(String message) {
        ((TextView) controlView.findViewById(R.id.controlWaitingReg_textMessage)).setText(message);
    }
}

/*
 * A control panel row whose single button launches the X80RMFlashTestPreview activity from the top
 * activity, and whose visibility follows the state passed to ActivateItem. makeView lets the base
 * class build the row first and only then wires the button, because the button is looked up inside
 * controlView.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Control panel row with one button that opens the flash test preview screen; it is visible only
 * while registered.
 */
public class RMFlashSelfTestControl extends DeviceControlPanelItem{


    private static final int X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT = 15;
    private BLEX80Com blex80Com;

    public RMFlashSelfTestControl() {
        viewResID = R.layout.rmflash_test_button_template;
    }


    @Override
    public View makeView(View parent, Activity topActivity_in) {
        // Get a reference the screen elements when the view is created
        View item = super.makeView(parent, topActivity_in);

        // The lookup must come after super.makeView, since it searches controlView rather than the
        // returned item.
        Button buttonTakePhoto = (Button)controlView.findViewById(R.id.control_buttonOpenFlashTestPreview);
        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity start is posted through runOnUiThread, and its Intent is built from
                // topActivity's application context.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("X80 Remote", "Opening test preview!!!");
                        Intent intent_x80_test = new Intent(topActivity.getApplicationContext(), X80RMFlashTestPreview.class);
                        topActivity.startActivity(intent_x80_test);
                    }
                });
            }
        });

        return item;
    }


    @Override
    public void PreactivateItem() {

        // Nothing needs preparing before activation, so this returns at once.
        return;
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        // The base class handles the new state first, then visibility is set here. Any state other
        // than registered uses GONE, so the row also stops taking layout space.
        super.ActivateItem(newState, hardware);

        // Only shown while registered (state 2)
        if(newState == x80ble_rmflash_definition_frame.X80BLE_MODE_REGISTERED)
            controlView.setVisibility(View.VISIBLE);
        else
            controlView.setVisibility(View.GONE);

    }




}

/*
 * Base for control panel rows. A subclass sets viewResID, and makeView then inflates that layout
 * into the parent, adds it hidden and keeps the parent activity. ActivateItem and PreactivateItem
 * are empty hooks for the subclasses to override.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DeviceControlPanelItem extends Activity {

    public View controlView = null;
    protected Activity topActivity;
    public int viewResID = 0;

    public View makeView(View parentLayout,Activity parentActivity) {
        topActivity = parentActivity;

        LayoutInflater linf = parentActivity.getLayoutInflater();

        controlView = linf.inflate(viewResID, (ViewGroup)parentLayout,false);

        ((ViewGroup)parentLayout).addView(controlView);

        controlView.setVisibility(View.GONE);

        return controlView;
    }
    public void ActivateItem(int newState, int hardware) {
    }
    public void PreactivateItem() {
    }
}

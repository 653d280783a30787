/*
 * Builds one selectable row of a reroute list. makeView inflates the row and ties its select
 * button to the RerouteRowSelectedInterface given at construction. setParameters then fills the
 * image, name and hop label and records the node. makeView must run before setParameters, because
 * setParameters finds its views inside controlView.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RerouteRowControl extends Activity{

    private RerouteRowSelectedInterface selectedInterface;

    /**
     * Stays -1 until setParameters runs, so a click before that reports -1.
     */
    public int nodeNumber = -1;
    public View controlView;

    public RerouteRowControl(RerouteRowSelectedInterface selectedInterface_in){  selectedInterface = selectedInterface_in; }

    public View makeView(View parent, LayoutInflater inflater) {

        // attachToRoot is false: the parent only supplies layout parameters, and the caller adds
        // the returned view itself.
        controlView = inflater.inflate(R.layout.reroute_row_template,(ViewGroup) parent, false);

        Button moduleButtonSelect = (Button) controlView.findViewById(R.id.rerouterow_buttonSelect);
        moduleButtonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedInterface.onRouteSelected(nodeNumber);
            }
        });

        return controlView;
    }

    public void setParameters(int nodeID_in, int cameraID_in, String name, String hopIDStr, int rssi){

        // Common NOdes Stuff
        nodeNumber = nodeID_in;
        ImageView imageDevice = controlView.findViewById(R.id.rerouterow_imageDevice);
        imageDevice.setImageResource(x80_devices.GetNodeImage(nodeID_in, cameraID_in, ""));

        TextView textName = controlView.findViewById(R.id.rerouterow_textViewName);
        textName.setText(x80_devices.GetNodeName(nodeID_in, cameraID_in));

        TextView textHopID = controlView.findViewById(R.id.rerouterow_textViewLabel);
        textHopID.setText(hopIDStr);

        return;

    }

    }

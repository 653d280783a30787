/*
 * Holds one scanned device. For the listed camera-type hardware, the constructor takes a node
 * number and a serial number out of the advertised name. makeView builds a list row whose click
 * passes the device to MainActivity.didSelectDevice. Equality and hashing follow the wrapped
 * RigAvailableDeviceData, while refreshDevice and deviceExpired track whether adverts keep
 * arriving.
 */
package com.allevio.x80interfaceandroid;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rigado.rigablue.RigAvailableDeviceData;

public class Device {

    // we use the actual library for the first level abstraction

    private final RigAvailableDeviceData btDeviceData;


    private int rssiLevel = -1;

    // parts of advertising packet that we needed to hold a copy of
    private final String name;
    private final String serialnumber;
    private final String advname;
    private int node;
    private String mac_address;

    // need the handle of the main activity so that we can communicate selection events
    private MainActivity mainActivity;

    /**
     * Set at construction and on each refreshDevice, in System.currentTimeMillis milliseconds.
     */
    private long timeStamp; // timestamp of last update we received
    public int hardware;

    public View deviceView;

    // construct the device from the advertising packet we got
    public Device(RigAvailableDeviceData btDeviceData_, MainActivity ma, int hardware_) {

        // hold on to bt library object and advertising packet
        btDeviceData = btDeviceData_;

        advname = btDeviceData_.getBluetoothDevice().getName();
        mac_address = btDeviceData_.getBluetoothDevice().getAddress();
        // get the name and serial number from the advertising packet

        if ( hardware_ == x80_devices.NETWORK_NODE_HW_X80_CAMERA || hardware_ == x80_devices.NETWORK_NODE_HW_X82_CAMERA || hardware_ == x80_devices.NETWORK_NODE_HW_UWSX80_CAMERA || hardware_ == x80_devices.NETWORK_NODE_HW_X80_FLIRCAM || hardware_ == x80_devices.NETWORK_NODE_HW_X80_ECHO || hardware_ == x80_devices.NETWORK_NODE_HW_X80_RMFLASH){
            // Example: a remainder of "0A123456789" (11 characters) gives node 0x0A = 10 and
            // serial "123456789". A remainder of 9 characters or fewer is used whole as the
            // serial, with node 255.
            String nstring = advname.substring(4); // drop off the 4-character prefix

            if (nstring.length() > 9) {
                String node_id = nstring.substring(0,2);

                // "??" and any pair that is not hexadecimal both give 255, the same value used
                // when no node id is present.
                if (node_id.compareTo("??") == 0)
                    node = 255;
                else {
                    try {
                        node = (int) Long.parseLong(node_id, 16);
                    }
                    catch (NumberFormatException e) {
                        node = 255;
                    }
                }

                serialnumber = nstring.substring(2);
            }
            else {
                node = 255;
                serialnumber = nstring;
            }
            // The display name is chosen from the node number and the hardware type together.
            this.name = x80_devices.GetNodeName(node,hardware_);
        }
        else{
            // Other hardware keeps the whole advertised name as its serial number.
            serialnumber=advname;
            this.name = "Unknown";
        }

        this.mainActivity= ma;

        this.hardware = hardware_;

        timeStamp = System.currentTimeMillis();
    }
    public View makeView(Context ctx) {
        deviceView = View.inflate(ctx, R.layout.device_template, null);
        // The tag links the row back to this Device, and the click listener reads it from the
        // clicked view.
        deviceView.setTag(R.id.associated_device, this);

        TextView deviceNameText = (TextView) deviceView.findViewById(R.id.device_name);
        deviceNameText.setText(name);

        TextView deviceSerialNumberText = (TextView) deviceView.findViewById(R.id.device_sn);
        deviceSerialNumberText.setText("SN: "+serialnumber);

        ImageView deviceImageView = (ImageView) deviceView.findViewById(R.id.device_image);
        deviceImageView.setImageResource(x80_devices.GetNodeImage(-1,hardware,advname));

        deviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Device d = (Device) v.getTag(R.id.associated_device);
                Log.d("X80 Remote", "clicked ");
                mainActivity.didSelectDevice(d);
            }
        });
        return deviceView;
    }



    public RigAvailableDeviceData getBtDeviceData() {
        return btDeviceData;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() { return serialnumber; }

    public String getAdvname() {
        return advname;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device myDevice = (Device) o;

        // Two Device objects built from equal advert data compare equal whatever their views or
        // timestamps. hashCode uses the same field so the two stay consistent.
        return getBtDeviceData().equals(myDevice.getBtDeviceData());
    }

    @Override
    public int hashCode() {
        return getBtDeviceData().hashCode();
    }


    public String MACAddress() {
        return mac_address;
    }

    /**
     * Only restamps timeStamp, so deviceExpired counts from this latest advert.
     */
    public void refreshDevice(RigAvailableDeviceData btDeviceData_) {
        btDeviceData_.getRssi();

        timeStamp = System.currentTimeMillis();
    }

    /**
     * True when the given time is more than 10000 ms past timeStamp, which was taken from
     * System.currentTimeMillis.
     */
    public boolean deviceExpired(long elapsedRealtime){
        return elapsedRealtime > (timeStamp + 10000);
    }

}

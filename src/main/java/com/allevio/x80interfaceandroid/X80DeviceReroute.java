/*
 * Runs a screen that asks the connected device over BLE to search for nodes it can route through,
 * lists the results, and sends the chosen node back as the new route. onCreate registers a packet
 * observer on the reroute acknowledge port and sends a start request. Acknowledgements and results
 * arrive in commRerouteObserver, which posts view changes to the UI thread, builds one row per
 * result sorted by node number and answers the completion request. Picking a row sends a set-route
 * packet. The device's acknowledgement, the exit button and a BLE disconnect all leave through
 * ExitReroute, and the shared searchActive flag gates result rows and the cancel sent on exit.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class X80DeviceReroute extends Activity {

    /**
     * Shared singleton; onCreate installs connectionObserver on it so that a disconnect closes
     * this screen.
     */
    private static final RigLeConnectionManager ConnectionManager = RigLeConnectionManager.getInstance();
    private BLEX80Com blex80Com;
    /**
     * Node currently routed through, read from the intent extra, or -1 when the extra is absent;
     * the row with this node number is shown as present instead of selectable.
     */
    private int currentRoute;
    /**
     * True from the start acknowledgement until the completion request; result packets are dropped
     * while it is false, and ExitReroute sends a cancel only while it is true.
     */
    private boolean searchActive = false;

    /**
     * Rows in display order; index i matches child i of the panels layout, because every insert
     * touches both at the same index and every clear empties both.
     */
    private List<RerouteRowControl> nodeList = new ArrayList<>();
    /**
     * The three connect callbacks do nothing; only a disconnect matters on this screen.
     */
    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {
        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData rigAvailableDeviceData) {

        }

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData deviceData) {

        }

        @Override
        public void didConnectDevice(RigLeBaseDevice device) {

        }

        @Override
        public void didDisconnectDevice(BluetoothDevice device) {
            Log.d("X80 Remote", "Detected disconnect in the Camera Rerouter!");
            BLEX80Com.getInstance().ClearConnection();

            // ExitReroute touches views and calls finish, so it is posted to the UI thread;
            // runOnUiThread runs it at once if already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExitReroute();
                }
            });
        }
    };

    private X80BLEComObserver commRerouteObserver = new X80BLEComObserver() {

        @Override
        public void didReceivePacket(int port, byte[] packet_data) {
            // Each packet on the acknowledge port is parsed once and dispatched on its command
            // value; commands not listed here are ignored.
            x80ble_reroute packet = new x80ble_reroute(packet_data);

            //Search started: show the busy screen
            if (packet.Command() == x80ble_reroute.X80BLE_REROUTE_CMD_START_AK) {

                X80DeviceReroute.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nodeList.clear();
                        findViewById(R.id.controlReroute_buttonSearch).setVisibility(View.INVISIBLE);
                        findViewById(R.id.searchingRerouteBusyLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutControlReroutePanels).setEnabled(false);
                        searchActive = true;
                    }
                });

            //Search Completed
            } else if (packet.Command() == x80ble_reroute.X80BLE_REROUTE_CMD_COMPLETE_RQ) {

                //Send end command
                packet.SetInt32(0, x80ble_reroute.X80BLE_REROUTE_CMD_COMPLETE_AK);
                // The received packet buffer is reused as the reply after SetInt32 writes the
                // acknowledge command into it, and it goes out on the request port.
                blex80Com.SendPacket(x80ble_reroute.X80_BLE_REROUTE_COMMAND_RQ_PORT, packet.packet);

                X80DeviceReroute.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Result rows posted after this runs are dropped by the searchActive check
                        // in the result handler.
                        searchActive = false;
                        findViewById(R.id.controlReroute_buttonSearch).setVisibility(View.VISIBLE);
                        findViewById(R.id.searchingRerouteBusyLayout).setVisibility(View.INVISIBLE);
                        findViewById(R.id.layoutControlReroutePanels).setEnabled(true);
                    }
                });

            //Search Results
            } else if (packet.Command() == x80ble_reroute.X80BLE_REROUTE_CMD_RESULT_RQ) {

                X80DeviceReroute.this.runOnUiThread(new Runnable() {

                    x80ble_reroute_result result;
                    // init decodes the packet before the task is posted and returns the Runnable
                    // itself, so each posted task holds its own decoded result.
                    private Runnable init(byte[] packet) {
                        result = new x80ble_reroute_result(packet);
                        return this;
                    }

                    @Override
                    public void run() {

                        // Invalid results and results arriving outside a search, before the start
                        // acknowledgement or after completion, never become rows.
                        if (!result.IsValid() || !searchActive) return;
                        RerouteRowControl entry = new RerouteRowControl(deviceSelectedObserver);

                        View parent_view = findViewById(R.id.layoutControlReroutePanels);
                        View v = entry.makeView(parent_view, getLayoutInflater());

                        //Slot in the node by it's index so they go in properly
                        boolean added = false;
                        // Finds the first row whose node is greater than the new one; for nodes 2,
                        // 5, 9 and a new node 6 it stops at index 2, giving 2, 5, 6, 9. An equal
                        // node number is not greater, so a duplicate goes after the existing row.
                        for(int i=0;i<nodeList.size();i++) {
                            RerouteRowControl ix = nodeList.get(i);
                            if (ix.nodeNumber>result.GetNode()) {
                                nodeList.add(i, entry);
                                ((ViewGroup)parent_view).addView(v, i);
                                added=true;
                                break;
                            }
                        }

                        //Or else just add it
                        if (!added) {
                            // Reached for an empty list or a node larger than all others; after
                            // the append, size() - 1 is the new row's index, which keeps the view
                            // position matched.
                            nodeList.add(entry);
                            ((ViewGroup)parent_view).addView(v, nodeList.size() - 1);
                        }

                        //Update controls
                        entry.setParameters(result.GetNode(), result.GetHardware(),result.GetDeviceName(),result.GetDeviceLabel(), result.GetRSSI());

                        //Set RSSI
                        if(result.GetRSSI()==x80ble_reroute_result.X80BLE_REROUTE_RSSI_FAILED || result.GetRSSI()==x80ble_reroute_result.X80BLE_REROUTE_RSSI_UNKNOWN) {
                            v.findViewById(R.id.rerouterow_imageRSSI).setVisibility(View.INVISIBLE);
                        } else {
                            //Map the RSSI onto one of eight signal images
                            int rssi = x80ble_reroute_result.RSSI_LOWEST - result.GetRSSI();
                            // Clamps the distance below RSSI_LOWEST to 0..53, so the numerator
                            // rssi * 8 + 24 ranges from 24 to 448.
                            if (rssi < 0) rssi = 0;
                            else if (rssi > 53) rssi = 53;
                            // Integer division rounds down, with the +24 shifting where each step
                            // falls; the result is clamped to 1..8 to pick a drawable from xrssi1i
                            // to xrssi8i. For example rssi 0 gives 24 / RSSI_RANGE, which is 0
                            // whenever the range exceeds 24, and is raised to 1.
                            int delta = (rssi * 8 + 24) / x80ble_reroute_result.RSSI_RANGE;
                            if (delta < 1) delta = 1;
                            else if (delta > 8) delta = 8;
                            String rssi_image = String.format("xrssi%di", delta);
                            // The drawable is found by name at run time; getIdentifier returns 0
                            // when no drawable of that name exists.
                            int resourceId = getResources().getIdentifier(rssi_image, "drawable", getPackageName());

                            v.findViewById(R.id.rerouterow_imageRSSI).setVisibility(View.VISIBLE);
                            ((ImageView)v.findViewById(R.id.rerouterow_imageRSSI)).setImageResource(resourceId);
                        }

                        //Mark the current selection
                        if (result.GetNode() == currentRoute) {
                            // The current route gets no select button, so it cannot be chosen
                            // again, and shows the present label instead.
                            v.findViewById(R.id.rerouterow_buttonSelect).setVisibility(View.INVISIBLE);
                            v.findViewById(R.id.rerouterow_textViewPresent).setVisibility(View.VISIBLE);
                        }
                    }
                }.init(packet.packet));

                //Route set: close the screen
            } else if (packet.Command() == x80ble_reroute.X80BLE_REROUTE_CMD_SETROUTE_AK) {

                X80DeviceReroute.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExitReroute();
                    }
                });

            }
        }
    };

    /**
     * Only sends the set-route request; the screen stays open until SETROUTE_AK arrives and
     * triggers ExitReroute.
     */
    private RerouteRowSelectedInterface deviceSelectedObserver = new RerouteRowSelectedInterface() {
        @Override
        public void onRouteSelected(int nodeNumber) {

            x80ble_reroute_setreroute packet = new x80ble_reroute_setreroute(nodeNumber);
            blex80Com.SendPacket(x80ble_reroute.X80_BLE_REROUTE_COMMAND_RQ_PORT, packet.packet);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x80_device_reroute);

        //Get current route
        Intent intent= getIntent();
        currentRoute = intent.getIntExtra("intCurrentRoute", -1);

        blex80Com = BLEX80Com.getInstance();
        // Registered before the start request goes out so that the start acknowledgement can be
        // received.
        blex80Com.RegisterPacketObserver(x80ble_reroute.X80_BLE_REROUTE_COMMAND_AK_PORT, commRerouteObserver);

        //Hide results background
        findViewById(R.id.searchingRerouteBusyLayout).setVisibility(View.INVISIBLE);

        //Remove all results from window
        ViewGroup parent = (ViewGroup) findViewById(R.id.layoutControlReroutePanels);
        // Clears any rows the layout file brings along before the first search fills the panel.
        parent.removeAllViews();
        nodeList.clear();

        //Send start search command
        blex80Com.SendPacket(x80ble_reroute.X80_BLE_REROUTE_COMMAND_RQ_PORT, x80ble_reroute.MakeCommand(x80ble_reroute.X80BLE_REROUTE_CMD_START_RQ));

        ConnectionManager.setObserver(connectionObserver);

        //Exit button
        ((Button)findViewById(R.id.controlReroute_Exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitReroute();
            }
        });

        //Search button
        ((Button)findViewById(R.id.controlReroute_buttonSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Remove all results from window
                ViewGroup parent = (ViewGroup) findViewById(R.id.layoutControlReroutePanels);
                // No flag change is needed here: the busy view appears and searchActive is set
                // only when START_AK comes back.
                parent.removeAllViews();
                nodeList.clear();

                //Send start search command
                blex80Com.SendPacket(x80ble_reroute.X80_BLE_REROUTE_COMMAND_RQ_PORT, x80ble_reroute.MakeCommand(x80ble_reroute.X80BLE_REROUTE_CMD_START_RQ));

            }
        });
    }

    // Leaving by the back key or being made anew also drops this screen's packet observer.
    @Override
    protected void onDestroy() {
        blex80Com.RemovePacketObserver(x80ble_reroute.X80_BLE_REROUTE_COMMAND_AK_PORT, commRerouteObserver);
        super.onDestroy();
    }

    private void ExitReroute() {

        // The cancel command and observer removal are only sent while a device is still connected.
        // After a disconnect, ClearConnection has already removed the observer.
        if (RigLeConnectionManager.getInstance().getConnectedDevices().size()>0) {
            //Cancel a running search
            if (searchActive) {
                blex80Com.SendPacket(x80ble_reroute.X80_BLE_REROUTE_COMMAND_RQ_PORT, x80ble_reroute.MakeCommand(x80ble_reroute.X80BLE_REROUTE_CMD_CANCEL_RQ));
            }
            blex80Com.RemovePacketObserver(x80ble_reroute.X80_BLE_REROUTE_COMMAND_AK_PORT, commRerouteObserver);
        }

        //Empty the view
        ViewGroup parent = (ViewGroup) findViewById(R.id.layoutControlReroutePanels);
        // Rows are cleared on every exit, whether or not a device is still connected.
        parent.removeAllViews();
        nodeList.clear();

        //Return
        finish();
    }
}

/*
 * Runs the Echo activator panel item: it shows or hides the panel by mode and hardware, turns
 * device definition frames into an Activate or Deactivate button, and shows the time and length of
 * each reported activation. makeView registers both packet observers with the shared BLEX80Com
 * instance and wires the button, so it must run before any frame can update the view. The
 * definition observer sets DeactiveMode, which the button passes as the "mode" extra to
 * X80ActivatorPreview; a nonzero value puts a confirmation dialog in front of that launch. Both
 * observers post their view changes through runOnUiThread.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceEchoActivateControl extends DeviceControlPanelItem {

    private static final int X80_BLE_ACTIVATE_COMMAND_PORT = 0x1a;


    private boolean ActivateScreenOpened = false;
    /**
     * 0 when the activator is reported idle, 1 when either running bit is set; written by
     * commCommandObserver on the UI thread and read by the button handler.
     */
    private int DeactiveMode = 0;

    /**
     * Shared connection fetched in makeView; it stays null until makeView runs.
     */
    private BLEX80Com blex80Com;



    public DeviceEchoActivateControl(){

        viewResID = R.layout.echo_activate_template;
    }

    @Override
    public View makeView(View parent, Activity act){
        View returnView = super.makeView(parent, act);

        // Each makeView call registers both observers, and nothing in this class removes them
        // again.
        blex80Com = BLEX80Com.getInstance();

        // 17 delivers device definition frames, 64 delivers activation reports
        blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commCommandObserver);
        blex80Com.RegisterPacketObserver(x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT, commObserver);

        Button OpenActivatePreview = controlView.findViewById(R.id.control_buttonOpenActivatePreview);
        OpenActivatePreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.d("X80 Remote", "Open Activate View Clicked");

                ActivateScreenOpened = true;

                // A nonzero DeactiveMode means the activator was last reported running, so the
                // user must confirm before the preview page opens in deactivate mode.
                if(DeactiveMode > 0){

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage("Are you sure you want to deactivate?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // DeactiveMode is read when YES is pressed, not when the panel button
                            // was pressed, so a definition frame that arrives while the dialog is
                            // open changes the mode passed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("X80 Remote", "Opening Activator page!!!");

                                    Intent activatePageIntent = new Intent(topActivity.getApplicationContext(), X80ActivatorPreview.class);
                                    activatePageIntent.putExtra("mode", DeactiveMode);
                                    topActivity.startActivity(activatePageIntent);

                                }

                            });

                        }
                    });

                    // CANCEL only closes the dialog, so no activity is started and DeactiveMode
                    // stays as it was.
                    builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing, dismiss the dialog
                        }
                    });

                    builder.create().show();
                }else {
                    // Idle case: the preview page opens at once with mode 0 and no confirmation.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("X80 Remote", "Opening Activator page!!!");

                            Intent activatePageIntent = new Intent(topActivity.getApplicationContext(), X80ActivatorPreview.class);
                            activatePageIntent.putExtra("mode", DeactiveMode);
                            topActivity.startActivity(activatePageIntent);

                        }

                    });
                }
            }
        });



        return returnView;
    }

    @Override
    public void ActivateItem(int newState, int hardware)
    {
        // The panel shows only for a registered Echo; any other hardware, or any other mode, hides
        // it.
        if(newState == x80ble_echo_definition_frame.X80BLE_MODE_REGISTERED) {
            // 68 identifies an Echo device
            if(hardware == x80_devices.NETWORK_NODE_HW_X80_ECHO) {
                controlView.setVisibility(View.VISIBLE);
            }else{
                controlView.setVisibility(View.GONE);
            }
        }
        else{controlView.setVisibility(View.GONE);}
    }

    private X80BLEComObserver commCommandObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {
            if(packet_type == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {

                // At least 4 bytes are needed to read the hardware id at offset 0.
                if(data.length < 4)return;

                x80ble_packet_class packet = new x80ble_packet_class(data);
                int dev_hw = packet.GetInt32(0);

                if(dev_hw == x80_devices.NETWORK_NODE_HW_X80_ECHO) {

                    // Echo frames shorter than the full definition size are dropped before they
                    // are parsed.
                    if (data.length < x80ble_echo_definition_frame.PACKET_SIZE) return;

                    Log.d("X80 Remote", "Correct Size ");

                    final x80ble_echo_definition_frame in_packet = new x80ble_echo_definition_frame(data);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Example: flags 0x60 have 0x20 and 0x40 set, so the last branch shows
                            // Deactivate with DeactiveMode 1; flags 0x20 alone give Activate Now
                            // with mode 0; flags without 0x20 hide the button.
                            int gpio_state = in_packet.get_power_flags();

                            // 0x20: activator present, 0x40 / 0x80: activator running
                            if((gpio_state & 0x20) <= 0){

                                Button OpenActivatePreview = controlView.findViewById(R.id.control_buttonOpenActivatePreview);
                                OpenActivatePreview.setVisibility(View.GONE);

                                TextView BLE_dev_version_TxtView = controlView.findViewById(R.id.textViewActivateOutput);
                                BLE_dev_version_TxtView.setText("Activator Not Available");
                            }
                            else if(((gpio_state & 0x40) <= 0 )
                                    && ((gpio_state & 0x80) <= 0))
                            {
                                Button OpenActivatePreview = controlView.findViewById(R.id.control_buttonOpenActivatePreview);
                                OpenActivatePreview.setText("Activate Now");
                                OpenActivatePreview.setVisibility(View.VISIBLE);

                                // Resetting to 0 here means the next press skips the confirmation
                                // dialog.
                                DeactiveMode = 0;

                                TextView Activate_Output_status_txtView = controlView.findViewById(R.id.textViewActivateOutputStatus);
                                Activate_Output_status_txtView.setVisibility(View.GONE);
                            }
                            else{
                                Button OpenActivatePreview = controlView.findViewById(R.id.control_buttonOpenActivatePreview);
                                OpenActivatePreview.setText("Deactivate");
                                OpenActivatePreview.setVisibility(View.VISIBLE);

                                TextView Activate_Output_status_txtView = controlView.findViewById(R.id.textViewActivateOutputStatus);
                                Activate_Output_status_txtView.setVisibility(View.VISIBLE);
                                DeactiveMode = 1;
                            }

                        }
                    });

                }
            }
        }
    };

    private X80BLEComObserver commObserver = new X80BLEComObserver(){
        @Override
        public void didReceivePacket(int packet_type, byte[] data)
        {

            if(packet_type == x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT)
            {

                // The activation length is the 16-bit value at byte offset 4 of the report.
                final x80ble_packet_class input_packet = new x80ble_packet_class(data);
                // activation length in milliseconds
                final int activate_length = input_packet.GetInt16(4);

                runOnUiThread(new Runnable() {
                    int duration;

                    // init copies the captured length into the Runnable's field and returns the
                    // same Runnable, so the value is set before runOnUiThread receives it.
                    private Runnable init(int duration_) {
                        duration = duration_;
                        return this;
                    }

                    @Override
                    public void run() {
                        Date currentTime = new Date();
                        // The time shown is the phone's clock when the update runs on the UI
                        // thread, not a time carried in the report.
                        DateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

                        String formattedDate = df.format(currentTime);

                        TextView LastActivationView = controlView.findViewById(R.id.textViewLastActivation);

                        // Milliseconds become seconds with a fraction: 1500 gives "Activated for
                        // 1.5.s" and 250 gives "0.25.s".
                        LastActivationView.setText(formattedDate + " - Activated for " + String.valueOf(duration/1000.0) + ".s");
                        LastActivationView.setVisibility(View.VISIBLE);
                    }
                }.init(activate_length));

            }

        }
    };
}

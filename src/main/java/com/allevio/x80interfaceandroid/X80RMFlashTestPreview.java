/*
 * Runs a remote-flash self-test screen over the shared BLE link, sending requests and receiving
 * results on port 15. onCreate installs a disconnect observer and a packet observer, clears the
 * static result fields and wires three buttons: exit, start a self-test, and show the stored
 * results. Incoming frames on port 15 are parsed on the callback thread and handed to the UI
 * thread. A "running" frame shows the searching layout and hides old results. A "complete" frame
 * builds a text summary, shows a coloured pass/fail label and raises the results button's alpha; a
 * disconnect or the exit button removes the packet observer and finishes the activity.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class X80RMFlashTestPreview extends Activity  {
    /**
     * Shared singleton; onCreate installs connectionObserver on it, so disconnects seen by the
     * manager reach this screen.
     */
    private static final RigLeConnectionManager ConnectionManager = RigLeConnectionManager.getInstance();
    private BLEX80Com blex80Com;

    /**
     * Static, so these values outlive any one activity instance; onCreate resets all three to keep
     * a new screen from showing an older run's data. latest_test_results stays null until a
     * complete frame has been handled.
     */
    private static String latest_test_results = null;
    private static String latest_test_date_time = null;
    private static int results_to_show = 0;

    /**
     * The same port is used for the outgoing start request and for the incoming running/complete
     * frames.
     */
    private static final int X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT = 15;

    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {
        public void didConnectDevice(RigLeBaseDevice device) {
        }

        // The shared connection is cleared on the callback thread, and only the exit step goes
        // through runOnUiThread because it finishes the activity.
        public void didDisconnectDevice(BluetoothDevice device) {
            Log.d("X80 Remote", "Detected disconnect in the Camera Preview!");
            BLEX80Com.getInstance().ClearConnection();
            X80RMFlashTestPreview.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    X80RMFlashTestPreview.this.ExitPreview();
                }
            });
        }

        public void deviceConnectionDidFail(RigAvailableDeviceData rigAvailableDeviceData) {
        }

        public void deviceConnectionDidTimeout(RigAvailableDeviceData rigAvailableDeviceData) {
        }
    };

    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(int port, byte[] msg) {
            // Frames on other ports, or shorter than the results frame size, are dropped with no
            // message.
            if (port == X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT) {
                if (msg.length >= x80ble_rmflash_test_results_frame.PACKET_SIZE) {
                    // Parsed on the callback thread; the parsed frame is passed into the Runnable
                    // through init, which returns the Runnable itself so it can be handed straight
                    // to runOnUiThread.
                    x80ble_rmflash_test_results_frame frame = new x80ble_rmflash_test_results_frame(msg);
                    X80RMFlashTestPreview.this.runOnUiThread(new Runnable() {
                        x80ble_rmflash_test_results_frame in_packet;

                        private Runnable init(x80ble_rmflash_test_results_frame packet) {
                            in_packet = packet;
                            return this;
                        }

                        @Override
                        public void run() {
                            // Hides the pass/fail label, the results text and the results layout,
                            // so a new run never shows the previous outcome next to the searching
                            // layout.
                            if (in_packet.get_cmd() == x80ble_rmflash_test_results_frame.X80_REMOTE_FLASH_TEST_RUNNING) {
                                X80RMFlashTestPreview.this.findViewById(R.id.searchingRunningTestLayout).setVisibility(View.VISIBLE);

                                X80RMFlashTestPreview.this.findViewById(R.id.textViewPassFail).setVisibility(View.INVISIBLE);
                                X80RMFlashTestPreview.this.findViewById(R.id.textViewTestResults).setVisibility(View.INVISIBLE);
                                X80RMFlashTestPreview.this.findViewById(R.id.RMFlashTestLayout).setVisibility(View.INVISIBLE);
                                results_to_show = 0;
                            }
                            else if (in_packet.get_cmd() == x80ble_rmflash_test_results_frame.X80_REMOTE_FLASH_TEST_COMPLETE) {
                                // Complete frame: the searching layout is swapped for the results
                                // layout before the summary fields are filled.
                                X80RMFlashTestPreview.this.findViewById(R.id.searchingRunningTestLayout).setVisibility(View.INVISIBLE);
                                X80RMFlashTestPreview.this.findViewById(R.id.RMFlashTestLayout).setVisibility(View.VISIBLE);

                                // These defaults stay in the summary when the matching measurement
                                // is zero or negative.
                                String batt_box_volt = "Not Connected";
                                String batt_box_current = "Not Connected";
                                String xlb_volt = "Not Connected";
                                String xlb_current = "Not Connected";

                                String overall_test_result = "Passed";
                                String string_1_test_result = "Failed";
                                String string_2_test_result = "Failed";
                                String string_3_test_result = "Failed";

                                int large_val = 0;
                                int small_val = 0;

                                // Measurements arrive in thousandths, split into whole and
                                // fractional parts; for example 12005 gives 12 and 5, and %03d
                                // pads the fraction, giving "12.005V".
                                if (in_packet.batt_box_measured_volt() > 0) {
                                    large_val = (in_packet.batt_box_measured_volt() / 1000);
                                    small_val = in_packet.batt_box_measured_volt() % 1000;
                                    batt_box_volt = Integer.toString(large_val) + "." + String.format(Locale.US, "%03d", small_val) + "V";
                                }
                                if (in_packet.batt_box_measured_curr() > 0) {
                                    large_val = (in_packet.batt_box_measured_curr() / 1000);
                                    small_val = in_packet.batt_box_measured_curr() % 1000;
                                    batt_box_current = Integer.toString(large_val) + "." + String.format(Locale.US, "%03d", small_val) + "A";
                                }
                                if (in_packet.xlb_measured_volt() > 0) {
                                    large_val = (in_packet.xlb_measured_volt() / 1000);
                                    small_val = in_packet.xlb_measured_volt() % 1000;
                                    xlb_volt = Integer.toString(large_val) + "." + String.format(Locale.US, "%03d", small_val) + "V";
                                }
                                if (in_packet.xlb_measured_curr() > 0) {
                                    large_val = (in_packet.xlb_measured_curr() / 1000);
                                    small_val = in_packet.xlb_measured_curr() % 1000;
                                    xlb_current = Integer.toString(large_val) + "." + String.format(Locale.US, "%03d", small_val) + "A";
                                }

                                // Each string has its own result bit (0x4, 0x10, 0x100); any set
                                // bit fails that string and also fails the overall result, which
                                // otherwise stays "Passed".
                                if ((in_packet.get_test_result_flags() & 0x4) > 0) {
                                    overall_test_result = "Failed";
                                    string_1_test_result = "Failed";
                                }
                                else{
                                    string_1_test_result = "Passed";
                                }
                                if ((in_packet.get_test_result_flags() & 0x10) > 0) {
                                    overall_test_result = "Failed";
                                    string_2_test_result = "Failed";
                                }
                                else{
                                    string_2_test_result = "Passed";
                                }
                                if ((in_packet.get_test_result_flags() & 0x100) > 0) {
                                    overall_test_result = "Failed";
                                    string_3_test_result = "Failed";
                                }
                                else{
                                    string_3_test_result = "Passed";
                                }
                                // The timestamp is the phone's local time when the complete frame
                                // was handled, not a time taken from the frame.
                                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                                // Full summary kept in the static field; the results button shows
                                // it later on request.
                                latest_test_results = "Last test: " + currentDateTime + "\nTest Results: " + overall_test_result + "\n"
                                        + "String 1 : " + string_1_test_result + "\n"
                                        + "String 2 : " + string_2_test_result + "\n"
                                        + "String 3 : " + string_3_test_result + "\n"
                                        + "Battery Box Voltage: " + batt_box_volt + "\n"
                                        + "Battery Box Current: " + batt_box_current + "\n"
                                        + "External Battery Voltage: " + xlb_volt + "\n"
                                        + "External Battery Current: " + xlb_current;

                                latest_test_date_time = "Last test: " + currentDateTime;

                                X80RMFlashTestPreview.this.findViewById(R.id.textViewPassFail).setVisibility(View.VISIBLE);

                                TextView text_pass_fail = X80RMFlashTestPreview.this.findViewById(R.id.textViewPassFail);
                                text_pass_fail.setText(overall_test_result);

                                TextView text_latest_date = X80RMFlashTestPreview.this.findViewById(R.id.textViewLastTestDate);
                                text_latest_date.setText(latest_test_date_time);

                                X80RMFlashTestPreview.this.findViewById(R.id.textViewLastTestDate).setVisibility(View.VISIBLE);

                                // overall_test_result only ever holds one of the two literals set
                                // above, so this gives green for a pass and red for a fail.
                                if(overall_test_result == "Passed"){
                                    text_pass_fail.setTextColor(Color.GREEN);
                                }
                                else {
                                    text_pass_fail.setTextColor(Color.RED);
                                }

                                // Full alpha shows the results button as ready; its click listener
                                // runs whatever the alpha is.
                                X80RMFlashTestPreview.this.findViewById(R.id.buttonCheckTestResults).setAlpha(1.0f);
                            }
                        }
                    }.init(frame));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x80_rmflash_test_preview);

        blex80Com = BLEX80Com.getInstance();

        ConnectionManager.setObserver(connectionObserver);

        // Must be matched by RemovePacketObserver; both ExitPreview and onDestroy remove it.
        blex80Com.RegisterPacketObserver(X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT, commObserver);

        latest_test_date_time = null;
        latest_test_results = null;
        results_to_show = 0;

        Button btn = findViewById(R.id.buttonExitRMFlashTestPreview);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExitPreview();
            }
        });

        btn = findViewById(R.id.buttonRunSelfTest);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                x80ble_rmflash_test_results_frame frame = new x80ble_rmflash_test_results_frame();
                // Reference id is the current millisecond clock cut down to an int.
                frame.setRefID((int)System.currentTimeMillis());
                frame.setCommand(x80ble_rmflash_test_results_frame.X80_REMOTE_FLASH_TEST_REQUEST_START);
                frame.setExpTime(5000);
                // The start request only sends the frame; the screen changes when the device
                // answers with a running or complete frame.
                BLEX80Com.getInstance().SendPacket(X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT, frame.getData());
            }
        });

        btn = findViewById(R.id.buttonCheckTestResults);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X80RMFlashTestPreview.this.findViewById(R.id.textViewTestResults).setVisibility(View.VISIBLE);
                TextView text_test_results = X80RMFlashTestPreview.this.findViewById(R.id.textViewTestResults);
                // Shows the summary from the latest complete frame; before one arrives this field
                // is still null.
                text_test_results.setText(latest_test_results);
            }
        });
    }

    // Leaving by the back key or being made anew also drops this screen's packet observer.
    @Override
    protected void onDestroy() {
        blex80Com.RemovePacketObserver(X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT, commObserver);
        super.onDestroy();
    }

    /**
     * Removes the packet observer before finishing, so frames that arrive while the activity shuts
     * down no longer touch its views.
     */
    private void ExitPreview(){
        blex80Com.RemovePacketObserver(X80_BLE_CAMERA_MANUAL_TRIGGER_RQ_PORT, commObserver);
        finish();
    }
}

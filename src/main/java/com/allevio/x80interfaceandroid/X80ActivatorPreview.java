package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;

/**
 * This is the Activator screen for the x80 device camera
 */
public class X80ActivatorPreview extends Activity implements View.OnTouchListener {

    /* Local Communication Objects */
    private BLEX80Com blex80Com;


    /* RigLE Stack Objects*/
    private static final RigLeConnectionManager ConnectionManager = RigLeConnectionManager.getInstance();

    /* UI STuff */
    public int Duration = 100; // mS, changed in 100 mS steps
    public boolean isPressed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x80_echo_activator_preview);


        // SetUp Communication objects
        blex80Com  = BLEX80Com.getInstance();
        ConnectionManager.setObserver(connectionObserver);

        // Packets on port 64 carry activator commands; the same observer is removed in
        // ExitActivator, which each way out of the screen goes through, and again at destroy.
        blex80Com.RegisterPacketObserver(x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT, commActivatorCommandObserver);


        // Make the Arrow buttons visible
        findViewById(R.id.imageButtonDecrementDuration).setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonIncrementDuration).setVisibility(View.VISIBLE);


        Log.d("X80 Remote", "Created the Activator Fourm!!!");

        Button exitButton = findViewById(R.id.buttonExitActivator);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("X80 Remote", "Pressed the back button!!!");
                ExitActivator();
            }
        });

        Button activateNowButton = findViewById(R.id.buttonActivateNow);
        // The send button stays off until the enable check box is ticked, so one stray tap cannot
        // send an activation.
        activateNowButton.setEnabled(false); // Disabled at first be careful
        activateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("X80 Remote", "Activate Now Clicked!" );
                x80ble_activator_command_frame activatorFrame = new x80ble_activator_command_frame();

                // The cast keeps only the low 32 bits of the nanosecond clock, so the ID may be
                // negative.
                int activatorID = (int) System.nanoTime(); // TODO randomly gen this number!!!
                // Above 10000 ms the display reads infinite and 0xFFFF is sent in place of the
                // duration.
                if(Duration > 10000)
                    activatorFrame.setActivationCommand(activatorID, 0xFFFF);
                else
                    activatorFrame.setActivationCommand(activatorID, Duration);

                // Toggle the check box so the activate button gets disabled again
                CheckBox checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxAcivateNowEnable);
                // performClick toggles the box and runs its listener, which disables the button
                // again; calling setChecked would skip that listener.
                checkBoxEnable.performClick();

                // The send happens before ExitActivator, so the command goes out ahead of the stop
                // packet that exit always sends.
                blex80Com.SendPacket(x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT, activatorFrame.getData());

                // Leave the activator screen
                ExitActivator();
            }
        });

        ImageButton incrementDuration = (ImageButton) findViewById(R.id.imageButtonIncrementDuration);
        incrementDuration.setOnTouchListener(new View.OnTouchListener() {

            private Handler handler;
            private boolean isincrementButtonReleased;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    // PRESSED
                    case MotionEvent.ACTION_DOWN:

                        // Each press clears the flag, so a new press restarts the repeat even
                        // after an earlier release.
                        isincrementButtonReleased = false;

                        handler = new Handler();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                IncrmentDuration();
                                if (!isincrementButtonReleased) {
                                    // While held, the step repeats every 100 ms; for example, a
                                    // one second hold adds about 1000 ms.
                                    handler.postDelayed(this, 100);
                                }
                            }
                        });
                        return true;
                    // RELEASED
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // A release or a cancelled touch stops the repeat.
                        isincrementButtonReleased = true;
                        handler.removeCallbacksAndMessages(null);

                        break;
                }
                // Returning false on release lets the button's normal click handling run.
                return false;
            }
        });

        ImageButton decrementDuration = (ImageButton) findViewById(R.id.imageButtonDecrementDuration);
        decrementDuration.setOnTouchListener(new View.OnTouchListener() {

            private Handler handler;
            private boolean isdecButtonReleased;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    // PRESSED
                    case MotionEvent.ACTION_DOWN:

                        isdecButtonReleased = false;

                        handler = new Handler();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                DecrementDuration();
                                if (!isdecButtonReleased) {
                                    handler.postDelayed(this, 100);
                                }
                            }
                        });
                        return true;
                    // RELEASED
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // A release or a cancelled touch stops the repeat, as with the increment
                        // button.
                        isdecButtonReleased = true;
                        handler.removeCallbacksAndMessages(null);

                        break;
                }
                return false;
            }
        });

        final CheckBox EnableActivateNow = (CheckBox)findViewById(R.id.checkBoxAcivateNowEnable);
        EnableActivateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // The alpha change makes the disabled state visible: 0.2 when off, 1.0 when
                 // armed.
                 if(EnableActivateNow.isChecked()){
                    Button ActivateButton = findViewById(R.id.buttonActivateNow);
                    ActivateButton.setEnabled(true);
                    ActivateButton.setAlpha(1.0f);

                }else{
                    Button ActivateButton = findViewById(R.id.buttonActivateNow);
                    ActivateButton.setEnabled(false);
                    ActivateButton.setAlpha(0.2f);
                }
            }
        });

        /* If we were passed a positive mode value
         *  we activate immediately with a zero duration
         * */
        int extrValue = getIntent().getIntExtra("mode", 0);

        // A positive mode extra sets the duration to 0 and sends at once. performClick runs the
        // click listener even though the button is disabled, then the screen exits.
        if(extrValue > 0){
            Duration = 0;
            activateNowButton.performClick();
        }



        return;
    }

    /* ******************************************************************************
* METHOD: onTouch(View v, MotionEvent event)
* DESCRIPTION:
*       Not used
*
*
* ***************************************************************************** */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so touches are never consumed here.
        return false;
    }

    // The back key leaves through ExitActivator too, so the stop goes out and the observer is removed.
    @Override
    public void onBackPressed() {
        ExitActivator();
    }

    // Being made anew also drops this screen's packet observer.
    @Override
    protected void onDestroy() {
        blex80Com.RemovePacketObserver(x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT, commActivatorCommandObserver);
        super.onDestroy();
    }

    /* ******************************************************************************
* METHOD: void ExitActivator()
* DESCRIPTION:
*       Sends the stop packet, unregisters the packet observer and closes the screen
*
* ***************************************************************************** */
    private void ExitActivator() {
        // As soon as we exit the activator screen we send the stop packet to the camera
        blex80Com.SendPacket(16, new byte[] {0x00,0x00,0x00,0x00});
        // Without this removal, a later port-64 packet could call ExitActivator on a finished
        // activity.
        blex80Com.RemovePacketObserver(x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT, commActivatorCommandObserver);
        finish();
    }

    private void IncrmentDuration(){
        // The duration steps up by 100 ms until it reaches 10000. For example, 9900 becomes 10000,
        // shown as 10.0 sec; the next step shows Infinite and goes past 10000, which is sent as
        // 0xFFFF.
        if(Duration >= 0 && Duration < 10000) {
            Duration = Duration + 100;
            String DurationStr = "Duration: " + String.valueOf(Duration / 1000.0) + " sec";
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText(DurationStr);
        } else if(Duration >= 10000){
            Duration = 10100;
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText("Duration: Inifinte");
        }else{
            // A negative duration is reset to 0 instead of being incremented.
            Duration = 0;
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText("Duration: 0.0 sec ");
        }
    }

    private void DecrementDuration(){
        // The value goes down before the range check, so anything at or below 0 is clamped to 0.
        // For example, 100 becomes 0.
        Duration = Duration - 100;
        if(Duration <= 0){
            Duration = 0;
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText("Duration: 0.0 sec ");
        } else if(Duration <= 10000){
            // Whole milliseconds are shown as seconds: 2300 shows 2.3 sec.
            String DurationStr = "Duration: " + String.valueOf(Duration / 1000.0) + " sec";
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText(DurationStr);

        }else {
            ((TextView)findViewById(R.id.textViewActivationDuration)).setText("Duration: Inifinte");
        }
    }

    /*
     * Riglib interfaces
     * Handling Connection Callbacks.
     */
    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {
        @Override
        public void didDisconnectDevice(BluetoothDevice theDevice) {
            Log.d("X80 Remote", "Detected disconnect in the Activator view!");
            // The shared connection is cleared before the UI work is posted, so it is already
            // reset when the screen exits.
            BLEX80Com.getInstance().ClearConnection();

            // The disconnect callback may arrive off the UI thread, so the exit, which calls
            // finish, is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExitActivator();
                }
            });
        }

        @Override
        public void didConnectDevice(RigLeBaseDevice theDevice) {

        }

        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData device) {

        }

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData device) {

        }
    };

    /* ******************************************************************************
     * METHOD: didReceivePacket(int port, byte data_in[]
     * DESCRIPTION:
     *          This method gets called from the BLE Communication channel for the registered
     *          activator port. An exit command (4) from the camera closes this screen.
     *
     */
    private X80BLEComObserver commActivatorCommandObserver = new X80BLEComObserver() {

        @Override
        public void didReceivePacket(int port, byte[] data_in) {

            //You must de-register all listeners when exiting this activity or others
            switch (port) {
                case x80ble_activator_command_frame.X80_BLE_ACTIVATOR_COMMAND_PORT:
                    // The frame is decoded on the packet thread and only its command value is
                    // handed to the UI runnable.
                    final x80ble_activator_command_frame activatorFrame = new x80ble_activator_command_frame(data_in);
                    runOnUiThread(new Runnable() {
                                      int cmd;

                                      // init captures the command value in the anonymous runnable,
                                      // since it cannot take constructor arguments.
                                      private Runnable init(int _command) {
                                          cmd = _command;
                                          return this;
                                      }

                                      @Override
                                      public void run() {
                                          // Only command 4 closes the screen; other commands on
                                          // this port are ignored.
                                          if(cmd == x80ble_activator_command_frame.X80BLE_ACTIVATOR_COMMAND_STOP_AK) {
                                              Log.d("X80 Remote", "Exit ACtivator Mode!!!");
                                              ExitActivator();
                                          }
                                      }

                                  }.init(activatorFrame.Command())
                    );
                    break;

            }

        }
    };


}

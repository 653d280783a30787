/*
 * Runs the control screen for a connected remote flash unit over BLE. On creation it builds a
 * fixed set of control panels, registers one packet observer on several ports, sends an access
 * request on the login port and starts a 3-second close timer. A login reply cancels that timer
 * and then does one of three things: requests the device definition and remote-registration
 * status, shows a denial dialog, or asks for an access code whose MD5 digest it sends back. The
 * definition reply fills the header labels and battery images and activates each panel with the
 * reported mode and hardware ID. Remote-registration frames add, rename or remove per-network
 * panels, and a disconnect reported by the connection manager finishes the activity.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that holds the panel lists and the login state; packet handling runs through
 * commObserver and link events through connectionObserver.
 */
public class X80RMFlashControls extends Activity{
    /**
     * Static, so it is reset to 0 in each onCreate and set only from a definition frame whose
     * hardware ID is the remote flash one; it is passed to every ActivateItem call, so a panel
     * activated before that frame arrives sees 0.
     */
    static int hardwareID;
    /**
     * Mode byte copied from the definition frame on the UI thread; it chooses the name and status
     * labels and is handed to panels when they activate.
     */
    private byte deviceState;
    private Button unregisterButton;
    /**
     * Posts both the 3-second login timeout and the 4-second hide of the unregister button; it is
     * created in onCreate, so both run on the UI thread.
     */
    private Handler timeoutHandler;

    /**
     * Every panel in the layout, including network panels added at run time; ReloadControls
     * activates each entry.
     */
    private List<DeviceControlPanelItem> controlPanels;
    /**
     * Network panels created per found network; each entry is also in controlPanels and its view
     * is in the layout, so the add and remove paths must update all three together.
     */
    private List<DeviceRemoteRegControl> remRegPanels;
    /**
     * The same object as one entry of controlPanels; its busy-adding state gates network add and
     * remove.
     */
    private DeviceWaitingForRegControl WaitingRemRegControl;

    private BLEX80Com blex80Com;
    /**
     * Eight challenge bytes taken from offsets 4 to 11 of a password-needed frame; they are read
     * when the user confirms the access-code dialog, so they must be set before that dialog is
     * shown.
     */
    private byte[] access_rnd_key;
    /**
     * Only the access-code dialog is stored here; the close and disconnect paths dismiss it and
     * null it so it does not outlive the screen.
     */
    private AlertDialog currentAlert;

    private static final int X80_BLE_ROUTE_STATUS_RQ_PORT=20;
    /**
     * Observed in onCreate alongside the login, definition, unregister and remote-registration
     * ports.
     */
    private static final int X80_BLE_ROUTE_STATUS_AK_PORT=21;

    /**
     * The lists are created here rather than in onCreate so they exist before any panel is added.
     */
    public X80RMFlashControls(){
        super();
        controlPanels = new ArrayList<DeviceControlPanelItem>();
        remRegPanels = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x80_rmflash_controls);

        // Reset because the static field would otherwise keep the value from an earlier screen
        // instance.
        hardwareID = 0;

        blex80Com = BLEX80Com.getInstance();
        currentAlert = null;

        //Register BLE Observer
        blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commObserver); //Custom Info Frame
        // One observer serves all ports and didReceivePacket dispatches on the port number;
        // commObserver is a field initializer, so it is already non-null when onCreate runs.
        blex80Com.RegisterPacketObserver(X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);
        blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_LOGIN_PORT, commObserver);  //Main Ctrl Port
        blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT, commObserver); //Unregister confirmation
        blex80Com.RegisterPacketObserver(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, commObserver); //Remote Registration Info

        // Setup the control panels
        View controlsLayout = findViewById(R.id.layoutControlPanels);

        // Panels are appended to the layout in this order; the waiting-for-registration panel is
        // also kept in WaitingRemRegControl.
        controlPanels.add(new DeviceLabelsControl());
        controlPanels.add(new DeviceMainBattVoltageControl());
        controlPanels.add(new DeviceManTriggerControl());
        controlPanels.add(new DeviceFirmwareControl());
        controlPanels.add(new DeviceRouteControl());
        controlPanels.add(new DeviceRouteStatusControl());
        controlPanels.add(new DeviceSignalControl());
        controlPanels.add(WaitingRemRegControl = new DeviceWaitingForRegControl());
        controlPanels.add(new RMFlashSelfTestControl());

        //Setup Dynamic Labels
        ((TextView)findViewById(R.id.textViewSN)).setText("Requesting access...");
        ((TextView)findViewById(R.id.textViewStatus)).setText("");
        ((TextView)findViewById(R.id.textViewName)).setText("X80 Device");


        // Each panel builds its view and enters its pre-activated state now; ActivateItem waits
        // for the definition frame so it can receive the device mode and hardware ID.
        for(DeviceControlPanelItem dci : controlPanels){
            dci.makeView(controlsLayout, this);
            dci.PreactivateItem();
        }
        //Register For Events
        RigLeConnectionManager.getInstance().setObserver(connectionObserver);

        //Setup Back Button
        ((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forced, so the screen finishes even when no device is connected.
                CloseConnection(true);
            }
        });

        unregisterButton = (Button) findViewById(R.id.buttonUnregister);
        // Hidden until a left swipe across the name area reveals it.
        unregisterButton.setVisibility(View.INVISIBLE);

        unregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExecuteUnregister();
            }
        });

        timeoutHandler = new Handler();

        //Detect swipe for display of the unregister button
        findViewById(R.id.frameLayouNames).setOnTouchListener(new View.OnTouchListener() {

            // X position of the last ACTION_DOWN; each move and up event is measured against it.
            float xpos;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        xpos = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:{

                        // Displacement as a fraction of the view width. On a 400 px view, down at
                        // 300 and up at 80 gives -220/400 = -0.55, which is below -0.5, so the
                        // button shows.
                        double swipeRatio = (event.getX() - xpos) / v.getWidth();
                        if(swipeRatio < -0.5){
                            //Show the unregister button, hide it again after 4 seconds
                            Button unregButton = (Button) findViewById(R.id.buttonUnregister);
                            unregButton.setVisibility(View.VISIBLE);
                            // Removing the pending hide first restarts the 4-second window on a
                            // repeated swipe instead of letting an earlier timer hide the button
                            // early.
                            timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);
                            timeoutHandler.postDelayed(hideUnregisterOnTimeout, 4000);
                        }

                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        // A move to the right by more than a tenth of the width hides a visible
                        // button; down at 100 and a move to 150 on a 400 px view gives 0.125.
                        double swipeRatio = (event.getX() - xpos) / v.getWidth();
                        if(swipeRatio > 0.1 || swipeRatio > 20) {
                            Button unregButton = (Button) findViewById(R.id.buttonUnregister);
                            if(unregButton.getVisibility() == View.VISIBLE) {
                                //Is there a timer to hide this? Get rid if it ...
                                timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);
                                unregButton.setVisibility(View.INVISIBLE);

                            }

                        }
                        break;
                    }
                }

                // Returning true consumes the event, so ACTION_MOVE and ACTION_UP keep arriving
                // after ACTION_DOWN.
                return true;
            }
        });

        //Send the Ask Remote...
        x80ble_packet_class tx_access_rq = new x80ble_packet_class();
        // A 20-byte login frame whose first 32-bit word is the access-request command; replies
        // come back on the same port and are handled in didReceivePacket.
        tx_access_rq.setLength(20);
        tx_access_rq.SetInt32(0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_REQUEST);
        // The timer armed after this send is cancelled by StopTimeoutProcess only on a granted,
        // denied, blocked or password-needed reply; any other reply leaves it running.
        BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_LOGIN_PORT, tx_access_rq.packet);
        //Once this request has been sent ... we need a handler to close out this
        //screen if the A-SEC=0 frame isn't received in ~ 3 seconds
        timeoutHandler.postDelayed(closeOnTimeoutProcess, 3000);
    }

    /**
     * Hides the button and cancels its pending hide, then asks for confirmation before sending the
     * unregister request; the acknowledgement is only logged.
     */
    private void ExecuteUnregister(){
        Button unregButton = (Button) findViewById(R.id.buttonUnregister);
        unregButton.setVisibility(View.INVISIBLE);
        timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);


        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(X80RMFlashControls.this);
        } else {
            builder = new AlertDialog.Builder(X80RMFlashControls.this);
        }
        builder.setMessage("Are you sure you want to unregister this rmflash?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Sends on the unregister request port with a null payload; the reply on the
            // unregister acknowledge port is only logged in didReceivePacket.
            public void onClick(DialogInterface dialog, int which) {
                //Execute the unregister ... which is an empty SID=0x22 packet
                BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_RQ_PORT, null);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Cancels only the login timeout; the unregister hide timer is left alone.
     */
    private void StopTimeoutProcess(){
        timeoutHandler.removeCallbacks(closeOnTimeoutProcess);
    }

    /**
     * Posted 4 s after a left swipe; the visibility check makes it harmless if a move to the right
     * has already hidden the button.
     */
    Runnable hideUnregisterOnTimeout = new Runnable() {

        @Override
        public void run() {
            Button unregButton = (Button) findViewById(R.id.buttonUnregister);
            if(unregButton.getVisibility() == View.VISIBLE)
                unregButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Fires 3 s after the access request unless a login reply cancelled it, and forces the screen
     * closed.
     */
    Runnable closeOnTimeoutProcess = new Runnable() {

        @Override
        public void run() {
            CloseConnection(true);
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Only logs the new orientation; no views are rebuilt here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("X80 Remote", "Controls Landscape");

        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("X80 Remote", "Controls Portrait");

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no connected device there is nothing to control, so the screen closes; otherwise
        // the observer is set again so this activity receives disconnect events after resuming.
        List<RigLeBaseDevice> connectedDevices = RigLeConnectionManager.getInstance().getConnectedDevices();
        if (connectedDevices.size() == 0) {
            finish();
        } else {
            RigLeConnectionManager.getInstance().setObserver(connectionObserver);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        // The super call already finishes the activity; CloseConnection(false) then only cancels
        // the timeout, dismisses the dialog and disconnects any devices.
        super.onBackPressed();
        CloseConnection(false);
    }

    /**
     * Passing false does nothing; callers pass true to activate every panel, dynamic network
     * panels included, with the current mode and hardware ID.
     */
    private void ReloadControls(boolean full_reload){
        for(DeviceControlPanelItem dci : controlPanels){

            if(full_reload)
                dci.ActivateItem(deviceState, hardwareID);
        }
    }

    /**
     * Returns true when at least one device was asked to disconnect, leaving the finish to
     * didDisconnectDevice when the manager reports it. Returns false when no device is connected,
     * and finishes here only if force is set.
     */
    private boolean CloseConnection(boolean force){

        // Cancelling first keeps the timeout from calling back into a screen that is already
        // closing.
        StopTimeoutProcess();

        RigLeConnectionManager connectionManager = RigLeConnectionManager.getInstance();
        ArrayList<RigLeBaseDevice> connectedDevices = connectionManager.getConnectedDevices();

        if(currentAlert != null){
            currentAlert.dismiss();
            currentAlert = null;
        }

        if (!connectedDevices.isEmpty()) {
            for (RigLeBaseDevice connectedDevice : connectedDevices) {
                connectionManager.disconnectDevice(connectedDevice);
            }
            return(true);
        } else {
            if(force)
                finish();
            return(false);
        }
    }

    /**
     * Renames the panel whose NetworkRefID matches the frame ID, or else creates, shows and
     * activates a new one. For example, two found-network frames with ID 5 yield one panel, and
     * the second only renames it. Frames are ignored while the waiting panel is adding a network.
     */
    private void AddRemRegNetwork(x80ble_remotereg_info_frame_class rrifc){
        boolean update_existing = false;
        if(WaitingRemRegControl.IsBusyAdding())
            return;
        int refID = rrifc.getID();

        for(DeviceRemoteRegControl drrc : remRegPanels){
            if(drrc.NetworkRefID == refID){
                //Update
                drrc.setNetworkName(rrifc.GetNotes());
                update_existing = true;
                break;
            }
        }

        if(!update_existing){
            View controlsLayout = findViewById(R.id.layoutControlPanels);
            DeviceRemoteRegControl drrc = new DeviceRemoteRegControl();
            // Added to both lists so that later removal and ReloadControls reach it.
            controlPanels.add(drrc);
            remRegPanels.add(drrc);

            drrc.makeView(controlsLayout, this);
            drrc.PreactivateItem();
            // Activated at once with the current mode and hardware ID, since ReloadControls may
            // already have run.
            drrc.ActivateItem(deviceState, hardwareID);
            drrc.NetworkRefID = rrifc.getID();
            drrc.setNetworkName(rrifc.GetNotes());

        }
    }

    /**
     * Ignored while the waiting panel is adding, the same as in AddRemRegNetwork.
     */
    private void RemoveRemRegNetwork(x80ble_remotereg_info_frame_class rrific){
        if(WaitingRemRegControl.IsBusyAdding())
            return;

        int refID = rrific.getID();
        for(DeviceRemoteRegControl drrc : remRegPanels){

            if(drrc.NetworkRefID == refID){
                //Remove
                controlPanels.remove(drrc);
                remRegPanels.remove(drrc);
                ViewGroup controlsLayout = ((ViewGroup) findViewById(R.id.layoutControlPanels));
                controlsLayout.removeView(drrc.controlView);
                // Breaking right after the removal from remRegPanels stops the for-each before its
                // iterator sees the change, which could otherwise throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Switches the waiting panel to adding mode, then drops every network panel from controlPanels
     * and the layout. remRegPanels is cleared only after the loop because it is the list being
     * iterated.
     */
    private void StartedRemReg(x80ble_remotereg_info_frame_class rrific){
        WaitingRemRegControl.SetModeAddingNetwork();
        //Removed all Registered page objects!
        for(DeviceRemoteRegControl drrc : remRegPanels){
            controlPanels.remove(drrc);
            ViewGroup controlsLayout = ((ViewGroup) findViewById(R.id.layoutControlPanels));
            controlsLayout.removeView(drrc.controlView);
        }
        remRegPanels.clear();
    }

    /**
     * Returns the waiting panel to waiting mode; network panels removed when registration started
     * are not restored here.
     */
    private void FailedRemReg(x80ble_remotereg_info_frame_class rrific){
        WaitingRemRegControl.SetModeWaiting();
    }

    /**
     * Marks the network as added on the waiting panel.
     */
    private void CompletedRemReg(x80ble_remotereg_info_frame_class rrific){
        WaitingRemRegControl.SetModeNetworkAdded();
    }

    /**
     * Only disconnects are acted on; the connect, failure and timeout callbacks do nothing.
     */
    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {

        @Override
        public void didConnectDevice(RigLeBaseDevice device) {
        }

        @Override
        public void didDisconnectDevice(BluetoothDevice device) {
            Log.d("X80 Remote", "Detected disconnect in the rmflash controls!");
            // Connection state in BLEX80Com is cleared before the hop to the UI thread, where the
            // dialog is dismissed and the activity finished.
            BLEX80Com.getInstance().ClearConnection();
            X80RMFlashControls.this.runOnUiThread(new Runnable() {
                public void run() {
                    if(currentAlert != null){
                        currentAlert.dismiss();
                        currentAlert = null;
                    }

                    finish();
                }
            });
        }

        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData device) {
        }

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData device) {
        }
    };

    /**
     * The single dispatcher for every registered port. View changes are posted through
     * runOnUiThread, and each Runnable captures its frame through an init call so the data travels
     * with it.
     */
    private X80BLEComObserver commObserver = new X80BLEComObserver() {

        @Override
        public void didReceivePacket(int sid, byte[] inpkt) {

            if(sid == x80ble_packet_class.X80_BLE_LOGIN_PORT){
                //Used to detect when the connection frame is sent back ...
                if(inpkt.length == 20){

                    X80RMFlashControls.this.runOnUiThread(new Runnable() {
                        x80ble_packet_class rx_frame;
                        int cmd;
                        // Parses the frame and reads the command word when the Runnable is built,
                        // before posting, and returns this so building and posting fit in one
                        // expression.
                        private Runnable init(byte[] inpkt){
                            rx_frame = new x80ble_packet_class(inpkt);
                            cmd = rx_frame.GetInt32(0);
                            return(this);
                        }

                        public void run() {
                            // On a grant, stop the timeout, then request the device definition
                            // with a 4-byte zero payload and the remote-registration status with
                            // ID 0. The replies come back on the definition and
                            // remote-registration interface ports handled below.
                            if (cmd== x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_GRANTED){
                                StopTimeoutProcess();       //Kill the timeout process!
                                blex80Com.SendPacket(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_RQ_PORT, new byte[]{0, 0, 0, 0}); //NRIU - ack
                                x80ble_remotereg_info_frame_class ask_frame = new x80ble_remotereg_info_frame_class();
                                ask_frame.setID(0);
                                ask_frame.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REQUEST_STATUS);
                                blex80Com.SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_DEVICE_PORT, ask_frame.packet);

                            } else if (cmd == x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_DENIED) {
                                //Access Denied
                                StopTimeoutProcess();
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(X80RMFlashControls.this);
                                } else {
                                    builder = new AlertDialog.Builder(X80RMFlashControls.this);
                                }

                                builder.setTitle("Access denied!").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming closes with force so the screen finishes even
                                        // if the device is already gone.
                                        CloseConnection(true);
                                    }
                                }).show();
                            } else if (cmd == x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_BLOCKED) {
                                //Access Locked
                                StopTimeoutProcess();
                                AlertDialog.Builder builder;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(X80RMFlashControls.this);
                                } else {
                                    builder = new AlertDialog.Builder(X80RMFlashControls.this);
                                }

                                builder.setTitle("Access is blocked!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CloseConnection(true);
                                    }
                                }).show();
                            } else if (cmd == x80ble_packet_class.X80BLE_LOGING_CMD_PASSWD_NEEDED) {
                                //Access Required
                                StopTimeoutProcess();       //Kill the timeout process!
                                // The challenge bytes at offsets 4 to 11 of the reply are kept for
                                // hashing with the access code.
                                access_rnd_key = new byte[8];
                                System.arraycopy(rx_frame.packet, 4, access_rnd_key, 0, 8);
                                //Status messages - Get the user password ...
                                AlertDialog.Builder builder = new AlertDialog.Builder(X80RMFlashControls.this);
                                builder.setTitle("Enter Access Code:");

                                final EditText input = new EditText(X80RMFlashControls.this);

                                // The visible-password variation shows the typed code as plain
                                // text.
                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                builder.setView(input);

                                // Set up the buttons
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        String access_code = input.getText().toString();
                                        // The dialog is closing, so the stored reference is
                                        // cleared.
                                        currentAlert = null;
                                        byte[] access_code_bytes;
                                        try {
                                            // Only the first four bytes of the encoded code enter
                                            // the digest.
                                            access_code_bytes = access_code.getBytes("US-ASCII");
                                        } catch (UnsupportedEncodingException e) {
                                            access_code_bytes = new byte[4];
                                        }

                                        //Now compose string with the fixed salt and rnd_key
                                        x80ble_packet_class txframe = new x80ble_packet_class();
                                        txframe.setLength(20);
                                        txframe.SetInt32(0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_PWDREQUEST);

                                        //Fixed 8-byte salt (placeholder values)
                                        byte[] commandBytes = new byte[20];
                                        // Layout of the 20-byte digest input: offsets 0 to 7 hold
                                        // the fixed prefix set here, 8 to 15 the challenge, and 16
                                        // to 19 the code bytes.
                                        commandBytes[0] =  0x00;
                                        commandBytes[1] =  0x00;
                                        commandBytes[2] =  0x00;
                                        commandBytes[3] =  0x00;
                                        commandBytes[4] =  0x00;
                                        commandBytes[5] =  0x00;
                                        commandBytes[6] =  0x00;
                                        commandBytes[7] =  0x00;

                                        System.arraycopy(access_rnd_key, 0, commandBytes, 8, 8);    //Insert the 8-byte of the access key^
                                        // Takes up to four code bytes. For "12345" this copies
                                        // '1','2','3','4'; for "12" it fills offsets 16 and 17 and
                                        // leaves 18 and 19 at zero.
                                        System.arraycopy(access_code_bytes, 0, commandBytes, 16, Math.min(access_code_bytes.length, 4));    //Our password bytes^

                                        //Perform the MD5 digest ...
                                        byte[] out_hash = new byte[16];
                                        try {
                                            MessageDigest md = MessageDigest.getInstance("MD5");
                                            md.update(commandBytes);
                                            out_hash = md.digest();
                                        } catch (NoSuchAlgorithmException e) {
                                            e.printStackTrace();
                                        }
                                        // The 16 MD5 bytes fill offsets 4 to 19 of the 20-byte
                                        // reply, after the command word at offsets 0 to 3.
                                        System.arraycopy(out_hash, 0, txframe.packet, 4, 16);
                                        // A reply on the login port re-enters the login branch
                                        // above.
                                        BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_LOGIN_PORT, txframe.packet);
                                    }
                                });

                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        currentAlert = null;
                                        // Cancelling code entry closes the screen with force.
                                        CloseConnection(true);

                                    }


                                });

                                //build and show it
                                currentAlert = builder.create();
                                // Kept in currentAlert so the close and disconnect paths can
                                // dismiss it.
                                currentAlert.show();
                            }

                        }
                    }.init(inpkt));

                }

            } else if (sid == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT) {
                //Info frame Port
                if(inpkt.length >= 4){
                    // A frame needs at least the 4-byte hardware ID; a remote flash frame must
                    // also reach the definition frame's full size before it is parsed.
                    x80ble_packet_class rx_frame = new x80ble_packet_class(inpkt);
                    int hw_id = rx_frame.GetInt32(0);
                    Log.d("X80 Remote", "Got Packet, HW == " + Integer.toString(hw_id));

                    if(hw_id == x80_devices.NETWORK_NODE_HW_X80_RMFLASH){
                        Log.d("X80 Remote", "RMFlash Packet");
                        Log.d("X80 Remote", "Size = " + Integer.toString(inpkt.length));

                        if(inpkt.length >= x80ble_rmflash_definition_frame.PACKET_SIZE){
                            Log.d("X80 Remote", "Correct Size ");
                            // Set on the receiving thread before the post, whereas deviceState is
                            // set inside the Runnable.
                            hardwareID = hw_id;

                            x80ble_rmflash_definition_frame inframe = new x80ble_rmflash_definition_frame(inpkt);

                            X80RMFlashControls.this.runOnUiThread(new Runnable() {
                                x80ble_rmflash_definition_frame inframe;
                                X80RMFlashControls controls;

                                private Runnable init(x80ble_rmflash_definition_frame sentFrame, X80RMFlashControls have_controls){
                                    inframe = sentFrame;
                                    controls = have_controls;
                                    return this;
                                }

                                public void run() {
                                    ((ImageView) findViewById(R.id.controls_imageDevice)).setImageResource(R.drawable.x80_remote_flash);
                                    findViewById(R.id.controls_imageDevice).setVisibility(View.VISIBLE);

                                    String labelSN = "SN: " + inframe.get_SN();
                                    ((TextView)findViewById(R.id.textViewSN)).setText(labelSN);
                                    ((TextView)findViewById(R.id.textViewBatteryMain)).setText(String.format("%d%%", inframe.get_batt_level()));
                                    findViewById(R.id.textViewBatteryMain).setVisibility(View.VISIBLE);

                                    Resources res = getResources();
                                    // The battery image is looked up by resource name at run time;
                                    // getIdentifier returns 0 when the name matches no drawable.
                                    int battery_drawable = res.getIdentifier(inframe.getBattDrawableName(), "drawable", getPackageName());
                                    ((ImageView)findViewById(R.id.imageBatteryMain)).setImageResource(battery_drawable);
                                    findViewById(R.id.imageBatteryMain).setVisibility(View.VISIBLE);

                                    ((TextView)findViewById(R.id.textViewBatteryMXLB)).setText(String.format("%d%%", inframe.get_xlb_batt_level()));
                                    findViewById(R.id.textViewBatteryMXLB).setVisibility(View.VISIBLE);
                                    battery_drawable = res.getIdentifier(inframe.getXLBattDrawableName(), "drawable", getPackageName());

                                    ((ImageView)findViewById(R.id.imageBatteryXLB)).setImageResource(battery_drawable);
                                    findViewById(R.id.imageBatteryXLB).setVisibility(View.VISIBLE);

                                    // Modes other than registered or unregistered leave the name
                                    // and status labels unchanged.
                                    deviceState = inframe.get_mode();
                                    if(deviceState == x80ble_rmflash_definition_frame.X80BLE_MODE_REGISTERED){
                                        ((TextView)findViewById(R.id.textViewName)).setText(String.format("Remote Flash %d", inframe.get_node()));
                                        ((TextView)findViewById(R.id.textViewStatus)).setText("Registered");
                                    }
                                    else if(deviceState == x80ble_rmflash_definition_frame.X80BLE_MODE_UNREGISTERED){
                                        ((TextView)findViewById(R.id.textViewName)).setText("Remote Flash");
                                        ((TextView)findViewById(R.id.textViewStatus)).setText("Not registered");
                                    }
                                    // Activates every panel now that the mode and hardware ID are
                                    // known.
                                    ReloadControls(true);
                                }
                            }.init(inframe, X80RMFlashControls.this));
                        }
                    }
                }
            } else if (sid == x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT) {
                //Unregister
                Log.d("X80 Remote", "Unregister confirmed!");
            } else if (sid == x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT) {
                //Remote Reg.
                x80ble_remotereg_info_frame_class rrific = new x80ble_remotereg_info_frame_class(inpkt);
                // The frame is parsed before posting and dispatched by type on the UI thread.
                X80RMFlashControls.this.runOnUiThread(new Runnable() {

                    x80ble_remotereg_info_frame_class inframe;
                    X80RMFlashControls controls;

                    private Runnable init(x80ble_remotereg_info_frame_class sentFrame, X80RMFlashControls have_controls){
                        inframe = sentFrame;
                        controls = have_controls;
                        return this;
                    }

                    public void run() {

                        int typ = inframe.getType();

                        if(typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_RQ){
                            //Add to list of dynamic networks...
                            AddRemRegNetwork(inframe);
                            // The received frame itself is sent back with its type changed to the
                            // matching acknowledge type.
                            inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_AK);
                            BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);

                        } else if (typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_RQ) {
                            //Remove from list of dynamic networks...
                            RemoveRemRegNetwork(inframe);
                            inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_AK);
                            BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);

                        } else if (typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGONNETWORK_AK) {
                            //Remote Instruction!

                        } else if (typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERING) {
                            //Remote Reg Started
                            StartedRemReg(inframe);

                        } else if (typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERED) {
                            //Remote Reg Completed
                            CompletedRemReg(inframe);

                        } else if (typ == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FAILEDTOREG) {
                            //Remote Reg Failed
                            FailedRemReg(inframe);

                        }
                    }
                }.init(rrific, X80RMFlashControls.this));
            }
        }
    };



}

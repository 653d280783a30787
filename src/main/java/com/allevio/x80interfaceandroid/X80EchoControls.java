/*
 * Shows and drives the control screen for a connected X80 echo device over BLE. onCreate registers
 * commObserver with the BLEX80Com singleton for login, device-definition, unregister and
 * remote-registration ports, builds the panel list and sends an access request guarded by a
 * 3-second close timeout. Login replies may show an access-code dialog (answered with an MD5
 * digest), a denied or blocked dialog, or, on grant, start requests for the device definition and
 * remote-registration status. The definition reply fills the header views, stores deviceState and
 * re-activates every panel. Remote-registration frames add, rename or remove network panels, and a
 * disconnect clears BLEX80Com and finishes the activity.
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

public class X80EchoControls extends Activity 
{

	private final static int X80_BLE_ROUTE_STATUS_RQ_PORT = 20;
	/**
	 * Port on which route status acknowledgements are requested from BLEX80Com in onCreate.
	 */
	private final static int X80_BLE_ROUTE_STATUS_AK_PORT = 21;
	
	/**
	 * Every panel built in onCreate plus each remote-registration panel added later;
	 * ReloadControls walks this list to push deviceState and hardwareID to all of them.
	 */
	private List<DeviceControlPanelItem> controlPanels = new ArrayList<DeviceControlPanelItem> ();
	/**
	 * Subset of controlPanels holding the remote-registration network panels, matched by
	 * NetworkRefID; each entry is also in controlPanels and the layout, so removing one must touch
	 * all three.
	 */
	private List<DeviceRemoteRegControl> remRegPanels = new ArrayList<DeviceRemoteRegControl> ();
	/**
	 * Kept apart from the list so the remote-registration handlers can switch its mode; while it
	 * reports busy adding, network add and remove frames are ignored.
	 */
	private DeviceWaitingForRegControl WaitingRemRegControl;

	private BLEX80Com blex80Com;
	
	/**
	 * Mode byte from the last echo definition frame, passed to each panel's ActivateItem; it stays
	 * at its default until the first definition arrives.
	 */
	private byte deviceState;
	/**
	 * Static, reset to 0 in each onCreate and set only when a full-size echo definition frame is
	 * received.
	 */
	static int hardwareID;
	/**
	 * Eight random bytes taken from a password-needed login reply; the access-code OK handler
	 * reads them, so it depends on that reply having arrived first.
	 */
	private byte access_rnd_key[];

	/**
	 * Holds only the access-code dialog so CloseConnection and the disconnect callback can dismiss
	 * it; the denied and blocked dialogs are not tracked here.
	 */
	private AlertDialog currentAlert;
	
	private Button unregisterButton;	

	/**
	 * Created in onCreate and used to post both runnables below, the unregister hide timer and the
	 * login close timeout.
	 */
	private Handler timeoutHandler;

	/**
	 * Posted 4000 ms after a swipe reveals the unregister button; hides it again if still visible.
	 */
	Runnable hideUnregisterOnTimeout = new Runnable() {
		@Override
		public void run() {
			Button btn = (Button) findViewById(R.id.buttonUnregister);
			if (btn.getVisibility() == View.VISIBLE)
			{
				btn.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Posted 3000 ms after the access request; any of the four login replies or CloseConnection
	 * cancels it, otherwise the connection is closed and the activity ends.
	 */
	Runnable closeOnTimeoutProcess = new Runnable() {

		@Override
		public void run() {
			CloseConnection (true);
		}
		
	};
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x80_echo_controls);
		hardwareID = 0;
		
		this.blex80Com = BLEX80Com.getInstance();
		this.currentAlert = null;
		// Observers are registered before the access request is sent below, so the login reply
		// cannot arrive before this activity listens for it.
		this.blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT,this.commObserver);
		this.blex80Com.RegisterPacketObserver(X80_BLE_ROUTE_STATUS_AK_PORT,this.commObserver);
		this.blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_LOGIN_PORT,this.commObserver);
		this.blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT,this.commObserver);
		
		this.blex80Com.RegisterPacketObserver(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT,this.commObserver);
		
		View layoutView = findViewById(R.id.layoutControlPanels);

		// Panels are built and pre-activated in this list order; full activation waits for the
		// device definition reply.
		controlPanels.add (new DeviceLabelsControl());
		controlPanels.add (new DeviceMainBattVoltageControl());
		controlPanels.add (new DeviceAuxBattVoltageControl());
		controlPanels.add (new DeviceFirmwareControl());
		controlPanels.add (new DeviceRouteControl());
		controlPanels.add (new DeviceRouteStatusControl());
		controlPanels.add (new DeviceSignalControl());
		controlPanels.add (new DeviceEchoActivateControl());
		
		WaitingRemRegControl = new DeviceWaitingForRegControl();
		controlPanels.add(WaitingRemRegControl);
		
		
		((TextView)findViewById(R.id.textViewSN)).setText("Requesting access...");
		((TextView)findViewById(R.id.textViewStatus)).setText ("");
		((TextView)findViewById(R.id.textViewName)).setText("X80 Device");
		
		for (DeviceControlPanelItem cp : controlPanels)
		{
			cp.makeView(layoutView, this);
			cp.PreactivateItem();
		}
		
		// Routes connection events to this activity so a disconnect finishes it; onResume sets the
		// observer again.
		RigLeConnectionManager rigle = RigLeConnectionManager.getInstance();
		rigle.setObserver(this.connectionObserver);

		Button bt = (Button) this.findViewById(R.id.buttonBack);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// When devices are still connected, CloseConnection only disconnects them and the
				// activity finishes later in didDisconnectDevice.
				X80EchoControls.this.CloseConnection (true);
			}
			});
		
		unregisterButton =  (Button) this.findViewById(R.id.buttonUnregister);
		unregisterButton.setVisibility(View.INVISIBLE);
		unregisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				X80EchoControls.this.ExecuteUnregister ();
			}
			});

		timeoutHandler = new Handler ();
		// Swiping the name area to the left reveals the unregister button, swiping right hides it
		findViewById(R.id.frameLayouNames).setOnTouchListener(new View.OnTouchListener() {
			// X position at ACTION_DOWN, the reference for the drag fraction on MOVE and UP.
			float xpos;
		    @Override
		    public boolean onTouch(View view, MotionEvent event) {
		        switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	xpos = event.getX();
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	// Drag distance as a fraction of the view width; for example, a 400 px view
		        	// touched at 100 and moved to 160 gives 0.15, which is above 0.1, so a visible
		        	// button is hidden and its pending hide timer dropped.
		        	double dragPercentedWidth = (event.getX() - xpos) / view.getWidth();
		        	if (dragPercentedWidth > 0.1 || dragPercentedWidth > 20.0) 
		        	{
		        		Button btn = (Button) X80EchoControls.this.findViewById(R.id.buttonUnregister);
		        		if (btn.getVisibility() == View.VISIBLE)
		        		{
			        		X80EchoControls.this.timeoutHandler.removeCallbacks(X80EchoControls.this.hideUnregisterOnTimeout); 
			        		btn.setVisibility(View.INVISIBLE);
		        		}
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
					// Releasing after a leftward drag of more than half the width reveals the
					// button; for example, a 400 px view pressed at 350 and released at 100 gives
					// -0.625.
					if ((event.getX() - xpos) / view.getWidth() < -0.5) 
		        	{
						Button btn = (Button) X80EchoControls.this.findViewById(R.id.buttonUnregister);
		        		btn.setVisibility(View.VISIBLE);
		        		// The old hide timer is removed before posting so only one pending hide
		        		// exists and the 4 s count restarts.
		        		X80EchoControls.this.timeoutHandler.removeCallbacks(X80EchoControls.this.hideUnregisterOnTimeout);
		        		X80EchoControls.this.timeoutHandler.postDelayed(X80EchoControls.this.hideUnregisterOnTimeout, 4000);
		        	}
		            break;
		        }
		        // Consuming every event keeps the MOVE and UP events for this gesture coming to
		        // this listener.
		        return true;
		    }
		});
		
		// Access request: a 20-byte packet whose command word sits at offset 0.
		x80ble_packet_class pack = new x80ble_packet_class();
		pack.setLength(20);
		pack.SetInt32 (0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_REQUEST);
		BLEX80Com.getInstance().SendPacket (x80ble_packet_class.X80_BLE_LOGIN_PORT, pack.packet);
		
		// If no login reply arrives within 3 s, closeOnTimeoutProcess closes the connection.
		timeoutHandler.postDelayed(closeOnTimeoutProcess, 3000);
	}

	/**
	 * Hides the unregister button, cancels its hide timer and asks for confirmation; OK sends an
	 * unregister request with no payload, whose acknowledgement is only logged, and Cancel does
	 * nothing.
	 */
	private void ExecuteUnregister ()
	{
		Button btn = (Button) X80EchoControls.this.findViewById(R.id.buttonUnregister);
		btn.setVisibility(View.INVISIBLE);
		timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);

    	AlertDialog.Builder builder;
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		builder = new AlertDialog.Builder (this);
    	else
    		builder = new AlertDialog.Builder (this);
    
    	builder.setMessage("Are you sure you want to unregister this echo?");
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			BLEX80Com.getInstance().SendPacket (x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_RQ_PORT,null);
    		}
    	});
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    		}
    	});
    	builder.show();
	}
	

	
	/**
	 * Cancels the pending login close timeout; called from every login reply branch and from
	 * CloseConnection.
	 */
	private void StopTimeoutProcess ()
	{
		timeoutHandler.removeCallbacks(closeOnTimeoutProcess);
	}
	
	/**
	 * Only logs the new orientation; no layout is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration c)
	{
		super.onConfigurationChanged(c);
		    	
	    // Checks the orientation of the screen
	    if (c.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	Log.d("X80 Remote", "Controls Landscape");   	
	    }
	    else if (c.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	Log.d("X80 Remote", "Controls Portrait");   	
	    
	    }
	}
	
	
	
	/**
	 * Finishes when no device is connected any more; otherwise re-sets the connection observer so
	 * disconnect callbacks reach this activity after resuming.
	 */
	@Override
	public void onResume ()
	{
		super.onResume();
		
		RigLeConnectionManager rigle = RigLeConnectionManager.getInstance();
		
		ArrayList<RigLeBaseDevice> conDev = rigle.getConnectedDevices();
		if (conDev.size() == 0)
			finish ();
		else
			rigle.setObserver(this.connectionObserver);
	}
	
	@Override
	public void onPause ()
	{
		super.onPause();
	}
	
	@Override
	public void onStop ()
	{
		super.onStop();
	}

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity, so false keeps CloseConnection from
        // calling finish again while it still disconnects devices.
        CloseConnection (false);
    }
    
    /**
     * Does nothing unless state_change is true; then every panel, remote-registration ones
     * included, is activated with the current deviceState and hardwareID.
     */
    private void ReloadControls (boolean state_change)
    {
    	for (DeviceControlPanelItem cp : controlPanels)
		{
			if (state_change) cp.ActivateItem(this.deviceState, X80EchoControls.hardwareID);
		}
    }

    /**
     * Cancels the login timeout and dismisses the access-code dialog, then disconnects every
     * connected device and returns true without finishing, leaving that to didDisconnectDevice.
     * Only when nothing is connected does it finish (if closeThis) and return false.
     */
    private boolean CloseConnection (boolean closeThis)
    {
    	StopTimeoutProcess();
		RigLeConnectionManager rigle = RigLeConnectionManager.getInstance();
		
		ArrayList<RigLeBaseDevice> conDev = rigle.getConnectedDevices();
		
		if (currentAlert != null)
		{
			currentAlert.dismiss();
			currentAlert = null;
		}
		
		if (conDev.isEmpty() == false)
		{
	   		for(RigLeBaseDevice rDev : conDev)
	   		{		   			
	   			rigle.disconnectDevice(rDev);
	   		}
	   		
	   		return true;
		}
		
		if (closeThis)
			X80EchoControls.this.finish();
		
		return false;
    }
    
    /**
     * Ignored while the waiting panel is busy adding. An ID that matches an existing panel only
     * renames it, so a repeated report never creates a duplicate. A new ID gets a panel that is
     * added to both lists, built, pre-activated and activated with the current state.
     */
    private void AddRemRegNetwork (x80ble_remotereg_info_frame_class remRegDev)
    {
    	if (this.WaitingRemRegControl.IsBusyAdding() == true)
    		return;
    	
    	int remRegSlot = remRegDev.getID();
    	
    	for (DeviceRemoteRegControl dv : remRegPanels)
    	{
    		if (dv.NetworkRefID == remRegSlot)
    		{
    			dv.setNetworkName(remRegDev.GetNotes());
    			return;
    		}
    	}

    	View layoutView = findViewById(R.id.layoutControlPanels);
		DeviceRemoteRegControl dv = new DeviceRemoteRegControl ();
		controlPanels.add (dv);
		remRegPanels.add(dv);
		dv.makeView(layoutView, this);
		dv.PreactivateItem();
		dv.ActivateItem(deviceState, X80EchoControls.hardwareID);
		// Add and remove later match panels on this ID.
		dv.NetworkRefID = remRegDev.getID();
		dv.setNetworkName(remRegDev.GetNotes());
    }

    /**
     * Removes the first panel whose ID matches from both lists and from the layout; unknown IDs
     * are ignored.
     */
    private void RemoveRemRegNetwork (x80ble_remotereg_info_frame_class remRegDev)
    {
    	if (this.WaitingRemRegControl.IsBusyAdding() == true)
    		return;

    	int remRegSlot = remRegDev.getID(); 
    	
    	for (DeviceRemoteRegControl dv : remRegPanels)
    	{
    		if (dv.NetworkRefID == remRegSlot)
    		{
    			controlPanels.remove(dv);
    			remRegPanels.remove (dv);
    			((ViewGroup) findViewById(R.id.layoutControlPanels)).removeView(dv.controlView);
    			// Returning right after the removal keeps the for-each loop from stepping on,
    			// since a modified ArrayList would throw ConcurrentModificationException on the
    			// next step.
    			return;
    		}
    	}
    }

    /**
     * Puts the waiting panel into adding mode and drops every network panel from controlPanels and
     * the layout.
     */
    private void StartedRemReg (x80ble_remotereg_info_frame_class remRegDev)
    {
    	this.WaitingRemRegControl.SetModeAddingNetwork();
    	
    	for (DeviceRemoteRegControl dv : remRegPanels)
    	{
			controlPanels.remove(dv);
			((ViewGroup) findViewById(R.id.layoutControlPanels)).removeView(dv.controlView);
    	}
    	
    	// remRegPanels is cleared after the loop rather than inside it because removing while
    	// iterating would throw.
    	remRegPanels.clear();
    }

    /**
     * Returns the waiting panel to its waiting mode after a failed registration.
     */
    private void FailedRemReg (x80ble_remotereg_info_frame_class remRegDev)
    {
    	this.WaitingRemRegControl.SetModeWaiting();
    }

    private void CompletedRemReg (x80ble_remotereg_info_frame_class remRegDev)
    {
    	this.WaitingRemRegControl.SetModeNetworkAdded();
    }

    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {

        @Override
        public void didConnectDevice(RigLeBaseDevice device) {
            /* Device connect event */

        }

        // Clears the BLEX80Com connection on the callback thread, then dismisses the access-code
        // dialog and finishes on the UI thread, whichever device disconnected.
        @Override
        public void didDisconnectDevice(BluetoothDevice device) {
            /* Device disconnect event */
        	Log.d("X80 Remote", "Detected disconnect in the echo controls!");
        	BLEX80Com bx80com = BLEX80Com.getInstance();
        	bx80com.ClearConnection ();
        	
        	X80EchoControls.this.runOnUiThread(new Runnable() {
                @Override
                public void run() 
                {
                    if (currentAlert != null)
                    {
                    	currentAlert.dismiss();
        				currentAlert = null;
                    }
                    
                	X80EchoControls.this.finish ();
                }
        	});

        }

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData device) {
            /* Device timeout event */
        }

        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData device) {
            /* Device connection failed event */
        }
    };
    
    /**
     * Dispatches BLE packets by port; view work is posted to the UI thread with runOnUiThread.
     */
    private X80BLEComObserver commObserver = new X80BLEComObserver ()
    {
    	@Override
    	public void didReceivePacket(int portNumber, final byte[] availableData)
    	{
    		if (portNumber == x80ble_packet_class.X80_BLE_LOGIN_PORT)
    		{
    			// Only 20-byte login replies are handled; any other length is dropped.
    			if (availableData.length == 20)
    			{
    				X80EchoControls.this.runOnUiThread(new Runnable ()
    				{
    					int cmd;
    					x80ble_packet_class rx_frame;

    					// Parses the frame and reads the command word at offset 0 before posting,
    					// so run() works on its own captured copy.
    					private Runnable init(byte[]availableData)
    					{
    						rx_frame = new x80ble_packet_class (availableData);
    						cmd = rx_frame.GetInt32(0); 
    						return this;
    					}
    					
    					@Override
    					public void run() 
    					{
    						switch (cmd)
    						{
	    						// Password needed: the timeout stops, bytes 4 to 11 become the
	    						// random key, and a password dialog is shown.
	    						case x80ble_packet_class.X80BLE_LOGING_CMD_PASSWD_NEEDED:
	    							StopTimeoutProcess();
	    							access_rnd_key = new byte[8];
	    			    			System.arraycopy(rx_frame.packet, 4, access_rnd_key, 0, 8);
	    			    			AlertDialog.Builder builder = new AlertDialog.Builder(X80EchoControls.this);
	    		    				builder.setTitle("Enter Access Code:");

	    		    				final EditText input = new EditText(X80EchoControls.this);
	    		    				  input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    		    				  builder.setView(input);

	    		    				// Set up the buttons
	    		    				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	    		    				    @Override
	    		    				    public void onClick(DialogInterface dialog, int which) {
	    		    				        String access_code = input.getText().toString();

	    		    				        // The dialog closes itself on OK, so the reference is
	    		    				        // dropped.
	    		    				        currentAlert = null;
	    		    				        
	    		    				        byte code_str[];
	    	    				    		try {
												code_str = access_code.getBytes("US-ASCII");
											} catch (UnsupportedEncodingException e1) {
												code_str = new byte[4];
											}

	    		    				    	x80ble_packet_class pack = new x80ble_packet_class ();
	    		    				    	pack.setLength(20);
	    		    				    	pack.SetInt32(0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_PWDREQUEST);
	    		    				    	
	    		    				    	// Digest input: fixed salt, device random key, first 4 bytes of the access code
	    		    				    	byte key[] = new byte[20];
	    		    				    	int loop_itt, indx;
	    		    				    	
	    		    				    	key[0] = 0x00;
	    		    				    	key[1] = 0x00;
	    		    				    	key[2] = 0x00;
	    		    				    	key[3] = 0x00;
	    		    				    	key[4] = 0x00;
	    		    				    	key[5] = 0x00;
	    		    				    	key[6] = 0x00;
	    		    				    	key[7] = 0x00;

	    		    				    	// The random key fills bytes 8 to 15 of the digest
	    		    				    	// input.
	    		    				    	indx = 8;
	    		    				    	for (loop_itt = 0; loop_itt < 8; loop_itt++)
	    		    				    	{
	    		    				    		key[indx] = X80EchoControls.this.access_rnd_key[loop_itt];
	    		    				    		indx++;
	    		    				    	}
	    		    				    		
	    		    				    	// At most four code bytes fill 16 to 19; a shorter
	    		    				    	// code leaves the rest at their initial value, so "ab"
	    		    				    	// fills only 16 and 17, and "123456" contributes only
	    		    				    	// "1234".
	    		    				    	for (loop_itt = 0; loop_itt < 4 && loop_itt < code_str.length; loop_itt++)
	    		    				    	{
	    		    				    		key[indx] = code_str[loop_itt];
	    		    				    		indx++;
	    		    				    	}
	    		    				    	
	    		    					    	byte[] digest = new byte[16];
	    		    					    	try {
	    		    								// MD5 of the 20-byte input gives 16 bytes, copied to
	    		    								// offsets 4 to 19 after the 4-byte command, filling
	    		    								// the packet exactly.
	    		    								MessageDigest md = MessageDigest.getInstance("MD5");
	    		    								md.update(key);
	    		    								digest = md.digest();
	    		    							} catch (NoSuchAlgorithmException e) {
	    		    								e.printStackTrace();
	    		    							}
	    		    					    	
	    		    				    	System.arraycopy(digest, 0, pack.packet, 4, 16);
	    		    				 
	    		    				    	BLEX80Com.getInstance().SendPacket (x80ble_packet_class.X80_BLE_LOGIN_PORT, pack.packet);
	    		    				    }
	    		    				});
	    		    				// Cancelling the access code closes the connection.
	    		    				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		    				    @Override
	    		    				    public void onClick(DialogInterface dialog, int which) {
	    		    				        dialog.cancel();

	    		    				        currentAlert = null;
	    		    				        X80EchoControls.this.CloseConnection (true);
	    		    				    }
	    		    				});

	    		    				// Stored so CloseConnection and the disconnect callback can
	    		    				// dismiss it.
	    		    				currentAlert = builder.create();
	    		    				currentAlert.show();

	    			    			break;
	    			    			
	    			    			
	    			    		// Access denied: stops the timeout and shows a dialog whose button
	    			    		// closes the connection.
	    			    		case x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_DENIED:
	    			    			StopTimeoutProcess();
	    			    			AlertDialog.Builder denied_builder;
	    			    	    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    			    	    		denied_builder = new AlertDialog.Builder (X80EchoControls.this);
	    			    	    	else
	    			    	    		denied_builder = new AlertDialog.Builder (X80EchoControls.this);
	    			    	    	
	    			    			denied_builder.setTitle ("Access denied!")
	    			    		    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    			    		    	public void onClick(DialogInterface dialog, int which) {
	    			    					CloseConnection (true);
	    			    					}
	    			    		    	})
	    			    		    	.show();
	    			    			
	    			    			break;
	    			
	    			    		// Access granted: requests the device definition with a 4-byte
	    			    		// payload, whose reply is handled in the definition branch below,
	    			    		// and asks for remote-registration status with frame ID 0.
	    			    		case x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_GRANTED: // Connected
	    			    			StopTimeoutProcess();
	    			    			byte pack[] = {0,0,0,0};
	    			    			blex80Com.SendPacket(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_RQ_PORT, pack);
	    			    			
	    			    			x80ble_remotereg_info_frame_class remFrame = new x80ble_remotereg_info_frame_class ();
	    			    			remFrame.setID(0);
	    			    			remFrame.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REQUEST_STATUS);
	    			    			blex80Com.SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_DEVICE_PORT, remFrame.packet);
	    			    			
	    			    			break;
	    			    		// Access blocked: same flow as denied, with a different title.
	    			    		case x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_BLOCKED:
	    			    			StopTimeoutProcess();
	    			    			AlertDialog.Builder connected_elsewhere;
	    			    	    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    			    	    		connected_elsewhere = new AlertDialog.Builder (X80EchoControls.this);
	    			    	    	else
	    			    	    		connected_elsewhere = new AlertDialog.Builder (X80EchoControls.this);
	    			    	    	
	    			    			connected_elsewhere.setTitle ("Access is blocked!")
	    			    		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			    		    	public void onClick(DialogInterface dialog, int which) {
	    			    					CloseConnection (true);
	    			    					}
	    			    		    	})
	    			    		    	.show();
	    			    			break;

    			    			}
    					}
    				}.init (availableData));
    			}
    		}

    		
    		
    		else if (portNumber == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT)
        	{
        		// At least 4 bytes are needed for the hardware type; only the echo type is
        		// handled, and only when the frame reaches the full definition size.
        		if (availableData.length >= 4)
        		{
            		x80ble_packet_class rx_frame = new x80ble_packet_class (availableData);
            		int hardwareType = rx_frame.GetInt32(0);
            		
            		Log.d("X80 Remote", "Got Packet, HW == " + Integer.toString (hardwareType));
            		switch (hardwareType)
            		{
            			case x80_devices.NETWORK_NODE_HW_X80_ECHO:
            				Log.d("X80 Remote", "Echo Packet");

                    		Log.d("X80 Remote", "Size = " + Integer.toString (availableData.length));
            				if (availableData.length >= x80ble_echo_definition_frame.PACKET_SIZE)
            				{
                        		Log.d("X80 Remote", "Correct Size ");
            					// Set on the callback thread before the UI runnable, so the
            					// ReloadControls call inside it already sees the echo type.
            					X80EchoControls.hardwareID = hardwareType;
            					// Parsed here and handed to the runnable through init, which
            					// applies it to the views.
            					final x80ble_echo_definition_frame echoFrame = new x80ble_echo_definition_frame (availableData);
            					
            					X80EchoControls.this.runOnUiThread(new Runnable ()
            		    		{
            		    			private x80ble_echo_definition_frame inframe;
            		    			X80EchoControls controls;
            		    			
            		    			private Runnable init (x80ble_echo_definition_frame frame, X80EchoControls ctrl)
            		    			{
            		    				this.inframe = frame;
            		    				this.controls = ctrl;
            		    				
            		    				return this;
            		    			}
            		    			
            		    			@Override
            		    			public void run() 
            		    			{
            		    				ImageView unitImage = (ImageView) findViewById(R.id.controls_imageDevice);
            		    				unitImage.setImageResource(R.drawable.msensor );
            		    				
            		    				View iv = findViewById(R.id.controls_imageDevice);
            		    				iv.setVisibility(View.VISIBLE);
            		    				
                						String SN_string = "SN: " + this.inframe.get_SN ();
            		    				((TextView)findViewById(R.id.textViewSN)).setText(SN_string);

            		    				// Bit 0x08 of the power flags gates the main battery
            		    				// percentage and 0x10 the auxiliary one; flags 0x18 show
            		    				// both, 0x08 only the main, otherwise placeholder text.
            		    				if ((this.inframe.get_power_flags() & 8) > 0)
            		    					((TextView)findViewById(R.id.textViewBatteryMain)).setText(String.format("%d%%", this.inframe.get_main_batt_level()));
            		    				else
            		    					((TextView)findViewById(R.id.textViewBatteryMain)).setText(String.format("- -"));

            		    				if ((this.inframe.get_power_flags() & 0x10) > 0)
                		    				((TextView)findViewById(R.id.textViewBatteryAux)).setText(String.format("%d%%", this.inframe.get_aux_batt_level()));
            		    				else
                		    				((TextView)findViewById(R.id.textViewBatteryAux)).setText(String.format("\u2022\u2022\u2022"));
            		    				
                		    			((TextView)findViewById(R.id.control_buttonOpenActivatePreview)).setText(String.format("Activate Now"));
            		    				
            		    				
            		    				findViewById(R.id.textViewBatteryMain).setVisibility(View.VISIBLE);
            		    				findViewById(R.id.textViewBatteryAux).setVisibility(View.VISIBLE);
            		    				
            		    				Resources res = getResources();

            		    				// Drawables are looked up by the name the frame supplies;
            		    				// getIdentifier yields 0 when no such resource exists.
            		    				int imageID = res.getIdentifier (this.inframe.getMainBattDrawableName(), "drawable", getPackageName());
            		    				
                						ImageView imageB = (ImageView) findViewById(R.id.imageBatteryMain);
                						imageB.setImageResource (imageID);
                						findViewById(R.id.imageBatteryMain).setVisibility(View.VISIBLE);
                						
                						imageID = res.getIdentifier (this.inframe.getAuxBattDrawableName(), "drawable", getPackageName());
                						imageB = (ImageView) findViewById(R.id.imageBatteryAux);
                						imageB.setImageResource (imageID);
                						findViewById(R.id.imageBatteryAux).setVisibility(View.VISIBLE);
                						
                						// Stored before ReloadControls so panels activate with the
                						// new mode; modes other than registered or unregistered
                						// leave the name and status text unchanged.
                						X80EchoControls.this.deviceState = this.inframe.get_mode();
            		    				if (X80EchoControls.this.deviceState == x80ble_echo_definition_frame.X80BLE_MODE_REGISTERED)
            							{
            		    					((TextView)findViewById(R.id.textViewName)).setText(String.format("Echo %d", this.inframe.get_node()));
                							((TextView)findViewById(R.id.textViewStatus)).setText("Registered");
            							}
            		    				else if (X80EchoControls.this.deviceState == x80ble_echo_definition_frame.X80BLE_MODE_UNREGISTERED)
            		    				{
            		    					((TextView)findViewById(R.id.textViewName)).setText("Echo");
            							    ((TextView)findViewById(R.id.textViewStatus)).setText("Not registered");
            		    				}
            		    				
            		    				controls.ReloadControls (true);
            		    			}
            		    			
            		    		}.init(echoFrame, X80EchoControls.this));
            				}
            			break;
            		}
        		}
        	}
    		
    		else if (portNumber == x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT)
    		{
    			// The unregister acknowledgement is only logged; the screen is not changed.
    			Log.d("X80 Remote", "Unregister confirmed!");
    			
    		}
    		
    		else if (portNumber == x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT)
    		{
    			// The frame is parsed on the callback thread with no length check and then handled
    			// on the UI thread.
    			final x80ble_remotereg_info_frame_class remFrame = new x80ble_remotereg_info_frame_class (availableData);

    			X80EchoControls.this.runOnUiThread(new Runnable ()
    		{
    			private x80ble_remotereg_info_frame_class inframe;
    			private X80EchoControls controls;
    			
    			private Runnable init (x80ble_remotereg_info_frame_class frame, X80EchoControls ctrl)
    			{
    				this.inframe = frame;
    				this.controls = ctrl;
    				
    				return this;
    			}
    			
    			@Override
    			public void run() 
    			{
        			int ReportType = inframe.getType();
        			
        			switch (ReportType)
        			{
        				// Found network: adds or renames its panel, then echoes the same frame
        				// back with its type changed to the acknowledgement; the acknowledgement
        				// is sent even when the add was skipped because the panel was busy.
        				case x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_RQ:
        					this.controls.AddRemRegNetwork (inframe);
        					inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_AK);
        					BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);
        					break;
        			
        				// Lost network: removes its panel and acknowledges the same way.
        				case x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_RQ:
        					this.controls.RemoveRemRegNetwork (inframe);
        					inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_AK);
        					BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);
        					break;
        				
        				case x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FAILEDTOREG:
        					this.controls.FailedRemReg (inframe);
        					break;
        					
        				// Registration started: every network panel is cleared while the waiting
        				// panel shows adding mode.
        				case x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERING:
        					this.controls.StartedRemReg (inframe);
        					break;
        					
        				case x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERED:
        					this.controls.CompletedRemReg (inframe);
        					break;
        			}
    			}
    			
    		}.init(remFrame, X80EchoControls.this));
    		}
    	}
    };

}

/*
 * Runs the screen shown while one X80 camera or Echo device is connected over Bluetooth LE. In
 * onCreate it registers commObserver for the login, device-definition, route-status, unregister
 * and remote-registration ports, builds the control panels, sends an access request and starts a
 * 3-second close timer. A login reply cancels the timer: access granted requests the device
 * definition and remote-registration status, and a password request asks the user for a code and
 * sends back an MD5 reply. Replies arrive through commObserver and are moved to the UI thread with
 * runOnUiThread before any view is touched. A disconnect, the Back button or the timer ends the
 * screen through CloseConnection or finish.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
 * The activity that owns the panel list, the remote-registration network panels and the login
 * dialog state.
 */
public class X80CameraControls extends Activity 
{
	/**
	 * Set to 0 on each onCreate and filled from the first Int32 of an accepted device-definition
	 * packet. It is passed to every panel's ActivateItem and picks the device image.
	 */
	static int hardwareID;
	
	/**
	 * Every panel on screen, in display order; ReloadControls activates them in this order.
	 */
	private List<DeviceControlPanelItem> controlPanels = new ArrayList<DeviceControlPanelItem>();
	/**
	 * The network panels only. Each one is also in controlPanels, so add and remove calls must
	 * touch both lists.
	 */
	private List<DeviceRemoteRegControl> remRegPanels = new ArrayList<DeviceRemoteRegControl>();
	
	/**
	 * The 8 bytes taken from bytes 4 to 11 of a password-needed login packet. They are mixed into
	 * the hash of the access code that the user types.
	 */
	private byte[] access_rnd_key;

	/**
	 * Also held in controlPanels. Its busy flag blocks network add and remove while a registration
	 * is in progress.
	 */
	private DeviceWaitingForRegControl WaitingRemRegControl;
	
	/**
	 * Holds only the access-code dialog, so a disconnect or CloseConnection can dismiss it before
	 * the activity finishes.
	 */
	private AlertDialog currentAlert;
	
	/**
	 * The mode byte from the latest device-definition frame. Panels built later get it through
	 * ActivateItem.
	 */
	private byte deviceState;
	private BLEX80Com blex80Com;
	
	private Button unregisterButton;
	/**
	 * A single handler runs both the close-on-timeout task and the hide-unregister task; each is
	 * cancelled by reference through removeCallbacks.
	 */
	private Handler timeoutHandler;
	
	private static final int X80_BLE_ROUTE_STATUS_RQ_PORT = 20;
	/**
	 * The port whose replies commObserver receives for route status.
	 */
	private static final int X80_BLE_ROUTE_STATUS_AK_PORT = 21;


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.x80_camera_controls);
        
        // Reset here so panels activated before a definition packet arrives see 0 and not a value
        // left by an earlier screen.
        hardwareID = 0;
        
        blex80Com = BLEX80Com.getInstance();
        currentAlert = null;
        
        // The observers are registered before the access request is sent at the end of onCreate,
        // so that the login reply can be dispatched.
        blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT, commObserver);
    	blex80Com.RegisterPacketObserver(X80_BLE_ROUTE_STATUS_AK_PORT, commObserver);
    	blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_LOGIN_PORT, commObserver);
    	blex80Com.RegisterPacketObserver(x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT, commObserver);
    	blex80Com.RegisterPacketObserver(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, commObserver);
        
        // Every panel, including network panels added later, builds its view inside this layout.
        final View top_layout = findViewById(R.id.layoutControlPanels);

        controlPanels.add( new DeviceLabelsControl() );
        controlPanels.add( new DeviceCameraPreviewControl() );
        controlPanels.add( new DeviceFirmwareControl() );
        controlPanels.add( new DevicePicsOnCameraControl() );
        controlPanels.add( new DevicePicXferStatusControl() );
        controlPanels.add( new DeviceRouteControl() );
        controlPanels.add( new DeviceRouteStatusControl() );
        controlPanels.add( new DeviceSignalControl() );
        WaitingRemRegControl = new DeviceWaitingForRegControl();
        controlPanels.add( WaitingRemRegControl );
        
    	//Reset the component values
    	((TextView) findViewById(R.id.textViewSN)).setText("Requesting access...");
    	((TextView) findViewById(R.id.textViewStatus)).setText("");
    	((TextView) findViewById(R.id.textViewName)).setText("X80 Device");

        // Each panel gets its view and a pre-activation step now. Full activation waits until a
        // device-definition packet sets deviceState.
        for (DeviceControlPanelItem controlPnl : controlPanels)
        {
        	controlPnl.makeView(top_layout, this);
        	controlPnl.PreactivateItem();
        }
        
        //Add connection observers
        RigLeConnectionManager connMgr = RigLeConnectionManager.getInstance();
        // Sends connect and disconnect events to connectionObserver, whose disconnect handler
        // finishes this screen.
        connMgr.setObserver(connectionObserver);

        //Add the button click handlers
        Button backBtn = (Button) findViewById(R.id.buttonBack);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            	CloseConnection(true);
            }
        });
        
        // Hidden until a left swipe on the name area reveals it.
        unregisterButton = (Button) findViewById(R.id.buttonUnregister);
        unregisterButton.setVisibility(View.INVISIBLE);
        unregisterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
            	ExecuteUnregister();
            }
        });
        
        // Created before the touch listener and the timed close are set up, because both of them
        // post to it.
        timeoutHandler = new Handler();
        
        findViewById(R.id.frameLayouNames).setOnTouchListener(new View.OnTouchListener()
        {
        	// The x position saved on ACTION_DOWN. Move and up events measure their distance from
        	// it.
        	float xpos;
			@Override
			public boolean onTouch(View v, MotionEvent e) 
			{
				switch(e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					{
						xpos = e.getX();
					}
					break;
					
				case MotionEvent.ACTION_UP:
					{
						double xdelta = e.getX() - xpos;
						// The horizontal movement as a share of the view width. On a 400 px wide
						// view, a press at x=300 released at x=50 gives -250/400 = -0.625.
						double joggRatio = xdelta / v.getWidth();
						
						// A swipe left by more than half the width shows the unregister button. It
						// hides itself after 4000 ms, and any pending hide is cancelled first so
						// the 4 seconds restart.
						if(joggRatio < -0.5)
						{
							//Back motion, unlock the unreg button
							((Button) findViewById(R.id.buttonUnregister)).setVisibility(View.VISIBLE);
							timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);
							timeoutHandler.postDelayed(hideUnregisterOnTimeout, 4000);
						}
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					{
						double xdelta = e.getX() - xpos;
						double joggRatio = xdelta / v.getWidth();
									
						// Dragging right by more than 10 percent of the width hides the button at
						// once. On a 400 px view that is 40 px or more.
						if(joggRatio > 0.10)
						{
							//Back motion, lock the unreg button
							Button btn = (Button) findViewById(R.id.buttonUnregister);
							if(btn.getVisibility() == View.VISIBLE)
							{
								timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);
								btn.setVisibility(View.INVISIBLE);
							}
						}
						else if(joggRatio > 20)
						{
							//Back motion, lock the unreg button
							Button btn = (Button) findViewById(R.id.buttonUnregister);
							if(btn.getVisibility() == View.VISIBLE)
							{
								timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);
								btn.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				
				return true;
			}
        });
        
        //Send the access rq to camera/echo
        x80ble_packet_class tx_access_rq = new x80ble_packet_class();
        // A login frame is 20 bytes, with the command as an Int32 at offset 0.
        tx_access_rq.setLength(20);
        tx_access_rq.SetInt32(0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_REQUEST);
        BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_LOGIN_PORT, tx_access_rq.packet);

        // If no handled login reply arrives within 3000 ms, closeOnTimeoutProcess closes the
        // connection and can finish the screen.
        timeoutHandler.postDelayed(closeOnTimeoutProcess, 3000);
    }
    
    /**
     * Hides the button and cancels its hide timer, then asks for confirmation. Only OK sends the
     * unregister request; Cancel does nothing.
     */
    private void ExecuteUnregister()
    {
        ((Button) findViewById(R.id.buttonUnregister)).setVisibility(View.INVISIBLE);
        timeoutHandler.removeCallbacks(hideUnregisterOnTimeout);

        //Are you sure dialog
        AlertDialog.Builder alertBuilder;
		if(android.os.Build.VERSION.SDK_INT >= 21)
			alertBuilder = new AlertDialog.Builder(X80CameraControls.this);
		else
			alertBuilder = new AlertDialog.Builder(X80CameraControls.this);

    	alertBuilder.setMessage("Are you sure you want to unregister this camera?");

	    alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
                // The request carries no payload. The reply on the unregister acknowledge port is
                // only logged.
                BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_RQ_PORT, null);
	        }
	    });

	    alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        }
	    });

	    alertBuilder.show();
    }
    
    /**
     * Cancels only the pending close-on-timeout task; a hide-unregister task stays posted.
     */
    private void StopTimeoutProcess()
    {
    	timeoutHandler.removeCallbacks(closeOnTimeoutProcess);
    }
    

    /**
     * Hides the unregister button if it is still visible when the 4-second delay ends.
     */
    Runnable hideUnregisterOnTimeout = new Runnable() 
    {
        @Override
        public void run() 
        {
        	Button btn = (Button) findViewById(R.id.buttonUnregister);
        	if(btn.getVisibility() == View.VISIBLE)
        		btn.setVisibility(View.INVISIBLE);
        }
    };
    
    /**
     * Calls CloseConnection with force set. If no device is connected, the activity also finishes.
     */
    Runnable closeOnTimeoutProcess = new Runnable() 
    {
        @Override
        public void run() 
        {
        	CloseConnection(true);
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration config)
    {
    	super.onConfigurationChanged(config);
 
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Log.d("X80 Remote", "Controls Landscape");
        }
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Log.d("X80 Remote", "Controls Portrait");
        }
    }
    
    /**
     * If nothing is connected, the screen finishes on resume. Otherwise connectionObserver is
     * registered again on each resume.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	if(RigLeConnectionManager.getInstance().getConnectedDevices().size() == 0)
    	{
    		//Nothing connected
    		finish();
    	}
    	else
    	{
 	        //Add connection observers
	        RigLeConnectionManager connMgr = RigLeConnectionManager.getInstance();
	        connMgr.setObserver(connectionObserver);
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
        
    @Override
    public void onStop() 
    {
        super.onStop();
    }

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        // super.onBackPressed runs first. The false flag means an empty connection list does not
        // call finish a second time.
        CloseConnection(false);
    }
    
    //=====================
    // BLE Connection handling
    //=====================

    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver()
	{
		//=====================
		// BLE callback functions
		//=====================

		// Called when a device connection is successful
		@Override
		public void didConnectDevice(RigLeBaseDevice device)
		{
		}
		
		// Called when a device disconnects
		@Override
		public void didDisconnectDevice(BluetoothDevice device)
		{
			// The next steps clear the shared BLE link and close the screen.
			Log.d("X80 Remote", "Detected disconnect in the camera controls!");
			
			// Resets the shared BLEX80Com connection state before the screen closes.
			BLEX80Com.getInstance().ClearConnection();
			
			//Finish this activity
			runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A password dialog that is still open is dismissed before finish runs.
                    if(currentAlert != null)
                    {
                        currentAlert.dismiss();
                        currentAlert = null;
                    }
                    
                    finish();
            	}
            });
		}
		
		// Called when a device connection fails to complete
		@Override
		public void deviceConnectionDidFail(RigAvailableDeviceData data)
		{
		}
		
		// Called when a device connection times out
		@Override
		public void deviceConnectionDidTimeout(RigAvailableDeviceData data)
		{
		}
	};

    //=====================
    // Serial receive handling
    //=====================
    
	private void ReloadControls(boolean state_change)
	{
		//Call activate on all active controls
		for (DeviceControlPanelItem controlPnl : controlPanels)
		{
			// Panels are activated only when the flag is true. Both callers pass true, after
			// deviceState and hardwareID have been set from a definition frame.
			if(state_change == true)
				controlPnl.ActivateItem(deviceState, hardwareID);
		}
	}
	
    /**
     * Returns true when disconnects were requested. The screen then closes through
     * didDisconnectDevice. It returns false when nothing was connected, and in that case finish
     * runs only if force is true.
     */
    private boolean CloseConnection(boolean force)
    {
    	// Cancels the login timer first, so it cannot call this method again while the connection
    	// is closing.
    	StopTimeoutProcess();
    	
		RigLeConnectionManager connMgr = RigLeConnectionManager.getInstance();
		ArrayList<RigLeBaseDevice> connList = connMgr.getConnectedDevices();
		
        // Dismisses an open password dialog so it does not stay attached to a closing activity.
        if(currentAlert != null)
        {
            currentAlert.dismiss();
            currentAlert = null;
        }

		// Requests a disconnect for every connected device. finish is left to the disconnect
		// callback.
		if(connList.isEmpty() == false)
		{
			//Disconnect from all connected devices
			for (RigLeBaseDevice device : connList)
			{
				connMgr.disconnectDevice(device);
			}
			
			return true;
		}
		else
		{
			if(force == true)
				finish();
			
			return false;
		}
    }
	
	/**
	 * Adds a panel for a network reported by the device, or renames the panel that already exists
	 * for the same ID. Nothing happens while the waiting panel is adding a network.
	 */
	private void AddRemRegNetwork(x80ble_remotereg_info_frame_class inframe)
	{
		final View top_layout = findViewById(R.id.layoutControlPanels);
		
    	// Frames reporting a network are ignored while registration is in progress.
    	if(WaitingRemRegControl.IsBusyAdding() == true)
		{
    		return;
		}
    	
		// Duplicate reports are matched by this ID against each panel's NetworkRefID.
		int ref_id = inframe.getID();
		
		boolean find_control = false;
		DeviceRemoteRegControl control = null;
		
		//Check if the item exists
		for(DeviceRemoteRegControl searching_control : remRegPanels)
		{
			// Stops at the first panel with the same ID, so each ID maps to at most one panel.
			if(searching_control.NetworkRefID == ref_id)
			{
				find_control = true;
				control = searching_control;
				break;
			}
		}
		
		// A repeated report with the same ID only refreshes the name, so the panel is not
		// duplicated.
		if(find_control == true)
		{
			//Update the name
			control.setNetworkName(inframe.GetNotes());
		}
		else
		{
			// A new panel goes at the end of both lists and is activated at once with the current
			// deviceState and hardwareID.
			DeviceRemoteRegControl newNet = new DeviceRemoteRegControl();
			controlPanels.add( newNet );
			remRegPanels.add( newNet );

            // The view is built before the ID and name are set on the panel.
            newNet.makeView(top_layout, this);
            newNet.PreactivateItem();   
            newNet.ActivateItem(deviceState, hardwareID);
            
            newNet.NetworkRefID = inframe.getID();
            newNet.setNetworkName(inframe.GetNotes());
		}
	}
	/**
	 * Removes the panel whose NetworkRefID matches the frame ID from both lists and from the
	 * layout. An unknown ID, or a frame that arrives while registration is in progress, is
	 * ignored.
	 */
	private void RemoveRemRegNetwork(x80ble_remotereg_info_frame_class inframe)
	{
		// Uses the same busy check as AddRemRegNetwork, so the panel list does not change during
		// registration.
		if(WaitingRemRegControl.IsBusyAdding() == true)
		{
			return;
		}
		
		int ref_id = inframe.getID();
		
		DeviceRemoteRegControl found_control = null;
		
		//Check if the item exists
		for(DeviceRemoteRegControl control : remRegPanels)
		{
			if(control.NetworkRefID == ref_id)
			{
				found_control = control;
				break;
			}
		}
		
		// A panel with no match stays where it is.
		if(found_control != null)
		{
			//Remove this networks control
			controlPanels.remove(found_control);
			// The panel must leave both lists and the layout; the view is removed through its
			// controlView.
			remRegPanels.remove(found_control);
			
			ViewGroup vg = (ViewGroup) findViewById(R.id.layoutControlPanels);
			vg.removeView(found_control.controlView);
		}
	}
    
    /**
     * When registration starts, the waiting panel switches to adding mode and every network panel
     * is removed. Later found-network frames then create new panels.
     */
    private void StartedRemReg(x80ble_remotereg_info_frame_class inframe)
    {
    	//Make the adding viewer
    	WaitingRemRegControl.SetModeAddingNetwork();
    	
		//Remove all network controls
		for (DeviceRemoteRegControl control : remRegPanels)
		{
			// Only controlPanels changes inside the loop; remRegPanels, the list being walked, is
			// cleared after the loop ends.
			controlPanels.remove(control);
			
			ViewGroup vg = (ViewGroup) findViewById(R.id.layoutControlPanels);
			vg.removeView(control.controlView);
		}
		
		// Emptying this list lets an ID reported again after registration get a fresh panel.
		remRegPanels.clear();
    }
    
    /**
     * On failure only the waiting panel changes back. Network panels cleared at the start are not
     * restored.
     */
    private void FailedRemReg(x80ble_remotereg_info_frame_class inframe)
    {
    	//Back to the waiting viewer
    	WaitingRemRegControl.SetModeWaiting();
    }
    
    /**
     * On success the waiting panel shows the added state, and no frame is sent back.
     */
    private void CompletedRemReg(x80ble_remotereg_info_frame_class inframe)
    {
    	//Show the network added viewer
    	WaitingRemRegControl.SetModeNetworkAdded();
    }
    
    /**
     * Sends each incoming packet to a handler by port. Each handler that changes views copies its
     * data into a Runnable through init and runs it with runOnUiThread.
     */
    private X80BLEComObserver commObserver = new X80BLEComObserver()
	{    	
		@Override
		public void didReceivePacket(int port, final byte[] packet)
		{
			// Login replies are acted on only when exactly 20 bytes long; other lengths are
			// dropped.
			if(port == x80ble_packet_class.X80_BLE_LOGIN_PORT)
			{
				if(packet.length == 20)
				{
					// The init method copies the packet into the Runnable's fields before
					// runOnUiThread takes it, so run reads its own frame and command.
					runOnUiThread(new Runnable()
				    {
						int cmd;
						x80ble_packet_class rx_frame;
						
						private Runnable init(byte[] inpacket)
						{
							rx_frame = new x80ble_packet_class(inpacket);
							cmd = rx_frame.GetInt32(0);
							return this;
						}
						
						@Override
				    	public void run()
						{
							 // Access granted. The next steps request the 4-byte device definition
							 // and the remote-registration status on their own ports.
							 if(cmd == x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_GRANTED)
							 {
								//Stop the timeout and send the follow-up requests
								StopTimeoutProcess();
								 
								// The definition request payload is four bytes.
								byte[] temp = {0, 0, 0, 0};
								blex80Com.SendPacket(x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_RQ_PORT, temp);
								
								//Remote reg info
								x80ble_remotereg_info_frame_class req_frame = new x80ble_remotereg_info_frame_class();
								// Requests status using ID 0.
								req_frame.setID(0);
								req_frame.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REQUEST_STATUS);
								blex80Com.SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_DEVICE_PORT, req_frame.packet);
							 }
							 else if(cmd == x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_DENIED)
							 {
								// Denied, blocked and password-needed replies all cancel the close
								// timer first. The first two then keep the screen open until the
								// user confirms the dialog.
								StopTimeoutProcess();
								 
								AlertDialog.Builder dlgAlert;
								if(android.os.Build.VERSION.SDK_INT >= 21)
									dlgAlert = new AlertDialog.Builder(X80CameraControls.this);
							    else
							        dlgAlert = new AlertDialog.Builder(X80CameraControls.this);
					    		
					    		dlgAlert.setTitle("Access denied!");
					    		dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					    		{
					    	        public void onClick(DialogInterface dialog, int which) 
					    	        {
					    	        	CloseConnection(true);
					    	        }
					    	    });
					    		
					    		dlgAlert.show();
							 }
							 else if(cmd == x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_BLOCKED) // Note: using this for 'blocked' message
							 {
								StopTimeoutProcess();
								
					    		AlertDialog.Builder dlgAlert;
					    		if(android.os.Build.VERSION.SDK_INT >= 21)
									dlgAlert = new AlertDialog.Builder(X80CameraControls.this);
							    else
							        dlgAlert = new AlertDialog.Builder(X80CameraControls.this);

					    		dlgAlert.setTitle("Access is blocked!");
					    		dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					    		{
					    	        public void onClick(DialogInterface dialog, int which) 
					    	        {
					    	        	CloseConnection(true);
					    	        }
					    	    });
					    		
					    		dlgAlert.show();
							 }
							 else if(cmd == x80ble_packet_class.X80BLE_LOGING_CMD_PASSWD_NEEDED)
							 {
								 //Step the timeout to the registration process
								 StopTimeoutProcess();
								 // A password-needed reply carries 8 bytes at offsets 4 to 11.
								 // They are saved here for the hash built when the user presses
								 // OK.
								 access_rnd_key = new byte[8];
								 System.arraycopy(rx_frame.packet, 4, access_rnd_key, 0, 8);
								 
								//Ask for access code
					    		AlertDialog.Builder alert = new AlertDialog.Builder(X80CameraControls.this);

								alert.setTitle("Enter Access Code:");
			
								// Set an EditText view to get user input 
								final EditText input = new EditText(X80CameraControls.this);
								// A visible-password text field, so the typed code is not masked.
								input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
								alert.setView(input);
			
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										// Clears currentAlert because this dialog is closing and
										// disconnect no longer needs to dismiss it.
										String passValue = input.getText().toString();
										currentAlert = null;
										
										byte[] access_code = null;
										
										try {
											// Only the first 4 ASCII bytes of the code are used
											// further down.
											access_code = passValue.getBytes("US-ASCII");
										} catch (UnsupportedEncodingException e) {
											// If ASCII encoding is not available, four zero bytes
											// stand in for the code.
											access_code = new byte[4];
										}

										// The reply has the same layout as the request: a 4-byte
										// command, then the 16-byte MD5 at offsets 4 to 19.
										x80ble_packet_class tx_frame = new x80ble_packet_class();
										tx_frame.setLength(20);
										
										tx_frame.SetInt32(0, x80ble_packet_class.X80BLE_LOGING_CMD_ACCESS_PWDREQUEST);
										
										// A 20-byte block holds the hash input: bytes 0 to 7 are a
										// fixed prefix, bytes 8 to 15 the saved key, and bytes 16
										// to 19 the code.
										byte[] md5_hash = new byte[20];
											
										//Fixed prefix of the hashed block (placeholder values)
										md5_hash[0] = 0x00;
										md5_hash[1] = 0x00;
										md5_hash[2] = 0x00;
										md5_hash[3] = 0x00;
										md5_hash[4] = 0x00;
										md5_hash[5] = 0x00;
										md5_hash[6] = 0x00;
										md5_hash[7] = 0x00;
										
										// The 8 key bytes from the password-needed reply go into
										// offsets 8 to 15.
										System.arraycopy(access_rnd_key, 0, md5_hash, 8, 8);
										// At most 4 code bytes are copied. "123456" puts "1234" at
										// offsets 16 to 19. "12" fills only 16 and 17, and 18 and
										// 19 stay zero.
										System.arraycopy(access_code, 0, md5_hash, 16, Math.min(access_code.length, 4)); //Code supplied by user

										// If MD5 is not available, this 16-byte zero array is what
										// gets sent.
										byte[] tx_encrypt = new byte[16];
										
										try 
										{
											// MD5 yields exactly 16 bytes, which fill frame bytes
											// 4 to 19.
											MessageDigest md = MessageDigest.getInstance("MD5");

											md.update(md5_hash);
										    	    
											tx_encrypt = md.digest();
										} catch (NoSuchAlgorithmException e)
										{
											e.printStackTrace();
										}								
										
										System.arraycopy(tx_encrypt, 0, tx_frame.packet, 4, 16);

										//Send the authentication to port 0
										BLEX80Com.getInstance().SendPacket(x80ble_packet_class.X80_BLE_LOGIN_PORT, tx_frame.packet);
									}
								});

								// Cancelling the dialog clears the stored alert and closes the
								// connection. The screen finishes if nothing is connected.
								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										dialog.cancel();
										currentAlert = null;
										CloseConnection(true);
									}
								});
			
								// Store the dialog to allow dismiss on disconnect
								currentAlert = alert.create();
										    	    
								// currentAlert is set before show, so a disconnect during entry
								// can dismiss the dialog.
								currentAlert.show();
							 }
						}
				    }.init(packet));
				}
			}
			else if(port == x80ble_packet_class.X80_BLE_DEVICE_DEFINITION_AK_PORT)
			{
				// The first 4 bytes hold the hardware type as an Int32. Shorter packets are
				// ignored.
				if (packet.length >= 4)
				{
					x80ble_packet_class rx_frame = new x80ble_packet_class(packet);
					int hardwareType = rx_frame.GetInt32(0);
					Log.d("X80 Remote", "Got Packet, HW == " + Integer.toString(hardwareType));
					
					// The four camera types share the camera definition layout. The Echo type is
					// handled below, and other types are only logged.
					if( (hardwareType == x80_devices.NETWORK_NODE_HW_X80_CAMERA) || (hardwareType == x80_devices.NETWORK_NODE_HW_UWSX80_CAMERA) || (hardwareType == x80_devices.NETWORK_NODE_HW_X80_FLIRCAM) || (hardwareType == x80_devices.NETWORK_NODE_HW_X82_CAMERA) )
					{
						// A camera packet shorter than the camera frame size is dropped, and
						// hardwareID keeps its old value.
						if(packet.length >= x80ble_camera_definition_frame.PACKET_SIZE)
						{
							// hardwareID is set on the receiving thread before the UI Runnable
							// reads it to choose the image.
							hardwareID = hardwareType;
							x80ble_camera_definition_frame inframe = new x80ble_camera_definition_frame(packet);
		
							runOnUiThread(new Runnable()
		                    {
								x80ble_camera_definition_frame inframe;
								X80CameraControls controls;
								
								private Runnable init(x80ble_camera_definition_frame infr_frame, X80CameraControls ctrl)
								{
									inframe = infr_frame;
									controls = ctrl;
								
									return this;
								}
								
								@Override
		                    	public void run()
		            			{
		            				// The X82 type and the FLIR type each get their own image; the
		            				// other camera types share the default.
		            				if(hardwareID == x80_devices.NETWORK_NODE_HW_X82_CAMERA)
		            					((ImageView) findViewById(R.id.controls_imageDevice)).setImageResource(R.drawable.x80dl_black);
		            				else if(hardwareID == x80_devices.NETWORK_NODE_HW_X80_FLIRCAM)
		            					((ImageView) findViewById(R.id.controls_imageDevice)).setImageResource(R.drawable.thermal_black);
		            				else
		            					((ImageView) findViewById(R.id.controls_imageDevice)).setImageResource(R.drawable.x80bt);
		            				final View cpt = findViewById(R.id.controls_imageDevice);
		            				cpt.setVisibility(View.VISIBLE);
		            				
									String labelSN = "SN: " + inframe.get_SN();
		
		            				TextView txtView = ((TextView) findViewById(R.id.textViewSN));
		            				txtView.setText(labelSN);
		            				
		            				TextView textView = ((TextView) findViewById(R.id.textViewBatteryMain));
		            				textView.setText(String.format("%d%%", inframe.get_batt_level()));
		            				
		            				final View ctb = findViewById(R.id.textViewBatteryMain);
		            				ctb.setVisibility(View.VISIBLE);
		
		            				// The battery drawable is looked up by the name the frame
		            				// returns. Its ID is resolved at run time within this app's
		            				// package.
		            				int id = controls.getResources().getIdentifier(inframe.getBattDrawableName(), "drawable", controls.getPackageName());
		            				ImageView battImageView = ((ImageView) findViewById(R.id.imageBatteryMain));
		            				battImageView.setImageResource(id);	
		            				
		            				final View cti = findViewById(R.id.imageBatteryMain);
		            				cti.setVisibility(View.VISIBLE);		
		            						
		            				//Load the mode determined
									deviceState = inframe.get_mode();
									
									// Only the registered and unregistered modes change the name
									// and status text. Other modes leave the text as it was, but
									// panels are still activated.
									if(deviceState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
									{
										//connected in registered mode
										((TextView) findViewById(R.id.textViewName)).setText(String.format("Camera %d",inframe.get_node()));
										((TextView) findViewById(R.id.textViewStatus)).setText("Registered");
									}
									else if(deviceState == x80ble_camera_definition_frame.X80BLE_MODE_UNREGISTERED)
									{
										((TextView) findViewById(R.id.textViewName)).setText("Camera");
										((TextView) findViewById(R.id.textViewStatus)).setText("Not registered");
									}
									
									// Activates every panel with the new deviceState and
									// hardwareID.
									ReloadControls(true);
								}
							}.init(inframe, X80CameraControls.this)); 
						}
					}
					else if( (hardwareType == x80_devices.NETWORK_NODE_HW_X80_ECHO))
					{
						Log.d("X80 Remote", "Echo Packet");
						Log.d("X80 Remote", "Size = " + Integer.toString(packet.length));
						// The Echo frame has its own minimum size; shorter packets leave the
						// screen as it is.
						if(packet.length >= x80ble_echo_definition_frame.PACKET_SIZE)
						{
							Log.d("X80 Remote", "Correct Size ");
							// hardwareID is set before the Runnable is posted, as in the camera
							// branch.
							hardwareID = hardwareType;
							x80ble_echo_definition_frame inframe = new x80ble_echo_definition_frame(packet);
		
							runOnUiThread(new Runnable()
		                    {
								x80ble_echo_definition_frame inframe;
								X80CameraControls controls;
								
								private Runnable init(x80ble_echo_definition_frame infr_frame, X80CameraControls ctrl)
								{
									inframe = infr_frame;
									controls = ctrl;
								
									return this;
								}
								
								@Override
		                    	public void run()
		                    	{
		                    		((ImageView) findViewById(R.id.controls_imageDevice)).setImageResource(R.drawable.msensor);
								
									//MSensor Mode
									final View cpt = findViewById(R.id.controls_imageDevice);
									cpt.setVisibility(View.VISIBLE);				
									
									String labelSN = "SN: " + inframe.get_SN();

		                    		TextView txtView = ((TextView) findViewById(R.id.textViewSN));
		                    		txtView.setText(labelSN);
		                    		
		                    		TextView textView = ((TextView) findViewById(R.id.textViewBatteryMain));
		            				textView.setText(String.format("%d%%", inframe.get_main_batt_level()));
		            				
		            				final View ctb = findViewById(R.id.textViewBatteryMain);
		            				ctb.setVisibility(View.VISIBLE);
		
		            				// Uses the main-battery level and drawable name from the Echo
		            				// frame.
		            				int id = controls.getResources().getIdentifier(inframe.getMainBattDrawableName(), "drawable", controls.getPackageName());
		            				ImageView battImageView = ((ImageView) findViewById(R.id.imageBatteryMain));
		            				battImageView.setImageResource(id);	
		            				
		            				final View cti = findViewById(R.id.imageBatteryMain);
		            				cti.setVisibility(View.VISIBLE);
										
									// The mode is compared with the Echo frame's constants, not
									// the camera frame's.
									deviceState = inframe.get_mode();
									
									// The node number appears in the title only in registered
									// mode.
									if(deviceState == x80ble_echo_definition_frame.X80BLE_MODE_REGISTERED)
									{
										//connected in registered mode
										((TextView) findViewById(R.id.textViewName)).setText(String.format("Echo %d",inframe.get_node()));
										((TextView) findViewById(R.id.textViewStatus)).setText("Registered");
									}
									else if(deviceState == x80ble_echo_definition_frame.X80BLE_MODE_UNREGISTERED)
									{
										((TextView) findViewById(R.id.textViewName)).setText("Echo");
										((TextView) findViewById(R.id.textViewStatus)).setText("Not registered");
									}
									
		                    		// Panels are activated after the header shows the Echo's data.
		                    		ReloadControls(true);
		                    	}
							}.init(inframe, X80CameraControls.this)); 
						}
					}
				}
			}
			else if(port == x80ble_packet_class.X80_BLE_UNREGISTER_REQUEST_AK_PORT)
			{
				//Unreg call
				Log.d("X80 Remote", "Unregister confirmed!");
			}
			else if(port == x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT)
			{
				// Every remote-registration packet is parsed. Its type field chooses the action on
				// the UI thread.
				final x80ble_remotereg_info_frame_class inframe = new x80ble_remotereg_info_frame_class(packet);
				
				runOnUiThread(new Runnable()
				{
					x80ble_remotereg_info_frame_class inframe;
					X80CameraControls controls;
					
					private Runnable init(x80ble_remotereg_info_frame_class infr_frame, X80CameraControls ctrl)
					{
						inframe = infr_frame;
						controls = ctrl;
						
						return this;
					}

					@Override
					public void run()
					{
						// Both request types get a reply on the same port: the received frame is
						// sent back with its type changed to the matching acknowledge.
						int type = inframe.getType();
						
						if(type == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_RQ)
						{
							//0x00000001 Add Network
							AddRemRegNetwork(inframe);
							
							//Go to 2, for NID transmission
							inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FOUNDNETWORK_AK);
							
							// The acknowledge is sent even if AddRemRegNetwork ignored the frame
							// because registration was busy.
							BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);
						}
						else if(type == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_RQ)
						{
							//0x00000003 Del Network
							RemoveRemRegNetwork(inframe);
							
							//Go to 4, ack of del
							inframe.setType(x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_LOSTNETWORK_AK);
							
							// The lost-network acknowledge is also sent whether or not a matching
							// panel was found.
							BLEX80Com.getInstance().SendPacket(x80ble_remotereg_info_frame_class.X80_BLE_REMOTEREG_INTERFACE_PORT, inframe.packet);
						}	
						else if(type == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERING)
						{
							//0x00000013 Registration started
							StartedRemReg(inframe);
						}
						else if(type == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_FAILEDTOREG)
						{
							//0x00000014 Failed
							FailedRemReg(inframe);
						}
						else if(type == x80ble_remotereg_info_frame_class.X80BLE_REMREG_INFO_REGISTERED)
						{
							//0x00000015 Okay
							CompletedRemReg(inframe);
						}
					}
				}.init(inframe, X80CameraControls.this));
			}
			
		}
    };
}

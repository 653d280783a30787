/*
 * Shows a camera preview image that arrives over BLE and lets the user tune the camera's PIR
 * sensitivity. onCreate registers three packet observers on the shared BLEX80Com instance and then
 * asks for the PIR reading, whose reply fills the seek bar and sets currentSensitivityValue. The
 * image comes through a file-transfer exchange: a request is accepted or refused, checksummed
 * chunks are copied into imageData, and a completion frame triggers bitmap decoding. Exit sends a
 * stop request, and only the stop acknowledgement, or a disconnect, calls ExitPreview to drop
 * observers and finish.
 */
package com.allevio.x80interfaceandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;
import com.rigado.rigablue.RigLog;

public class X80CameraPreview extends Activity
{
    private SeekBar seekBar;
    private ImageView seekBarMotionImage;
    private TextView seekBarPositionTextView;
    private BLEX80Com blex80Com;
    /**
     * A single shared manager; onCreate points its observer at this screen's connectionObserver so
     * disconnects reach didDisconnectDevice.
     */
    private static final RigLeConnectionManager ConnectionManager = RigLeConnectionManager.getInstance();
    /**
     * The transfer fields are written by commXferObserver as packets arrive and read by the
     * runnables it posts; transfer_tx_id comes from the sender's request, while transfer_rx_id is
     * set to 1 on each accepted request.
     */
    public int transfer_tx_id = 0;		// the transmit socket
    public int transfer_rx_id = 0;
    public int transferSize = 0;
    /**
     * 1 while a transfer is accepted and still open, 0 after a rejection or a handled completion;
     * data frames are dropped while it is 0.
     */
    public int transferState = 0;
    /**
     * End of the last stored chunk, i.e. the byte offset the next chunk must start at.
     */
    public int transferOffset = 0;
    public byte[] imageData;
    public ProgressBar progressView;
    private Handler fadeouthandler;
    private AlphaAnimation fadeOutAnimation;
    private boolean isSeekBarVisible = true;
    /**
     * Runs on the main looper and exists only to delay and cancel SendTempSensSettings, so a
     * slider drag turns into one send.
     */
    private Handler TempSensChangehandler = new Handler(Looper.getMainLooper());
    private Runnable SendTempSensSettings = new Runnable(){
        @Override
        public void run(){
            x80ble_change_parameter_value valueFrame = new x80ble_change_parameter_value(new byte[1]);
            // Nine bytes covers the fields written below: 4 at offset 0, 2 at 4, 2 at 6 and 1 at
            // 8.
            valueFrame.setLength(9);
            valueFrame.SetInt32(0,1);						// Parameter set type 1 = persistent
            valueFrame.SetInt16(4,1);						// Parameter type EVENT_TRIGGER
            valueFrame.SetInt16(6,1);						// Parameter is PIR Trigger
            // Progress is rounded down to a multiple of ten before sending, e.g. 47 is sent as 40.
            valueFrame.SetInt8(8,(seekBar.getProgress()/10)*10);						// PIR Sensitivity Value
            blex80Com.SendPacket(x80ble_change_parameter_value.X80_BLE_CHANGE_PARAMETER_VALUE_PORT, valueFrame.packet);
        }
    };

    /**
     * Stays null until the sensor reply sets it on the UI thread; the Exit handler uses null to
     * mean no reading exists.
     */
    private Integer currentSensitivityValue;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x80_camera_preview);

        seekBar = findViewById(R.id.seekBar);
        seekBarPositionTextView = findViewById(R.id.TextViewPIRSensitivity);
        seekBarMotionImage = findViewById(R.id.imageViewMotionIcon);

        blex80Com = BLEX80Com.getInstance();
        ConnectionManager.setObserver(connectionObserver);
        // Observers are registered before the sensor request goes out, so a quick reply already
        // finds its handler in place.
        blex80Com.RegisterPacketObserver(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, commPreviewCommandObserver);
        blex80Com.RegisterPacketObserver(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_RXER_PORT, commXferObserver);
        blex80Com.RegisterPacketObserver(x80ble_trigger_sensor_information_frame.X80_BLE_TRIGGER_SENSOR_INFORMATION_PORT, commSensorInformationObserver);

        // request trigger sensor values
        x80ble_trigger_sensor_information_frame sconFrame = new x80ble_trigger_sensor_information_frame();
        sconFrame.setFlags(x80ble_trigger_sensor_information_frame.X80BLE_TRIGGER_SENSOR_INFO_FLAG_PIR);
        blex80Com.SendPacket(x80ble_trigger_sensor_information_frame.X80_BLE_TRIGGER_SENSOR_INFORMATION_PORT,sconFrame.getData());

        // The progress bar stays hidden until a transfer request arrives, and the wait panel until
        // Exit sends a stop request.
        findViewById(R.id.preview_progressBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.CameraPreviewWaitPanel).setVisibility(View.INVISIBLE);
        Log.d("X80 Remote", "Created the Camera Preview Fourm!!!");

        progressView =  findViewById(R.id.preview_progressBar);
        // With no argument the handler binds to the calling thread's looper, the main one here, so
        // the fade runnable touches views on the UI thread.
        fadeouthandler = new Handler();

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(500);
        // With fillAfter false the view would snap back to full opacity, which is why
        // onAnimationEnd hides the seek bar itself.
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                seekBar.setVisibility(View.INVISIBLE);
                isSeekBarVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        seekBarMotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fadeOutRunnable is ever posted to this handler, so clearing everything just
                // restarts the ten-second hide timer.
                fadeouthandler.removeCallbacksAndMessages(null);  // Remove all tasks
                fadeouthandler.postDelayed(fadeOutRunnable, 10000); // Start a new delay
                seekBar.setVisibility(View.VISIBLE);
                seekBar.bringToFront();  // Bring the SeekBar to the top layer
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the rounded value but the icon uses raw progress, e.g. 47 shows
                // "40%" with the icon chosen from 47.
                int valup = (seekBar.getProgress()/10)*10;
                seekBarPositionTextView.setText(String.format("%d", valup) + "%");
                int imageResId = getImageResourceFromProgress(progress);
                seekBarMotionImage.setImageResource(imageResId);
                fadeouthandler.removeCallbacksAndMessages(null);
                fadeouthandler.postDelayed(fadeOutRunnable, 10000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Grabbing the slider again within the two seconds cancels the pending send, so
                // only the last release sends a value.
                TempSensChangehandler.removeCallbacks(SendTempSensSettings);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TempSensChangehandler.postDelayed(SendTempSensSettings, 2000);
            }
        });

        Button backbtn = findViewById(R.id.buttonExitCameraPreview);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentSensitivityValue stays null until the sensor reply arrives; with nothing
                // read there is nothing to save, so Exit goes straight to command 3.
                if(currentSensitivityValue != null && currentSensitivityValue != (seekBar.getProgress()/10)*10) {
                    // Create an AlertDialog.Builder instance
                    AlertDialog.Builder builder = new AlertDialog.Builder(X80CameraPreview.this);
                    builder.setTitle("Save Camera Settings?");
                    builder.setMessage("Would you like to apply the PIR Sensity settings to the camera");

                    // Define the OK button
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // OK sends the parameter frame and then the stop request; the screen
                            // stays open behind the wait panel until the stop acknowledgement
                            // arrives.
                            x80ble_change_parameter_value valueFrame = new x80ble_change_parameter_value(new byte[1]);
                            valueFrame.setLength(9);
                            valueFrame.SetInt32(0, 1);                        // Parameter set type 1
                            valueFrame.SetInt16(4, 2);                        // Parameter type 2
                            valueFrame.SetInt16(6, 1);                        // Parameter is PIR Trigger
                            valueFrame.SetInt8(8, (seekBar.getProgress() / 10) * 10);                        // PIR Sensitivity Value
                            blex80Com.SendPacket(x80ble_change_parameter_value.X80_BLE_CHANGE_PARAMETER_VALUE_PORT, valueFrame.packet);

                            x80ble_preview_command_frame cmdFrame = new x80ble_preview_command_frame();
                            cmdFrame.setCommand(x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_STOP_RQ);
                            blex80Com.SendPacket(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, cmdFrame.getData());
                            findViewById(R.id.CameraPreviewWaitPanel).setVisibility(View.VISIBLE);
                        }
                    });

                    // Define the Cancel button
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel sends nothing and leaves the preview running.
                            dialog.dismiss(); // Close the dialog
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Log.d("X80 Remote", "Pressed the back button!!!");
                }
                else {
                    // With no reading or no change, Exit sends only the stop request and waits on
                    // the panel as in the OK path.
                    x80ble_preview_command_frame cmdFrame = new x80ble_preview_command_frame();
                    cmdFrame.setCommand(x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_STOP_RQ);
                    blex80Com.SendPacket(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, cmdFrame.getData());
                    findViewById(R.id.CameraPreviewWaitPanel).setVisibility(View.VISIBLE);
                }
            }
        });

        Button triggerbtn = findViewById(R.id.buttonCameraPreview_Trigger);
        triggerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the camera for a manual trigger; any resulting image arrives later through
                // commXferObserver.
                x80ble_preview_command_frame cmdFrame = new x80ble_preview_command_frame();
                cmdFrame.setCommand(x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_MANTRIG_RQ);
                blex80Com.SendPacket(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, cmdFrame.getData());
            }
        });
    }

    /**
     * Only the preview and transfer observers are removed here; all three go when the screen is
     * destroyed.
     */
    private void ExitPreview(){
        blex80Com.RemovePacketObserver(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, commPreviewCommandObserver);
        blex80Com.RemovePacketObserver(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_RXER_PORT, commXferObserver);
        // finish leads to onDestroy, which also removes the sensor observer.
        finish();
    }

    // Leaving by the back key or being made anew also drops this screen's packet observers.
    @Override
    protected void onDestroy() {
        blex80Com.RemovePacketObserver(x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT, commPreviewCommandObserver);
        blex80Com.RemovePacketObserver(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_RXER_PORT, commXferObserver);
        blex80Com.RemovePacketObserver(x80ble_trigger_sensor_information_frame.X80_BLE_TRIGGER_SENSOR_INFORMATION_PORT, commSensorInformationObserver);
        super.onDestroy();
    }

    private IRigLeConnectionManagerObserver connectionObserver = new IRigLeConnectionManagerObserver() {

        @Override
        public void deviceConnectionDidTimeout(RigAvailableDeviceData data) {

        }

        @Override
        public void didConnectDevice(RigLeBaseDevice bluetoothLEDevice) {
        }

        @Override
        public void didDisconnectDevice(BluetoothDevice bluetoothDevice) {
            Log.d("X80 Remote", "Detected disconnect in the Camera Preview!");
            // The connection is cleared at once, while leaving the screen is posted to the UI
            // thread because finish and view work must run there.
            BLEX80Com.getInstance().ClearConnection();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExitPreview();
                }
            });
        }

        @Override
        public void deviceConnectionDidFail(RigAvailableDeviceData data) {

        }
    };

    protected void onResume() {
        super.onResume();
        // Start the initial runnable task by posting through the handler
        fadeouthandler.postDelayed(fadeOutRunnable, 10000);
    }

    protected void onPause() {
        super.onPause();
        // Remove any pending posts of callbacks to the runnable object
        fadeouthandler.removeCallbacksAndMessages(null);
    }

    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The seek bar is hidden only when this animation ends, not when it starts.
            seekBar.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Maps progress to one of four icons: 0–19, 20–49, 50–77 and 78 up; e.g. 60 gives motion_bw_2.
     */
    private int getImageResourceFromProgress(int progress) {
        if (progress < 20) {
            return R.drawable.motion_bw_0;
        } else if (progress < 50) {
            return R.drawable.motion_bw_1;
        } else if (progress < 78) {
            return R.drawable.motion_bw_2;
        } else {
            return R.drawable.motion_bw_3;
        }
    }

    private X80BLEComObserver commPreviewCommandObserver = new X80BLEComObserver()
    {
        @Override
        public void didReceivePacket(int packetType, byte[] data)
        {

            // The port is checked again since the same observer interface serves every port.
            if ( packetType == x80ble_preview_command_frame.X80_BLE_PREVIEW_COMMAND_PORT)
            {
                x80ble_preview_command_frame cmdFrame = new x80ble_preview_command_frame(data);

                runOnUiThread(new Runnable() {
                    int cmd;
                    // init stores the command at packet time and returns the runnable, so it can
                    // be built and posted in one expression.
                    private Runnable init(int c) {cmd = c;return this;}

                    @Override
                    public void run() {
                        // Only the stop acknowledgement acts; any other preview command is
                        // ignored.
                        if(cmd == x80ble_preview_command_frame.X80BLE_PREVIEW_COMMAND_STOP_AK) {
                            Log.d("X80 Remote", "Exit Preview Mode!!!");
                            ExitPreview();
                        }
                    }}.init(cmdFrame.Command()));
            }
        }
    };

    private X80BLEComObserver commSensorInformationObserver = new X80BLEComObserver()
    {
        @Override
        public void didReceivePacket(int packetType, byte[] receivedData)
        {

            // More than four bytes are needed to read the identifier at offset 0; only PIR replies
            // are handled.
            if ((packetType ==  x80ble_trigger_sensor_information_frame.X80_BLE_TRIGGER_SENSOR_INFORMATION_PORT) && (receivedData.length > 4))
            {
                x80ble_trigger_sensor_information_frame frame = new x80ble_trigger_sensor_information_frame(receivedData);	// get frame
                int identifier = frame.GetInt32(0);
                if(identifier == x80ble_trigger_sensor_information_frame.X80BLE_TRIGGER_SENSOR_INFO_FLAG_PIR) {
                    // Bytes 4, 5 and 6 are read unsigned, so each lies in 0–255.
                    int pirtrigger = frame.GetUint8(4);
                    int maxValue = frame.GetUint8(5);
                    int currentValue = frame.GetUint8(6);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SeekBar seekBar = findViewById(R.id.seekBar);
                            // setProgress can fire the change listener, which writes the rounded
                            // label and restarts the hide timer; the raw label set below then
                            // replaces it.
                            seekBar.setMax(maxValue);
                            seekBar.setProgress(currentValue);
                            // The slider starts hidden and appears when the motion icon is tapped.
                            seekBar.setVisibility(View.INVISIBLE);
                            currentSensitivityValue = currentValue;

                            TextView textView = findViewById(R.id.TextViewPIRSensitivity);
                            textView.setText(String.format("%d%%", currentValue));

                            ImageView seekBarMotionImage = findViewById(R.id.imageViewMotionIcon);
                            int imageResId = getImageResourceFromProgress(currentValue);
                            seekBarMotionImage.setImageResource(imageResId);

                            ConstraintLayout cl = findViewById(R.id.SensChangeLayout);
                            // The sensitivity controls become visible only once a reading has
                            // arrived.
                            cl.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    private X80BLEComObserver commXferObserver = new X80BLEComObserver()
    {
        @Override
        public void didReceivePacket(int packetType, byte[] receivedData)
        {
            RigLog.d(String.format("Xfer packet %d, %d bytes",packetType, receivedData.length));
            // Frames of four bytes or fewer carry no identifier and are dropped after logging.
            if ((packetType ==  x80ble_file_transfer.X80_BLE_FILE_TRANSFER_RXER_PORT) && (receivedData.length > 4))
            {
                x80ble_file_transfer frame = new x80ble_file_transfer(receivedData);	// get frame
                int identifier = frame.GetInt32(0);
                // A request needs at least 12 bytes: identifier at 0, sender id at 4 and size at
                // 8.
                if ((identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_REQUEST) && (receivedData.length >= 12))							// file transfer request
                {
                    RigLog.d("Xfer request");
                    int size = frame.GetInt32(8);
                    // Sizes from 0 to 204799 are accepted; 200*1024 = 204800 itself is refused.
                    if ((size >= 0) && (size < (200 * 1024))) {
                        RigLog.d("Xfer request OK");

                        transferSize = size;
                        // A new request replaces the buffer and resets the offset, so any
                        // half-finished earlier image is discarded.
                        imageData = new byte[transferSize];
                        transfer_tx_id = frame.GetInt32(4);
                        transfer_rx_id = 1;
                        transferState = 1;
                        transferOffset = 0;

                        // The accept reply is cut to 16 bytes holding the accept code, sender id,
                        // this side's id and the size.
                        frame.setLength(16);                    // shrink frame
                        frame.SetInt32(0, x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_ACCSTREAM);                        // File xfer server ready
                        frame.SetInt32(4, transfer_tx_id);
                        frame.SetInt32(8, transfer_rx_id);
                        frame.SetInt32(12, transferSize);
                    } else {
                        RigLog.d("Xfer request - big file");
                        // The refusal reuses the received frame unchanged apart from the
                        // identifier, so the request's other fields are echoed back.
                        frame.SetInt32(0, x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_REJECT);        // File xfer reject, file too big
                        transferState = 0;
                        transferSize = 0;
                        transferOffset = 0;
                    }
                    // The UI update below runs whether or not the send succeeded; failure is only
                    // logged.
                    boolean sent = blex80Com.SendPacket(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_TXER_PORT, frame.packet);
                    if (sent)
                        RigLog.d("Xfer accept");
                    else
                        RigLog.d("Xfer Ack failed");

                    runOnUiThread(new Runnable()
                    {
                        private int max;

                        private Runnable init(int p)
                        {
                            max = p;
                            return this;
                        }

                        @Override
                        public void run()
                        {
                            ProgressBar pb = findViewById(R.id.preview_progressBar);
                            // A refused request leaves transferSize at 0, so the bar is hidden; an
                            // accepted zero-byte request hides it too.
                            if (max > 0)
                            {
                                pb.setVisibility(View.VISIBLE);
                                pb.setMax(max);
                                pb.setProgress(0);
                            }
                            else
                            {
                                pb.setVisibility(View.INVISIBLE);
                            }
                        }
                    }.init(transferSize));

				} else if ((identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_DATA) || (identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_STREAMDAT))		// file data, with (4) or without (11) acknowledge
				{
                    // Data frame layout: id at 0, receiver id at 4, offset at 8, size at 12,
                    // checksum byte at 16, payload from 17.
                    int size = frame.GetInt32(12);		// size of xfer in this frame
					int offset = frame.GetInt32(8);

					// The size must fit a 17- or 20-byte header, e.g. a 100-byte payload needs a
					// 117- or 120-byte frame.
					if ((size != (frame.packet.length - 20)) && (size != (frame.packet.length - 17)))
					{
						Log.d("X80 Remote", String.format("Data packet bad length %d, %d", size, frame.packet.length));
					}
					else if ((size >= 0) && (offset >= 0) && ((offset == transferOffset) || (offset+size == transferOffset)) && (frame.GetInt32(4) == transfer_rx_id) && ((offset + size) <= transferSize) && (transferState != 0))
					{
						// The checksum byte plus all payload bytes, summed in 8 bits, must be
						// 0xFF; payload 0x10, 0x20 sums to 0x30, so it needs 0xCF.
						byte cs =  frame.packet[16];				// get checksum
						byte rxcs = cs;							// received checksum, echoed in the ack
						for (int i = 0; i < size; i++)
							cs += frame.packet[17 + i];

						if ((cs & 0xFF) == 0xFF)
						{
							System.arraycopy(frame.packet, 17, imageData, offset, size);				// copy data
							transferOffset = offset + size;				// update xfer offset

							// DATA frames are acknowledged and STREAMDAT frames are not; the
							// 20-byte ack echoes the id at 4, the offset, the size and the
							// received checksum byte.
							if (identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_DATA)                                                                // need to send xfer data ack, not 'No ACK'
							{
								int tx_id = frame.GetInt32(4);
								frame.setLength(20);
								frame.SetInt32(0, x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_ACK);
								frame.SetInt32(4, tx_id);
								frame.SetInt32(8, offset);
								frame.SetInt32(12, size);
								frame.packet[16] = rxcs;
								blex80Com.SendPacket(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_TXER_PORT, frame.packet);
							}

							// The offset is captured through init, so later chunks cannot change
							// the value this runnable shows.
							progressView.post(new Runnable() {
								private int prog;
								private Runnable init(int p) { prog = p; return this;}
								public void run() {
									progressView.setProgress(prog);
								}
							}.init(transferOffset));
						}
						else
						{
							Log.d("X80 Remote", String.format("Xfer data, bad CS"));
						}
                    }
                    else
                    {
                        Log.d("X80 Remote", String.format("Offsets are bad %d, %d", size, offset));
                    }
				} else if ((identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_COMPLETE) && (transferOffset == transferSize) && (frame.GetInt32(8) == transferSize) && (frame.GetInt32(4) == transfer_tx_id)) {		// file transfer done
                    frame.SetInt32(0, x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_DONE);
                    // DONE is sent even for a repeated completion, but transferState then stops
                    // the image from being decoded twice.
                    blex80Com.SendPacket(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_TXER_PORT, frame.packet);
                    if (transferState != 0)
                    {
                        transferState = 0;
                        runOnUiThread(new Runnable() {
                            private x80ble_file_transfer frame;
                            public void run() {
                                //create a bitmap
                                Bitmap bMap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                //add a bitmap to imageview
                                ImageView mImage = (ImageView) findViewById(R.id.imageView_preview);
                                // The bitmap is built from the whole buffer, so it shows only
                                // after the last chunk is stored.
                                mImage.setImageBitmap(bMap);

                                View v = findViewById(R.id.preview_progressBar);
                                v.setVisibility(View.INVISIBLE);
                            }
                        });

                    }
				}
				else if (identifier == x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_STREAMPOSQ)			// ping request
				{
					// The reply echoes the query frame with transferOffset at 12, reporting how
					// far the stored data reaches without a gap.
					frame.SetInt32(0, x80ble_file_transfer.X80BLE_FILE_TRANSFER_CMD_STREAMPOSA);	// Ping Response
					frame.SetInt32(12, transferOffset);
					blex80Com.SendPacket(x80ble_file_transfer.X80_BLE_FILE_TRANSFER_TXER_PORT, frame.packet);
				}
			}
		}
	};
}

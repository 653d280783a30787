/*
 * Shows a camera's picture-transfer state from status replies arriving on port 19: a countdown to
 * the next send, a percentage bar while a transfer runs, or Idle. ActivateItem attaches the packet
 * observer while the device is registered. Each reply is decoded on the receiving thread, and its
 * four values are then handed to runOnUiThread, which rewrites the text and the bar. A reply with
 * a positive delay also arms a 15-second Handler timer whose runnable sends a request on port 18,
 * so the panel keeps asking for fresh status while a send is pending. A reply with no delay
 * cancels that timer.
 */
package com.allevio.x80interfaceandroid;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DevicePicXferStatusControl extends DeviceControlPanelItem {

    private static final int X80_BLE_CAMERA_PICSTATUS_RQ_PORT = 18;
    private static final int X80_BLE_CAMERA_PICSTATUS_AK_PORT = 19;

    /**
     * True while mStatusChecker is posted and has not yet run. restartCheck and stopCheck use it
     * to decide whether there is a callback to cancel, and the runnable clears it when it fires.
     */
    private boolean periodicQueued = false;
    private Handler periodicHandler;


    public DevicePicXferStatusControl() {
        viewResID = R.layout.pic_xfer_status_template;
        // A Handler built with no arguments attaches to the Looper of the constructing thread, so
        // the status requests run there and the item must be built on a thread that has a Looper.
        periodicHandler = new Handler();
    }

    @Override
    public void PreactivateItem() {
        // Resets to the text-only state, with the progress frame hidden, before any status reply
        // has arrived.
        controlView.findViewById(R.id.controls_textViewFileTransferState).setVisibility(View.VISIBLE);
        controlView.findViewById(R.id.controls_progressBarFrame).setVisibility(View.GONE);
    }

    @Override
    public void ActivateItem(int newState, int hardware) {
        // The panel and its port-19 observer are live only when newState is 2; any other value hides
        // the panel and detaches the observer.
        if (newState == x80ble_camera_definition_frame.X80BLE_MODE_REGISTERED)
        {
            controlView.setVisibility(View.VISIBLE);

            BLEX80Com.getInstance().RegisterPacketObserver(X80_BLE_CAMERA_PICSTATUS_AK_PORT, commObserver);
        }
        else {
            controlView.setVisibility(View.GONE);

            BLEX80Com.getInstance().RemovePacketObserver(X80_BLE_CAMERA_PICSTATUS_AK_PORT, commObserver);
        }
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The null payload means the request carries only its port. The reply comes back on
            // port 19 through commObserver, which may re-arm the timer, giving a poll every 15
            // seconds while the camera reports a delay.
            BLEX80Com.getInstance().SendPacket(X80_BLE_CAMERA_PICSTATUS_RQ_PORT, null);
            periodicQueued = false;
        }
    };

    void restartCheck() {
        // Cancelling any pending run first keeps at most one request queued. A burst of replies
        // therefore pushes the next request to 15 s after the latest reply instead of stacking
        // several requests.
        if (periodicQueued)
            periodicHandler.removeCallbacks(mStatusChecker);
        periodicQueued = true;
        periodicHandler.postDelayed(mStatusChecker, 15000);
    }

    void stopCheck() {
        if (periodicQueued)
            periodicHandler.removeCallbacks(mStatusChecker);
    }


    private X80BLEComObserver commObserver = new X80BLEComObserver() {
        @Override
        public void didReceivePacket(final int port, final byte[] packet) {

            // Replies on other ports, or shorter than 16 bytes, are ignored.
            if (port == X80_BLE_CAMERA_PICSTATUS_AK_PORT && packet.length >= 16) {
                // Four little-endian 32-bit fields: count, delay, size, progress
                final int count = ((packet[3]&0xFF) << 24) | ((packet[2]&0xFF) << 16) | ((packet[1]&0xFF) << 8) | ((packet[0]&0xFF));
                final int delay = ((packet[7]&0xFF) << 24) | ((packet[6]&0xFF) << 16) | ((packet[5]&0xFF) << 8) | ((packet[4]&0xFF));
                final int size = ((packet[11]&0xFF) << 24) | ((packet[10]&0xFF) << 16) | ((packet[9]&0xFF) << 8) | ((packet[8]&0xFF));
                final int prog = ((packet[15]&0xFF) << 24) | ((packet[14]&0xFF) << 16) | ((packet[13]&0xFF) << 8) | ((packet[12]&0xFF));

                // Timer control happens here on the receiving thread; only the view changes go
                // through runOnUiThread.
                if (delay > 0)
                    restartCheck();
                else
                    stopCheck();

                runOnUiThread(new Runnable() {
                    // These fields hold a copy of the packet values for the UI run. init fills
                    // them and returns the same object, so it can be built and passed in one
                    // expression.
                    int cnt, delay, size, prog;

                    private Runnable init(int cnt1, int delay1, int size1, int prog1) {
                        cnt = cnt1;
                        delay = delay1;
                        size = size1;
                        prog = prog1;
                        return this;
                    }

                    @Override
                    public void run() {
                        // A pending send delay takes priority over transfer progress. Idle shows
                        // only when both delay and size are zero or less.
                        if (delay > 0)
                        {
                            if (delay < 60)
                                ((TextView)controlView.findViewById(R.id.controls_textViewFileTransferState)).setText("Send in < 1 minute");
                            else
                            {
                                // Rounds seconds to the nearest minute. A delay of 89 gives 119/60
                                // = 1 ("Send in 1 minute"), 90 gives 2, and 150 gives 3.
                                int mins = (delay + 30)/60;
                                if (mins == 1)
                                    ((TextView)controlView.findViewById(R.id.controls_textViewFileTransferState)).setText("Send in 1 minute");
                                else
                                    ((TextView)controlView.findViewById(R.id.controls_textViewFileTransferState)).setText(String.format("Send in %d minutes", mins));
                            }

                            controlView.findViewById(R.id.controls_textViewFileTransferState).setVisibility(View.VISIBLE);
                            controlView.findViewById(R.id.controls_progressBarFrame).setVisibility(View.GONE);
                        }
                        else if (size > 0)
                        {
                            // Integer percent: a prog of 512 out of a size of 2048 gives 25. The
                            // result is clamped to 0..100, so progress past the size or a negative
                            // value still draws within range.
                            int perc = 100 * prog/size;

                            if (perc > 100)
                                perc = 100;
                            else if (perc < 0)
                                perc = 0;

                            controlView.findViewById(R.id.controls_textViewFileTransferState).setVisibility(View.GONE);

                            ((TextView)controlView.findViewById(R.id.controls_textViewXferProgressB)).setText(String.format("%d%%", perc));
                            ((TextView)controlView.findViewById(R.id.controls_textViewXferProgressW)).setText(String.format("%d%%", perc));

                            controlView.findViewById(R.id.controls_progressBarFrame).setVisibility(View.VISIBLE);

                            // The full bar width is taken from the layout width set on the B
                            // percentage label, so the fill is scaled against that label.
                            int maxWidth = controlView.findViewById(R.id.controls_textViewXferProgressB).getLayoutParams().width;

                            // The same ratio in pixels: with a width of 200 and 512 of 2048, the
                            // fill is 50 px, clamped to the range 0..width.
                            int xferState_BarFillWidth = maxWidth*prog/size;
                            if (xferState_BarFillWidth > maxWidth)
                                xferState_BarFillWidth = maxWidth;
                            else if (xferState_BarFillWidth < 0)
                                xferState_BarFillWidth = 0;

                            // A zero-width fill is hidden rather than given a width of 0.
                            if (xferState_BarFillWidth == 0)
                                controlView.findViewById(R.id.controls_XferProgressBarFill).setVisibility(View.INVISIBLE);
                            else
                            {
                                controlView.findViewById(R.id.controls_XferProgressBarFill).setVisibility(View.VISIBLE);

                                View eFill = controlView.findViewById(R.id.controls_XferProgressBarFill);
                                final ViewGroup.LayoutParams params = eFill.getLayoutParams();
                                // The new width only takes effect once the params are set back on
                                // the view.
                                params.width = xferState_BarFillWidth;
                                eFill.setLayoutParams(params);
                            }

                        }
                        else {
                            ((TextView)controlView.findViewById(R.id.controls_textViewFileTransferState)).setText("Idle");

                            controlView.findViewById(R.id.controls_textViewFileTransferState).setVisibility(View.VISIBLE);
                            controlView.findViewById(R.id.controls_progressBarFrame).setVisibility(View.GONE);
                        }
                    }
                }.init(count, delay, size, prog));
            }
        }
    };
}

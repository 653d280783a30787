/*
 * Frames and unframes packets exchanged with a device over a BLE UART-style service, and routes
 * each received packet to observers registered for its type byte. SetConnection resets state and
 * starts service discovery. discoveryDidComplete then picks the receive and transmit
 * characteristics, enables notifications and reports success or failure to the connect observer.
 * SendPacket builds a frame (0x7F, length, type, payload, checksum) and writes it in pieces of at
 * most 20 bytes. didUpdateValue appends notified bytes to dataStream, checks each complete frame's
 * checksum and dispatches it; the observer list it reads is shared with the registering callers
 * and guarded by observerMutex.
 */
package com.allevio.x80interfaceandroid;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.rigado.rigablue.IRigLeBaseDeviceObserver;
import com.rigado.rigablue.RigLeBaseDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class BLEX80Com {
    /**
     * Single shared instance returned by getInstance; the constructor is still public, so other
     * instances can also be created.
     */
    private static BLEX80Com instance = null;

    private RigLeBaseDevice bleDevice;
    private BluetoothGattCharacteristic rxChar;
    private BluetoothGattCharacteristic txChar;
    private BLEX80ConnectCompleteObserver connectObserver;

    /**
     * Pairs of packet type and observer; the same pair may be added more than once, and
     * RemovePacketObserver drops only the first match.
     */
    private List<PacketObserverClass> packetObservers;
    /**
     * Count of bytes of the partial incoming frame held at the front of dataStream; set back to 0
     * after a good frame or when skipBadFrame finds no further 0x7F.
     */
    int streamIndex;

    /**
     * Bytes are checked as each one arrives, so streamIndex never grows past the largest frame of
     * 255 + 4 = 259 bytes, well inside 1024.
     */
    byte dataStream[];

    /**
     * Fair semaphore with one permit, used as a lock around packetObservers.
     */
    Semaphore observerMutex;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BLEX80Com getInstance() {
        if (instance == null) {
            instance = new BLEX80Com();
        }
        return instance;
    }

    /**
     * The device is written through txCharUuid and notifies through rxCharUuid; both must sit
     * under uartServiceUuid to be found.
     */
    private UUID uartServiceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID txCharUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID rxCharUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    public BLEX80Com() {
        packetObservers = new ArrayList<PacketObserverClass>();

        dataStream = new byte[1024];
        observerMutex = new Semaphore(1, true);
    }

    /**
     * The outcome arrives later through deviceObserver.discoveryDidComplete, so the returned true
     * only means discovery was started.
     */
    public boolean SetConnection(RigLeBaseDevice   dev,
                                 BLEX80ConnectCompleteObserver connObserver)
    {
        connectObserver = connObserver;

        // Clearing also empties the packet observer list, so observers must be registered again
        // after each new connection.
        ClearConnection();

        dev.setObserver(deviceObserver);
        dev.runDiscovery();

        return true;
    }

    public void ClearConnection()
    {
        streamIndex = 0;
        bleDevice = null;
        rxChar = null;
        txChar = null;

        RemoveAllPacketObserver();
    }

    /**
     * The type must fit the single type byte of a frame, so values outside 0 to 255 are rejected
     * with false.
     */
    public boolean RegisterPacketObserver(int type, X80BLEComObserver observer)
    {
        if (type < 0 || type > 255)
            return false;

        PacketObserverClass poc = new PacketObserverClass();

        poc.type = type;
        poc.observer = observer;

        try {
            observerMutex.acquire();

            try {
                packetObservers.add(poc);
            }
            finally {
                observerMutex.release();
            }
        }
        catch (InterruptedException e)
        {
        }

        return true;
    }

    public void RemoveAllPacketObserver()
    {
        try {
            observerMutex.acquire();

            try {
                packetObservers.clear();
            }
            finally {
                observerMutex.release();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public void RemovePacketObserver(int type, X80BLEComObserver observer)
    {
        try {
            observerMutex.acquire();

            try {
                int i;

                for (i = 0; i < packetObservers.size(); i++) {
                    if (packetObservers.get(i).type == type &&
                            packetObservers.get(i).observer == observer) {
                        packetObservers.remove(i);
                        break;
                    }
                }
            }
            finally {
                observerMutex.release();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Returns false only when no transmit characteristic is known; otherwise it returns true, also
     * when a payload of 256 bytes or more is not sent.
     */
    synchronized boolean SendPacket(int type, byte[] data)
    {
        int packetLen = data != null ? data.length : 0;

        if (txChar == null) {
            return false;
        }

        if (packetLen >= 0 && packetLen < 256) {
            //create a buffer to hold the entire packet
            byte[] packetBuffer = new byte[packetLen+4];

            packetBuffer[0] = 0x7F;
            packetBuffer[1] = (byte) packetLen;
            packetBuffer[2] = (byte) type;

            if (packetLen > 0) {
                System.arraycopy(data,0,packetBuffer,3,packetLen);
            }

            // The checksum starts at 0xFF and has the length, type and payload bytes subtracted,
            // so those bytes plus the checksum add up to 0xFF modulo 256. Example: length 2, type
            // 5, payload {1,2} gives 0xFF - (2+5+1+2) = 0xF5.
            packetBuffer[packetLen+3] = (byte) 0xFF;

            //calculate the checksum
            for (int i=1; i<(packetLen+3); i++) {
                packetBuffer[packetLen+3] -= packetBuffer[i];
            }

            int filledSize = 0;
            int copySize;

            // Each write carries at most 20 bytes; a 30-byte payload makes a 34-byte frame sent as
            // 20 then 14 bytes.
            while(filledSize < packetLen+4) {
                copySize = 20;
                if (copySize > packetLen+4-filledSize) {
                    copySize = packetLen+4-filledSize;
                }

                byte[] sendBuffer = new byte[copySize];

                System.arraycopy(packetBuffer,filledSize,sendBuffer,0,copySize);
                filledSize += copySize;

                // bleDevice is set in discoveryDidComplete together with txChar, so it is present
                // whenever txChar is.
                bleDevice.writeCharacteristic(txChar, sendBuffer);
            }
        }
        return true;
    }

    /**
     * Drops a frame that failed its checksum by shifting the buffer to the next 0x7F after
     * position 0, so a start byte inside the bad data can begin a new frame. When there is none,
     * the whole buffer is discarded.
     */
    private void skipBadFrame() {
        //find the next packet start in the data stream
        for (int i=1; i<streamIndex; i++) {
            if (dataStream[i] == 127) {
                //we found the next packet start
                System.arraycopy(dataStream, i, dataStream,0,streamIndex-i);
                streamIndex -= i;
                return;
            }
        }
        //No new packet start found in the stream so start over
        streamIndex = 0;
    }

    private IRigLeBaseDeviceObserver deviceObserver = new IRigLeBaseDeviceObserver() {
        @Override
        public void discoveryDidComplete(RigLeBaseDevice device) {
            // bleDevice is kept even when identification fails; only the characteristics are
            // cleared in that case.
            bleDevice = device;
            List<BluetoothGattService> services = bleDevice.getServiceList();

            for (int i=0; i<services.size(); i++) {
                BluetoothGattService service = services.get(i);
                if (service.getUuid().equals(uartServiceUuid)) {
                    List<BluetoothGattCharacteristic>	characteristics = service.getCharacteristics();
                    for (int j=0; j<characteristics.size(); j++) {
                        BluetoothGattCharacteristic c = characteristics.get(j);
                        if (c.getUuid().compareTo(rxCharUuid) == 0) {
                            rxChar = c;
                        } else if (c.getUuid().compareTo(txCharUuid) == 0) {
                            txChar = c;
                        }
                    }
                }
            }

            // Both are required: rxChar brings notified bytes in and txChar is what SendPacket
            // writes to.
            if (rxChar != null && txChar != null) {
                device.setCharacteristicNotification(rxChar, true);

                //important - inform the observer that we have successfully connected
                //to the device and we are able to talk to and receive packets from the device
                connectObserver.identificationDidComplete(device);
            } else {
                //identification has failed.  The serial port characteristics were not discovered

                rxChar = null;
                txChar = null;

                connectObserver.identificationFailed(device);
            }
        }

        @Override
        public void didUpdateValue(RigLeBaseDevice device,
                                    BluetoothGattCharacteristic characteristic) {
            if (characteristic == rxChar) {
                //we have received a packet from the device.
                byte[] tempdata = characteristic.getValue();
                //packetize the incoming data stream
                for (int i=0; i<tempdata.length; i++) {
                    //add the byte to the current buffer stream
                    dataStream[streamIndex++] = tempdata[i];
                    // A first byte other than 0x7F is dropped at once, so the buffer always starts
                    // with a candidate frame.
                    if (streamIndex == 1) {
                        //check for 0x7F start of packet
                        if (dataStream[0] != 127) streamIndex = 0;
                    } else if (streamIndex > 3) {
                        //check for good header and proper checksum
                        do {
                            // The length byte is read unsigned and 4 is added for the start,
                            // length, type and checksum bytes; the loop waits until that many
                            // bytes are held.
                            int packetSize = (dataStream[1] & 255) + 4;
                            if (streamIndex < packetSize) {
                                break;
                            }
                            // For a valid frame, bytes 1 through packetSize-1 (length, type,
                            // payload and checksum) add to 0xFF, which is -1 as a signed byte.
                            // With the earlier example, 2+5+1+2+0xF5 = 0xFF.
                            byte sum = 0;
                            for (int j=0; j<packetSize-1; j++) {
                                sum += dataStream[1+j];
                            }
                            if (sum == -1) {
                                // A valid frame with an empty payload is consumed but passed to no
                                // observer.
                                if (packetSize > 4) {
                                    //do packet handler stuff
                                    int packetType = dataStream[2] & 255;
                                    byte[] data = new byte[packetSize-4];
                                    System.arraycopy(dataStream, 3, data, 0 , packetSize - 4);

                                    //handle the packet
                                    try {
                                        observerMutex.acquire();

                                        List<PacketObserverClass> observers;
                                        try {
                                            observers = new ArrayList<PacketObserverClass>(packetObservers);
                                        }
                                        finally {
                                            observerMutex.release();
                                        }
                                        // Observers are called on a copy, with observerMutex free,
                                        // so one may register or remove an observer from inside
                                        // this callback.
                                        for (PacketObserverClass poc : observers) {
                                            if (poc.type == packetType) {
                                                poc.observer.didReceivePacket(packetType, data);
                                            }
                                        }
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }
                                streamIndex = 0;
                                break;
                            } else {
                                //Handler for bad packet.  We should parse through the data stream to find the next potential packet
                                Log.d("X80 Remote", "Bad frame");
                                // The loop runs again while more than three bytes remain, since
                                // the shifted data may already hold a complete frame.
                                skipBadFrame();
                            }
                        } while (streamIndex > 3);
                    }
                }
            } else {
                //    A characteristic value was updated.
                Log.i("X80Remote", String.format("didUpdated char UUID %s", characteristic.getUuid().toString()));
            }
        }

        @Override
        public void didWriteValue(RigLeBaseDevice device,
                                   BluetoothGattCharacteristic characteristic) {}

        @Override
        public void didUpdateNotifyState(RigLeBaseDevice device,
                                          BluetoothGattCharacteristic characteristic) {}
    };

}

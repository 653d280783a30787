/*
 * Receives the payload of each packet arriving on a registered port.
 */
package com.allevio.x80interfaceandroid;

public interface X80BLEComObserver {

        void didReceivePacket(int port, byte[] data_in);

}

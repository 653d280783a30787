/*
 * Callbacks BLEX80Com makes once discovery ends: success when both UART characteristics were
 * found, failure otherwise.
 */
package com.allevio.x80interfaceandroid;

import com.rigado.rigablue.RigLeBaseDevice;

public interface BLEX80ConnectCompleteObserver {

    void        identificationDidComplete(RigLeBaseDevice device);
    void        identificationFailed(RigLeBaseDevice device);
}

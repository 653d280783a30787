package com.allevio.x80interfaceandroid;

/**
 * One registration in BLEX80Com: packets of this type go to this observer.
 */
public class PacketObserverClass {
    public int type;
    public X80BLEComObserver observer;
}

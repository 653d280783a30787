// Stand-in for the Bluetooth LE library com.rigado.rigablue, which no registry serves: debug
// logging, handed on to android.util.Log.
package com.rigado.rigablue;

import android.util.Log;

public class RigLog {
    private static final String TAG = "rigablue";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}

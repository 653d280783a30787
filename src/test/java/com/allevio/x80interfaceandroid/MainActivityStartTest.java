/*
 * Opens MainActivity with Robolectric and checks that its device table is a DeviceTable and is on
 * screen.
 */
package com.allevio.x80interfaceandroid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsWithItsDeviceTableOnScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.findViewById(R.id.deviceTable) instanceof DeviceTable);
        assertTrue(main.findViewById(R.id.deviceTable).isShown());
    }
}

/*
 * Checks that the boot receiver starts TVService after a boot or an app update, and starts nothing
 * for other broadcasts.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootAndUpdateStartTheSinkService() {
        Application app = Host.app();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // The broadcast is delivered through the main looper, so the looper must be idled
            // before the started service can be read. The action is the failure message, so a
            // failure names the broadcast that failed.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, TVService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}

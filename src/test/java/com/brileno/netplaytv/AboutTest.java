/*
 * Checks that AboutActivity shows the VMM's version reply. A fake VMM is set to answer QSTATVER
 * with a version line, and the test waits until the vmmversion text contains it before comparing
 * the whole label.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsTheVersionLineOfTheVmm() throws Exception {
        // try-with-resources closes the fake VMM even when the assertion fails.
        try (FakeVmm vmm = new FakeVmm().reply("QSTATVER", "VMmain 5.2.1")) {
            Host.pointAtVmm();
            TextView version = Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.vmmversion);
            assertEquals("Virtual Matrix version: VMmain 5.2.1",
                    Host.waitFor(() -> version.getText().toString().contains("VMmain") ? version.getText().toString() : null));
        }
    }
}

/*
 * Checks that Accept on a fresh install records the signed EULA and moves on to the Video screen,
 * asking it to show hints.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    @Test
    public void acceptStoresTheSignatureAndOpensTheVideoScreenWithHints() {
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        // Robolectric starts each test with empty preferences, so nothing is signed yet.
        assertFalse(EulaActivity.isEulaSigned(eula));

        eula.findViewById(R.id.sign).performClick();

        assertTrue(EulaActivity.isEulaSigned(eula));
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false here, so true shows the screen set it explicitly.
        assertTrue(next.getBooleanExtra("showhints", false));
    }
}

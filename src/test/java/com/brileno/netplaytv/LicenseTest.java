/*
 * Checks the licence checker's refusal codes, their text, and the signed answer to a challenge.
 * Each check call writes a signature and a validity window in seconds to preferences, then runs
 * the checker afresh.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    private int check(String sig, long start, long stop) {
        prefs.edit().putString("AuthSig", sig).putLong("AuthStart", start).putLong("AuthStop", stop).commit();
        return LicenseChecker.checkLicense(Host.app());
    }

    @Test
    public void everyRecordIsRefusedWithItsCode() {
        long now = System.currentTimeMillis() / 1000;
        // With no record stored yet, the result is 0.
        assertEquals(0, LicenseChecker.checkLicense(Host.app()));
        // A window that starts later or has already ended gives -2, whatever the signature.
        assertEquals(-2, check("c2ln", now + 100, now + 200));
        assertEquals(-2, check("c2ln", now - 200, now - 100));
        // Inside the window, every signature here, well-formed or not, is refused with -3, and the
        // sink's flag stays unset.
        for (String sig : List.of("c2ln", "AAAAAAAAAAAAAAAAAAAAAA==", "x", "MEUCIQD/////"))
            assertEquals(sig, -3, check(sig, now - 100, now + 100));
        assertFalse(vrxsink.was_licensed);
        // The code goes to the sink's watchdog.
        assertEquals(-3, (int) ReflectionHelpers.getStaticField(vrxsink.class, "lic_status"));
    }

    @Test
    public void eachCodeHasItsOwnLine() {
        Set<String> lines = new HashSet<>();
        // Codes 1 down to -3 must each map to a different line, and no line may show the number
        // itself.
        for (int code = 1; code >= -3; code--)
            lines.add(LicenseChecker.describeCode(code));
        assertEquals(5, lines.size());
        for (String line : lines)
            assertFalse(line, line.matches(".*\\d.*"));
    }

    @Test
    public void signRequestAnswersTheChallengeWithTheStoredSignature() {
        check("sig", 0, 0);
        // The challenge's four bytes come first, high byte first, followed by the stored
        // signature's bytes.
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xf4, 's', 'i', 'g'}, LicenseChecker.signRequest(0x010203f4));
    }
}

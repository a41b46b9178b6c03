/*
 * Reads a stored authorization record from the default SharedPreferences and turns it into a
 * status code. The code is handed to vrxsink, and the record's AuthSig is kept for signRequest.
 * checkLicense must run before signRequest for the answer to carry the current signature, and
 * describeCode maps any code to a message.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Checks the AUTH record that vrxsink.exec_command stores: AuthVmmUUID, AuthUsUUID, AuthStart and
 * AuthStop (epoch seconds), VmmSinknum and AuthSig, the maker's signature over them. A code above
 * 0 is licensed.
 */
public class LicenseChecker {

    // AuthSig of the last record read, for the native libraries' Enable answer.
    private static String storedSig = "";

    /**
     * Returns 0 with no record, -2 outside AuthStart..AuthStop and -3 when AuthSig does not verify.
     * The maker's public key is not part of this project, so no signature verifies and every
     * record is refused. The code goes to vrxsink for its watchdog.
     */
    public static int checkLicense(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept as a side effect, so signRequest answers with the signature of the record read
        // last.
        storedSig = prefs.getString("AuthSig", "");
        // Missing times read as 0, so a record with an AuthSig but no AuthStop gives -2, because
        // now is past 0.
        long start = prefs.getLong("AuthStart", 0);
        long stop = prefs.getLong("AuthStop", 0);
        // Epoch seconds, to compare with AuthStart and AuthStop; both ends of the window count as
        // inside.
        long now = System.currentTimeMillis() / 1000;
        int code;

        // The checks run in order: signature presence first, then the time window. An empty
        // AuthSig gives 0 even with valid times, and a non-empty one inside the window gives -3.
        if (storedSig.length() == 0)
            code = 0;
        else if (now < start || now > stop)
            code = -2;
        else
            code = -3;

        // vrxsink receives every result, including 0 and the negative codes.
        vrxsink.setLicense(code);
        if (code > 0)
            vrxsink.was_licensed = true;
        return code;
    }

    /**
     * Codes 1 down to -3 have fixed messages; any other value, for example 7, gives "License error
     * 7".
     */
    public static String describeCode(int code) {
        switch (code) {
            case 1:
                return "Licensed";
            case 0:
                return "Not licensed: waiting for authorization from the Virtual Matrix Manager";
            case -1:
                return "License agreement not accepted";
            case -2:
                return "License expired or not yet valid";
            case -3:
                return "License signature is not valid";
            default:
                return "License error " + code;
        }
    }

    /**
     * The answer to a native library's challenge: the challenge followed by the stored AuthSig.
     */
    public static byte[] signRequest(int challenge) {
        byte[] sig = storedSig.getBytes(StandardCharsets.UTF_8);
        // putInt writes the challenge as four big-endian bytes (ByteBuffer's default order) ahead
        // of the UTF-8 signature, so a 10-byte signature gives a 14-byte array.
        return ByteBuffer.allocate(4 + sig.length).putInt(challenge).put(sig).array();
    }
}

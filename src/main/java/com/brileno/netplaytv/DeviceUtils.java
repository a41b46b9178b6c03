/*
 * Static device helpers that hex-encode bytes, find an interface's IPv4 address, derive a device
 * identifier, read a system property through getprop, read a file as hex and sum the digits in a
 * string. getDeviceGuid picks its identifier in a fixed order: a device-tree file read through
 * readFileAsHex, which encodes with toHexString; on API 30 and later, a random id kept in
 * preferences; otherwise an interface's hardware address. The last two branches share the "GUID"
 * key in the "STGUID" preferences file. Most methods log or swallow failures and return "", but
 * readFileAsHex throws IOException to its caller.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {

    private static String GETPROP_PATH = "/system/bin/getprop";
    private static String LOG_TAG = "Utils";

    /**
     * Each byte becomes exactly two uppercase hex characters, so a 3-byte array gives 6 characters
     * and an empty array gives "".
     */
    public static String toHexString(byte buffer[]) {
        // buffer ex. byte[] { (byte) 0x12, (byte) 0xa8, ...}
        //    prints hex string ex. "12A8..."
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // The mask undoes sign extension: (byte) 0xa8 is -88 as an int, and -88 & 0xff is 168,
            // which prints as "A8".
            int top = buffer[i] & 0xff;
            // Values below 16 print as one digit, so the zero keeps the width fixed; 0x05 gives
            // "05", not "5".
            if ( top<16 )
                sb.append("0");
            sb.append(Integer.toHexString(top).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Returns the first address whose text has no colon. Any exception, such as getByName
     * returning null for an unknown name, gives "".
     */
    public static String getIpAddress(String interfaceName) {
        try {
            List<InetAddress> addrs = Collections.list(NetworkInterface.getByName(interfaceName).getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.toString().contains(":")) { //skip IPv6 addresses
                    return addr.getHostAddress();
                }
            }
        } catch (Exception ex) { //eat exceptions
        }
        // Also reached when the interface has no addresses or only IPv6 ones.
        return "";
    }

    public static String getDeviceGuid(String interfaceName, Context parent) {
        // returns the ethernet mac read from the device tree,
        //    a stored random id on API 30 and later,
        //    or else the mac of the given interface (any interface if null)

        try {
            String retval = "";
            // The device-tree branch wins over the API check and returns without touching
            // preferences; an IOException from readFileAsHex falls to the outer catch and yields
            // "".
            if (EulaActivity.isVrx042() == true) {
                retval = readFileAsHex("/proc/device-tree/ethernet@fe010000/local-mac-address");
                // toHexString gives uppercase, so this branch returns lowercase hex.
                retval = retval.toLowerCase().trim();
                return retval;
            } else if (Build.VERSION.SDK_INT >= 30) {
                // generate internal ID
                try {
                    SharedPreferences prefs = parent.getSharedPreferences("STGUID",
                            Context.MODE_PRIVATE);
                    // An empty default marks the first run; any stored value under 2 characters is
                    // also treated as absent and replaced.
                    retval = prefs.getString("GUID", "");
                    if (retval.length() < 2) { //No guid stored, generate one
                        Log.d("Sig", "Generating new guid");
                        // A UUID string has 36 characters with hyphens after the 8th, 12th, 16th
                        // and 20th hex digits, so the last 16 are three hex digits, a hyphen and
                        // twelve hex digits.
                        retval = UUID.randomUUID().toString();
                        //Pull last 16 chars of the uuid
                        String trim = retval.substring(retval.length() - 16);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("GUID", trim.toLowerCase());
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                        retval = trim;
                    }
                } catch (Exception ex) {
                    // On failure retval keeps whatever it held, possibly "", and the code still
                    // logs and lowercases it.
                    Log.d("Sig", "Error generating guid!!");
                }
                Log.d("Sig", "Our GUID is: " + retval);
                retval = retval.toLowerCase();
            } else {
                // try mac
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface ni : interfaces) {
                    // With a null name the first interface in enumeration order is used; otherwise
                    // names are compared ignoring case.
                    if ((interfaceName != null) && (!ni.getName().equalsIgnoreCase(interfaceName))) {
                        continue;
                    }
                    byte[] mac = ni.getHardwareAddress();
                    // An interface without a hardware address, such as loopback, ends the search
                    // with "" instead of trying the next one.
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // %02X prints each byte as two uppercase hex digits, negative bytes
                        // included, so a 6-byte address gives 12 characters.
                        sb.append(String.format("%02X", mac[i]));
                    }
                    retval = sb.toString();
                    // The stored copy is lowercase while the returned value stays uppercase.
                    if (retval.length() > 2) {
                        //Store mac as GUID
                        SharedPreferences prefs = parent.getSharedPreferences("STGUID",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("GUID", retval.toLowerCase());
                        editor.apply();
                    }
                    // Only the first selected interface is used; if none match, retval stays "".
                    break;
                }
            }
            return retval;
        } catch (Exception ex) {
            Log.d("Maco: ", "Failed " + ex.toString());
            // eat exceptions
        }
        return "";
    }

    /**
     * Runs getprop with the key as its own argument and returns only the first line of output; no
     * output gives "" and any exception is logged and gives "".
     */
    public static String getSystemProperty(String key)
    {
        BufferedReader reader = null;
        java.lang.Process p = null;
        try {
            // Merging stderr into stdout lets one reader drain both, so an error message from
            // getprop can come back as the line.
            p = new ProcessBuilder().command(GETPROP_PATH, key).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line=reader.readLine();
            if (line == null) {
                line = "";
            }
            Log.i(LOG_TAG, "read System Property: " + key + "=" + line);
            return line;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to read System Property " + key, e);
        } finally {
            // Closing the reader and destroying the process happen on success and failure alike,
            // so no child process is left running.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return "";
    }

    /**
     * The whole file is read into memory before encoding, so a 6-byte file yields a 12-character
     * string; a missing file throws before the try and needs no close.
     */
    public static String readFileAsHex(String filename) throws java.io.IOException
    {
        // read file
        //  convert to hex string

        BufferedInputStream f = new BufferedInputStream(new FileInputStream(filename), 1024);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int count=0;
            int total=0;
            // read returns -1 only at end of stream and may fill less than the buffer, so only
            // count bytes are copied each pass.
            while ((count = f.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
            }
            Log.d("Mac:", "Read " + total);
            return toHexString(out.toByteArray());
        } finally {
            // A close error is only logged, so it neither replaces the returned string nor hides
            // an exception from the read.
            try { f.close(); } catch (Exception ex) {
                Log.d("Mac: ", "Read fail " + ex.toString());
            }
        }
    }

    /**
     * Adds the values of digit characters and skips everything else: "a1-2 3" gives 6, and an
     * empty string gives 0.
     */
    public static int sumDigits(String number) {
        int s = 0;
        for(int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i)))
                s += Character.getNumericValue((number.charAt(i)));
        }
        return s;
    }
}

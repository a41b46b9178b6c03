/*
 * Stores preview settings for an HDMI receiver as string key/value pairs, and reads or writes them
 * as typed values. unflatten fills the map from a "key=value;key=value" string. The getters parse
 * the stored strings on each call. The setters build the same text forms that the getters parse
 * back.
 */
package com.tordalia.hardware;

import android.text.TextUtils;
import android.util.Log;

import com.tordalia.hardware.RtkHDMIRxManager.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HDMIRxParameters {

    /**
     * Every value is kept as text, so a malformed entry only fails when a typed getter parses it.
     */
    private HashMap<String, String> params;

    public HDMIRxParameters() {
        params = new HashMap<String, String>(64);
    }

    /**
     * Turns "24,30,60" into [24, 30, 60]. Returns null for null input or when no entries result,
     * and a non-numeric entry throws NumberFormatException.
     */
    private ArrayList<Integer> parseIntList(String str) {
        if (str == null)
            return null;

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
                ',');
        splitter.setString(str);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String s : splitter) {
            list.add(Integer.parseInt(s));
        }
        if (list.size() == 0) {
            list = null;
        }
        return list;
    }

    /**
     * Entries that parseSize rejects are logged and dropped rather than failing, so
     * "1920x1080,bad" yields one size. Returns null when none are left.
     */
    private ArrayList<Size> parseSizeList(String str) {
        if (str == null)
            return null;

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
                ',');
        splitter.setString(str);
        ArrayList<Size> list = new ArrayList<Size>();
        for (String s : splitter) {
            Size size = parseSize(s);
            if (size != null)
                list.add(size);
        }
        if (list.size() == 0) {
            list = null;
        }
        return list;
    }

    /**
     * Splits at the first 'x', so "1280x720" gives width 1280 and height 720. A string with no 'x'
     * returns null, and non-numeric halves throw NumberFormatException.
     */
    private Size parseSize(String str) {

        if (str == null)
            return null;

        int pos = str.indexOf('x');
        if (pos != -1) {
            String width = str.substring(0, pos);
            String height = str.substring(pos + 1);
            return new Size(Integer.parseInt(width), Integer.parseInt(height));
        }
        Log.e("HDMIRxParameters", "Invalid size parameter string=" + str);
        return null;
    }

    public String get(String key) {
        return params.get(key);
    }

    /**
     * A missing key passes null to Integer.parseInt, which throws NumberFormatException instead of
     * returning a default.
     */
    public int getInt(String key) {
        return Integer.parseInt(params.get(key));
    }

    public int getPreviewFrameRate() {
        return getInt("preview-frame-rate");
    }

    public Size getPreviewSize() {
        return parseSize(get("preview-size"));
    }

    public List<Integer> getSupportedPreviewFrameRates() {
        return parseIntList(get("preview-frame-rate-values"));
    }

    public List<Size> getSupportedPreviewSizes() {
        return parseSizeList(get("preview-size-values"));
    }

    public void setInt(String key, int value) {
        params.put(key, Integer.toString(value));
    }

    /**
     * Refuses '=', ';' and NUL because unflatten splits on them. A refused pair is only logged,
     * and any earlier value stays in place.
     */
    public void set(String key, String value) {
        if (key.indexOf('=') != -1 || key.indexOf(';') != -1
                || key.indexOf('\0') != -1) {
            Log.e("HDMIRxParameters", "Key \"" + key
                    + "\" contains invalid character (= or ; or \\0)");
            return;
        }
        if (value.indexOf('=') != -1 || value.indexOf(';') != -1
                || value.indexOf('\0') != -1) {
            Log.e("HDMIRxParameters", "Value \"" + value
                    + "\" contains invalid character (= or ; or \\0)");
            return;
        }
        params.put(key, value);
    }

    public void setPreviewFrameRate(int value) {
        setInt("preview-frame-rate", value);
    }

    public void setPreviewSize(int width, int height) {
        // Produces the form parseSize reads back: 1280, 720 becomes "1280x720".
        String str = Integer.toString(width) + "x" + Integer.toString(height);
        set("preview-size", str);
    }

    /**
     * Clears everything first. "a=1;b=x=y" stores a→1 and b→x=y, because only the first '='
     * splits. Entries without '=' are skipped, and set's character checks are not applied.
     */
    public void unflatten(String flattened) {
        params.clear();
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
                ';');
        splitter.setString(flattened);
        for (String kv : splitter) {
            int pos = kv.indexOf('=');
            if (pos == -1)
                continue;
            String k = kv.substring(0, pos);
            String v = kv.substring(pos + 1);
            params.put(k, v);
        }
    }
}

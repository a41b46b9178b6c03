/*
 * Reads and writes typed values in the app's default SharedPreferences. The getters return fixed
 * defaults for absent keys (false, 0 or ""), except getLong, which takes one from the caller.
 * Lists are stored as a single string: each element's text is joined with a delimiter, then split
 * and parsed back on read, so a key must be written and read as the same element type. Every put
 * method rejects a null key before writing and saves with apply.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Saves and retrieves settings in the default SharedPreferences
 * 
 */
public class SourceConfig {
    
    // has methods to get and put key values per type
    // list values are stored as a single string joined with a delimiter
        
    private SharedPreferences prefs;
    
    public SourceConfig(Context context) {

        // All instances built from the same app context read and write the same preferences file.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public void checkKey(String key) {

        // Throws NullPointerException for a null key; every put method calls it, the getters do
        // not.
        Objects.requireNonNull(key);
    }
    
    public void checkValue(String value) {

        // Only putString checks its value this way.
        Objects.requireNonNull(value);
    }
    
    public boolean getBoolean(String key) {

        return prefs.getBoolean(key, false);
    }
    
    public int getInt(String key) {
        
        return prefs.getInt(key, 0);
    }
    
    /**
     * Only the exact text "true" becomes true; anything else, including "TRUE", becomes false.
     */
    public ArrayList<Boolean> getBooleanList(String key) {
        
        final ArrayList<String> rows;
        rows = getStringList(key);
        final ArrayList<Boolean> booleans = new ArrayList<>();
        for (String row : rows) {
            booleans.add(row.equals("true") ? true : false);
        }
        return booleans;
    }
    
    public ArrayList<Double> getDoubleList(String key) {

        // An absent key gives "", which splits to an empty array, so the result is an empty list;
        // a piece that is not a number throws NumberFormatException.
        final String [] row = TextUtils.split(prefs.getString(key, ""), "‚‗‚");
        final ArrayList<String> strings = new ArrayList<>(Arrays.asList(row));
        final ArrayList<Double> doubles = new ArrayList<>();
        for (String string : strings) {
            doubles.add(Double.parseDouble(string));
        }
        return doubles;
    }
    
    public ArrayList<Integer> getIntegerList(String key) {

        final String[] row = TextUtils.split(prefs.getString(key, ""), "‚‗‚");
        final ArrayList<String> strings = new ArrayList<>(Arrays.asList(row));
        final ArrayList<Integer> integers = new ArrayList<>();
        for (String string : strings) {
            integers.add(Integer.parseInt(string));
        }
        return integers;
    }
    
    public ArrayList<Long> getLongList(String key) {

        final String[] row = TextUtils.split(prefs.getString(key, ""), "‚‗‚");
        final ArrayList<String> strings = new ArrayList<>(Arrays.asList(row));
        final ArrayList<Long> longs = new ArrayList<>();
        for (String string : strings) {
            longs.add(Long.parseLong(string));
        }
        return longs;
    }
    
    public ArrayList<String> getStringList(String key) {
        // three-character sequence used as list delimiter

        final String separator = "‚‗‚";
        // A list holding one empty string is stored as "" and reads back as an empty list.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), separator)));
    }
    
    /**
     * Unlike the other getters, the fallback for an absent key comes from the caller.
     */
    public long getLong(String key, long defaultvalue) {

        return prefs.getLong(key, defaultvalue);
    }
    
    public String getString(String key) {

        return prefs.getString(key, "");
    }
    
    public void putInt(String key, int data) {
        
        checkKey(key);

        prefs.edit().putInt(key, data).apply();
    }
    
    public void putBooleanList(String key, ArrayList<Boolean> booleans) {

        checkKey(key);
        final ArrayList<String> rows = new ArrayList<>();
        for (Boolean bool : booleans) {
            // A null element throws NullPointerException when unboxed.
            rows.add(bool ? "true" : "false");
        }
        putStringList(key, rows);
    }
    
    public void putDoubleList(String key, ArrayList<Double> doubles) {
        
        checkKey(key);
        final Double[] rows = doubles.toArray(new Double[doubles.size()]);
        // Each element is stored through its toString, so [1.5, 2.0] is stored as "1.5", the
        // delimiter, then "2.0", which getDoubleList parses back.
        prefs.edit().putString(key, TextUtils.join("‚‗‚", rows)).apply();
    }
    
    public void putIntegerList(String key, ArrayList<Integer> integers) {
        
        checkKey(key);
        final Integer[] rows = integers.toArray(new Integer[integers.size()]);
        // The elements are plain decimal text, so getLongList can read this key too;
        // getIntegerList cannot read values outside the int range.
        prefs.edit().putString(key, TextUtils.join("‚‗‚", rows)).apply();
    }
    
    public void putLongList(String key, ArrayList<Long> longs) {
        
        checkKey(key);
        final Long[] rows = longs.toArray(new Long[longs.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", rows)).apply();
    }
    
     public void putStringList(String key, ArrayList<String> strings) {
        
        // putBooleanList reaches this method too, so its key is checked twice.
        checkKey(key); // key is not null
        final String[] rows = strings.toArray(new String[strings.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", rows)).apply();
    }
    
    public void putLong(String key, long data) {
        
        checkKey(key); // key is not null

        prefs.edit().putLong(key, data ).apply();
    }
    
    public void putString(String key, String data) {
        
        // key and data are not null
        checkKey(key);
        // With data non-null, a stored "" and an absent key both read back as "" from getString.
        checkValue(data);

        prefs.edit().putString(key, data).apply();
    }
}

/*
 * Runs a remote-control keypad: it draws a grid of icon buttons and turns button clicks or mapped
 * hardware keys into formatted IR command strings sent over a VmmConnection. The disabled and
 * irIndexes arrays share one 48-entry index space of IR codes, and the icons list follows the same
 * order, so code j has icon j and grid position irIndexes[j]. When no usable connection exists,
 * the command is saved in the command field and connect() opens a new connection in the
 * background. KeypadListener.onComplete then sends the saved command. Callers set the source and
 * call applyState before the keypad is useful, and hide or clearKeypad close the connection.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.util.ArrayList;

public class IrWindow {
    private Context context;
    private GridLayout grid;
    /**
     * Passed to every VmmConnection that connect() creates, so connection results come back into
     * this instance's client and command fields.
     */
    public KeypadListener listener;
    private ArrayList<Drawable> icons;
    private ArrayList<Button> buttons;
    /**
     * One flag per IR code index 0..47; a disabled code gets no button and is ignored by
     * handleKey.
     */
    private boolean[] disabled;
    /**
     * Maps each IR code index to a grid cell 0..47, or -1 when the code has no cell; two codes may
     * share a cell, and the higher index then wins.
     */
    private int[] irIndexes;
    private VmmConnection client;
    /**
     * Last formatted command, kept so that KeypadListener.onComplete can send it once a connection
     * opened on demand is ready.
     */
    private String command;
    /**
     * Device number written as the first three-digit field of each command; only the click path
     * checks that it fits in 0..999.
     */
    private int source;
    /**
     * When true, handleKey also sends the d-pad, select and back codes instead of leaving them to
     * the caller.
     */
    private boolean toggleMode;
    /**
     * Flipped by each media play/pause key so that those presses alternate between the play and
     * pause codes.
     */
    private boolean alternate;

    /**
     * 4x5 colour matrix that inverts RGB and keeps alpha: each channel becomes 255 minus itself,
     * so (200,100,50) turns into (55,155,205).
     */
    private static final float invertMatrix[] = {
        -1, 0, 0, 0, 255,
        0, -1, 0, 0, 255,
        0, 0, -1, 0, 255,
        0, 0, 0, 1, 0
    };

    /**
     * Loads one drawable per IR code in index order and gives each code its grid cell; the
     * four-entry groups below keep icons.add order and irIndexes numbering in step. The density
     * argument is not read.
     */
    public IrWindow(Context context, GridLayout grid, float density){
        this.grid = grid;
        this.context = context;
        disabled = new boolean[48];
        irIndexes = new int[48];

        // All codes start enabled until applyState or setDisabled changes them.
        for(int num = 0 ; num < 48 ; num++){
            disabled[num] = false;
        }

        //set up lists
        icons = new ArrayList<Drawable>(48);
        buttons = new ArrayList<Button>(48);

        command = "";
        toggleMode = false;
        alternate = false;

        listener = new KeypadListener();
        String packageName = context.getPackageName();

        //Icons indexes, -1 means no screen position
        Log.d("irwin","Adding icon 0 ");
        // Resolves each drawable by name at run time; the index in icons is the order of these add
        // calls, so reordering them changes which code a button sends.
        int imageid = context.getResources().getIdentifier("@drawable/ion", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ioff", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ipower", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iup", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        // Codes 0 and 1 have icons but the -1 keeps them off the grid; they can still be sent
        // through handleKey only if some key maps to them, and none does.
        irIndexes[0] = -1;
        irIndexes[1] = -1;
        irIndexes[2] = 0;
        irIndexes[3] = 10;

        Log.d("irwin","Adding icon 4 ");
        imageid = context.getResources().getIdentifier("@drawable/idown", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ileft", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iright", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iselect", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[4] = 26;
        irIndexes[5] = 17;
        irIndexes[6] = 19;
        irIndexes[7] = 18;

        Log.d("irwin","Adding icon 8 ");
        imageid = context.getResources().getIdentifier("@drawable/iguide", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/imenu", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/idvr", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/icancel", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[8] = 11;
        irIndexes[9] = 9;
        irIndexes[10] = 25;
        irIndexes[11] = 27;

        imageid = context.getResources().getIdentifier("@drawable/ichannelup", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ichanneldown", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iprevious", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iplay", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[12] = 8;
        irIndexes[13] = 16;
        irIndexes[14] = 24;
        irIndexes[15] = 33;

        imageid = context.getResources().getIdentifier("@drawable/ipause", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ifastforward", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/irewind", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/inext", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[16] = 34;
        irIndexes[17] = 43;
        irIndexes[18] = 41;
        irIndexes[19] = 35;

        imageid = context.getResources().getIdentifier("@drawable/iback", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/istop", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iyellow", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iblue", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[20] = 32;
        irIndexes[21] = 42;
        irIndexes[22] = 4;
        irIndexes[23] = 5;

        imageid = context.getResources().getIdentifier("@drawable/ired", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/igreen", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iinput", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i0", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[24] = 6;
        irIndexes[25] = 7;
        irIndexes[26] = 1;
        irIndexes[27] = 38;


        imageid = context.getResources().getIdentifier("@drawable/i1", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i2", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i3", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i4", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[28] = 13;
        irIndexes[29] = 14;
        irIndexes[30] = 15;
        irIndexes[31] = 21;

        imageid = context.getResources().getIdentifier("@drawable/i5", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i6", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i7", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/i8", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[32] = 22;
        irIndexes[33] = 23;
        irIndexes[34] = 29;
        irIndexes[35] = 30;

        imageid = context.getResources().getIdentifier("@drawable/i9", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/istar", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ipound", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        // Codes 39 to 46 repeat earlier icons and all have cell -1, so they never appear on
        // screen; keys A to H still map to them in mapKeyCode.
        imageid = context.getResources().getIdentifier("@drawable/ion", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[36] = 31;
        irIndexes[37] = 37;
        irIndexes[38] = 39;
        irIndexes[39] = -1;

        imageid = context.getResources().getIdentifier("@drawable/ion", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ioff", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ipower", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/iup", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[40] = -1;
        irIndexes[41] = -1;
        irIndexes[42] = -1;
        irIndexes[43] = -1;

        imageid = context.getResources().getIdentifier("@drawable/ion", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ioff", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/ipower", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        imageid = context.getResources().getIdentifier("@drawable/toggle", null, packageName);
        icons.add(ContextCompat.getDrawable(context,imageid));
        irIndexes[44] = -1;
        irIndexes[45] = -1;
        irIndexes[46] = -1;
        // Code 47 shares cell 1 with code 26; since the cell search keeps the highest match, the
        // toggle icon hides the input icon while 47 is enabled.
        irIndexes[47] = 1;

        // Every icon starts inverted; the focus listener later swaps this filter for a darken
        // filter and restores it on focus loss.
        for(int i = 0 ; i < icons.size() ; i++ ){
            icons.get(i).setColorFilter(new ColorMatrixColorFilter(invertMatrix));
        }
    }

    /**
     * Sends one code for the current source. For example, source 5 and index 7 give
     * "QSIRCODE005007 R=01\r". The string is stored in command before the connection check so the
     * open-on-demand path can send it later.
     */
    private void sendCode(int index){

        command = String.format("QSIRCODE%03d%03d R=01\r", source, index);
        if(client != null &&  client.isConnected() && !client.isClosing() ) {
            client.send(command);
        }
        else{
            Log.e("irwin","Opening connection");
            // The press that triggers the connect is not lost: onComplete sends the stored command
            // once the new connection reports success.
            connect();
        }
    }

    /**
     * Takes the buttons out of the grid and empties the list, so the next applyState starts from
     * an empty grid. It also drops the connection and leaves toggle mode.
     */
    public void clearKeypad(){
        if(grid != null){
            for(int i = 0 ; i < buttons.size() ; i++){
                grid.removeView(buttons.get(i));
            }
        }
        if(client != null)
            client.close();
        toggleMode = false;
        buttons.clear();
    }

    /**
     * Reads a whitespace-separated list where token i controls IR code i: "0" disables it, and any
     * other text enables it. Example: "1 0 1" enables codes 0 and 2, disables code 1 and enables
     * code 47. Codes past the last token keep their earlier flags, and tokens past 47 are dropped
     * by setDisabled. It then rebuilds all 48 grid cells.
     */
    public void applyState(String params){
        float scale = context.getResources().getDisplayMetrics().density;

        // A leading space yields an empty first token, which is not "0" and therefore enables code
        // 0.
        String[] parts = params.split("\\s+");
        boolean hasvalid = false;
        for(int i = 0; i < parts.length ; i++){
            if(parts[i].equalsIgnoreCase("0")) {
                setDisabled(i, true);
            }
            else {
                setDisabled(i, false);
                hasvalid = true;
            }
        }

        //Enable the toggle key when any param is set
        if(hasvalid) {
            // Enables the toggle code whenever at least one code is enabled, even if its own token
            // was "0".
            setDisabled(47,false);
        }

        if(grid != null) {
            // Removes the old buttons first, because each cell gets a fresh Button below and
            // adding them again would duplicate the grid.
            for (int i = 0; i < buttons.size(); i++) grid.removeView(buttons.get(i));
            buttons.clear();
            //generate the buttons
            for (int i = 0; i < 48; i++) {

                int toUse = -1;
                //get index for icon
                for (int j = 0; j < 48; j++) {
                    // No break, so the highest enabled code that maps to this cell is chosen; with
                    // codes 26 and 47 both enabled, cell 1 gets code 47.
                    if (irIndexes[j] == i && !disabled[j]) toUse = j;
                }
                //draw the icon if enabled
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int)(45.0f * scale), (int)(45.0f * scale));
                params1.setMargins((int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale));
                if (toUse >= 0) {
                    buttons.add(i, new Button(context));

                    buttons.get(i).setElevation(11.0f * context.getResources().getDisplayMetrics().density);
                    buttons.get(i).setLayoutParams(params1);
                    buttons.get(i).setBackground(icons.get(toUse));
                    buttons.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener(){
                        public void onFocusChange(View view, boolean b){
                            Button in = (Button) view;
                            for(int j=0; j< buttons.size();j++){
                                if(buttons.get(j) == in) {
                                    if (view.hasFocus()) {
                                        // BlendModeColorFilter exists only from Android Q, so
                                        // older releases use the PorterDuff DARKEN overload for
                                        // the same highlight.
                                        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            buttons.get(j).getBackground().setColorFilter(Color.argb(180, 255, 255, 255), PorterDuff.Mode.DARKEN);
                                        }
                                        else
                                        {
                                            buttons.get(j).getBackground().setColorFilter(new BlendModeColorFilter(Color.argb(180, 255, 255, 255),BlendMode.DARKEN));
                                        }
                                    } else {
                                        // Losing focus puts back the inverted look set in the
                                        // constructor, which the darken filter replaced.
                                        buttons.get(j).getBackground().setColorFilter(new ColorMatrixColorFilter(invertMatrix));
                                    }
                                }
                            }
                        }
                    });

                    // Works out which code to send from the clicked view rather than capturing
                    // toUse. It finds the button's cell j, then applies the same
                    // highest-enabled-code rule as the layout loop, so a later change to disabled
                    // is seen at click time.
                    buttons.get(i).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view){
                            Button in = (Button) view;
                            int toUse = -1;
                            for(int j=0; j< buttons.size();j++){
                                if(buttons.get(j) == in) {
                                    for(int k=0; k<48 ; k++) {
                                        if (irIndexes[k] == j && !disabled[k]) {
                                            toUse = k;
                                        }
                                    }
                                    Log.d("irwin","Selected ir " + j + " Index: " + toUse);
                                }
                            }
                            // After a full build buttons holds 48 entries, so this only rejects a
                            // code index beyond the list.
                            if(toUse >= buttons.size()){
                                Log.d("irwin","Selected IDX out of range " + toUse);
                                toUse = -1;
                            }

                            // Keeps the source within the three digits that %03d writes; for
                            // example, 1000 would make a longer command.
                            if(source < 0 || source > 999){
                                Log.d("irwin","Selected source out of range " + source);
                            }else {
                                // The toggle button only switches toggle mode on; turning it off
                                // happens through the period key in handleKey, or through hide or
                                // clearKeypad.
                                if(toUse == 47 ) {
                                    toggleMode = true;
                                }
                                else {
                                    // Same format and send-or-connect path as sendCode, duplicated
                                    // here with the source range check added.
                                    command = String.format("QSIRCODE%03d%03d R=01\r", source, toUse);
                                    if (client != null && client.isConnected() && !client.isClosing()) {
                                        client.send(command);
                                    } else {
                                        Log.e("irwin", "Opening connection");
                                        connect();
                                    }
                                }
                            }
                            // Fades the button out over 400 ms as press feedback, then snaps it
                            // back to fully opaque.
                            view.animate().setDuration(400).alpha(0.0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    view.setAlpha(1.0f);
                                }
                            });
                        }
                    });
                } else {
                    // Cells with no enabled code still get an invisible button with the same size.
                    // The GridLayout positions stay in place, and buttons index stays equal to the
                    // cell number.
                    buttons.add(i, new Button(context));
                    buttons.get(i).setVisibility(Button.INVISIBLE);
                    buttons.get(i).setLayoutParams(params1);
                }
               grid.addView(buttons.get(i));
            }//for
        }
    }

    /**
     * Returns true only when the key was consumed: the toggle key, or an enabled code that was
     * sent. Unmapped keys and skipped codes return false.
     */
    public boolean handleKey(int keycode){

        int mapped = mapKeyCode(keycode);
        // 48 is outside the code range and is returned only for the period key; each press flips
        // toggle mode.
        if(mapped == 48 ){
            toggleMode = !toggleMode;
            return true;
        }
       else if(mapped >= 0) {
            if(toggleMode) {
                if (!disabled[mapped]) {
                    sendCode(mapped);
                    return true;
                }
            }
            else{
                // Outside toggle mode, codes 3 to 7 (the d-pad directions and select) and 11 (back
                // keys) are not sent. handleKey returns false for them so the caller can handle
                // them as usual.
                if(mapped > 7 || mapped < 3){
                    if(mapped != 11){
                        if(!disabled[mapped]) {
                            sendCode(mapped);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void connect() {
        // Drops any connection that is live, in progress or shutting down before replacing it, so
        // only one client is used at a time.
        if (client != null && (client.isConnected() || client.isConnecting() || client.isClosing())) {
            client.close();
        }

        //Get our ip from the preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The target host is the "VmmIP" preference; an unresolvable value ends in the catch
        // below, with no client created.
        String host = sharedPrefs.getString("VmmIP", "");
        Log.d("irwin","Read IP " + host);
        try {
            Log.d("irwin","Connecting to "+ host);
            // getByName resolves the host synchronously on the calling thread before the
            // connection task starts.
            InetAddress address = InetAddress.getByName(host);
            String ipAddress = address.toString();
            int port = 9092;
            int timeout = 5000;
            // Port 9092 and timeout 5000 are fixed here; the listener ties the new connection's
            // callbacks back to this instance.
            client = new VmmConnection(ipAddress, port, timeout, listener);
            // start runs the connection on the shared AsyncTask thread pool, so connect() returns
            // before the link is up and sending waits for onComplete.
            client.start(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            // Lookup or start failures are only logged; client keeps whatever value it had, so the
            // next send tries connect() again.
            Log.d("irwin","Get ip failed");
        }

    }

    /**
     * Hiding also closes the connection and clears toggle mode, so a later show starts in normal
     * key handling and reconnects on the first send.
     */
    public void hide(){
        if(grid != null) grid.setVisibility(GridLayout.GONE);
        if(client != null) client.close();
        toggleMode = false;
    }

    public boolean isShowing(){
        return grid.getVisibility() == View.VISIBLE;
    }

    //Map the keycode of the key pressed to the keypad key, -1 if not mapped, 48 is toggle
    public int mapKeyCode(int keyCode) {
        // Result is an IR code index as used by disabled and irIndexes (for example DPAD_UP gives
        // 3, the up icon), -1 for keys with no code, or 48 for the toggle key.
        int keynum;

        switch (keyCode) {

            // Back, delete and escape all map to code 11, which handleKey skips unless toggle mode
            // is on.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ESCAPE:
                keynum = 11;
                break;

            case KeyEvent.KEYCODE_0:
                keynum = 27;
                break;
            case KeyEvent.KEYCODE_1:
                keynum = 28;
                break;
            case KeyEvent.KEYCODE_2:
                keynum = 29;
                break;
            case KeyEvent.KEYCODE_3:
                keynum = 30;
                break;
            case KeyEvent.KEYCODE_4:
                keynum = 31;
                break;
            case KeyEvent.KEYCODE_5:
                keynum = 32;
                break;
            case KeyEvent.KEYCODE_6:
                keynum = 33;
                break;
            case KeyEvent.KEYCODE_7:
                keynum = 34;
                break;
            case KeyEvent.KEYCODE_8:
                keynum = 35;
                break;
            case KeyEvent.KEYCODE_9:
                keynum = 36;
                break;
            case KeyEvent.KEYCODE_STAR:
                keynum = 37;
                break;
            case KeyEvent.KEYCODE_POUND:
                keynum = 38;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                keynum = 3;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keynum = 4;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keynum = 5;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keynum = 6;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                keynum = 7;
                break;

            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_TV_POWER:
            case KeyEvent.KEYCODE_STB_POWER:
            case KeyEvent.KEYCODE_AVR_POWER:
                keynum = 2;
                break;

            case KeyEvent.KEYCODE_TV_INPUT:
            case KeyEvent.KEYCODE_STB_INPUT:
            case KeyEvent.KEYCODE_AVR_INPUT:
                keynum = 26;
                break;

            // 48 is not a code index; handleKey treats it as the toggle mode switch.
            case KeyEvent.KEYCODE_PERIOD:
                keynum = 48;
                break;

            case KeyEvent.KEYCODE_MENU:
                keynum = 9;
                break;

            case KeyEvent.KEYCODE_BREAK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                keynum = 16;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                keynum = 15;
                break;

            //Alternate between play and pause on each press
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // State persists across presses: the first press gives play (15), the next pause
                // (16), and so on.
                alternate = !alternate;
                keynum = alternate ? 15 : 16;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                keynum = 21;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                keynum = 14;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                keynum = 17;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                keynum = 18;
                break;

            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                keynum = 19;
                break;

            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                keynum = 20;
                break;

            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                keynum = 12;
                break;

            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                keynum = 13;
                break;

            case KeyEvent.KEYCODE_GUIDE:
                keynum = 8;
                break;

            case KeyEvent.KEYCODE_DVR:
                keynum = 10;
                break;

            case KeyEvent.KEYCODE_PROG_RED:
                keynum = 24;
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                keynum = 25;
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                keynum = 22;
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                keynum = 23;
                break;

            case KeyEvent.KEYCODE_A:
                keynum = 39;
                break;
            case KeyEvent.KEYCODE_B:
                keynum = 40;
                break;
            case KeyEvent.KEYCODE_C:
                keynum = 41;
                break;
            case KeyEvent.KEYCODE_D:
                keynum = 42;
                break;
            case KeyEvent.KEYCODE_E:
                keynum = 43;
                break;
            case KeyEvent.KEYCODE_F:
                keynum = 44;
                break;
            case KeyEvent.KEYCODE_G:
                keynum = 45;
                break;
            case KeyEvent.KEYCODE_H:
                keynum = 46;
                break;
            case KeyEvent.KEYCODE_I:
                keynum = 47;
                break;

            default:
                // -1 makes handleKey return false so the key passes through unchanged.
                keynum = -1;
                break;
        }
        return keynum;
    }

    /**
     * No range check here; the click path checks 0..999 before formatting, while the sendCode path
     * formats whatever is set.
     */
    public void setSource(int source){
        this.source = source;
    }

    public void setDisabled(int index, boolean flag){
        // Indexes outside 0..47 are ignored, which is what lets applyState pass more than 48
        // tokens without error.
        if((index >= 0) && (index < 48)) disabled[index] = flag;
    }

    public void show(){
        if(grid != null) grid.setVisibility(GridLayout.VISIBLE);
    }

    /**
     * Callback given to each VmmConnection; it reads and uses the enclosing instance's client and
     * command fields.
     */
    public class KeypadListener implements TaskCallback {

        @Override
        public void onResult(String result) {
            Log.d("irwin","Vmm receive " + result);
        }

        @Override
        public void onComplete() {
            Log.d("irwin","Vmm connected");

            // Sends the command stored by the press that caused the connect, so the first key
            // press after a disconnect still reaches the device.
            if(client != null && command != null){
                client.send(command);
            }
        }

        @Override
        public void onError(Exception ex) {

            Log.d("irwin","Vmm disconnected");
            if (ex != null)  {
                Log.d("irwin","Connection Error, loading config page");
            }
        }
    }
}//class IrWindow

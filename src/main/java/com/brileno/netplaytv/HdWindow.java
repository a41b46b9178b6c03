/*
 * Builds a channel-control panel inside a GridLayout and turns the user's choices into text
 * commands sent to a host over a VmmConnection. The constructor loads four arrow icons and splits
 * the configured channel lists into a favorites list and an all-channels list. buildLayout must
 * run before anything is shown; it creates two spinners and four arrow buttons. Each selection or
 * click writes the command into pendingCommand. That command is sent at once if the connection is
 * open; otherwise connect() opens a new connection, and the onComplete callback sends
 * pendingCommand. hide() and clearViews() close the connection, and the next command reopens it.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Owns the views it adds to the supplied grid and the single connection it opens, and removes or
 * closes both in clearViews.
 */
public class HdWindow {

    private GridLayout grid;
    private Context context;

    private TextView favLabel = null;
    private TextView chanLabel = null;
    private Spinner favSpinner = null;
    private Spinner chanSpinner = null;
    /**
     * channelNums, favFlags and channelNames are parallel lists, read from config in the
     * constructor, where index i describes one channel.
     */
    private ArrayList<Integer> channelNums = new ArrayList<>(1000); // Loaded from config
    private ArrayList<Integer> favFlags = new ArrayList<>(1000);    // Loaded from config
    private ArrayList<String> channelNames = new ArrayList<>(1000); // Loaded from config
    /**
     * favChannels/favNames and chanNumbers/chanNames are parallel pairs indexed by spinner
     * position; index 0 in each is the "Set" prompt with channel 0.
     */
    private ArrayList<Integer> favChannels = new ArrayList<>(1000); // Favorites only
    private ArrayList<String> favNames = new ArrayList<>(1000);     // Favorites only
    private ArrayList<Integer> chanNumbers = new ArrayList<>(1000); // All channels
    private ArrayList<String> chanNames = new ArrayList<>(1000);    // All channels

    /**
     * Holds twelve buttons once buildLayout has run: indexes 0 to 3 are the arrow buttons and 4 to
     * 11 are invisible spacers.
     */
    private ArrayList<Button> buttons;
    /**
     * Icon index i is the background of button i, so this order fixes which arrow each button
     * shows.
     */
    private ArrayList<Drawable> icons;

    /*
     * Color matrix (4x5, row major) that inverts the RGB channels of the icons
     * and leaves alpha unchanged.
     */
    private static final float invertMatrix[] =
            {
                    -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                    0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                    0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * Created once and handed to every connection that connect() makes, so all of them report back
     * to this window.
     */
    public VmmCallbacks callbacks;
    /**
     * Replaced by each call to connect(); the previous instance is closed first if it is still
     * active.
     */
    private VmmConnection connection;

    // Local sink number
    private int sinkNum;

    /**
     * Set by every spinner pick or arrow click; onComplete sends whatever it holds once a fresh
     * connection completes.
     */
    private String pendingCommand;

    // Appended after the command terminator
    private String suffix;

    // Spinner events are ignored until this is set, shortly after the layout is built
    private Boolean ready;

    /*
     * Load the channel button icons and build the favorite and channel lists
     * for the spinners from the source config parameters.
     */
    public HdWindow(Context context, GridLayout grid, float scale) {
        this.grid = grid;
        this.context = context;
        icons = new ArrayList<>(4);
        buttons = new ArrayList<>(12);
        pendingCommand = "";
        suffix = "";
        // Kept false until buildLayout's delayed task runs, so no command is built before the
        // spinners exist.
        ready = false;

        callbacks = new VmmCallbacks();

        // Resolve the drawable resource ids by name and load the icons
        Log.d("hdhrwin", "Adding icon 0 ");
        // Loaded in the order up, down, up2, down2, which matches buttons 0 to 3 and therefore the
        // UPF, DNF, UP and DN commands in the click handler.
        icons.add(ContextCompat.getDrawable(context, context.getResources()
                .getIdentifier("@drawable/ichannelup", null, context.getPackageName())));
        icons.add(ContextCompat.getDrawable(context, context.getResources()
                .getIdentifier("@drawable/ichanneldown", null, context.getPackageName())));
        icons.add(ContextCompat.getDrawable(context, context.getResources()
                .getIdentifier("@drawable/ichannelup2", null, context.getPackageName())));
        icons.add(ContextCompat.getDrawable(context, context.getResources()
                .getIdentifier("@drawable/ichanneldown2", null, context.getPackageName())));
        // Every icon starts inverted; the focus listener replaces this filter while a button has
        // focus and restores it when focus leaves.
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).setColorFilter(new ColorMatrixColorFilter(invertMatrix));
        }
        // Get sink number from shared preferences
        sinkNum = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("VmmSinknum", -1);
        // Load preferences for channels...
        SourceConfig sourceConfig = new SourceConfig(this.context);
        // The three config lists are matched by index, so channelNums must have at least as many
        // entries as channelNames.
        channelNames = sourceConfig.getStringList("hdhrName");
        channelNums = sourceConfig.getIntegerList("hdhrNum");
        favFlags= sourceConfig.getIntegerList("hdhrFav");
        // Make two lists one contains all channels the other only favorites
        // Add one entry to each list for a prompt label "Set"
        favNames.add("Set");
        // Channel 0 in the prompt entry never passes the 1 to 998 check, so the prompt never sends
        // a command.
        favChannels.add(0);
        chanNames.add("Set");
        chanNumbers.add(0);
        // A channel with no flag entry counts as not a favorite. For example, names [A,B,C] with
        // flags [1,0] give favorites Set,A and all channels Set,A,B,C.
        for (int i = 0; i < channelNames.size(); i++) {
            if (i < favFlags.size()) {
                if (favFlags.get(i) > 0) {
                    favNames.add(channelNames.get(i));
                    favChannels.add(channelNums.get(i));
                }
            }
            // Add all channels to the main list
            chanNames.add(channelNames.get(i));
            chanNumbers.add(channelNums.get(i));
        }
    }

    /**
     * Closes the connection and forgets every view, so buildLayout must run again before the panel
     * is usable.
     */
    public void clearViews() {

        if(grid != null) {
            for (int i = 0; i < buttons.size(); i++)
                grid.removeView(buttons.get(i));
        }
        if(connection != null) connection.close();
        // The list is cleared even when grid is null, so no stale button references survive.
        buttons.clear();
        if(favLabel != null) {
            grid.removeView(favLabel);
            favLabel = null;
        }
        if(chanLabel != null){
            grid.removeView(chanLabel);
            chanLabel = null;
        }
        if(favSpinner != null) {
            grid.removeView(favSpinner);
            favSpinner = null;
        }
        if(chanSpinner != null) {
            grid.removeView(chanSpinner);
            chanSpinner = null;
        }
    }

    /**
     * Rebuilds every view from scratch, removing earlier labels, spinners and buttons first, so it
     * can be called more than once.
     */
    public void buildLayout() {

        /*
         * Views are added to the grid in row order: label, spinner, two channel
         * buttons and four invisible placeholder buttons per row.
         */
        float dp = context.getResources().getDisplayMetrics().density;
        // Setting a new adapter fires onItemSelected for position 0; clearing ready first makes
        // those calls no-ops.
        ready = false;
        if(grid != null) {
            for(int i = 0; i < buttons.size(); i++) grid.removeView(buttons.get(i));
            buttons.clear();
            if(favLabel != null) {
                grid.removeView(favLabel);
                favLabel = null;
            }
            if(chanLabel != null){
                grid.removeView(chanLabel);
                chanLabel = null;
            }
            favLabel = new TextView(context);
            chanLabel = new TextView(context);
            favLabel.setElevation(11*context.getResources().getDisplayMetrics().density);
            favLabel.setLayoutParams(new LinearLayout.LayoutParams((int)(75*dp), (int)(50*dp)));
            favLabel.setText("Fav");
            favLabel.setTextSize(20);
            favLabel.setTextColor(Color.WHITE);
            favLabel.setBackgroundColor(Color.BLACK);
            chanLabel.setElevation(11*context.getResources().getDisplayMetrics().density);
            chanLabel.setLayoutParams(new LinearLayout.LayoutParams((int)(75*dp), (int)(50*dp)));
            chanLabel.setText("Chan");
            chanLabel.setTextSize(20);
            chanLabel.setTextColor(Color.WHITE);
            chanLabel.setBackgroundColor(Color.BLACK);

            if(favSpinner!=null){
                grid.removeView(favSpinner);
                favSpinner = null;
            }
            if(chanSpinner != null){
                grid.removeView(chanSpinner);
                chanSpinner = null;
            }
            favSpinner = new Spinner(context);
            chanSpinner = new Spinner(context);
            favSpinner.setElevation(11*context.getResources().getDisplayMetrics().density);
            favSpinner.setLayoutParams(new LinearLayout.LayoutParams((int)(205*dp), (int)(50*dp)));
            chanSpinner.setElevation(11*context.getResources().getDisplayMetrics().density);
            chanSpinner.setLayoutParams(new LinearLayout.LayoutParams((int)(205*dp), (int)(50*dp)));
            favSpinner.setBackgroundColor(Color.WHITE);
            chanSpinner.setBackgroundColor(Color.WHITE);
            // The adapter is backed by favNames itself, so a spinner position indexes favChannels
            // directly.
            ArrayAdapter<String> spinAdapter1 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, favNames);
            favSpinner.setAdapter (spinAdapter1);
            favSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignore events during startup
                    if(ready && (position != 0)) {
                        int item = favChannels.get(position);
                        Log.d("hdhrwin", "Fav Selected position " + position + " channel " + item);
                        if(item > 0 && item < 999 && sinkNum >= 0 && sinkNum <= 999) {
                            // With sinkNum 5 and channel 42 this builds "SETCHAN005042\r" followed
                            // by the suffix. The 1..998 and 0..999 checks keep the channel and
                            // the sink to three digits, as the arrow buttons do.
                            pendingCommand = String.format("SETCHAN%03d%03d\r%s", sinkNum, item, suffix);
                            // A connection that is still connecting fails this check, so connect()
                            // closes it and starts another; the new one sends pendingCommand from
                            // onComplete.
                            if(connection!=null && connection.isConnected() && !connection.isClosing()) {
                                connection.send(pendingCommand);
                            }
                            else {
                                Log.e("hdhrwin", "Opening connection");
                                connect();
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ArrayAdapter<String> spinAdapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, chanNames);
            chanSpinner.setAdapter (spinAdapter2);
            chanSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignore during startup
                    if(ready && (position != 0)) {
                        // Same flow as the favorites spinner, but the position indexes the
                        // all-channels list.
                        int item = chanNumbers.get(position);
                        Log.d("hdhrwin", "Chan Selected position " + position + " channel " + item);
                        if(item > 0 && item < 999 && sinkNum >= 0 && sinkNum <= 999) {
                            pendingCommand = String.format("SETCHAN%03d%03d\r%s", sinkNum, item, suffix);
                            if(connection!=null && connection.isConnected() && !connection.isClosing()) {
                                connection.send(pendingCommand);
                            }
                            else {
                                Log.e("hdhrwin", "Opening connection");
                                connect();
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Every button is 45dp square with a 5dp margin on each side, so active buttons and
            // spacers take the same space in the grid.
            for(int i = 0; i < 12; i++){
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int)(45*dp), (int)(45*dp));
                int mrgn = (int)(5 * dp);
                layoutParams.setMargins(mrgn, mrgn, mrgn, mrgn);
                // Only the first four buttons get an icon, a focus listener and a click listener.
                if(i < 4) {
                    buttons.add(i, new Button (context));
                    buttons.get(i).setElevation(11*context.getResources().getDisplayMetrics().density);
                    buttons.get(i).setLayoutParams(layoutParams);
                    buttons.get(i).setBackground(icons.get(i));
                    buttons.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // The button is found by identity in the list. When focused, it is
                            // darkened with translucent white before Android Q or blended with
                            // SOFT_LIGHT white from Q on. When unfocused, it gets the inverting
                            // filter again.
                            Button b = (Button)v;
                            for(int j = 0; j < buttons.size(); j++){
                                if(buttons.get(j) == b) {
                                    if(v.hasFocus()) {
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            buttons.get(j).getBackground().setColorFilter(Color.argb(180, 255, 255, 255),
                                                    PorterDuff.Mode.DARKEN);
                                        }
                                        else {
                                            buttons.get(j).getBackground().setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SOFT_LIGHT));
                                        }
                                    }
                                    else
                                        buttons.get(j).getBackground().setColorFilter(new ColorMatrixColorFilter(invertMatrix));
                                }
                            }
                        }
                    });

                    buttons.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set index to a valid value or to -1 which is an unknown index
                            int idx = -1;
                            int btn_idx = -1;
                            Button b = (Button)v;
                            for(int i = 0; i < buttons.size(); i++){
                                if(buttons.get(i) == b) {
                                    Log.d("hdhrwin", "Selected ir " + i + " Index: " + i);
                                    btn_idx = i;
                                }
                            }
                            if(btn_idx >= buttons.size()) {
                                Log.d("hdhrwin", "Selected IDX out of range "+btn_idx);
                            }
                            else idx = btn_idx;
                            // With sinkNum 7, button 2 builds "SETCHAN007UP\r" followed by the
                            // suffix; button 0 would give "SETCHAN007UPF\r". The 0 to 999 check
                            // keeps the sink to three digits.
                            if(sinkNum >= 0 && sinkNum <= 999) {
                                if(idx == 0) pendingCommand = String.format("SETCHAN%03dUPF\r%s", sinkNum, suffix);
                                else if(idx == 1) pendingCommand = String.format("SETCHAN%03dDNF\r%s", sinkNum, suffix);
                                else if(idx == 2) pendingCommand = String.format("SETCHAN%03dUP\r%s", sinkNum, suffix);
                                else pendingCommand = String.format("SETCHAN%03dDN\r%s", sinkNum, suffix);
                                if(connection!=null && connection.isConnected() && !connection.isClosing()){
                                    connection.send(pendingCommand);
                                }
                                else {
                                    Log.e("hdhrwin", "Opening connection");
                                    connect();
                                }
                            }
                            else Log.d("hdhrwin", "Selected sink out of range " + sinkNum);
                            // Fades the button to transparent over 400 ms, then resets alpha to 1,
                            // as click feedback.
                            v.animate().setDuration(400).alpha(0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    v.setAlpha(1f);
                                }
                            });
                        }
                    });
                }
                else {
                    // INVISIBLE rather than GONE, so these spacers still take their place in the
                    // grid.
                    buttons.add(i, new Button (context));
                    buttons.get(i).setVisibility(View.INVISIBLE);
                    buttons.get(i).setLayoutParams(layoutParams);
                }
            }

            // The grid is filled in insertion order: label, spinner, two arrows and four spacers
            // for the favorites row, then the same for the channel row.
            grid.addView(favLabel);
            grid.addView(favSpinner);
            grid.addView(buttons.get(0));
            grid.addView(buttons.get(1));
            grid.addView(buttons.get(4));
            grid.addView(buttons.get(5));
            grid.addView(buttons.get(6));
            grid.addView(buttons.get(7));
            grid.addView(chanLabel);
            grid.addView(chanSpinner);
            grid.addView(buttons.get(2));
            grid.addView(buttons.get(3));
            grid.addView(buttons.get(8));
            grid.addView(buttons.get(9));
            grid.addView(buttons.get(10));
            grid.addView(buttons.get(11));
        }
        // Allow spinner events to resume after a delay long enough to ignore all of the startup events
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 1000);
    }

    /**
     * Closing here means the next command goes through connect() and is sent from onComplete.
     */
    public void hide() {
        if(grid != null)
            grid.setVisibility(View.GONE);
        if(connection != null) connection.close();
    }

    public void show() {
        if(grid != null)
            grid.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() { return grid.getVisibility() == View.VISIBLE; }

    /**
     * Applies only to commands built afterwards; pendingCommand keeps the suffix it was formatted
     * with.
     */
    public void setSuffix(String sfx) { suffix = sfx; }

    public void onSinkChanged(int newsink) {};

    /**
     * Reads the host from preferences on each call, so an address change takes effect on the next
     * connection.
     */
    public void connect() {
        // An open, connecting or closing connection is closed first, so at most one connection is kept.
        if (connection != null && (connection.isConnected() || connection.isConnecting() || connection.isClosing()))
            connection.close();

        String ip = PreferenceManager.getDefaultSharedPreferences(this.context).getString("VmmIP", "");
        Log.d("hdhrwin", "Read IP " + ip);
        try {
            Log.d("hdhrwin", "Connecting to " + ip );
            // Any lookup or start failure is caught and only logged; connection then still refers
            // to the instance closed above, if there was one.
            InetAddress inetAddress = InetAddress.getByName(ip);
            // Connects on port 9092 and reports results, completion and errors to the shared
            // callbacks.
            connection = new VmmConnection(inetAddress.toString(), 9092, 5000, callbacks);
            // Runs the connection task on AsyncTask's thread pool, so the network work stays off
            // the calling thread.
            connection.start(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("hdhrwin", "Get ip failed");
        }
    }

    /**
     * Receives events from every VmmConnection this window starts; replies are only logged and
     * errors never trigger a reconnect.
     */
    public class VmmCallbacks implements TaskCallback {

        @Override
        public void onResult(String result) {
            Log.d("hdhrwin", "Vmm receive " + result);
        }

        @Override
        public void onComplete() {
            Log.d("hdhrwin", "Vmm connected");
            // Sends the last command built, which is how a click made while disconnected is
            // delivered once the new connection completes.
            if(connection != null && pendingCommand != null) {
                connection.send(pendingCommand);
            }
        }

        @Override
        public void onError(final Exception e) {
            Log.d("hdhrwin", "Vmm disconnected");
            // A non-null exception only adds a log line; the window keeps its state, and the next
            // command calls connect() again.
            if(e != null) {
                Log.d("hdhrwin", "Connection Error, loading config page");
            }
        }
    }

}

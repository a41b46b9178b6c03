/*
 * Shows one button per enabled macro and sends the matching command to a Virtual Matrix Manager
 * through a VmmConnection on port 9092. populateMacroButtons reads the sink number and address
 * from default preferences and the macro names and masks from SourceConfig, then rebuilds the
 * grid. A click stores its command in currentCommand and either sends it on the open connection or
 * opens a new one; VmmListener.onComplete sends currentCommand once connected. The connection is
 * closed in onPause and onDestroy. A long touch, or left on the first button, opens the navigation
 * drawer.
 */
package com.brileno.netplaytv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.ArrayList;

public class MacroActivity extends  BaseDrawerActivity {
    private ArrayList<String> enabledMacroNames;
    private ArrayList<String> macroNames;
    private ArrayList<String> macroCommands;
    private ArrayList<Boolean> macroMask;
    private ArrayList<Button> macroButtons = null;
    private int sinkNumber;
    private String vmmIp;
    private VmmConnection vmmConnection;
    public VmmListener vmmListener;
    private GridLayout buttonGrid;
    public String currentCommand = null;


	/**
	 * Called again from onNewIntent: buttons from the previous build are removed from the grid
	 * first, then the lists are replaced.
	 */
	public void populateMacroButtons() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 and an empty address are the defaults before any sync, and they are used as-is in
		// commands and in the address lookup.
		sinkNumber = preferences.getInt("VmmSinknum", -1);
		vmmIp = preferences.getString("VmmIP", "");
		final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		// Sizes are dp converted to pixels, e.g. at density 2.0 each button is 350 by 120 px with
		// 10 px margins; one LayoutParams object is shared by every button.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams ((int)(175 * scale), (int)(60 * scale));

		int margins = (int)(5 * scale);
		llp.setMargins(margins, margins, margins, margins);

		buttonGrid = (GridLayout) findViewById( R.id.buttongrid);
		if ( buttonGrid != null && macroButtons != null) {
			for (int i = 0; i < macroButtons.size(); i++)
				buttonGrid.removeView(macroButtons.get(i));
		}

		SourceConfig pStore = new SourceConfig(getApplicationContext());


		macroNames = pStore.getStringList("macroName");
		macroMask = pStore.getBooleanList("macroMask");

		macroButtons = new ArrayList<Button>();
		enabledMacroNames = new ArrayList<String>();
		macroCommands = new ArrayList<String>();
		enabledMacroNames.clear();
		macroCommands.clear();
		macroButtons.clear();

		Button button;

		// Only indexes below 99 and below the stored name count are considered, and a true mask
		// entry hides that macro; macroMask is read by the same index, so it needs at least as
		// many entries as macroName.
		for (int i = 0; i < 99; i++) {

			if (i < macroNames.size()  && (!macroMask.get(i))) {
				enabledMacroNames.add(macroNames.get(i));
				// The index is zero-padded to two digits, then the sink number and a carriage
				// return follow, e.g. index 3 with sink 7 gives "MACRO03 7\r"; the button's tag
				// carries it to the click handler.
				String cmd = String.format("MACRO%02d %d\r", i, sinkNumber);
				macroCommands.add(cmd);

				button = new Button(this.getApplicationContext());
				button.setText(macroNames.get(i));
				button.setTag(cmd);
				button.setTextColor(Color.WHITE);

				// Longer labels get smaller text: over 20 characters size 10, 17 to 20 size 12, 12
				// to 16 size 14, otherwise 16.
				if(macroNames.get(i).length() > 20){
					button.setTextSize(10);
				} else if (macroNames.get(i).length() > 16) {
					button.setTextSize(12);
				} else if (macroNames.get(i).length() > 11) {
					button.setTextSize(14);
				} else {
					button.setTextSize(16);
				}

				button.setBackgroundResource(R.drawable.custom_button);
				button.setLayoutParams(llp);
				

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentCommand = (String) v.getTag();
						Log.d("Macro","Sending command "+currentCommand);
						// A connection still being set up counts as unusable, so connectToVmm
						// closes it and starts another; the command waits in currentCommand for
						// onComplete.
						if (vmmConnection == null || !vmmConnection.isConnected() || (vmmConnection.isConnecting()) )
							connectToVmm();
						else
							vmmConnection.send(currentCommand);
					}
				});

				macroButtons.add(button);
				buttonGrid.addView(button);
			}
		}

		if (enabledMacroNames.size() < 1) {
			Toast.makeText(getApplicationContext(), "You don't have any Macros configured on your Netplay Virtual Matrix Manager.  Please setup your Macros and then use the Sync tab to synchronize your settings.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		Log.d("Macro", "Touch Dispatch called "+action);

		// While the drawer is open, touches pass through unchanged so the drawer itself can be
		// used.
		if( drawerLayout.isDrawerOpen(Gravity.START) ) {
			return super.dispatchTouchEvent(ev);
		}

		switch( action ) {
		case MotionEvent.ACTION_UP:
			// Measured only on ACTION_UP, so a hold longer than 1000 ms opens the drawer on
			// release and consumes that up event.
			long eventDuration = ev.getEventTime() - ev.getDownTime();

			// a long press opens the navigation drawer
			if( eventDuration > 1000 ) {
				drawerLayout.openDrawer(Gravity.START);
				drawerList = (ListView) findViewById(R.id.left_drawer);
				drawerList.requestFocus();
				return true;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

    public void connectToVmm()
    {
    	// Any open or pending connection is closed before a new one replaces the field.
    	if (vmmConnection != null && (vmmConnection.isConnected() || vmmConnection.isConnecting())) {
			vmmConnection.close();
		}
    	Log.d("Macro","Read IP "+vmmIp);
		try {
			Log.d("Macro","Connecting to "+vmmIp);
			InetAddress addr = InetAddress.getByName(vmmIp);
			vmmConnection = new VmmConnection(addr.toString(), 9092, 5000, vmmListener);
			vmmConnection.start(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			Log.d("Macro","Get ip failed");
		}
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.macroactivity);
    	populateMacroButtons();
    	// The listener is created after the buttons but read only when a click calls connectToVmm,
    	// which cannot happen before onCreate returns.
    	vmmListener = new VmmListener();
    }
	@Override
	protected void onDestroy() {
		if (vmmConnection != null)
			vmmConnection.close();
		if( buttonGrid != null) {
			for (int i = 0; i < macroButtons.size(); i++)
				buttonGrid.removeView(macroButtons.get(i));
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the drawer open, a key press first pulls focus back to the drawer list and is
		// consumed; later presses get default handling.
		if( drawerLayout.isDrawerOpen(Gravity.START) ) {  
			drawerList = (ListView) findViewById(R.id.left_drawer);
			if( !drawerList.isFocused()) {
				drawerList.requestFocus();
				Log.d("Macro","Returning focus to drawerlist");
				return true;
			}
			else
				return super.onKeyDown(keyCode,event);
		} else
			switch( keyCode ) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// With no buttons, or focus on the first one, left opens the drawer on key down.
				if( macroButtons.size() < 1 || macroButtons.get(0).hasFocus() )
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						drawerLayout.openDrawer(Gravity.START);
						drawerList = (ListView) findViewById(R.id.left_drawer);
						drawerList.requestFocus();
						return true;
					}
				break;
			}
		return super.onKeyDown(keyCode,event);
	}
	@Override
	protected void onNewIntent(Intent intent)
	{	
		super.onNewIntent(intent);
		setIntent(intent);
		drawerLayout.closeDrawer(Gravity.START);
		populateMacroButtons();
	}

	@Override
    protected void onPause() {
    	if ( vmmConnection != null)
    		vmmConnection.close();
    	super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public class VmmListener implements TaskCallback {

		public VmmListener() {
		}

		@Override
		public void onError(Exception error) {
			Log.d("Macro","Vmm disconnected");
			if (error != null)
				Log.d("Macro","Connection Error, loading config page");
		}

		@Override
		public void onComplete() {
			Log.d("Macro","Vmm connected");
			// currentCommand keeps its value after sending, so a later successful connection sends
			// the same command again unless another button was clicked.
			if( vmmConnection != null && currentCommand != null)
				vmmConnection.send(currentCommand);
		}

		@Override
		public void onResult(String result) {
			Log.d("Macro","Vmm receive "+result);
		}
    }

}

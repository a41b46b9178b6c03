/*
 * Shows an about screen in a drawer-based activity and asks a Virtual Matrix host for its version.
 * connectVmm reads the "VmmIP" preference, resolves it and starts a VmmConnection on port 9092.
 * Once connected, the listener sends a version query. A reply containing "VMmain" is shown in the
 * vmmversion text view and the connection is then closed. Long touches and D-pad left open the
 * navigation drawer, and pausing or destroying the activity closes the connection.
 */
package com.brileno.netplaytv;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;

public class AboutActivity extends BaseDrawerActivity {

	public VmmListener vmmListener;
	private VmmConnection vmmConnection;

	public class VmmListener implements TaskCallback {
		@Override
		public void onResult(String result)
		{
			Log.d("About", "Vmm receive " + result);

			if (result.contains("VMmain")) {
				final String finalResult = result;

				// The text view is updated through runOnUiThread, because views may only be
				// changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						showVmmVersion("Virtual Matrix version: " + finalResult);
					}
				});

				// Only the first matching reply is used; later data is not awaited.
				vmmConnection.close();
			}
		}

		@Override
		public void onComplete()
		{
			Log.d("About", "Vmm connected");

			if (vmmConnection != null) {
				vmmConnection.send("QSTATVER\r");
			}
		}

		@Override
		public void onError(Exception e)
		{
			Log.d("About", "Vmm disconnected");

			if (e != null) {
				Log.d("About", "Connection Error, loading config page");
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		Log.d("About", "Touch Dispatch called " + action);
		// A long press opens the navigation drawer
		if (!drawerLayout.isDrawerOpen(Gravity.START) && action == MotionEvent.ACTION_UP && (ev.getEventTime() - ev.getDownTime()) > 1000) {
			drawerLayout.openDrawer(Gravity.START);
			drawerList = (ListView) findViewById(R.id.left_drawer);
			drawerList.requestFocus();

			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	public void connectVmm()
	{
		// A connecting or open connection is closed first, so at most one is active.
		if ((vmmConnection != null) && (vmmConnection.isConnecting() || vmmConnection.isConnected())) {
			vmmConnection.close();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ipAddress = prefs.getString("VmmIP", "");
		Log.d("About", "Read IP " + ipAddress);

        try {
            Log.d("About", "Connecting to " + ipAddress);
            InetAddress address = InetAddress.getByName(ipAddress);
            vmmConnection = new VmmConnection(address.toString(), 9092, 5000, vmmListener);
            vmmConnection.start(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            Log.d("About", "Get ip failed");
            return;
        }
	}

	public void showVmmVersion(String version)
	{
		Log.d("About", "Setting " + version);
		TextView textView = findViewById(R.id.vmmversion);

		textView.setText(version);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the drawer is open, a key pressed with focus elsewhere is consumed to move focus
		// back to the drawer list. While the drawer is closed, D-pad left opens it.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerList = (ListView) findViewById(R.id.left_drawer);

			if (!drawerList.isFocused()) {
				drawerList.requestFocus();

				Log.d("About", "Returning focus to drawerlist");

				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			drawerLayout.openDrawer(Gravity.START);
			drawerList = (ListView) findViewById(R.id.left_drawer);
			drawerList.requestFocus();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        vmmListener = new VmmListener();

        connectVmm();
    }

	@Override
	protected void onDestroy() {
		if (vmmConnection != null) {
            vmmConnection.close();
        }

        super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The connection is closed on pause and is not reopened on resume; it is only opened again
		// when the activity is created again.
		if (vmmConnection != null) {
            vmmConnection.close();
        }

		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

}

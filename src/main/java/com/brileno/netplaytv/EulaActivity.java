/*
 * Decides at launch whether to show the license terms or go straight to playback, based on the
 * hardware the app runs on. onCreate checks Build.MODEL, the Fire TV system feature and the text
 * of /proc/cpuinfo through the static probes. VRX040 and VRX042 boxes record acceptance
 * immediately, while other devices get the terms text and an enabled sign button. Accepting writes
 * a timestamp, a flag and a device-derived check value to default shared preferences and starts
 * VideoActivity. isEulaSigned reads the same keys later, so key names and the eth0 GUID source
 * must match in both places.
 */
package com.brileno.netplaytv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

public class EulaActivity extends Activity {

	//check whether HDCP is authenticated on VRX040/VRX042 devices
	public  static boolean isHdcpAuthenticated() {
    	String line = null;
    	StringBuffer outputBuffer = new StringBuffer();
    	
    	// The VRX040 test also reads /proc/cpuinfo; a missing or unreadable sysfs node leaves the
    	// buffer empty, so the result falls through to false instead of throwing.
    	if (isVrx040()) {
    		if( (new File("/sys/module/hdmitx20/parameters/hdmi_authenticated")).exists()) {
            	try {
            		BufferedReader bmRdr = new BufferedReader(new FileReader(new File("/sys/module/hdmitx20/parameters/hdmi_authenticated")));
            		while ((line = bmRdr.readLine()) != null) {
            			outputBuffer.append(line+"\n");
            		}
            		bmRdr.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	
            }
            // The node's text must begin with the character 1, e.g. "1\n" returns true and "0\n"
            // does not.
            if (outputBuffer.toString().startsWith("1")) {
                return true;
            }
    	}
    	else if (isVrx042()) {
    		if( (new File("/sys/class/misc/hdmi_hdcp1x/status")).exists()) {
            	try {
            		BufferedReader bmRdr = new BufferedReader(new FileReader(new File("/sys/class/misc/hdmi_hdcp1x/status")));
            		while ((line = bmRdr.readLine()) != null) {
            			outputBuffer.append(line+"\n");
            		}
            		bmRdr.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	
            }
            // Any occurrence of the word authenticated in the status text counts as a match.
            if (outputBuffer.toString().contains("authenticated")) {
                return true;
            }
    	}
        
        return false;
    }


    /**
     * Returns all of /proc/cpuinfo with every line newline-terminated, or an empty string if the
     * file is absent or reading fails; each probe calls it afresh, so the file is re-read every
     * time.
     */
    private static  String readCpuInfo() {
        String line = null;
        StringBuffer outputBuffer = new StringBuffer();

        if( (new File("/proc/cpuinfo")).exists()) {

                try {
                	BufferedReader bmRdr = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                	while ((line = bmRdr.readLine()) != null) {
                		outputBuffer.append(line+"\n");
                	}
                	bmRdr.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }


        }
        return outputBuffer.toString();
    }


    /**
     * Matches one of four model codes ignoring case, or the Fire TV system feature; onCreate
     * repeats this same test inline.
     */
    public static boolean isAmazonFireTv(Context c) {
    	String model = Build.MODEL;
    	if(model.equalsIgnoreCase("AFTT") || model.equalsIgnoreCase("AFTS") || model.equalsIgnoreCase("AFTB") || model.equalsIgnoreCase("AFTM") || c.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
    		return true;
    	}
    	return false;
    }

    public static  boolean isAmlogicAftDevice() {
    	String outString = readCpuInfo();
    	if(outString.contains("Hardware\t: Amlogic") && outString.contains("CPU part\t: 0xd03") && outString.contains("aarch64")) {
    		String model = Build.MODEL;
    		if (model.equals("AFTA") || model.equals("AFTN")) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * The eulaSigned flag alone is not enough: the kibitz value saved at signing must equal the
     * value derived now from the eth0 device GUID. Both defaults are 0, so a fresh install returns
     * false.
     */
    public static  boolean isEulaSigned(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		int signed = preferences.getInt("eulaSigned", 0);
		int kibitz = preferences.getInt("kibitz", 0);
		int eulaBit = DeviceUtils.sumDigits(DeviceUtils.getDeviceGuid("eth0", c));

		if( signed > 0 &&  kibitz == eulaBit)
		{
			return true;
		}
    	return false;
    }

    /**
     * Same cpuinfo checks as isAmlogicAftDevice, but the model must be exactly VRX040,
     * case-sensitive; isVrx042 ignores case and skips cpuinfo.
     */
    public static boolean isVrx040() {
    	String outString = readCpuInfo();
		if( outString.contains("Hardware\t: Amlogic") &&  outString.contains("CPU part\t: 0xd03") && outString.contains("aarch64")) {
			String model = Build.MODEL;
			if( model.equals("VRX040")) {
				return true;
			}
		}
		return false;
    }

    public static boolean isVrx042() {

		if( Build.MODEL.equalsIgnoreCase("vrx042")) {
			return true;
		}
		return false;
    }

    public static boolean isThorZ9x() {
    	String outString = readCpuInfo();
		if( outString.contains("Hardware\t: Thor") &&  outString.contains("CPU part\t: 0xd05")) {

			if (outString.contains("v7l")) {
				String model = Build.MODEL;
				if( model.equals("Z9X")) {
					return true;
				}
			}
		}
		return false;
    }

    /**
     * The sign button is enabled only here, so on the path that skips the terms it keeps its
     * layout state.
     */
    private void showDeviceInfo(String deviceName)
    {
    	TextView tv = (TextView)findViewById(R.id.compat);
        TextView tv2 = (TextView)findViewById(R.id.terms);
        Button button = (Button) findViewById(R.id.sign);

        tv2.setText(R.string.eula);
        tv.setText("Device is "+deviceName);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveEulaAndContinue(true);

			}
        });
        button.setEnabled(true);
    }

    /**
     * Writes the record isEulaSigned checks: current time in milliseconds, eulaSigned=1, the
     * GUID-derived kibitz value and the given flag. apply() commits asynchronously; VideoActivity
     * is then started with showhints set, and this activity is not finished.
     */
    private void saveEulaAndContinue(boolean isVrx040) {
        // record signature

    	Date today = new Date(System.currentTimeMillis());
		long time = today.getTime();
		int eulaBit = DeviceUtils.sumDigits(DeviceUtils.getDeviceGuid("eth0",this.getApplicationContext()));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("eulaDate", time);
		editor.putInt("eulaSigned", 1);
		editor.putInt("kibitz", eulaBit);
		editor.putBoolean("isVRX040", isVrx040);
		editor.apply();
    	Intent intent = new Intent(this.getApplicationContext(), VideoActivity.class);
		intent.putExtra("showhints", true);
		startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eulaactivity);


        TextView tv = (TextView)findViewById(R.id.compat);
        TextView tv2 = (TextView)findViewById(R.id.terms);
        Button button = (Button) findViewById(R.id.sign);

        SecureRandom random = new SecureRandom();
        tv2.setMovementMethod(new ScrollingMovementMethod());

        String model = Build.MODEL;
        // Fire TV is checked first, so it never reaches the VRX probes; those two models skip the
        // terms screen and go straight to saving and VideoActivity.
        if(model.equalsIgnoreCase("AFTT") || model.equalsIgnoreCase("AFTS") || model.equalsIgnoreCase("AFTB") || model.equalsIgnoreCase("AFTM") || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
    		showDeviceInfo("Fire TV");
    	}
        else if (isVrx040() || isVrx042()) {
        	saveEulaAndContinue(true);

        }  else if (isThorZ9x()) {
        	showDeviceInfo("Z9X");
        }
        else {
    		showDeviceInfo("NetPlay Compatible");
        }

    }

}

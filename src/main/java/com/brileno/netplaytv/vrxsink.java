/*
 * Connects a native sink library to the Android app and runs the text commands it receives. The
 * constructor loads the wrapper library, creates the native object, enables it with a signed
 * answer to its Init value, and sets a product string chosen from the device type. exec_command
 * matches a command by prefix and answers with an echo plus "\rOK\r"; many commands turn their
 * options into Intent extras that start a player activity or the overlay service. The instance
 * field video_running records which kind of target was last launched, and later stop, OSD and CEC
 * commands read it to reach the same class. The static connection and license fields, set through
 * setConnection and setLicense, decide what sendDog reports to the watchdog.
 */
package com.brileno.netplaytv;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class vrxsink {

    /**
     * Context given to the constructor; every resource lookup, preference read, activity start and
     * service start in this class goes through it.
     */
    private Context savedContext;

    private static int con_status;
    /**
     * Seconds, derived from System.nanoTime, of the last positive connection status; the
     * constructor seeds it and sendDog measures its timeout from it.
     */
    private static long con_laststatus;
    /**
     * Last value passed to setLicense; sendDog treats -3 as a failure once the seconds value
     * passes 360.
     */
    private static int lic_status;
    /**
     * While this is false, sendDog returns true even when the connection has gone quiet, though
     * the lic_status check still runs before it.
     */
    public static boolean was_licensed;
    /**
     * Mode code of the last launched player: 0 or less means nothing launched, below 3 routes to
     * VideoActivity, 4 to TiledActivity, 5 to APIPActivity, and 6 or more to OverlayService in the
     * launch and stop paths.
     */
    public int video_running = 0;
    /**
     * Set to true only when Enable returns a positive value in the constructor.
     */
    private boolean enableok;
    /**
     * True when EulaActivity reports either of the two device types checked in the constructor; it
     * gates the CEC shell commands and the device-specific version suffix.
     */
    private boolean isvrx;

    private static final String TAG = "vrxsink";
    /**
     * Value returned by NewObj, kept so GetHandle can expose the native object to other code.
     */
    private long nativeHandle;

    public long GetHandle() {
        return this.nativeHandle;
    }

    /**
     * Order matters here: the library must be loaded before NewObj and any other native call,
     * Enable must receive the signed Init value, and the product string is set only after
     * enabling.
     */
    public vrxsink(Context context) {
        savedContext = context;
        // getArchInfo returns the whole of /proc/cpuinfo, so this log line holds every processor
        // entry.
        Log.d(TAG,"Architecture: " + getArchInfo());
        hasNeon();
        // Every native method below resolves against this library, so calling any of them before
        // this line would throw UnsatisfiedLinkError.
        System.loadLibrary("vrxsink_wrapper");
        nativeHandle = NewObj();
        Log.d(TAG,"vrxsink object " + nativeHandle);
        // The int from Init goes through LicenseChecker.signRequest, and the byte array it returns
        // is handed to Enable; a result of zero or less leaves enableok false but does not stop
        // construction.
        int enable_res = Enable( LicenseChecker.signRequest(Init()));
        if  (enable_res <= 0) {
            Log.d(TAG,"vrxsink failed to enable");
        } else {
            Log.d(TAG,"vrxsink enabled");
            enableok = true;
        }

        // Exactly one product string is set: each of the two device types gets its own string and
        // also sets isvrx, and any other device gets the generic string.
        if (EulaActivity.isVrx040()) {
            Set_prod("VRX040");
            isvrx = true;
        } else if (EulaActivity.isVrx042()) {
            Set_prod("VRX042");
            isvrx = true;
        } else {
            Set_prod("NetPlayTV");
            isvrx = false;
        }
        LicenseChecker.checkLicense(context);
        // Seeds the connection time so that sendDog's 20-minute window counts from construction,
        // even before the first command arrives.
        con_laststatus = (System.nanoTime())/1000000000;
    }

    /**
     * Reads /proc/cpuinfo line by line and adds a newline back after each line; a missing file
     * gives an empty string, and an IOException returns whatever was read before it.
     */
    private static String getArchInfo() {
        StringBuffer sbuffer = new StringBuffer();
        File file = new File("/proc/cpuinfo");
        if (file.exists() == true) {
            try {
                BufferedReader bReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String line = "";
                while ((line = bReader.readLine()) != null) {
                    sbuffer.append(line + "\n");
                }
                bReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (sbuffer.toString());
    }

    private static boolean hasNeon() {
        // Lowercasing with Locale.ENGLISH keeps the match independent of the device locale, so for
        // example a Turkish dotless i cannot break the comparison.
        return (getArchInfo().toLowerCase(Locale.ENGLISH).contains("neon"));
    }

    /**
     * Reads the CEC physical address file in the same way as getArchInfo, with a newline after
     * each line; QCECSEL uses its first four characters as two byte pairs, so text "1234" becomes
     * "12 34".
     */
    private static String readPhyid() {
        StringBuffer sbuffer = new StringBuffer();
        File file = new File("/sys/class/cec/physical_addr");
        if (file.exists() == true) {
            try {
                BufferedReader bReader = new BufferedReader(new FileReader(new File("/sys/class/cec/physical_addr")));
                String line = "";
                while ((line = bReader.readLine()) != null) {
                    sbuffer.append(line + "\n");
                }
                bReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (sbuffer.toString());
    }

    /**
     * Called with 1 at the start of every exec_command, so any command keeps the watchdog alive; a
     * zero or negative status is recorded but leaves the timestamp unchanged.
     */
    public static void setConnection(int status) {
        con_status = status;
        if (status > 0) con_laststatus = (System.nanoTime())/1000000000;
    }

    public static void setLicense(int status) {
        lic_status = status;
    }

    /**
     * Splits a command line on spaces while honouring single and double quotes, which are removed
     * from the result; null or empty input gives an empty array. For example, -f "a b" -w '10 20
     * 30 40' gives -f, a b, -w, 10 20 30 40. An unterminated quote takes the rest of the line into
     * the last argument.
     */
    static public String[] translateCommandline(String toProcess) {
        if (toProcess == null || toProcess.length() == 0) {
            return new String[0];
        }
        final int normal = 0;
        final int inQuote = 1;
        final int inDoubleQuote = 2;
        int state = normal;
        // Passing true makes the quote and space characters come back as tokens of their own,
        // which the state machine needs to see.
        final StringTokenizer tok = new StringTokenizer(toProcess, "\"' ",true);
        final ArrayList<String> result = new ArrayList<String>();
        final StringBuilder current = new StringBuilder();
        // This flag lets an empty quoted pair such as '' produce an empty argument; it is cleared
        // on every token handled in the normal state, so it only affects the token right after a
        // closing quote.
        boolean lastTokenHasBeenQuoted = false;

        while (tok.hasMoreTokens()) {
            String nextTok = tok.nextToken();
            switch (state) {
                // Inside single quotes, spaces and double quotes are appended literally until the
                // matching single quote.
                case inQuote:
                    if ("'".equals(nextTok)) {
                        lastTokenHasBeenQuoted = true;
                        state = normal;
                    } else {
                        current.append(nextTok);
                    }
                    break;
                case inDoubleQuote:
                    if ("\"".equals(nextTok)) {
                        lastTokenHasBeenQuoted = true;
                        state = normal;
                    } else {
                        current.append(nextTok);
                    }
                    break;
                default:
                    if ("'".equals(nextTok)) {
                        state = inQuote;
                    } else if ("\"".equals(nextTok)) {
                        state = inDoubleQuote;
                    } else if (" ".equals(nextTok)) {
                        // Runs of spaces produce no empty arguments, because a space flushes only
                        // when text has built up or a quote has just closed.
                        if (lastTokenHasBeenQuoted || current.length() != 0) {
                            result.add(current.toString());
                            current.setLength(0);
                        }
                    } else {
                        current.append(nextTok);
                    }
                    // Example: for '' x, the closing quote sets the flag, the following space sees
                    // it and adds an empty argument, and then the flag is cleared here.
                    lastTokenHasBeenQuoted = false;
                    break;
            }
        }
        // Flushes the final argument, including an empty quoted one or one left open by a missing
        // closing quote.
        if (lastTokenHasBeenQuoted || current.length() != 0) {
            result.add(current.toString());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Deletes depth first, so each directory is emptied before its own delete is attempted;
     * File.delete does not remove a non-empty directory, and its result is ignored here.
     */
    public void DeleteRecursive(File fileOrDirectory) {
        Log.d(TAG, "Deleting " + fileOrDirectory.getAbsolutePath());
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Matches by startsWith in this order, so QSTOPVOSD must stay ahead of QSTOP, which would
     * otherwise catch it. Recognised commands answer with the command, "\rOK\r" and sometimes
     * data; unknown ones answer "NAK\r". VMMIP and AUTH answer with an empty string, because
     * retstr is never set for them.
     */
    public String exec_command(String command) {

        String retstr = "";

        // Upper bound for the stream slot number that QDELP may delete by itself.
        int max_sources = savedContext.getResources().getInteger(R.integer.max_sources);
        // Runs before the prefix checks, so even an unknown command refreshes the connection time
        // used by sendDog.
        setConnection(1);
        if (command.startsWith("QSTATVER")) {

            // ver_suffix can also set the LED on one device type as a side effect of this status
            // query.
            String propstr = ver_suffix();
            retstr = command + "\rOK\r";
            retstr += "NetPlayTV " + "4.3.0" + propstr + " " + vsmedia.getPlaying() + "\r";
        } else if (command.startsWith("QSTATPLAY")) {

            retstr = command + "\rOK\r";
            // The length test asks for more than QSTATPLAY plus one space; with a second word the
            // reply is 1 or 0 for that URL, and otherwise every URL from vsmedia is listed, each
            // ending in \r.
            if (command.length() > 10 && command.split(" ").length > 1) {
                if (vsmedia.isPlaying(command.split(" ")[1])) {
                    retstr += "1\r";
                } else {
                    retstr += "0\r";
                }
            } else {
                ArrayList<String> urls = vsmedia.getURLs();
                for (Iterator<String> it = urls.iterator(); it.hasNext(); ) {
                    retstr += it.next() + "\r";
                }
            }
        } else if (command.startsWith("QSDDPI")) {
            retstr = command + "\rOK\r";
            SendID();
        } else if (command.startsWith("QUPDATEFW")) {
            retstr = command + "\rOK\r";
            Enable_watchdog(0);
        } else if (command.startsWith("QDELP")) {

            int delnum = 0;
            retstr = command + "\rOK\r";
            // The slot number is the three characters after QDELP, so QDELP004 deletes
            // streamf_4.bin; a missing, non-numeric or out-of-range value leaves delnum at 0 and
            // deletes the whole vsmedia directory instead.
            if (command.length() > 7 && isInteger(command.substring(5, 8)))
                delnum = Integer.parseInt(command.substring(5, 8));

            if (delnum > 0 && delnum <= max_sources) {
                File file = new File(savedContext.getFilesDir() + "/vsmedia/streamf_" + delnum + ".bin");
                Log.d(TAG, "Deleting " + file.getAbsolutePath());
                file.delete();
            } else {
                File dir_media = new File(savedContext.getFilesDir() + "/vsmedia");
                DeleteRecursive(dir_media);
            }
        } else if (command.startsWith("QREADP")) {

            retstr = command + "\rOK\r";

        } else if (command.startsWith("QRESTART")) {

            retstr = command + "\rOK\r";

        } else if (command.startsWith("QLOWLAT")) {
            retstr = command + "\rOK\r";
            // Latency changes reach only VideoActivity, so in tiled, picture-in-picture or overlay
            // modes the command is acknowledged and does nothing.
            if (video_running >= 3) return retstr;
            Intent iv = new Intent(savedContext, VideoActivity.class);
            iv.putExtra("setlowlat", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);
            return retstr;

        } else if (command.startsWith("QHIGHLAT")) {
            retstr = command + "\rOK\r";
            if (video_running >= 3) return retstr;
            Intent iv = new Intent(savedContext, VideoActivity.class);
            iv.putExtra("sethighlat", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);
            return retstr;

        } else if (command.startsWith("QATPL")) {

            retstr = command + "\rOK\r";

        } else if (command.startsWith("QATSP")) {

            retstr = command + "\rOK\r";

        } else if (command.startsWith("QSTOPVOSD")) {
            retstr = command + "\rOK\r";
            // substring(4) leaves the rest of the keyword as the first argument, and no option
            // test matches it, so only the tokens after it count.
            String[] args = translateCommandline(command.substring(4));
            Intent iv = null;

            // In mode 5 no intent is sent: vsmedia.pipStop is raised, the mode is cleared, and the
            // reply is held for 500 ms.
            if (video_running == 5) {
                vsmedia.pipStop = true;
                video_running = 0;

                Log.d(TAG, "Delay for APIP stop");
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                }
                return retstr;
            }

            if (video_running < 3) {
                iv = new Intent(savedContext, VideoActivity.class);
            } else if (video_running < 5) {
                iv = new Intent(savedContext, TiledActivity.class);
            } else {
                iv = new Intent(savedContext, OverlayService.class);
            }
            iv.putExtra("stoppip", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TASK is added only for the overlay modes, which are at least 5 here.
            if (video_running >= 5) iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String prev = "";
            for (String a : args) {
                // The token after --win must be exactly four space-separated runs of word
                // characters, for example '10 20 60 80', which sets windowx1=10, windowy1=20,
                // windowx2=60, windowy2=80; a value with a dot does not match \w, so no window
                // extras are set.
                if (prev.startsWith("--win")) // Window
                {
                    Pattern pattern = Pattern.compile("(\\w+) (\\w+) (\\w+) (\\w+)");
                    Matcher matcher = pattern.matcher(a);
                    if (matcher.matches()) {
                        iv.putExtra("windowx1", Float.parseFloat(matcher.group(1)));
                        iv.putExtra("windowy1", Float.parseFloat(matcher.group(2)));
                        iv.putExtra("windowx2", Float.parseFloat(matcher.group(3)));
                        iv.putExtra("windowy2", Float.parseFloat(matcher.group(4)));
                    }
                }
                prev = new String(a);
            }

            // Mode 5 has already returned above, so only modes 6 and higher take the startService
            // path.
            if (video_running < 5) {
                savedContext.startActivity(iv);
            } else {
                savedContext.startService(iv);
            }
            return retstr;

        } else if (command.startsWith("QSTOP")) {
            // Modes 1 to 4 get a stopplayers intent, modes 5 and higher only raise
            // vsmedia.pipStop, and mode 0 or less returns early without changing the mode.
            retstr = command + "\rOK\r";
            Intent iv = null;

            if (video_running < 5) {
                if (video_running <= 0) return retstr;
                if (video_running < 3) {
                    iv = new Intent(savedContext, VideoActivity.class);
                } else if (video_running < 5) {
                    iv = new Intent(savedContext, TiledActivity.class);
                } else {
                    iv = new Intent(savedContext, OverlayService.class);
                }
                iv.putExtra("stopplayers", true);
                iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (video_running >= 5) iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (video_running < 5) savedContext.startActivity(iv);
                else savedContext.startService(iv);
            } else {
                vsmedia.pipStop = true;
            }
            video_running = 0;
            return retstr;

        } else if (command.startsWith("QVMPF") || command.startsWith("QVMPL")) {
            // Makes two passes over the same arguments: the first works out the player number and
            // the window mode, and the second copies option values into the extras of the chosen
            // target.
            retstr = command + "\rOK\r";
            String[] args = translateCommandline(command.substring(4));
            int player = 0;
            boolean win = false, layer = false, popup = false, android = false;
            String prev = "";
            String android_url = "";
            int winlayer_int = 0;

            // When several player flags such as -1 or -5 appear, the last one wins; -w and -s
            // toggle window mode, and an integer right after -l or --layer becomes winlayer_int.
            for (String r : args) {
                if (r.startsWith("-1")) player = 1;
                else if (r.startsWith("-2")) player = 2;
                else if (r.startsWith("-3")) player = 3;
                else if (r.startsWith("-5")) player = 5;

                else if (r.startsWith("-w") || r.startsWith("--win")) win = true;
                else if (r.startsWith("-s") || r.startsWith("--swin")) win = false;
                else if (r.startsWith("-l") || r.startsWith("--layer")) { layer = true;
                } else if ((prev.startsWith("-l") || prev.startsWith("--layer")) && isInteger(r)) winlayer_int = Integer.parseInt(r);
                else if ( r.startsWith("--popup")) popup = true;
                else if ( r.startsWith("android-app")) { android = true; android_url = r; }
                prev = r;
            }
            // QVMPF gives 4 with a window and 1 without one. QVMPL without a window gives 1, a
            // window without a layer gives 4, and a window with a layer gives 2 whenever vsmedia
            // is already playing. Otherwise, with a positive layer and overlay permission, a layer
            // above 5 becomes the mode itself; other cases pick 5 when SyncActivity reports PIP
            // status, and else 6 or 2.
            if (command.startsWith("QVMPF")) {
                        if (win) video_running = 4;
                        else video_running = 1;
            } else {
                if (win) {
                    if (layer==false) {
                        video_running = 4;
                    } else {
                        if (vsmedia.getPlaying() > 0) {
                            video_running = 2;
                        } else {
                            if (winlayer_int > 0 && OverlayService.checkOverlayPermission(savedContext)) {
                                // Example: QVMPL -1 -w '0 0 50 50' -l 7, with nothing playing and
                                // overlay permission granted, sets video_running to 7, which later
                                // marks the overlay as interactive.
                                if (winlayer_int > 5) video_running = winlayer_int;
                                else if (SyncActivity.getPipStatus(savedContext)>0) { video_running = 5; vsmedia.pipStop = false; }
                                else video_running = 6;
                            } else {
                                if (SyncActivity.getPipStatus(savedContext) > 0) { video_running = 5; vsmedia.pipStop = false; }
                                else {
                                    video_running = 2;
                                    Log.d(TAG, "Android PIP not supported");
                                }
                            }
                        }
                    }
                } else {
                    video_running = 1;
                }
            }
            // --popup overrides every choice above and always lands in overlay mode 6.
            if (popup) {
                Log.d(TAG, "Loading as popup window");
                video_running = 6;
            }
            Log.d(TAG, "Intent type: " + video_running);
            // Launch another Android app through its intent URI
            if (android) {
                // On Marshmallow and later, a missing overlay permission opens the system settings
                // screen for this package and returns without launching the app; if the permission
                // check itself throws, a help page opens in VideoActivity with player 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.canDrawOverlays(savedContext)) {
                            Intent mi;
                            Uri myUri = Uri.parse("package:" + savedContext.getPackageName());
                            mi =  new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, myUri);
                            mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            savedContext.startActivity(mi);
                            return retstr;
                        }
                    } catch (Exception error) {
                        Intent iv = new Intent(savedContext, VideoActivity.class);
                        iv.putExtra("first", true);
                        iv.putExtra("player", 3);
                        iv.putExtra("url", "https://www.vendor.example/Downloads/netplaytv_permissions.htm");
                        iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        savedContext.startActivity(iv);
                        return retstr;
                    }
                }

                try {
                    Intent ival;
                    ival = Intent.parseUri(android_url, Intent.URI_INTENT_SCHEME);
                    // The app is reached through its package; no component or selector is taken
                    // from the command.
                    ival.setComponent(null);
                    ival.setSelector(null);
                    retstr = command + "\rOK\r";
                    ival.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // On Nougat and later, a -w value is read as percentages of the display: '10
                    // 20 60 80' on a 1920x1080 screen gives Rect(192, 216, 1152, 864), which is
                    // applied as launch bounds together with FLAG_ACTIVITY_LAUNCH_ADJACENT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        prev = "";

                        // This pass tests prev only against -w, so a window given with --win is
                        // not applied to the launched app.
                        String[] args2 = translateCommandline(command.substring(4));
                        for (String args3 : args2) {
                            if (prev.startsWith("-w")) // Window
                            {
                                Pattern pattern = Pattern.compile("(\\w+) (\\w+) (\\w+) (\\w+)");
                                Matcher matcher = pattern.matcher(args3);
                                if (matcher.matches()) {
                                    DisplayMetrics metrics = savedContext.getResources().getDisplayMetrics();
                                    int width = metrics.widthPixels;
                                    int height = metrics.heightPixels;
                                    int x1 = (int) (Float.parseFloat(matcher.group(1)) * width / 100);
                                    int y1 = (int) (Float.parseFloat(matcher.group(2)) * height / 100);
                                    int x2 = (int) (Float.parseFloat(matcher.group(3)) * width / 100);
                                    int y2 = (int) (Float.parseFloat(matcher.group(4)) * height / 100);

                                    Rect bounds = new Rect(x1, y1, x2, y2);

                                    ActivityOptions options = ActivityOptions.makeBasic();
                                    options.setLaunchBounds(bounds);
                                    ival.putExtras(options.toBundle());
                                    Log.d(TAG, "Using rect " + bounds.toString());
                                    ival.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                                }
                            }
                            prev = new String(args3);
                        }
                    }
                    Log.d(TAG, "Starting android intent " + ival.toUri(Intent.URI_INTENT_SCHEME));
                    savedContext.startActivity(ival);
                } catch (Exception e) {
                        Log.e(TAG, "Could not find activity " + android_url);
                        Log.e(TAG, e.getMessage());
                }


            } else {
                Intent iv = null;
                // Mode 3 falls through to OverlayService as well; overlay targets receive the mode
                // as an extra, and modes above 6 also set interactive.
                if (video_running < 3) {
                    iv = new Intent(savedContext, VideoActivity.class);
                } else if (video_running == 4) {
                    iv = new Intent(savedContext, TiledActivity.class);
                } else if (video_running == 5) {
                    iv = new Intent(savedContext, APIPActivity.class);
                } else {
                    iv = new Intent(savedContext, OverlayService.class);
                    iv.putExtra("video_running", video_running);
                    if (video_running > 6) iv.putExtra("interactive",true);
                }
                iv.putExtra("player", player);
                if (command.startsWith("QVMPF")) iv.putExtra("first",true);

                prev = "";
                // Each option's value is read from the token after it through prev, while flags
                // such as -v, -x and -i are tested on the token itself. A positive player takes
                // single-dash options, and player 0 takes the long options.
                for (String r : args) {
                    if (player > 0) {
                        if (prev.startsWith("-d") && isInteger(r)) iv.putExtra("duration", Integer.parseInt(r));
                        else if (prev.startsWith("-f") || prev.startsWith("-p")) iv.putExtra("url", r);
                        else if (prev.startsWith("--orientation")) iv.putExtra("orientation", Integer.parseInt(r));
                        else if (prev.startsWith("-w")) // Window
                        {
                            Pattern pattern = Pattern.compile("(\\w+) (\\w+) (\\w+) (\\w+)");
                            Matcher matcher = pattern.matcher(r);
                            if (matcher.matches()) {
                                iv.putExtra("windowx1", Float.parseFloat(matcher.group(1)));
                                iv.putExtra("windowy1", Float.parseFloat(matcher.group(2)));
                                iv.putExtra("windowx2", Float.parseFloat(matcher.group(3)));
                                iv.putExtra("windowy2", Float.parseFloat(matcher.group(4)));
                            }
                        } else if (prev.startsWith("-s")) {
                            Pattern pattern = Pattern.compile("(\\S+) (\\S+) (\\S+) (\\S+)");
                            Matcher matcher = pattern.matcher(r);
                            if (matcher.matches()) {
                                iv.putExtra("swindowx1", Float.parseFloat(matcher.group(1)));
                                iv.putExtra("swindowy1", Float.parseFloat(matcher.group(2)));
                                iv.putExtra("swindowx2", Float.parseFloat(matcher.group(3)));
                                iv.putExtra("swindowy2", Float.parseFloat(matcher.group(4)));
                                Log.d(TAG,"Vid wall with " + Float.parseFloat(matcher.group(1)));

                            } else if (isInteger(r)) {
                                iv.putExtra("size", Integer.parseInt(r));
                            }
                        } else if (prev.startsWith("-t")) // Text
                            iv.putExtra("text", r);
                        else if (r.startsWith("-v")) iv.putExtra("trans", true);  // Transparency
                        else if (r.startsWith("-x")) iv.putExtra("trans", false);
                        else if (r.startsWith("-i")) iv.putExtra("interactive", true);
                        else if (prev.startsWith("-r") && isInteger(r)) iv.putExtra("refresh", Integer.parseInt(r));
                        else if (prev.startsWith("-j") && isInteger(r)) iv.putExtra("vscroll", Integer.parseInt(r));
                        else if (prev.startsWith("-h") && isInteger(r)) iv.putExtra("hscroll", Integer.parseInt(r));
                        else if (prev.startsWith("-b") && isInteger(r)) iv.putExtra("srcidx", Integer.parseInt(r));
                        else if (prev.startsWith("-k") && isInteger(r)) iv.putExtra("format", Integer.parseInt(r));
                        else if (prev.startsWith("-e") && isInteger(r)) iv.putExtra("subwin", Integer.parseInt(r));
                        else if (prev.startsWith("-u")) iv.putExtra("user", r);
                    } else {
                        // With player 0, a bare token that is not an option value becomes url, so
                        // a later bare token replaces an earlier one.
                        if (prev.startsWith("--sync") && isInteger(r)) // sync
                            iv.putExtra("sync", Integer.parseInt(r));
                        else if (prev.startsWith("--fload") && isInteger(r)) // fload
                            iv.putExtra("fload", Integer.parseInt(r));
                        else if (prev.startsWith("--threshold") && isFloat(r)) // threshold
                            iv.putExtra("threshold", Float.parseFloat(r));
                        else if (prev.startsWith("--lowthreshold") && isFloat(r)) // low threshold
                            iv.putExtra("lowthreshold", Float.parseFloat(r));
                        else if (prev.startsWith("--analyze") && isFloat(r))
                            iv.putExtra("analyze", Float.parseFloat(r));
                        else if (prev.startsWith("--delay") && isFloat(r)) // audio delay
                            iv.putExtra("audiodelay", Float.parseFloat(r));
                        else if (prev.startsWith("--osd")) // osd url
                            iv.putExtra("osd", r);
                        else if (prev.startsWith("--orientation")) iv.putExtra("orientation", Integer.parseInt(r));
                        else if (prev.startsWith("--adix")) iv.putExtra("aidx", Integer.parseInt(r));
                        else if (prev.startsWith("-b") && isInteger(r)) iv.putExtra("srcidx", Integer.parseInt(r));
                        else if (prev.startsWith("-k") && isInteger(r)) iv.putExtra("format", Integer.parseInt(r));
                        else if (prev.startsWith("-e") && isInteger(r)) iv.putExtra("subwin", Integer.parseInt(r));
                        else if (prev.startsWith("--win")) // Window
                        {
                            Pattern pattern = Pattern.compile("(\\w+) (\\w+) (\\w+) (\\w+)");
                            Matcher matcher = pattern.matcher(r);
                            if (matcher.matches()) {
                                iv.putExtra("windowx1", Float.parseFloat(matcher.group(1)));
                                iv.putExtra("windowy1", Float.parseFloat(matcher.group(2)));
                                iv.putExtra("windowx2", Float.parseFloat(matcher.group(3)));
                                iv.putExtra("windowy2", Float.parseFloat(matcher.group(4)));
                            }
                        } else if (prev.startsWith("--swin")) {
                            Pattern pattern = Pattern.compile("(\\S+) (\\S+) (\\S+) (\\S+)");
                            Matcher matcher = pattern.matcher(r);
                            if (matcher.matches()) {
                                iv.putExtra("swindowx1", Float.parseFloat(matcher.group(1)));
                                iv.putExtra("swindowy1", Float.parseFloat(matcher.group(2)));
                                iv.putExtra("swindowx2", Float.parseFloat(matcher.group(3)));
                                iv.putExtra("swindowy2", Float.parseFloat(matcher.group(4)));
                            }
                        } else if (r.startsWith("--refresh")) iv.putExtra("adjustdisplay", true);
                        else if (r.startsWith("--loop")) iv.putExtra("loop", true);
                        else if (r.startsWith("--usehw")) iv.putExtra("usehw", true);
                        else if (r.startsWith("--usesw")) iv.putExtra("usesw", true);
                        else if (r.startsWith("--drift")) iv.putExtra("drift", true);
                        else if (r.startsWith("--encrypted")) iv.putExtra("encrypted", true);
                        else if (r.startsWith("--lowlat")) iv.putExtra("lowlatency", true);
                        else if (r.startsWith("--live")) iv.putExtra("live", true);
                        else if (r.startsWith("--noaudioav")) iv.putExtra("noaudioav", true);
                        else if (r.startsWith("--noaudio")) iv.putExtra("noaudio", true);
                        else if (!r.startsWith("-")) iv.putExtra("url", r);
                    }
                    prev = new String(r);
                }
                retstr = command + "\rOK\r";
                iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Modes 5 and higher clear the task; mode 5 still starts APIPActivity, and only
                // modes 6 and higher go to startService.
                if (video_running >= 5) iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (video_running<6) savedContext.startActivity(iv);
                else savedContext.startService(iv);
                Log.d(TAG, "Sent intent " + iv.getStringExtra("url"));

                // After a first launch in tiled mode, this thread sleeps 2 seconds before the
                // reply is returned.
                if (iv.getBooleanExtra("first", false) && video_running == 4) {
                    Log.d(TAG, "Delay for tile oncreate");
                    try {
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
                return retstr;
            }
        } else if (command.startsWith("QSETOSD")) {
            retstr = command + "\rOK\r";
            // substring(6) leaves the trailing D of the keyword as the first argument, and no
            // option test matches it. Routing follows the current video_running without changing
            // it, and the target always gets player 4.
            String[] args = translateCommandline(command.substring(6));
            Intent iv = null;

            if (video_running < 3) {
                iv = new Intent(savedContext, VideoActivity.class);
            } else if (video_running == 4) {
                iv = new Intent(savedContext, TiledActivity.class);
            } else if (video_running == 5) {
                iv = new Intent(savedContext, APIPActivity.class);
            } else {
                iv = new Intent(savedContext, OverlayService.class);
            }
            String prev = "";
            for (String a : args) {
                if (prev.startsWith("-d") && isInteger(a))
                    iv.putExtra("duration", Integer.parseInt(a));
                else if (prev.startsWith("-f")) iv.putExtra("url", a);
                else if (prev.startsWith("-w")) {
                    Pattern pattern = Pattern.compile("(\\w+) (\\w+) (\\w+) (\\w+)");
                    Matcher matcher = pattern.matcher(a);
                    if (matcher.matches()) {
                        iv.putExtra("windowx1", Float.parseFloat(matcher.group(1)));
                        iv.putExtra("windowy1", Float.parseFloat(matcher.group(2)));
                        iv.putExtra("windowx2", Float.parseFloat(matcher.group(3)));
                        iv.putExtra("windowy2", Float.parseFloat(matcher.group(4)));
                    }
                } else if (prev.startsWith("-t")) iv.putExtra("text", a);
                else if (prev.startsWith("-s") && isInteger(a))
                    iv.putExtra("size", Integer.parseInt(a));
                else if (a.startsWith("-v")) iv.putExtra("trans", true);
                else if (a.startsWith("-x")) iv.putExtra("trans", false);
                prev = new String(a);
            }
            iv.putExtra("player", 4);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (video_running >= 5) iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (video_running<6) savedContext.startActivity(iv);
            else savedContext.startService(iv);
            return retstr;

        } else if (command.startsWith("VMMIP")) {
            // Parse out the IP and save it in shared preferences
            if (isInteger(command.substring(5,8))) {
                int nsink = Integer.parseInt(command.substring(5,8));
                String ipstr = command.substring(9);

                SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(savedContext);
                int lastsink = currentSetting.getInt("VmmSinknum", -1);
                // An address that matches the stored one, ignoring case, together with the same
                // sink number, writes nothing.
                if (ipstr.equalsIgnoreCase(currentSetting.getString("VmmIP", "")) && nsink == lastsink) {
                    return retstr;
                }

                SharedPreferences.Editor prefsedit = currentSetting.edit();

                // A new sink number clears the stored authorization start, stop and signature, so
                // values received for the old sink are not kept.
                if (nsink != lastsink) {
                    prefsedit.putLong("AuthStart", 0);
                    prefsedit.putLong("AuthStop", 0);
                    prefsedit.putString("AuthSig", "");
                    Log.d(TAG, "Changed sink number " + nsink + " from " + lastsink);
                }

                prefsedit.putString("VmmIP", ipstr);
                prefsedit.putInt("VmmSinknum", nsink);
                prefsedit.apply();
            }
            return retstr;
        } else if (command.startsWith("AUTH")) {
            String[] parts = command.split(" ");
            // Parse out the authorization data and save it in shared preferences
            if (parts.length>6 && isInteger(parts[5]) && isInteger(parts[3]) && isInteger(parts[4])) {
                SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(savedContext);
                // The previous start is kept as AuthStartLast, and AuthTime records the wall-clock
                // time the message arrived.
                Long authlaststart = currentSetting.getLong("AuthStart", 0);
                SharedPreferences.Editor prefsedit = currentSetting.edit();
                prefsedit.putString("AuthVmmUUID", parts[1]);
                prefsedit.putString("AuthUsUUID", parts[2]);
                prefsedit.putLong("AuthStart", Long.parseLong(parts[3]));
                prefsedit.putLong("AuthStartLast", authlaststart);
                prefsedit.putLong("AuthStop", Long.parseLong(parts[4]));
                prefsedit.putInt("VmmSinknum", Integer.parseInt(parts[5]));
                prefsedit.putString("AuthSig", parts[6]);
                prefsedit.putLong("AuthTime", System.currentTimeMillis());
                prefsedit.apply();
                Log.d(TAG,"Auth received");
            }
            return retstr;

        } else if (command.startsWith("QSSYNC")) {
            retstr = command + "\rOK\r";
            Intent iv = new Intent(savedContext, SyncActivity.class);
            iv.putExtra("runsync", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);

        } else if (command.startsWith("QSRS")) {

            retstr = command + "\rOK\r";
        } else if (command.startsWith("QSIRPULSE")) {

            retstr = command + "\rOK\r";
        } else if (command.startsWith("QSIRSTART")) {

            retstr = command + "\rOK\r";
        } else if (command.startsWith("QSIRSTOP")) {

            retstr = command + "\rOK\r";


        } else if (command.startsWith("QCECON")) {
            retstr = command + "\rOK\r";
            Intent iv = null;

            // On the isVrx040 device type a CEC frame is written to sysfs through a shell; on the
            // isVrx042 type the native Send_CEC is used; other devices skip straight to stopping
            // the players.
            if (isvrx) {
                if (EulaActivity.isVrx040()) {
                    try {
                        Process process = Runtime.getRuntime().exec("/system/bin/sh");
                        OutputStream out = process.getOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(out);
                        String cmd = "/system/bin/echo '40 0d' > /sys/class/cec/cmd\n";
                        dataOutputStream.writeBytes(cmd);
                        dataOutputStream.flush();
                        // Writing exit lets the shell terminate so that waitFor returns, but
                        // waitFor still blocks this thread until the shell ends.
                        dataOutputStream.writeBytes("exit\n");
                        dataOutputStream.flush();
                        process.waitFor();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not run cec cmd");
                    }
                } else if (EulaActivity.isVrx042()) {
                    Send_CEC(1);
                }
            }

            // Unlike the launch paths, every mode other than below 3 and 4 goes to APIPActivity
            // here, overlay modes included; the mode is then reset to 0.
            if (video_running < 3) {
                iv = new Intent(savedContext, VideoActivity.class);
            } else if (video_running == 4) {
                iv = new Intent(savedContext, TiledActivity.class);
            } else {
                iv = new Intent(savedContext, APIPActivity.class);
            }
            iv.putExtra("stopplayers", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);
            video_running = 0;
            return retstr;

        } else if (command.startsWith("QCECOFF")) {
            retstr = command + "\rOK\r";
            // QCECOFF brings AboutActivity to the front before the CEC step, and unlike QCECON and
            // QCECSEL it does not stop players or reset video_running.
            Intent iv = new Intent(savedContext, AboutActivity.class);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);

            if (isvrx) {
                if (EulaActivity.isVrx040()) {

                    try {
                        Process process = Runtime.getRuntime().exec("/system/bin/sh");
                        OutputStream out = process.getOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(out);
                        String cmd = "/system/bin/echo '40 36' > /sys/class/cec/cmd\n";
                        dataOutputStream.writeBytes(cmd);
                        dataOutputStream.flush();
                        dataOutputStream.writeBytes("exit\n");
                        dataOutputStream.flush();
                        process.waitFor();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not run cec cmd ");
                        e.printStackTrace();
                    }
                } else if (EulaActivity.isVrx042()) {
                    Send_CEC(0);
                }

            }
            return retstr;
        } else if (command.startsWith("QCECSEL")) {
            retstr = command + "\rOK\r";
            Intent iv = null;
            if (isvrx) {
                if (EulaActivity.isVrx040()) {
                    String phyid = readPhyid();
                    // Builds the frame from the first four characters of the physical address
                    // file, split into two pairs.
                    String act = "echo '4f 82 " + phyid.substring(0, 2) + " " + phyid.substring(2, 4) + "' > /sys/class/cec/cmd\n";
                    try {
                        Process process = Runtime.getRuntime().exec("/system/bin/sh");
                        OutputStream out = process.getOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(out);
                        dataOutputStream.writeBytes(act);
                        dataOutputStream.flush();
                        dataOutputStream.writeBytes("exit\n");
                        dataOutputStream.flush();
                        process.waitFor();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not run cec cmd " + act);
                    }
                } else if (EulaActivity.isVrx042()) {
                    Send_CEC(2);
                }
            }

            if (video_running < 3) {
                iv = new Intent(savedContext, VideoActivity.class);
            } else if (video_running == 4) {
                iv = new Intent(savedContext, TiledActivity.class);
            } else {
                iv = new Intent(savedContext, APIPActivity.class);
            }
            iv.putExtra("stopplayers", true);
            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            savedContext.startActivity(iv);
            video_running = 0;
            return retstr;

        } else {
            retstr = "NAK\r";
        }

        return retstr;
    }

    /**
     * Returns eth0 only when the active network is Ethernet; everything else, including no
     * context, no ConnectivityManager or no active network, gives wlan0.
     */
    public String findInf() {
        boolean ethConnected = false;
        if (savedContext != null) {

            ConnectivityManager connManager = (ConnectivityManager) savedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                final NetworkInfo netInfo = connManager.getActiveNetworkInfo();

                if (netInfo != null) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        ethConnected = true;
                    }
                    if (ethConnected) return "eth0";
                }
            }
        }
        return "wlan0";
    }

    public String findMACAddress() {
        // The interface chosen by findInf decides which device identifier DeviceUtils reports.
        return DeviceUtils.getDeviceGuid(findInf(), savedContext);
    }

    public String findIPAddress() {
        return DeviceUtils.getIpAddress(findInf());
    }

    /**
     * True only when Integer.parseInt accepts the text: an optional sign and digits within int
     * range, so "007" passes and "3.0" or "" fail; a null input also gives false, because parseInt
     * throws NumberFormatException for null.
     */
    public boolean isInteger( String input ) {
        boolean ret = false;

        try
        {
            Integer.parseInt( input );
            ret = true;
        }
        catch( NumberFormatException e )
        {
            // Ignore
        }
        return ret;
    }

    /**
     * Accepts anything Float.parseFloat accepts, which includes surrounding whitespace, exponents,
     * NaN and Infinity.
     */
    public boolean isFloat( String input ) {
        boolean ret = false;

        try
        {
            Float.parseFloat( input );
            ret = true;
        }
        catch( NumberFormatException e )
        {
            // Ignore
        }
        return ret;
    }

    /**
     * Checks run in order: past 360 seconds with lic_status -3 reports false and restarts the
     * license check; never licensed reports true; more than 1200 seconds since the last positive
     * connection reports false. Example: a last status at 1000 and a current value of 2300 gives
     * 1300 > 1200, so false.
     */
    public boolean sendDog() {
        Long current_time = (System.nanoTime())/1000000000;
        if (current_time > 360 && lic_status == -3) {
            Log.d("Wdog", "Watchdog false due to lic status");
            LicenseChecker.checkLicense(savedContext);
            return false;
        } else if (was_licensed == false) {
            return true;
        } else if (current_time - con_laststatus > 20*60) {
            Log.d("Wdog", "Watchdog false due timeout: " + current_time + " : " + con_laststatus);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds an underscore plus build-ID text and device data, cut to 12 characters. The isVrx040
     * type appends the sysfs HDCP file with its lines joined without separators, and the isVrx042
     * type uses the first four characters of Build.ID plus ro.product.version. That second path
     * also sets the LED to the stored sink number when it is positive.
     */
    public String ver_suffix() {
        String propstr="";
        if (isvrx) {
            if (EulaActivity.isVrx040()) {
                propstr = "_" + Build.ID;
                StringBuffer sbuffer = new StringBuffer();
                File file = new File("/sys/class/amhdmitx/amhdmitx0/hdcp_lstore");
                if (file.exists() == true) {
                    String line = "";
                    try {
                        BufferedReader bReader = new BufferedReader(new FileReader(new File("/sys/class/amhdmitx/amhdmitx0/hdcp_lstore")));
                        while ((line = bReader.readLine()) != null) {
                            sbuffer.append(line);
                        }
                        bReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    propstr += sbuffer;
                }
            } else if (EulaActivity.isVrx042()) {
                String model = DeviceUtils.getSystemProperty("ro.product.version");
                propstr = "_" + Build.ID.substring(0,4) + model;

                SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(savedContext);
                int lsink = currentSetting.getInt("VmmSinknum", -1);
                if (lsink > 0) SetLed(lsink);

            }
        } else {
            propstr = "_" + Build.ID;
        }
        // Example: an 11-character prefix plus the appended file text is cut back to 12
        // characters, so only one character of that text is kept.
        if (propstr.length() > 12) return propstr.substring(0,12);
        else return propstr;
    }

    /**
     * The native methods are implemented in the wrapper library loaded by the constructor, so they
     * are usable only after an instance has been built.
     */
    public native void Open();
    public native void Close();
    public native void WriteSink(String data);
    public native int Get_started();
    private native  long NewObj();
    private native  void KillObj(long handle);
    private native  int Init();
    private native  int Enable(byte[] key_anser);
    public native  void Enable_watchdog(int stubmode);
    public native void Set_intpath(String path);
    public native  void SendID();
    public native void Set_mac(String mac);
    public native void Set_ip(String ip);
    public native void Set_prod(String prod);
    public native void Send_CEC(int cond);
    public native void Set_led(int sinknum);
    /**
     * Forwards to the native Set_led only on the isVrx042 device type; on every other device the
     * call does nothing.
     */
    public void SetLed(int sinknum) { if (EulaActivity.isVrx042()) Set_led(sinknum); }

}

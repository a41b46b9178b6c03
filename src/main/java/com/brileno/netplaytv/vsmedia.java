/*
 * Wraps a native media player object for an Android view. The constructor loads the native
 * library, creates the native object, and enables it with bytes built by LicenseChecker. Only if
 * that succeeds does it add a secure SurfaceView and start a Choreographer loop that calls
 * doFrameNative on every frame. SurfaceHolder callbacks pass each new Surface to the native side,
 * and reopen the player if it had already started. Other methods report output-device channel
 * counts and sample rates, build a float PCM AudioTrack, and choose a display mode or frame rate.
 * A static map shared by all instances records when each URL was last reported, so callers can
 * count streams active in the last eight seconds.
 */
package com.brileno.netplaytv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class vsmedia implements SurfaceHolder.Callback {
    private final static String TAG = "vsmedia";
    private FrameLayout theview;
    private SurfaceView surfv;
    private AudioTrack curAudioTrack;
    /**
     * Handle returned by NewObj. Zero means there is no native object, and both deleteView and the
     * frame callback check it before calling native code.
     */
    private long nativeHandle;
    /**
     * Elevation that the constructor and regenSurface give each new SurfaceView. It is kept so a
     * regenerated view gets the same stacking.
     */
    private float Zval;
    private boolean mediaOverlay;
    /**
     * Last value from setVolume, starting at 1. It is applied to the current track and to each
     * track that prepare_AudioTrack builds later.
     */
    private float volume;
    private Context savedContext;
    /**
     * Frame callback that reposts itself while nativeHandle is nonzero. deleteView unregisters it.
     */
    private Choreographer.FrameCallback vsync;
    private boolean enableok;

    private native int Init();
    private native int Enable(byte[] licdata);
    private native void KillObj(long e);
    private native long NewObj();


    /**
     * Maps each URL to the epoch second of its latest updateURL call. It is static, so every
     * instance shares it. A URL counts as playing while fewer than eight seconds have passed since
     * that stamp.
     */
    private static HashMap<String, Long> URLTime = new HashMap<>();



    public static boolean pipStop;
    public static String debugString;

    public static void debugVal(String v){
        debugString=v;
    }

    /**
     * Returns all of /proc/cpuinfo, with a newline after each line. A missing file gives an empty
     * string, and a read that fails partway keeps the lines read before the failure.
     */
    private static String getArchInfo(){
        StringBuffer sb = new StringBuffer();
        if ((new File("/proc/cpuinfo")).exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                // close the file after reading
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * True when the cpuinfo text contains "neon" in any letter case, for example a features line
     * listing "NEON".
     */
    private static boolean hasNeon() {
        String aDataRow = getArchInfo();
        String aFeatureData = "neon";

        if (aDataRow.toLowerCase(Locale.ENGLISH).contains(aFeatureData)) {
            return true;
        } else {
            return false;
        }
    }

    public static Integer getPlaying(){
        // Whole seconds since the epoch, truncated. Every URLTime method uses this same scale, so
        // differences are in seconds.
        Double nowTimeD = System.currentTimeMillis() / 1000.0;
        Long nowTime=nowTimeD.longValue();

        Integer count=0;
        for (Map.Entry<String, Long> s : URLTime.entrySet()) {
            // Example: an entry stamped 100 still counts at 107 (difference 7) but not at 108.
            if ( (nowTime-s.getValue())<8 ){
                count++;
            }
        }
        return count;
    }
    /**
     * Uses the same eight-second rule as getPlaying but returns the keys instead of counting them.
     * Their order follows HashMap iteration and is unspecified.
     */
    public static ArrayList<String> getURLs(){
        Double nowTimeD = System.currentTimeMillis() / 1000.0;
        Long nowTime=nowTimeD.longValue();

        ArrayList<String> lista = new ArrayList<String>();

        for (Map.Entry<String, Long> s : URLTime.entrySet()) {
            String url=s.getKey();
            if ( (nowTime-s.getValue())<8 ){
                lista.add(url);
            }
        }
        return lista;
    }

    /**
     * An unknown URL gives false. A known URL is playing while its stamp is less than eight
     * seconds old.
     */
    public static Boolean isPlaying(String url){
        Boolean playing=false;
        Double nowTimeD = System.currentTimeMillis() / 1000.0;
        Long nowTime=nowTimeD.longValue();
        if (URLTime.containsKey(url)) {
            if ( (nowTime-URLTime.get(url))<8 ){
                playing=true;
            }
        }
        return playing;
    }

    /**
     * A URL stays counted only while this is called again within eight seconds. A repeat call
     * overwrites the old stamp.
     */
    public static void updateURL(String url){
        Double nowTimeD = System.currentTimeMillis() / 1000.0;
        Long nowTime=nowTimeD.longValue();
        URLTime.put(url,nowTime);
    }

    /**
     * Removing an absent URL changes nothing, and the log line is written either way.
     */
    public static void stopURL(String url){
        if(URLTime.containsKey(url))
            URLTime.remove(url);
        Log.d(TAG, "Stop on " + url);
    }


    /**
     * Concatenates the lines of the display-mode sysfs file and the HDMI fractional-rate policy
     * file, skipping either if it is missing. adjust_display logs the result.
     */
    private static String getVRX040Modes() {
        StringBuffer sb = new StringBuffer();
        if ((new File("/sys/class/display/mode")).exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/display/mode")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                // close the file after reading
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if ((new File("/sys/class/amhdmitx/amhdmitx0/frac_rate_policy")).exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/amhdmitx/amhdmitx0/frac_rate_policy")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                // close the file after reading
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public native int Get_audio_en();


    public native float Get_lowlat_target();
    public native float Get_target();
    public native int Get_started();
    public native int Get_encrypted();
    public native int Get_live();
    public native int Get_crop_mode();
    public native int Get_adjust_display();
    public native int Get_force_lowlat();
    public native int Get_force_passthrough();
    public native int Get_fullscreen();









    /**
     * Tears down in order: closes and frees the native object, removes the SurfaceView, then
     * unregisters the frame callback. Zeroing nativeHandle first stops the callback from reposting
     * if one more frame fires. A second call skips the native and view steps because both are
     * already cleared.
     */
    public void deleteView() {
        Log.d(TAG,"vsmedia deleted");

        if(nativeHandle!=0) {
            Close();
            KillObj(nativeHandle);
            nativeHandle=0;
        }
        if(surfv!=null) {
            try {
                theview.removeView(surfv);
            } catch (java.lang.IllegalArgumentException e) {
                Log.d(TAG,"Could not remove surfv");
            }
            surfv = null;
        }
        try {
            // This also runs when enabling failed and vsync was never created. Any exception
            // thrown here is ignored.
            Choreographer.getInstance().removeFrameCallback(vsync);
        } catch (Exception e) {

        }

    }

    public native void doFrameNative(long frameTimeNanos);

    public native void Set_audio_en(int audio_en);
    public native void Set_audio_delay(float delay);
    public native void UnMute();
    public native void Mute();
    public native void Set_target(float target);
    public native void Set_drift_adj(int adjust);
    public native void Set_live(int live);
    public native void Set_sync_at(int syncat);
    public native void Set_aidx(int idx);
    public native void Set_fload_idx(int idx);
    public native void Set_lowlat_target(float lowlat);
    public native void Set_force_lowlat(int force_lowlat);
    public native void Set_force_passthrough(int force_passthrough);
    public native void Set_crop_mode(int mode);public native void Set_adjust_display(int mode);
    public native void Set_rotation(int rot);
    public native void SetNormlat();
    public native void SetLowlat();
    public native void Set_analyze(float analyze);
    public native void Set_fullscreen(int fullscreen);









    /**
     * On API 23 and later, returns the largest channel count of the first output that is a
     * built-in speaker or HDMI device; a device listing no counts gives 0. On older APIs, or with
     * no such device, it returns 2.
     */
    public int get_speaker_channels(){
        Log.d(TAG,"Java getting speaker channels");
        int chan_cnt=2;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            AudioManager am = ((AudioManager) savedContext.getSystemService(Context.AUDIO_SERVICE));
            AudioDeviceInfo[] adis = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo adi : adis) {
                if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || adi.getType() == AudioDeviceInfo.TYPE_HDMI) {
                    int[] channelCounts = adi.getChannelCounts();
                    int maxChannels = 0;
                    for (int chans : channelCounts) {
                        if (chans > maxChannels)
                            maxChannels = chans;
                    }
                    // Returns on the first matching device, so a later speaker or HDMI output is
                    // never examined.
                    return maxChannels;
                }
            }
        }
        return chan_cnt;
    }

    /**
     * Returns 1 when samplerate is usable and 0 when not; below API 23 it is always 1. Each
     * speaker or HDMI output is checked, and one that lacks the rate sets the result to 0. A
     * device listing no rates returns 1 at once, even after an earlier device set 0. Example:
     * speaker lists 44100 and 48000, HDMI lists 48000; asking for 44100 gives 0.
     */
    public int test_samplerate(int samplerate){
        Boolean srsup=false;
        int result=1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            AudioManager am = ((AudioManager) savedContext.getSystemService(Context.AUDIO_SERVICE));
            AudioDeviceInfo[] adis = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo adi : adis) {
                if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || adi.getType() == AudioDeviceInfo.TYPE_HDMI) {
                    int[] srsp = adi.getSampleRates();
                    if(srsp.length==0)
                        return 1;
                    srsup=false;
                    for (int sr : srsp) {
                        if (sr == samplerate)
                            srsup=true;
                    }
                    if(!srsup)
                        result=0;
                }
            }
        } else
            return 1;
        return result;
    }

    /**
     * Builds a streaming float PCM track on the music stream with the minimum buffer size, stores
     * it in curAudioTrack and applies volume. If construction throws IllegalArgumentException, it
     * retries with one channel fewer until stereo, then mono, and rethrows if mono fails. Example:
     * 8 rejected becomes 7, which the switch maps to stereo. A track that builds but does not
     * initialize is released and null is returned without retry.
     */
    public AudioTrack prepare_AudioTrack(int srate,int chans){
        while(true) {
            try {
                int channel_config;
                switch (chans) {
                    case 1:
                        channel_config = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    case 2:
                        channel_config = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                    case 3:
                        channel_config = AudioFormat.CHANNEL_OUT_MONO | AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                        break;
                    case 4:
                        channel_config = AudioFormat.CHANNEL_OUT_QUAD;
                        break;
                    case 5:
                        channel_config = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
                        break;
                    case 6:
                        channel_config = AudioFormat.CHANNEL_OUT_5POINT1;
                        break;
                    case 8:

                        channel_config = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                        break;
                    default:
                        channel_config = AudioFormat.CHANNEL_OUT_STEREO;
                }
                // A negative error result here makes the AudioTrack constructor throw
                // IllegalArgumentException, which the catch below turns into a channel fallback.
                int minSize = AudioTrack.getMinBufferSize(srate, channel_config, AudioFormat.ENCODING_PCM_FLOAT);
                curAudioTrack =
                        new AudioTrack(AudioManager.STREAM_MUSIC, srate, channel_config, AudioFormat.ENCODING_PCM_FLOAT, minSize, AudioTrack.MODE_STREAM);
                // Only logged; a track that initialized is still returned even if its encoding is
                // not float.
                if (curAudioTrack.getFormat().getEncoding() != AudioFormat.ENCODING_PCM_FLOAT)
                    Log.e(TAG, "Audio format not float; " + curAudioTrack.getFormat().getEncoding());

                if (curAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {

                    curAudioTrack.setVolume(1f * volume);
                    return curAudioTrack;
                } else {
                    Log.e(TAG, "Audiotrack did not initialize " + curAudioTrack.getState());
                    curAudioTrack.release();
                    curAudioTrack = null;
                    return null;
                }
            } catch (IllegalArgumentException e) {
                if (chans > 2) {
                    chans--;
                    continue;
                }
                if (chans > 1) {
                    chans = 1;
                    continue;
                }
                throw (e);
            }
        }
    }
    /**
     * Stores Zin for views built later. View.setZ sets the current view's total Z by adjusting its
     * translation against the elevation set at creation.
     */
    public void setZ(float Zin){
        Zval=Zin;
        if(surfv!=null)
            surfv.setZ(Zval);
    }

    /**
     * Hides the whole container, not just the surface; a null container is ignored.
     */
    public void hideView() {
        if(theview!=null)
            theview.setVisibility(FrameLayout.GONE);
    }

    public void showView() {
        if(theview!=null)
            theview.setVisibility(FrameLayout.VISIBLE);
    }

    public vsmedia(Context context,FrameLayout theview0, float Z0,boolean mediaOverlay) {
        theview=theview0;
        savedContext=context;
        Zval=Z0;
        this.mediaOverlay=mediaOverlay;
        surfv=null;
        curAudioTrack=null;
        volume = 1;
        Log.d(TAG,"Architecture: "+getArchInfo());
        hasNeon();
        // Every native method, including NewObj just below, needs this library loaded first.
        System.loadLibrary("vsmedia_wrapper");

        nativeHandle=NewObj();

        Log.d(TAG,"vsmedia object "+nativeHandle);
        // Init's result goes through LicenseChecker.signRequest, and the returned bytes go to
        // Enable; a result above zero counts as enabled.
        boolean ok=Enable(LicenseChecker.signRequest(Init()))>0;
        // On failure no SurfaceView or frame callback exists, but the native object does, so
        // deleteView is still needed to free it.
        if(!ok) {
            Log.d(TAG, "vsmedia failed to enable");
            surfv=null;

        } else {
            Log.d(TAG, "vsmedia enabled");
            enableok = true;
            surfv = new SurfaceView(savedContext);
            // A secure surface keeps its content out of screenshots and off non-secure displays.
            surfv.setSecure(true);
            surfv.setElevation(Zval);
            Log.d(TAG,"Elevation is "+surfv.getElevation());
            // Places this surface above other media surfaces but still below the window itself.
            if(mediaOverlay)
                surfv.setZOrderMediaOverlay(true);

            theview.addView(surfv);
            // The Surface is created asynchronously after the view is attached, so surfaceChanged
            // will deliver it to the native side.
            surfv.getHolder().addCallback(this);

            vsync = new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    if(nativeHandle!=0) {
                        doFrameNative(frameTimeNanos);
                        // A Choreographer callback fires once, so each frame posts the next; once
                        // nativeHandle is zero the loop ends.
                        Choreographer.getInstance().postFrameCallback(vsync);
                    }
                }
            };
            Choreographer.getInstance().postFrameCallback(vsync);
        }

    }


    /**
     * The new SurfaceView is set up as the constructor's and registers this as its callback, so
     * surfaceChanged hands its Surface to the native side.
     */
    public void regenSurface () {
        // Removing the old view first leaves only one surface in the container; its
        // surfaceDestroyed callback closes the player.
        if(surfv!=null)
            theview.removeView(surfv);
        surfv=new SurfaceView(savedContext);
        surfv.setSecure(true);
        surfv.setElevation(Zval);
        if(mediaOverlay)
            surfv.setZOrderMediaOverlay(true);
        theview.addView(surfv);
        surfv.getHolder().addCallback(this);
    }

    /**
     * Replaces the surface like regenSurface, but sized w by h and offset by x and y within the
     * container. Unlike regenSurface it sets no secure flag, elevation or overlay order.
     */
    public void regenSurface_vidwall (int x,int y,int w,int h) {
        if(surfv!=null)
            theview.removeView(surfv);
        surfv=new SurfaceView(savedContext);
        ViewGroup.LayoutParams relp=new ViewGroup.LayoutParams(w,h);
        surfv.setLayoutParams(relp);
        theview.addView(surfv);
        surfv.setTranslationX(x);
        surfv.setTranslationY(y);
        surfv.getHolder().addCallback(this);
    }

    public long GetHandle(){
        return nativeHandle;
    }

    public native void Set_surface(Surface surface);

    public  native void Show();
    public  native void Hide();
    public  native void Pause();
    public  native void Play();
    public native void Open();
    public native void Close();
    public native void Set_use_hwaccel(int use_hwaccel);

    public native void Set_use_rat(int use_rat);
    public native void Set_debug(int debug);
    public native void Set_intpath(String intpath);
    public native void Set_url(String URL);
    public native void Set_crop_win(float x1,float y1,float x2,float y2);
    public native void Set_lowlat(int lowlat);

    public native void Set_encrypted(int encrypted);



    public native String Get_url();





    /**
     * Takes effect on the current track at once and on every track built later.
     */
    public void setVolume(float vol) {
        volume = vol;
        if (curAudioTrack != null)
            curAudioTrack.setVolume(1f * volume);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * If playback has started, the player is closed and reopened around the swap so it restarts on
     * the new surface. Otherwise the surface is only stored for a later Open.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d(TAG, "Surface changed");
        if(Get_started()>0) {
            Close();
            Set_surface(surfaceHolder.getSurface());
            Open();
        } else
            Set_surface(surfaceHolder.getSurface());
    }

    /**
     * Close runs before the surface is cleared, so the player is shut down before it loses its
     * Surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Close();
        Set_surface(null);
    }

    /**
     * Returns false unless the default display has FLAG_SECURE (bit value 2). On VRX040 it
     * also requires HDCP authentication.
     */
    public boolean check_display() {
        WindowManager wm = ((WindowManager) savedContext.getSystemService(Context.WINDOW_SERVICE));
        Display defaultDisplay = wm.getDefaultDisplay();
        int flagsTest = defaultDisplay.getFlags();
        Log.d(TAG,"Display flags are " + flagsTest);
        if ((flagsTest & Display.FLAG_SECURE) <= 0) {
            return false;
        } else {
            if(EulaActivity.isVrx040() && !EulaActivity.isHdcpAuthenticated()) {
                Log.e(TAG,"HDCP not authorized");
                return false;
            }
            return true;
        }
    }
    /**
     * Tries to match the display to a width by height stream at fps, with the path chosen by API
     * level. Below 23 it picks a supported refresh rate, from 30 it sets a fixed-source frame rate
     * on the surface, and in between it scores display modes. Rate or mode changes are applied to
     * the window on the UI thread. Returns false when skipped or when nothing new was chosen.
     */
    public boolean adjust_display(int width, int height,float fps) {


        int api = Build.VERSION.SDK_INT;

        if(EulaActivity.isVrx042()){
                Log.d(TAG, "Ignoring adjust display on VRX042");
                return false;
            }

        WindowManager wm = ((WindowManager) savedContext.getSystemService(Context.WINDOW_SERVICE));
        Display defaultDisplay = wm.getDefaultDisplay();
        float framerate_chosen=-1;
        float framerate=0;

        int modeSelected=-1;
        boolean refresh = false;

        float current_display_framerate;

        if(api < Build.VERSION_CODES.M) {
            current_display_framerate = defaultDisplay.getRefreshRate();
            float[] supported_rates = defaultDisplay.getSupportedRefreshRates();
            float trialrate=0;
            for (float testrate : supported_rates) {
                Log.d(TAG, "Test " + testrate + " total " + supported_rates.length + " current " + current_display_framerate);
                // A supported rate matches when it is within 10% of itself; the last match in the
                // list wins. Example: fps 25 against 50 fails (25 is not under 5), while 24 passes
                // (1 is under 2.4).
                if (Math.abs(testrate - fps) < (0.1 * testrate)) {
                    trialrate = testrate;
                }
            }
            // If nothing matched, trialrate is 0, which leaves framerate unusable and no change is
            // made.
            if (trialrate != current_display_framerate) {
                framerate=trialrate;
            }

        } else if (api >= Build.VERSION_CODES.R){
            // FPS setting in API 30

                if(fps>20 && fps<24.5)
                    framerate_chosen=23.976f;
                else if (fps>24.5 && fps<28)
                    framerate_chosen=50f;
                else if (fps>28 && fps<35)
                    framerate_chosen=59.94f;
                else if (fps>48 && fps<52)
                    framerate_chosen=50f;
                else if (fps>58 && fps<62)
                    framerate_chosen=59.94f;
                // Example mappings: 30 fps goes to 59.94 and 25 fps to 50. Values outside every
                // band, such as 40 or exactly 24.5, leave framerate_chosen at -1, so nothing is
                // requested.
                if(framerate_chosen>0) {
                    Log.d(TAG,"Requesting api 30 change of FPS nom "+fps+" to "+framerate_chosen);
                    // This request goes through a SurfaceControl transaction on the surface, not
                    // the window. This path never sets framerate or modeSelected, so it skips the
                    // UI-thread block below.
                    if(surfv!=null)
                        new SurfaceControl.Transaction().setFrameRate(surfv.getSurfaceControl(),framerate_chosen,Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE).apply();
                    else
                        Log.e(TAG,"Surface is NULL!!");

                }


        } else {
            // FPS setting below API 30: score each supported mode by refresh rate and size
            Display.Mode disp_mode = defaultDisplay.getMode();
            Display.Mode[] mode_list = defaultDisplay.getSupportedModes();
            Log.d(TAG, "Current mode " + disp_mode.getPhysicalWidth() + " x " + disp_mode.getPhysicalHeight() + " at " + disp_mode.getRefreshRate());
            // Each mode scores for rate (exact fps 5, exact double 4, within 1 Hz of fps 2, of
            // double 1) plus size (exact 3, within 10 pixels both ways 2, same as current 1).
            // Example, 1920x1080 at 24: mode 1920x1080@24 scores 8, 1920x1080@48 scores 7, and
            // 3840x2160@24 scores 5, or 6 if it is the current size.
            HashMap<Integer, Integer> mode_score = new HashMap<Integer, Integer>();
            int score = 0;
            int best_mode = -1;

            for (Display.Mode known_mode : mode_list) {
                mode_score.put(known_mode.getModeId(), 0);
                if (Math.abs(known_mode.getRefreshRate() - fps) < 0.01 ) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 5);
                } else if (Math.abs(known_mode.getRefreshRate() - 2 *fps) < 0.01 ) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 4);
                } else if (Math.abs(known_mode.getRefreshRate() - fps) < 1.0) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 2);
                }
                else if (Math.abs(known_mode.getRefreshRate() - 2 *fps) < 1.0) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 1);
                }
                if (known_mode.getPhysicalHeight() == height && known_mode.getPhysicalWidth() == width) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 3);
                } else if (Math.abs(known_mode.getPhysicalHeight() - height) < 10 &&  Math.abs(known_mode.getPhysicalWidth() - width) < 10) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 2);
                } else if (known_mode.getPhysicalHeight() == disp_mode.getPhysicalHeight() && known_mode.getPhysicalWidth() == disp_mode.getPhysicalWidth()) {
                    mode_score.put(known_mode.getModeId(), mode_score.get(known_mode.getModeId()) + 1);
                }
                Log.d(TAG, "Available mode " + known_mode.getModeId() + " " + known_mode.getPhysicalWidth() + " x " + known_mode.getPhysicalHeight() + " at " + known_mode.getRefreshRate() + " score " + mode_score.get(known_mode.getModeId()));
                // The strict comparison keeps the earliest mode on a tie, and a mode scoring 0
                // never wins, which leaves best_mode at -1.
                if (mode_score.get(known_mode.getModeId()) > score) {
                    best_mode = known_mode.getModeId();
                    Log.d(TAG, "Selected mode " + best_mode + " " + known_mode.getPhysicalWidth() + " x " + known_mode.getPhysicalHeight() + " at " + known_mode.getRefreshRate() + " score " + mode_score.get(known_mode.getModeId()) + " vrs " + score);
                    score = mode_score.get(known_mode.getModeId());

                    // Records whether the winning mode changes resolution, which later triggers
                    // regenSurface.
                    refresh = disp_mode.getPhysicalHeight() != known_mode.getPhysicalHeight() || disp_mode.getPhysicalWidth() != known_mode.getPhysicalWidth();
                }
            }
            if(EulaActivity.isVrx040()){
                Log.d(TAG, "VRX mode "+getVRX040Modes());
            }
            int modeId = disp_mode.getModeId();
            // When the best mode is already current, modeSelected stays -1 and the window is left
            // alone.
            if (best_mode != modeId) {
                modeSelected = best_mode;
            }
        }
        int is_enc=Get_encrypted();
        int fs=Get_fullscreen();
        // The container's context must be an Activity, because its window receives the changes
        // below.
        Window win = ((Activity) theview.getContext()).getWindow();
        // Only the pre-23 path sets framerate, and only the 23 to 29 path sets modeSelected.
        if(framerate>0 || modeSelected>-1 ) {
            Log.d(TAG, "Adjust_display " + is_enc+" "+fs+" FPS: " +fps+"/"+ framerate+" ID:"+modeSelected);
            final float rate=framerate;
            final int modeId_lambda = modeSelected;
            final boolean regen=refresh;
            ((Activity) theview.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    // Requiring more than 10 excludes the 0 left when no rate was chosen.
                    if(rate>10) {
                        WindowManager.LayoutParams lp = win.getAttributes();
                        lp.preferredRefreshRate = rate;
                        win.setAttributes(lp);
                        Log.d(TAG, "Updated fps " + rate);
                    }
                    if (modeId_lambda > 0) {
                        WindowManager.LayoutParams lp = win.getAttributes();
                        if(api >= Build.VERSION_CODES.M)
                            lp.preferredDisplayModeId = modeId_lambda;
                        win.setAttributes(lp);
                        Log.d(TAG, "Updated mode " + modeId_lambda);
                        // A resolution change gets a fresh SurfaceView so its surface is created
                        // for the new mode.
                        if(regen)
                            regenSurface();
                    }

                }
            });
            return true;
        }
        // Reached without a window change. On API 30 and later a chosen rate returns true even
        // when the surface was null; every other path returns false here.
        if (framerate_chosen < 0) {
            Log.d(TAG,"Did not find good solution to update display");
            return false;
        }
        return true;

    }



}

/*
 * Shows images in an ImageView placed inside a caller-supplied FrameLayout, from a single image
 * URL, a text playlist or an SMB folder listing. start() picks the mode from the URL suffix.
 * Playlist and folder modes first load a list in an AsyncTask, whose onPostExecute hands it to
 * pictures and starts a repeating CountDownTimer. Each tick of that timer launches a BitmapLoader
 * for the next entry, and the loader sets the decoded bitmap and shows the container on the main
 * thread. setUrl must be called before start, and stop() cancels the tasks and timers and hides
 * the container.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageSlideshow
{
private Context context;
private FrameLayout container;
private ImageView   imageView;
/**
 * Kept so the replacement ImageViews built in resetImageView and placeAt get the same elevation as
 * the first one.
 */
private float      elevation;

/**
 * Seconds between images in folder mode only; startLoading replaces values below 5 with 10.
 */
private int        duration  = 0;
private String     url       = "";
private int        mode      = -1; // 0 single image, 1 playlist, 2 folder
private BitmapLoader  bitmapLoader = null;
private FileListLoader  fileListLoader = null;
private PlaylistLoader  playlistLoader = null;
/**
 * Set true by startLoading and cleared by the first list load's onPostExecute, so only that first
 * load starts tickTimer; later reloads just swap the list.
 */
private boolean    running   = false;
private CountDownTimer    tickTimer = null;
/**
 * Created in start() for every mode; each 5-second tick calls vsmedia.updateURL, and stop() calls
 * vsmedia.stopURL only if this timer exists.
 */
private CountDownTimer    urlRefreshTimer = null;
/**
 * Replaced wholesale by each loader's onPostExecute, never edited in place, so a tick always reads
 * one complete list.
 */
private ArrayList<String> pictures = null;
private int index = 0;
/**
 * Epoch time in whole seconds at which playlist mode may advance to the next entry.
 */
private Long nextTickTime = 0L;


// -------------------------------------------------------------------------------
// constructor
// -------------------------------------------------------------------------------

public ImageSlideshow (Context ct, FrameLayout fl, float el, boolean looping)
 {
  context   = ct;
  container = fl;
  elevation = el;

  // The view fills the container and keeps aspect ratio; the container stays hidden until a
  // BitmapLoader succeeds and calls show.
  imageView = new ImageView(context);
  imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
  imageView.setElevation(el);
  imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
  container.addView(imageView);
 
  hide();
 }

// -------------------------------------------------------------------------------
// start
// -------------------------------------------------------------------------------


private void startLoading ()
 {
  if (mode == 2)
   {
   pictures = new ArrayList<String>();
   fileListLoader = new FileListLoader();

   index=0;
   // For example, 3 becomes 10, while 5 is kept as 5.
   if (duration<5) duration=10;

   // Runs 500000 ms with one tick per duration, and onFinish restarts it so it cycles
   // indefinitely. It is not started here; the list loader's onPostExecute starts it once the list
   // arrives.
   tickTimer = new CountDownTimer(500000, duration*1000)
    {
     public void onTick(long millisUntilFinished)
      {
      if (index<pictures.size())
       {
       // If the previous decode is still running, index is not advanced, so the same picture is
       // tried again on the next tick.
       if ((bitmapLoader == null) || (bitmapLoader.getStatus() == AsyncTask.Status.FINISHED))
        {
        // Entries of two characters or fewer are skipped, but index still advances past them.
        if (pictures.get(index).length() > 2)
         {
         Log.i("VSSIGN", "Getting " + pictures.get(index));
         bitmapLoader = new BitmapLoader();
         bitmapLoader.execute(pictures.get(index));
         }

        index++;
        }
       else
        { Log.d("VSSIGN", "Previous decode not complete, waiting"); }
       }
      else
       {
       Log.e("VSSIGN", "Invalid picture index " + index);
       // An empty list, for example after a failed listing, lands here on every tick; 10000 is
       // above its size, so the reload below runs.
       index = 10000;
       }

      // At the end of the list the list is reloaded and playback wraps to the first entry. The
      // loader's new list replaces pictures when it finishes; until then ticks read the old one.
      if (index >= pictures.size())
       {
       fileListLoader = new FileListLoader();
       fileListLoader.execute(url);
       index = 0;
       }
      }

     public void onFinish()
      {
      // Restarting here keeps the timer cycling.
      tickTimer.start();
      }
    };

   // Must be set before the listing finishes, or onPostExecute would never start tickTimer.
   running = true;
   fileListLoader.execute(url);
   }

  else
   if (mode == 1)
    {
    pictures = new ArrayList<String>();
    playlistLoader = new PlaylistLoader();

    index=0;

    // The 250 ms tick only polls; the real pace comes from nextTickTime, which is in seconds.
    tickTimer = new CountDownTimer(6000000, 250)
     {
     public void onTick(long millisUntilFinished)
      {
      Long now = System.currentTimeMillis() / 1000;
      if (now>=nextTickTime)
       {
       if (index<pictures.size())
        {
        if (pictures.get(index).length() > 2)
         {
         String line = pictures.get(index);
         String[] parts = line.split("\\s+");

         Integer len = 10;
         if (parts.length>1)
          {
          try
           { len = Integer.parseInt(parts[1]); }
          catch (NumberFormatException e)
           { Log.e("VSSIGN", "Invalid duration in line " + line); }
          }
         // The default is 10, values below 2 become 2 (so "a.jpg 1" holds 2 s), and values above
         // 500000 become 600.
         if (len<2) len = 2;
         if (len>500000) len = 600;

         // Waits until the next multiple of len in epoch seconds: now=1003 and len=10 give
         // 1003-3+10 = 1010.
         if (line.startsWith("SYNC"))
          { nextTickTime = (now - now%len) + len; }

         else
          {
          // Unlike folder mode, this branch does not check whether the previous BitmapLoader has
          // finished before starting a new one.
          bitmapLoader = new BitmapLoader();
          bitmapLoader.execute(parts[0]);

          nextTickTime = now + len;
          }
         }

        // A skipped short line leaves nextTickTime unchanged, so the following entry is handled on
        // the next 250 ms tick.
        index++;
        }
       else
        {
        Log.e("VSSIGN", "Invalid picture index " + index);
        index = 10000;
        }

       // Until the reloaded list arrives, playback restarts from index 0 of the old list.
       if (index >= pictures.size())
        {
        playlistLoader = new PlaylistLoader();
        playlistLoader.execute(url);
        index = 0;
        }
       }
      }

     public void onFinish()
      {
      tickTimer.start();
      }
    };

    running   = true;
    // Zero makes the first tick after the list arrives act immediately.
    nextTickTime = 0L;
    playlistLoader.execute(url);
    }


 }


// -------------------------------------------------------------------------------
// hide
// -------------------------------------------------------------------------------

public void hide ()
 {
 if (container!=null)
  { container.setVisibility(View.GONE); }
 }

// -------------------------------------------------------------------------------
// resetImageView
// -------------------------------------------------------------------------------

public void resetImageView ()
 {
 if (imageView!=null)
  { container.removeView(imageView);
  }

 // The fresh view starts without a bitmap, so the screen stays blank until the next BitmapLoader
 // finishes.
 imageView = new ImageView(context);
 imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
 imageView.setElevation(elevation);
 imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
 container.addView(imageView);
 }

// -------------------------------------------------------------------------------
// placeAt
// -------------------------------------------------------------------------------

public void placeAt (int left, int top, int width, int height)
 {
 if (imageView!=null)
  { container.removeView(imageView);
  }

 imageView = new ImageView(context);

 ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
 imageView.setLayoutParams(layoutParams);

 imageView.setElevation(elevation);
 // Sized to exactly width by height and shifted by translation to left/top; FIT_XY stretches the
 // image to that box regardless of its aspect ratio.
 imageView.setScaleType(ImageView.ScaleType.FIT_XY);
 container.addView(imageView);
 imageView.setTranslationX(left);
 imageView.setTranslationY(top);
 }

// -------------------------------------------------------------------------------
// show
// -------------------------------------------------------------------------------

public void show ()
 {
 if (container!=null)
  { container.setVisibility(View.VISIBLE); }
 }

// -------------------------------------------------------------------------------
// stop
// -------------------------------------------------------------------------------

public void stop ()
 {
  // Cleared so that a list load still in flight will not start the tick timer.
  running = false;

  if (bitmapLoader!=null)
  {bitmapLoader.cancel(true); }

  if (fileListLoader!=null)
  {fileListLoader.cancel(true); }

  if (playlistLoader!=null)
  {playlistLoader.cancel(true); }

  if (tickTimer!=null)
   {tickTimer.cancel(); tickTimer=null; }

  if (urlRefreshTimer!=null)
   {urlRefreshTimer.cancel(); urlRefreshTimer=null; vsmedia.stopURL(url);} 

  hide();
 }

// -------------------------------------------------------------------------------
// start
// -------------------------------------------------------------------------------

public void start ()
 {
 // Mode is chosen by suffix, ignoring case.
 String lower = url.toLowerCase();
 if (lower.endsWith(".txt"))      { mode=1; startLoading(); }
 else if (lower.endsWith(".jpeg") || lower.endsWith(".jpg") || lower.endsWith(".png"))
      { mode=0; 
      bitmapLoader = new BitmapLoader();
      bitmapLoader.execute(url);
      }

 else         { mode=2; startLoading(); }

 // Ticks every 5 seconds, and onFinish restarts it, so it runs until stop() cancels it.
 urlRefreshTimer = new CountDownTimer(500000, 5 * 1000)
  {
  public void onTick(long millisUntilFinished)
   {
   vsmedia.updateURL(url);
   }

   public void onFinish()
    {
    urlRefreshTimer.start();
    }
  };

 urlRefreshTimer.start();
 }

// -------------------------------------------------------------------------------
// setDuration
// -------------------------------------------------------------------------------

public void setDuration (int dur)
 {
 Log.d("VSSIGN", "Setting duration to " + dur);
 // Only read when startLoading runs in folder mode, so a change takes effect at the next start.
 duration = dur;
 }

// -------------------------------------------------------------------------------
// setLooping
// -------------------------------------------------------------------------------

public void setLooping (boolean looping)
 {
 }

// -------------------------------------------------------------------------------
// setUrl
// -------------------------------------------------------------------------------

public void setUrl (String newUrl)
 {
 // Only the scheme is lowercased, so "SMB:" and "HTTP:" match; the rest keeps its case.
 int colon = newUrl.indexOf(':');
 // With no colon, colon is -1, the first substring is empty and the whole string is kept
 // unchanged.
 url = newUrl.substring(0, colon + 1).toLowerCase() + newUrl.substring(colon + 1);
 }

// -------------------------------------------------------------------------------
// release
// -------------------------------------------------------------------------------

public void release ()
 {
 // stop() runs first so no pending task or tick keeps using the view that is removed here.
 stop();
 if (imageView!=null)
  { container.removeView(imageView);
  imageView = null;
  }
 } 

// -------------------------------------------------------------------------------
// Samba File list loader
// -------------------------------------------------------------------------------
 
private class FileListLoader extends AsyncTask<String, Void, Long>
{
// Filled in the background and handed to pictures on the main thread, where the ticks read it.
private ArrayList<String> found = new ArrayList<String>();

@Override
protected Long doInBackground (String... urls)
 {
 // Only smb: URLs are listed; any other scheme leaves found empty.
 String u = urls[0];
 if (u.startsWith("smb:"))
  { if (!url.endsWith("/"))
     {
     url = url + '/';
     }

   try
    {
    // Clearing first means a failed listing hands an empty list to pictures.
    found.clear();
    SmbFile smbFile;
    // URLs containing '@' use the one-argument constructor. All others are also given NtlmPasswordAuthentication.ANONYMOUS.
    if (u.contains("@"))
     { smbFile = new SmbFile(u); }
    else
     {
     NtlmPasswordAuthentication auth    = NtlmPasswordAuthentication.ANONYMOUS;
     smbFile = new SmbFile(u, auth);
     }

    SmbFile[] files = smbFile.listFiles();
    for (SmbFile file : files)
     {
     // The path as jcifs reports it is stored and later passed unchanged to BitmapLoader.
     String fname = file.getPath();
     String lower = fname.toLowerCase();
     if (lower.endsWith(".jpg") ||
         lower.endsWith(".jpeg")||
         lower.endsWith(".png") )
      {
      // Only names with an image extension, in any case, are kept. Everything else in the listing
      // is ignored.
      found.add(fname);
      Log.d("VSSIGN", "Adding file " + fname);
      }
     } 

   Log.d("VSSIGN", "Files complete ");
   }

  catch (Exception e)
   { Log.e("VSSIGN", "Samba access error " + e.toString()); }
  }
 else
  { Log.d("VSSIGN", "URL " + u + " not supported"); }
 // The Long result carries no information, and onPostExecute ignores it.
 return (0L);
 }

@Override
protected void onPostExecute (Long result)
 {
 // Runs on the main thread, so swapping pictures here cannot race with the tick handler that reads
 // it.
 pictures = found;
 if (running)
  {
  running = false;

  if (tickTimer!=null) tickTimer.start();
  }
 }
}

// -------------------------------------------------------------------------------
// PlaylistLoader
// -------------------------------------------------------------------------------

private class PlaylistLoader extends AsyncTask<String, Void, Long>
{
// Filled in the background and handed to pictures on the main thread, where the ticks read it.
private ArrayList<String> found = new ArrayList<String>();

@Override
protected Long doInBackground (String... urls)
 {
 String u = urls[0];

 // The new list starts empty, so a failed read leaves pictures empty and the tick handler reloads
 // again.
 found.clear();
 // Only smb: and http: are read; any other scheme, https included, is logged and yields an empty
 // list.
 if (u.startsWith("smb:"))
  { try
     {
     SmbFile smbFile;
     if (u.contains("@"))
      { smbFile = new SmbFile(u); }
     else
      {
      NtlmPasswordAuthentication auth    = NtlmPasswordAuthentication.ANONYMOUS;
      smbFile = new SmbFile(u, auth);
      }

     SmbFileInputStream sis = new SmbFileInputStream(smbFile);
     BufferedReader br = new BufferedReader(new InputStreamReader(sis, "UTF-8"));

     String line;
     // Every line is kept, blanks included; the tick handler later skips lines of two characters
     // or fewer.
     while ((line = br.readLine()) != null)
      { found.add(line); }

     br.close();
     sis.close();
     }
 
   catch (Exception e)
    { Log.e("VSSIGN", "Samba access error " + e.toString()); }
   }

 else
  if (u.startsWith("http:"))
   { try
      {
      URL url = new URL(u);
      HttpURLConnection cli = (HttpURLConnection)url.openConnection();
      cli.setDoInput(true);
      cli.connect();
 
      InputStream sis = cli.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(sis, "UTF-8"));
 
      String line;
      while ((line = br.readLine()) != null)
       { found.add(line); }
 
      br.close();
      cli.disconnect();
      if (sis!=null) sis.close();
      }
 
    catch (Exception e)
     { Log.e("VSSIGN", "Http access error " + e.toString()); }
    }

  else
   { Log.d("VSSIGN", "URL " + u + " not supported"); }
 return (0L);
 }

@Override
protected void onPostExecute (Long result)
 {
 pictures = found;
 if (running)
  {
  running = false;

  if (tickTimer!=null) tickTimer.start();
  }
 }
}

// -------------------------------------------------------------------------------
// Bitmap loader
// -------------------------------------------------------------------------------

private class BitmapLoader extends AsyncTask<String, Void, Long>
{
/**
 * Written in doInBackground and read in onPostExecute; it stays null when the fetch or the decode
 * fails.
 */
Bitmap bitmap = null;

@Override
protected Long doInBackground (String... url)
 {
 String u=url[0];

 if (u.startsWith("smb:"))
  { try
     {
     SmbFile smbFile;
     if (u.contains("@"))
      { smbFile = new SmbFile(u); }
     else
      {
      NtlmPasswordAuthentication auth    = NtlmPasswordAuthentication.ANONYMOUS;
      smbFile = new SmbFile(u, auth);
      }

     SmbFileInputStream sis = new SmbFileInputStream(smbFile);
     // decodeStream returns null for data it cannot decode, which leads to the "No bitmap" branch
     // while the previous image stays on screen.
     bitmap = BitmapFactory.decodeStream(sis);
     sis.close();
     }
 
   catch (Exception e)
    { Log.e("VSSIGN", "Samba access error " + e.toString()); }
   }
 else
  if (u.startsWith("http:"))
   { try
      { 
      URL url1 = new URL(u);
      HttpURLConnection  cli = (HttpURLConnection)url1.openConnection();
      cli.setDoInput(true);
      cli.connect();
 
      InputStream sis = cli.getInputStream();
      bitmap = BitmapFactory.decodeStream(sis);
 
      cli.disconnect();
      if (sis!=null) sis.close();
      }
 
    catch (Exception e)
     { Log.e("VSSIGN", "Http access error " + e.toString()); }
    }

  else
   { Log.d("VSSIGN", "URL " + u + " not supported"); }

 return(0L);
 }
@Override
protected void onPostExecute (Long result)
 {
 // show() runs on every successful decode, which is what first reveals the container hidden by the
 // constructor.
 if (bitmap!=null)
  { imageView.setImageBitmap(bitmap); 
    show();
    Log.d("VSSIGN", "Bitmap generated");
  }
 else
  { Log.e("VSSIGN", "No bitmap");
  }

 }
}

}

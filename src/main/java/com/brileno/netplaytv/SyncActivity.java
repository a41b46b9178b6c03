/*
 * Pulls a configuration snapshot from a networked controller over a line-based text protocol and
 * republishes it as stored tables and as TV home-screen entries. The inner handler gets every
 * reply line. An "OK" line ends a step: based on the line received just before it, the handler
 * resets that step's tables and sends the next query. Queries therefore run in a fixed chain from
 * URLs through sinks, sources, IR, OSD, tiles, presets, macros and tuner channels to a version
 * query. Lines between OKs are parsed for the step held in lastCommand and placed by a running
 * counter, and once the version step completes everything is saved through SourceConfig, published
 * as preview programs or recommendation notifications, and summarised on screen. The activity owns
 * the connection, two spinners whose requests are drawn by the OSD and tile views, and buttons for
 * permissions, media cleanup and a service request.
 */
package com.brileno.netplaytv;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recommendation.app.ContentRecommendation;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncActivity extends BaseDrawerActivity
{
    /**
     * All parsing state lives in fields and persists across reconnects, because onCreate builds
     * one handler that each new connection from connectVmm reuses.
     */
    public class VmmMessageHandler implements TaskCallback
    {
        /**
         * Table sizes come from integer resources read when the handler is constructed. This inner
         * class calls the activity's getApplicationContext, so it can only be built once the
         * activity has a context, as onCreate does.
         */
        private final int maxSinks = getApplicationContext().getResources().getInteger(R.integer.max_sinks);
        private final int maxSources = getApplicationContext().getResources().getInteger(R.integer.max_sources);
        private final int maxChannels = getApplicationContext().getResources().getInteger(R.integer.max_channels);

        /**
         * Shared counter for every table-building and publishing loop in onResult; it is a field
         * rather than a local, so each loop resets it before use.
         */
        private int loopIndex;
        /**
         * Step whose data lines are currently being parsed. An OK closing a step sets it, and
         * every non-OK line is routed by it.
         */
        private String lastCommand = "";
        /**
         * Previous line received. When an OK arrives it names the step that just ended; for
         * example, a "QSINKNAME" line followed by "OK" selects the sink branch.
         */
        private String lastResponse;
        /**
         * While either pending flag is set, the next data lines are layout coordinates and take
         * priority over parsing by lastCommand.
         */
        private boolean osdPending;
        private boolean tilePending;
        /**
         * Set by the OK after QSTATVER; it triggers saving and publishing at the end of that same
         * onResult call.
         */
        private boolean versionReceived;
        /**
         * The loaded flags only feed the summary text and are cleared after each publish.
         */
        private boolean urlsLoaded;
        private boolean sinksLoaded;
        private boolean sourcesLoaded;
        private boolean irLoaded;
        private boolean hdhrLoaded;
        private boolean presetsLoaded;
        private boolean osdLoaded;
        private boolean tileLoaded;
        /**
         * Number of non-OK lines since the last OK, used as the table slot for each data line.
         * Macro lines instead carry their own slot number.
         */
        private int responseIndex;

        /**
         * Lists are created with capacity only, so they stay empty until the OK for their step
         * fills them with defaults. ArrayList.set on a data line needs that slot to exist, or it
         * throws IndexOutOfBoundsException.
         */
        private ArrayList<String> urls = new ArrayList<String>(maxSources);
        private ArrayList<Boolean> urlStreams = new ArrayList<Boolean>(maxSources);
        private ArrayList<String> sinkNames = new ArrayList<String>(maxSinks);
        private ArrayList<Integer> sourceIcons = new ArrayList<Integer>(maxSources);
        /**
         * Masks default to true. A data line whose flag column is 0 sets a mask false, and false
         * is what marks an entry for display and publishing.
         */
        private ArrayList<Boolean> sinkMasks = new ArrayList<Boolean>(maxSinks);
        private ArrayList<String> sourceNames = new ArrayList<String>(maxSources);
        private ArrayList<Boolean> sourceMasks = new ArrayList<Boolean>(maxSources);
        private ArrayList<Boolean> sourceIR = new ArrayList<Boolean>(maxSources);
        private ArrayList<String> sourceIRList = new ArrayList<String>(maxSources);
        private ArrayList<Integer> hdhrNums = new ArrayList<Integer>(maxChannels);
        private ArrayList<String> hdhrNames = new ArrayList<String>(maxChannels);
        private ArrayList<Integer> hdhrFavs = new ArrayList<Integer>(maxChannels);
        private ArrayList<String> presetNames = new ArrayList<String>(16);
        private ArrayList<Boolean> presetMasks = new ArrayList<Boolean>(16);
        private ArrayList<String> osdNameList = new ArrayList<String>(16);
        private ArrayList<Boolean> osdMasks = new ArrayList<Boolean>(16);
        private ArrayList<String> tileNameList = new ArrayList<String>(16);
        private ArrayList<Boolean> tileMasks = new ArrayList<Boolean>(16);
        private ArrayList<String> macroNames = new ArrayList<String>(99);
        private ArrayList<Boolean> macroMasks = new ArrayList<Boolean>(99);
        private ArrayList<String> windowNames = new ArrayList<String>(16);
        private ArrayList<Boolean> windowMasks = new ArrayList<Boolean>(16);
        /**
         * Window rectangles in the coordinates the device reports, held as doubles to match
         * SourceConfig's double-list storage.
         */
        private ArrayList<Double> windowX1 = new ArrayList<Double>(16);
        private ArrayList<Double> windowX2 = new ArrayList<Double>(16);
        private ArrayList<Double> windowY1 = new ArrayList<Double>(16);
        private ArrayList<Double> windowY2 = new ArrayList<Double>(16);
        /**
         * Row ids of the preview programs inserted at the last publish, kept so the next publish
         * can delete them first.
         */
        private ArrayList<Long> programIds = new ArrayList<Long>();

        /**
         * Starts waiting for the first OK. lastCommand is empty, so any data line arriving before
         * a step starts matches no branch and only advances the counter.
         */
        public VmmMessageHandler()
        {
            lastResponse = "";
            responseIndex = 0;
            osdPending=false;
            tilePending=false;
            versionReceived=false;
            urlsLoaded=false;
            sinksLoaded=false;
            sourcesLoaded=false;
            irLoaded=false;
            hdhrLoaded=false;
            presetsLoaded=false;
            osdLoaded=false;
            tileLoaded=false;
        }

        @Override
        public void onResult(String result)
        {
            Log.d("Sync","Vmm receive " + result);

            // An OK closes a step. lastResponse, the line just before it, decides which step, and
            // the counter restarts so the following data lines index from slot 0.
            if(result.equals("OK"))
            {
                responseIndex=0;

                // Last step of the chain. It only sets the flag; saving and publishing below run
                // in this same call.
                if(lastResponse.equals("QSTATVER"))
                {
                    versionReceived=true;
                }
                else if(lastResponse.startsWith("QGETOSDF"))
                {
                    // OSD layout requests come from the OSD spinner as QGETOSDF plus a three-digit
                    // slot, which is why startsWith is used instead of equals.
                    responseIndex=0;
                    Log.d("Sync","Start OSD");
                    lastCommand=lastResponse;
                    osdPending=true;
                }
                else if(lastResponse.startsWith("QGETTILE"))
                {
                    // Tile requests come from the tile spinner. The view is cleared and the window
                    // tables are refilled with defaults (mask true, "Win n", zero rectangle) for
                    // maxChannels entries before the 16 coordinate lines arrive.
                    responseIndex=0;
                    lastCommand=lastResponse;
                    tilePending=true;
                    tileDrawableView.hideAll();
                    for(windowNames.clear(),windowMasks.clear(),windowX1.clear(),windowX2.clear(),windowY1.clear(),windowY2.clear(),loopIndex=0;loopIndex<maxChannels;loopIndex++)
                    {
                        windowMasks.add(loopIndex,true);
                        windowNames.add(loopIndex,"Win "+(loopIndex+1));
                        windowX1.add(loopIndex,0.0);
                        windowX2.add(loopIndex,0.0);
                        windowY1.add(loopIndex,0.0);
                        windowY2.add(loopIndex,0.0);
                    }
                }
                else if(lastResponse.equals("QGETSDURL"))
                {
                    // Create URL table
                    urlsLoaded=true;
                    // Each chained step follows the same pattern: flag it loaded, refill its
                    // tables with defaults, record it in lastCommand so the coming lines are
                    // parsed for it, then send the next query terminated by a carriage return. URL
                    // slots start empty with no stream flag.
                    for(urls.clear(),urlStreams.clear(),loopIndex=0;loopIndex<maxSources;loopIndex++)
                    {
                        urls.add(loopIndex,"");
                        urlStreams.add(loopIndex,false);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QSINKNAME\r");
                }
                else if(lastResponse.equals("QSINKNAME"))
                {
                    // Create sink names table
                    sinksLoaded=true;
                    for(sinkNames.clear(),sinkMasks.clear(),loopIndex=0;loopIndex<maxSinks;loopIndex++)
                    {
                        sinkNames.add(loopIndex,"");
                        sinkMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;

                    vmmConnection.send("QSRCNAME\r");
                }
                else if(lastResponse.equals("QSRCNAME"))
                {
                    sourcesLoaded=true;

                    // Create source names table
                    for(sourceNames.clear(),sourceIcons.clear(),sourceMasks.clear(),loopIndex=0;loopIndex<maxSources;loopIndex++)
                    {
                        sourceNames.add(loopIndex,"");
                        sourceIcons.add(loopIndex,0);
                        sourceMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QSRCIR\r");
                }
                else if(lastResponse.equals("QSRCIR"))
                {
                    irLoaded=true;

                    // Create source IR table
                    for(sourceIR.clear(),sourceIRList.clear(),loopIndex=0;loopIndex<maxSources;loopIndex++)
                    {
                        sourceIR.add(loopIndex,false);
                        sourceIRList.add(loopIndex,"");
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QOSDNAME\r");
                }
                else if(lastResponse.equals("QOSDNAME"))
                {
                    // OSD and tile name tables hold 8 slots, the same 8 slots onCreate scans and
                    // the 1–8 range the spinners accept.
                    osdLoaded=true;

                    // Create OSD names table
                    for(osdNameList.clear(),osdMasks.clear(),loopIndex=0;loopIndex<8;loopIndex++)
                    {
                        osdNameList.add(loopIndex,"");
                        osdMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QTILENAME\r");
                }
                else if(lastResponse.equals("QTILENAME"))
                {
                    tileLoaded=true;

                    // Create tile names table
                    for(tileNameList.clear(),tileMasks.clear(),loopIndex=0;loopIndex<8;loopIndex++)
                    {
                        tileNameList.add(loopIndex,"");
                        tileMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QPSETNAME\r");
                }
                else if(lastResponse.equals("QPSETNAME"))
                {
                    // Presets get 16 slots, all masked until a data line clears one.
                    presetsLoaded=true;

                    // Create preset names table
                    for(presetNames.clear(),presetMasks.clear(),loopIndex=0;loopIndex<16;loopIndex++)
                    {
                        presetNames.add(loopIndex,"");
                        presetMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QMACRONAME\r");
                }
                else if(lastResponse.equals("QMACRONAME"))
                {
                    // Macro tables hold 99 slots. This step sets no loaded flag, so the summary
                    // has no macro line.
                    for(macroNames.clear(),macroMasks.clear(),loopIndex=0;loopIndex<99;loopIndex++)
                    {
                        macroNames.add(loopIndex,"");
                        macroMasks.add(loopIndex,true);
                    }
                    lastCommand=lastResponse;
                    vmmConnection.send("QSTATHDHRLUP\r");
                }
                else if(lastResponse.equals("QSTATHDHRLUP"))
                {
                    // The tuner channel table is sized by maxChannels, and data lines past that
                    // count are skipped by the bound check in the parsing branch.
                    hdhrLoaded=true;

                    // Create HDHR channel table
                    for(hdhrNums.clear(),hdhrNames.clear(),hdhrFavs.clear(),loopIndex=0;loopIndex<maxChannels;loopIndex++)
                    {
                        hdhrNums.add(loopIndex,0);
                        hdhrNames.add(loopIndex,"");
                        hdhrFavs.add(loopIndex,0);
                    }
                    lastCommand=lastResponse;
                    // QSTATVER ends the chain; its OK sets versionReceived.
                    vmmConnection.send("QSTATVER\r");
                }
            }
            else
            {
                // For non-OK lines, layout replies take priority, then lines are parsed by
                // lastCommand. Every branch falls through to the counter increment at the end.
                if(osdPending)
                {
                    // The OSD reply is one line "x1 x2 y1 y2". For example, "100 500 50 300"
                    // passes the check and highlights that rectangle, while a degenerate or
                    // unparsable line leaves the view as it was; either way the pending state ends
                    // with this first line.
                    if(responseIndex==0)
                    {
                        Log.d("Sync","Finish OSD "+result);

                        Pattern s=Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+)");
                        Matcher sm = s.matcher(result);
                        if (sm.matches())
                        {
                            final int x1 =Integer.parseInt(sm.group(1));
                            final int x2 =Integer.parseInt(sm.group(2));
                            final int y1 =Integer.parseInt(sm.group(3));
                            final int y2 =Integer.parseInt(sm.group(4));
                            Log.d("Sync",x1+" "+x2+" "+y1+" "+y2);

                            // Both spans must be positive: x2<=x1 or y2<=y1 means there is no
                            // rectangle to draw.
                            if(!(x2<=x1) && !(y2<=y1))
                            {
                                // View changes from this handler go through runOnUiThread, which
                                // runs them directly on the UI thread and posts them from any
                                // other thread.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        osdDrawableView.setHighlightBounds(x1,x2,y1,y2);
                                        osdDrawableView.invalidate();
                                    }
                                });
                            }
                        }
                        osdPending=false;
                        responseIndex=0;
                    }
                    else if(responseIndex>1)
                    {
                        osdPending=false;
                        responseIndex=0;
                    }
                }
                else if(tilePending)
                {
                    // Tile replies are 16 lines indexed 0–15 by the counter. A valid third line
                    // such as "0 960 0 540" draws tile 2 and marks window 2 present (mask false)
                    // with those coordinates.
                    if(responseIndex<16)
                    {
                        Pattern s=Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+)");
                        Matcher sm = s.matcher(result);
                        if (sm.matches())
                        {
                            final int x1=Integer.parseInt(sm.group(1));
                            final int x2=Integer.parseInt(sm.group(2));
                            final int y1=Integer.parseInt(sm.group(3));
                            final int y2=Integer.parseInt(sm.group(4));
                            Log.d("Sync","storing idx"+responseIndex+" "+x1+" "+x2+" "+y1+" "+y2);

                            if((x2>x1) && (y2>y1))
                            {
                                tileDrawableView.setTile(responseIndex, x1, x2, y1, y2);
                                windowMasks.set(responseIndex,false);
                                windowX1.set(responseIndex,(double)x1);
                                windowX2.set(responseIndex,(double)x2);
                                windowY1.set(responseIndex,(double)y1);
                                windowY2.set(responseIndex,(double)y2);
                            }
                        }
                        // The sixteenth line ends the tile step and saves the window tables.
                        // Windows the device left undefined are saved with their defaults.
                        if(responseIndex==15)
                        {
                            tilePending=false;
                            responseIndex=0;
                            SourceConfig p = new SourceConfig(getApplicationContext());
                            p.putStringList("swinName",windowNames);
                            p.putBooleanList("swinMask",windowMasks);
                            p.putDoubleList("swinX1",windowX1);
                            p.putDoubleList("swinX2",windowX2);
                            p.putDoubleList("swinY1",windowY1);
                            p.putDoubleList("swinY2",windowY2);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    tileDrawableView.invalidate();
                                }
                            });
                        }
                    }
                    else if(responseIndex>15)
                    {
                        tilePending=false;
                        responseIndex=0;
                    }
                }
                else if(lastCommand.equals("QGETSDURL"))
                {
                    // URL lines are "index url streamflag" with flexible spacing and optional
                    // trailing space. For example, "3 stream-path 1" stores urls[3] and marks it a
                    // stream.
                    Pattern s=Pattern.compile("(\\d+)\\s+(\\S+)\\s+(\\d+)\\s*");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        Log.d("Sync", "Match " + sm.group(1) + sm.group(2) + sm.group(3));
                        // An index outside 0..maxSources-1 is dropped. A stream flag of 0 leaves
                        // the default false, since only positive values set it.
                        if((Integer.parseInt(sm.group(1))>=0) && (Integer.parseInt(sm.group(1))<maxSources))
                        {
                            urls.set(Integer.parseInt(sm.group(1)), sm.group(2));
                            if(Integer.parseInt(sm.group(3))>0)
                                urlStreams.set(Integer.parseInt(sm.group(1)), true);
                        }
                    }
                }
                else if(lastCommand.equals("QSINKNAME"))
                {
                    // Name lines are "name flag", with no spaces in the name. If the third line is
                    // "Lounge 0", sinkNames[2] becomes "Lounge" and its mask is cleared; lines
                    // that don't match still advance the slot counter.
                    Pattern s=Pattern.compile("(\\S+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        sinkNames.set(responseIndex, sm.group(1));
                        if(Integer.parseInt(sm.group(2))==0)
                        {
                            sinkMasks.set(responseIndex, false);
                        }
                    }
                }
                else if(lastCommand.equals("QPSETNAME"))
                {
                    Pattern s=Pattern.compile("(\\S+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        presetNames.set(responseIndex,sm.group(1));
                        if(Integer.parseInt(sm.group(2))==0)
                        {
                            presetMasks.set(responseIndex,false);
                        }
                    }
                }
                else if(lastCommand.equals("QOSDNAME"))
                {
                    Pattern s=Pattern.compile("(\\S+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        osdNameList.set(responseIndex,sm.group(1));
                        if(Integer.parseInt(sm.group(2))==0)
                        {
                            osdMasks.set(responseIndex,false);
                        }
                    }
                }
                else if(lastCommand.equals("QTILENAME"))
                {
                    Pattern s=Pattern.compile("(\\S+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        tileNameList.set(responseIndex,sm.group(1));
                        if(Integer.parseInt(sm.group(2))==0)
                        {
                            tileMasks.set(responseIndex,false);
                        }
                    }
                }
                else if(lastCommand.equals("QSRCNAME"))
                {
                    // Source lines add an icon number. "Camera 0 4" stores the name, clears the
                    // mask and records icon 4, which later selects the card_source_4 drawable as
                    // the poster.
                    Pattern s=Pattern.compile("(\\S+) (\\d+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        sourceNames.set(responseIndex, sm.group(1));
                        if(Integer.parseInt(sm.group(2))==0)
                        {
                            sourceMasks.set(responseIndex, false);
                        }
                        if(Integer.parseInt(sm.group(3))<0)
                        {
                        }
                        sourceIcons.set(responseIndex,Integer.parseInt(sm.group(3)));
                    }
                }
                else if(lastCommand.equals("QSRCIR"))
                {
                    // IR lines are stored as received. Any line containing the character 1 marks
                    // that source as IR-capable.
                    if(result.contains("1"))
                    {
                        sourceIR.set(responseIndex,true);
                    }
                    sourceIRList.set(responseIndex,result);
                }
                else if(lastCommand.equals("QSTATHDHRLUP"))
                {
                    // Tuner lines are "number name fav". For example, "7 News 1" stores 7, "News"
                    // and 1 in the three channel tables at the current slot.
                    Pattern s=Pattern.compile("(\\d+) (\\S+) (\\d+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches() && responseIndex<maxChannels)
                    {
                        Log.d("Sync","storing idx"+responseIndex);
                        hdhrNums.set(responseIndex,Integer.parseInt(sm.group(1)));
                        hdhrNames.set(responseIndex,sm.group(2));
                        hdhrFavs.set(responseIndex,Integer.parseInt(sm.group(3)));
                    }
                }
                else if(lastCommand.equals("QMACRONAME"))
                {
                    // Macro lines name their own slot: "12 Movie" stores at slot 12 and marks it
                    // present. The counter is overwritten here, so the increment below never
                    // decides where a macro lands.
                    Pattern s=Pattern.compile("(\\d+) (\\S+)");
                    Matcher sm = s.matcher(result);
                    if (sm.matches())
                    {
                        responseIndex=Integer.parseInt(sm.group(1));
                        if(responseIndex<99)
                        {
                            Log.d("Sync","storing idx"+responseIndex);
                            macroNames.set(responseIndex,sm.group(2));
                            macroMasks.set(responseIndex,false);
                        }
                    }
                }
                // Moves to the next slot for the following data line; every OK resets this to 0.
                responseIndex++;
            }

            // Kept so the next OK can tell which step it closes.
            lastResponse = result;
            // Publish phase, run once per completed chain. In the normal chain every table has
            // been filled by this point, so the get calls below find all of their slots.
            if(versionReceived)
            {
                String lastUpdate;

                // Store results to disk
                SourceConfig p = new SourceConfig(getApplicationContext());
                // Each table is written under a fixed key, and readers such as onCreate look up
                // the same keys, e.g. osdName and osdMask.
                p.putStringList("urls", urls);
                p.putBooleanList("urlsStream", urlStreams);
                p.putIntegerList("sourceIcon", sourceIcons);
                p.putStringList("sinkName", sinkNames);
                p.putBooleanList("sinkMask", sinkMasks);
                p.putStringList("sourceName", sourceNames);
                p.putBooleanList("sourceMask", sourceMasks);
                p.putBooleanList("sourceIR", sourceIR);
                p.putStringList("sourceIRlist", sourceIRList);
                p.putStringList("hdhrName", hdhrNames);
                p.putIntegerList("hdhrNum", hdhrNums);
                p.putIntegerList("hdhrFav", hdhrFavs);
                p.putStringList("psetName", presetNames);
                p.putBooleanList("psetMask", presetMasks);
                p.putStringList("osdName", osdNameList);
                p.putBooleanList("osdMask", osdMasks);
                p.putStringList("tileName", tileNameList);
                p.putBooleanList("tileMask", tileMasks);
                p.putStringList("macroName",macroNames);
                p.putBooleanList("macroMask",macroMasks);

                // Formatted in the default locale and time zone as weekday, day, month, year and
                // hour:minute.
                lastUpdate=new SimpleDateFormat("EEE, d MMM yyyy HH:mm").format(Calendar.getInstance().getTime());
                p.putString("LastUpdated",lastUpdate);

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String vmmIp = pref.getString("VmmIP", "");
                // Stays -1 when no sink number has been saved. It is embedded in every program id
                // built below.
                int sinkNum = pref.getInt("VmmSinknum",-1);

                // The summary lists which steps completed in this chain, for display once
                // publishing ends.
                String returnString = "Last Updated: "+lastUpdate+"\n";
                returnString+="Vmm IP: "+vmmIp+"\n\n";
                returnString+="URLs: "+urlsLoaded+"\n";
                returnString+="Sinks: "+sinksLoaded+"\n";
                returnString+="Sources: "+sourcesLoaded+"\n";
                returnString+="Presets: "+presetsLoaded+"\n";
                returnString+="Osd: "+osdLoaded+"\n";
                returnString+="Tile: "+tileLoaded+"\n";
                returnString+="IR: "+irLoaded+"\n";
                returnString+="HDHR: "+hdhrLoaded+"\n";
                final String fReturnString = returnString;

                // Reset our flags
                versionReceived=false;
                // Flags are cleared before the long publishing work, so a later OK cannot start a
                // second publish from this chain.
                urlsLoaded=false;
                sinksLoaded=false;
                sourcesLoaded=false;
                irLoaded=false;
                hdhrLoaded=false;
                presetsLoaded=false;
                tileLoaded=false;
                osdLoaded=false;

                // Store results to TV app
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    // From API 26 the home screen uses preview channels and programs, and older
                    // releases get recommendation notifications instead. The channel is created
                    // once and its id cached in SourceConfig; a value of 0 or less means none is
                    // stored yet.
                    Long channelId = p.getLong("ChannelID", -1);  // try to read the channel info
                    if(channelId<=0)
                    {
                        Channel.Builder channel = new Channel.Builder();

                        channel.setType("TYPE_PREVIEW");
                        channel.setDisplayName("NetPlayTV");
                        channel.setAppLinkIntentUri(Uri.parse("netplaytv://com.brileno.netplaytv/VideoActivity/BROWSE"));

                        // The TV provider returns the new row's URI, and ContentUris.parseId reads
                        // the channel id from its last segment.
                        Uri channelUri = getApplicationContext().getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI,channel.build().toContentValues());

                        channelId=ContentUris.parseId(channelUri);

                        ChannelLogoUtils.storeChannelLogo(getApplicationContext(),channelId, BitmapFactory.decodeResource(getResources(), R.drawable.vs_logo_rec));

                        // Make the channel visible in the Home screen
                        TvContractCompat.requestChannelBrowsable(getApplicationContext(),channelId);

                        // Cache it
                        p.putLong("ChannelID",channelId);
                    }

                    // Programs from the previous publish are deleted before new ones are inserted,
                    // so the channel holds only current entries. The try surrounds the whole loop,
                    // so one failed delete skips the rest, while the list is cleared regardless.
                    programIds=p.getLongList("ProgramID");
                    try
                    {
                        for (Long x : programIds)
                        {
                            Log.d("Sync", "Removed PID " + x);
                            getApplicationContext().getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(x), null, null);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("Sync","Exception "+e.toString());
                    }

                    // Purge our store from last time
                    programIds.clear();
                    // Each macro with a false mask becomes a program. Slot 5 with sinkNum 2 gets
                    // the id "MACRO05_2", which is also the last path segment of its deep link.
                    for(loopIndex=0;loopIndex<99;loopIndex++)
                    {
                        if(macroMasks.get(loopIndex)==false)
                        {
                            String vDynamicId = String.format("MACRO%02d_%d", loopIndex,sinkNum);
                            String vDynamicUri = "netplaytv://com.brileno.netplaytv/VideoActivity/" + vDynamicId;
                            String vDynamicPoster = "android.resource://com.brileno.netplaytv/drawable/card_macro";

                            Long programId = insertProgram(channelId, macroNames.get(loopIndex), "NetPlay Macro", vDynamicId, vDynamicUri, vDynamicPoster);
                            programIds.add(programId);
                        }
                    }
                    // Each source with a false mask becomes a program with a one-based source
                    // number. Index 0 with sinkNum 2 gives "V002001", and the poster drawable is
                    // chosen by the stored icon number.
                    for(loopIndex=0;loopIndex<maxSources;loopIndex++)
                    {
                        if(sourceMasks.get(loopIndex)==false)
                        {
                            String vDynamicId = String.format("V%03d%03d", sinkNum,loopIndex+1);
                            String vDynamicUri = "netplaytv://com.brileno.netplaytv/VideoActivity/" + vDynamicId;
                            String vDynamicPoster = "android.resource://com.brileno.netplaytv/drawable/card_source_" + String.valueOf(sourceIcons.get(loopIndex));

                            Long programId = insertProgram(channelId, sourceNames.get(loopIndex), "NetPlay Source", vDynamicId, vDynamicUri, vDynamicPoster);
                            programIds.add(programId);
                        }
                    }
                    // Saved so the next publish can remove exactly these rows.
                    p.putLongList("ProgramID",programIds);
                }
                else
                {
                    // Notification ids run from 1, and the count saved at the last publish tells
                    // how many old ones to cancel.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    int maxRecommendations = p.getInt("MaxRecommendations");

                    // Cancels ids 1 through the saved count, which covers every notification this
                    // branch posted last time.
                    for(loopIndex=1;loopIndex<=maxRecommendations;loopIndex++)
                    {
                        try
                        {
                            Log.d("Sync", "Cancel rec id " + loopIndex);
                            notificationManager.cancel(loopIndex);
                        }
                        catch (Exception e)
                        {
                            Log.d("Sync","Exception "+e.toString());
                        }
                    }

                    // count serves as both the notification id and the ranking weight. Macros take
                    // ids first and sources continue from there, e.g. two macros then one source
                    // get ids 1, 2 and 3.
                    int count=0;
                    for(loopIndex=0;loopIndex<99;loopIndex++)
                    {
                        if(macroMasks.get(loopIndex)==false)
                        {
                            count++;
                            // Macro ids here use the shorter M prefix, e.g. slot 5 with sinkNum 2
                            // gives "M05_2".
                            String vDynamicId = String.format("M%02d_%d", loopIndex,sinkNum);
                            String vDynamicUri = "netplaytv://com.brileno.netplaytv/VideoActivity/" + vDynamicId;
                            String vDynamicPoster = "android.resource://com.brileno.netplaytv/drawable/card_macro";
                            notificationManager.notify(count, buildNotification(macroNames.get(loopIndex), "NetPlay Macro", vDynamicId, vDynamicUri, vDynamicPoster,count));
                        }
                    }

                    for(loopIndex=0;loopIndex<maxSources;loopIndex++)
                    {
                        if(sourceMasks.get(loopIndex)==false)
                        {
                            count++;
                            String vDynamicId = String.format("V%03d%03d", sinkNum,loopIndex+1);
                            String vDynamicUri = "netplaytv://com.brileno.netplaytv/VideoActivity/" + vDynamicId;
                            String vDynamicPoster = "android.resource://com.brileno.netplaytv/drawable/card_source_" + String.valueOf(sourceIcons.get(loopIndex));
                            notificationManager.notify(count, buildNotification(sourceNames.get(loopIndex), "NetPlay Source", vDynamicId, vDynamicUri, vDynamicPoster,count));
                        }
                    }
                    // The next publish reads this as the upper bound of ids to cancel.
                    p.putInt("MaxRecommendations",count);
                }

                // The summary view is updated on the UI thread once both publishing paths have
                // finished.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showLastUpdated(fReturnString);
                    }
                });
            }
        }

        /**
         * Inserts one preview program into the given channel and returns the row id parsed from
         * the URI the provider returns. The caller stores that id so the next publish can delete
         * the row. The poster is an android.resource URI and the intent is the deep link the
         * caller built.
         */
        public Long insertProgram(Long channelId,String vName,String vSubTitle,String vDynamicId,String vDynamicUri,String vDynamicPoster)
        {
            Log.d("Sync","Adding program intent "+Uri.parse(vDynamicUri).toString());
            Log.d("Sync","Adding program logo "+Uri.parse(vDynamicPoster).toString());
            Log.d("Sync","Adding program cmd "+vDynamicId);

            Uri vUri = Uri.parse(vDynamicPoster);

            PreviewProgram.Builder builder = new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(6)
                    .setTitle(vName)//title
                    .setDescription(vSubTitle)//description
                    .setPosterArtUri(vUri)//posterarturi
                    .setPosterArtAspectRatio(0)
                    .setIntentUri(Uri.parse(vDynamicUri)); //intent
            Uri programUri = getApplicationContext().getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());

            Long programId = ContentUris.parseId(programUri);
            Log.d("Sync","Received pid "+programId);
            return programId;
        }

        /**
         * Builds one recommendation notification. A poster that can't be loaded leaves the image
         * null, and a deep link that can't be parsed leaves the intent null. The sort key drops as
         * weight rises: weight 3 gives 1.0-0.03 = 0.97, formatted as "0.970000".
         */
        public Notification buildNotification(String vName, String vSubTitle, String vDynamicId, String vDynamicUri, String vDynamicPoster, int weight)
        {
            Log.d("Sync","Adding program intent "+Uri.parse(vDynamicUri).toString());
            Log.d("Sync","Adding program logo "+Uri.parse(vDynamicPoster).toString());
            Log.d("Sync","Adding program cmd "+vDynamicId);

            // Get a bitmap from the artwork URI.
            Bitmap cardBitmap = null;
            try
            {
                cardBitmap = MediaStore.Images.Media
                        .getBitmap(getApplicationContext().getContentResolver(), Uri.parse(vDynamicPoster));
            }
            catch(Exception e)
            {
                cardBitmap = null;
            }

            Intent intent = null;
            try
            {
                // URI_INTENT_SCHEME parsing turns the deep-link string into an Intent; if it
                // throws, the intent stays null.
                intent = Intent.parseUri(vDynamicUri,Intent.URI_INTENT_SCHEME);
            }
            catch(Exception e)
            {
                intent = null;
            }

            // Current time in whole seconds since the epoch, passed with the content intent.
            int now=(int)(System.currentTimeMillis() / 1000);
            String[] contentTypes = new String[1];
            contentTypes[0]="android.contentType.video";

            ContentRecommendation.Builder builder = new ContentRecommendation.Builder();
            builder.setContentImage(cardBitmap);
            builder.setContentIntentData(1,intent,now,null);
            builder.setText(vSubTitle);
            builder.setTitle(vName);
            builder.setContentTypes(contentTypes);
            builder.setBadgeIcon(R.drawable.vs_logo_highres);
            builder.setSortKey(String.format("%f", (1.0-weight*0.01)));
            Notification notification = builder.build().getNotificationObject(getApplicationContext());

            // Launcher-specific extras keyed by string: a display name, a rating, and a rank equal
            // to the same weight used for the sort key.
            notification.extras.putString("com.amazon.extra.DISPLAY_NAME", "NetPlayTV");
            notification.extras.putString("com.amazon.extra.MATURITY_RATING", "PG");
            notification.extras.putInt("com.amazon.extra.RANK", weight);

            return notification;
        }

        /**
         * Sending the first query here starts the whole chain that onResult drives from one OK to
         * the next.
         */
        @Override
        public void onComplete() {
            Log.d("Sync", "Vmm connected");

            if(vmmConnection!=null)
                vmmConnection.send("QGETSDURL\r");
        }

        /**
         * Only logs. Nothing is published until a later connection completes the chain.
         */
        @Override
        public void onError(Exception e) {
            Log.d("Sync", "Vmm disconnected");
            if (e != null)
                Log.d("Sync", "Connection Error, loading config page");
        }
    }
    /**
     * Current connection. connectVmm replaces it, and it is closed on pause and on destroy.
     */
    private VmmConnection vmmConnection;
    public VmmMessageHandler vmmHandler;

    private OsdDrawableView osdDrawableView;
    private TileDrawableView tileDrawableView;
    private Spinner osdSpinner;
    private Spinner tileSpinner;
    private ToggleButton hwTileToggle;
    private ToggleButton audioTileToggle;
    private Button sendIdButton;
    private Button profileButton;
    private Button permissionsButton;
    /**
     * Spinner data: the names shown, plus parallel lists holding each entry's zero-based slot, so
     * a spinner position maps to a device slot.
     */
    private ArrayList<String> osdNames;
    private ArrayList<Integer> osdIndices;
    private ArrayList<String> tileNames;
    private ArrayList<Integer> tileIndices;

    /**
     * Returns -1 when the feature is absent or the check throws, 0 when the picture-in-picture app
     * op is not allowed, and 1 when it is. The fixed package name together with this process's uid
     * checks the app itself.
     */
    public static int getPipStatus(Context context)
    {
        int status=-1;      // -1 = not supported, 0 = not enabled, 1 = enabled

        try
        {
            if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), "com.brileno.netplaytv");
                status = (mode==AppOpsManager.MODE_ALLOWED) ? 1:0;
            }
        }
        catch(Exception e)
        {
        }
        return(status);
    }


    /**
     * Deletes depth-first so each directory is empty before its own delete, since File.delete
     * removes only empty directories.
     */
    public void deleteRecursively(File fileOrDirectory)
    {
        Log.d("Sync","Deleting "+fileOrDirectory.getAbsolutePath());
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * A touch released more than 1000 ms after going down opens the drawer, focuses its list and
     * consumes the release. Other touches, and any touch while the drawer is open, pass through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getAction();

        Log.d("Sync","Touch Dispatch called "+action);
        // A long press opens the drawer
        if(!drawerLayout.isDrawerOpen(Gravity.START))
        {
            if(action==MotionEvent.ACTION_UP)
                if(ev.getEventTime()-ev.getDownTime()>1000)
                {
                    drawerLayout.openDrawer(Gravity.START);
                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    drawerList.requestFocus();
                    return(true);
                }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Any connection still open or connecting is closed first, so only one is active. The address
     * comes from the VmmIP preference, and a lookup failure is only logged, leaving no new
     * connection. On success the connection runs on the thread-pool executor and reports to
     * vmmHandler.
     */
    public void connectVmm()
    {
        if((vmmConnection!=null) && (vmmConnection.isConnected() || vmmConnection.isConnecting()))
            vmmConnection.close();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyncActivity.this);
        String ip = pref.getString("VmmIP", "");

        Log.d("Sync", "Read IP " + ip);
        try
        {
            Log.d("Sync", "Connecting to " + ip);
            InetAddress i = InetAddress.getByName(ip);
            vmmConnection = new VmmConnection(i.toString(), 9092, 5000, vmmHandler);
            vmmConnection.start(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            Log.d("Sync", "Get ip failed");
        }
    }

    /**
     * Touches a view, so handler code reaches it through runOnUiThread.
     */
    public void showLastUpdated(String data) {
        Log.d("Sync", "Setting " + data);
        TextView myText = (TextView) findViewById(R.id.lastUpdate);
        myText.setText(data);
    }

    /**
     * Reconnecting is what starts a sync, because a completed connection sends the first query of
     * the chain.
     */
    public void onClick(View view)
    {
        connectVmm();
    }

    /**
     * Builds the screen from stored settings and the last synced config, wires the spinners and
     * buttons, then connects. The handler is created before connectVmm, which passes it to the
     * connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncactivity);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int pipSetting = pref.getInt("prefPIP",3);  // use 3rd index as default
        int tileSetting = pref.getInt("prefTile",1);  // use 1st as default

        final Button syncButton = (Button) findViewById(R.id.imageButton);
        syncButton.setTextColor(getResources().getColorStateList(R.color.mybutton));
        hwTileToggle = (ToggleButton) findViewById(R.id.hwtile);
        hwTileToggle.setTextOn("HW Tiling ON");
        hwTileToggle.setTextOff("HW Tiling OFF");
        hwTileToggle.setTextColor(getResources().getColorStateList(R.color.mybutton));
        // Toggle states persist in the default SharedPreferences under hwtile and audiotile, and
        // apply writes them asynchronously.
        hwTileToggle.setChecked(pref.getBoolean("hwtile", false));
        hwTileToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor p = pref.edit();
                p.putBoolean("hwtile", hwTileToggle.isChecked());
                p.apply();
            }
        });

        audioTileToggle = (ToggleButton) findViewById(R.id.audiotile);
        audioTileToggle.setTextOn("Audio Selected Tile");
        audioTileToggle.setTextOff("Audio 1st Tile");
        audioTileToggle.setTextColor(getResources().getColorStateList(R.color.mybutton));
        audioTileToggle.setChecked(pref.getBoolean("audiotile", false));
        audioTileToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor p = pref.edit();
                p.putBoolean("audiotile", audioTileToggle.isChecked());
                p.apply();
            }
        });

        // Config saved by the last completed sync feeds the spinners and the last-update text.
        SourceConfig p = new SourceConfig(getApplicationContext());
        String strLastUpdate = p.getString("LastUpdated");

        // initializing data
        osdNames = new ArrayList<String>(8);
        osdIndices = new ArrayList<Integer>(8);
        tileNames = new ArrayList<String>(8);
        tileIndices = new ArrayList<Integer>(8);
        ArrayList<String> allNames = p.getStringList("osdName");
        ArrayList<Boolean> allMasks = p.getBooleanList("osdMask");
        osdNames.clear();
        osdIndices.clear();
        // Scans the first 8 slots and lists a slot when its saved mask is false. Masks
        // [true,false,true,false] list slots 1 and 3, so spinner position 1 maps to slot 3. The
        // size check covers a config with no saved mask list.
        for (int loop = 0; loop < 8; loop++)
        {
            if (loop < allMasks.size() && (allMasks.get(loop) == false))
            {
                osdNames.add(allNames.get(loop));
                osdIndices.add(loop);
                Log.d("Sync", "Adding osd "+ allNames.get(loop) + "Index: " + loop);
            }
        }

        allNames = p.getStringList("tileName");
        allMasks = p.getBooleanList("tileMask");
        tileNames.clear();
        tileIndices.clear();
        for (int loop = 0; loop < 8; loop++)
        {
            if (loop < allMasks.size() && (allMasks.get(loop) == false))
            {
                tileNames.add(allNames.get(loop));
                tileIndices.add(loop);
                Log.d("Sync", "Adding tile "+ allNames.get(loop) + "Index: " + loop);
            }
        }

        osdDrawableView = (OsdDrawableView)findViewById(R.id.drawingOsdView);
        tileDrawableView = (TileDrawableView)findViewById(R.id.drawingTileView);

        osdSpinner = (Spinner) findViewById(R.id.osd_spinner);
        tileSpinner = (Spinner) findViewById(R.id.tile_spinner);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, osdNames);
        osdSpinner.setAdapter(adapter1);

        // A selection sends QGETOSDF with the one-based slot in three digits, so slot 3 sends
        // "QGETOSDF004", but only when connected and not still connecting. The choice is saved
        // either way.
        osdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                int pipSetting = osdIndices.get(i) + 1;   // stored indices are zero-based, settings one-based
                Log.d("Sync", "Selected position "+ i+" format " + pipSetting);

                if ((pipSetting > 0) && pipSetting < 9)
                {
                    if((vmmConnection!=null) && (vmmConnection.isConnected()) && (vmmConnection.isConnecting()==false))
                        vmmConnection.send(String.format("QGETOSDF%03d\r", pipSetting));
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor p = pref.edit();
                    p.putInt("prefPIP",pipSetting);
                    p.apply();
                }
                // Child 0 of the spinner is the view showing the current selection, which is
                // recoloured white.
                TextView mTextView = (TextView) adapterView.getChildAt(0);
                mTextView.setTextColor(Color.WHITE);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Get the correct index for our dropdown box based on user's last profile choice
        for(int loop=0;loop<osdIndices.size();loop++)
        {
            // Restores the saved choice: prefPIP 4 looks for slot 3, which is position 1 in the
            // example above. Setting loop to 100 ends the search.
            if(osdIndices.get(loop) == pipSetting-1)
            {
                osdSpinner.setSelection(loop);
                loop=100;
            }
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, tileNames);
        tileSpinner.setAdapter(adapter2);

        // A tile selection sends QGETTILE with the three-digit slot. The reply is drawn through
        // the handler's tile branch and saved as window tables.
        tileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                int tileSetting = tileIndices.get(i) + 1;   // stored indices are zero-based, settings one-based

                if ((tileSetting > 0) && (tileSetting < 9))
                {
                    // ensure this isn't before connectivity
                    if((vmmConnection!=null) && (vmmConnection.isConnected()) && (vmmConnection.isConnecting()==false))
                        vmmConnection.send(String.format("QGETTILE%03d\r", tileSetting));

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor p = pref.edit();
                    p.putInt("prefTile", tileSetting);
                    p.apply();
                }
                TextView mTextView = (TextView) adapterView.getChildAt(0);
                mTextView.setTextColor(Color.WHITE);
            }

            // With nothing selected, every tile is hidden.
            public void onNothingSelected(AdapterView<?> adapterView) {
                tileDrawableView.hideAll();
            }
        });

        // Get the correct index for our dropdown box based on user's last profile choice
        for(int loop=0;loop<tileIndices.size();loop++)
        {
            if(tileIndices.get(loop)==tileSetting-1)
            {
                tileSpinner.setSelection(loop);
                loop=100;
            }
        }

        sendIdButton = (Button) findViewById(R.id.sendid);
        profileButton = (Button) findViewById(R.id.profile);
        permissionsButton = (Button) findViewById(R.id.permissions);
        sendIdButton.setTextColor(getResources().getColorStateList(R.color.mybutton));
        profileButton.setTextColor(getResources().getColorStateList(R.color.mybutton));
        permissionsButton.setTextColor(getResources().getColorStateList(R.color.mybutton));

        // Reports overlay and picture-in-picture state in a toast. With overlay enabled and r of
        // -1 the message ends "No changes needed."; with overlay disabled or r of 0 it also opens
        // a help page chosen by device type and API level.
        permissionsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                boolean overlay=OverlayService.isOverlayEnabled(getApplicationContext());
                String message;
                int r=getPipStatus(getApplicationContext());

                message=(overlay ? "Overlay is enabled.  ":"Overlay is NOT enabled.  ")+
                            ((r<0) ? "Android PIP is not supported on this device.  ":(r==0) ? "Android PIP is NOT enabled on this device.  ":"Android PIP is enabled on this device.  ")+
                            (((overlay==false) || (r==0))?"Loading instructions to enable these permissions.":"No changes needed.");

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                if((overlay==false) || r==0)
                {
                    // need to show instructions
                    String url;

                    // Pick the instructions for Fire OS, Android 9+ or older Android
                    if(EulaActivity.isAmazonFireTv(getApplicationContext()))
                        url="https://support.example/help/permissionntv_fireos.php";
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        url="https://support.example/help/permissionntv_android9.php";
                    else
                        url="https://support.example/help/permissionntv_android8.php";

                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than from an activity.
                    Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                    intent.putExtra("first",true);
                    intent.putExtra("url",url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            }
        });

        // Warns at startup under the same condition that makes the permissions button load
        // instructions.
        Boolean overlay=OverlayService.isOverlayEnabled(getApplicationContext());
        int r=getPipStatus(getApplicationContext());
        if((overlay==false) || (r==0))
        {
            Toast.makeText(getApplicationContext(), "You need to enable PIP or Overlay permissions on this device.  Use the Check Permissions button for instructions.", Toast.LENGTH_LONG).show();
        }

        // Removes the vsmedia folder under internal files, with everything inside it.
        profileButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                File file = new File(getFilesDir()+"/vsmedia");
                deleteRecursively(file);
            }
        });
        // Asks TVService to send the id. On API 26 and later, startForegroundService obliges the
        // service to call startForeground shortly after starting.
        sendIdButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent cIntent = new Intent(getApplicationContext(), TVService.class);
                cIntent.putExtra("sendid", true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    startService(cIntent);
                else
                    startForegroundService(cIntent);
            }
        });

        TextView myText = (TextView) findViewById(R.id.lastUpdate);
        // Shows the stored timestamp and address until a sync replaces the text with its summary.
        myText.setText("Last Updated: " + strLastUpdate+"\n\nVMM IP: "+pref.getString("VmmIP", ""));
        vmmHandler = new VmmMessageHandler();

        if(getIntent().getBooleanExtra("runsync", false))
            onClick(null);
        connectVmm();
    }

    /**
     * Closes the socket. The handler keeps its tables and flags.
     */
    @Override
    protected void onDestroy() {

        if (null != vmmConnection)
            vmmConnection.close();

        super.onDestroy();
    }

    /**
     * While the drawer is open, a key press first pulls focus back to the drawer list and is
     * consumed. While it is closed, D-pad left opens the drawer; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerList = (ListView) findViewById(R.id.left_drawer);

            // If the drawer is opened, and we don't hold its focus, start requesting it.
            if(!drawerList.isFocused())
            {
                drawerList.requestFocus();
                Log.d("Sync","Returning focus to drawerlist");

                return(true);
            }
        }
        else
        {
            if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
            {
                drawerLayout.openDrawer(Gravity.START);
                drawerList=(ListView) findViewById(R.id.left_drawer);
                drawerList.requestFocus();
                return(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen closes the connection, and onResume does not reopen it, so a new sync
     * starts only from the sync action or a fresh onCreate.
     */
    @Override
    protected void onPause()
    {
        if (null != vmmConnection)
            vmmConnection.close();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}

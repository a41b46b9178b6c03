/*
 * Gives sequential, seekable read access to one file on an SMB share through jcifs, keeping the
 * open stream and a byte position between calls. smbc_open must succeed first, because read, seek
 * and size use the file and stream it sets. Failures are logged and reported as -1 or null.
 */
package com.brileno.netplaytv;

import android.util.Log;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class vssmbfile {
    private final String TAG = "VSSMB";
    private SmbFile thefile=null;
    private SmbFileInputStream smbStream;
    /**
     * Byte count from the latest read; -1 before any read or at end of stream.
     */
    private int lastrd=-1;
    private long pos=0;
    public int smbc_close(){
        try {
            smbStream.close();
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());

        }
        thefile=null;
        return 0;
    }

    public long smbc_fsize(){
        try {
            return thefile.length();
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());
        }
        return -1;
    }

    public int smbc_lastread(){
    return lastrd;
    }
    /**
     * whence is 0 (from the start), 1 (from the current position) or 2 (from the end). Reopens the
     * stream and skips from the start to there. Returns the new position.
     */
    public long smbc_lseek(long offset,int whence){
        long to=offset;
        if (whence==1) to+=pos;
        else if (whence==2) to+=smbc_fsize();
        try {
            smbStream.close();
            smbStream = new SmbFileInputStream(thefile);
            // skip can stop short, for example at end of file, so the returned position may be
            // below the target.
            pos = smbStream.skip(to);
            return pos;
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());
        }
        return -1;
    }

    public int smbc_open(String path){
        try {
            // A path containing "@" carries credentials in the SMB URL; any other path opens
            // anonymously.
            if (path.contains("@")) {
                thefile=new SmbFile(path);
            } else {
                thefile = new SmbFile(path, NtlmPasswordAuthentication.ANONYMOUS);
            }
            smbStream = new SmbFileInputStream(thefile);
            pos=0;
            return 1;
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());
            return -1;
        }
    }


    public byte[] smbc_read(int toread){
        byte[] res=new byte[toread];
        try {
            lastrd=smbStream.read(res,0,toread);
            // res keeps its full length even after a short read, so callers need smbc_lastread for
            // the real count.
            if (lastrd>0) pos+=lastrd;
            return res;
        } catch (Exception e) {
            Log.e(TAG,"Samba access error "+e.toString());
            return null;
        }
    }

}

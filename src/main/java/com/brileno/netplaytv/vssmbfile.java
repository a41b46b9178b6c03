package com.brileno.netplaytv;

import android.util.Log;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Errors are logged and reported as -1 or null instead of being thrown.
 */
public class vssmbfile {
    private final String TAG = "VSSMB";
    private SmbFile thefile=null;
    private SmbFileInputStream smbfos;
    private int lastrd=-1;
    public int smbc_close(){
        try {
            smbfos.close();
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
     * Reopens the stream and skips from the start, so each seek counts from the beginning of the
     * file. Returns the number of bytes skipped.
     */
    public long smbc_lseek(long offset,int whence){
        long to=offset+whence;
        try {
            smbfos.close();
            smbfos = new SmbFileInputStream(thefile);
            return smbfos.skip(to);
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());
        }
        return -1;
    }

    public int smbc_open(String path){
        try {
            if (path.contains("@")) {
                thefile=new SmbFile(path);
            } else {
                thefile = new SmbFile(path, NtlmPasswordAuthentication.ANONYMOUS);
            }
            smbfos = new SmbFileInputStream(thefile);
            return 1;
        } catch (Exception e){
            Log.e(TAG,"Samba access error "+e.toString());
            return -1;
        }
    }


    /**
     * Always returns a toread-sized array, even after a short read; smbc_lastread gives the count
     * actually read.
     */
    public byte[] smbc_read(int toread){
        byte[] res=new byte[toread];
        try {
            lastrd=smbfos.read(res,0,toread);
            return res;
        } catch (Exception e) {
            Log.e(TAG,"Samba access error "+e.toString());
            return null;
        }
    }

}

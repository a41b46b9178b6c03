/*
 * The three events VmmConnection reports: a completed connect, each reply line and the end of the
 * link.
 */
package com.brileno.netplaytv;

/**
 * Events of a VmmConnection. They arrive on the connection's thread, so callers use runOnUiThread
 * for views.
 */
public interface TaskCallback {
    void onResult(String result);

    void onComplete();

    void onError(Exception e);
}

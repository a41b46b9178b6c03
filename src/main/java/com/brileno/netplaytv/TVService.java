/*
 * Keeps the vrxsink agent alive for as long as the service runs. onCreate first makes the service
 * a foreground one on Android 8 and later. It then builds the agent with the app's files directory
 * and this box's MAC and IP addresses, and opens it. onStartCommand forwards intent extras to the
 * agent, and onDestroy closes it.
 */
package com.brileno.netplaytv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The sink service: runs the vrxsink agent through which the VMM commands this box.
 */
public class TVService extends Service {
    private vrxsink sink;

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below API 26 no channel or notification is made, and the service runs as a plain
        // background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "NETPLAYTVSINK";
            // IMPORTANCE_MIN on the channel and PRIORITY_MIN on the notification keep the required
            // notification as low-key as the platform allows.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            chan.setDescription("NETPLAYTVSINK service");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("NETPLAYTVSINK");
            notificationBuilder.setContentText("NETPLAYTVSINK service running");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            Notification notification = notificationBuilder.build();
            // Foreground status keeps the service running in the background; 2 is the notification
            // id.
            startForeground(2, notification);
        }

        sink = new vrxsink(this);
        // All setters run before Open, so the agent has its path and addresses when it opens.
        sink.Set_intpath(getFilesDir().getAbsolutePath());
        sink.Set_mac(sink.findMACAddress());
        sink.Set_ip(sink.findIPAddress());
        sink.Open();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent; then nothing is forwarded.
        if (intent != null) {
            // Both extras may come in one intent, and sendid is handled first; ApipTest expects
            // text such as "QPIPFULL\r" under writesink.
            if (intent.getBooleanExtra("sendid", false))
                sink.SendID();
            String text = intent.getStringExtra("writesink");
            if (text != null)
                sink.WriteSink(text);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sink.Close();
        super.onDestroy();
    }
}

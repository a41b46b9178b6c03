// A small stand-in for the androidx.tvprovider library class ChannelLogoUtils: it writes the logo
// through the platform's ContentResolver to TvContract's channel logo URI.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.OutputStream;

public final class ChannelLogoUtils {
    private ChannelLogoUtils() {
    }

    /**
     * Returns false if the logo is null or cannot be written.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null)
            return false;
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (out == null)
                return false;
            boolean ok = logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return ok;
        } catch (Exception e) {
            Log.e("ChannelLogoUtils", "Failed to store logo for channel " + channelId + ": " + e);
            return false;
        }
    }
}

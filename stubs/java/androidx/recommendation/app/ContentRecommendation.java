// A small stand-in for the androidx.recommendation library class ContentRecommendation: it holds a
// recommendation card's fields and hands them on to a platform android.app.Notification.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public final class ContentRecommendation {
    /** The extra that carries the content types, a String array. */
    private static final String EXTRA_CONTENT_TYPES = "android.contentType";
    /** setContentIntentData's intentType for an activity. */
    private static final int INTENT_TYPE_ACTIVITY = 1;

    private final Bitmap contentImage;
    private final int intentType;
    private final Intent intent;
    private final int requestCode;
    private final Bundle options;
    private final String text;
    private final String title;
    private final String[] contentTypes;
    private final int badgeIcon;
    private final String sortKey;

    private ContentRecommendation(Builder b) {
        contentImage = b.contentImage;
        intentType = b.intentType;
        intent = b.intent;
        requestCode = b.requestCode;
        options = b.options;
        text = b.text;
        title = b.title;
        contentTypes = b.contentTypes;
        badgeIcon = b.badgeIcon;
        sortKey = b.sortKey;
    }

    /**
     * Only an activity intent (intentType 1) becomes the content intent; a null intent gives none.
     */
    @SuppressWarnings("deprecation")
    public Notification getNotificationObject(Context context) {
        Notification.Builder nb = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(badgeIcon)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setSortKey(sortKey);
        if (contentImage != null)
            nb.setLargeIcon(contentImage);
        if (contentTypes != null) {
            Bundle extras = new Bundle();
            extras.putStringArray(EXTRA_CONTENT_TYPES, contentTypes);
            nb.addExtras(extras);
        }
        if (intent != null && intentType == INTENT_TYPE_ACTIVITY)
            nb.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE, options));
        return nb.build();
    }

    public static final class Builder {
        private Bitmap contentImage;
        private int intentType;
        private Intent intent;
        private int requestCode;
        private Bundle options;
        private String text;
        private String title;
        private String[] contentTypes;
        private int badgeIcon;
        private String sortKey;

        public Builder() {
        }

        public Builder setContentImage(Bitmap image) {
            contentImage = image;
            return this;
        }

        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            this.intentType = intentType;
            this.intent = intent;
            this.requestCode = requestCode;
            this.options = options;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentTypes(String[] types) {
            contentTypes = types;
            return this;
        }

        public Builder setBadgeIcon(int iconResourceId) {
            badgeIcon = iconResourceId;
            return this;
        }

        public Builder setSortKey(String sortKey) {
            this.sortKey = sortKey;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}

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

    // The card's fields, as the builder holds them.
    private final Builder b;

    private ContentRecommendation(Builder b) {
        this.b = b;
    }

    /**
     * Only an activity intent (intentType 1) becomes the content intent; a null intent gives none.
     */
    @SuppressWarnings("deprecation")
    public Notification getNotificationObject(Context context) {
        Notification.Builder nb = new Notification.Builder(context)
                .setContentTitle(b.title)
                .setContentText(b.text)
                .setSmallIcon(b.badgeIcon)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setSortKey(b.sortKey);
        if (b.contentImage != null)
            nb.setLargeIcon(b.contentImage);
        if (b.contentTypes != null) {
            Bundle extras = new Bundle();
            extras.putStringArray(EXTRA_CONTENT_TYPES, b.contentTypes);
            nb.addExtras(extras);
        }
        // The library's ContentRecommendation also turns its broadcast and service intent types
        // into pending intents; in this stub those types leave the notification with no content
        // intent.
        if (b.intent != null && b.intentType == INTENT_TYPE_ACTIVITY)
            nb.setContentIntent(PendingIntent.getActivity(context, b.requestCode, b.intent, PendingIntent.FLAG_IMMUTABLE, b.options));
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

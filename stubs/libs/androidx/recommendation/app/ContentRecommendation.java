/*
 * Stand-in for androidx.recommendation.app.ContentRecommendation (androidx.recommendation), which
 * no registry here serves. A pre-Oreo TV recommendation card: the builder keeps what it is given and
 * getNotificationObject makes the card's notification with NotificationCompat (content types,
 * status and running time go into the extras under the names the TV launcher reads).
 */
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public final class ContentRecommendation {

    public static final int STATUS_AVAILABLE = 1;
    public static final int CONTENT_INTENT_TYPE_ACTIVITY = 1;

    private final Builder b;

    private ContentRecommendation(Builder builder) {
        b = builder;
    }

    public Notification getNotificationObject(Context context) {
        Bundle extras = new Bundle();
        extras.putStringArray("android.contentType", b.contentTypes);
        extras.putInt("android.contentStatus", b.status);
        extras.putLong("android.contentDuration", b.runningTime);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "recommendations")
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.title)
                .setContentText(b.text)
                .setSmallIcon(b.badgeIcon)
                .setLargeIcon(b.contentImage)
                .setColor(b.color)
                .setGroup(b.group)
                .setSortKey(b.sortKey)
                .setAutoCancel(b.autoDismiss)
                .setOngoing(true)
                .addExtras(extras);
        // Only the activity type gets a content intent in this stub. The library also makes
        // broadcast and service pending intents for its other intent types.
        if (b.intent != null && b.intentType == CONTENT_INTENT_TYPE_ACTIVITY) {
            builder.setContentIntent(PendingIntent.getActivity(context, b.requestCode, b.intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, b.options));
        }
        Notification notification = builder.build();
        notification.extras.putString("android.idTag", b.idTag);
        return notification;
    }

    public static final class Builder {
        private String idTag, title, text, group, sortKey;
        private String[] contentTypes;
        private int badgeIcon, color, status, intentType, requestCode;
        private long runningTime;
        private boolean autoDismiss;
        private Bitmap contentImage;
        private Intent intent;
        private Bundle options;

        public Builder setIdTag(String idTag) { this.idTag = idTag; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setText(String text) { this.text = text; return this; }
        public Builder setGroup(String group) { this.group = group; return this; }
        public Builder setSortKey(String sortKey) { this.sortKey = sortKey; return this; }
        public Builder setContentTypes(String[] types) { this.contentTypes = types; return this; }
        public Builder setBadgeIcon(int iconResourceId) { this.badgeIcon = iconResourceId; return this; }
        public Builder setColor(int color) { this.color = color; return this; }
        public Builder setStatus(int status) { this.status = status; return this; }
        public Builder setRunningTime(long length) { this.runningTime = length; return this; }
        public Builder setAutoDismiss(boolean autoDismiss) { this.autoDismiss = autoDismiss; return this; }
        public Builder setContentImage(Bitmap image) { this.contentImage = image; return this; }

        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            this.intentType = intentType;
            this.intent = intent;
            this.requestCode = requestCode;
            this.options = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}

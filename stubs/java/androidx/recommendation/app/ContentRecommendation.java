// Stand-in for androidx.recommendation's ContentRecommendation (the library is not served): the
// fields of one home-screen recommendation and the Notification that carries it (before API 26).
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public final class ContentRecommendation {
    public static final int CONTENT_INTENT_TYPE_ACTIVITY = 1;

    private final Builder mBuilder;

    private ContentRecommendation(Builder builder) {
        mBuilder = builder;
    }

    public Notification getNotificationObject(Context context) {
        Builder b = mBuilder;
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.mTitle)
                .setContentText(b.mText)
                .setSmallIcon(b.mBadgeIcon)
                .setLargeIcon(b.mContentImage)
                .setAutoCancel(b.mAutoDismiss)
                .setLocalOnly(true);
        // Only the activity type gets a content intent here; the library also wraps the service
        // and broadcast types in a PendingIntent, while any other type leaves this notification
        // with no content intent.
        if (b.mIntent != null && b.mIntentType == CONTENT_INTENT_TYPE_ACTIVITY)
            builder.setContentIntent(PendingIntent.getActivity(context, b.mRequestCode, b.mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, b.mIntentOptions));
        Bundle extras = new Bundle();
        if (b.mBackgroundImageUri != null)
            extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, b.mBackgroundImageUri);
        builder.setExtras(extras);
        return builder.build();
    }

    /**
     * Keeps only the fields getNotificationObject reads; setIdTag drops its tag, whereas the
     * library keeps it for getIdTag.
     */
    public static final class Builder {
        private String mTitle;
        private String mText;
        private int mBadgeIcon;
        private Bitmap mContentImage;
        private String mBackgroundImageUri;
        private boolean mAutoDismiss;
        private int mIntentType;
        private Intent mIntent;
        private int mRequestCode;
        private Bundle mIntentOptions;

        /** The tag names the recommendation for the caller only; the Notification does not carry it. */
        public Builder setIdTag(String idTag) { return this; }
        public Builder setTitle(String title) { mTitle = title; return this; }
        public Builder setText(String text) { mText = text; return this; }
        public Builder setBadgeIcon(int iconResourceId) { mBadgeIcon = iconResourceId; return this; }
        public Builder setContentImage(Bitmap image) { mContentImage = image; return this; }
        public Builder setBackgroundImageUri(String imageUri) { mBackgroundImageUri = imageUri; return this; }
        public Builder setAutoDismiss(boolean autoDismiss) { mAutoDismiss = autoDismiss; return this; }

        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            mIntentType = intentType;
            mIntent = intent;
            mRequestCode = requestCode;
            mIntentOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}

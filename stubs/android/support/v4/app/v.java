// Stand-in for the renamed support-library class NotificationCompat (android.support.v4.app.v)
// and its Builder (v.b), delegating to the framework Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

public class v {
    public static class b {
        public Context a;        // mContext
        public PendingIntent f;  // mContentIntent
        public Bitmap i;         // mLargeIcon
        public boolean m = true; // mShowWhen
        public int D;            // mVisibility
        public Notification N;   // mNotification (only N.when is used)
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation") // Builder(Context) only below API 26
        public b(Context context, String channelId) {
            a = context;
            N = new Notification();
            N.when = System.currentTimeMillis();
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** setSmallIcon */
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setTicker */
        public b c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setOngoing */
        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** addAction */
        public b a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(a, icon), title, intent).build());
            return this;
        }

        /** setStyle (the app only passes a MediaStyle) */
        public b a(android.support.v4.media.a.a.a_2 style) {
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            mediaStyle.setMediaSession(style.d);
            if (style.c_3 != null) {
                mediaStyle.setShowActionsInCompactView(style.c_3);
            }
            builder.setStyle(mediaStyle);
            return this;
        }

        /** build */
        public Notification b() {
            return builder.setContentIntent(f)
                    .setLargeIcon(i)
                    .setShowWhen(m)
                    .setVisibility(D)
                    .setWhen(N.when)
                    .build();
        }
    }
}

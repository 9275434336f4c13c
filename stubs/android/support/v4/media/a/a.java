// Stand-in for the renamed support-library class media.app.NotificationCompat (android.support.v4.media.a.a)
// with its MediaStyle (a.a_2); v.b.a(a_2) turns it into a framework Notification.MediaStyle.
package android.support.v4.media.a;

import android.media.session.MediaSession;

public class a {
    public static class a_2 {
        public int[] c_3;             // actions shown in the compact view
        public MediaSession.Token d;  // session token, from MediaSessionCompat.b()
    }
}

// Stand-in for the support-library class MediaSessionCompat (renamed members),
// delegating to the framework MediaSession.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;

public class MediaSessionCompat {
    /** mImpl */
    public final Impl a;

    /** The app sets the media button receiver itself through a.a(PendingIntent). */
    public MediaSessionCompat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        a = new Impl(new MediaSession(context, tag));
    }

    /** setCallback */
    public void a(final a callback) {
        a.session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return callback.a(mediaButtonIntent);
            }

            @Override
            public void onSeekTo(long pos) {
                callback.a(pos);
            }
        });
    }

    /** setActive(true) */
    public void a() {
        a.session.setActive(true);
    }

    /** getSessionToken */
    public MediaSession.Token b() {
        return a.session.getSessionToken();
    }

    /** MediaSessionImpl */
    public static class Impl {
        final MediaSession session;

        Impl(MediaSession session) {
            this.session = session;
        }

        /** setFlags(FLAG_HANDLES_MEDIA_BUTTONS | FLAG_HANDLES_TRANSPORT_CONTROLS); no-ops since API 26 */
        @SuppressWarnings("deprecation")
        public void a() {
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }

        /** setMediaButtonReceiver */
        @SuppressWarnings("deprecation")
        public void a(PendingIntent mbrIntent) {
            session.setMediaButtonReceiver(mbrIntent);
        }

        /** setMetadata */
        public void a(MediaMetadataCompat metadata) {
            session.setMetadata(metadata == null ? null : metadata.metadata);
        }

        /** setPlaybackState */
        public void a(PlaybackStateCompat state) {
            session.setPlaybackState(state == null ? null : state.state);
        }

        /** release */
        public void c() {
            session.release();
        }
    }

    /** Callback: the app overrides onMediaButtonEvent a(Intent) and onSeekTo a(long). */
    public static class a {
        public a() {
        }

        /** onMediaButtonEvent; nothing else is overridden, so the default handles nothing. */
        public boolean a(Intent mediaButtonIntent) {
            return false;
        }

        /** onSeekTo */
        public void a(long pos) {
        }
    }
}

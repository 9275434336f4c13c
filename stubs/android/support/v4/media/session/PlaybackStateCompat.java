// Stand-in for the support-library class PlaybackStateCompat (renamed members),
// delegating to the framework PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    public static final int STATE_NONE = PlaybackState.STATE_NONE;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;

    public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
    public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;
    public static final long ACTION_REWIND = PlaybackState.ACTION_REWIND;
    public static final long ACTION_SKIP_TO_PREVIOUS = PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    public static final long ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT;
    public static final long ACTION_FAST_FORWARD = PlaybackState.ACTION_FAST_FORWARD;
    public static final long ACTION_SEEK_TO = PlaybackState.ACTION_SEEK_TO;
    public static final long ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE;

    /** The framework state, read by MediaSessionCompat. */
    public final PlaybackState state;

    PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    /** Builder */
    public static class a {
        public long a; // mActions
        private int playbackState;
        private long position;
        private float speed;
        private long updateTime;

        /** setState */
        public a a(int state, long position, float speed, long updateTime) {
            this.playbackState = state;
            this.position = position;
            this.speed = speed;
            this.updateTime = updateTime;
            return this;
        }

        /** build */
        public PlaybackStateCompat a() {
            return new PlaybackStateCompat(new PlaybackState.Builder()
                    .setActions(a)
                    .setState(playbackState, position, speed, updateTime)
                    .build());
        }
    }
}

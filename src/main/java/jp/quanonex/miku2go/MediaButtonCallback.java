/*
 * Session callback for the Android 8+ media session that AppNotification creates. It turns media
 * key presses and seek requests into the app's notify broadcasts, the same actions the
 * notification buttons send. Each handler still calls the base implementation afterwards.
 */
package jp.quanonex.miku2go;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

final class MediaButtonCallback extends MediaSessionCompat.Callback {
        /**
         * Context used to send the broadcasts, supplied by AppNotification when it creates the
         * session.
         */
        final Context context;

        MediaButtonCallback(Context context) {
            super();
            this.context = context;
        }

        // media button event
        @Override
        public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            AppLog.log("AppNotification ","mediaSession onMediaButtonEvent "+ mediaButtonIntent.toString());
            // The key event travels in the intent's EXTRA_KEY_EVENT. Without one nothing is
            // broadcast, and the base class handles the intent.
            KeyEvent key = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key != null) {
                AppLog.log("AppNotification ","mediaSession onMediaButtonEvent "+ key.toString());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Only key-down events are translated, so a press and release produce one
                    // broadcast; key-up and other actions go straight to the base class.
                    if (key == null || key.getAction() != KeyEvent.ACTION_DOWN ) {
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }
                    int keycode = key.getKeyCode();
                    switch (keycode) {
                        // The headset hook is only logged, so a single wired-headset button press
                        // sends no broadcast.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN Headsethook keycode= " + keycode);
                            break;
                        // Stop is treated as pause, so it sends the PAUSE broadcast.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN Pause  keycode= " + keycode);
                            Intent pauseIntent = new Intent("jp.quanonex.miku2go.notify.PAUSE");
                            context.sendBroadcast(pauseIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN Play keycode= " + keycode);
                            Intent playeIntent = new Intent("jp.quanonex.miku2go.notify.PLAY");
                            context.sendBroadcast(playeIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN playPause keycode= " + keycode);
                            Intent playpauseIntent = new Intent("jp.quanonex.miku2go.notify.PLAYPAUSE");
                            context.sendBroadcast(playpauseIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN Next keycode= " + keycode);
                            Intent nextIntent = new Intent("jp.quanonex.miku2go.notify.NEXT");
                            context.sendBroadcast(nextIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            AppLog.log("AppNotification ", "onReceive ACTION_DOWN Prev keycode= " + keycode);
                            Intent prevIntent = new Intent("jp.quanonex.miku2go.notify.PREV");
                            context.sendBroadcast(prevIntent);
                            break;
                        default:
                            AppLog.log("AppNotification ", "onReceive (no action) ACTION_UP keycode= " + keycode);
                            break;
                    }// end switch
                } // end if Android Over8.0

            }

            // The base class still sees every event, after any broadcast above.
            return super.onMediaButtonEvent(mediaButtonIntent);
        } // end media button event

        // seek event
        @Override
        public final void onSeekTo(long pos) {
            AppLog.log("AppNotification ","mediaSession onSeekTo pos:"+String.valueOf(pos));
            // The requested position is passed unchanged under the "position" extra, and the base
            // call follows the broadcast.
            Intent seekIntent = new Intent("jp.quanonex.miku2go.notify.SEEK");
            seekIntent.putExtra("position",pos);
            context.sendBroadcast(seekIntent);

            super.onSeekTo(pos);
        } // end seek event
    } // end session callback class

/*
 * Routes playback controls from outside the app (hardware media buttons, the lock-screen remote
 * control client below Android O, and notification action broadcasts) to six static
 * View.OnClickListener callbacks, and pushes play state and track metadata back to those surfaces.
 * All registration state is static and shared, so one registration exists at a time, owned by the
 * context held in appContext; constructing a player tears down the previous registration before
 * building a new one. Calls must go in this order: construct, then setListener (the constructor
 * clears the listeners), then setStatus and setMeta as playback changes, and finally unregister
 * with the same context. RemoteControlReceiver turns key events into listener calls, and
 * NotifyReceiver does the same for notification broadcasts.
 */
package jp.quanonex.miku2go;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayRemoteControl {
    /**
     * Matches a title with a 【】 group at both ends, such as 【A】Song【B】; the lazy groups stop each
     * tag at its first closing bracket.
     */
    static final Pattern FULL_TITLE_PATTERN = Pattern.compile("^【(.+?)】(.+)【(.+?)】$");
    static final Pattern LEADING_BRACKET_PATTERN = Pattern.compile("^【(.+?)】(.+)");
    static final Pattern TRAILING_BRACKET_PATTERN = Pattern.compile("(.+)【(.+?)】$");
    /**
     * Mirrors the isPlayer flag of the last instance that completed the full constructor; setMeta
     * uses it to decide whether the notification shows stream controls.
     */
    private static boolean isPlayer;
    /**
     * Below O, this flag alone decides whether the notification receiver and notification are
     * used; from O on they are used whatever it holds.
     */
    private static boolean notifyEnabled;
    private static AudioManager audioManager;
    private static RemoteControlClient remoteClient;
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    private static ComponentName mediaButtonReceiver;
    /**
     * Context of the current registration, or null when none exists; unregister and setMeta
     * compare against it to tell whether a call comes from the owner.
     */
    private static Context appContext;
    private static Class activityClass;
    private static View.OnClickListener nextListener;
    private static View.OnClickListener prevListener;
    private static View.OnClickListener pauseListener;
    private static View.OnClickListener playListener;
    private static View.OnClickListener playPauseListener;
    private static View.OnClickListener seekListener;
    /**
     * Target position of the last SEEK broadcast, read by the seek listener; setListener resets it
     * to 0.
     */
    public static long seekPosition;
    static NotifyReceiver notifyReceiver = null;
    static IntentFilter notifyFilter;
    /**
     * Per-instance copy of the context this instance registered with, so setMeta can tell whether
     * a later instance has taken over appContext.
     */
    private Context registeredContext = null;

    public PlayRemoteControl(Context context, boolean bnotification, boolean isPlayer, Class cls) {
        AppLog.log("PlayRmtCntrl", "new bnotification:" + bnotification + "  isPlayer:" + isPlayer);

        // Snapshot of the previous owner's context, taken before the fields below are overwritten,
        // so its receiver can still be unregistered from the context it was registered on.
        final Context dContext = appContext;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                    // Passing the owner's own context makes the equality check in unregister
                    // succeed, so the whole previous registration is torn down and notifyReceiver
                    // is null afterwards.
                    if (dContext != null) unregister(dContext);

        } else {

            // Below O a non-player instance records its class, and its context only when no
            // instance holds the registration, and returns without touching the receiver,
            // notification or remote client, so a player's registration stays in place.
            if(isPlayer) {
                // The previous remote client is unregistered before the new one is registered.
                if (remoteClient != null) audioManager.unregisterRemoteControlClient(remoteClient);
                if(notifyEnabled) {
                    if (notifyReceiver != null) {
                        if (dContext != null) {
                            AppLog.log("PlayRmtCntrl", "unRegister unregisterReceiver");
                            dContext.unregisterReceiver(notifyReceiver);
                            notifyReceiver = null;
                        }
                    }
                    if (dContext != null) {
                        AppNotification.cancelPlayNotification(dContext);
                    }
                }
            }else {
                // A non-player fills appContext only when nothing is registered, so it never takes
                // ownership away from a player.
                if (dContext == null) appContext = context;
                registeredContext = context;
                activityClass = cls;
                return;
            }
        }


        // From here this instance owns the shared registration.
        appContext = context;
        registeredContext = context;
        activityClass = cls;

        // Listeners from the previous owner are dropped; until setListener is called, buttons and
        // notification actions reach no callback.
        nextListener=null;
        prevListener=null;
        pauseListener=null;
        playListener=null;
        playPauseListener=null;
        seekListener=null;
        notifyEnabled = bnotification;
        PlayRemoteControl.isPlayer=isPlayer;


            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {


                // Media button events are addressed to the static RemoteControlReceiver by class
                // name.
                mediaButtonReceiver=new ComponentName(appContext.getPackageName(), RemoteControlReceiver.class.getName());
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);



                // The focus listener only logs; a focus loss does not pause playback here.
                focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int change) {
                        AppLog.log("PlayRmtCntrl", "change audio focus" + String.valueOf(change));
                    }
                };
                // 再生許可の要求
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


                Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonIntent.setComponent(mediaButtonReceiver);


                int pendingFlags=0;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    pendingFlags=PendingIntent.FLAG_IMMUTABLE;
                    AppLog.log("PlayRmtCntrl", "set flag IMMUTABLE");
                }else{
                    AppLog.log("PlayRmtCntrl", "not set flag IMMUTABLE version:" + android.os.Build.VERSION.SDK_INT);
                }

                //Pending intnet
                PendingIntent remoteControl = PendingIntent.getBroadcast(appContext, 0, buttonIntent,pendingFlags);
                // The remote client is built on a broadcast PendingIntent for ACTION_MEDIA_BUTTON,
                // so lock-screen transport buttons arrive in RemoteControlReceiver like hardware
                // keys.
                remoteClient = new RemoteControlClient(remoteControl);
                audioManager.registerRemoteControlClient(remoteClient);

                // The client starts out as playing, and setStatus moves it between stopped, paused
                // and playing.
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteClient.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
            }




        if(notifyEnabled || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O))
        {

            // A receiver left over from the previous registration is removed from the context it
            // was registered on, not from the new one.
            if(notifyReceiver!=null) {
                if(dContext!=null) {
                    dContext.unregisterReceiver(notifyReceiver);
                }
            }

            notifyReceiver = new NotifyReceiver();
            notifyFilter = new IntentFilter();
            notifyFilter.addAction("jp.quanonex.miku2go.notify.NEXT");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.PREV");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.PAUSE");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.STOP");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.PLAY");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.PLAYPAUSE");
            notifyFilter.addAction("jp.quanonex.miku2go.notify.SEEK");
            // Registered on the new appContext; unregister later removes it from that same
            // context.
            appContext.registerReceiver(notifyReceiver,notifyFilter);
        }

    }

    /**
     * Replaces all six callbacks at once, so a null argument disables that action; it must follow
     * the constructor, which clears them.
     */
    public static void setListener(View.OnClickListener next, View.OnClickListener prev,
                            View.OnClickListener pause, View.OnClickListener play,
                            View.OnClickListener playpause,View.OnClickListener seek) {
        AppLog.log("PlayRmtCntrl","setListener");

        nextListener = next;
        prevListener=prev;
        pauseListener=pause;
        playListener=play;
        playPauseListener=playpause;
        seekListener=seek;
        seekPosition=0;
    }

    // Splits a title such as 【tag】name【tag】 into the bracketed text and the inner title.
    final class TitleSplitter {

        /**
         * Both stay null when the title is null; otherwise innerTitle always ends up non-null,
         * while parenText stays null when no bracket matches.
         */
        String innerTitle = null,parenText=null;

        public TitleSplitter(String title) {
            if(title!=null) {
                Matcher fullMatcher = FULL_TITLE_PATTERN.matcher(title);
                if (fullMatcher.find()) {
                    if (fullMatcher.groupCount() == 3) {
                        // For 【A】Song【B】 this gives parenText "A B" and innerTitle "Song".
                        parenText = String.valueOf(fullMatcher.group(1)) + " " + String.valueOf(fullMatcher.group(3));
                        innerTitle = fullMatcher.group(2);
                    }
                }
                // Tried only when the two-ended form failed; for 【A】 Song it gives parenText "A"
                // and innerTitle " Song", trimmed below.
                if ((innerTitle == null)) {
                    Matcher leadingMatcher = LEADING_BRACKET_PATTERN.matcher(title);
                    if (leadingMatcher.find()) {
                        if (leadingMatcher.groupCount() == 2) {
                            parenText = leadingMatcher.group(1);
                            innerTitle = leadingMatcher.group(2);
                        }
                    }
                }
                // Last fallback; for Song【B】 it gives innerTitle "Song" and parenText "B".
                if ((innerTitle == null)) {
                    Matcher trailingMatcher = TRAILING_BRACKET_PATTERN.matcher(title);
                    if (trailingMatcher.find()) {
                        if (trailingMatcher.groupCount() == 2) {
                            parenText = trailingMatcher.group(2);
                            innerTitle = trailingMatcher.group(1);
                        }
                    }
                }

                // With no bracket match the whole title is kept as innerTitle.
                if ((innerTitle == null)) {
                    innerTitle = title;
                } else {
                    if (innerTitle.length() == 0) {
                        innerTitle = title;
                    } else {
                        // One leading half- or full-width space is dropped, only when the text is
                        // longer than two characters: " Song" becomes "Song", while " A" is kept.
                        if (innerTitle.length() > 2) {
                            if (innerTitle.substring(0, 1).equals(" ") || innerTitle.substring(0, 1).equals("　")) {
                                innerTitle = innerTitle.substring(1);
                            }
                        }
                    }
                }
            }
            AppLog.log("PlayRmtCntrl", "splitTitle paren=" + parenText + "  inner" + innerTitle+"  title="+title);

        }
    }

    /**
     * i selects the state: 0 stopped, 1 paused, 2 playing; countDownLength is forwarded to the
     * notification.
     */
    public static void setStatus(int i,int countDownLength)
    {
        AppLog.log("PlayRmtCntrl", "setStatus i:" + String.valueOf(i));

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (remoteClient != null) {
                // Values other than 0, 1 and 2 leave the remote client state unchanged but still
                // refresh the notification below.
                switch (i) {
                    case 0:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                    case 1:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case 2:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                }
            }
        }
        if(notifyEnabled || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O))
        {
            boolean paused = false;
            // paused is true for every state except 2 (playing); it goes in the same argument
            // position as isNoStream in setMeta.
            if(i!=2)paused=true;


           // No title, album, artist or artwork is passed and the position is -1; countDownLength
           // goes in the slot where setMeta passes isLive, and maxPos is 0.
           AppNotification.putNoticePlay(appContext,null,null,null,appContext,paused,null,-1,countDownLength,activityClass,0);
        }

    }


    /**
     * Tears down the shared registration, but only when called with the owner's context; a call
     * from a replaced instance is logged and ignored. dContext must be non-null.
     */
    public void unregister(Context dContext) {
        AppLog.log("PlayRmtCntrl", "unRegister mfNotificatiion=" + notifyEnabled);


        if(!dContext.equals(appContext)){
            if(appContext==null){
                AppLog.log("PlayRmtCntrl", "unRegister already unRegister or not regist");
            }else {
                AppLog.log("PlayRmtCntrl", "unRegister unmach context!!");
            }
            return;
        }


        // Mirrors the constructor's condition, so the receiver is removed exactly when it was
        // registered.
        if(notifyEnabled || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O))
        {
            if(notifyReceiver!=null) {
                    AppLog.log("PlayRmtCntrl", "unRegister unregisterReceiver");

                    appContext.unregisterReceiver(notifyReceiver);

                notifyReceiver=null;
            }

                AppNotification.cancelPlayNotification(appContext);

        }
        // Below O, the remote client, the media button receiver and audio focus are released in
        // the reverse order of setup.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {

                if (remoteClient != null) {
                    audioManager.unregisterRemoteControlClient(remoteClient);
                }
                if (mediaButtonReceiver != null) {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                }
                if (focusListener != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
        }

        nextListener=null;
        prevListener=null;
        pauseListener=null;
        playListener=null;
        playPauseListener=null;
        seekListener=null;

        // With appContext null, setMeta on any instance returns early until a new instance
        // registers.
        appContext=null;
        registeredContext=null;
    }


    /**
     * Static so it can be targeted by class name; it turns media button key events into listener
     * calls.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log("PlayRmtCntrl", "RemoteControlReceiver  onReceive  " + intent.getAction());

            if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))return;
            AppLog.log("PlayRmtCntrl", "RemoteControlReceiver  onReceive  " + intent.toString());

            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null)return;

            // Receive only ACTION_UP event.
            if (event.getAction() != KeyEvent.ACTION_UP)return;

            int keyCode = event.getKeyCode();

            // Each key calls its listener with a null View, so listeners must not rely on the
            // argument. HEADSETHOOK is only logged.
            switch(keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Next keycode= " + String.valueOf(keyCode));
                    if(nextListener != null) {
                        nextListener.onClick(null);
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Prev keycode= " + String.valueOf(keyCode));
                    if(prevListener!= null) {
                        prevListener.onClick(null);
                    } else {
                        AppLog.log("PlayRmtCntrl", "onReceive no mPrev routine");
                    }
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Headsethook keycode= " + String.valueOf(keyCode));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Pause keycode= " + String.valueOf(keyCode));
                    if(playPauseListener != null) {
                        playPauseListener.onClick(null);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Pause  keycode= " + String.valueOf(keyCode));
                    if(pauseListener != null) {
                        pauseListener.onClick(null);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Paly keycode= "+String.valueOf(keyCode));
                    if(playListener != null) {
                        playListener.onClick(null);
                    }
                    break;
                // STOP has no listener of its own and is handled as a pause.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    AppLog.log("PlayRmtCntrl", "onReceive ACTION_UP Pause  keycode= " + String.valueOf(keyCode));
                    if(pauseListener != null) {
                        pauseListener.onClick(null);
                    }
                    break;

                default:
                    AppLog.log("PlayRmtCntrl", "onReceive (no action) ACTION_UP keycode= "+String.valueOf(keyCode));
                    break;
            }
        }
    }

    /**
     * Inner class registered by the constructor for the app's own notify actions; each action
     * calls the matching listener with a null View.
     */
    final class NotifyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log("PlayRmtCntrl", "MyBroadcastReceiver onReceive  "+intent.getAction());
            String msg;

            msg = intent.getAction();
            AppLog.log("PlayRmtCntrl", msg != null ? msg : "message");

            if(msg.equals("jp.quanonex.miku2go.notify.NEXT"))
            {
                if(nextListener != null) nextListener.onClick(null);
            }
            else if (msg.equals("jp.quanonex.miku2go.notify.PREV"))
            {
                if(prevListener != null) prevListener.onClick(null);
            }
            else if (msg.equals("jp.quanonex.miku2go.notify.PAUSE"))
            {
                if(pauseListener != null) pauseListener.onClick(null);
            }
            else if (msg.equals("jp.quanonex.miku2go.notify.PLAY"))
            {
                if(playListener != null) playListener.onClick(null);
            }
            else if (msg.equals("jp.quanonex.miku2go.notify.PLAYPAUSE"))
            {
                if(playPauseListener != null) playPauseListener.onClick(null);
            }
            // A separate if rather than another else-if, since SEEK matches none of the branches
            // above.
            if (msg.equals("jp.quanonex.miku2go.notify.SEEK"))
            {
                long pos = intent.getLongExtra("position", 0);
                AppLog.log("PlayRmtCntrl", "MyBroadcastReceiver seek pos  "+String.valueOf(pos));
                // Stored before the listener runs, so the listener reads the new target from
                // PlayRemoteControl.seekPosition.
                seekPosition=pos;
                if(seekListener != null) seekListener.onClick(null);
            }
        }
    }



    /**
     * Writes metadata to the remote client, which callers must have checked is non-null.
     */
    private static void updateMetadata(String arg_artist,String arg_album,String arg_title
            ,String arg_label,long time) {
        // Passing true starts from empty metadata, so any field given as null here disappears from
        // the lock screen instead of keeping its old value.
        RemoteControlClient.MetadataEditor metadataEditor = remoteClient.editMetadata(true);
        if(arg_title != null)metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, arg_title);
        if(arg_album != null) metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, arg_album);
        if(arg_artist != null) metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, arg_artist);
        // The artist is also written as album artist, so displays that show either key get the
        // same text.
        if(arg_artist != null) metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, arg_artist);
        if(arg_label != null) {
          // arg_label is a file path; the image is decoded from disk on every metadata update.
          Bitmap bitmap = BitmapFactory.decodeFile(arg_label);
          metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
        }
        // -1 means no value; otherwise the number is stored under the CD track number key.
        if(time!=-1)metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, time);
        metadataEditor.apply();
    }
    /**
     * Picks title, album and artist according to the user's remote-display preferences and sends
     * them to the remote client (below O) and to the notification.
     */
    public void setMeta(String arg_up, String arg_myList, String arg_title
            , String arg_label,long pos, long maxPos,int isLive,int runnning)
    {
        AppLog.log("PlayRmtCntrl","setMeta up_user=" + arg_up + "  mylist" + arg_myList + "  title=" + arg_title);

        if (appContext == null) {
            AppLog.log("PlayRmtCntrl", "setMeta  mContext=null ; already unregistered by another context");
            return;
        }
        // Only the instance whose own context is the current owner may update metadata; an
        // instance replaced by a later constructor is ignored.
        if (!appContext.equals(registeredContext)) {
            AppLog.log("PlayRmtCntrl", "setMeta  mContext!=dContext ; changed by another context");
            return;
        }


        // Splitting once here supplies both innerTitle and parenText to the three preference
        // switches below.
        TitleSplitter splitTitle = new TitleSplitter(arg_title);
        String arg_album;
        String arg_artist;

        // Title mode 1 keeps the full title, 2 the inner title, anything else shows none; for
        // 【A】Song【B】 mode 2 gives "Song".
        int temp = MyPref.getRemoteTitleMode(appContext);
        switch (temp) {
            case 1:
                break;
            case 2:
                arg_title = splitTitle.innerTitle;
                break;
            default:
                arg_title = null;
                break;
        }

        // Album mode 1 uses the list name, 2 the bracket text ("A B" in the example above),
        // anything else none.
        temp = MyPref.getRemoteAlbumMode(appContext);
        switch (temp) {
            case 1:
                arg_album = arg_myList;
                break;
            case 2:
                arg_album = splitTitle.parenText;
                break;
            default:
                arg_album = null;
                break;
        }

        // Artist mode 1 uses the uploader, 2 the list name, 3 the bracket text, anything else
        // none.
        temp = MyPref.getRemoteArtistMode(appContext);
        switch (temp) {
            case 1:
                arg_artist = arg_up;
                break;
            case 2:
                arg_artist = arg_myList;
                break;
            case 3:
                arg_artist = splitTitle.parenText;
                break;
            default:
                arg_artist = null;
                break;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (remoteClient != null) {
                // pos becomes the time argument, so a position of -1 leaves that key out.
                updateMetadata(arg_artist, arg_album, arg_title, arg_label, pos);
            }
        }
            if (notifyEnabled || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
                // Ends true unless this is a player and runnning equals 2; a non-player always
                // passes true.
                boolean isNoStream = true;
                if (isPlayer) {
                    isNoStream = false;
                    if (runnning == 2) {
                        isNoStream = false;
                    } else if (runnning != 2) {
                        isNoStream = true;
                    }
                }

                    AppNotification.putNoticePlay(appContext, arg_title, arg_album, arg_artist, appContext, isNoStream, arg_label, pos, isLive, activityClass, maxPos);

        }
    }
}

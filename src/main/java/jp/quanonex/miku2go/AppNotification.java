/*
 * Builds and posts the app's status bar notifications: plain download messages under ID 1120, and
 * a media-playback notification under ID 1119 whose Prev, Play/Pause and Next buttons send
 * broadcast intents. All state is static. putNoticePlay merges each call's track data with the
 * values kept from earlier calls, so a caller may pass null or zero for fields that have not
 * changed. It also skips the rebuild when the text, art and pause state match the last post. On
 * Android 8 and later it keeps one MediaSessionCompat whose media-button events go to
 * MediaButtonCallback, while Lollipop to 7.x builds a fresh platform MediaSession on each call.
 * createChannels must run before anything is posted on Android 8 and later, and
 * cancelPlayNotification releases the sessions and clears the stored text so the next play call
 * rebuilds everything.
 */
package jp.quanonex.miku2go;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

// AppNotification notification message relation
public class AppNotification {
    // media session
    @TargetApi(26)
    static private MediaSessionCompat mediaSession;
    // media session before Oreo, released when the next one replaces it or on cancel
    static private MediaSession preOreoSession;
    // context
    static private Context appContext;
    // now play position
    static private long trackNumber = -1;
    /**
     * Duration of the current track as last passed to putNoticePlay; -1 means none is known. A
     * later call passing zero or less reuses it, and cancelPlayNotification sets it back to -1.
     */
    static private long duration = -1;
    // now play infomation
    static private String  title;
    /**
     * Last album shown. Together with title, artist and artPath it forms the cached metadata that
     * lets putNoticePlay skip identical calls and fill in null arguments.
     */
    static private String  album;
    /**
     * Last artist shown; null until the first play call and again after cancelPlayNotification.
     */
    static private String  artist;
    /**
     * Path of the last album-art file. Unlike the text fields, cancelPlayNotification keeps it, so
     * a later call with a null path decodes the old file again.
     */
    static private String  artPath;
    /**
     * Pause state from the last call: true means paused, so the notification offers a Play button.
     */
    static private boolean paused;


    // channel create for oreo
    static public void createChannels(Context context){
        AppLog.log("AppNotification","createChannel");
        // Channels exist only from Android 8. On older versions this does nothing, and the compat
        // builders ignore the channel ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create notification manager
            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // create download channel
            NotificationChannel channel1 = new NotificationChannel("channel_1",  context.getString(R.string.notification_chanel_notify),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel1.setLightColor(Color.GREEN);
            // Private lock-screen visibility hides the content of this channel's notifications on
            // a secure lock screen.
            channel1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel with an ID that already exists does not add a duplicate, so this
            // can be called on every start.
            notificationManager.createNotificationChannel(channel1);

            // create play channel
            NotificationChannel channel2 = new NotificationChannel("channel_2", context.getString(R.string.notification_chanel_play),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel2.setLightColor(Color.GREEN);
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // channel_2 carries the playback notification that putNoticePlay posts on Android 8
            // and later; channel_1 carries the download messages.
            notificationManager.createNotificationChannel(channel2);

        }
    } // createChannels end

    /**
     * Shared setup for the download messages on channel_1: a fixed title, the message as text and
     * ticker, a timestamp of now, and a tap that starts the given activity intent. The caller
     * picks the small icon and posts the result.
     */
    private static android.support.v4.app.NotificationCompat.Builder buildNotificationBuilder(Context context, String message, int iconId, Intent intent, boolean cancelable, String channel){
        // create notification
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(iconId);
        builder.setContentTitle("miku2go");

        builder.setContentText(message);

        // add click action
        PendingIntent pendingIntent = null;
        // Android 12 and later require every PendingIntent to declare its mutability, so the
        // immutable flag is added there. Request code 0 means that later calls with an equal
        // intent reuse the same PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE );
        } else {
            pendingIntent =  PendingIntent.getActivity(context, 0, intent, 0);
        }

        builder.setContentIntent(pendingIntent);
        // The flag goes straight into setOngoing: true makes the notification ongoing so the user
        // cannot swipe it away, and false lets it be dismissed.
        builder.setOngoing(cancelable);
        // add time
        long currentTimeMillis = System.currentTimeMillis();
        builder.setWhen(currentTimeMillis);
        builder.setTicker(message);

        return builder;
    }

    // show notification
    static public void showNotification(Context context, String message){

        // Passes true, so the message stays until cancelNotification removes it; tapping it opens
        // DownProc.
        android.support.v4.app.NotificationCompat.Builder builder = buildNotificationBuilder(context, message,  R.drawable.ic_notification_dl_small, new Intent(context, DownProc.class), true, "channel_1");

		// show notification
        android.support.v4.app.NotificationManagerCompat manager = android.support.v4.app.NotificationManagerCompat.from(context);
        android.support.v4.app.NotificationCompat.Builder channelBuilder = new android.support.v4.app.NotificationCompat.Builder(context, "channel_1");

        // ID 1120 is shared with showSilentNotification, so each post replaces the previous
        // download message instead of stacking with it.
        manager.notify(1120, builder.build());
    }

    // cancel notification
    static public void cancelNotification(Context context){
        android.support.v4.app.NotificationManagerCompat manager = android.support.v4.app.NotificationManagerCompat.from(context);
        // Removes whichever download message is currently posted under 1120.
        manager.cancel(1120);
    }

    // show notification (not auto cancel)
    static public void showSilentNotification(Context context, String message){
		// create builder
        android.support.v4.app.NotificationCompat.Builder builder = buildNotificationBuilder(context, message,  R.drawable.ic_download_error, new Intent(context, DownProc.class), false, "channel_1");

		// show notification
        android.support.v4.app.NotificationManagerCompat manager = android.support.v4.app.NotificationManagerCompat.from(context);

        // Uses the same ID as showNotification, so this replaces an ongoing message with one the
        // user can dismiss, shown with the error icon.
        manager.notify(1120, builder.build());
    }

    // cancel status notification
    static public void cancelStatusNotification(Context context){
        android.support.v4.app.NotificationManagerCompat manager = android.support.v4.app.NotificationManagerCompat.from(context);
        // Cancels only ID 1121; the play notification (1119) and the download message (1120) stay
        // in place.
        manager.cancel(1121);
    }

    //
    // play status functions
    //
    // Noticication button explain
//    --------------------------------
//    Prev | >(Play) or II(Pause) | Next
//    --------------------------------
    public static final String MSESSION_TAG= "miku2go tag";

    // broadcast action
    private static PendingIntent broadcastAction(String action) {
        // Wraps an implicit broadcast of the given action string, which the notification buttons
        // fire for whatever receiver listens for it. It reads appContext, so putNoticePlay must
        // set that first. Distinct action strings give distinct PendingIntents even though all of
        // them use request code 0.
        Intent intent = new Intent();
        intent.setAction(action);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        }

        return pendingIntent;
    }

    // put notice message
    static public void putNoticePlay(Context context, String title, String album, String artist,
                                     Context playContext, boolean playPause, String artPath, long playlistNum,
                                     int state, Class playActiviy, long playDuration ) {
        // Posts or refreshes the play notification under ID 1119. playPause true means paused.
        // playlistNum, playDuration and the strings may be zero or null to keep the stored values.
        // On Android 8 and later, the int state is used as the playback position and playActiviy
        // is the activity a tap opens.
        android.support.v4.app.NotificationManagerCompat nm;
        Notification n;
        Bitmap bitmap = null;
        AppLog.log("AppNotification","putNoticePlay");

        // Any exception is caught at the end and only logged, so a failure posts nothing new,
        // though the stored fields may already be updated.
        try {
            // Set data
            if(AppNotification.title!=null && AppNotification.album!=null && AppNotification.artist!=null && AppNotification.artPath!=null ){
                if(AppNotification.title.equals(title) && AppNotification.album.equals(album) && AppNotification.artist.equals(artist) && AppNotification.paused==playPause && AppNotification.artPath.equals(artPath)){
                    AppLog.log("AppNotification","putNoticePlay same data");
                    return;
                }
                // no new data and same pause/play status
                if(title==null && album==null && artist==null && AppNotification.paused==playPause && artPath==null ) {
                    AppLog.log("AppNotification","putNoticePlay nodata and same pause/play status");
                }
            }
            if(title!=null&&album!=null){
                AppLog.log("putNoticePlay","title:" + title + " alubum:"+album+" paused:"+playPause);
            }else{
                AppLog.log("putNoticePlay","title:null paused:"+playPause);
            }

            // appContext is set before any branch uses it, because broadcastAction and the
            // builders read it. It takes the playContext argument, not context.
            appContext     = playContext;
            // put track number
            if(playlistNum<=0){ // reuse stored track number
                if(AppNotification.trackNumber>=0) playlistNum = AppNotification.trackNumber;
                else playlistNum=0;
            }else{
                AppNotification.trackNumber = playlistNum;
            }
            // Each text field follows the same rule. A non-null argument replaces the stored
            // value, and a null one takes the stored value. If neither exists, both become the
            // empty string so the builders never see null.
            if(title!=null){
                AppNotification.title       = title;
            }else if(AppNotification.title!=null){
                title =AppNotification.title;
            }else{
                AppNotification.title=title="";
            }
            if(album!=null){
                AppNotification.album       = album;
            }else if(AppNotification.album!=null){
                album=AppNotification.album;
            }else{
                AppNotification.album=album="";
            }
            if(artist!=null){
                AppNotification.artist      = artist;
            }else if(AppNotification.artist!=null){
                artist = AppNotification.artist;
            }else{
                AppNotification.artist=artist="";
            }
            // The art path has no empty fallback. With neither an argument nor a stored path it
            // stays null, and the decoding below falls back to a bundled drawable.
            if(artPath!=null){
                AppNotification.artPath     = artPath;
            }else if(AppNotification.artPath!=null){
                artPath = AppNotification.artPath;
            }
            // Duration keeps the last value only for positive input. For example, stored 180000
            // and a call with 0 gives 180000; with nothing stored, playDuration keeps whatever
            // value was passed.
            if(playDuration>0){
                AppNotification.duration = playDuration;
            }else if(AppNotification.duration>0){
                playDuration = AppNotification.duration;
            }
            // Pause state always comes from the call; there is no keep-last rule for it.
            AppNotification.paused      = playPause;

            // This manager posts with the caller's context, while the builders below use
            // appContext.
            nm = android.support.v4.app.NotificationManagerCompat.from(context);
            // For PC, delete notification
            if (context.getPackageManager().hasSystemFeature("android.hardware.type.pc")) {
                // On PC-type devices the old notification is removed before the new one is posted,
                // rather than simply being replaced.
                nm.cancel(1119);
            }

            // build notification
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // before Oreo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // after Lollipop
                    if(artPath!=null) {
                        // decodeFile returns null when the file is missing or is not an image, and
                        // the null falls through to the bundled drawable below.
                        bitmap = BitmapFactory
                                .decodeFile(artPath);
                    }
                    if(bitmap==null){

                        bitmap = BitmapFactory
                                .decodeResource(appContext.getResources(),
                                        R.drawable.ic_download_error);
                    }
                    // create action button intents
                    PendingIntent prevIntent = broadcastAction("jp.quanonex.miku2go.notify.PREV");
                    PendingIntent stopIntent = broadcastAction("jp.quanonex.miku2go.notify.STOP");
                    PendingIntent playIntent = broadcastAction("jp.quanonex.miku2go.notify.PLAY");
                    PendingIntent pausIntent = broadcastAction("jp.quanonex.miku2go.notify.PAUSE");
                    PendingIntent nextIntent = broadcastAction("jp.quanonex.miku2go.notify.NEXT");
                        // create play activity intent
                        Intent activityIntent = new Intent(appContext, PlayVideo.class);
                        // A tap opens PlayVideo here, not playActiviy. Flags 0 is enough because
                        // this branch only runs below Android 8.
                        PendingIntent piActivity = PendingIntent.getActivity(
                                appContext, 0, activityIntent, 0);

                    // make media session
                    if (preOreoSession != null) preOreoSession.release();
                    // The session is built from context while the notification uses appContext.
                    // Releasing the previous session just above keeps only one of these sessions
                    // alive at a time.
                    MediaSession  tmpSession = new MediaSession(context, MSESSION_TAG);
                    preOreoSession = tmpSession;

                    // set metadata
                    MediaMetadata metadata =  new MediaMetadata.Builder()
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,bitmap)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST,artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM,album)
                        .putString(MediaMetadata.METADATA_KEY_TITLE,title)
                        .build();
                    // A new MediaSession is built on every call in this branch; the one it replaces
                    // is released above.
                    tmpSession.setMetadata(metadata);
                    // active session
                    tmpSession.setActive(true);
                    // set callback
                    SessionCallback sessionCallback = new SessionCallback();
                    // SessionCallback overrides nothing, so commands sent to this session get only
                    // the base-class behavior; the visible buttons use the broadcast
                    // PendingIntents instead.
                    tmpSession.setCallback(sessionCallback);

                    // and set flag for transport controls
                    tmpSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);


                    // Notification.Builder without a channel is the pre-Oreo form, which is the
                    // only case this branch handles.
                    Notification.Builder builder = new Notification.Builder(appContext);
                    builder
                            // add title
                            .setContentTitle(title)
                            // add album and artist
                            .setContentText(album + " / " + artist)
                            .setContentIntent(piActivity)
                            // set icon
                            .setSmallIcon(R.drawable.ic_play_notice_small)
                            .setLargeIcon(bitmap)
                            // set media style
                            .setStyle(new Notification.MediaStyle()
                                            // add mediaSession
                                            .setMediaSession(tmpSession.getSessionToken())
                                            // set action numbers for compact
                                            .setShowActionsInCompactView(0, 1, 2))
                            // set public
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            // set not delete
                            .setOngoing(true)
                            // not show time
                            .setShowWhen(false)
                            // add prev action
                            .addAction(R.drawable.ic_prev, "Prev", prevIntent);
                            // add play/pause action
                            if(playPause){
                                // Exactly three actions are added, in the order Prev, Play or
                                // Pause, Next, which matches compact indices 0, 1 and 2. When
                                // paused the button offers Play, and while playing it offers
                                // Pause.
                                builder.addAction(R.drawable.ic_play, "Play", playIntent);
                            } else {
                                AppLog.log("AppNotification ", "action pause button(play status)");
                                builder.addAction(R.drawable.ic_pause, "Pause", pausIntent);
                            }
                            // add next action
                            builder.addAction(R.drawable.ic_next, "Next", nextIntent);
                            builder.setTicker(title);
                    n = builder.build();

                } else {
                    // Below Lollipop there is no MediaStyle or session. The result is a plain
                    // notification with album and artist in the content info slot and the same
                    // three buttons.
                    int sdkversion = Build.VERSION.SDK_INT;
                    if(artPath!=null) {
                        bitmap = BitmapFactory
                                .decodeFile(artPath);
                    }
                    if(bitmap==null){

                        bitmap = BitmapFactory
                                .decodeResource(appContext.getResources(),
                                        R.drawable.ic_download_error);
                    }
                    // create action button intents
                    PendingIntent prevIntent = broadcastAction("jp.quanonex.miku2go.notify.PREV");
                    PendingIntent stopIntent = broadcastAction("jp.quanonex.miku2go.notify.STOP");
                    PendingIntent playIntent = broadcastAction("jp.quanonex.miku2go.notify.PLAY");
                    PendingIntent pausIntent = broadcastAction("jp.quanonex.miku2go.notify.PAUSE");
                    PendingIntent nextIntent = broadcastAction("jp.quanonex.miku2go.notify.NEXT");
                    // create play activity intent
                    Intent activityIntent = new Intent(appContext, PlayVideo.class);
                    PendingIntent piActivity = PendingIntent.getActivity(
                            appContext, 0, activityIntent, 0);
                        Notification.Builder builder = new Notification.Builder(appContext);
                        builder
                            // set title
                            .setContentTitle(title)
                            // set album and artist
                            .setContentInfo(album + " / " + artist)
                            .setContentIntent(piActivity)
                            // set icon
                            .setSmallIcon(R.drawable.ic_play_notice_small)
                            .setLargeIcon(bitmap)
                            // set not delete
                            .setOngoing(true)
                            // add prev action
                            .addAction(R.drawable.ic_prev, "Prev", prevIntent);
                            // add play/pause action
                        if (playPause) {
                            builder.addAction(R.drawable.ic_play, "Play", playIntent);
                        } else {
                            AppLog.log("AppNotification ", "action pause button(play status)");
                            builder.addAction(R.drawable.ic_pause, "Pause", pausIntent);
                        }
                            // add next action
                            builder.addAction(R.drawable.ic_next, "Next", nextIntent);

                            builder.setTicker(title);

                    n = builder.build();

                } //end else

            } else {
                // after Oreo
                if(title!=null){
                    AppLog.log("AppNotification","notificationOreo title:"+title+" duration:"+playDuration);
                }else{
                    AppLog.log("AppNotification","notificationOreo title:null");
                }

                if(artPath!=null) {
                    bitmap = BitmapFactory
                            .decodeFile(artPath);
                }
                // Oreo and later fall back to the default play artwork, not the error icon that
                // older versions use.
                if(bitmap==null){
                    bitmap = BitmapFactory
                            .decodeResource(appContext.getResources(),
                                    R.drawable.ic_play_default);
                }

                //
                // generate action icon with text
                //
                PendingIntent prevIntent = broadcastAction("jp.quanonex.miku2go.notify.PREV");
                PendingIntent playIntent = broadcastAction("jp.quanonex.miku2go.notify.PLAY");
                PendingIntent pausIntent = broadcastAction("jp.quanonex.miku2go.notify.PAUSE");
                PendingIntent playpauseIntent = broadcastAction("jp.quanonex.miku2go.notify.PLAYPAUSE");
                PendingIntent nextIntent = broadcastAction("jp.quanonex.miku2go.notify.NEXT");

                // add flag for Android12
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                }

                // create play activity intent
                Intent activityIntent = new Intent( appContext, playActiviy);
                // A tap opens the activity class passed in, so the caller decides which screen the
                // notification returns to.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        appContext, 0, activityIntent, flags);

                //
                // create media session
                //
                if(mediaSession==null) { // don't recreate mediaSession
                    // The session is created once and kept across calls until
                    // cancelPlayNotification releases it; later calls only refresh its metadata
                    // and state.
                    int flagsMutable = 0;

                    // create MediaBtnReceiverIntent
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flagsMutable = PendingIntent.FLAG_IMMUTABLE; // set PendingIntent flag for Android12
                    }

                    // Media button events are routed as explicit broadcasts to
                    // PlayRemoteControl.RemoteControlReceiver. The same component and
                    // PendingIntent go both to the session constructor and to
                    // setMediaButtonReceiver.
                    Intent mbrIntent = new Intent(Intent.ACTION_MEDIA_BUTTON); // set ACTION_MEDIA_BUTTON
                    // The media button receiver component is the manifest's media button receiver.
                    ComponentName component = new ComponentName(context.getPackageName(),
                                                                PlayRemoteControl.RemoteControlReceiver.class.getName());

                    mbrIntent.setComponent(component);
                    PendingIntent mbrPendingIntent = PendingIntent.getBroadcast(context, 0, mbrIntent, flagsMutable);
                    // A null PendingIntent is only logged; the session is still created with it.
                    if (mbrPendingIntent == null) {
                        AppLog.log("AppNotification","notificationOreo mbrIntent=null!!!");
                    }

                    // create mediaSession
                    MediaSessionCompat mediaSessionCompat = new MediaSessionCompat(context,MSESSION_TAG,component,mbrPendingIntent);
                    // Stored before it is configured, so every later call skips this block.
                    mediaSession = mediaSessionCompat;

                    // set callback
                    MediaButtonCallback mediaButtonCallback = new MediaButtonCallback(context);
                    // MediaButtonCallback turns media key presses into the app's notify broadcasts
                    // and forwards seek requests from the system controls.
                    mediaSessionCompat.setCallback(mediaButtonCallback);
                    // set up session and its media button receiver
                    mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    mediaSessionCompat.setMediaButtonReceiver(mbrPendingIntent);
                }
                // create session data
                MediaMetadataCompat.Builder tmpData;
                tmpData = new MediaMetadataCompat.Builder();
                tmpData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,bitmap);
                tmpData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,artist);
                tmpData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,album);
                tmpData.putString(MediaMetadataCompat.METADATA_KEY_TITLE,title);
                // The track number is the merged playlistNum, so it is 0 when nothing was ever
                // stored.
                tmpData.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playlistNum);

                // A zero duration becomes -1, the same unknown marker the duration field uses. For
                // example, a first call with 0 and nothing stored sends -1, while 240000 is sent
                // as is.
                if(playDuration==0){
                    playDuration=-1;
                }
                tmpData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,playDuration);
                mediaSession.setMetadata(tmpData.build());

                // set state
                int playbackState=PlaybackStateCompat.STATE_NONE;
                // set pause or play status
                if(playPause==true){
                    AppLog.log("AppNotification ", "set status paused");
                    playbackState = PlaybackStateCompat.STATE_PAUSED;
                }else{
                    AppLog.log("AppNotification ", "set status play");
                    playbackState = PlaybackStateCompat.STATE_PLAYING;
                }
                // build playback state
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                // Every transport action is declared, seek included, so the system controls may
                // show a seek bar and call onSeekTo on the callback.
                stateBuilder.setActions(
                    (PlaybackStateCompat.ACTION_PAUSE |
                     PlaybackStateCompat.ACTION_PLAY |
                     PlaybackStateCompat.ACTION_REWIND |
                     PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                     PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                     PlaybackStateCompat.ACTION_FAST_FORWARD |
                     PlaybackStateCompat.ACTION_SEEK_TO |
                     PlaybackStateCompat.ACTION_PLAY_PAUSE));
                // set position
                stateBuilder.setState(playbackState, state, 1.0f, SystemClock.elapsedRealtime());
                // The state argument is the position here, with speed 1.0 and the current elapsed
                // time as the update moment, so the system can advance the shown position while
                // playing.
                PlaybackStateCompat playbackStateCompat = stateBuilder.build();
                mediaSession.setPlaybackState(playbackStateCompat);

                // tell to android sythem
                mediaSession.setActive(true);

                // create Builder for oreo

                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(appContext,"channel_2")
                                                    .setContentTitle(title)
                                                    .setContentText(album + " / " + artist);

                    // set contentintent
                    builder.setContentIntent(pendingIntent);

                // default icon
                builder = builder.setSmallIcon(R.drawable.ic_play_notice_small);

                // limit large icon size below API 27
                if(bitmap!=null && Build.VERSION.SDK_INT < 27) {
                    // get size limit
                    Resources res = builder.mContext.getResources();
                    // Below API 27, an oversized large icon is scaled down to the support
                    // library's maximum notification icon size.
                    int maxWidth = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_width);
                    int maxHeight = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_height);

                    // if bitmap bigger than limit , fix size
                    if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                        // Scaling uses the tighter of the two ratios, which keeps the aspect
                        // ratio. With a 256x256 limit, a 1024x512 image gives min(0.25, 0.5) =
                        // 0.25 and becomes 256x128. Math.max(1, ...) avoids division by zero, and
                        // Math.ceil rounds up.
                        double scale = Math.min((double) maxWidth / (double) Math.max(1, bitmap.getWidth()),
                                (double) maxHeight / (double) Math.max(1, bitmap.getHeight()));
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int) Math.ceil(bitmap.getWidth() * scale),
                                (int) Math.ceil(bitmap.getHeight() * scale),
                                true);
                    }
                }

                // set bitmap
                builder.setLargeIcon(bitmap);

                // The MediaStyle ties the notification to the session token so the system shows it
                // as a media control, and the compact view shows all three buttons.
                android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
                builder.setStyle(mediaStyle);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                // Ongoing, so the user cannot swipe the play notification away; only
                // cancelPlayNotification removes it.
                builder.setOngoing(true);
                builder.setShowWhen(false);

                builder.addAction(R.drawable.ic_prev, "Prev", prevIntent);

                    // add play/pause action
                if(playPause){
                    AppLog.log("AppNotification ", "action play button(pause status)");
                    builder.addAction(R.drawable.ic_play, "Play", playIntent);
                } else {
                    AppLog.log("AppNotification ", "action pause button(play status)");
                    builder.addAction(R.drawable.ic_pause, "Pause", pausIntent);
                }

                // add next icon
                builder.addAction(R.drawable.ic_next, "Next", nextIntent);
                builder.setTicker(title);

                n = builder.build();

            } // end else after Android8

            // show notification
            nm.notify(1119, n);
        } catch (Exception e){
            // Any exception ends here, and the last posted notification stays as it was.
            AppLog.log("AppNotification","putNoticePlay Exception Error" + e);

            e.printStackTrace();
        }
    } //end PutNoticePlay

    // Notification Cancel
    public  static void cancelPlayNotification(Context context) {

        // On these versions only the compat session exists. Releasing it and clearing the field
        // makes the next putNoticePlay build a fresh one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mediaSession != null) {
            	mediaSession.release();
            	mediaSession = null;
            }
        }
        // The Lollipop-era session is released as well, so neither session stays alive after the
        // notification is gone.
        if (preOreoSession != null) {
            preOreoSession.release();
            preOreoSession = null;
        }
        android.support.v4.app.NotificationManagerCompat nm = android.support.v4.app.NotificationManagerCompat.from(context);

        // cancel notification
        AppLog.log("AppNotification","cancel Play notification");
        nm.cancel(1119);
        // Clearing title, artist and album turns off the duplicate check and makes the next call
        // start without stored text; artPath, trackNumber and paused are kept.
        title = null;
        artist = null;
        album  = null;
        // Set back to -1 so an old duration is not reused for the next track.
        duration = -1;

    }
}

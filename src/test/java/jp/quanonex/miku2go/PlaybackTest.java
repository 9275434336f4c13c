/*
 * Robolectric tests of playback. Each test writes a play list PL under the sample home with
 * list(), then drives PlayVideo, SongList, PlayService, PlayService2 or PlayController through key
 * presses, listener callbacks, broadcasts and media-session calls. It then checks the video path,
 * the service's static MediaPlayer, the notification text and the files written. Many effects are
 * posted to the paused main looper, so steps are followed by idle() or idleFor() before their
 * assertions. setUp resets the static play counts and gives every ShadowMediaPlayer source a
 * duration, so that players can prepare.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: the player, background play in PlayService / PlayService2, the notification and media session. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The app's home folder as SampleHome.install returns it; list() writes PL under it and the
	 * tests read back files from it.
	 */
	File home;

	@Before
	public void setUp() throws Exception {
		home = SampleHome.install();
		// The play counts live in a static map that outlives a test in the same JVM, so a count
		// left by an earlier test would change rows such as the p1 line of playcount.txt.
		PlayCountStore.playCounts.clear();
		// Gives every data source a 60000 ms duration with a 0 preparation delay, so prepare() in
		// prepared() and in the services can succeed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Writes list PL with songs p0..p(n-1) (.mp4 and .atr) and a play.atr with the sequence. */
	void list(int songs, int sequence) throws Exception {
		// Each call rewrites PL. Files from an earlier list() call stay in the folder, but
		// mlist.lst and play.atr are overwritten.
		final File dir = new File(home, "PL");
		dir.mkdirs();
		// The header line carries the list's title and number; each later line pairs a media file
		// name with a display title.
		final StringBuilder lst = new StringBuilder("miku2go Ver9.9 Title=\"Play list\" Number=\"PL\"\n");
		for (int i = 0; i < songs; i++) {
			// For i = 1 this appends "p1.mp4","【tag1】Song 1", the title that later shows in the
			// notification and the info toast.
			lst.append("\"p" + i + ".mp4\",\"【tag" + i + "】Song " + i + "\"\n");
			// An empty media file: only its path matters, because the shadow players never read
			// it.
			new File(dir, "p" + i + ".mp4").createNewFile();
			// The attribute file's User value appears as "u0さん" in the notification text of the
			// session test.
			SampleHome.write(new File(dir, "p" + i + ".atr"), "Ver:202103\npostedAt:'21/03/05 12:34'\ntags:['VOCALOID']\nUser=\"u" + i + "\"\n");
		}
		SampleHome.write(new File(dir, "mlist.lst"), lst.toString());
		// Sequence picks the play order. The assertions in playOrdersStopOrWrapAtTheEndsOfTheList
		// show that 0 stops after the last song.
		SampleHome.write(new File(dir, "play.atr"), "Sequence=\"" + sequence + "\"\n");
	}

	/**
	 * Creates the service without starting it, and registers its binder so that a bindService call
	 * from the app for an Intent(app, cls) receives it. Tests that need onStartCommand call
	 * startCommand on the returned controller themselves.
	 */
	static <T extends Service> ServiceController<T> bindable(Class<T> cls) {
		final Application app = RuntimeEnvironment.getApplication();
		final ServiceController<T> sc = Robolectric.buildService(cls).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
				new ComponentName(app, cls), sc.get().onBind(null));
		return sc;
	}

	ActivityController<SongList> songList() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongList.class)
				.putExtra("ListNumber", "PL").putExtra("ListName", "Play list").putExtra("ListColor", 3);
		// setup() runs create, start and resume, so the list is on screen when this returns.
		return Robolectric.buildActivity(SongList.class, intent).setup();
	}

	/** Has the VideoView's player become prepared, as the framework does after setVideoPath. */
	static void prepared(ShadowVideoView video) throws Exception {
		// VideoView's shadow does not prepare a player. A separate MediaPlayer is therefore
		// prepared on the same path, which works because of the media info set in setUp.
		final MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(video.getVideoPath());
		mp.prepare();
		// Calling the view's listener runs the activity's onPrepared handling. The notification
		// test relies on the notification being there after this.
		video.getOnPreparedListener().onPrepared(mp);
	}

	static Notification notification() {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns what the app posted under id 1119. If nothing was posted, the shadow returns
		// null and text() or the callers then fail.
		return shadowOf(nm).getNotification(1119);
	}

	static String text(Notification n) {
		// Builds "title | text | button titles". For PL's first song this gives "【tag0】Song 0 |
		// Play list / u0さん | Prev | Pause | Next".
		String s = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
		for (Notification.Action a : n.actions) s += " | " + a.title;
		return s;
	}

	/** The app's media session, as the system holds it. */
	static Object session() {
		// Reads the app's static MediaSessionCompat, then the framework session's callback stub.
		// That stub is the object the system calls when a controller or headset acts.
		final MediaSessionCompat compat = ReflectionHelpers.getStaticField(AppNotification.class, "mediaSession");
		return ReflectionHelpers.getField(compat.getMediaSession(), "mCbStub");
	}

	/** A media key that the system hands to the session, as a headset or a car does. */
	static void sessionKey(int key) throws Exception {
		// A key-down event inside an ACTION_MEDIA_BUTTON intent, in the form a controller delivers
		// it.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		final Object stub = session();
		// The stub's methods are hidden API, so they are found and called by reflection with a
		// caller name and two zero ids.
		stub.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class)
				.invoke(stub, "controller", 0, 0, intent);
		// The session posts its callbacks to the main looper, so nothing reaches the player until
		// the looper runs.
		idle();
	}

	static void sessionSeek(long pos) throws Exception {
		final Object stub = session();
		// The same reflective route, for a seek to pos milliseconds.
		stub.getClass().getMethod("onSeekTo", String.class, int.class, int.class, long.class)
				.invoke(stub, "controller", 0, 0, pos);
		idle();
	}

	static void idleFor(long ms) {
		// Advances the paused looper's clock by ms and runs every task that falls due. The key
		// tests use it to cross the 500 ms window that separates single presses from pairs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappedSongPlaysCountsUpAndTheListSelectsTheLastSongPlayed() throws Exception {
		list(3, 0);
		// SongList binds PlayService2 when it starts, so the binder must be registered before
		// songList().
		bindable(PlayService2.class);
		final ActivityController<SongList> songs = songList();
		// Runs the work SongList posted while loading, so the list view has its rows before the
		// tap.
		idle();
		final ListView lv = songs.get().findViewById(R.id.song_list_view);
		shadowOf(lv).performItemClick(1);
		// The tap does not start PlayVideo itself. The intent recorded by the shadow is used to
		// build the player.
		final Intent play = shadowOf(songs.get()).getNextStartedActivity();
		final ActivityController<PlayVideo> player = Robolectric.buildActivity(PlayVideo.class, play).setup();
		final ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.video));
		assertTrue(video.getVideoPath().endsWith("/PL/p1.mp4"));
		prepared(video);
		// Completion of p1 with a null player: only the callback matters.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(video.getVideoPath().endsWith("/PL/p2.mp4"));
		String atr = new String(Files.readAllBytes(new File(home, "PL/p1.atr").toPath()));
		assertTrue(atr, atr.contains("PlayCount=\"1\""));
		String table = new String(Files.readAllBytes(new File(home, "playcount.txt").toPath()));
		// playcount.txt keeps one row per song; the p1 row's count fields must show the single
		// play.
		assertTrue(table, table.contains("p1,1,1,"));
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
		// The player's result is delivered by hand, because Robolectric does not pass results
		// between the two controllers.
		shadowOf(songs.get()).receiveResult(play, Activity.RESULT_OK, shadowOf(player.get()).getResultIntent());
		// Move target 2 is the row of p2, the last song played.
		assertEquals(2, songs.get().getMoveTarget());
		player.pause().stop().destroy();
		songs.pause().stop().destroy();
	}

	ActivityController<PlayVideo> player(int position) {
		// Starts PlayVideo directly at row position of PL, without going through SongList.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideo.class)
				.putExtra("ListNumber", "PL").putExtra("iPosition", position);
		return Robolectric.buildActivity(PlayVideo.class, intent).setup();
	}

	static ShadowVideoView video(Activity player) {
		return shadowOf((VideoView) player.findViewById(R.id.video));
	}

	static void press(Activity a, int key) {
		// Calls onKeyDown directly, bypassing dispatch, with a down event of the same key code.
		a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	@Test
	public void nextAndPrevSkipAloneAndActInPairs() throws Exception {
		list(3, 0);
		final ActivityController<PlayVideo> c = player(0);
		final PlayVideo p = c.get();
		press(p, KeyEvent.KEYCODE_MEDIA_NEXT);
		// At 499 ms the pending single skip has not run yet; one more millisecond brings it due.
		idleFor(499);
		assertTrue(video(p).getVideoPath().endsWith("/PL/p0.mp4"));
		idleFor(1);
		assertTrue(video(p).getVideoPath().endsWith("/PL/p1.mp4"));
		// No looper time passes between these presses, so they form a pair rather than two skips.
		press(p, KeyEvent.KEYCODE_MEDIA_NEXT);
		press(p, KeyEvent.KEYCODE_MEDIA_NEXT);
		View info = ShadowToast.getLatestToast().getView();
		assertEquals("【tag1】Song 1", ((TextView) info.findViewById(R.id.videoa_title)).getText().toString());
		press(p, KeyEvent.KEYCODE_MEDIA_NEXT);
		press(p, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.add_mylist_mes01), shadowOf(d).getTitle().toString());
		d.dismiss();
		press(p, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(p, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(p.isFinishing());
		// 600 ms later the path is still p1. The paired presses must therefore have dropped their
		// pending single skips.
		idleFor(600);
		assertTrue(video(p).getVideoPath().endsWith("/PL/p1.mp4"));
		c.pause().stop().destroy();
	}

	@Test
	public void leavingThePlayerHandsTheSongToPlayServiceAndComingBackTakesItOver() throws Exception {
		list(3, 0);
		final ServiceController<PlayService> service = bindable(PlayService.class);
		final ActivityController<PlayVideo> c = player(1);
		final VideoView view = c.get().findViewById(R.id.video);
		prepared(video(c.get()));
		view.seekTo(12000);
		// Pausing the activity requests the service start that getNextStartedService then returns.
		c.pause();
		// Robolectric only records started services, so the recorded intent is delivered to the
		// bound service controller by hand.
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
		idle();
		assertEquals(ShadowVideoView.STOP, video(c.get()).getCurrentVideoState());
		// The service keeps its player and path in static fields, which the test reads directly.
		final MediaPlayer mp = PlayService.mediaPlayer;
		assertTrue(PlayService.mediaPath.endsWith("/PL/p1.mp4"));
		assertTrue(shadowOf(mp).getDataSource().toString(), mp.isPlaying());
		assertEquals(12000, mp.getCurrentPosition());
		assertEquals("【tag1】Song 1", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Simulates the service having played on to 30000 ms while the player was away.
		shadowOf(mp).setCurrentPosition(30000);
		// Runs the activity's restart path, as a return from the background does.
		c.stop().restart().start().resume();
		idle();
		assertEquals(30000, view.getCurrentPosition());
		assertTrue(view.isPlaying());
		assertEquals(PlayService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		c.pause().stop().destroy();
	}

	/** A notification button or a session control, as the app broadcasts it. */
	static void notify(String action, long position) {
		// Broadcasts the same action as the app's notification buttons, with the action name
		// appended to the fixed prefix and a position extra that SEEK reads.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.quanonex.miku2go.notify." + action).putExtra("position", position));
		idle();
	}

	@Test
	public void theSongAfterAPlayErrorGoesOnAndPlayGoesOnWhereSeekedWhilePaused() throws Exception {
		list(3, 0);
		final ServiceController<PlayService> service = bindable(PlayService.class);
		final ActivityController<PlayVideo> c = player(0);
		prepared(video(c.get()));
		c.pause();
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
		idle();
		shadowOf(PlayService.mediaPlayer).invokeErrorListener(1, 0);
		notify("NEXT", 0);
		shadowOf(PlayService.mediaPlayer).invokeCompletionListener();
		assertEquals("p2", name(PlayService.mediaPath));
		notify("PAUSE", 0);
		// The seek arrives while paused, so only the stored offset changes.
		notify("SEEK", 5000);
		notify("PLAY", 0);
		// The base time is the wall clock minus the offset played from.
		assertEquals(5000, System.currentTimeMillis() - PlayService.baseTimeMillis, 1000);
		service.destroy();
		c.stop().destroy();
	}

	@Test
	public void inPlayService2TooTheSongAfterAPlayErrorGoesOnAndPlayGoesOnWhereSeekedWhilePaused() throws Exception {
		list(3, 0);
		final ServiceController<PlayService2> service = bindable(PlayService2.class);
		final ActivityController<SongList> c = songList();
		service.startCommand(0, 1);
		idle();
		c.pause();
		notify("PLAY", 0);
		shadowOf(PlayService2.mediaPlayer).invokeErrorListener(1, 0);
		notify("NEXT", 0);
		shadowOf(PlayService2.mediaPlayer).invokeCompletionListener();
		// PlayService2 tracks the song through PlayController, so the current item's base name is
		// checked rather than a path.
		assertEquals("p2", PlayController.getCurrentItem().baseName);
		notify("PAUSE", 0);
		notify("SEEK", 5000);
		notify("PLAY", 0);
		assertEquals(5000, System.currentTimeMillis() - PlayService2.baseTimeMillis, 1000);
		service.destroy();
		c.stop().destroy();
	}

	@Test
	public void playFromTheNotificationPlaysTheListOnceInShuffleAndTheListJumpsToTheSongReached() throws Exception {
		list(4, 1);
		final ServiceController<PlayService2> service = bindable(PlayService2.class);
		final ActivityController<SongList> c = songList();
		service.startCommand(0, 1);
		idle();
		// The static selection keeper decides where the service starts; row 2 is p2.
		SongList.sSpSelectKeeper.setSelect(2);
		c.pause();
		assertEquals("Play", notification().actions[1].title);
		// Sent twice: the first sending starts play and the second pauses it, which the
		// assertFalse below checks.
		notification().actions[1].actionIntent.send();
		idle();
		notification().actions[1].actionIntent.send();
		idle();
		assertFalse(PlayService2.mediaPlayer.isPlaying());
		sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY);
		final List<String> played = new ArrayList<>();
		// The cap of 8 ends the loop even if the service never reports that it has finished.
		while (!PlayService2.isFinished() && played.size() < 8) {
			final MediaPlayer mp = PlayService2.mediaPlayer;
			assertTrue(mp.isPlaying());
			played.add(PlayController.getCurrentItem().baseName);
			shadowOf(mp).invokeCompletionListener();
		}
		assertEquals("p2", played.get(0));
		assertEquals(new HashSet<>(Arrays.asList("p0", "p1", "p2", "p3")), new HashSet<>(played));
		assertEquals(4, played.size());
		c.resume();
		// Resuming the list moves its selection to the last song the service reached.
		assertEquals(played.get(3), "p" + c.get().getMoveTarget());
		service.destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void notificationShowsTheSongAndItsButtonsAndTheSessionControlsThePlayer() throws Exception {
		list(2, 0);
		final ActivityController<PlayVideo> c = player(0);
		final VideoView view = c.get().findViewById(R.id.video);
		prepared(video(c.get()));
		assertEquals("【tag0】Song 0 | Play list / u0さん | Prev | Pause | Next", text(notification()));
		notification().actions[1].actionIntent.send();
		idle();
		assertFalse(view.isPlaying());
		assertEquals("【tag0】Song 0 | Play list / u0さん | Prev | Play | Next", text(notification()));
		sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(view.isPlaying());
		sessionSeek(5000);
		assertEquals(5000, view.getCurrentPosition());
		sessionKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		// A NEXT from the session waits out the same 500 ms window as a key press.
		idleFor(500);
		assertTrue(video(c.get()).getVideoPath().endsWith("/PL/p1.mp4"));
		c.pause().stop().destroy();
	}

	@Test
	public void unpluggedHeadphonesPauseThePlayer() throws Exception {
		list(1, 0);
		final ActivityController<PlayVideo> c = player(0);
		final VideoView view = c.get().findViewById(R.id.video);
		assertTrue(view.isPlaying());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertFalse(view.isPlaying());
		c.pause().stop().destroy();
	}

	/** Opens PL at a position with the given play order, enters it and takes the steps; "-" is the end. */
	String steps(int sequence, int position, int... directions) throws Exception {
		// Each call rewrites play.atr before open(), so one list can be tried with several orders.
		SampleHome.write(new File(home, "PL/play.atr"), "Sequence=\"" + sequence + "\"\n");
		PlayController.open("PL", position, null);
		// A step of 0 returns the current song; each direction then moves from the song reached so
		// far.
		String s = name(PlayController.seekAndGetPath(0));
		for (int d : directions) s += " " + name(PlayController.seekAndGetPath(d));
		return s;
	}

	static String name(String path) {
		// Strips the folder and the extension: ".../PL/p1.mp4" gives "p1"; a null path, meaning no
		// song, gives "-".
		return path == null ? "-" : path.substring(path.lastIndexOf('/') + 1, path.indexOf(".mp4"));
	}

	@Test
	public void playOrdersStopOrWrapAtTheEndsOfTheList() throws Exception {
		list(3, 0);
		assertEquals("p1 p2 -", steps(0, 1, 1, 1));
		assertEquals("p0 -", steps(0, 0, -1));
		// The step of 99 is also expected to land on p2.
		assertEquals("p2 p0 p2 p2", steps(2, 2, 1, -1, 99));
		assertEquals("p1 p1 p1", steps(3, 1, 1, -1));
		assertEquals("p1 -", steps(4, 1, 1));
		final String[] shuffle = steps(1, 1, 1, 1, 1).split(" ");
		assertEquals("p1", shuffle[0]);
		assertEquals(new HashSet<>(Arrays.asList("p0", "p1", "p2")), new HashSet<>(Arrays.asList(shuffle).subList(0, 3)));
		assertEquals("-", shuffle[3]);
		assertEquals("p1 -", steps(1, 1, -1));
		final String[] loop = steps(6, 1, 1, 1, 1, -1).split(" ");
		// The fourth song equals the first, so the shuffled order repeats. A step back from there
		// gives the third song again.
		assertEquals(loop[0], loop[3]);
		assertEquals(loop[2], loop[4]);
	}

	@Test
	public void remoteTitleAlbumAndArtistFollowTheSettings() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final PlayRemoteControl rc = new PlayRemoteControl(app, true, true, PlayVideo.class);
		rc.setMeta("u", "List", "【A】 Song【B】", null, 1, 1000, 0, 2);
		assertEquals("【A】 Song【B】 | List / u | Prev | Pause | Next", text(notification()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_remote_title", "no_paren")
				.putString("set_remote_album", "paren").putString("set_remote_artist", "mylist").commit();
		rc.setMeta("u", "List", "【A】 Song【B】", null, 1, 1000, 0, 2);
		// With no_paren, paren and mylist: title "Song", album "A B" from both brackets, artist
		// "List".
		assertEquals("Song | A B / List | Prev | Pause | Next", text(notification()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_remote_artist", "paren").commit();
		rc.setMeta("u", "List", "【A】 Song", null, 2, 1000, 0, 2);
		assertEquals("Song | A / A | Prev | Pause | Next", text(notification()));
		rc.setMeta("u", "List", "Song 2【B】", null, 3, 1000, 0, 2);
		// With the artist also set to paren, a title whose bracket comes last still yields "B" for
		// both album and artist.
		assertEquals("Song 2 | B / B | Prev | Pause | Next", text(notification()));
		rc.unregister(app);
	}

	@Test
	public void listKeysMoveTheSelectionAloneAndPlayOrCloseInPairs() throws Exception {
		list(3, 0);
		bindable(PlayService2.class);
		final ActivityController<SongList> c = songList();
		final SongList list = c.get();
		press(list, KeyEvent.KEYCODE_MEDIA_NEXT);
		idleFor(500);
		assertEquals(1, list.getMoveTarget());
		press(list, KeyEvent.KEYCODE_MEDIA_NEXT);
		press(list, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		idleFor(500);
		assertEquals(1, list.getMoveTarget());
		// The mixed pair neither moves the selection nor starts the player.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		press(list, KeyEvent.KEYCODE_MEDIA_NEXT);
		press(list, KeyEvent.KEYCODE_MEDIA_NEXT);
		// The play request names the selected song by its base name, p1.
		assertEquals("p1", shadowOf(list).getNextStartedActivity().getStringExtra("startMovieNumber"));
		press(list, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(list, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(list.isFinishing());
		c.pause().stop().destroy();
	}
}

/*
 * Runs DownProc's download under Robolectric against the server started by SiteStubRunner, from
 * the list screen's download button to the files, logs, dialogs and notification it leaves. It
 * then calls private helpers of LoginClient and PickupFetcher through reflection to check page
 * parsing, media sessions, quality choice and pickup pages. Tests write mylist.lst and
 * mylcheck.lst with lists(), open both screens with start(), and poll DownProc's static
 * downloadTask with finish(). setUp clears that task and DebugLogSender's sending flag and gives
 * the home free space, and close() destroys the activities that the last run left.
 */
package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download run (DownProc), pickup days, the debug-log upload and the rate button against the
 * stand-in server (stubs/server), and the parsing and retry rules the run rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownProcTest {
	private File home;
	private ActivityController<DownList> list;
	/**
	 * The download screen that start() opens from the list screen's intent; the tests that open it
	 * directly set it too.
	 */
	private ActivityController<DownProc> proc;

	@Before
	public void setUp() throws Exception {
		SiteStubRunner.start();
		home = SampleHome.install();
		// Clears the static task and the static flag that an earlier test may have left set.
		DownProc.downloadTask = null;
		DebugLogSender.sending = false;
		// Reports 100000 free blocks for the home so a run does not stop for lack of space; one
		// test later sets them to 0.
		ShadowStatFs.registerStats(home, 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		close();
	}

	private void close() {
		// Destroys the download screen first, then the list screen that started it; both
		// references are cleared, so a second close does nothing.
		if (proc != null) proc.pause().stop().destroy();
		if (list != null) list.pause().stop().destroy();
		proc = null;
		list = null;
	}

	/**
	 * Sets a static field by name, passing null as the target.
	 */
	private static void set(Class<?> c, String name, Object value) throws Exception {
		final Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object get(Object o, String name) throws Exception {
		// Looks only in o's own class, not in its superclasses.
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Calls a private method of the class of o, or of o itself when it is a class. */
	private static Object call(Object o, String name, Object... args) throws Exception {
		final Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		// Takes the first declared method with this name and argument count, without checking the
		// argument types; a static method ignores the target passed to invoke.
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String shown(int id) {
		return ((TextView) proc.get().findViewById(id)).getText().toString();
	}

	private File file(String path) {
		return new File(home, path);
	}

	private void write(String path, String text) throws Exception {
		Files.write(file(path).toPath(), text.getBytes("UTF-8"));
	}

	private List<String> lines(String path) throws Exception {
		final List<String> lines = Files.readAllLines(file(path).toPath());
		// Drops the first line, the file's header, so the asserts see only the rows.
		return lines.subList(1, lines.size());
	}

	/** Stores the account and the index of lists, each row checked. */
	private void lists(String mail, String pass, String... rows) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("id", mail).putString("pass", pass).commit();
		final StringBuilder index = new StringBuilder("miku2go Ver9.9\n"), checks = new StringBuilder("miku2go Ver9.9\n");
		for (String row : rows) {
			index.append(row).append("\n");
			// Keeps only the second quoted field, the list name, so every row is checked:
			// "IN000001","Inner list","101","0","" becomes "Inner list".
			checks.append(row.replaceAll("^\"[^\"]*\",(\"[^\"]*\").*", "$1")).append("\n");
		}
		write("mylist.lst", index.toString());
		write("mylcheck.lst", checks.toString());
	}

	/** Presses "download" on the list screen and opens the download screen it starts. */
	private void start() {
		// Closes the screens of any earlier run first.
		close();
		// Clearing the static cache makes the list screen read the mylist.lst that was just
		// written.
		MyListStore.cachedList = null;
		list = Robolectric.buildActivity(DownList.class).setup();
		list.get().findViewById(R.id.download).performClick();
		// The download screen is built from the intent that the button started.
		proc = Robolectric.buildActivity(DownProc.class, shadowOf(list.get()).getNextStartedActivity()).setup();
	}

	/** Waits until the current run has ended and its result is on the screen. */
	private static void finish() throws Exception {
		// Polls at most 1200 times every 50 ms, one minute in all, idling each time so the run's
		// posted progress and result reach the screen.
		for (int i = 0; i < 1200 && DownProc.downloadTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Waits until the run shows that it skips a movie (it then waits 10 seconds). */
	private void untilSkipping() throws Exception {
		// Polls at most 600 times every 50 ms, 30 seconds in all, until proctext04 begins with
		// mes50.
		for (int i = 0; i < 600 && !shown(R.id.proctext04).startsWith(text(R.string.downproc_mes50)); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	// Job 1

	@Test
	public void downloadFetchesTheCheckedListsAndASecondRunOnlyWhatIsNewDroppingWhatTheServerLost() throws Exception {
		// The inner list is not checked and has no server list: its songs stay.
		lists("len@example.jp", "02len", "\"1004001\",\"レンの曲\",\"3\",\"0\",\"\"", "\"IN000001\",\"Inner list\",\"101\",\"0\",\"\"");
		write("IN000001/mlist.lst", "miku2go Ver9.9 Title=\"Inner list\" Number=\"IN000001\"\n\"sm5.mp4\",\"Five\"\n");
		start();
		finish();
		assertEquals(text(R.string.downproc_mes42), dialogTitle());
		assertEquals(text(R.string.downproc_end), shown(R.id.proctext01));
		// The second line shows the last list handled, with its place and the total, 2 of 2.
		assertEquals("Inner list(2/2)", shown(R.id.proctext02));
		assertEquals(Arrays.asList("\"sm5.mp4\",\"Five\""), lines("IN000001/mlist.lst"));
		for (String name : new String[] {"sm9.mp4", "sm9.jpeg", "sm11.mp4", "sm11.jpeg"}) {
			// More than 400 bytes shows that real media and thumbnail data came down, not an empty
			// file.
			assertTrue(name, file("1004001/" + name).length() > 400);
		}
		assertEquals(Arrays.asList("\"sm9.mp4\",\"Song nine\"", "\"sm11.mp4\",\"Pick song\""), lines("1004001/mlist.lst"));
		// The last line of DownLog.txt marks a normal end.
		assertTrue(lines("DownLog.txt").get(lines("DownLog.txt").size() - 1).endsWith("end normaly"));

		// The main screen shows the list, and its song list the songs with what their .atr holds.
		close();
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		assertEquals("1004001", ((MyListItem) main.get().getListAdapter().getItem(0)).id);
		shadowOf(main.get().getListView()).performItemClick(0);
		// Binds the song list to a PlayService2 built here so that SongList can connect.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
				RuntimeEnvironment.getApplication(), PlayService2.class), Robolectric.buildService(PlayService2.class).get().onBind(null));
		final ActivityController<SongList> songs = Robolectric.buildActivity(SongList.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		final ListView rows = (ListView) songs.get().findViewById(R.id.song_list_view);
		final View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Song nine", ((TextView) row.findViewById(R.id.songname_view)).getText().toString());
		// The date comes from the .atr that the run wrote, in the form yy/MM/dd HH:mm.
		assertEquals("07/03/06 00:33", ((TextView) row.findViewById(R.id.songdate_view)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.songtag_view)).getText().toString().endsWith("VOCALOID,初音ミク"));
		assertEquals(2, rows.getAdapter().getCount());
		songs.pause().stop().destroy();
		main.pause().stop().destroy();

		// Second run, with the screen away: sm11 is new again, sm9 is kept as it is (its media is not
		// fetched again), sm99 is gone from the server list and is removed; the notification says so.
		write("1004001/mlist.lst", "miku2go Ver9.9 Title=\"レンの曲\" Number=\"1004001\"\n\"sm9.mp4\",\"Song nine\"\n\"sm99.mp4\",\"Gone\"\n");
		// An empty sm99.mp4, which must be removed because the server list no longer has it.
		write("1004001/sm99.mp4", "");
		file("1004001/sm9.mp4").delete();
		file("1004001/sm11.mp4").delete();
		start();
		// With the screen paused, the result is checked in notification 1120.
		proc.pause();
		finish();
		assertTrue(file("1004001/sm11.mp4").exists());
		assertFalse(file("1004001/sm9.mp4").exists());
		assertFalse(file("1004001/sm99.mp4").exists());
		// The new sm11 comes first, then the kept sm9.
		assertEquals(Arrays.asList("\"sm11.mp4\",\"Pick song\"", "\"sm9.mp4\",\"Song nine\""), lines("1004001/mlist.lst"));
		final NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(text(R.string.downproc_mes43), shadowOf(shadowOf(notices).getNotification(1120)).getContentText());
	}

	// Job 2

	@Test
	public void aDeletedMovieIsSkippedAndARefusedMediaSessionIsRetriedAfterANewLogin() throws Exception {
		// The stand-in lets one sign-in of this account open one media session.
		lists("rin@example.jp", "02rin", "\"1003001\",\"リンの曲\",\"3\",\"0\",\"\"");
		start();
		finish();
		assertEquals(text(R.string.downproc_mes42), dialogTitle());
		assertTrue(file("1003001/sm11.mp4").exists() && file("1003001/sm9.mp4").exists());
		assertFalse(file("1003001/sm10.mp4").exists());
		assertEquals(Arrays.asList("\"sm9.mp4\",\"Song nine\"", "\"sm11.mp4\",\"Pick song\""), lines("1003001/mlist.lst"));
		final String log = String.join("\n", lines("DownLog.txt"));
		// Code 14 and the page's message are logged for the deleted sm10, and code 1 for sm9
		// before its retry succeeds.
		assertTrue(log, log.contains("error (14) sm10 deleted:Song ten/お探しの動画は削除されました"));
		assertTrue(log, log.contains("error (1) sm9") && log.contains("Movie OK (retry)  sm9"));
	}

	@Test
	public void cancelStopsTheRunAfterTheCurrentStepAndAbortKillsTheAppAfterASecond() throws Exception {
		lists("rin@example.jp", "02rin", "\"1003001\",\"リンの曲\",\"3\",\"0\",\"\"");
		start();
		untilSkipping();
		// Cancel relabels the button to mes48 and lets the run end after its current step.
		proc.get().findViewById(R.id.cancel).performClick();
		assertEquals(text(R.string.downproc_mes48), shown(R.id.cancel));
		// Advances the main looper's clock by one second; no kill follows a cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		finish();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// A cancelled run ends with the title mes44 and the status mes45, keeping sm11 but not
		// sm9.
		assertEquals(text(R.string.downproc_mes44), dialogTitle());
		assertEquals(text(R.string.downproc_mes45), shown(R.id.proctext01));
		assertTrue(file("1003001/sm11.mp4").exists());
		assertFalse(file("1003001/sm9.mp4").exists());

		start();
		untilSkipping();
		proc.get().findViewById(R.id.abort).performClick();
		// After abort, the same one-second advance leaves the process killed in the shadow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		finish();
		// sm9 is never fetched after the abort.
		assertFalse(file("1003001/sm9.mp4").exists());
	}

	// Job 3

	@Test
	public void twoStepAccountRunAsksTheCodeAndGoesOnWithItAlsoAfterARelogin() throws Exception {
		// This account too may open one media session per sign-in: the second list needs a relogin,
		// which in two-step mode posts the code and is let in by the session the code opened.
		lists("luka@example.jp", "03luka", "\"TTTTTTTT\",\"あとで見る\",\"0\",\"0\",\"\"", "\"1002001\",\"ルカの曲\",\"3\",\"0\",\"\"");
		start();
		finish();
		// The run stops to ask for the code; the negative button ends it without downloading.
		assertEquals(text(R.string.downlist_mes126), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(DownProc.isDownloading());
		// The close button then reads downproc_return.
		assertEquals(text(R.string.downproc_return), shown(R.id.close_down));

		start();
		finish();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.twostep_code)).setText("123456");
		// OK with 123456 lets the run go on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		finish();
		assertEquals(text(R.string.downproc_mes42), dialogTitle());
		assertTrue(file("TTTTTTTT/sm11.mp4").exists() && file("1002001/sm11.mp4").exists());
		// The relogin for the second list retries sm11 and logs it as a retry.
		assertTrue(String.join("\n", lines("DownLog.txt")).contains("Movie OK (retry)  sm11"));
	}

	// Job 4

	@Test
	public void pickupRunPostsTheFavouritesAddsTheNewestDaysAndDownloadsThem() throws Exception {
		lists("miku@example.jp", "39miku", "\"_p\",\"Daily pickup (3)\",\"102\",\"0\",\"\"");
		start();
		finish();
		assertEquals(text(R.string.downproc_mes42), dialogTitle());
		assertFalse(file("test_fn").exists()); // posted
		// Each day gets its own directory under _p, named by its date.
		assertTrue(file("_p/20240305/sm11.mp4").exists() && file("_p/20240305/sm9.mp4").exists());
		assertTrue(file("_p/20240306/sm9.mp4").exists());
		close();
		final ActivityController<DPList> days = Robolectric.buildActivity(DPList.class).setup();
		// The newest day comes first.
		assertEquals(Arrays.asList("_p/20240306:ピックアップ 3月6日", "_p/20240305:ピックアップ 3月5日", "_p/123:3月5日のピックアップ"),
				Miku2GoTest.rows(days.get()));
		days.pause().stop().destroy();
	}

	// Job 5

	@Test
	public void debugLogDialogUploadsOnOkDeletesOnCancelAndKeepsOnBack() throws Exception {
		write("PostLog.txt", "log\n");
		list = Robolectric.buildActivity(DownList.class).setup();
		// Opening the list screen with PostLog.txt present shows the upload dialog; OK uploads the
		// log.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Waits for the upload, then idles so that its toast shows.
		DebugLogSender.uploadTask.get();
		idle();
		assertEquals("送信しました。ご協力、ありがとうございます。", ShadowToast.getTextOfLatestToast());
		assertFalse(file("PostLog.txt").exists());

		write("PostLog.txt", "log\n");
		// Pause and resume show the dialog again for the new log; Cancel deletes the file.
		list.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(file("PostLog.txt").exists());

		write("PostLog.txt", "log\n");
		proc = Robolectric.buildActivity(DownProc.class).setup();
		// Back dismisses the dialog: the log stays and nothing is being sent.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertTrue(file("PostLog.txt").exists());
		assertFalse(DebugLogSender.sending);
	}

	// Job 6

	@Test
	public void rateButtonShowsWhenThePlayTotalCrossesABlockAndTappingItMarksTheAppRated() throws Exception {
		set(EtcMisc.class, "lastPlayTotal", 0);
		// Starting from a lastPlayTotal of 0, only the run with a total of 130 shows the button,
		// and tapping it there marks the app rated.
		final int[] totals = {50, 130, 200};
		final int[] shown = {View.GONE, View.VISIBLE, View.GONE};
		for (int i = 0; i < totals.length; i++) {
			// The total is set on the static field before each new screen reads it.
			PlayCountStore.totalCount = totals[i];
			close();
			proc = Robolectric.buildActivity(DownProc.class).setup();
			final View rate = proc.get().findViewById(R.id.rate_this);
			assertEquals(shown[i], rate.getVisibility());
			if (shown[i] == View.VISIBLE) rate.performClick();
		}
		assertTrue(MyPref.getRateThis(RuntimeEnvironment.getApplication()));
		// The tap also starts a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(proc.get()).getNextStartedActivity().getAction());
	}

	// Rules

	@Test
	public void runStopsWithoutFreeSpaceAndSkipsAMovieOfAnOldFileType() throws Exception {
		lists("len@example.jp", "02len", "\"1004001\",\"レンの曲\",\"3\",\"0\",\"\"");
		new File(home, "1004001").mkdir();
		// An .atr with the old .flv file type makes the run skip sm9 with error 998 and leave it
		// out of mlist.lst.
		write("1004001/sm9.atr", "Ver:202103\n\nFile Type=\".flv\"\n");
		start();
		finish();
		assertEquals(text(R.string.downproc_mes42), dialogTitle());
		assertEquals(Arrays.asList("\"sm11.mp4\",\"Pick song\""), lines("1004001/mlist.lst"));
		assertTrue(String.join("\n", lines("DownLog.txt")).contains("error (998) sm9"));

		file("1004001/sm9.atr").delete();
		// With no free blocks the run stops with mes27, and the list file stays as it was.
		ShadowStatFs.registerStats(home, 100000, 0, 0);
		start();
		finish();
		assertEquals(text(R.string.downproc_mes27), shown(R.id.proctext02));
		assertEquals(Arrays.asList("\"sm11.mp4\",\"Pick song\""), lines("1004001/mlist.lst"));
	}

	/** A watch page whose data block holds the given media delivery and comment parts. */
	private static String watchPage(String delivery, String comment) {
		final String json = "{\"video\":{\"id\":\"sm9\",\"title\":\"T\",\"description\":\"D\",\"thumbnail\":{\"url\":\"u\"},"
				+ "\"registeredAt\":\"2021-03-05T12:34:56+09:00\"},\"owner\":null,\"channel\":{\"name\":\"C\"},"
				+ "\"tag\":{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]},\"media\":{\"delivery\":" + delivery + "}" + comment + "}";
		// The JSON sits in an HTML attribute, so its quotes become &quot;.
		return "<div id=\"js-initial-watch-data\" data-api-data=\"" + json.replace("\"", "&quot;") + "\" hidden></div>";
	}

	@Test
	public void watchPageGivesTheCodeOfEachErrorPageAndReadsTheDataBlock() throws Exception {
		// Every page writes its attributes to this one file, so after the loop it holds the last
		// page's.
		final String atr = home + "/w.atr";
		final String[][] pages = {
				{"<p class=\"message_only\">この動画は現在販売していません。</p>", "1"},
				{"<p class=\"message_only\">別のお知らせ</p>", "0"},
				{"<h1>お探しの動画は削除されました</h1>", "1"},
				{"<h1>お探しの動画は再生できません</h1>", "1"},
				{"<strong>この動画はユーザーから｢不適切な内容が含まれている", "5"},
				{"<h1>動画が投稿されている公開コミュニティ一覧</h1>", "8"},
				{"<a href=\"/channel/ch7\"><strong>ミク</strong></a>", "1"},
				{"<h1>短時間での連続アクセスはご遠慮ください</h1>", "4"},
				{"<h1>お探しの動画は視聴可能期間が終了しています</h1>", "6"},
				{"<h1>混雑中です</h1>", "7"},
				{"<h1>この動画は視聴できません</h1><p>会員限定です</p>", "1"},
				{watchPage("null", ",\"comment\":{\"threads\":[{\"id\":7}]}"), "10"},
				{watchPage("{\"encryption\":{},\"movie\":{\"session\":{}}}", ",\"comment\":{\"threads\":[{\"id\":7}]}"), "9"},
				{watchPage("{\"encryption\":null,\"movie\":{\"session\":{}}}", ""), "10"},
				{watchPage("{\"encryption\":null,\"movie\":{\"session\":{}}}", ",\"comment\":{\"threads\":[{\"id\":7}]}"), "0"},
		};
		final List<String> got = new ArrayList<>(), want = new ArrayList<>();
		Object attr = null;
		for (String[] page : pages) {
			// getVideoAttr is private, and each page gets a new LoginClient.
			attr = call(new LoginClient(), "getVideoAttr", atr, new BufferedReader(new StringReader(page[0])));
			got.add(get(attr, "resultCode") + ":" + get(attr, "errorMessage"));
			want.add(page[1]);
		}
		assertEquals("1:この動画は現在販売していません。", got.get(0));
		assertEquals("0:別のお知らせ", got.get(1));
		// attr belongs to the last page, whose session and comment data are complete: code 0 and
		// no message.
		assertNull(get(attr, "errorMessage"));
		assertEquals("1:ミクチャンネル会員専用動画です", got.get(6));
		assertEquals("1:会員限定です", got.get(10));
		// Strips each message so that only the codes are compared with the table.
		for (int i = 0; i < got.size(); i++) got.set(i, got.get(i).replaceAll(":.*", ""));
		assertEquals(want, got);
		// The number and comment thread id 7 come from the data block; the .atr then holds the
		// posted time 2021-03-05T12:34:56+09:00 cut to 21/03/05 12:34, and the channel name as
		// User.
		assertEquals("sm9", get(attr, "videoNumber"));
		assertEquals("7", get(attr, "numericId"));
		assertEquals(Arrays.asList("Ver:202103", "description:'D'", "postedAt:'21/03/05 12:34'", "tags:['a','b']", "User=\"C\""),
				Files.readAllLines(new File(atr).toPath()));
	}

	/** Page data of a media session for sm9 whose token was made at the given time. */
	private static Object session(LoginClient client, String http, long created, String... videos) throws Exception {
		// VideoAttr is an inner class, so its constructor takes the LoginClient it belongs to.
		final Constructor<?> make = Class.forName("jp.quanonex.miku2go.LoginClient$VideoAttr").getDeclaredConstructor(LoginClient.class);
		make.setAccessible(true);
		final Object attr = make.newInstance(client);
		// The token is a JSON string whose created_time comes from the argument.
		final String token = "{\"service_id\":\"nicovideo\",\"service_user_id\":\"1\",\"content_ids\":[\"out1\"],\"heartbeat_lifetime\":120000,"
				+ "\"priority\":0,\"transfer_presets\":[],\"recipe_id\":\"nicovideo-sm9\",\"content_key_timeout\":600000,\"created_time\":" + created + "}";
		final JSONObject session = new JSONObject().put("playerId", "p").put("authTypes", new JSONObject().put("http", http))
				.put("signature", "s").put("audios", new JSONArray().put("aac")).put("videos", new JSONArray(Arrays.asList(videos)))
				.put("urls", new JSONArray().put(new JSONObject().put("url", "https://www.nicovideo.jp/api/sessions"))).put("token", token);
		final Field field = attr.getClass().getDeclaredField("sessionJson");
		field.setAccessible(true);
		// The session goes straight into the private field, so no page is parsed.
		field.set(attr, session);
		return attr;
	}

	@Test
	public void mediaSessionGivesTheContentUriOrTheExpiredTokenCodeAndNeedsHttp() throws Exception {
		final LoginClient client = new LoginClient();
		Object attr = session(client, "ht2", System.currentTimeMillis(), "v_360p_low");
		// A token made now gives a media URL for sm9 and code 0.
		assertTrue(((String) call(client, "getMovieUrl", attr, 999999)).matches("https://www.nicovideo.jp/media/\\w+/sm9.mp4"));
		assertEquals(0, get(attr, "resultCode"));
		// A token made at time 0 gives no URL and code 403.
		attr = session(client, "ht2", 0, "v_360p_low");
		assertNull(call(client, "getMovieUrl", attr, 999999));
		assertEquals(403, get(attr, "resultCode"));
		// With no http auth type there is no URL, yet the code stays 0.
		attr = session(client, null, System.currentTimeMillis(), "v_360p_low");
		assertNull(call(client, "getMovieUrl", attr, 999999));
		assertEquals(0, get(attr, "resultCode"));
	}

	@Test
	public void qualityChoiceTakesEcoForZeroElseEverySourceUpToTheLimitElseAll() throws Exception {
		// Each case holds the limit, the expected sources and ecoOnly. Both 0 and 480 give only
		// v_360p_low with eco, 720 takes the sources up to v_720p, and 100 takes all three.
		final Object[][] cases = {
				{0, "[\"v_360p_low\"]", true}, {480, "[\"v_360p_low\"]", true},
				{720, "[\"v_360p_low\",\"v_720p\"]", false}, {100, "[\"v_360p_low\",\"v_720p\",\"v_1080p\"]", false},
		};
		for (Object[] c : cases) {
			// Each case gets a new session because the call sets ecoOnly on it.
			final Object attr = session(new LoginClient(), "ht2", 0, "v_360p_low", "v_720p", "v_1080p");
			assertEquals(c[1], call(LoginClient.class, "selectVideoUrls", attr, c[0]).toString());
			assertEquals(c[2], get(attr, "ecoOnly"));
		}
		final Object attr = session(new LoginClient(), "ht2", 0, "v_720p", "v_1080p");
		// Without v_360p_low, a limit of 0 takes v_720p.
		assertEquals("[\"v_720p\"]", call(LoginClient.class, "selectVideoUrls", attr, 0).toString());
	}

	@Test
	public void pickupPagesGiveUpToOneDayMoreThanAskedAndADaysMovies() throws Exception {
		final List<MyListItem> days = new ArrayList<>();
		// Asked for 0 days, the page still gives one day, the newest.
		assertEquals(0, new PickupFetcher().fetchPickupList(0, days));
		assertEquals(Arrays.asList("_p/20240306:ピックアップ 3月6日:102"), Miku2GoTest.ids(days));
		final List<MovieInfo> movies = new ArrayList<>();
		assertEquals(0, new PickupFetcher().fetchMListPickup("_p/20240305", movies));
		final List<String> got = new ArrayList<>();
		for (MovieInfo movie : movies) got.add(movie.baseName + ":" + movie.title);
		assertEquals(Arrays.asList("sm11:Pick song", "sm9:Song nine"), got);
		// An unknown day gives 99, and a bare _p gives 3.
		assertEquals(99, new PickupFetcher().fetchMListPickup("_p/19990101", movies));
		assertEquals(3, new PickupFetcher().fetchMListPickup("_p", movies));
	}
}

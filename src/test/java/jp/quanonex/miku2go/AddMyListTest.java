package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A song's long-tap menu jobs on the server (add to a mylist; copy to an inner list, then remove
 * here) against the stand-in server (stubs/server), and the result codes they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AddMyListTest {
	private File home;
	private ActivityController<SongList> screen;

	@Before
	public void setUp() throws Exception {
		SiteStubRunner.start();
		home = SampleHome.install();
		ShadowStatFs.registerStats(home, 1000, 1000, 1000);
		LoginClient.resetDownProcessing();
		SampleHome.bindablePlayService2();
		write("mylist.lst", "miku2go Ver9.9\n\"1001001\",\"My songs\",\"3\",\"0\",\"\"\n\"1001002\",\"Secret list\",\"3\",\"0\",\"\"\n"
				+ "\"IN000001\",\"Inner list\",\"101\",\"0\",\"\"\n");
		write("1001001/mlist.lst", "miku2go Ver9.9 Title=\"My songs\" Number=\"1001001\"\n\"sm9.mp4\",\"Song nine\"\n\"sm10.mp4\",\"Song ten\"\n");
		write("1001001/sm9.mp4", "sixteen bytes...");
		Files.copy(new File(home, "TTTTTTTT/sm9.atr").toPath(), new File(home, "1001001/sm9.atr").toPath());
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		MyListStore.cachedList = null;
	}

	private void write(String name, String text) throws Exception {
		final File file = new File(home, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void account(String mail, String pass) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("id", mail).putString("pass", pass).commit();
	}

	/** Stores the account and opens the song list 1001001 of the account. */
	private void open(String mail, String pass) {
		account(mail, pass);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongList.class)
				.putExtra("ListNumber", "1001001").putExtra("ListName", "My songs").putExtra("ListColor", 3);
		screen = Robolectric.buildActivity(SongList.class, intent);
		screen.setup();
	}

	private ListView list() {
		return (ListView) screen.get().findViewById(R.id.song_list_view);
	}

	/** Long-taps the row, picks the menu entry, then picks the list in the dialog that follows. */
	private void menu(int row, int entry, int target) {
		list().getOnItemLongClickListener().onItemLongClick(list(), null, row, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(target);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the target list in the add dialog and presses add. */
	private void add(int row, int target) throws Exception {
		menu(row, 5, target);
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Presses the dialog's OK and waits for the task it starts. */
	private static void ok(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		finish(AddMyListHelper.addTask);
	}

	/** Waits for the task to end and runs its result on the screen. */
	private static void finish(AsyncTask task) throws Exception {
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The server's list as the account sees it. */
	private static List<String> serverList(String mail, String pass, String list) {
		final List<MovieInfo> movies = new ArrayList<>();
		signedIn(mail, pass).getWatchLater(list, movies);
		final List<String> ids = new ArrayList<>();
		for (MovieInfo movie : movies) ids.add(movie.getDisplayName());
		return ids;
	}

	private List<String> rows() {
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(((MovieInfo) list().getAdapter().getItem(i)).baseName);
		return rows;
	}

	// Job 1
	@Test
	public void addToMylistAddsTheSongToTheChosenServerListOnce() throws Exception {
		open("miku@example.jp", "39miku");
		add(0, 1);
		assertEquals(text(R.string.add_mylist_mes17), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sm9", "sm11", "sm10"), serverList("miku@example.jp", "39miku", "1001002"));
		add(0, 1);
		assertEquals(text(R.string.add_mylist_mes12) + "既に登録されています" + text(R.string.add_mylist_mes13), message());
		miku().deleteFromMylist("1001002", "sm9", new String[1]); // the server's list as it was
	}

	/** The login's results: a wrong password is told, a two-step account is asked its code and the add goes on. */
	@Test
	public void addToMylistReportsAWrongPasswordAndGoesOnWithTheTwoStepCode() throws Exception {
		write("mylist.lst", "miku2go Ver9.9\n\"1002001\",\"ルカの曲\",\"3\",\"0\",\"\"\n");
		open("luka@example.jp", "wrong");
		add(0, 0);
		assertEquals(text(R.string.downlist_mes109), message());
		account("luka@example.jp", "03luka");
		add(0, 0);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.twostep_code)).setText("123456");
		ok(dialog);
		assertEquals(text(R.string.add_mylist_mes17), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sm9", "sm11"), serverList("luka@example.jp", "03luka", "1002001"));
		signedIn("luka@example.jp", "03luka").deleteFromMylist("1002001", "sm9", new String[1]);
	}

	// Job 2
	@Test
	public void copyThenRemoveHereCopiesToTheInnerListAndRemovesTheSongFromTheServerList() throws Exception {
		open("miku@example.jp", "39miku");
		menu(0, 7, 0);
		finish(copyTask());
		finish(AddMyListHelper.addTask);
		assertArrayEquals("sixteen bytes...".getBytes(), Files.readAllBytes(new File(home, "IN000001/sm9.mp4").toPath()));
		assertEquals("\"sm9.mp4\",\"Song nine\"", Files.readAllLines(new File(home, "IN000001/mlist.lst").toPath()).get(1));
		assertEquals(Arrays.asList("sm11"), serverList("miku@example.jp", "39miku", "1001001"));
		assertEquals(Arrays.asList("sm10"), rows());
		assertFalse(new File(home, "1001001/sm9.mp4").exists());

		// The server list never held sm10: not found counts as removed.
		menu(0, 7, 0);
		finish(copyTask());
		finish(AddMyListHelper.addTask);
		assertEquals(Arrays.asList(), rows());
		miku().addToMylist("1001001", "sm9", new String[1]);
	}

	private static AsyncTask copyTask() throws Exception {
		final Field task = AddMyListHelper.class.getDeclaredField("copyTask");
		task.setAccessible(true);
		return (AsyncTask) task.get(null);
	}

	/** The server calls' results, one client each: not signed in, added, already there, removed, not found, refused. */
	@Test
	public void mylistCallsGiveEachResultOfTheServer() throws Exception {
		final String[] detail = new String[1];
		assertEquals(1, new LoginClient().addToMylist("TTTTTTTT", "sm11", detail));
		assertEquals(1, new LoginClient().deleteFromMylist("TTTTTTTT", "sm11", detail));
		assertEquals(0, miku().addToMylist("TTTTTTTT", "sm11", detail));
		assertEquals(4, miku().addToMylist("TTTTTTTT", "sm11", detail));
		assertEquals("既に登録されています", detail[0]);
		assertEquals(0, miku().deleteFromMylist("TTTTTTTT", "sm11", detail));
		assertEquals(4, miku().deleteFromMylist("TTTTTTTT", "sm11", detail));
		assertEquals("NOT_FOUND", detail[0]);
		assertEquals(4, miku().addToMylist("1002001", "sm9", detail)); // another account's list
		assertEquals("undefined", detail[0]);
	}

	private static LoginClient miku() {
		return signedIn("miku@example.jp", "39miku");
	}

	private static LoginClient signedIn(String mail, String pass) {
		final LoginClient client = new LoginClient();
		assertEquals(0, client.login(mail, pass, false));
		return client;
	}
}

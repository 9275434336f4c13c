/*
 * Drives the download-list screen under Robolectric against the server started by SiteStubRunner:
 * refreshing the stored account's lists, two-step sign-in, adding a public mylist, deleting rows,
 * the daily pickup row and the saved ticks. It then calls LoginClient directly for its result
 * codes. Each test opens the screen through open() and waits for DownList's static listTask or
 * loginTask with finish() before it reads the rows or the latest dialog. tearDown closes the
 * screen and clears MyListStore's static cache, so the next test reads the list files again.
 */
package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download-list screen's jobs against the stand-in server (stubs/server), and the login and
 * list rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownListTest {
	private File home;
	/**
	 * Set by open(); a test that closes the screen itself nulls it so that tearDown does not close
	 * it twice.
	 */
	private ActivityController<DownList> screen;

	@Before
	public void setUp() throws Exception {
		SiteStubRunner.start();
		// The sample home's directory, used to check the files that the screen writes.
		home = SampleHome.install();
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		MyListStore.cachedList = null;
	}

	private static void account(String mail, String pass) {
		// The screen takes the account from the "id" and "pass" keys of the default preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("id", mail).putString("pass", pass).commit();
	}

	/** Stores the account in the settings and opens the screen. */
	private void open(String mail, String pass) {
		account(mail, pass);
		screen = Robolectric.buildActivity(DownList.class).setup();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void click(int button) throws Exception {
		screen.get().findViewById(button).performClick();
		// Runs the work the click posted, such as showing a dialog or starting a task, before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the task to end and runs its result on the screen. */
	private static void finish(AsyncTask task) throws Exception {
		// get blocks until the background part ends, for at most 30 seconds. Idling then runs the
		// result step on the main looper, which fills the rows or shows the dialog.
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Enters the two-step code in the code dialog and presses OK. */
	private static void enterCode(String code) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.twostep_code)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses "add public mylist", enters the number and presses OK. */
	private void addOpen(String number) throws Exception {
		click(R.id.add_open_mylist);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) screen.get().findViewById(R.id.m_list_view);
	}

	private List<String> rows() {
		final ListAdapter adapter = list().getAdapter();
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final MyListItem item = (MyListItem) adapter.getItem(i);
			// Each row reads as id:name:color, the form that the asserted lists use.
			rows.add(item.id + ":" + item.name + ":" + item.color);
		}
		return rows;
	}

	@Test
	public void refreshLogsInAndMergesTheAccountsListsIntoTheRows() throws Exception {
		open("miku@example.jp", "39miku");
		((CheckBox) list().getAdapter().getView(0, null, list()).findViewById(R.id.mlcheck_view)).performClick();
		// The first row is ticked before the refresh, which must carry the tick over to that
		// list's new place at index 2.
		click(R.id.reflesh);
		finish(DownList.listTask);
		// The local rows, the inner list and the pickup row, come first, then the account's lists.
		assertEquals(Arrays.asList("IN000001:Inner list:101", "_p:Daily pickup (3):102", "TTTTTTTT:あとで見る:0",
				"1001001:My songs:3", "1001002:Secret list:3"), rows());
		// The ticked list of the account that the server still has keeps its tick.
		assertTrue(((MyListItem) list().getAdapter().getItem(2)).checked);
	}

	@Test
	public void refreshShowsTheErrorOfNoStoredAccountAndOfAWrongPassword() throws Exception {
		open("", "");
		// With an empty account the error shows at once, so there is no task to wait for.
		click(R.id.reflesh);
		assertEquals(text(R.string.downlist_no_account), message());
		// The screen stays open; the next refresh reads the changed password from the preferences.
		account("miku@example.jp", "wrong");
		click(R.id.reflesh);
		finish(DownList.listTask);
		assertEquals(text(R.string.downlist_mes109), message());
	}

	@Test
	public void refreshWithTheTwoStepAccountAsksTheCodeAndKeepsTheCookiesForTheNextLogin() throws Exception {
		open("luka@example.jp", "03luka");
		click(R.id.reflesh);
		finish(DownList.listTask);
		// A wrong code ends the refresh with mes125.
		enterCode("000000");
		finish(DownList.listTask);
		assertEquals(text(R.string.downlist_mes125), message());

		// A second refresh signs in from the start and asks for the code again.
		click(R.id.reflesh);
		finish(DownList.listTask);
		enterCode("123456");
		finish(DownList.listTask);
		assertEquals(Arrays.asList("IN000001:Inner list:101", "_p:Daily pickup (3):102", "TTTTTTTT:あとで見る:0",
				"1002001:ルカの曲:3"), rows());
		// Only the cookies that outlive tomorrow are kept in accdata.txt, not the two-step form's.
		final List<String> kept = new ArrayList<>();
		for (Cookie cookie : new CookieStorage().loadCookies().getCookies()) kept.add(cookie.getName());
		assertEquals(Arrays.asList("mfa_trusted_device_token", "user_session"), kept);

		// With the kept cookies, a third refresh needs no code, and its ListResult holds
		// resultCode 0.
		click(R.id.reflesh);
		finish(DownList.listTask);
		assertEquals(0, ((DownList.ListResult) DownList.listTask.get()).resultCode);
	}

	@Test
	public void addOpenMylistAddsAPublicListNamedFromItsPageAndRefusesAPrivateOne() throws Exception {
		open("miku@example.jp", "39miku");
		addOpen("1001001");
		finish(DownList.loginTask);
		// A public list is put at index 0, named from its page with the owner in parentheses, and
		// given colour 100.
		assertEquals("1001001:My songs(ミクさん):100", rows().get(0));
		addOpen("1001002");
		finish(DownList.loginTask);
		// A private list is refused with its number followed by mes116.
		assertEquals("1001002" + text(R.string.downlist_mes116), message());
	}

	@Test
	public void addOpenMylistWithTheTwoStepAccountLogsInWithTheEnteredCode() throws Exception {
		open("luka@example.jp", "03luka");
		addOpen("1001001");
		finish(DownList.loginTask);
		enterCode("123456");
		// The code goes to the login that loginTask runs, which then adds the row.
		finish(DownList.loginTask);
		assertEquals("1001001:My songs(ミクさん):100", rows().get(0));
	}

	@Test
	public void longPressDeletesARowButNotAListOfTheAccount() throws Exception {
		open("miku@example.jp", "39miku");
		// Long-pressing row 1 shows mes103.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.downlist_mes103), message());

		assertEquals("IN000001:Inner list:101", rows().get(2));
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 0);
		// Item 0 of the long-press menu deletes, and the row, its directory and its line in
		// mylist.lst all go.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rows().contains("IN000001:Inner list:101"));
		assertFalse(new File(home, "IN000001").exists());
		assertFalse(new String(Files.readAllBytes(new File(home, "mylist.lst").toPath()), "UTF-8").contains("IN000001"));
	}

	@Test
	public void pickupButtonSetsTheNumberOfDaysInDownAtrAndAddsThePickupRow() throws Exception {
		open("miku@example.jp", "39miku");
		click(R.id.get_day_vocaloid);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 5 of the day choice is saved as NumDailyPickup="5" in down.atr, and the pickup row
		// with colour 102 goes to index 0.
		shadowOf(dialog).clickOnItem(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Files.readAllLines(new File(home, "down.atr").toPath()).contains("NumDailyPickup=\"5\""));
		assertEquals("_p:" + MessageFormat.format(text(R.string.daily_pickup_item_name), 5) + ":102", rows().get(0));
	}

	@Test
	public void checkBoxesAreSavedToMylcheck() throws Exception {
		open("miku@example.jp", "39miku");
		((CheckBox) list().getAdapter().getView(0, null, list()).findViewById(R.id.mlcheck_view)).performClick();
		// Destroying the screen writes the ticks; the first line of mylcheck.lst is a header,
		// which is skipped below.
		screen.pause().stop().destroy();
		screen = null;
		final List<String> lines = Files.readAllLines(new File(home, "mylcheck.lst").toPath());
		assertEquals(Arrays.asList("\"あとで見る\"", "\"My songs\""), lines.subList(1, lines.size()));
	}

	/** The sign-in's results that the screen tells apart (two-step codes: 123456 right, others wrong). */
	@Test
	public void loginGivesEachResultOfTheSignIn() throws Exception {
		// Traced results: 0 signed in, 2 wrong password, 6 code needed, 7 wrong code, 3 no code
		// form yet, 4 code form spent, 5 maintenance. With the flag true, the first argument is
		// the code.
		assertEquals(0, new LoginClient().login("miku@example.jp", "39miku", false));
		assertEquals(3, new LoginClient().login("123456", "device", true)); // no code form since the first step
		assertEquals(2, new LoginClient().login("miku@example.jp", "wrong", false));
		assertEquals(6, new LoginClient().login("luka@example.jp", "03luka", false));
		assertEquals(7, new LoginClient().login("000000", "device", true));
		assertEquals(0, new LoginClient().login("123456", "device", true));
		assertEquals(4, new LoginClient().login("123456", "device", true)); // the code form is spent
		// The maintenance flag is a file under the server's data directory, relative to the
		// working directory; the finally block removes it so that later sign-ins work.
		final File maintenance = new File("stubs/server/data/maintenance");
		assertTrue(maintenance.createNewFile());
		try {
			assertEquals(5, new LoginClient().login("miku@example.jp", "39miku", false));
		} finally {
			maintenance.delete();
		}
	}

	@Test
	public void listJsonGivesTheItemsMarksDeletedOnesAndRefusesABadStatus() throws Exception {
		final LoginClient client = new LoginClient();
		final List<MovieInfo> movies = new ArrayList<>();
		// Before any login, the list is refused with 1.
		assertEquals(1, client.getWatchLater("TTTTTTTT", movies));
		client.login("miku@example.jp", "39miku", false);
		assertEquals(0, client.getWatchLater("TTTTTTTT", movies));
		final List<String> got = new ArrayList<>();
		for (MovieInfo movie : movies) got.add(movie.label + ":" + movie.getDisplayName() + ":" + movie.title);
		// Each entry reads label:displayName:title; the deleted movie's display name carries the
		// deleted: prefix.
		assertEquals(Arrays.asList("1173108780:sm9:Song nine", "1173108781:sm10:deleted:Song ten"), got);
		// A list of another account gives 2.
		assertEquals(2, client.getWatchLater("1002001", movies)); // another account's list
	}
}

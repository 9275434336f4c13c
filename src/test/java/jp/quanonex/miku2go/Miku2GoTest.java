/*
 * Robolectric tests that drive the main list screen and the pickup-day screen through activity
 * controllers, key events, broadcasts and dialogs. They check the rows shown, the activities
 * started and the files written under the sample home folder. Further tests call the list-store
 * and pickup-file rules directly. freshHome clears the static selection state and reinstalls the
 * sample home before every test, so no test sees another's files or pending key. The helpers
 * render adapters as "id:name" strings and simulate taps, long presses and prompt answers, idling
 * the main looper so posted work has finished before assertions. Where a test needs the next read
 * to come from disk, it clears a cachedList by hand.
 */
package jp.quanonex.miku2go;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen (Miku2Go), pickup-day screen (DPList) and the list files they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Miku2GoTest {
	/**
	 * Sample home folder from SampleHome.install, made again before each test.
	 */
	File home;

	@Before
	public void freshHome() throws Exception {
		// App statics outlive a test: drop the selection (SampleHome drops the list caches).
		Miku2Go.selectKeeper = null;
		// Cleared so a key press left waiting by an earlier test does not carry into this one.
		Miku2Go.keyPending = false;
		home = SampleHome.install();
	}

	/**
	 * Renders each adapter item as "id:name". A placeholder row has an empty id, so it appears as
	 * ":text", which is the form the placeholder checks compare against.
	 */
	static List<String> rows(InListActivity main) {
		final ListAdapter adapter = main.getListAdapter();
		final List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final MyListItem item = (MyListItem) adapter.getItem(i);
			ids.add(item.id + ":" + item.name);
		}
		return ids;
	}

	static View row(InListActivity screen, int i) {
		final ListView list = screen.getListView();
		// A null convertView makes the adapter build a fresh row, so colours and icons are read
		// from what the adapter produces now, not from a recycled view.
		return list.getAdapter().getView(i, null, list);
	}

	/** Long-presses row pos and picks entry which of the menu. */
	static void longPress(InListActivity screen, int pos, int which) {
		final ListView list = screen.getListView();
		// Calls the listener directly rather than through a touch, passing pos as both position
		// and row id and no view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		// The latest dialog is the menu the long press just opened, so which indexes its entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Runs whatever the chosen entry posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the latest prompt and presses OK. */
	static void answer(String text) {
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(text);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String started(InListActivity screen) {
		// Gives the short class name, for example ".MyPref" for a class in the app package.
		// getNextStartedActivity consumes the intent, so successive calls see successive starts.
		return shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName();
	}

	// Job 1
	@Test
	public void mainScreenListsTheStoredListsWhoseFoldersExistWithIconAndHighlight() throws Exception {
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		final Miku2Go main = screen.get();
		// Only lists whose folders exist are shown. 99999999 and 87654321 are in the index (see
		// the readList test) but have no folder, so they are missing here.
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る", "12345678:My songs", "IN000001:Inner list",
				"_p:Daily pickup (3)"), rows(main));
		final int[] icons = {R.drawable.f_keyword, R.drawable.f_log, R.drawable.f_borrowed, R.drawable.f_pick};
		for (int i = 0; i < icons.length; i++) {
			final ImageView icon = row(main, i).findViewById(R.id.mml_folder);
			// Each icon is identified by the resource id its bitmap was decoded from, in row order
			// keyword, log, borrowed, pick.
			assertEquals(icons[i], shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
			final TextView name = row(main, i).findViewById(R.id.mml_name);
			// Only row 0, the selected row on a fresh start, is cyan; the highlight follows the
			// selection, as the media-key test shows for row 1.
			assertEquals(i == 0 ? Color.CYAN : Color.WHITE, name.getCurrentTextColor());
		}
		screen.pause().stop().destroy();
	}

	/**
	 * Opens a main screen, reads its rows, sends a play key to exercise key handling on a
	 * placeholder-only screen, tears it down, then returns the single row.
	 */
	static String placeholder() {
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		final List<String> shown = rows(screen.get());
		screen.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		screen.pause().stop().destroy();
		// Asserted after teardown, so a wrong count still leaves the activity destroyed.
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	@Test
	public void mainScreenPlaceholderTellsWhyNoListIsShown() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// With no index file at all the first message is shown.
		new File(home, "mylist.lst").delete();
		assertEquals(":" + app.getString(R.string.miku2go_init1), placeholder());
		// A header-only index shows it too, also when read again from the cache.
		SampleHome.write(new File(home, "mylist.lst"), "miku2go Ver9.9\n");
		assertEquals(":" + app.getString(R.string.miku2go_init1), placeholder());
		assertEquals(":" + app.getString(R.string.miku2go_init1), placeholder());
		// commit writes synchronously, so the next screen already sees stored credentials and
		// switches to the third message.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", "me").putString("pass", "pw").commit();
		assertEquals(":" + app.getString(R.string.miku2go_init3), placeholder());
		// No storage: the home folder cannot be made, since its parent is a file.
		MyListStore.deleteRecursive(home.getParentFile());
		// An empty file now stands where the home folder's parent was, so the home folder cannot
		// be created.
		SampleHome.write(home.getParentFile(), "");
		assertEquals(":" + app.getString(R.string.miku2go_init2), placeholder());
		// Both conditions hold here, a file in place of the parent and a denied write permission,
		// yet the fourth message wins: the permission check decides first.
		shadowOf((Application) app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(":" + app.getString(R.string.miku2go_init4), placeholder());
	}

	// Job 2
	@Test
	public void tapOpensTheListOrThePickupDaysAndComingBackReloads() throws Exception {
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		final Miku2Go main = screen.get();
		// Position 1 is "12345678:My songs", so its id, name and colour go into the extras.
		shadowOf(main.getListView()).performItemClick(1);
		final Intent songs = shadowOf(main).getNextStartedActivity();
		assertEquals(SongList.class.getName(), songs.getComponent().getClassName());
		assertEquals("12345678", songs.getStringExtra("ListNumber"));
		assertEquals("My songs", songs.getStringExtra("ListName"));
		// Colour 3 is the value stored for this list in the index, as the readList test shows.
		assertEquals(3, songs.getIntExtra("ListColor", -1));
		// Position 3 is the "_p" pickup row, which opens the day list instead of a song list.
		shadowOf(main.getListView()).performItemClick(3);
		final Intent days = shadowOf(main).getNextStartedActivity();
		assertEquals(DPList.class.getName(), days.getComponent().getClassName());
		MyListStore.deleteRecursive(new File(home, "12345678"));
		// Delivering the day list's result makes the main screen reload. The folder removed just
		// before is no longer found, so its row drops out.
		shadowOf(main).receiveResult(days, 0, null);
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る", "IN000001:Inner list", "_p:Daily pickup (3)"), rows(main));
		screen.pause().stop().destroy();
	}

	// Job 3
	@Test
	public void longPressDeletesRenamesAndConverts() throws Exception {
		// AsyncTask work runs inline on the calling thread, so file changes are finished before
		// the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		final Miku2Go main = screen.get();
		final File index = new File(home, "mylist.lst");
		// Delete a list of the account: its folder goes, its line stays.
		longPress(main, 0, 0);
		assertFalse(new File(home, "TTTTTTTT").exists());
		assertEquals(Arrays.asList("12345678:My songs", "IN000001:Inner list", "_p:Daily pickup (3)"), rows(main));
		// Rename the inner list: a taken name is refused, a free one is written.
		longPress(main, 1, 1);
		// "My songs" is already used by 12345678, so the rename is refused and a new prompt asks
		// for another name.
		answer("My songs");
		assertEquals("その名前のマイリストは既にあります。他の名前を入力してください",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		longPress(main, 1, 1);
		answer("Renamed");
		// The renamed line keeps its id and inner-list colour 101.
		assertTrue(SampleHome.read(index).contains("\"IN000001\",\"Renamed\",\"101\""));
		// Convert the account's list: new id, folder renamed, the account's line kept.
		longPress(main, 0, 1);
		assertFalse(new File(home, "12345678").exists());
		assertTrue(new File(home, "IN000002/mlist.lst").exists());
		assertEquals(Arrays.asList("IN000002:My songs", "IN000001:Renamed", "_p:Daily pickup (3)"), rows(main));
		// Delete an inner list: folder and line go.
		longPress(main, 1, 0);
		assertFalse(new File(home, "IN000001").exists());
		assertFalse(SampleHome.read(index).contains("IN000001"));
		assertEquals(Arrays.asList("IN000002:My songs", "_p:Daily pickup (3)"), rows(main));
		// Both account lines stay in the index even though one folder was deleted and the other
		// renamed.
		assertTrue(SampleHome.read(index).contains("\"TTTTTTTT\"") && SampleHome.read(index).contains("\"12345678\""));
		screen.pause().stop().destroy();
	}

	// Job 4
	@Test
	public void menuOpensSettingsAndDownloadsAndCreatesInnerListsWithFreshIds() throws Exception {
		// A new home: no index yet.
		new File(home, "mylist.lst").delete();
		// The inner list's folder goes too, so the menu starts from a home with no lists.
		MyListStore.deleteRecursive(new File(home, "IN000001"));
		final ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		final Miku2Go main = screen.get();
		// Menu item 3 is the inner-list creation entry. Items 1 and 2 open settings and downloads
		// below.
		assertEquals("新しい内部マイリストの作成", shadowOf(main).getOptionsMenu().findItem(3).getTitle());
		shadowOf(main).clickMenuItem(1);
		assertEquals(".MyPref", started(main));
		shadowOf(main).clickMenuItem(2);
		assertEquals(".DownList", started(main));
		shadowOf(main).clickMenuItem(3);
		// The name "Inner list" is free again, since both its line and folder were removed.
		answer("Inner list");
		shadowOf(main).clickMenuItem(3);
		answer("First");
		shadowOf(main).clickMenuItem(3);
		answer("Second");
		assertEquals(Arrays.asList("IN000001:Inner list", "IN000002:First", "IN000003:Second"), rows(main));
		assertTrue(new File(home, "IN000003").isDirectory());
		// The index is written from scratch: a version header, then one line per list with id,
		// name, colour 101, "0" and an empty last field.
		assertEquals("miku2go Ver" + StorageHelper.getAppVersion() + "\n\"IN000001\",\"Inner list\",\"101\",\"0\",\"\"\n"
				+ "\"IN000002\",\"First\",\"101\",\"0\",\"\"\n\"IN000003\",\"Second\",\"101\",\"0\",\"\"\n",
				SampleHome.read(new File(home, "mylist.lst")));
		screen.pause().stop().destroy();
	}

	// Job 5
	@Test
	public void mediaKeysMoveTheSelectionOrActAsPairsAndTheSelectionSurvives() throws Exception {
		ActivityController<Miku2Go> screen = Robolectric.buildActivity(Miku2Go.class).setup();
		Miku2Go main = screen.get();
		final KeyEvent next = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		// A lone Next waits 500 ms before moving. At 499 ms the selection is still 0; one more
		// millisecond moves it to 1.
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(0, main.getSelectedPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, main.getSelectedPosition());
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1119 carries the name of the newly selected list as its title.
		assertEquals("My songs", shadowOf(nm).getNotification(1119).extras.getString(Notification.EXTRA_TITLE));
		// Pairs: Prev+Next settings, Next+Prev downloads, Next+Next opens the selected list (here
		// through the remote-control listener).
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, next);
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		assertEquals(".MyPref", started(main));
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, next);
		assertEquals(".DownList", started(main));
		// The NEXT broadcasts reach the remote-control listener, and two in a row act as a
		// Next+Next pair.
		main.sendBroadcast(new Intent("jp.quanonex.miku2go.notify.NEXT"));
		main.sendBroadcast(new Intent("jp.quanonex.miku2go.notify.NEXT"));
		// Idling delivers both broadcasts before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12345678", shadowOf(main).getNextStartedActivity().getStringExtra("ListNumber"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A full second later the selection is still 1: the pair opened the list and did not also
		// move.
		assertEquals(1, main.getSelectedPosition());
		screen.pause().stop().destroy();
		// Reopened, also after the app's statics are gone, the selection is still row 1.
		Miku2Go.selectKeeper = null;
		screen = Robolectric.buildActivity(Miku2Go.class).setup();
		assertEquals(1, screen.get().getSelectedPosition());
		assertEquals(Color.CYAN, ((TextView) row(screen.get(), 1).findViewById(R.id.mml_name)).getCurrentTextColor());
		// A lone press, then the screen pauses before the wait is over: the move still comes.
		screen.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		// Pausing before the 500 ms run out still lets the delayed move land, taking row 1 to row
		// 2.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, screen.get().getSelectedPosition());
		screen.stop().destroy();
	}

	// Job 6
	@Test
	public void pickupDaysOpenWithColour102AndLongPressDeletesADay() throws Exception {
		ActivityController<DPList> screen = Robolectric.buildActivity(DPList.class).setup();
		final DPList days = screen.get();
		// The one stored day appears under its folder path "_p/123".
		assertEquals(Arrays.asList("_p/123:3月5日のピックアップ"), rows(days));
		shadowOf(days.getListView()).performItemClick(0);
		final Intent open = shadowOf(days).getNextStartedActivity();
		assertEquals(SongList.class.getName(), open.getComponent().getClassName());
		assertEquals("_p/123", open.getStringExtra("ListNumber"));
		assertEquals("3月5日のピックアップ", open.getStringExtra("ListName"));
		// Days open with colour 102, the same colour the pickup line carries in the main index.
		assertEquals(102, open.getIntExtra("ListColor", -1));
		longPress(days, 0, 0);
		assertFalse(new File(home, "_p/123").exists());
		// The day is removed both from disk and from the day index.
		assertFalse(SampleHome.read(new File(home, "_p/dplist.lst")).contains("_p/123"));
		assertEquals(Arrays.asList(":" + days.getString(R.string.dplist_mes01)), rows(days));
		days.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		screen.pause().stop().destroy();
		// With no day left, the next start shows the placeholder.
		MyListFile.cachedList = null;
		screen = Robolectric.buildActivity(DPList.class).setup();
		assertEquals(Arrays.asList(":" + screen.get().getString(R.string.dplist_mes01)), rows(screen.get()));
		// A lone press, then the screen pauses before the wait is over.
		screen.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// With only the placeholder row there is nowhere to move, so the delayed Next leaves
		// position 0.
		assertEquals(0, screen.get().getSelectedPosition());
		screen.stop().destroy();
	}

	// Rules

	static List<String> ids(List<MyListItem> items) {
		final List<String> ids = new ArrayList<>();
		// Unlike rows, this adds the colour, for example "IN000001:Inner list:101".
		for (MyListItem item : items) ids.add(item.id + ":" + item.name + ":" + item.color);
		return ids;
	}

	static List<MyListItem> items(String... ids) {
		final List<MyListItem> list = new ArrayList<>();
		// Each test item uses its id as its name and has colour 3, as the outputs of ids show.
		for (String id : ids) list.add(new MyListItem(id, id, true, 3, 0, ""));
		return list;
	}

	@Test
	public void readListParsesBothLineFormsReturnsItsCodesAndExistingItemsKeepsListsWithFolders() throws Exception {
		final List<MyListItem> read = new ArrayList<>();
		// Code 0 means the index was read.
		assertEquals(0, MyListStore.readList(read));
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る:0", "12345678:My songs:3", "IN000001:Inner list:101",
				"_p:Daily pickup (3):102", "99999999:Gone list:3", "87654321:あとで見る:0"), ids(read));
		assertEquals("my description", read.get(1).description);
		assertTrue(read.get(0).inLocal);
		// Entry 4 (99999999) has no folder, so inLocal is false; entry 0 has one.
		assertFalse(read.get(4).inLocal);
		// existingItems keeps only the four lists whose folders exist.
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る:0", "12345678:My songs:3", "IN000001:Inner list:101",
				"_p:Daily pickup (3):102"), ids(MyListStore.existingItems()));
		// The cache wins over a changed file.
		final File index = new File(home, "mylist.lst");
		SampleHome.write(index, "");
		// The file is now empty, yet the cached six items and code 0 come back.
		assertEquals(0, MyListStore.readList(read));
		assertEquals(6, read.size());
		// Empty file gives 2; header only gives 99; lines that do not parse are skipped and give 0
		// with nothing read; a non-numeric colour ("x") gives 1.
		final String[][] codes = {{"", "2"}, {"miku2go Ver9.9\n", "99"}, {"miku2go Ver9.9\nxx\n\"A\",\"B\"\n", "0"},
				{"miku2go Ver9.9\n\"A\",\"B\",\"x\",\"0\",\"\"\n", "1"}};
		for (String[] c : codes) {
			// The cache is dropped each round so the file written next is actually parsed.
			MyListStore.cachedList = null;
			SampleHome.write(index, c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), MyListStore.readList(read));
		}
		// The list held six items before the loop and is now empty, so readList does not keep what
		// the out list held.
		assertTrue(read.isEmpty());
		assertTrue(MyListStore.existingItems().isEmpty());
		index.delete();
		// A missing file returns 1, the same code as the bad colour case.
		assertEquals(1, MyListStore.readList(read));
	}

	@Test
	public void deleteItemKeepsListsOfTheAccountAndRemovesOthersWithOrWithoutTheirFolder() throws Exception {
		final List<MyListItem> read = new ArrayList<>();
		MyListStore.readList(read);
		// Index 0 is the account list TTTTTTTT; it stays in the list and on disk.
		MyListStore.deleteItem(read, 0, true);
		// Index 6 is past the six items, and the size stays 6.
		MyListStore.deleteItem(read, 6, true);
		assertEquals(6, read.size());
		assertTrue(new File(home, "TTTTTTTT").exists());
		// With false, the "_p" entry leaves the list but its folder stays.
		MyListStore.deleteItem(read, 3, false);
		assertTrue(new File(home, "_p").exists());
		// IN000001 is an inner list: with true, its line and its folder go.
		MyListStore.deleteItem(read, 2, true);
		assertFalse(new File(home, "IN000001").exists());
		assertEquals(Arrays.asList("TTTTTTTT:あとで見る:0", "12345678:My songs:3", "99999999:Gone list:3",
				"87654321:あとで見る:0"), ids(read));
		MyListStore.cachedList = null;
		MyListStore.readList(read);
		// Reading from disk again gives the same four items, so each delete was written to the
		// index.
		assertEquals(4, read.size());
	}

	@Test
	public void nextIdGivesTheFirstFreeInnerId() {
		// The number is the first one free: none gives 1, a gap before 2 is filled with 1, and
		// non-inner ids such as TTTTTTTT are ignored.
		assertEquals("IN000001", MyListStore.nextId(items()));
		assertEquals("IN000002", MyListStore.nextId(items("IN000001")));
		assertEquals("IN000001", MyListStore.nextId(items("TTTTTTTT", "IN000002")));
		assertEquals("IN000003", MyListStore.nextId(items("IN000002", "IN000001")));
	}

	@Test
	public void mergeListsKeepsOpenPickupAndInnerListsAndDropsOrMarksListsGoneFromTheServer() throws Exception {
		// With the sync flag off, a list gone from the server (12345678) is kept, recoloured 103,
		// and its folder stays.
		DownAtrConfig.setSyncDeletedMylist(false);
		MyListStore.readList(new ArrayList<MyListItem>());
		// Local-only lists come first, then the server's lists in server order. TTTTTTTT has a
		// folder so inLocal is true; 55555555 has none.
		List<MyListItem> merged = MyListStore.mergeLists(null, items("TTTTTTTT", "55555555"));
		assertEquals(Arrays.asList("12345678:My songs:103", "IN000001:Inner list:101", "_p:Daily pickup (3):102",
				"TTTTTTTT:TTTTTTTT:3", "55555555:55555555:3"), ids(merged));
		assertTrue(merged.get(3).inLocal);
		assertFalse(merged.get(4).inLocal);
		assertTrue(new File(home, "12345678").exists());
		DownAtrConfig.setSyncDeletedMylist(true);
		// The first merge wrote its result to disk, so the sample home is installed again before
		// the second case.
		SampleHome.install();
		MyListStore.cachedList = null;
		MyListStore.readList(new ArrayList<MyListItem>());
		merged = MyListStore.mergeLists(null, items("TTTTTTTT"));
		assertEquals(Arrays.asList("IN000001:Inner list:101", "_p:Daily pickup (3):102", "TTTTTTTT:TTTTTTTT:3"), ids(merged));
		// With the flag on, 12345678 is dropped from the result and its folder is deleted.
		assertFalse(new File(home, "12345678").exists());
		MyListStore.cachedList = null;
		final List<MyListItem> read = new ArrayList<>();
		MyListStore.readList(read);
		// A fresh read matches the merge, so mergeLists writes the index.
		assertEquals(ids(merged), ids(read));
	}

	@Test
	public void pickupMergeKeepsTheNewDaysThenOldOnesUpToNumDailyPickupPlusOneAndDeletesTheRest() throws Exception {
		new MyListFile();
		// Loads the one stored day, _p/123.
		MyListFile.loadList(new ArrayList<MyListItem>());
		final List<MyListItem> days = items("_p/1", "_p/2", "_p/3");
		// Three new days plus the old _p/123 make four.
		assertEquals(4, MyListFile.mergeLists(null, days).size());
		final List<MyListItem> merged = MyListFile.mergeLists(null, items("_p/4"));
		// The new day comes first and the earlier ones follow, four in all. _p/123 is pushed out
		// and its folder deleted.
		assertEquals(Arrays.asList("_p/4:_p/4:3", "_p/1:_p/1:3", "_p/2:_p/2:3", "_p/3:_p/3:3"), ids(merged));
		assertFalse(new File(home, "_p/123").exists());
		MyListFile.cachedList = null;
		final List<MyListItem> read = new ArrayList<>();
		// Re-reading from disk gives code 0 and the merged order, so the merge was written to the
		// day index.
		assertEquals(0, MyListFile.loadList(read));
		assertEquals(ids(merged), ids(read));
	}
}

/*
 * Tests of the SongList screen on the sample list TTTTTTTT, opened the way a tap on the main
 * screen opens it. They check how rows render, how the play-order dialog writes play.atr, and how
 * sorting, drag-and-drop in SongSortList and the long-tap menu rewrite mlist.lst and the .atr
 * files. They also cover add-to-mylist copying and the media keys. setUp clears the static play
 * counts, lays out the sample home and registers PlayService2's binder, so each test starts from
 * the same files.
 */
package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song list screen (SongList) with its sort screen and bias settings, on the sample list TTTTTTTT. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {
	/**
	 * The app's home folder with the sample files laid out.
	 */
	File home;
	/**
	 * The folder of list TTTTTTTT, whose sample rows are sm9 and sm10.
	 */
	File list;

	@Before
	public void setUp() throws Exception {
		// Cleared so that counts from earlier tests don't mix with those the main screen loads.
		PlayCountStore.playCounts.clear();
		home = SampleHome.install();
		list = new File(home, "TTTTTTTT");
		// SongList binds PlayService2 when it opens, and Robolectric would otherwise hand it a
		// null binder.
		SampleHome.bindablePlayService2();
	}

	/** Opens row {@code row} of the main screen as a tap does (the main screen loads the play counts). */
	static ActivityController<SongList> open(int row) {
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		// Row 0 opens TTTTTTTT (title あとで見る), row 1 opens "My songs" and row 2 opens the inner
		// list IN000001.
		main.get().getListView().performItemClick(null, row, row);
		final Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The main screen is torn down before SongList is built from the recorded intent.
		main.pause().stop().destroy();
		return Robolectric.buildActivity(SongList.class, intent).setup();
	}

	static ListView listView(android.app.Activity a) {
		// One helper for both screens: SongList and SongSortList keep their lists under different
		// view ids.
		return a.findViewById(a instanceof SongList ? R.id.song_list_view : R.id.song_sort_list_view);
	}

	static List<String> rows(android.app.Activity a) {
		final List<String> names = new ArrayList<>();
		final ListView lv = listView(a);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// The adapter's items are MovieInfo; a row is named by its base name, such as sm9.
			names.add(((MovieInfo) lv.getAdapter().getItem(i)).baseName);
		}
		return names;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-taps a row and chooses entry {@code which} of its menu. */
	static void longTap(SongList a, int row, int which) {
		final ListView lv = listView(a);
		// Calls the listener directly with the child at row. The menu entries the tests use are 0
		// to the top, 1 attributes, 2 to the bottom, 3 delete, 4 eco re-get, 5 add to mylist and 6
		// reset the play count.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Runs what the chosen entry posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsShowThumbnailTitleDateUserTagsTypeAndCountInTheChosenSizeUnderTheListsNameAndIcon() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("movie_list_size_preference", "20pt").commit();
		// The entity &amp; in the stored title must show as "&" in the row.
		SampleHome.write(new File(list, "mlist.lst"), "miku2go Ver9.9\n\"sm9.mp4\",\"Song &amp; nine\"\n\"sm10.mp4\",\"deleted:Song ten\"\n");
		// Org Type and IsNew in sm10.atr drive its type and count columns, checked below.
		SampleHome.write(new File(list, "sm10.atr"), "Ver:1\npostedAt:'20/01/02 03:04'\ntags:['x']\nOrg Type=\".flv\"\nIsNew=\"true\"\n");
		// A 4x3 JPEG written as sm9.jpeg becomes the row's thumbnail; its width of 4 identifies
		// it.
		try (FileOutputStream out = new FileOutputStream(new File(list, "sm9.jpeg"))) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final ActivityController<SongList> c = open(0);
		final ListView lv = listView(c.get());
		final View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(4, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.songthumb_view)).getDrawable()).getBitmap().getWidth());
		assertEquals("Song & nine", text(row, R.id.songname_view));
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 20, c.get().getResources().getDisplayMetrics()),
				((TextView) row.findViewById(R.id.songname_view)).getTextSize(), 0.5);
		assertEquals("21/03/05 12:34", text(row, R.id.songdate_view));
		assertEquals("someoneさん VOCALOID,初音ミク", text(row, R.id.songtag_view));
		assertEquals("", text(row, R.id.songtype_view));
		// The count 5 comes from the sample play counts that the main screen loaded in open().
		assertEquals("5  ", text(row, R.id.songplaycount_view));
		final View other = lv.getAdapter().getView(1, null, lv);
		assertEquals("FLV ", text(other, R.id.songtype_view));
		assertEquals("New ", text(other, R.id.songplaycount_view));
		assertEquals("あとで見る", c.get().getActionBar().getTitle());
		c.pause().stop().destroy();
		final ActivityController<SongList> colour3 = open(1);
		assertEquals("My songs", colour3.get().getActionBar().getTitle());
		// The action bar keeps its icon in a private toolbar field, read by reflection and
		// compared bitmap by bitmap.
		final Object bar = ReflectionHelpers.getField(colour3.get().getActionBar(), "mDecorToolbar");
		final Bitmap icon = ((BitmapDrawable) ReflectionHelpers.getField(bar, "mIcon")).getBitmap();
		assertTrue(icon.sameAs(BitmapFactory.decodeResource(colour3.get().getResources(), R.drawable.icon_2)));
		colour3.pause().stop().destroy();
	}

	/** Opens the play-order dialog, checks the shown choice, then picks {@code radio} and loop and presses OK. */
	static void playOrder(SongList a, int shown, boolean shownLoop, int radio, boolean loop) {
		// Menu item 2 opens the play-order dialog. The asserts check that the stored order was
		// read back into the radio group and the loop box.
		shadowOf(a).clickMenuItem(2);
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		final RadioGroup group = d.findViewById(R.id.sequence_radiogroup);
		final CheckBox box = d.findViewById(R.id.sequence_loop);
		assertEquals(shown, group.getCheckedRadioButtonId());
		assertEquals(shownLoop, box.isChecked());
		group.check(radio);
		box.setChecked(loop);
		// OK also idles the looper, so the dialog's result has been handled when playOrder
		// returns.
		ok(d);
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playOrderIsStoredAndReadBackAndBiasShuffleOpensItsSettingsAndTheDice() throws Exception {
		final File playAtr = new File(list, "play.atr");
		ActivityController<SongList> c = open(0);
		playOrder(c.get(), R.id.sequence_shuffle, false, R.id.sequence_bias_shuffle, true);
		final Intent intent = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(SSShuffleBias.class.getName(), intent.getComponent().getClassName());
		final ActivityController<SSShuffleBias> bias = Robolectric.buildActivity(SSShuffleBias.class, intent).setup();
		final SeekBar count = bias.get().findViewById(R.id.bias_playcount_seekbar);
		final SeekBar order = bias.get().findViewById(R.id.bias_listorder_seekbar);
		// The play-count bar opens at 75; its reset button brings it to the 50 that is written
		// below.
		assertEquals(75, count.getProgress());
		bias.get().findViewById(R.id.bias_playcount_seekbar_reset).performClick();
		order.setProgress(90);
		((RadioGroup) bias.get().findViewById(R.id.bias_base_radiogroup)).check(R.id.bias_base_rl);
		bias.get().findViewById(R.id.bias_ok).performClick();
		assertTrue(bias.get().isFinishing());
		bias.pause().stop().destroy();
		// play.atr is rewritten whole with the order and the three bias values, in this order.
		assertEquals("Sequence=\"7\"\nBiasPlayCount=\"50\"\nBiasListOrder=\"90\"\nBiasBase=\"1\"\n", SampleHome.read(playAtr));
		assertTrue(shadowOf(c.get()).getOptionsMenu().findItem(4).isVisible());
		c.pause().stop().destroy();

		c = open(0);
		playOrder(c.get(), R.id.sequence_bias_shuffle, true, R.id.sequence_one, false);
		assertTrue(SampleHome.read(playAtr).startsWith("Sequence=\"4\"\n"));
		assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
		assertFalse(shadowOf(c.get()).getOptionsMenu().findItem(4).isVisible());
		c.pause().stop().destroy();
	}

	@Test
	public void sortReordersAndSavesAndDragAndDropMovesSavesAndHighlightsTheSong() throws Exception {
		final File mlist = new File(list, "mlist.lst");
		final ActivityController<SongList> c = open(0);
		final SongList songs = c.get();
		shadowOf(songs).clickMenuItem(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(1); // oldest first: sm10 has no date
		ok(d);
		assertEquals(Arrays.asList("sm10", "sm9"), rows(songs));
		// The rewritten file keeps each title but orders the lines by the chosen sort.
		assertTrue(SampleHome.read(mlist).endsWith("\n\"sm10.mp4\",\"deleted:Song ten\"\n\"sm9.mp4\",\"Song nine\"\n"));
		shadowOf(songs).clickMenuItem(2); // the play-order dialog, cancelled
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(songs).clickMenuItem(1);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog reopens on choice 0, not on the oldest-first choice applied before, and OK
		// with it restores sm9 first.
		assertEquals(0, d.getListView().getCheckedItemPosition()); // newest first, which OK applies
		ok(d);
		assertEquals(Arrays.asList("sm9", "sm10"), rows(songs));

		shadowOf(songs).clickMenuItem(3);
		final Intent intent = shadowOf(songs).getNextStartedActivity();
		final ActivityController<SongSortList> sort = Robolectric.buildActivity(SongSortList.class, intent).setup();
		final ListView lv = listView(sort.get());
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		final View top = lv.getChildAt(0);
		// The touch-up lands 5 px inside the top row, so the lifted sm10 drops into position 0.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, top.getTop() + 5, 0));
		assertEquals(Arrays.asList("sm10", "sm9"), rows(sort.get()));
		assertTrue(SampleHome.read(mlist).contains("\"sm10.mp4\",\"deleted:Song ten\"\n\"sm9.mp4\""));
		final View moved = lv.getAdapter().getView(0, null, lv);
		assertEquals(0xff00ffff, ((TextView) moved.findViewById(R.id.songname_view)).getCurrentTextColor());
		sort.get().onBackPressed();
		sort.pause().stop().destroy();
		// Even with RESULT_CANCELED the list must show the order saved by the drag.
		shadowOf(songs).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("sm10", "sm9"), rows(songs));
		c.pause().stop().destroy();
	}

	@Test
	public void longTapMovesShowsRefusesEcoResetsTheCountRegetsInEcoAndDeletes() throws Exception {
		SampleHome.write(new File(list, "sm10.atr"), "Ver:1\npostedAt:'20/01/02 03:04'\ntags:['x']\nEco=\"true\"\n");
		final ActivityController<SongList> c = open(0);
		final SongList songs = c.get();
		longTap(songs, 1, 0); // to the top
		assertEquals(Arrays.asList("sm10", "sm9"), rows(songs));
		longTap(songs, 0, 2); // to the bottom
		assertEquals(Arrays.asList("sm9", "sm10"), rows(songs));
		assertTrue(SampleHome.read(new File(list, "mlist.lst")).endsWith("\"sm9.mp4\",\"Song nine\"\n\"sm10.mp4\",\"deleted:Song ten\"\n"));

		longTap(songs, 0, 1); // attributes
		final AlertDialog attr = ShadowAlertDialog.getLatestAlertDialog();
		final View view = attr.getWindow().getDecorView();
		assertEquals(Arrays.asList("Song nine", "VOCALOID,初音ミク", "The ninth song", "21/03/05 12:34", "sm9"),
				Arrays.asList(text(view, R.id.videoa_title), text(view, R.id.videoa_tag), text(view, R.id.videoa_disp),
						text(view, R.id.videoa_postd), text(view, R.id.videoa_number)));

		// sm10 is already marked Eco, so the menu only shows a toast and the rows stay as they
		// are.
		longTap(songs, 1, 4); // eco re-get of a song already in eco
		assertEquals("既にエコモードです。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("sm9", "sm10"), rows(songs));

		longTap(songs, 0, 6); // reset the play count
		assertTrue(SampleHome.read(new File(list, "sm9.atr")).endsWith("\nPlayCount=\"0\"\n"));
		// The play-count table row for sm9 ends with the reset count; the other fields are
		// compared as written.
		assertTrue(SampleHome.read(new File(home, "playcount.txt")).endsWith("\r\nsm9,0,5,0,dd586db2\r\n"));
		// After the reset the count column is empty, where it showed "5  " before.
		assertEquals("", text(listView(songs).getAdapter().getView(0, null, listView(songs)), R.id.songplaycount_view));

		longTap(songs, 0, 4); // eco re-get: the media goes, the attributes are marked eco
		assertEquals(Arrays.asList("sm10"), rows(songs));
		assertFalse(new File(list, "sm9.mp4").exists());
		assertTrue(SampleHome.read(new File(list, "sm9.atr")).endsWith("Eco=\"true\"\n"));

		longTap(songs, 0, 3); // delete
		assertEquals(Arrays.asList(), rows(songs));
		assertFalse(new File(list, "sm10.atr").exists());
		assertFalse(SampleHome.read(new File(list, "mlist.lst")).contains("sm10"));
		c.pause().stop().destroy();
	}

	@Test
	public void addToMylistCopiesTheSongIntoTheChosenInnerList() throws Exception {
		SampleHome.write(new File(list, "sm9.mp4"), "0123456789 movie");
		// Registers block counts for the home folder's path, so that space queries on it return
		// these values.
		ShadowStatFs.registerStats(home, 1000, 1000, 1000);
		// The copy's AsyncTask runs on the calling thread, so the files exist when OK returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<SongList> c = open(0);
		longTap(c.get(), 0, 5);
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("in: Inner list", d.getListView().getAdapter().getItem(2));
		shadowOf(d).clickOnItem(2);
		ok(d);
		assertEquals("added", ShadowToast.getTextOfLatestToast());
		final File inner = new File(home, "IN000001");
		assertEquals("0123456789 movie", SampleHome.read(new File(inner, "sm9.mp4")));
		// The copied .atr must match the source file byte for byte.
		assertEquals(SampleHome.read(new File(list, "sm9.atr")), SampleHome.read(new File(inner, "sm9.atr")));
		c.pause().stop().destroy();
		c = open(2);
		assertEquals(Arrays.asList("sm9"), rows(c.get()));
		assertEquals("Song nine", text(listView(c.get()).getChildAt(0), R.id.songname_view));
		c.pause().stop().destroy();
	}

	static void press(SongList a, int code) {
		// Goes through dispatchKeyEvent, unlike PlaybackTest's press, which calls onKeyDown
		// directly.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void nextMovesTheSelectionNextNextPlaysItAndPrevPrevClosesTheList() throws Exception {
		final ActivityController<SongList> c = open(0);
		final SongList songs = c.get();
		press(songs, KeyEvent.KEYCODE_MEDIA_NEXT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, songs.getMoveTarget());
		press(songs, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, songs.getMoveTarget());
		press(songs, KeyEvent.KEYCODE_MEDIA_NEXT);
		// Both presses come before any looper time, so they form a pair and start play instead of
		// moving twice.
		press(songs, KeyEvent.KEYCODE_MEDIA_NEXT);
		final Intent play = shadowOf(songs).getNextStartedActivity();
		assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
		assertEquals("TTTTTTTT", play.getStringExtra("ListNumber"));
		assertEquals("sm9", play.getStringExtra("startMovieNumber"));
		assertFalse(songs.isFinishing());
		press(songs, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(songs, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(songs.isFinishing());
		c.pause().stop().destroy();
	}
}

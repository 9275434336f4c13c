/*
 * Robolectric tests of the settings screen. They open MyPref, change preferences through their
 * objects or by tapping rows, and then check summaries, enabled states, the static MyPref getters,
 * folder moves on disk, alert messages and the down.atr file. The screen helper reaches the
 * PreferenceScreen of the fragment placed in android.R.id.content, and tap clicks a row by key
 * through the root adapter as the list would. Two tests open the main and song screens to see that
 * the size settings reach their rows. debugOff resets the static play-count and debug state after
 * every test, because DownAtrConfig keeps its settings cached beyond a test.
 */
package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPrefTest {
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the app; each test writes with commit so values are stored before the screens
	 * read them.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static PreferenceScreen screen(ActivityController<MyPref> settings) {
		return ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content))
				.getPreferenceScreen();
	}

	/** Taps the row of the preference with this key, as the list does. */
	static void tap(PreferenceScreen screen, String key) {
		// Walks every row of the root adapter and clicks the ones whose key matches, passing no
		// parent or view.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
	}

	static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	float pt(float size) {
		// Converts points to pixels with the display metrics, because getTextSize reports pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, size, app.getResources().getDisplayMetrics());
	}

	@Test
	public void settingsShowTheirValuesAndTheScreensUseThem() throws Exception {
		SampleHome.install();
		prefs.edit().putString("id", "miku@example.jp").putString("pass", "secret").commit();
		final ActivityController<MyPref> settings = Robolectric.buildActivity(MyPref.class).setup();
		final PreferenceScreen s = screen(settings);
		assertEquals("miku@example.jp", s.findPreference("id").getSummary());
		// A six-character password shows as sixteen asterisks, so the summary does not reveal the
		// length.
		assertEquals("****************", s.findPreference("pass").getSummary());

		final ListPreference resolution = (ListPreference) s.findPreference("down_resolution");
		resolution.setValue("1080p");
		tap(s, "set_force_eco");
		// Forcing economy overrides the chosen 1080p with "low", disables the list, and makes the
		// getter return 0.
		assertEquals("low", resolution.getValue());
		assertFalse(resolution.isEnabled());
		assertEquals("ダウンロードする画質：エコノミー(低画質)", resolution.getSummary());
		assertEquals(0, MyPref.getDownResolution(app));
		tap(s, "set_force_eco");
		assertTrue(resolution.isEnabled());
		assertEquals("ダウンロードする画質：720p", resolution.getSummary());
		// Unticking does not bring back 1080p: the value comes back as 720p.
		assertEquals(720, MyPref.getDownResolution(app));

		tap(s, "set_play_fullscreen");
		assertEquals(app.getString(R.string.mypref_mes114), s.findPreference("set_play_fullscreen").getSummary());
		// One tap turns fullscreen off, so it was on before.
		assertFalse(MyPref.getPlayFullscreen(app));
		((ListPreference) s.findPreference("play_direction_preference")).setValue("portrait");
		assertEquals(app.getString(R.string.mypref_mes103), s.findPreference("play_direction_preference").getSummary());
		assertEquals(MyPref.ORIENT_PORTRAIT, MyPref.getPlayDirection(app));
		((ListPreference) s.findPreference("set_remote_artist")).setValue("none");
		assertEquals("アーティスト欄の表示：表示しない", s.findPreference("set_remote_artist").getSummary());
		// "none" maps to artist mode 4.
		assertEquals(4, MyPref.getRemoteArtistMode(app));
		((ListPreference) s.findPreference("mylist_size_preference")).setValue("6pt");
		((ListPreference) s.findPreference("movie_list_size_preference")).setValue("16pt");
		assertEquals("文字の大きさ：16pt", s.findPreference("movie_list_size_preference").getSummary());
		settings.pause().stop().destroy();

		// the main screen's rows take the mylist size, the song rows the movie-list size
		final ActivityController<Miku2Go> main = Robolectric.buildActivity(Miku2Go.class).setup();
		final ListView rows = main.get().getListView();
		final TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.mml_name);
		// Row names take the 6 pt mylist size.
		assertEquals(pt(6), name.getTextSize(), 0.01);
		shadowOf(rows).performItemClick(0);
		final Intent open = shadowOf(main.get()).getNextStartedActivity();
		// SongList is started next; any bind to PlayService2 is refused here.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PlayService2.class));
		final ActivityController<SongList> songs = Robolectric.buildActivity(SongList.class, open).setup();
		final ListView songRows = songs.get().findViewById(R.id.song_list_view);
		final TextView song = songRows.getAdapter().getView(0, null, songRows).findViewById(R.id.songname_view);
		// The song row takes 16 pt, checked with a looser tolerance than the mylist row.
		assertEquals(pt(16), song.getTextSize(), 0.5);
		songs.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void folderSettingsRenameTheHomeFolderAndAcceptOnlyWritableSdPaths() throws Exception {
		final File home = SampleHome.install();
		// A sibling of the home folder, used later as the card path.
		final File external = new File(home.getParentFile(), "card");
		external.mkdir();
		final ActivityController<MyPref> settings = Robolectric.buildActivity(MyPref.class).setup();
		final PreferenceScreen s = screen(settings);
		final EditTextPreference folder = (EditTextPreference) s.findPreference("sdcard_directory_preference");
		// The summary is the home path relative to storage.
		assertEquals("Android/data/jp.quanonex.miku2go", folder.getSummary());
		folder.setText("Android/data/songs");
		final File renamed = new File(home.getParentFile(), "songs");
		assertEquals(renamed.getPath(), StorageHelper.getHomeDir());
		assertTrue(new File(renamed, "mylist.lst").exists());
		// A new name under the same parent moves the folder: the old one is gone, the index is in
		// the new one, and getHomeDir follows.
		assertFalse(home.exists());
		assertEquals("Android/data/songs", folder.getSummary());

		// another parent folder: the data stays, and the code says so
		folder.setText("songs");
		// "songs" has a different parent, so the move is refused with a message and the data stays
		// in "Android/data/songs".
		assertEquals("保存先の場所が違うため、フォルダ " + renamed.getPath() + " を移動できません。データは元のフォルダに残っています", alertText());
		assertTrue(new File(renamed, "mylist.lst").exists());

		final EditTextPreference sdPath = (EditTextPreference) s.findPreference("set_external_sd_path");
		// The card switch stays disabled until a card path has been accepted.
		assertFalse(s.findPreference("set_external_sd").isEnabled());
		sdPath.setText(external.getPath());
		assertEquals(external.getPath(), sdPath.getSummary());
		assertEquals(external.getPath(), MyPref.getExternalSdPath(app));
		assertTrue(s.findPreference("set_external_sd").isEnabled());
		settings.pause().stop().destroy();
	}

	@Test
	public void folderChecksRefuseWhatCannotBeWrittenOrRenamed() throws Exception {
		final File home = SampleHome.install();
		final File taken = new File(home.getParentFile(), "taken");
		new File(taken, "inside").mkdirs();
		final File notAFolder = new File(home, "mylist.lst");
		final ActivityController<MyPref> settings = Robolectric.buildActivity(MyPref.class).setup();
		final PreferenceScreen s = screen(settings);
		final EditTextPreference sdPath = (EditTextPreference) s.findPreference("set_external_sd_path");
		// A regular file and a missing folder are both refused. The text is reset to null and the
		// summary goes back to its default message.
		for (String bad : new String[] { notAFolder.getPath(), home.getPath() + "/none" }) {
			sdPath.setText(bad);
			assertEquals("フォルダ「" + bad + "」に書き込めません。パスを確認してください", alertText());
			assertNull(sdPath.getText());
			assertEquals(app.getString(R.string.mypref_mes109), sdPath.getSummary());
		}

		// a folder of the new name already holds files: the rename fails and the data stays
		((EditTextPreference) s.findPreference("sdcard_directory_preference")).setText("Android/data/taken");
		assertEquals("フォルダ " + home.getPath() + " の名前を変更できませんでした。データは元のフォルダに残っています", alertText());
		assertTrue(new File(home, "mylist.lst").exists());
		settings.pause().stop().destroy();
	}

	@Test
	public void anUnmountedCardKeepsTheHomeFolderOnTheDeviceStorage() throws Exception {
		final File home = SampleHome.install();
		prefs.edit().putBoolean("set_external_sd", true).commit();
		// With the card setting on but the card's entry null, as while unmounted, the home dir
		// falls back to "files" inside the first entry.
		StorageHelper.initialize(new ContextWrapper(app) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[] { home, null }; // the card's entry while it is unmounted
			}
		});
		assertEquals(new File(home, "files").getPath(), StorageHelper.getHomeDir());
		// Restores the helper with the real application context for later tests.
		StorageHelper.initialize(app);
	}

	@Test
	public void sizeAndResolutionSettingsParse() {
		// Values round to allowed sizes: 14 stays, 9 gives 8, 7 gives 6, 17 gives 16, 18 gives 20.
		final String[][] sizes = { { "14pt", "14" }, { "9pt", "8" }, { "7pt", "6" }, { "17pt", "16" }, { "18pt", "20" } };
		for (String[] size : sizes) {
			prefs.edit().putString("mylist_size_preference", size[0]).commit();
			assertEquals(Integer.parseInt(size[1]), MyPref.getMylistSize(app));
		}
		prefs.edit().remove("mylist_size_preference").commit();
		// With no value stored, the mylist size is 10 and the movie-list size 8.
		assertEquals(10, MyPref.getMylistSize(app));
		assertEquals(8, MyPref.getMovieListSize(app));

		// Named resolutions give their height, "low" gives 0, and an empty value gives 999999.
		final String[][] resolutions = { { "1080p", "1080" }, { "480p", "480" }, { "360p", "360" }, { "low", "0" }, { "", "999999" } };
		for (String[] resolution : resolutions) {
			prefs.edit().putString("down_resolution", resolution[0]).commit();
			assertEquals(Integer.parseInt(resolution[1]), MyPref.getDownResolution(app));
		}
	}

	@After
	public void debugOff() {
		resetDebug(0); // down.atr settings stay cached for 10 s, into the next test
	}

	/**
	 * Sets the total play count, which decides the usage level, and clears the loaded count and
	 * both debug switches.
	 */
	static void resetDebug(int plays) {
		PlayCountStore.totalCount = plays;
		PlayCountStore.loadedCount = 0;
		PrevVersion.debugEnabled = false;
		DownAtrConfig.setDispDebug(false);
	}

	@Test
	public void tappingTheVersionTitleOpensTheDebugScreenWhoseBoxesWriteDownAtr() throws Exception {
		final File home = SampleHome.install();
		resetDebug(8); // usage level 3
		final ActivityController<MyPref> settings = Robolectric.buildActivity(MyPref.class).setup();
		final PreferenceScreen s = screen(settings);
		// The debug screen is absent at this level until it is unlocked.
		assertNull(s.findPreference("set_debug"));
		final Preference version = s.findPreference("pref_version");
		// Seven taps only turn the title's first word into asterisks; no dialog opens until the
		// eighth.
		for (int i = 0; i < 7; i++)
			version.getView(null, null).performClick();
		assertEquals("******* 1.0.0 Copyright (c) Example Developer", version.getTitle());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		version.getView(null, null).performClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.provVersion_mes01), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming writes DispDebug="1" into down.atr under the home folder.
		assertTrue(Files.readAllLines(new File(home, "down.atr").toPath()).contains("DispDebug=\"1\""));

		tap(s, "set_debug");
		final PreferenceScreen debug = (PreferenceScreen) s.findPreference("set_debug");
		// The debug entry is a nested screen, so tapping it opens its own dialog.
		assertTrue(debug.getDialog().isShowing());
		final CheckBoxPreference inner = (CheckBoxPreference) debug.findPreference("set_use_innnermylist");
		final boolean was = inner.isChecked();
		// Each tap flips the box and writes the matching UseInnerMylist value to down.atr; a
		// second tap restores the first value.
		tap(debug, "set_use_innnermylist");
		assertEquals(!was, DownAtrConfig.isUseInnerMylist());
		assertTrue(Files.readAllLines(new File(home, "down.atr").toPath()).contains("UseInnerMylist=\"" + (was ? 0 : 1) + "\""));
		tap(debug, "set_use_innnermylist");
		assertEquals(was, DownAtrConfig.isUseInnerMylist());
		settings.pause().stop().destroy();
	}

	@Test
	public void debugScreenNeedsUsageLevelThreeToTapAndNineToShowByItself() throws Exception {
		SampleHome.install();
		resetDebug(7); // level 2
		ActivityController<MyPref> settings = Robolectric.buildActivity(MyPref.class).setup();
		final Preference version = screen(settings).findPreference("pref_version");
		// At level 2 a tap leaves the title unchanged.
		version.getView(null, null).performClick();
		assertEquals("miku2go 1.0.0 Copyright (c) Example Developer", version.getTitle());
		settings.pause().stop().destroy();

		resetDebug(512); // level 9
		settings = Robolectric.buildActivity(MyPref.class).setup();
		// At level 9 the debug screen is present without any taps, and DispDebug is already on.
		assertNotNull(screen(settings).findPreference("set_debug"));
		assertTrue(DownAtrConfig.isDispDebug());
		settings.pause().stop().destroy();
	}
}

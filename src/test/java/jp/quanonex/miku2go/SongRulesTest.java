/*
 * Exercises the song list's rules under Robolectric against a sample home folder set up by
 * SampleHome.install before each test. The helpers write list TTTTTTTT's mlist.lst and per-song
 * .atr files as text, load the list through MovieList, and reduce results to base names. Each test
 * then calls the sequence, sort, move, attribute or play-count code and checks both the returned
 * objects and what was written back to disk.
 */
package jp.quanonex.miku2go;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static jp.quanonex.miku2go.SampleHome.read;
import static jp.quanonex.miku2go.SampleHome.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules under the song list: play order, sorting, moving rows, reading attributes and play counts. */
@RunWith(RobolectricTestRunner.class)
public class SongRulesTest {
	File home;
	File dir;

	@Before
	public void setUp() throws Exception {
		// playCounts is static, so it is emptied before each test; otherwise counts read or
		// updated by one test would still be there in the next.
		PlayCountStore.playCounts.clear();
		home = SampleHome.install();
		dir = new File(home, "TTTTTTTT");
	}

	/** Writes and loads list TTTTTTTT holding the songs {@code names}. */
	MovieList list(String... names) throws Exception {
		// The header names the list by the same number as its folder, and each song line pairs a
		// file with its title, e.g. list("a") adds "a.mp4","a song".
		final StringBuilder text = new StringBuilder("miku2go Ver9.9 Title=\"t\" Number=\"TTTTTTTT\"\n");
		for (String name : names) text.append("\"").append(name).append(".mp4\",\"").append(name).append(" song\"\n");
		write(new File(dir, "mlist.lst"), text.toString());
		final MovieList list = new MovieList();
		list.loadList("TTTTTTTT", "t", new ArrayList<MovieInfo>());
		return list;
	}

	void atr(String name, String postedAt, int count) throws Exception {
		// Only postedAt and PlayCount vary between calls; the single tag is there so the file has
		// a tags line like a real one.
		write(new File(dir, name + ".atr"), "Ver:1\npostedAt:'" + postedAt + "'\ntags:['t']\nPlayCount=\"" + count + "\"\n");
	}

	static List<String> names(List<MovieInfo> movies) {
		final List<String> names = new ArrayList<>();
		for (MovieInfo m : movies) names.add(m.baseName);
		return names;
	}

	@Test
	public void shuffleIsAPermutationAndBiasShuffleFavoursThePlayedOrTheHeadOfTheList() throws Exception {
		// songCount is static and read by both shuffle and makeBiasShuffle, so it is set before
		// each call; sorting the shuffled order must give 0 to 5, each index exactly once.
		PlaySequence.songCount = 6;
		PlaySequence.shuffle();
		final List<Integer> order = new ArrayList<>(PlaySequence.shuffleOrder);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);

		final MovieList list = list("a", "b");
		// b now has 8 plays and a none; with play count weighted 100 against list order 50, b's
		// index 1 must come first.
		new PlayCountStore().updateCount("b", 8);
		final PlaySequence seq = new PlaySequence("TTTTTTTT");
		PlaySequence.songCount = 2;
		seq.biasPlayCount = 100;
		seq.biasListOrder = 50;
		seq.makeBiasShuffle(list.movies, list);
		assertEquals(Arrays.asList(1, 0), PlaySequence.shuffleOrder);
		seq.biasPlayCount = 50;
		seq.biasListOrder = 100;
		// With list order weighted 100 against play count 50 and biasBase 1, the head of the list,
		// a at index 0, comes first.
		seq.biasBase = 1;
		seq.makeBiasShuffle(list.movies, list);
		assertEquals(Arrays.asList(0, 1), PlaySequence.shuffleOrder);
	}

	@Test
	public void playFileFallsBackToDefaults() throws Exception {
		// Sequence 9, the biases 101 and -1 and base 2 are all rejected; the asserts show each
		// falls back to 0, 50, 50 and 0 while readPlayFile still returns 0.
		write(new File(dir, "play.atr"), "Sequence=\"9\"\nBiasPlayCount=\"101\"\nBiasListOrder=\"-1\"\nBiasBase=\"2\"\n");
		final PlaySequence seq = new PlaySequence("TTTTTTTT");
		assertEquals(0, seq.readPlayFile());
		assertEquals(Arrays.asList(0, 50, 50, 0), Arrays.asList(seq.sequence, seq.biasPlayCount, seq.biasListOrder, seq.biasBase));
		// Nothing is written for the pickup list _p/123 or list 12345678; they end up with
		// sequences 0 and 2 respectively.
		final PlaySequence pickup = new PlaySequence("_p/123");
		pickup.readPlayFile();
		assertEquals(0, pickup.sequence);
		final PlaySequence other = new PlaySequence("12345678");
		other.readPlayFile();
		assertEquals(2, other.sequence);
		write(new File(dir, "play.atr"), "Sequence=\"x\"\n");
		// A value that is not a number makes readPlayFile return 1 instead of falling back.
		assertEquals(1, new PlaySequence("TTTTTTTT").readPlayFile());
	}

	@Test
	public void sortOrdersByDateAndByPlayCountWithTiesInListOrder() throws Exception {
		final MovieList list = list("a", "b", "c");
		atr("a", "21/01/01 00:00", 2);
		atr("b", "21/03/01 00:00", 5);
		atr("c", "21/02/01 00:00", 2);
		// Mode 0 puts the latest postedAt first, mode 1 the earliest; mode 2 puts the highest
		// count first (b with 5) and mode 3 the lowest, with a and c tied at 2 keeping the order
		// the previous sort left them in.
		final String[] expected = { "[b, c, a]", "[a, c, b]", "[b, a, c]", "[a, c, b]" };
		for (int mode = 0; mode < 4; mode++) {
			new SortApplier(list.movies, "TTTTTTTT", "t", 0, list, null).sort(mode);
			assertEquals(expected[mode], names(list.movies).toString());
		}
		// The last sort, [a, c, b], has been written back to mlist.lst in that order.
		assertTrue(read(new File(dir, "mlist.lst")).endsWith("\"a.mp4\",\"a song\"\n\"c.mp4\",\"c song\"\n\"b.mp4\",\"b song\"\n"));
		atr("a", "21/02/01 00:00", 2); // a and c now share a date and keep their order
		new SortApplier(list.movies, "TTTTTTTT", "t", 0, list, null).sort(1);
		assertEquals("[a, c, b]", names(list.movies).toString());
	}

	@Test
	public void moveItemStepsUpAndDownAndLeavesMovesPastTheEndsUnchanged() throws Exception {
		// d.e has a dot inside its base name, so the asserts also check it keeps all of d.e.
		final MovieList list = list("a", "b", "c", "d.e");
		// A second argument of 1 moves the row up one and 2 moves it down: c at index 2 goes up,
		// then b, now at 2, goes down.
		assertEquals("[a, c, b, d.e]", names(list.moveItem(2, 1)).toString());
		assertEquals("[a, c, d.e, b]", names(list.moveItem(2, 2)).toString());
		final List<MovieInfo> before = list.movies;
		// Codes 0 and 3, moving the first row up or the last row down, and index 4 past the end
		// each return the same list object unchanged.
		assertSame(before, list.moveItem(0, 0));
		assertSame(before, list.moveItem(0, 1));
		assertSame(before, list.moveItem(3, 2));
		assertSame(before, list.moveItem(3, 3));
		assertSame(before, list.moveItem(4, 0));
		assertTrue(read(new File(dir, "mlist.lst")).endsWith("\"d.e.mp4\",\"d.e song\"\n\"b.mp4\",\"b song\"\n"));
		// a read that times out waiting for the list lock does not release the holder's permit
		MovieList.writeLock.acquire();
		// reload must give up while the test holds the permit; after the test releases it exactly
		// one permit must be available, where a reload that released on timeout would leave two.
		assertEquals(0, list.reload(new ArrayList<MovieInfo>()));
		MovieList.writeLock.release();
		assertEquals(1, MovieList.writeLock.availablePermits());
	}

	@Test
	public void attributesAreReadInBothFormatsAndKeyLinesCountOnlyAfterDateAndTags() throws Exception {
		final MovieList list = list("a", "b");
		// Eco comes before the date and tags lines here and, as the assert shows, leaves eco
		// false, while User and Org Type, after them, are read.
		write(new File(dir, "a.atr"), "Ver:1\nEco=\"true\"\npostedAt:'21/01/01 00:00'\ntags:['x','y']\nUser=\"u\"\nOrg Type=\".swf\"\n");
		final MovieAttr a = new MovieAttr("TTTTTTTT", list.movies.get(0));
		assertEquals(0, a.loadAttributes(list));
		// The user label is the name followed by さん, and the tags are joined with plain commas.
		assertEquals(Arrays.asList("21/01/01 00:00", "x,y", "uさん", ".swf"), Arrays.asList(a.postedAt, a.getTags(), a.getUserLabel(), a.orgType));
		assertFalse(a.eco);
		// In this format the description's markup is stripped (he<b>l</b>lo gives hello), the tag
		// list joins as "x ,y", and Eco after the tags is read as true.
		write(new File(dir, "b.atr"), "{\"flashvars\":{\n\"description\":\"he<b>l</b>lo\",\n\"postedAt\":\"2021/01/01\",\n\"tagList\":[\n"
				+ "{\"tag\":\"x\",\"lock\":1},\n{\"tag\":\"y\",\"lock\":0}\n}]\nEco=\"true\"\n");
		final MovieAttr b = new MovieAttr("TTTTTTTT", list.movies.get(1));
		b.loadAttributes(list);
		assertEquals(Arrays.asList("hello", "2021/01/01", "x ,y"), Arrays.asList(b.getDescription(), b.postedAt, b.getTags()));
		assertTrue(b.eco);
	}

	@Test
	public void playCountsAreReconciledToTheHigherOfAttributesAndTable() throws Exception {
		// The table read here holds 5 for sm9; loading sm9's attributes writes that count into
		// sm9.atr after IsNew, and the next assert checks it appears only once.
		new PlayCountStore().readWithRetry();
		final MovieList list = list("sm9", "x7");
		new MovieAttr("TTTTTTTT", list.movies.get(0)).loadAttributes(list);
		assertTrue(read(new File(dir, "sm9.atr")).endsWith("\nIsNew=\"false\"\nPlayCount=\"5\"\n"));
		assertEquals(1, read(new File(dir, "sm9.atr")).split("PlayCount").length - 1);
		// x7's attributes say 7, which is higher than the table's count, so the table gains an x7
		// record with 7 and getCount returns 7.
		atr("x7", "21/01/01 00:00", 7);
		new MovieAttr("TTTTTTTT", list.movies.get(1)).loadAttributes(list);
		assertTrue(read(new File(home, "playcount.txt")).endsWith("\r\nx7,7,7,0,89e3766d\r\n"));
		assertEquals(7, PlayCountStore.getCount("x7"));
	}

	@Test
	public void playCountRecordsWithABadHashAreSkippedAndLaterOnesWinAndAreCompacted() throws Exception {
		// The sm9 record with 6 carries the same hash string as the one with 5 and is skipped, so
		// sm9 stays at 5; sm11's later record wins with 4, giving a total of 9 = 5 + 4, and the
		// file is rewritten as the header plus one record each.
		write(new File(home, "playcount.txt"), "Ver=1.00  Total=0\r\nsm9,5,5,0,c14b12a7\r\nsm9,6,6,0,c14b12a7\r\n"
				+ "sm11,3,3,1,e5f723aa\r\nsm11,4,4,0,d6f1e024\r\n");
		new PlayCountStore().readWithRetry();
		assertEquals(5, PlayCountStore.getCount("sm9"));
		assertEquals(4, PlayCountStore.getCount("sm11"));
		assertEquals(9, PlayCountStore.getTotal());
		final List<String> lines = Arrays.asList(read(new File(home, "playcount.txt")).split("\r\n"));
		assertEquals(3, lines.size());
		assertTrue(lines.containsAll(Arrays.asList("sm9,5,5,0,c14b12a7", "sm11,4,4,0,d6f1e024")));
	}

	@Test
	public void aPlayCountFileWhoseReadStopsPartWayIsNotCompactedOverItsUnreadRecords() throws Exception {
		// The count 99999999999 does not fit an int, so reading stops part way; the file must come
		// back byte for byte, with the duplicate sm9 line and the unread sm11 line still in it.
		final String text = "Ver=1.00  Total=0\r\nsm9,5,5,0,c14b12a7\r\nsm9,5,5,0,c14b12a7\r\nsm9,99999999999,5,0,0\r\nsm11,3,3,1,e5f723aa\r\n";
		write(new File(home, "playcount.txt"), text);
		new PlayCountStore().readWithRetry();
		assertEquals(text, read(new File(home, "playcount.txt")));
	}
}

/*
 * Keeps one play list, its directory and a current index in static fields, so every caller shares
 * a single playback state. open must run first: it loads the list through a MovieList reader,
 * resolves the start index and creates the PlaySequence that holds the play mode. seekAndGetPath
 * then moves the index according to that mode and returns the movie path. The attribute helpers
 * read or update the current item's attribute files through the same reader.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

// Holds the opened movie list and the current playback position within it
public final class PlayController {
	/**
	 * Supplies the play mode and the shared list, shuffle and play positions that seekAndGetPath
	 * reads and updates.
	 */
	private static PlaySequence sequence;

	// index of the current item in playList
	private static int index;
	// index before the last seek
	private static int lastIndex;
	private static MovieInfo currentItem;
	private static String dirPath;
	// title read together with the list
	private static String listTitle;
	private static List<MovieInfo> playList = new ArrayList<MovieInfo>();
	/**
	 * Reused by the attribute methods, so they all resolve files in the directory loaded by open.
	 */
	private static MovieList listReader;
	static final String[] NO_DATA_PLACEHOLDER = new String[] { "<<no data>>" };

	public static void open(String srcDir, int position, String fileName) {
		dirPath = srcDir;
		index = position;
		lastIndex = position;
		listReader = new MovieList();

		listTitle = null;
		// A nonzero result is only logged; playback continues with whatever entries playList
		// holds.
		int ret = listReader.loadList(dirPath, null, playList);

		listTitle = listReader.title;

		if (ret != 0) {
			AppLog.log("PlayMovie", "error read MList" + Integer.toString(ret));
		}

		// no position given: look the item up by its file name
		if (index < 0 && fileName != null) {
			index = listReader.indexOfNumber(fileName);
		}
		if (index < 0) {
			index = 0;
		}

		sequence = new PlaySequence(dirPath);

		// With an empty list, currentItem keeps its value from any earlier open.
		if (!isIndexInvalid()) {
			currentItem = playList.get(index);
		}

	}

	public static boolean isIndexInvalid() {
		return index < 0 || index >= playList.size();
	}

	public static boolean isCurrentFileInvalid() {
		if (isIndexInvalid()) {
			return true;
		}
		String fileName = playList.get(index).getFileName();
		AppLog.log("PlayItem", "filename=" + fileName);
		// An empty name or the placeholder entry means the item has no playable file.
		return fileName.length() <= 0 || fileName.equals(NO_DATA_PLACEHOLDER[0]);
	}

	public static String getCurrentPath() {
		String fileName = playList.get(index).getFileName();
		return StorageHelper.getHomeDirSlash() + dirPath + "/" + fileName;
	}

	// Loads the attributes of the current item and rewrites its IsNew flag to false
	public static MovieAttr clearIsNewFlag() {
		MovieAttr act = null;
		if (currentItem != null) {
			act = new MovieAttr(dirPath, currentItem);
			act.loadAttributes(listReader);
			AppLog.log("MovieAttr", "clearIsNew");
			if (act.isNew) {
				act.isNew = false;
				BufferedReader in = null;
				FileWriter out = null;
				try {
					String srcFileName = listReader.getDirectory() + act.file.baseName + ".atr";
					FileReader srcFile = new FileReader(srcFileName);
					in = new BufferedReader(srcFile);
					// temporary file that replaces the attribute file
					String destFileName = listReader.getDirectory() + act.file.baseName + ".tmp";
					File dest = new File(destFileName);
					if (dest.exists()) {
						dest.delete();
					}
					out = new FileWriter(destFileName);
					String line;
					while ((line = in.readLine()) != null) {
						if (line.indexOf("IsNew=\"") >= 0) {
							line = "IsNew=\"false\"";
						}
						out.write(line + "\n");
					}
					in.close();
					out.close();
					File oldf = new File(srcFileName);
					oldf.delete();
					File movefile = new File(destFileName);
					movefile.renameTo(oldf);
				} catch (Exception e) {
					AppLog.log("MovieAttr", "clearIsNew io exception");
				} finally {
					// Closing again after the closes above does nothing.
					StorageHelper.closeQuietly(in, out);
				}
			}
		}
		return act;
	}

	public static void sendToRemote(PlayRemoteControl pc, long duration, int position) {
		MovieAttr act = new MovieAttr(dirPath, currentItem);
		act.loadAttributes(listReader);
		String thumbnailPath = StorageHelper.getHomeDirSlash() + dirPath + "/" + currentItem.baseName + ".jpeg";
		// index + 1 gives the remote the item's 1-based number within the list.
		pc.setMeta(act.getUserLabel(), listTitle, StorageHelper.unescapeHtml(act.title), thumbnailPath, index + 1, duration, position, 2);
	}

	public static void saveMovieAttr() {
		MovieAttr act = new MovieAttr(dirPath, currentItem);
		// Adds one to the play count of the current item.
		act.updatePlayCount(listReader, 1);
	}

	public static int getIndex() {
		// An invalid index reports 0, so callers always get a usable list position.
		if (isIndexInvalid()) {
			return 0;
		}
		return index;
	}

	public static int getLastIndex() {
		return lastIndex;
	}

	public static MovieInfo getCurrentItem() {
		return currentItem;
	}

	// direction: 99 keeps the position, 0 starts playing, 1 / -1 step to the next / previous item
	public static String seekAndGetPath(int direction) {
		if (sequence == null) {
			AppLog.log("PlayItem", "no song sequence");
			return null;
		}

		// 99 skips all movement and only re-validates the current index below.
		if (direction != 99) {
			lastIndex = index;
			if (direction == 0) {
				List<MovieInfo> currentList = playList;
				int count = currentList.size();
				// Loads the play mode from its file on first use, before the mode is read by the
				// switch.
				if (!sequence.loaded) {
					sequence.readPlayFile();
				}
				AppLog.log("SongSequence", "start " + PlaySequence.listPosition + " " + count + " "
						+ sequence.sequence);
				int pos;
				// An out-of-range index falls back to the first item.
				if (index < 0 || index >= count) {
					AppLog.log("SongSequence", "start parameter error:" + PlaySequence.listPosition + " " + count);
					pos = 0;
				} else {
					pos = index;
				}
				PlaySequence.listPosition = pos;
				PlaySequence.startPosition = pos;
				PlaySequence.songCount = count;
				if (!sequence.loaded) {
					sequence.readPlayFile();
				}
				// Modes 1 and 6 swap the start item to slot 0. Example: order [3,0,2,1] with pos 2
				// finds it at slot 2, stores 3 there, then puts 2 first, giving [2,0,3,1].
				switch (sequence.sequence) {
					case 1:
					case 6: {
						PlaySequence.shuffle();
						// swap the starting item to the front of the shuffled order
						for (int i = 1; i < PlaySequence.songCount; i++) {
							if (PlaySequence.shuffleOrder.get(i).intValue() == pos) {
								PlaySequence.shuffleOrder.set(i, PlaySequence.shuffleOrder.get(0));
								break;
							}
						}
						PlaySequence.shuffleOrder.set(0, pos);
						PlaySequence.shufflePosition = 0;
						break;
					}
					case 5:
					case 7: {
						sequence.makeBiasShuffle(currentList, listReader);
						// move the starting item to the front, shifting the preceding ones back
						for (int j = 1; j < PlaySequence.songCount; j++) {
							if (PlaySequence.shuffleOrder.get(j).intValue() == pos) {
								for (int k = j; k > 0; k--) {
									PlaySequence.shuffleOrder.set(k, PlaySequence.shuffleOrder.get(k - 1));
								}
								break;
							}
						}
						PlaySequence.shuffleOrder.set(0, pos);
						PlaySequence.shufflePosition = 0;
						break;
					}
					default:
						break;
				}
				PlaySequence.playingPosition = index;
			} else {
				// Any other value is treated as a step forward.
				if (direction != 1 && direction != -1) {
					AppLog.log("SongSequence", "NextPrev parameter error:" + direction);
					direction = 1;
				}
				int nextPos = -1;
				switch (sequence.sequence) {
					// Mode 0 plays the list once in order; stepping past either end yields -1,
					// which ends playback.
					case 0:
						PlaySequence.listPosition += direction;
						if (PlaySequence.listPosition < 0) {
							PlaySequence.listPosition = -1;
						}
						if (PlaySequence.listPosition >= PlaySequence.songCount) {
							PlaySequence.listPosition = -1;
						}
						nextPos = PlaySequence.listPosition;
						break;
					// Modes 1 and 5 walk the shuffled order once and stop at either end.
					case 1:
					case 5:
						PlaySequence.shufflePosition += direction;
						if (PlaySequence.shufflePosition < 0) {
							nextPos = -1;
						} else if (PlaySequence.shufflePosition >= PlaySequence.songCount) {
							nextPos = -1;
						} else {
							nextPos = PlaySequence.shuffleOrder.get(PlaySequence.shufflePosition);
						}
						break;
					// Mode 2 wraps around. Example: with 5 items, position 4 plus 1 becomes 5 and
					// wraps to 0.
					case 2:
						PlaySequence.listPosition += direction;
						if (PlaySequence.listPosition < 0) {
							PlaySequence.listPosition = PlaySequence.songCount - 1;
						}
						if (PlaySequence.listPosition >= PlaySequence.songCount) {
							PlaySequence.listPosition = 0;
						}
						nextPos = PlaySequence.listPosition;
						break;
					// Mode 3 repeats the same item.
					case 3:
						nextPos = PlaySequence.listPosition;
						break;
					// Mode 4 stops after the current item.
					case 4:
						nextPos = -1;
						break;
					// Modes 6 and 7 walk the shuffled order and wrap at both ends, so they never
					// end.
					case 6:
					case 7:
						PlaySequence.shufflePosition += direction;
						if (PlaySequence.shufflePosition < 0) {
							PlaySequence.shufflePosition = PlaySequence.songCount - 1;
						} else if (PlaySequence.shufflePosition >= PlaySequence.songCount) {
							PlaySequence.shufflePosition = 0;
						}
						nextPos = PlaySequence.shuffleOrder.get(PlaySequence.shufflePosition);
						break;
					default:
						nextPos = -1;
						break;
				}
				// playingPosition keeps the last real item when playback ends.
				if (nextPos != -1)
					PlaySequence.playingPosition = nextPos;
				// A -1 index makes the range check below return null, the end-of-playback signal.
				index = nextPos;
			}
		}
		if (index < 0 || index >= playList.size()) {
			AppLog.log("PlayItem", "iPos error");
			return null;
		}
		if (playList == null) {
			AppLog.log("PlayItem", "inMList null");
			return null;
		}
		String fileName = playList.get(index).getFileName();
		// Returns "error" for names shorter than 5 characters or the placeholder, and "nomp4" for
		// any name without ".mp4" in it, so callers can tell these cases apart from null.
		if (fileName.length() < 5 || fileName.equals(NO_DATA_PLACEHOLDER[0])) {
			AppLog.log("PlayItem", "fileName error");
			return "error";
		}
		if (!fileName.matches(".*\\.mp4.*")) {
			AppLog.log("PlayItem", "not mp4");
			return "nomp4";
		}
		// currentItem changes only when a playable path is returned.
		currentItem = playList.get(index);
		return StorageHelper.getHomeDirSlash() + dirPath + "/" + fileName;
	}

	public static boolean isFlvOrNew() {
		MovieAttr song = new MovieAttr(dirPath, playList.get(index));
		song.loadAttributes(listReader);
		// True when the item's original type is .flv or its eco flag is set.
		return song.orgType.equals(".flv") || song.eco;
	}

	public static void reloadList() {
		// The list returned by moveItem for the current index replaces playList.
		playList = listReader.moveItem(index, 5);
	}

	public static String getDirPath() {
		return dirPath;
	}
}

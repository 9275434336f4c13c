/*
 * Option 4 opens a separate sort screen. Every other option wraps each song with its original
 * position and loaded attributes, sorts the wrappers, rebuilds the caller's song list from them
 * and saves it. Modes 0 and 1 order by posting date, newest or oldest first; modes 2 and 3 order
 * by play count, most or fewest first.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reorders the given song list in place by one of four criteria, then saves it through the
 * movieList.
 */
final class SortApplier {

    List<MovieInfo> songs;
    String listNumber;
    String listName;
    int listColor;
    MovieList movieList;
    Activity activity;

    SortApplier(List<MovieInfo> songs, String listNumber, String listName, int listColor, MovieList movieList, Activity activity) {
        this.songs = songs;
        this.listNumber = listNumber;
        this.listName = listName;
        this.listColor = listColor;
        this.movieList = movieList;
        this.activity = activity;
    }

    /**
     * index is the song's position before sorting, used to break ties in the play-count modes.
     */
    final class SortEntry extends MovieAttr {
        int index = 0;
        SortEntry(String listNumber, MovieInfo item, int index) {
            super(listNumber, item);
            this.index = index;
        }
    }

    List<SortEntry> sortedEntries = null;

    private void openSortScreen() {
        Intent intent = new Intent(activity, SongSortList.class);
        intent.putExtra("ListNumber", listNumber);
        intent.putExtra("ListName", listName);
        intent.putExtra("ListColor", listColor);
        // Request code 2 tags the result this activity gets back when the sort screen closes.
        activity.startActivityForResult(intent,2);
    }

    final void sort(int pos) {
        if (pos == 4) {
            openSortScreen();
            return;
        }

        // During a download the list is reloaded through movieList before its entries are read.
        if (DownProc.isDownloading()) {
            movieList.reload(songs);
        }

        sortedEntries = new ArrayList<SortEntry>();
        for(int i=0; i<songs.size(); i++) {
            SortEntry entry = new SortEntry(listNumber, songs.get(i), i);
            entry.loadAttributes(movieList);
            sortedEntries.add(entry);
        }
        Collections.sort(sortedEntries, new SortComparator(pos));
        // songs is cleared only after Collections.sort returns, so if parseInt throws on a
        // non-numeric playCount the list keeps its order and nothing is saved.
        songs.clear();
        for(int i=0;i < sortedEntries.size();i++) {
            songs.add(sortedEntries.get(i).file);
        }

        movieList.saveList();
    }

    final class SortComparator implements Comparator {
        private int mode = 0;

        public SortComparator(int mode) {
            this.mode = mode;
        }
        @Override
        public final int compare(Object o1, Object o2) {
            SortEntry e1 = (SortEntry) o1;
            SortEntry e2 = (SortEntry) o2;

            // Any other mode compares all entries as equal; Collections.sort is stable, so the
            // order stays the same and is still saved.
            switch (mode) {
                // Equal dates give 0, so those songs keep their list order.
                case 0: // 新しい順
                    if (e1.postedAt.compareTo(e2.postedAt) > 0) {
                        return -1;
                    }
                    return e1.postedAt.equals(e2.postedAt) ? 0 : 1;
                case 1: // 古い順
                    if (e1.postedAt.compareTo(e2.postedAt) > 0) {
                        return 1;
                    }
                    return e1.postedAt.equals(e2.postedAt) ? 0 : -1;
                case 2: // アクセス回数の多い順
                    // Higher counts come first, and equal counts keep their original order by
                    // index: two songs with 5 plays at positions 3 and 7 stay 3 then 7.
                    if (Integer.parseInt(e1.playCount) < Integer.parseInt(e2.playCount)) { return 1;}
                    if (Integer.parseInt(e1.playCount) > Integer.parseInt(e2.playCount)) { return -1;}
                    if (e1.index > e2.index) { return 1;}
                    return -1;
                case 3: // アクセス回数の少ない順
                    // Lower counts come first, with the same index tie-break.
                    if (Integer.parseInt(e1.playCount) < Integer.parseInt(e2.playCount)) { return -1;}
                    if (Integer.parseInt(e1.playCount) > Integer.parseInt(e2.playCount)) { return 1;}
                    if (e1.index > e2.index) return 1;
                    return -1;
                default:
                    return 0;
            }
        }
    }
}

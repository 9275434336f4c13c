/*
 * Stores pickup list items in a quoted, comma-separated file under the pickup folder, with a
 * static in-memory cache that every method shares. The constructor creates the folder and sets
 * listPath; until it has run, listPath is empty, so loadList fails with 1 and saveList fails.
 * loadList copies from the cache when present, or else parses the file and fills the cache.
 * mergeLists combines fresh and cached items, deletes the folders of items it drops, replaces the
 * cache and saves it. filterExisting returns the cached items whose path still exists under home.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MyListFile {

    private static String listPath = "";
    static List<MyListItem> cachedList;

    MyListFile() {
        new File(DailyPickup.getPickupDir()).mkdir();
        listPath = DailyPickup.getPickupDir() + "/dplist.lst";
    }

    /**
     * Always clears the caller's list first. Returns 0 when the list comes from the cache or when
     * at least one line parses, 2 for an empty file, 99 when only the header or no matching lines
     * exist, and 1 on any exception.
     */
    public static int loadList(List<MyListItem> mylist) {
        if (cachedList != null) {
            AppLog.log("ReadMyList", "old list" + cachedList.size());
            mylist.clear();
            for (int i = 0; i < cachedList.size(); ++i) {
                mylist.add(cachedList.get(i));
            }
            return 0;
        }
        int result = 1;
        FileReader fr = null;
        try {
            mylist.clear();
            fr = new FileReader(listPath);
            BufferedReader br = new BufferedReader(fr);

            // The first line is the version header written by saveList; it is logged and not
            // parsed.
            String s = br.readLine();
            if (s != null) {
                AppLog.log("ReadMyList", ":" + s);
            } else {
                br.close();
                return 2;
            }

            // Five quoted fields; the first four need at least one character and the last may be
            // empty.
            Pattern pt = Pattern.compile("\"(.+?)\",\"(.+?)\",\"(.+?)\",\"(.+?)\",\"(.*?)\"");
            int readCode = 99;
            while ((s = br.readLine()) != null) {
                if (s.length() > 2) {
                    Matcher m = pt.matcher(s);
                    String atr;
                    String path;
                    String tags;
                    String id;
                    String yt;
                    // Group 1 is checked as a path under home, group 3 is parsed as int and group
                    // 4 as long. A parse failure throws, which clears the list and returns 1.
                    if (m.find() && m.groupCount() == 5) {
                        path = m.group(1);
                        id = m.group(2);
                        atr = m.group(3);
                        tags = m.group(4);
                        yt = m.group(5);
                        String home = StorageHelper.getHomeDirSlash();
                        boolean existFlag = new File(home + path).exists();
                        int iAtr = Integer.parseInt(atr);
                        mylist.add(new MyListItem(id, path, existFlag, iAtr, Long.parseLong(tags), yt));
                        readCode = 0;
                    }
                }
            }
            br.close();
            fr.close();
            // The cache is set even when nothing parsed, so the next call returns 0 with an empty
            // list.
            cachedList = new ArrayList<MyListItem>(mylist);
            return readCode;
        } catch (Exception e) {
            StorageHelper.closeQuietly(fr);
            mylist.clear();
        }

        return result;
    }


    /**
     * Writes the cache, not a list passed in. Returns 99 on success and 1 when there is no cache
     * or the write fails. The directory it creates is the home directory, not the pickup folder.
     */
    static int saveList() {

        if (cachedList == null) {
            return 1;
        }
        int retCode = 1;
        try {
            AppLog.log("writeMyList", "makedir");
            new File(StorageHelper.getHomeDir()).mkdir();

            AppLog.log("writeMyList", "write");
            FileWriter list = new FileWriter(listPath);
            list.write("miku2go Ver" + StorageHelper.getAppVersion() + "\n");

            for (int i = 0; i < cachedList.size(); ++i) {
                MyListItem buf = cachedList.get(i);
                list.write("\"" + buf.id + "\",\"" + buf.name + "\",\"" + Integer.toString(buf.color) + "\",\"" + Long.toString(buf.folderKey) + "\",\"" + buf.description + "\"\n");
            }
            list.close();
            retCode = 99;

        } catch (Exception ignored) {
        }
        return retCode;
    }

    static void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) return;
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        }
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete cannot remove a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }


    // フォルダのファイルが削除されているかチェック
    static List<MyListItem> filterExisting() {
        // ファイルの存在チェック
        List<MyListItem> fileist = new ArrayList<MyListItem>();
        if (cachedList != null) {

            for (int i = 0; i < cachedList.size(); ++i) {
                String home = StorageHelper.getHomeDirSlash();

                boolean existFlag = new File(home + cachedList.get(i).id).exists();
                if (existFlag) {
                    fileist.add(cachedList.get(i));
                }
            }
        }
        return fileist;
    }


    /**
     * Builds a list of at most the configured pickup count plus one, as many days as the fetcher
     * gives: every new item first, then old cached items not already present by path while slots
     * remain. Old items that do not fit are deleted
     * from disk. On error the caller's list is returned unchanged and the cache is left as it was.
     */
    public static List<MyListItem> mergeLists(List<MyListItem> ml, List<MyListItem> otherList) {

        AppLog.log("MargeMyList", "start");
        List<MyListItem> mlist;
        try {
            // The count can go negative when there are more new items than slots; all new items
            // are kept anyway.
            int freeSlots = DownAtrConfig.getNumDailyPickup();

            mlist = new ArrayList<MyListItem>();

            // 空きのあるうちは新着をすべて格納
            for (int i = 0; i < otherList.size(); ++i) {
                mlist.add(otherList.get(i));
                freeSlots--;

            }

            // 残った枠を過去のファイルに割り当て
            if (cachedList != null) {

                for (int oldIdx = 0; oldIdx < cachedList.size(); ++oldIdx) {

                    boolean dupFlag = false;
                    MyListItem oldItem = cachedList.get(oldIdx);

                    // 重複の物はスキップ
                    for (int gi = 0; gi < mlist.size(); ++gi) {
                        // Duplicates are matched by id, so an old item whose id already appears
                        // among the new items is neither kept twice nor deleted.
                        if (mlist.get(gi).id.equals(oldItem.id)) {
                            dupFlag = true;
                            break;
                        }
                    }

                    if (dupFlag) {
                        continue;
                    }
                    // Testing for >= 0 rather than > 0 keeps the count plus one, as fetchPickupList
                    // does. For example, with 3 slots and 1 new item, 3 old items are kept.
                    if (freeSlots >= 0) {
                        // 制限数の範囲内なら残す
                        mlist.add(oldItem);
                        freeSlots--;
                    } else {        // すべての枠が満杯
                        String home = StorageHelper.getHomeDirSlash();
                        File f = new File(home + oldItem.id);
                        if (f.exists()) {
                            deleteRecursive(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.log("MargeMyList", "exceptions" + e);
            return ml;
        }

        try {
            // The cache must be replaced before saveList, because saveList writes the cache. The
            // save result is ignored, so the merged list is returned even if writing fails.
            cachedList = new ArrayList<MyListItem>(mlist);

            AppLog.log("MargeMyList", "write");
            MyListFile.saveList();

        } catch (Exception e) {
            AppLog.log("MargeMyList", "exceptions" + e);
        }

        return mlist;
    }


}

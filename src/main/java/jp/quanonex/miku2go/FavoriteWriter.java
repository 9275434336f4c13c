/*
 * Collects view counts for the movies of each my-list into an in-memory entry list and writes that
 * list as a text file. loadFavorites reads the list of my-lists and calls processEntries for each
 * item with a non-empty id. processEntries adds a "#<id>" group entry with count 0, then one entry
 * per movie, and adds each count to total. writeFile has to run after loading, because its "All="
 * header prints total, which stays 0 until processEntries has run; entries and total keep growing
 * if loading is repeated.
 */
package jp.quanonex.miku2go;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

// 各マイリストの動画の視聴数を集計してお気に入りファイルに書き出すクラス

public final class FavoriteWriter
{
	final class FavoriteEntry
	{
		String name;
		int count;
		
		FavoriteEntry(String n,int c)
		{
			name = n;
			count = c;
		}
	};

	List<FavoriteEntry> entries = new ArrayList<FavoriteEntry>();
	private int total=0;

	final void loadFavorites()
	{
		int rc;
		List<MyListItem> waitList = new ArrayList<MyListItem>();
		new MyListFile();
		rc = MyListFile.loadList(waitList);
		if(rc != 0)
		{
			AppLog.log("PickFavorite","DPList Read Error for main list"+" code="+String.valueOf(rc));
			return;
		}
		List<MyListItem> existingList = new ArrayList<MyListItem>();
		existingList=MyListFile.filterExisting();

		for(MyListItem item : existingList)
		{
			if (item.id != null && !item.id.equals(""))
			{
				processEntries(item);
			}
		};
	}

	// お気に入りファイルを書き込み
	final void writeFile(List<FavoriteEntry> entries, String fileAbspath)
		{
			String ss;
			FileWriter ra = null;

			try{
				ra = new FileWriter(fileAbspath);
				ss = "All="+total+" Ver="+StorageHelper.getAppVersion()+"\r\n";
				ra.write(ss);
				for(FavoriteEntry en: entries)
				{
					// Each line is the entry name in double quotes, a colon and the count; for
					// example, the group entry for id abc becomes "#abc" in quotes followed by :0.
					ss = "\""+en.name+"\":"+String.valueOf(en.count)+"\r\n";
					ra.write(ss);
				};
				ss = "*sentinel*\r\n";
				ra.write(ss);
				ra.close();
				
			}catch(Exception e2)
			{
				ss = "WriteOne Error e="+String.valueOf(e2);
				AppLog.log("PickFavorite", ss);
			}finally
			{
				StorageHelper.closeQuietly(ra);
			}
		}

	final void processEntries(MyListItem item)
	{
		List<MovieInfo> wholeList = new ArrayList<MovieInfo>();
		MovieList readMl = new MovieList();
		int rc = readMl.loadList(item.id, item.name, wholeList);
		if(rc != 0)
		{
			AppLog.log("PickFavorite","Read mylist error code="+String.valueOf(rc));
			return;
		}		
		String groupId="#"+item.id;
		addEntry(entries, groupId, 0);
		PlayCountStore spStore = new PlayCountStore();

		for(MovieInfo it : wholeList)
		{
			if(it== null)
			{
				AppLog.log("PickFavorite","no movie");
				continue;
			}
			int ia = PlayCountStore.maxCount(it.baseName, -1);
			// 保存済みの値がなければ動画属性から取得
			int view = (ia < 0) ? new MovieAttr(item.id, it).getTableCount() : ia;
			total += view;
			String name = it.baseName ;
			addEntry(entries, name, view);
			// Only positive counts are written back, so a zero read from the attributes leaves the
			// store unchanged.
			if(view > 0)
			{
				spStore.updateCount(name, view);
			}
		}
	}
	
	private void addEntry(List<FavoriteEntry> entries2, String name, int view)
	{
		entries2.add(new FavoriteEntry(name, view));
	}
}

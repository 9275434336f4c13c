/*
 * Keeps the user's my-lists in a static cache backed by mylist.lst under the app home directory,
 * where each item's downloads sit in a directory named by its id. readList fills the cache from
 * the file on first use and serves it from then on. mergeLists, addOpenItem and deleteItem replace
 * the cache and then save it with writeList. Numeric color values mark item states and decide
 * which items survive a merge. DeleteListTask performs a removal in the background and hands the
 * remaining downloaded items to a ListCallback.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ---------
// マイリストデータ（インメモリ）

public final class MyListStore
{
	public interface ListCallback
	{
		public void onListReady(List<MyListItem> ml);
	}

	/**
	 * The constructor shows a progress dialog right away, so the task must be built where a dialog
	 * can be shown. It is executed with a DeleteRequest array, and the background step stores the
	 * listener and result in fields that onPostExecute reads later.
	 */
	public static final class DeleteListTask extends AsyncTask
	{
		ProgressDialog progress;
		ListCallback mlistener;
	    Activity mparent;
	    private boolean running;
	    List<MyListItem> result;

		@Override
		protected final Object doInBackground(Object[] iteminfo)
		{
			// Only the first request is used: its id selects the cached item and its listener is
			// kept for onPostExecute.
			DeleteRequest [] req = (DeleteRequest [])iteminfo;
			DeleteResult ss = new DeleteResult();

		    String id = req[0].id;
			mlistener = req[0].listener;

		    int i;

			// This is a linear search by id; if no item matches, result stays null and the
			// listener receives that null.
			for(i=0; i<cachedList.size(); i++)
			{
				if(cachedList.get(i).id.equals(id)) break;
			}
			if(i >= cachedList.size())
			{
				result = null;
				return ss; // not found item
			}

			MyListItem it = cachedList.get(i);
			File delDir = new File(StorageHelper.getHomeDirSlash() + it.id);
			// The directory is removed even for fixed items, which keep their list entry with
			// inLocal cleared.
			if(delDir.exists()) deleteRecursive(delDir);
			cachedList.get(i).inLocal = false;

			// 固定アイテムでなければマイリストからも外す
			if(!cachedList.get(i).isFixed())
			{
				// The cache is rebuilt from a snapshot without index i and then saved, so the
				// removal also reaches mylist.lst.
				List <MyListItem> orgList = new ArrayList<MyListItem>(cachedList);
				cachedList.clear();
				for(int j=0; j<orgList.size(); j++)
				{
					if(j != i) cachedList.add(orgList.get(j));
				}
				writeList();
			}
			result = existingItems();

			return ss;
		}

	    public DeleteListTask(Activity parent) 
	    {
	        mparent = parent;
	        progress = new ProgressDialog(mparent);
	        progress.setTitle("deleting...");
	        progress.setIndeterminate(true);
	        progress.show();
			running = true;
	    }

	    @Override
	    protected final void onPostExecute(Object params) 
	    {
	    	if(progress != null && progress.isShowing()) progress.dismiss();
	        progress = null;
	    	Toast msg = Toast.makeText(mparent, "deleted", Toast.LENGTH_LONG);
	    	msg.show();
	    	this.running = false;
	    	
	    	// 完了後処理
	    	mlistener.onListReady(result);
	    }
	};
	
	static final class DeleteResult
	{
	};

	/**
	 * This is a non-static inner class, so it is created through a MyListStore instance, which it
	 * keeps as owner.
	 */
	final class DeleteRequest
	{
		MyListStore     owner;
		String			id;
		ListCallback	listener;
		
		DeleteRequest(ListCallback mlistener, String itemid)
		{
			this.id = itemid;
			this.owner = MyListStore.this;
			this.listener = mlistener;
	    	AppLog.log("AsyncDeleteList", String.valueOf(itemid));
		}
	};

	/**
	 * The cache is shared by all methods and the task. It stays null until readList reads a
	 * non-empty file or another method replaces it, and from then on readList serves it instead of
	 * the file.
	 */
	static List<MyListItem> cachedList;
	static String LOG_TAG = "MyListIO";

	MyListStore()
	{	
	}

    // 親ディレクトリから順に再帰的に作成する
	private static void makeDirs(String homePath)
	{
		// Parents are created first by recursing on the part before the last slash. For example,
		// "/a/b" first handles "/a", where lastIndexOf returns 0 and the recursion stops.
		int nth = homePath.lastIndexOf('/');
		if (nth > 0)
		{
			makeDirs(homePath.substring(0,nth));
		}
		File dir = new File(homePath);
		if(dir.exists())return;
		boolean rc = dir.mkdir();
		if(rc)
		{
			AppLog.log("makeDirRec", " OK  "+homePath);
		}else{
			AppLog.log("makeDirRec", " failed to mkdir!!!  "+homePath);
		}
	}
	
	// サービス開始前に、homeディレクトリが準備できてるか確認
	static boolean sdCardReady()
	{
		// アプリ用ディレクトリが準備できてるか
		String dd = StorageHelper.getHomeDir();
		File sd = new File(dd);
		boolean rc = sd.exists();
		// Polls up to ten more times, 20 ms apart, which waits about 200 ms in total.
		for(int i=0; !rc && (i<10); i++)
		{
			AppLog.log("TestDir", "no Sd card "+dd);
			try{
				Thread.sleep(20);
			}catch(InterruptedException e){e.printStackTrace();}
			rc = sd.exists();
		}
		return rc;
	}

	// サービス開始前に、リストファイルが準備できてるか確認
	static boolean listFileReady()
	{
		boolean rc=false;
		AppLog.log("TestListFile","test list file start");
		String listFilePath = StorageHelper.getHomeDirSlash() + "mylist.lst";
		File test = new File(listFilePath);
		String checkFilePath = StorageHelper.getHomeDirSlash() + "mylcheck.lst";
		File check = new File(checkFilePath);
		// Either file counts as ready, and the loop waits up to about one second in 100 ms steps.
		rc = test.exists() | check.exists();
		for(int i=0; !rc && (i<10); i++)
		{
			AppLog.log("TestListFile", "no Sd card for list file :"+listFilePath);
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){e.printStackTrace();}
			rc = test.exists() | check.exists();
		}
		return rc;
	}

	static boolean prepareDirs()
	{
		String prepareDir = StorageHelper.getHomeDir();
		makeDirs(prepareDir);
		return sdCardReady();
	}
	
	// マイリスト読み込み
	// キャッシュがある場合はその内容を返し、ファイルは読みにいかない
	public static int readList(List<MyListItem> list)
	{
		// Returns 0 when served from the cache or when at least one line parses, and 2 for a file
		// with no lines. Returns 99 when no line after the header matches, and 1 on any exception,
		// including a non-numeric color or folder key; in that case list is left empty.
		int rc = 1;
		String listPath = "";

		do{
			if(cachedList != null)
			{
				AppLog.log("ReadMyList", "old list" + cachedList.size());
				// The caller's list is refilled with the cached item objects themselves, so
				// changes to those items are shared with the cache.
				list.clear();
				for(int i=0; i<cachedList.size(); i++)
				{
					list.add(cachedList.get(i));
				}
				rc = 0;
				break;
			}

		try{
			if(list== null)
			{
				list = new ArrayList<MyListItem>();
			}
			list.clear();

			listPath = StorageHelper.getHomeDirSlash() + "mylist.lst";

			FileReader fr = new FileReader(listPath);
			BufferedReader br = new BufferedReader(fr);

		  rc = 0;
			// The first line is a header, like the one writeList writes, and is never parsed as an
			// item.
			String s = br.readLine();
			if(s!=null)
			{
				AppLog.log("ReadMyList", "first line:"+s+" file:"+listPath);
			}else{
				AppLog.log("ReadMyList", "empty file:"+listPath);
				br.close();
				rc = 2;
				break;
			}
		  
		  // rc stays 99 unless some line matches, yet such a file still becomes an empty cache.
		  rc = 99;
			Pattern pt = Pattern.compile("\"(.+?)\",\"(.+?)\"");
			// The five-field pattern is tried first because the two-field pattern would also match
			// the start of a five-field line. Only its last field, the description, may be empty.
			Pattern newpt = Pattern.compile("\"(.+?)\",\"(.+?)\",\"(.+?)\",\"(.+?)\",\"(.*?)\"");
			while((s=br.readLine())!=null) // 1行ループ
			{
				if(s.length()>2)
				{
					Matcher match = newpt.matcher(s);
					if(match.find() && match.groupCount()==5)
					{
						String id = match.group(1);
						String name = match.group(2);
						// とりあえずマイリスト -> あとで見る に変更

						if(name.equals("とりあえずマイリスト")) name = "あとで見る";
						String colorCd = match.group(3);
						String folderKey = match.group(4);
						String description = match.group(5);
						
						File itemDir = new File(StorageHelper.getHomeDirSlash() + id);
						// inLocal comes from whether a directory named by the id exists, not from
						// the file.
						boolean inloc = itemDir.exists();
						int color = Integer.parseInt(colorCd);
						long fkey = Long.parseLong(folderKey);
					    MyListItem item = new MyListItem(name, id, inloc, color, fkey, description);
					    
						list.add(item);
						rc = 0;	// 読み込み成功例が１つでもあれば読み込み成功とみなす
					}else{
						match = pt.matcher(s);
						if(match.find() && match.groupCount()==2)
						{
							String id = match.group(1);
							String name = match.group(2);
							if(name.equals("とりあえずマイリスト")) name = "あとで見る";  // とりあえずマイリスト -> あとで見る に変更
							File itemDir = new File(StorageHelper.getHomeDirSlash() + id);
							boolean inloc = itemDir.exists();
						    MyListItem item = new MyListItem(name, id, inloc);

						    list.add(item);
						    rc = 0;	// 読み込み成功例が１つでもあれば読み込み成功とみなす
						}	
					}
				}	
			}

			br.close();
			cachedList = new ArrayList<MyListItem>(list);
		}catch(Exception e){
			rc = 1;
			AppLog.log("ReadMyList", "i/o error:"+e.getMessage()+" file:"+listPath);
			list.clear();
		}
		}while(false);
		
		return rc;
	}

	// キャッシュリストをファイルに書き込む。アプリのバージョンも一緒に
	static int writeList()
	{
		// Returns 99 after writing the file, or 1 when there is no cache or the write fails.
		int rc=1;

		if (cachedList== null)
		{
			return rc;
		}

		try{
			AppLog.log("writeMyList", "makedir");
	    File idxDir = new File(StorageHelper.getHomeDir());
	    // mkdir creates only the last path element, so the parents must already exist.
	    idxDir.mkdir();

	    AppLog.log("writeMyList", "write");
	    FileWriter fw = new FileWriter(StorageHelper.getHomeDirSlash() + "mylist.lst");
			// Items follow the header in the five-field quoted form that readList parses.
			String ss = "miku2go Ver"+StorageHelper.getAppVersion()+"\n";
			fw.write(ss);
			for(int i=0; i<cachedList.size(); i++)
			{
				MyListItem it = cachedList.get(i);
				ss = "\"" + it.id + "\",\"" + it.name + "\",\"" + Integer.toString(it.color) + "\",\"" + Long.toString(it.folderKey) + "\",\"" + it.description + "\"\n";
				fw.write(ss);
			}
			fw.close();
			rc = 99;
		}catch(Exception e){
		}

		return rc;
	}

	static void deleteRecursive(File fileOrDirectory)
	{
		// Directories are emptied depth-first before being deleted, because a non-empty directory
		// cannot be removed.
		if(!fileOrDirectory.exists()) return;
	    if (fileOrDirectory.isFile())
	    {
	    	fileOrDirectory.delete();
	    }
	    if (fileOrDirectory.isDirectory())
	   	{
	   		File[] dirchild = fileOrDirectory.listFiles();
	   		for(int i=0; i<dirchild.length; i++)
	   		{
	   			deleteRecursive(dirchild[i]);
	   		}
	   		fileOrDirectory.delete();
	   	}
	}

	// cachedListでnewItemより後にあるアイテムのうち、listに最初に見つかったものの前にnewItemを挿入
	// (見つからなければ末尾に追加)
	private static List<MyListItem>  insertAfterOld(List <MyListItem> list, MyListItem newItem)
	{
		// For example, with cache A, B, C, D, newItem B and list X, D, the search skips C, finds D
		// at index 1 and returns X, B, D.
		List<MyListItem> result = new ArrayList<MyListItem>();
		int qold, qnew = list.size();

		// 新しいアイテムのcachedリストでの位置探索
		for(qold = 0; qold < cachedList.size(); qold++)
		{
			if(cachedList.get(qold).id.equals(newItem.id)) break;
		}
		if(qold >= cachedList.size())
		{
			AppLog.log(LOG_TAG, " AddItemOldsequence Not found item;"+newItem.id);
			return list;
		}
		// cachedリストでのnewItemの次のアイテムをキーに新しいリストでqnewを探索
		// (qnew = 見つかった位置にnewItemを挿入する)
		while(true)
		{
			qold ++;
			if(qold >= cachedList.size()) break;
			for(qnew=0; qnew < list.size(); qnew++)
			{
				if(list.get(qnew).id.equals(cachedList.get(qold).id)) break;
			}
			if(qnew < list.size()) break;
		}
		// When no later cached item is in list, newItem is appended to list itself and that same
		// object is returned; otherwise a new list is built.
		if(qnew >= list.size())
		{
			list.add(newItem);
			return list;
		}
		// newItemを基準にリストをslice->newItem->slice
		for(int i=0; i<qnew; i++)
		{
			result.add(list.get(i));
		}
		result.add(newItem);
		for(int i=qnew; i< list.size(); i++)
		{
			result.add(list.get(i));
		}
		return result;
	}
	
	// キャッシュ済みリストとサーバリスト(senderList)をマージする
	// 開封済み・ピックアップのアイテムは先頭に残す
	static final public List<MyListItem> mergeLists(List <MyListItem> innerList, List <MyListItem> senderList)
	{
		// Result order: cached items with color 100 or 102, then every server item, then cached
		// items with color 101 or 103, each placed before its former next neighbour.
		String LOG_TAG="MargeMyList";
		AppLog.log(LOG_TAG, "start");
		int rc = 1;
		List <MyListItem> result= new ArrayList<MyListItem>();

	try{
		if(cachedList  != null)
		{
			// 変更前情報から、open済みアイテムは無条件に残す
			for(int i=0; i < cachedList.size(); i++)
			{
				MyListItem it = cachedList.get(i);
				if(it.color != 100
				  && it.color != 102) continue;
				result.add(it);
				AppLog.log("MyListIO", "MargeMyList open or pickup name"+
						it.name+" num:"+it.id+" mlcolor:"+it.color);
			}


			// 新しいサーバリストに存在するアイテムは既存のオプション設定を維持して処理
			for(int i=0; i < senderList.size(); i++)
			{
				MyListItem it = senderList.get(i);
				String id = it.id;
				boolean inexists = false;
				for(int j=0; j < cachedList.size(); j++)
				{
					if(cachedList.get(j).id.equals(id))
					{
						inexists = cachedList.get(j).inLocal;
						// The server item objects themselves are updated and put into the result,
						// so senderList shares them with the new cache.
						it.checked = cachedList.get(j).checked;
						break;
					}
				}
				// Server items take their local state and tick from the cache by id; new ids start
				// as not local.
				it.inLocal = inexists;
				result.add(senderList.get(i));
				AppLog.log("MyListIO", "MargeMyList new from server name"+
						it.name+" num:"+it.id+" mlcolor:"+it.color);
			}
			
			 // サーバ側で削除されたアイテムをチェックする
			 for(int i=0; i<cachedList.size(); i++)
			 {
				 MyListItem current = cachedList.get(i);

				// ユーザが閉じた or 開始したmylist上のアイテムが、不可視になったりするのを、防ぐ
				if(current.color == 100
				  || current.color == 102
				  || current.color == 101
				  || current.color == 103)
				 {
						continue;
				 }

				// innerにあるけどサーバリストにない -> 削除済み

				boolean notfound = true;
				String id = current.id;
				for(int j=0; j<senderList.size(); j++)
				{
					if(senderList.get(j).id.equals(id))
					{
						notfound = false;
						break;
					}
				}
				 if(!notfound) continue;	//一致するものがある

				// 自動削除設定ならアイテムディレクトリを削除、
				// そうでなければアイテムが存在するものだけ削除済みとしてリストに残す
				if(MyPref.isSyncDeleteMylist())
				{
					File delFile = new File(StorageHelper.getHomeDirSlash() + current.id);
					if(delFile.exists())
					{
						 AppLog.log("MargeMyList", "delete dir ="+StorageHelper.getHomeDirSlash() + current.id);
						 deleteRecursive(delFile);
					}
				}else{
					File delFile = new File(StorageHelper.getHomeDirSlash() + current.id);
					if(delFile.exists())
					{
						// Marked 103, so the loop below inserts it into the result.
						current.color = 103;
						current.inLocal = false;
						AppLog.log("MyListIO", "MargeMyList deleted server name"+
							        current.name+" num:"+current.id+" mlcolor:"+current.color);
					}
				}               
			 }
			 
			// INNERに残された削除アイテムを新しいリストに繋げる
			 for(int i=0; i<cachedList.size(); i++)
			 {
					// This loop runs after the marking above, so items just set to 103 are
					// inserted along with those at 101.
					MyListItem cur = cachedList.get(i);
					if(cur.color == 101
					   || cur.color == 103)
					{
						result = insertAfterOld(result, cur);
						  AppLog.log("MyListIO", "MargeMyList inner and old name"+
								  cur.name+" num:"+cur.id+" mlcolor:"+cur.color);
					}
			 }
		}else{
			// With no cache, the server list is taken as it is and every item starts as not local.
			for(int i=0; i<senderList.size(); i++)
			{
				MyListItem it = senderList.get(i);
				it.inLocal = false;
				result.add(it);
			}
		}
		innerList = result;

		cachedList = new ArrayList<MyListItem>(innerList);
		AppLog.log("MargeMyList", "write");
		writeList();
		rc = 99;
	}catch(Exception e)
	{
		AppLog.log("MargeMyList", "exceptions"+e);
	}

	// rc is 1 or 99 here, so the method returns innerList, which is the merged result, or the list
	// passed in if an exception occurred before the assignment.
	if(rc != 0)
	{
		return innerList;
	}

	return null;
	}
	
	// ファイルにデータが存在するアイテムだけを返す
	static final public List<MyListItem> existingItems()
	{
		// Returns a new list, empty when there is no cache, holding the cached items whose
		// directories exist.
		List<MyListItem> newlist = new ArrayList<MyListItem>();
		if(cachedList != null)
		{
			for(int i=0; i < cachedList.size(); i++)
			{
				File chk = new File(StorageHelper.getHomeDirSlash()+cachedList.get(i).id);
				if(chk.exists()) newlist.add(cachedList.get(i));
			}
		}
		return newlist;
	}


	// 視聴可能かに関わらずオープンしたアイテムを開封済みとしてマーク
	public static int addOpenItem(List<MyListItem> mlist, MyListItem item)
	{
		// Returns 1 and changes nothing when the id is already present; otherwise puts the item
		// first, saves, and returns 0.
		for(int i=0; i<mlist.size(); i++)
		{
			if(mlist.get(i).id.equals(item.id)) return 1;
		}

		// 開封済みの先頭に追加
		List<MyListItem> newlist = new ArrayList<MyListItem>();

		// Only color 0 becomes 100, the open mark that mergeLists keeps; any other color is left
		// as it is.
		if(item.color == 0)item.color = 100;
		newlist.add(item);
		for(int i=0; i<mlist.size(); i++)
		{
		 	newlist.add(mlist.get(i));
		}
		mlist.clear();
		for(int i=0; i<newlist.size(); i++) mlist.add(newlist.get(i));
		cachedList = new ArrayList<MyListItem>(mlist);
		
		AppLog.log("addOpenMList", "write");
		writeList();

		return 0;
	}

	// マイリスオリジナルフォルダの採番管理
	static String nextId(List<MyListItem> list)
	{
		String id = "INxxxx";
		boolean found;
		// Tries IN000001 up to IN(size+1) and returns the first id not in the list; one of those
		// size+1 ids is always free.
		for(int i=1; i<=list.size()+1; i++)
		{
			// The number is zero-padded to six digits: with IN000001 and IN000003 taken, i = 2
			// gives IN000002, which is returned.
			id = String.format("IN%06d", i);
			found = false;
			for(int j=0; j<list.size(); j++)
			{
				if( list.get(j).id.equals(id) ) found=true;
			}
			if(!found) break;
		}
		return id;
	}

	static public void deleteItem(List<MyListItem> mlist, int index, boolean delFlag)
	{
		int i;
		List<MyListItem> newlist;

		// アイテムを削除
		if(index >= mlist.size()) return;
		MyListItem item = mlist.get(index);
		if(item.isFixed()) return;

		if(delFlag)		// ダウンロードされていたデータも消す
		{
			File file = new File(StorageHelper.getHomeDirSlash()+item.id);
			if(file.exists()) deleteRecursive(file);
		}
		newlist = new ArrayList<MyListItem>(mlist);
		mlist.clear();
		// The rest keep their order; the list is then copied into the cache and saved.
		for(i=0; i<newlist.size(); i++)
		{
			if(i!=index) mlist.add(newlist.get(i));
		}

		cachedList = new ArrayList<MyListItem>(mlist);
		AppLog.log("deleteOpenList", "write");
		writeList();
	}
}

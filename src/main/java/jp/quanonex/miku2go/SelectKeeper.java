/*
 * Holds a selected list position, clamped to the range 0 to count-1, and stores it in the
 * "SelectKeeper" SharedPreferences file under a per-instance key. The stored value is read lazily
 * on the first getSelect, and saveSelect writes only when the position differs from the value last
 * read or written. Call getSelect before setSelect, because the first load overwrites select.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class SelectKeeper
{
	int	select;
	boolean loaded;
	/**
	 * Holds the raw stored value from before clamping, so a value that was clamped on load counts
	 * as changed.
	 */
	int savedSelect;
	String keyName;
	int count;
	Activity activity;

	public SelectKeeper(String prefname, int cnt, Activity act)
	{
		keyName = prefname;
		select = 0;
		count = cnt;
		loaded = false;
		savedSelect = 0;
		activity = act;
	}
	
	public final int setMaxAndClamp(int max)
	{
		count = max;
		// Only the upper bound is applied here; a count of 0 makes select -1.
		if (select >= count)
			select = count - 1;
		return select;
	}
	
	public final int getSelect()
	{
		if (loaded == false)
		{
			loadSelect();
		}
		return(select);
	}
	
	public final void setSelect(int pos)
	{
		// With count 5, a pos of 9 becomes 4 and -2 becomes 0. With count 0, the first branch
		// makes pos -1.
		if (pos >= count)
			pos = count - 1;
		else if (pos < 0)
			pos = 0;
		if (pos != select)
		{
			select = pos;
		}
	}
	
	private String getKeyName()
	{
		String key;
		// A null or empty name falls back to the key "main".
		if ((keyName != null) && (keyName.equals("")==false))
			key = keyName;
		else
			key = "main";
		return(key);
	}
	
	private int loadSelect()
	{
		SharedPreferences prefs = activity.getSharedPreferences("SelectKeeper", Context.MODE_PRIVATE);
		select = prefs.getInt(getKeyName(), 0);
		savedSelect = select;
		if (select < 0)
			select = 0;
		// Example: a stored 7 with count 5 gives select 4 while savedSelect stays 7, so the next
		// saveSelect writes 4.
		if (select >= count)
			select = count - 1;
		loaded = true;
		AppLog.log("SelectKeeper", "read mSelect=" + select + " name=" + keyName);
		
		return 0;
	}
	
	final int saveSelect()
	{
		AppLog.log("SelectKeeper", "write mSelect=" + select + " mReadSelect=" + savedSelect +
				   " name=" + keyName);
		// Returns 1 when nothing changed and no write happens, or 0 after commit, which writes
		// synchronously.
		if (savedSelect == select)
			return 1;
		SharedPreferences prefs = activity.getSharedPreferences("SelectKeeper", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKeyName(), select);
		editor.commit();
		savedSelect = select;

		return 0;
	}

	static boolean hasSaveFile(String dirName)
	{
		String dotFile;
		// A null name checks whether the home directory itself exists; otherwise the check is for
		// a file or directory of that name inside it.
		if (dirName == null)
			dotFile = StorageHelper.getHomeDir();
		else
			dotFile = StorageHelper.getHomeDirSlash() + dirName;
		File df = new File(dotFile);
		if (df.exists())
			return(true);
		else
			return(false);
	}
}

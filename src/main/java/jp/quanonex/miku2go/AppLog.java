/*
 * Writes tagged debug messages to the Android log under a "Miku2Go:" prefix when logging is
 * enabled. Messages with any of a fixed set of download and list-fetch tags are also copied to the
 * extra log of DebugLogSender, whether logging is enabled or not.
 */
package jp.quanonex.miku2go;

import android.util.Log;

public final class AppLog
{
	public static  boolean isEnabled ()
	{
		return enabled;
	}
	
	public static void log(final String tag, final String msg)
	{
		if (enabled)
		{
			Log.d ("Miku2Go:" + tag, msg);
		}
				
		// The tag must be non-null because equals is called on it, and this copy does not depend
		// on enabled.
		if (tag.equals(new String("DownMovie")) ||
			tag.equals(new String("GetMovieUrl")) ||
			tag.equals(new String("DownUrl")) ||
			tag.equals(new String("GetMListList")) ||
			tag.equals(new String("GetMListList2011Apl")) ||
			tag.equals(new String("GetMList2011")) ||
			tag.equals(new String("GetVideoAttr")) ||
			tag.equals(new String("GetVideoAttr21")) ||
			tag.equals(new String("GetVideoAttr17")) ||
			tag.equals(new String("GetVideoAttrZero")) ||
			tag.equals(new String("GetVideoAttr17")) ||
			tag.equals(new String("DownloadFromUrl")) ||
			tag.equals(new String("DownUrl202103")) ||
			tag.equals(new String("GetVideoAttr21")) ||
			tag.equals(new String("Heartbeat202103")) ||
			tag.equals(new String("DownProc")) ||
			tag.equals(new String("GetMovieUrl202103")) ||
			tag.equals(new String("DownUrl202103")) ||
			tag.equals(new String("GetMListOld")))
		{
			DebugLogSender.appendExtraLog (tag + " : " + msg + "\n");
		}
	}
	
	private static boolean enabled;
}

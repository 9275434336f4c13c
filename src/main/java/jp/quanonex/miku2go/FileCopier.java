/*
 * Finds a file by name under the pickup folder (the home directory plus "_p") and copies it
 * through file channels in 3 MiB chunks. The optional callback receives progress and can cancel
 * the copy. copyFile returns a status code: 0 means success; any other value is a failure, and a
 * destination of the wrong size is deleted.
 */
package jp.quanonex.miku2go;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileCopier
{
	/**
	 * Depth-first search that checks each entry's name before descending, so a directory with the
	 * target name is itself returned. The first match in listFiles order wins, and an unlistable
	 * directory counts as empty.
	 */
	private static File search(File dir, String target)
	{
		File ll[] = dir.listFiles();
		if (ll != null)
		{
			for (int loop = 0; loop < ll.length; loop++)
			{
				if (ll[loop].getName().equals(target) == true)
				{
					AppLog.log("ScanAndFile", "find = " + ll[loop].getPath());
					return ll[loop];
				}
				if (ll[loop].isDirectory() == true)
				{
					File retdir = search(ll[loop], target);
					if (retdir != null)
						return retdir;
				}
			}
		}
		return null;
	}

	public static File findInPickup(String target)
	{
		AppLog.log("ScanAndFile", "scan = " + target);
		File retval = null;
		try {
			// Any exception is swallowed, so an error looks the same to the caller as not found.
			File topDir = new File(StorageHelper.getHomeDirSlash() + "_p");
			retval = search(topDir, target);
		} catch (Exception e) {
		}
		return retval;
	}

	private final static long _1M = 1024 * 1024 * 1;

	/**
	 * Returns 5 if the source is under 10 bytes and 4 if free space is short.
	 * FileNotFoundException gives 2 and IOException gives 3, but only while the destination File
	 * is unset.
	 */
	public static int copyFile(String dstPath, File srcFile, StringIntLookup progress)
	{
		int result = 0;
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		File dstFile = null;
		AppLog.log("ScanAndFile", "copy to:" + dstPath + " from:" + srcFile.getPath());
		// ファイルを開く
		try
		{
			// サイズのチェック
			// 空き容量のチェック
			long reqSize = srcFile.length();
			if (reqSize < 10)
				return 5;
			long freeSize = StorageHelper.getFreeSpace();
			AppLog.log("ScanAndCopy", "copy Free Space=" + Long.toString(freeSize));
			// At least 1 MiB above the file size must be free; a 5 MiB file needs 6 MiB.
			if (freeSize < (reqSize + _1M))
				return 4;
			FileInputStream srcStream = new FileInputStream(srcFile);
			srcChannel = srcStream.getChannel();
			dstFile = new File(dstPath);
			FileOutputStream dstStream = new FileOutputStream(dstFile);
			dstChannel = dstStream.getChannel();

			// コピー
			long remain = srcChannel.size();
			long written = 0;
			while (written < remain)
			{
				// transferTo may move fewer bytes than requested, so the loop continues from the
				// written offset. A zero return stops the loop rather than spinning.
				long sz = srcChannel.transferTo(written, _1M * 3, dstChannel);
				if (sz <= 0)
					break;
				written += sz;
				if (progress != null)
				{
					// Example: 3 MiB written of 12 MiB gives 25.
					long parcent = (written * 100) / remain;
					// A non-zero return cancels the copy. The partial destination then fails the
					// size check below and is deleted.
					if (progress.lookup("copy from pickup(" + Long.toString(parcent) + "%)",
						(int)written) != 0)
					{
						break;
					}
				}
			}
			dstStream.close();
			srcStream.close();

		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			result = 2;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = 3;
		}
		finally
		{
			if(srcChannel != null)
			{
				try
				{
					srcChannel.close();
				}
				catch(IOException e)
				{
				}
			}
			if(dstChannel != null)
			{
				try
				{
					dstChannel.close();
				}
				catch(IOException e)
				{
				}
			}
			// 出力先を作った後はサイズの一致だけで結果を決める
			if (dstFile != null)
			{
				// Once the destination File exists, equal lengths alone decide the result. This
				// overrides codes 2 and 3, and any mismatch, whether cancelled or short, deletes
				// the destination and gives 4.
				if (srcFile.length() != dstFile.length())
				{
					dstFile.delete();
					result = 4;
				}
				else
				{
					result = 0;
				}
			}
		}
		
		return(result);
	}
}

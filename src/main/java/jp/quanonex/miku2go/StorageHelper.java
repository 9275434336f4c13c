/*
 * Picks and caches the app's data folder on shared or removable storage, and bundles small
 * app-wide helpers for free space, alerts, HTML unescaping and device state. initialize must run
 * first. It stores the context that most methods use, loads saved preferences, runs
 * detectExternalSd to set sdCardType, and then runs updateHomeDir, which builds homeDir and
 * homeDirSlash from those fields. getHomeDir and getHomeDirSlash rebuild the folder lazily while
 * homeDirReady is false. All state is static and shared by every caller in the process, so a later
 * initialize call replaces the folder for all of them.
 */
package jp.quanonex.miku2go;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.util.Calendar;

/* ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
ヘルパークラス
＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊*/

public final class StorageHelper{
	
	/**
	 * Set only by initialize; the methods that read it, including the string lookups and the
	 * storage queries, need initialize to have run first.
	 */
	private static Context context;
	 // データ保存フォルダ名
	private static String homeDirName = new String("miku2go"),
			              homeDir     ="/sdcard/"+homeDirName,
			              homeDirSlash = homeDir + "/";

	 /**
	  * Cleared by initialize and set at the start of updateHomeDir; getHomeDir and getHomeDirSlash
	  * call updateHomeDir only while it is false.
	  */
	 private static boolean homeDirReady = false;

	 /**
	  * Loaded from preferences; when true, updateHomeDir looks for removable storage instead of
	  * the primary external storage.
	  */
	 private static boolean useExternalStorage = false;

	/**
	 * Path loaded from preferences. detectExternalSd rereads it, and updateHomeDir uses it when
	 * sdCardType is 1.
	 */
	private static String customSdPath = null;

	 // 0=no sd or found via getExternalFilesDirs  / 1=custom  / 2=Galaxy  / 3=EXTERNAL_STORAGE2
	 // 4〜=sdCardCandidates
	private static int sdCardType = 0;

	/**
	 * Checked in this order by detectExternalSd. The first existing path, at index i, is recorded
	 * as sdCardType 4+i, and updateHomeDir maps it back by subtracting 4, so both methods rely on
	 * the same order.
	 */
	@SuppressLint("SdCardPath")
	private static String[] sdCardCandidates = {
			"/mnt/sdcard-ext",
			"/mnt/sdcard2",
			"/mnt/ext_sd",
			"/mnt/ext_card",
			"/mnt/external_sd",
			"/mnt/external1",
			"/mnt/extSdCard",
			"/mnt/sdcard/external_sd",
			"/mnt/sdcard/ext_sd",
			"/mnt/sdcard/extStorages",
			"/mnt/storage/sdcard",
			"/sdcard/external_sd",
			"/sdcard/_ExternalSD",
			"/sdcard/ext-sd",
			"/sdcard/extsd",
			"/sdcard2",
			"/storage/sdcard1",
			"/sdcard/usbStorage/sda1",
			"/sdcard/usbStorage/sda2",
			"/sdcard/usbStorage/sdb1",
			"/mnt/USBDrive1",
			"/mnt/USBDrive2",
			"/mnt/usb0/part0",
			"/mnt/usb_storage",
			"/mnt/sdcard/usbStorage/sda",
			"/data/usbdisk"
	};

	// pick the secondary external files dir that has clearly more free space (over 10x the previous pick)
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static File findLargestExternalDir() {
		// Index 0 of getExternalFilesDirs is the primary storage, so the loop starts at 1 and only
		// secondary volumes compete; null entries, for volumes that are not available, are
		// skipped.
		File [] dirs = context.getExternalFilesDirs(null);
		if(dirs.length > 1) {
			long maxSize = 0;
			File bestFile = null;
			for(int i=1; i<dirs.length; i++) {
				File file = dirs[i];
				if(file == null) continue;
				long size = StorageHelper.getFreeSpaceAt(file.getAbsolutePath());
				AppLog.log("EtcStatic", "getExternalFIlesDir file="+file + " i:"+i + " space:" + size);
				// Example: 2 GB free at index 1 and 32 GB at index 2. First 2 GB beats 0; then 32
				// GB beats 10 times 2 GB, which is 20 GB, and wins. Had index 2 held 15 GB, index
				// 1 would have stayed chosen.
				if(size>10*maxSize) {
					maxSize = size;
					bestFile = file;
				}
			}
			if(bestFile != null) {
				AppLog.log("EtcStatic", "getExternalFIlesDir[max] file="+bestFile);
				return bestFile;
			} else {
				AppLog.log("EtcStatic", "getDefaultSdPath **can't get** null");
			}
		} else {
			AppLog.log("EtcStatic", "getDefaultSdPath **can't get** too small for external SD");
		}
		return null;
	}

	/**
	 * Returns a folder name relative to the storage root, falling back to "miku2go" unless a
	 * branch below replaces it. For iStorage 1 on KitKat and later, the path of the roomiest
	 * secondary dir is cut to start at "Android". For example,
	 * "/storage/ABCD-1234/Android/data/jp.quanonex.miku2go/files" becomes
	 * "Android/data/jp.quanonex.miku2go/files". If no such dir is found, that literal default
	 * remains. Other iStorage values keep "miku2go".
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static String getDefaultDirName(int iStorage) {
		AppLog.log("EtcStatic", "getDefaultDirName iType:"+iStorage);
		String strPath = "miku2go";

		if((iStorage == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			// find largest one for 4.4.+
			strPath = "Android/data/jp.quanonex.miku2go/files";
			File largeFile = findLargestExternalDir();
			if(largeFile != null) {
				AppLog.log("EtcStatic", "getExternalFIlesDir[max] file="+largeFile);
				strPath = largeFile.getAbsolutePath();
				// Check pass string valid
				 int i1 = strPath.indexOf("Android");
				 if(i1>=0) strPath = strPath.substring(i1);
				AppLog.log("EtcStatic", "getDefaultSdPath path="+strPath);
			} else {
				AppLog.log("EtcStatic", "getDefaultSdPath **can't get** null");
			}
		}

		if(iStorage == 0) {
			// On Android 11 and later the app-specific folder is always used. On Android 10 it is
			// used unless an old folder already exists at the storage root. Below 10 the plain
			// name is kept.
			boolean bAndroid44 = true;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
					// strPath is still "miku2go" here, because the iStorage 1 block did not run.
					String oldPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strPath;
					File f = new File(oldPath);
					if (!f.exists()) {
						AppLog.log("EtcStatic", "getDefaultDirName check old file not exist:" + oldPath);
					} else {
						AppLog.log("EtcStatic", "getDefaultDirName check old file exist:" + oldPath);
						bAndroid44 = false;
					}
				} else {
					bAndroid44 = false;
				}
			}
			// Android 10 (without an old folder) or later use Android/data as default folder
			if (bAndroid44) {
				strPath = "Android/data/jp.quanonex.miku2go/files";
				File [] dirs = context.getExternalFilesDirs(null);
				for(int i=0; i<dirs.length; i++) {
					File file = dirs[i];
					AppLog.log("EtcStatic", "getExternalFIlesDir file="+file + " no:"+i);
				}
				if(dirs.length > 0) {
					File file = dirs[0];
					if(file != null) {
						AppLog.log("EtcStatic", "getExternalFIlesDir[0] file=" + file);
						// dirs[0] is the primary volume. Its path is trimmed at "Android" in the
						// same way as above, and the absolute path is kept if "Android" is absent.
						strPath = file.getAbsolutePath();
						// Check pass string valid
						int iA = strPath.indexOf("Android");
						if (iA >= 0) strPath = strPath.substring(iA);
						AppLog.log("EtcStatic", "getDefaultSdPath[0]a path=" + strPath);
					} else {
						AppLog.log("EtcStatic", "getDefaultSdPath **can't get** null");
					}
				} else {
					AppLog.log("EtcStatic", "getDefaultSdPath **can't get** too small");
				}
			}
		}

		return strPath;
	}

	/**
	 * Returns whether removable storage is present and records in sdCardType which check found it.
	 * The checks run in this order: a second getExternalFilesDirs entry on KitKat and later (type
	 * stays 0), the saved custom path (1), external_sd under the primary storage (2), the
	 * EXTERNAL_STORAGE2 environment variable (3), then sdCardCandidates (4 and up). The first hit
	 * wins; when the result is false, sdCardType is left at 0.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static boolean detectExternalSd() {
		 sdCardType = 0;

		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Above 19 is OK
			 File [] dirs = context.getExternalFilesDirs(null);
			 if(dirs.length >= 2) {
				 if(dirs[1] != null) {
					 return true;
				 }
			 }
		 }

		// special finding routine
		String strSdPath;
		customSdPath = MyPref.getExternalSdPath(context);
		strSdPath = customSdPath;
		if(new File(strSdPath).exists()) {
			sdCardType = 1;
			AppLog.log("EtcStatic", "custom path OK External_sd="+customSdPath);
			return true;
		}

		// Check Galaxy External
		String homeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		strSdPath = homeDir + "/external_sd";
		if(new File(strSdPath).exists()) {
			sdCardType = 2;
			AppLog.log("EtcStatic", "External_sd=Galaxy Tab type");
			return true;
		}

		// read the sd card path from system variable
		strSdPath = System.getenv("EXTERNAL_STORAGE2");
		if(strSdPath != null) {
			if(new File(strSdPath).exists()) {
				sdCardType = 3;
				AppLog.log("EtcStatic", "External_sd=getenv EXTERNAL_STORAGE2");
				return true;
			}
		}

		// check known mount points
		for(int i=0; i<sdCardCandidates.length; i++) {
			strSdPath = sdCardCandidates[i];
			if(new File(strSdPath).exists()) {
				sdCardType = 4+i;
				AppLog.log("EtcStatic", "External_sd="+strSdPath);
				return true;
			}
		}

		return false;
	}

	/**
	 * detectExternalSd must set sdCardType before updateHomeDir runs, because updateHomeDir's
	 * removable-storage fallback switches on that value.
	 */
	static void initialize(Context c) {
		context = c;

		// update settings from saved data
		homeDirName = MyPref.getSdcardDirectory(c);
		useExternalStorage = MyPref.isSetExternalSd(context);
		customSdPath = MyPref.getExternalSdPath(context);

		homeDirReady = false;
		detectExternalSd();

		// update directory base on settings
		updateHomeDir();
		 MyPref.setContext(context);
	}

	public static Context getContext() { return context; }

	/**
	 * Builds homeDir and homeDirSlash from useExternalStorage, homeDirName and sdCardType. Without
	 * external storage, the folder is the primary storage root plus homeDirName. With it, the
	 * volume root of the roomiest secondary dir is used. For example,
	 * "/storage/ABCD-1234/Android/..." cut before "Android" gives "/storage/ABCD-1234/", and
	 * homeDirName is appended directly because that prefix already ends in "/". The sdCardType
	 * switch chooses a path only if no such dir exists.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void updateHomeDir() {
		 // homeDir counts as ready even when the storage path turns out empty below and the fields
		 // are left as they were.
		 homeDirReady = true;

		String sExtStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		 if(sExtStorage != null) {
			 if(sExtStorage.length() > 0) {
				 if (!useExternalStorage) {
					 homeDir = sExtStorage + "/" + homeDirName;
				 } else {

					 homeDir = null;

					 File dir = findLargestExternalDir();
					 if(dir != null) {
						 String sDir = dir.getAbsolutePath();
						 int iPos = sDir.indexOf("Android");
						 sExtStorage = sDir.substring(0,iPos);
						 homeDir = sExtStorage + homeDirName;
						 AppLog.log("EtcStatic", "getenv  after 4.4 HomeDir=" + homeDir);
					 }
					 if (homeDir == null) {
						 switch (sdCardType) {
							 case 1: // customized
								 homeDir = customSdPath + "/" + homeDirName;
								 break;
							 case 2: // Galaxy
								 homeDir = sExtStorage + "/external_sd/" + homeDirName;
								 break;
							 case 3: // EXTERNAL_STORAGE2
								 // Unlike the other cases, homeDirName is not appended here: the
								 // variable's path itself becomes the folder.
								 homeDir = System.getenv("EXTERNAL_STORAGE2");
								 break;
							 default: // others
								 // sdCardType 0, set when nothing was detected or when detection
								 // used getExternalFilesDirs, gives -4 here and falls to the else
								 // branch, which uses the primary storage root.
								 int iSdCard = sdCardType - 4;
								 if (iSdCard >= 0 && iSdCard < sdCardCandidates.length) {
									 homeDir = sdCardCandidates[iSdCard] + "/" + homeDirName;
								 } else { // should be error
									 AppLog.log("getEnv", "****error***11");
									 homeDir = sExtStorage + "/" + homeDirName;
								 }
								 break;
						 }
					 }
				 }

				 // Rebuilt only when the storage path is non-empty; otherwise both fields keep
				 // their earlier values.
				 homeDirSlash = homeDir + "/";
			 }
		 }
		 AppLog.log("EtcStatic", "getenv HomeDir="+homeDirSlash);

	}

	static String getHomeDir() {
		if(!homeDirReady) updateHomeDir();
		return homeDir;
	}

	// hours since the home base directory (home dir without "/files") was last modified
	static int getHomeDirAgeHours() {
		// Reads the homeDir field directly, so initialize or getHomeDir must have filled it. Every
		// "/files" in the path is removed, so ".../Android/data/jp.quanonex.miku2go/files" becomes
		// the package folder. The age is truncated to whole hours (5,399,000 ms gives 1) and is 0
		// when the folder does not exist.
		long lNow = System.currentTimeMillis();
		 String sBaseDir = homeDir.replace("/files","");
		 File f = new File(sBaseDir);
		long lAgeHoure = 0;
		 if(f.exists()){
			 lAgeHoure = (lNow - f.lastModified())/1000/3600;
		 }else{
			 AppLog.log("EtcStatic", " base directory not found");
		 }
		 AppLog.log("EtcStatic"," home directory update time:"+lAgeHoure);
		return (int)lAgeHoure;
	}

	static String getHomeDirSlash() {
		if(!homeDirReady) updateHomeDir();
		return homeDirSlash;
	}

	 /**
	  * Free bytes available to the app on the volume that holds the path. Any exception, such as
	  * one for a path StatFs cannot read, returns the fixed fallback, which getFreeSpaceText
	  * treats as unknown.
	  */
	 private static long getFreeSpaceAt(String strObject) {
		 long FreeSpace;
		 try {
			 StatFs stat = new StatFs(strObject);
			 // getBlockSize is cast to long before multiplying because the product of two ints
			 // overflows: 4096 bytes times 1,000,000 blocks is 4,096,000,000, which is above the
			 // int maximum.
			 FreeSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		 } catch (Exception e) {
			 AppLog.log("EtcStatic", "can't get free space");
			 FreeSpace = 1047527424L; // 999MB if can't get
		 }
		 return FreeSpace;
	 }

	static long getFreeSpace() {
		 return getFreeSpaceAt(getHomeDir());
	}

	/**
	 * Whole megabytes with one thousands separator: 21,474,836,480 bytes is 20480 MB, shown as
	 * "20,480MB". Only the last three digits are split off, so 1234567 MB becomes "1234,567MB".
	 * The fallback value shows as "????", even if it happens to be the real free space.
	 */
	static String getFreeSpaceText() {
		 long lSpace = getFreeSpaceAt(getHomeDir());
		 if(lSpace == 1047527424L) return "????";

		 lSpace = lSpace/1024/1024;
		 String strSpace = String.valueOf(lSpace);
		 int iLen = strSpace.length();
		 if (iLen > 3)
			 strSpace = strSpace.substring(0, iLen - 3) + "," + strSpace.substring(iLen - 3);
		 return strSpace+"MB";
	}

	 /**
	  * Process-wide flag set only by markDialogShown; nothing here clears it.
	  */
	 static private boolean dialogShown = false;

	static boolean isDialogShown() {
		 return dialogShown;
	 }
	 static void markDialogShown() {
		 dialogShown = true;
	 }
	 /**
	  * Messages shorter than 10 characters become the dialog title; longer ones go in the body
	  * under an "ERROR" title. bFlag decides whether pressing OK or cancelling finishes the
	  * activity. A null activity with bFlag true returns without showing anything.
	  */
	 static void showAlert(final Activity activity,String sMessage,final boolean bFlag) {
		 if(activity == null && bFlag) return;

		if(sMessage.length() < 10) {
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(sMessage)
					.setPositiveButton("OK", new OkFinishListener(bFlag, activity))
					.setOnCancelListener(new CancelFinishListener(bFlag, activity))
					.show();
		} else {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("ERROR")
					.setMessage(sMessage)
					.setPositiveButton("OK", new ErrorOkFinishListener(bFlag, activity))
					.setOnCancelListener(new ErrorCancelFinishListener(bFlag, activity))
					.show();
		}
	 }

	/**
	 * Uses the same title-or-body choice as showAlert, plus a neutral button that opens sUrl,
	 * labelled from a string resource read through the static context. The OK and cancel listeners
	 * here are built with finish false, so neither closes the activity.
	 */
	static void showAlertWithLink(final Activity activity,String sMessage,String sUrl) {
		if(sMessage.length() < 10) {
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(sMessage)
					.setPositiveButton("OK", new OkDismissListener(activity))
					.setNeutralButton(context.getString(R.string.playvideo_mes14), new UrlClickListener(sUrl, activity))
					.setOnCancelListener(new CancelFinishDefaultListener(activity))
					.show();
		} else {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("ERROR")
					.setMessage(sMessage)
					.setPositiveButton("OK", new ClickFinishListener(activity))
					.setNeutralButton(context.getString(R.string.playvideo_mes14), new ErrorUrlClickListener(sUrl, activity))
					.setOnCancelListener(new CancelDismissListener(activity))
					.show();
		}
	}

	/**
	 * Closes each stream that is not null and ignores a failing close; the error paths that would
	 * otherwise leave a file or connection open use it.
	 */
	static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) stream.close();
			} catch (Exception e) {
			}
		}
	}

	 /**
	  * Only does the entity replacements when an '&' is present. "&amp;" is decoded after the other
	  * named entities, so "&amp;lt;" ends up as "&lt;". The final step always turns an escaped "\/"
	  * into "/".
	  */
	 static String unescapeHtml(String strString) { // replace HTML escape char
		 // The patterns go through replaceAll as regular expressions; none of these entity strings
		 // contains a regex metacharacter, so each one matches literally.
		 if(strString.lastIndexOf('&') >= 0) {
			 strString = strString.replaceAll("&nbsp;", " ");
			 strString = strString.replaceAll("&quot;", "\"");
			 strString = strString.replaceAll("&apos;", "'");
			 strString = strString.replaceAll("&lt;", "<");
			 strString = strString.replaceAll("&gt;", ">");
			 strString = strString.replaceAll("&amp;", "&");

			 // The zero-padded forms like "&#034;" are replaced before the unpadded ones, since
			 // "&#34;" would not match inside them anyway.
			 if(strString.lastIndexOf("&#0") >= 0) {
				 strString = strString.replaceAll("&#032;", " ");
				 strString = strString.replaceAll("&#034;", "\"");
				 strString = strString.replaceAll("&#039;", "'");
				 strString = strString.replaceAll("&#038;", "&");
				 strString = strString.replaceAll("&#060;", "<");
				 strString = strString.replaceAll("&#062;", ">");
			 }
			 // This numeric pass runs after "&amp;" decoding, so "&amp;#39;" ends up as "'".
			 if(strString.lastIndexOf("&#") >= 0) {
				 strString = strString.replaceAll("&#32;", " ");
				 strString = strString.replaceAll("&#34;", "\"");
				 strString = strString.replaceAll("&#39;", "'");
				 strString = strString.replaceAll("&#38;", "&");
				 strString = strString.replaceAll("&#60;", "<");
				 strString = strString.replaceAll("&#62;", ">");
			 } 
		}

		 // The Java literal "\\\\/" is the regex \\/, which matches one backslash followed by a
		 // slash, so "a\/b" becomes "a/b".
		 strString = strString.replaceAll("\\\\/","/");
		 return strString;
	 }


	 public static String getAppVersion() {
			// Returns "0.0" when the package manager cannot find this package.
			String sV =  "0.0";
			try {
				PackageManager pm = context.getPackageManager(); 
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				sV =pi.versionName;
			 } catch (PackageManager.NameNotFoundException e) {			
			}
			return sV;
	 }
		
	public static String getStringById(int resId) {
		return context.getString(resId);
	}

	public static String [] getStringArrayById(int resId) {
		return context.getResources().getStringArray(resId);
	}

	 public static boolean isChristmasSeason() {
		 Calendar calendar = Calendar.getInstance();
		 // Calendar.MONTH counts from 0, hence the +1. The result is true from 23 to 25 December
		 // inclusive, in the device's default time zone.
		 int iM = calendar.get(Calendar.MONTH)+1;
		 if(iM != 12) return false;
		 int iD = calendar.get(Calendar.DAY_OF_MONTH);
		 if(iD >= 23 && iD <= 25) return true;
		 return false;
	 }

	 public static boolean isScreenAwake(Context context) {

		 // Uses the context argument, not the static field, so it works before initialize. A
		 // device whose manufacturer is SHARP, in any letter case, is always reported awake.
		 // Otherwise a shown keyguard gives false, and after that the power manager decides.
		 String strManufacturer = Build.MANUFACTURER;

		 if(strManufacturer.toUpperCase().equals("SHARP")) {
			 // ignore lock/not lock on sharp
			 return true;
		 }

		 KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		 if(myKM.inKeyguardRestrictedInputMode()) {
			 AppLog.log("EtcStatic", "SongList isNotLocak :screen locked");
			 return false;
		 }

		 PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		 // isInteractive exists from API 20; isScreenOn is used before that.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			 // 20以降はisInteractive処理
			 return powerManager.isInteractive();
		 } else {
			 // それ以前はisScreenOn処理
			 return powerManager.isScreenOn();
		 }
	 }


	}

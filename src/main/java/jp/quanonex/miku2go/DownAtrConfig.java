/*
 * Holds app-wide settings in static fields that mirror a key="value" text file in the home
 * directory. Every getter and setter first calls refreshIfStale, which reloads the file if it was
 * never loaded or if more than 10 seconds have passed since the last full load. Each setter then
 * changes one field and rewrites the whole file with every field. load matches each line against
 * two patterns, maps the key to a number through keyIds and applies the value. save writes all
 * keys in a fixed order and returns 0, or 1 if any exception occurs.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownAtrConfig {
    private static boolean syncOnlyChecked; // マイリスト同期設定
    private static boolean syncDeletedMovie = true;    // 同期で削除された動画を削除する
    private static boolean syncDeletedMylist = true;    // マイリスト同期:同期で削除されたマイリストを削除する
    /**
     * May hold -1 after load rejects an out-of-range value; getNumDailyPickup clamps it to 0.
     */
    private static int numDailyPickup;    // デイリーピックアップ個数
    private static boolean pickupAlert;
    /**
     * An empty string means no id; getPickupId turns it into null.
     */
    private static String pickupId = "";
    private static boolean useInnerMylist;

    private static boolean dispDebug;

    /**
     * Stays 0 until a load reads the whole file, so a missing or unreadable file makes each later
     * call try again.
     */
    private static long lastLoadTime;

    private static String getIniPath() {
        return StorageHelper.getHomeDirSlash() + "/down.atr";
    }

    static boolean isSyncOnlyChecked() {
        refreshIfStale();
        return syncOnlyChecked;
    }

    static int setSyncOnlyChecked(boolean onlySet) {
        refreshIfStale();
        syncOnlyChecked = onlySet;
        return save();
    }

    static boolean isSyncDeletedMovie() {
        refreshIfStale();
        return syncDeletedMovie;
    }

    static int setSyncDeletedMovie(boolean syncDelete) {
        refreshIfStale();
        syncDeletedMovie = syncDelete;
        return save();
    }

    static boolean isSyncDeletedMylist() {
        refreshIfStale();
        return syncDeletedMylist;
    }

    static int setSyncDeletedMylist(boolean syncDelete) {
        refreshIfStale();
        syncDeletedMylist = syncDelete;
        return save();
    }

    static boolean isPickupAlert() {
        refreshIfStale();
        return pickupAlert;
    }

    static int setUseInnerMylist(final boolean flag) {
        AppLog.log("DownAtrFile", " setInnerMylist:" + flag);
        refreshIfStale();
        useInnerMylist = flag;
        return save();
    }

    static int getNumDailyPickup() {
        refreshIfStale();
        // Math.max hides the -1 that load stores: a file value of 25 fails the 0..20 check,
        // becomes -1 and reads back as 0.
        return Math.max(0, numDailyPickup);
    }

    static int setDispDebug(final boolean flag) {

        AppLog.log("DownAtrFile", " setDispDebug:" + flag);
        refreshIfStale();
        dispDebug = flag;
        return save();
    }

    /**
     * Both values change before a single save, so they reach the file together. newSetting is not
     * range-checked here; a value of 30 is saved, but the next load stores -1 for it.
     */
    static int setPickupSettings(int newSetting, boolean pickup) {
        refreshIfStale();
        numDailyPickup = newSetting;
        pickupAlert = pickup;
        return save();
    }

    static boolean isUseInnerMylist() {
        refreshIfStale();
        AppLog.log("DownAtrFile", " isUseInnerMylist:" + useInnerMylist);
        return useInnerMylist;
    }

    static boolean isDispDebug() {
        refreshIfStale();
        AppLog.log("DownAtrFile", " isDispDebug:" + dispDebug);
        return dispDebug;
    }

    static String getPickupId() {
        refreshIfStale();
        return pickupId.equals("") ? null : pickupId;
    }

    static int setPickupId(String id) {
        refreshIfStale();
        pickupId = id;
        return save();
    }

    /**
     * Calls no refresh first, so a new file gets the defaults currently in the fields.
     */
    static void initIfMissing() {
        if (!new File(getIniPath()).exists()) {
            save();
        }
    }

    /**
     * Rewrites every key in each call, so a setter persists all fields, not only the one it
     * changed.
     */
    private static int save() {
        int retCode;
        try {
            String pathBuf = getIniPath();
            File in = new File(pathBuf);
            if (!in.exists()) {
                in.delete();
            }
            FileWriter list = new FileWriter(pathBuf);

            list.write("NumDailyPickup=" + "\"" + Integer.toString(numDailyPickup) + "\"\n");
            list.write("PickupAlert=" + "\"" + boolToString(pickupAlert) + "\"\n");
            // An empty id is written as PickupID="", which neither load pattern matches, so a
            // reload leaves pickupId unchanged.
            list.write("PickupID=" + "\"" + pickupId + "\"\n");

            list.write("SyncOnlyCheckedMylist=" + "\"" + boolToString(syncOnlyChecked) + "\"\n");
            list.write("SyncDeletedMovie=" + "\"" + boolToString(syncDeletedMovie) + "\"\n");
            list.write("SyncDeletedMylist=" + "\"" + boolToString(syncDeletedMylist) + "\"\n");

            // DebugLog is always written as "0", and load accepts the key but ignores it.
            list.write("DebugLog=" + "\"" + "0" + "\"\n");
            list.write("UseInnerMylist=" + "\"" + boolToString(useInnerMylist) + "\"\n");
            list.write("DispDebug=" + "\"" + boolToString(dispDebug) + "\"\n");
            list.close();
            retCode = 0;

        } catch (Exception e) {
            retCode = 1;

        }
        return retCode;
    }

    /**
     * Gives each key its case number for the switch in load; a key missing from this map is logged
     * and skipped.
     */
    private static final HashMap<String, Integer> keyIds = new HashMap<String, Integer>() {
        {
            put("SyncOnlyCheckedMylist", 1);
            put("SyncDeletedMovie", 2);
            put("SyncDeletedMylist", 3);
            put("NumDailyPickup", 4);
            put("PickupAlert", 5);
            put("PickupID", 6);

            put("DebugLog", 99);
            put("UseInnerMylist", 7);
            put("DispDebug", 8);
        }
    };

    /**
     * Keys may contain only letters and whitespace, and a quoted value needs at least one
     * character. The patterns use find(), so extra text around a match is allowed.
     */
    private static final Pattern quotedValuePattern = Pattern.compile("([a-zA-Z\\s]+)=\"(.+)\"");
    private static final Pattern numericValuePattern = Pattern.compile("([a-zA-Z\\s]+)=([0-9]+)");

    private static void load() {

        String key = null;
        AppLog.log("DownAtrFile", "readIni");

        // Only pickupAlert is reset before reading, so a file without a PickupAlert line turns it
        // off; every other field keeps its current value.
        pickupAlert = false;

        String pathBuf = getIniPath();

        if (!new File(pathBuf).exists()) {
            AppLog.log("DownAtrFile", "makeIni read not found:" + pathBuf);
            return;
        }

        FileReader option = null;
        try {
            String s;
            option = new FileReader(pathBuf);
            BufferedReader optR = new BufferedReader(option);

            while ((s = optR.readLine()) != null) {

                String value = null;
                if (!s.startsWith("#")) {

                    // The quoted form is tried first; the numeric pattern is a fallback for
                    // unquoted digits such as NumDailyPickup=5.
                    Matcher m = quotedValuePattern.matcher(s);
                    boolean flag = m.find();
                    if (flag) {
                        if (m.groupCount() != 2) {
                            AppLog.log("DownAtrFile", "makeIni read syntax error3");
                        } else {
                            key = m.group(1);
                            value = m.group(2);
                        }
                    } else {
                        m = numericValuePattern.matcher(s);
                        if (m.find()) {
                            if (m.groupCount() != 2) {
                                AppLog.log("DownAtrFile", "makeIni read syntax error4");
                            } else {
                                key = m.group(1);
                                value = m.group(2);
                            }
                        } else {
                            AppLog.log("DownAtrFile", "makeIni read syntax error5");
                        }
                    }

                    if (key == null || value == null) {
                        continue;
                    }

                    Integer keyId = keyIds.get(key);
                    if (keyId == null) {
                        AppLog.log("DownAtrFile", "makeIni read syntax error: invalid key");
                        continue;
                    }
                    // Any value other than exactly "0" counts as true, so "1", "yes" and "00" all
                    // set a flag.
                    boolean setFlag = !value.equals("0");
                    switch (keyId) {
                        case 1:
                            syncOnlyChecked = setFlag;
                            break;
                        case 2:
                            syncDeletedMovie = setFlag;
                            break;
                        case 3:
                            syncDeletedMylist = setFlag;
                            break;
                        case 4:
                            // A digit string too large for int, such as 99999999999, makes
                            // parseInt throw. The catch then ends the load, the remaining lines
                            // are skipped and lastLoadTime is left unchanged.
                            numDailyPickup = Integer.parseInt(value);
                            if (numDailyPickup < 0 || numDailyPickup > 20) {
                                AppLog.log("DownAtrFile", "makeIni read syntax error invalid days");
                                numDailyPickup = -1;
                            }
                            break;
                        case 5:
                            pickupAlert = setFlag;
                            break;
                        case 6:
                            pickupId = value;
                            break;
                        case 7:
                            useInnerMylist = setFlag;
                            break;

                        case 99:

                            break;
                        case 8:

                            dispDebug = setFlag;

                            break;

                        default:
                            AppLog.log("DownAtrFile", "makeIni read syntax error2");
                            break;
                    }
                }
            }
            optR.close();
            option.close();
            // Set only after the whole file has been read, so the 10-second window starts from a
            // full load.
            lastLoadTime = new Date().getTime();


        } catch (Exception e) {
            StorageHelper.closeQuietly(option);
            AppLog.log("DownAtrFile", "makeIni read io error e:" + e.getMessage());
        }
    }

    /**
     * Setters call this before changing a field, so the values written by save start from the
     * file's current contents rather than an old copy.
     */
    private static void refreshIfStale() {
        if (lastLoadTime == 0) {
            load();
        }

        long loadTime = new Date().getTime();

        // 前回の読み込みから10秒を超えていればリロード
        if ((loadTime - lastLoadTime) > 10000) {
            load();
        }
    }

    private static String boolToString(boolean currentValue) {
        return currentValue ? "1" : "0";
    }
}

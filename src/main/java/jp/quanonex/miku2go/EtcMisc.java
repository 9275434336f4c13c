/*
 * Runs checks that may show alerts to the user. It warns when a sync-delete preference is off and,
 * on Android 4.4 or later, tests whether the configured external storage folder is writable,
 * falling back to the default folder when it is not. It also uses the play total to decide when to
 * consult MyPref.checkAnnounce, and shows a random announcement driven by a counter kept in
 * preferences. announceDebugMenu stores its activity in a static field that countUpNumDebug needs,
 * so counting does nothing until announceDebugMenu has run once.
 */
package jp.quanonex.miku2go;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Random;

public final class EtcMisc {

    private static int lastPlayTotal = 0;

    public static void checkSyncDeleteSetting(final Activity activity) {
        // マイリスト同期の削除設定がオフならアナウンスを出す
        if (!MyPref.getSetSyncDeleteMovie(activity) || !MyPref.getSetSyncDeleteMylist(activity)) {
            AppLog.log("EtcMisc", "alart of sync delete off ");
            MyPref.announceSyncDeleteOff(activity);
        }
    }


    // 0:存在しない
    // 1:読めるが書けない
    // 2:読める書ける
    private static int checkStoragePath(String path) {

        AppLog.log("EtcMisc", "CheckPath " + path);

        int bufCode = 0;

        File testRead = new File(path);

        if (testRead.exists()) {
            bufCode = 1;
            AppLog.log("EtcMisc", "CheckPath read ok");

            File testWrite = new File(path + "/test4398");

            if (testWrite.mkdir()) {
                bufCode = 2;
                AppLog.log("EtcMisc", "CheckPath write ok");
                testWrite.delete();
            }


        }
        return bufCode;
    }


    @SuppressLint("NewApi")
    static boolean checkKitkatStorage(Activity activity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        Context context = activity.getApplicationContext();
        if (!MyPref.isSetExternalSd(context)) {
            return false;
        }

        String userRootPath = MyPref.getSdcardDirectory(context);
        String defPath = StorageHelper.getDefaultDirName(1);
        AppLog.log("EtcMisc", "CheckKitkat  Path=" + userRootPath + " sPath=" + defPath);

        // On the default folder only the old "miku2go" folder is checked and an alert may appear;
        // this path always returns false.
        if (userRootPath.equals(defPath)) {
            // ディフォルト場所を使っているので、今まで通りのテストだけ行う
            int testCode = checkStoragePath(StorageHelper.getHomeDirSlash() + "miku2go");
            if (testCode == 2) {
                String s1 = "microSDの古い標準ディレクトリー\"miku2go\"にデータがあるようですが、android4.4以降では\"" + defPath + "\"を標準にしています\n" +
                        "必要であれば、[設定]の[SDカード内のディレクトリー]に,\"miku2go\"を設定してください。";
                StorageHelper.showAlertWithLink
                        (activity, s1, "http://help.example/howto2/kitkat_sd.html");
            }
            if (testCode == 1) {
                // 古いディレクトリーは読めるが書けない
                String s1 = "microSDの古い標準ディレクトリー\"miku2go\"にデータがあるようですが、android4.4以降ではシステム上の制約で\"" + defPath + "\"でないと必要なアクセスができません。\n" +
                        "申し訳ありませんがパソコン等でデータを移動してください";
                StorageHelper.showAlertWithLink
                        (activity, s1, "http://help.example/howto2/kitkat_sd.html");
            }
            return false;
        }
        int user = checkStoragePath(StorageHelper.getHomeDirSlash());
        int sdcard = 0;

        // The second entry is the app folder on secondary external storage when one exists. A null
        // entry means that storage is unavailable, so the check stops.
        File[] files = context.getExternalFilesDirs(null);
        if (files.length >= 2) {
            if (files[1] == null) {
                // パスがない
                return false;
            }
            sdcard = checkStoragePath(files[1].getAbsolutePath());
        }

        // Only when the user's folder is not writable but the app folder is: clear the saved
        // folder, reinitialise the storage paths and return true so the caller knows the paths
        // changed. With fewer than two entries, sdcard stays 0 and the result is false.
        if (user != 2 && sdcard == 2) {
            // ユーザーの指定フォルダーにはアクセス権ないので、デフォルトに変更
            String s1 = "残念ながら、この新しいシステムではmicroSDの";
            s1 += "\"" + userRootPath + "\"のディレクトリーへのアクセスが制限されていて、利用できません。\n";
            s1 += "このアプリからアクセス可能な";
            s1 += "\"" + defPath + "\"に変更します。";
            s1 += "申し訳ありませんが古いディレクトリー上の動画データは、パソコン等で移動してください。";
            StorageHelper.showAlertWithLink
                    (activity, s1, "http://help.example/howto2/kitkat_sd.html");
            MyPref.clearSdcardDirectory(context);
            StorageHelper.initialize(activity.getApplicationContext());
            return true;
        }

        return false;
    }

    public static boolean shouldAnnounce(final Activity activity) {
        if (MyPref.getRateThis(activity)) {
            return false;
        } else if (lastPlayTotal == 0) {
            // スタートアップは飛ばす
            lastPlayTotal = PlayCountStore.getTotal();
            return false;
        } else {
            int count = PlayCountStore.getTotal();
            if (count < 100) {
                lastPlayTotal = count;
                return false;
            }
            // True only when the total crosses a multiple of 60. For example, a baseline of 119
            // and a total of 121 give 1 and 2.
            if (count / 60 != lastPlayTotal / 60) {
                lastPlayTotal = count;
                return MyPref.checkAnnounce(activity);
            }
            return false;
        }
    }

    private static Activity currentActivity;

    // return 0 none
    // 1 Disable
    // 2 display
    public static int announceDebugMenu(final Activity activity) {
        currentActivity = activity;
        if (DownAtrConfig.getNumDailyPickup() <= 0) {
            return 1;
        }

        int count = MyPref.getNumDebug(activity);
        AppLog.log("EtcMisc", "announceDebugMenu  count=" + count);

        // Counts from 40 to 999 and from 1200 to 1999 are eligible, and each call has a one-in-ten
        // chance.
        if ((count >= 40 && count < 1000) || (count >= 1200 && count < 2000)) {
            //アナウンス対象 １０分の１の確率
            Random rnd = new Random();
            int ret = rnd.nextInt(10);

            if (1 == ret) {
                // Jumps to the next thousand to leave the current window: 45 becomes 1000 and 1500
                // becomes 2000, so the same window does not fire again.
                MyPref.setNumDebug(activity, ((count + 1000) / 1000) * 1000);

                String s1 = activity.getString(R.string.etcmisc02) + activity.getString(R.string.etcmisc04) + activity.getString(R.string.etcmisc01);
                s1 += " " + StorageHelper.getAppVersion() + " " + activity.getString(R.string.etcmisc05) + "7" + activity.getString(R.string.etcmisc03);
                StorageHelper.showAlert(activity, s1, false);
                return 2;

            }

        }

        return 0;
    }

    /**
     * Type 1 adds 7 and any other type adds 1. The 3000 cap is checked before adding, so 2999 can
     * become 3006.
     */
    public static void countUpNumDebug(int type) {

        if (currentActivity == null) {
            return;
        }

        int count = MyPref.getNumDebug(currentActivity);
        if (count >= 3000) {
            AppLog.log("EtcMisc", "countUpNumDebug  already max!  not upcount=" + count);
            return;
        }

        int upCount = 1;
        if (type == 1) {
            upCount = 7;
        }

        AppLog.log("EtcMisc", "countUpNumDebug  count=" + count + " up=" + upCount);
        MyPref.setNumDebug(currentActivity, count + upCount);

    }


}

/*
 * Moves everything in the miku2go folder at the external storage root into the app's own external
 * files folder, then restarts the app. MigrateOkListener sets the moving flag and starts MoveTask
 * on the thread pool. The task's constructor shows a progress dialog, doInBackground renames each
 * entry, and onPostExecute reports the result. Whether that report is confirmed or cancelled, an
 * alarm relaunches Miku2Go a second later and the process is killed.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public final class SdCardMover {
    static String targetPath;

    final class MoveRequest {
    }

    /**
     * Class-wide flag: set true by MigrateOkListener and cleared in onPostExecute.
     */
    static boolean moving = false;

    static final class MoveTask extends AsyncTask<MoveRequest, String, MoveResult> {
        Activity activity;
        String sourceDir;
        String targetDir;
        ProgressDialog progressDialog = null;
        protected final void onPostExecute(MoveResult result) {
            SdCardMover.moving = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String disp = (result.success) ? "正常に移行しました。一度、miku2goを停止するので再起動してください。" : "失敗しました。一度、miku2goを停止するので再起動してください。";
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ALERT")
                    .setMessage(disp)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, Miku2Go.class);
                            // The one-shot RTC alarm relaunches Miku2Go a second later and
                            // outlives this process. It must be set before killProcess, which ends
                            // the process at once. RTC does not wake a sleeping device, so the
                            // launch may wait until the device wakes.
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager alarmManager = (AlarmManager) StorageHelper.getContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with the back button, restarts
                            // the app exactly as OK does.
                            Intent intent = new Intent(activity, Miku2Go.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager alarmManager = (AlarmManager) StorageHelper.getContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .show();
        }

        /**
         * Runs on the thread that starts the task, here a dialog click on the UI thread, so the
         * progress dialog is created and shown there. DownList.busy is set before any file moves.
         */
        public MoveTask(Activity param) {
            activity = param;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("移行処理中...");
            progressDialog.setIndeterminate(true);

            DownList.busy = true;

            progressDialog.show();
        }

        protected final MoveResult doInBackground(MoveRequest... params) {
            boolean result = true;
            MoveResult moveResult = new MoveResult();

            sourceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/miku2go";
            AppLog.log("android10m", "from dir:" + sourceDir);
            // This is the fallback when getExternalFilesDirs gives nothing usable. Otherwise the
            // first entry is cut to start at "Android":
            // /storage/emulated/0/Android/data/jp.quanonex.miku2go/files becomes
            // Android/data/jp.quanonex.miku2go/files. If the path has no "Android", the whole
            // absolute path is used.
            targetDir = "Android/data/jp.quanonex.miku2go/files";
            File[] files = StorageHelper.getContext().getExternalFilesDirs(null);
            for (int i = 0;i < files.length;i++) {
                AppLog.log("android10m", "getExternalFIlesDir file=" + files[i]);
            }
            if (files.length > 0) {
                if (files[0] != null) {
                    AppLog.log("EtcStatic", "getExternalFIlesDir file=" + files[0]);
                    String rawBasePath = files[0].getAbsolutePath();
                    int pos = rawBasePath.indexOf("Android");
                    if (pos >= 0) { targetDir = rawBasePath.substring(pos); }
                    else {
                        targetDir = rawBasePath;
                    }
                    AppLog.log("android10m", "getDefaultSdPath path=" + targetDir);
                } else {
                    AppLog.log("android10m", "getDefaultSdPath **can't get** null");
                }
            } else {
                AppLog.log("android10m", "getDefaultSdPath **can't get** too small");
            }

            AppLog.log("android10m", "to   dir:" + targetDir);
            File dir = new File(sourceDir);
            // listFiles returns null if the source folder is missing or unreadable; the move then
            // fails with nothing moved.
            File[] entries = dir.listFiles();
            if (entries == null) {
                entries = new File[0];
                result = false;
            }
            // File.renameTo usually cannot move across filesystems, so each entry moves only if
            // source and target share one. A failure marks the result false, but the remaining
            // entries are still tried.
            for (File f: entries) {
                if (f.isFile() || f.isDirectory()) {
                    String fromfn = f.getAbsolutePath();
                    // Only the source folder's "miku2go" is replaced; the entry's own name is kept.
                    String tofn = sourceDir.replace("miku2go", targetDir) + "/" + f.getName();
                    // For example, sourceDir /storage/emulated/0/miku2go with the relative target
                    // sends entry x to
                    // /storage/emulated/0/Android/data/jp.quanonex.miku2go/files/x.
                    File fromf = new File(fromfn);
                    File tof = new File(tofn);

                    if(fromf.renameTo(tof)){
                        AppLog.log("android10m", "move Ok from:" + fromfn + " to:" + tofn);
                    } else {
                        AppLog.log("android10m", "move NG from:" + fromfn + " to:" + tofn);
                        result = false;
                    }
                }
            }

            // delete runs only if every rename succeeded, and it removes only an empty folder, so
            // success means every entry moved and the folder is gone.
            moveResult.success = result && dir.delete();
            return moveResult;
        }
    }

    /**
     * The private constructor is reachable from MoveTask because both are nested in SdCardMover.
     */
    static final class MoveResult {
        boolean success = false;

        private MoveResult() {
        }
    }

    static final class MigrateOkListener implements DialogInterface.OnClickListener {
        final SdCardMover mover;
        final Activity activity;

        MigrateOkListener(SdCardMover mover0, Activity activity0) {
            mover = mover0;
            activity = activity0;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // MoveRequest is an inner class, so creating one needs an SdCardMover instance; it
            // carries no data, and doInBackground ignores it.
            mover.moving = true;
            SdCardMover.MoveRequest moveRequest = mover.new MoveRequest();
            // THREAD_POOL_EXECUTOR runs the move alongside other AsyncTasks instead of queueing it
            // behind them on the default serial executor.
            new SdCardMover.MoveTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, moveRequest);
        }
    }

    static final class MigrateSkipListener implements DialogInterface.OnClickListener {
        final SdCardMover mover;

        MigrateSkipListener(SdCardMover mover0) {
            mover = mover0;
        }

        /**
         * Does nothing, so skipping starts no move and leaves the files in place.
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
        }
    }

    static final class MigrateCancelListener implements DialogInterface.OnCancelListener {
        final SdCardMover mover;

        MigrateCancelListener(SdCardMover mover0) {
            mover = mover0;
        }

        /**
         * Cancelling the dialog likewise moves nothing.
         */
        @Override
        public final void onCancel(DialogInterface dialog) {
        }
    }
}

package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Starts the move. It sets the static moving flag before the task runs, and onPostExecute clears
 * it.
 */
final class SdCardMover$3 implements DialogInterface.OnClickListener {
    final SdCardMover mover;
    final Activity activity;

    SdCardMover$3(SdCardMover mover0, Activity activity0) {
        mover = mover0;
        activity = activity0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        mover.moving = true;
        SdCardMover.MoveRequest moveRequest = mover.new MoveRequest();
        // Runs on the thread pool, so the move does not wait behind other AsyncTasks on the
        // default serial executor.
        new SdCardMover.MoveTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, moveRequest);
    }
}

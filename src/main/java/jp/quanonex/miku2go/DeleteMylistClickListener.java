/*
 * Removes one movie from a server mylist through AddTask with the stored id and password, then
 * runs the given callback. Dialogs use it as a click handler, and showCopyDialog calls onClick
 * directly with a null dialog; onClick reads neither argument.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

final class DeleteMylistClickListener implements DialogInterface.OnClickListener {
   final AddMyListHelper helper;
   final MovieInfo movie;
   final String mylistId;
   final String id;
   final String pass;
   final AddMyListHelper.Callback callback;

   DeleteMylistClickListener(AddMyListHelper helper, MovieInfo movie, String mylistId, String id, String pass, AddMyListHelper.Callback callback) {
      this.helper = helper;
      this.movie = movie;
      this.mylistId = mylistId;
      this.id = id;
      this.pass = pass;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      AppLog.log("AddMyList", "DelMyList Movie=" + this.movie.label + " List=" + this.mylistId);
      // isTwoStep is false: the stored id and password are used first, and a two-step prompt
      // follows only if login returns 6.
      AddMyListHelper.AddRequest request = this.helper.new AddRequest(this.id, this.pass, false, this.movie.baseName, this.mylistId, false);
      AddMyListHelper.addTask = new AddMyListHelper.AddTask(this.helper.activity, false);
      AddMyListHelper.addTask.listener = new AddMyListHelper.AddTask.AddListener() {
         @Override
         public final void onResult(AddMyListHelper.AddResult result, Activity resultActivity, String resultMovie, String resultMylist) {
            // On 6 the delete is retried with a two-step code; that retry reports to the helper's
            // own listener, not to this callback.
            if (result.resultCode == 6) {
               helper.showTwoStepCode(resultActivity, resultMovie, resultMylist, false);
            }

            AppLog.log("AddMylist", "DelMyList delete ret:" + result.resultCode + " st:" + result.message);
            // onPostExecute passes 104 here only for a delete whose message contains NOT_FOUND, so
            // an entry already gone from the server also counts as removed.
            if (result.resultCode == 0 || result.resultCode == 104) {
               callback.onComplete();
            }

         }
      };
      AppLog.log("AddMyList", "DelMyList Start task");
      AddMyListHelper.addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AddMyListHelper.AddRequest[]{request});
   }
}

/*
 * Adds a movie to a mylist through dialogs, either to a server mylist by a background login then
 * add, or to an inner list by copying the movie's files on disk. showAddMylistDialog offers fixed
 * and inner lists. A server target runs AddTask, and when login returns 6 its listener opens
 * showTwoStepCode, which replays the request with the typed code and device name. showCopyDialog
 * copies into an inner list, then chains DeleteMylistClickListener to remove the movie from the
 * server mylist and reports through the Callback given to setCallback. The chosen list position
 * lives in the static selectedGroup, loaded by the constructor and saved to a small file whenever
 * it changes.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AddMyListHelper {
   /**
    * Captures the quoted value of a line such as AddMyListGroup="2"; loadGroupIndex feeds it to
    * Integer.parseInt, so a non-numeric value throws and ends that load with result 1.
    */
   private static final Pattern groupPattern = Pattern.compile("AddMyListGroup=\"(.+?)\"");
   /**
    * Index into the candidate list of showAddMylistDialog, shared by every helper instance; it is
    * reset to 0 when it falls outside the candidates at show time.
    */
   private static int selectedGroup;
   /**
    * Static, so starting a new task replaces the reference to the previous one rather than
    * tracking both.
    */
   static AddTask addTask;
   Activity activity = null;
   /**
    * Set through setCallback; the delete paths call onComplete on it directly once a removal
    * succeeds.
    */
   Callback listener;
   /**
    * Directory name of the list being browsed, used as the copy source when an inner list is
    * chosen in showAddMylistDialog.
    */
   private String currentMylist = null;
   private static CopyTask copyTask;

   public AddMyListHelper(Activity activity) {
      this.activity = activity;
      // Loads the saved position into the shared static field; its 0 or 1 status is ignored here.
      loadGroupIndex();
   }

   /**
    * Asks for a two-step code and a device name, prefilled from CookieStorage, then reruns the add
    * or delete with them; isAdd picks both the operation and the progress title.
    */
   final void showTwoStepCode(final Activity parentActivity, final String movie, final String mylist, final boolean isAdd) {
      AppLog.log("AddMylist", "twostep_textin for reflesh mylist or add mylist or del mylist");
      AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
      LayoutInflater inflater = parentActivity.getLayoutInflater();
      View view = inflater.inflate(R.layout.twostep_code, (ViewGroup)null);
      final EditText codeField = (EditText)view.findViewById(R.id.twostep_code);
      final EditText deviceNameField = (EditText)view.findViewById(R.id.twostep_device_name);
      deviceNameField.setText(CookieStorage.getDeviceLabel());
      builder.setTitle(StorageHelper.getStringById(R.string.downlist_mes126)).setView(view).setPositiveButton("OK", new OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            String code = codeField.getText().toString();
            String deviceName = deviceNameField.getText().toString();
            AppLog.log("SongList", "twostep_textin code: " + code + " device_name:" + deviceName);
            AppLog.log("SongList", "twostep_textin movie:" + movie + " mylist" + mylist);
            // isTwoStep is true here, because this request carries the code the user typed, not
            // the stored account.
            AddMyListHelper.AddRequest request = new AddMyListHelper.AddRequest(code, deviceName, true, movie, mylist, isAdd);
            // The AddTask constructor shows its progress dialog at once, so the task is built here
            // in the click handler, on the UI thread.
            AddMyListHelper.addTask = new AddMyListHelper.AddTask(AddMyListHelper.this.activity, isAdd);
            AddMyListHelper.addTask.listener = new AddMyListHelper.AddTask.AddListener() {
               @Override
               public final void onResult(AddMyListHelper.AddResult result, Activity resultActivity, String resultMovie, String resultMylist) {
                  // Only a successful delete notifies the helper's callback. AddTask also calls
                  // this listener with 104 for a delete it treats as already done, and that case
                  // does not reach the callback here, unlike in DeleteMylistClickListener.
                  if (!isAdd && result.resultCode == 0) {
                     AddMyListHelper.this.listener.onComplete();
                  }

               }
            };
            // execute runs on AsyncTask's default serial executor, while the other call sites use
            // THREAD_POOL_EXECUTOR.
            AddMyListHelper.addTask.execute(new AddMyListHelper.AddRequest[]{request});
         }
      }).setNegativeButton("Cancel", new NoopClickListener(this)).show();
   }

   /**
    * Offers the fixed and inner lists with the remembered position preselected. The stored id and
    * password are read up front for a server add.
    */
   public final void showAddMylistDialog(final MovieInfo movie, final String currentMylist) {
      final String id = MyPref.getId(activity.getBaseContext());
      final String pass = MyPref.getPass(activity.getBaseContext());
      this.currentMylist = currentMylist;
      new MyListStore();
      List<MyListItem> allLists = new ArrayList<MyListItem>();
      MyListStore.readList(allLists);
      final List<MyListItem> candidates = new ArrayList<MyListItem>();

      int index;
      for(index = 0; index < allLists.size(); ++index) {
         MyListItem item = allLists.get(index);
         // Only fixed or inner lists become candidates, in the order MyListStore.readList returned
         // them.
         if (item.isFixed() || item.isInner()) {
            candidates.add(item);
         }
      }

      String[] labels = new String[candidates.size()];

      for(index = 0; index < candidates.size(); ++index) {
         // labels[i] describes candidates[i], so the index the dialog reports maps straight back
         // to a list; the "in: " prefix marks inner lists.
         if (candidates.get(index).isInner()) {
            labels[index] = "in: " + candidates.get(index).name;
         } else {
            labels[index] = candidates.get(index).name;
         }
      }

      // For example, a saved position of 5 with only 3 candidates becomes 0. With no candidates it
      // is also 0, and the OK handler's range check then does nothing.
      if (selectedGroup < 0 || selectedGroup >= candidates.size()) {
         selectedGroup = 0;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(StorageHelper.getStringById(R.string.add_mylist_mes01)).setSingleChoiceItems(labels, selectedGroup, new OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            // The position is saved on each tap that changes it, not when OK is pressed, so it
            // persists even if the dialog is cancelled.
            if (selectedGroup != which) {
               selectedGroup = which;
               saveGroupIndex();
            }

         }
      }).setPositiveButton(StorageHelper.getStringById(R.string.add_mylist_mes02), new OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            // Guards the empty case, where position 0 has no matching list.
            if (selectedGroup >= 0 && selectedGroup < candidates.size()) {
               MyListItem target = candidates.get(selectedGroup);
               AppLog.log("SongList", "AddMyList Movie=" + movie.baseName + " List=" + target.name);
               // An inner target needs no login; the files are copied from currentMylist, and this
               // CopyTask has no listener, so nothing follows the copy.
               if (target.isInner()) {
                  AddMyListHelper.CopyParams params = new CopyParams(AddMyListHelper.this.currentMylist, target, movie);
                  AddMyListHelper.copyTask = new AddMyListHelper.CopyTask(AddMyListHelper.this.activity);
                  AddMyListHelper.copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CopyParams[]{params});
               } else {
                  // The stored account and password are passed as the code and device name fields,
                  // with isTwoStep false.
                  AddMyListHelper.AddRequest request = new AddMyListHelper.AddRequest(id, pass, false, movie.baseName, target.id, true);
                  AddMyListHelper.addTask = new AddMyListHelper.AddTask(AddMyListHelper.this.activity, true);
                  AddMyListHelper.addTask.listener = new AddMyListHelper.AddTask.AddListener() {
                     @Override
                     public final void onResult(AddMyListHelper.AddResult result, Activity resultActivity, String resultMovie, String resultMylist) {
                        // 6 is the login result that makes AddTask hand control back here instead
                        // of alerting; the add is then retried with a typed two-step code.
                        if (result.resultCode == 6) {
                           AddMyListHelper.this.showTwoStepCode(resultActivity, resultMovie, resultMylist, true);
                        }

                     }
                  };
                  AppLog.log("SongList", "AddMyList Start task");
                  AddMyListHelper.addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AddMyListHelper.AddRequest[]{request});
               }
            }

         }
      }).setNegativeButton(StorageHelper.getStringById(R.string.add_mylist_mes03), new NoopClickListener(this)).show();
   }

   /**
    * Must be called before a delete flow finishes, since the delete paths invoke this callback.
    */
   public final void setCallback(Callback callback) {
      this.listener = callback;
   }

   /**
    * Shows the inner lists, copies the movie into the chosen one and, once the copy is done,
    * removes the movie from the server mylist currentMylist. The callback runs when it is gone.
    */
   public final void showCopyDialog(final MovieInfo movie, final String currentMylist) {
      // Credentials are read now for the server delete that follows the copy.
      final String id = MyPref.getId(activity.getBaseContext());
      final String pass = MyPref.getPass(activity.getBaseContext());
      List<MyListItem> allLists = new ArrayList<MyListItem>();
      MyListStore.readList(allLists);
      final List<MyListItem> candidates = new ArrayList<MyListItem>();

      // Only inner lists can receive a copy here; fixed server lists are left out.
      for(MyListItem item : allLists) {
         if (item.isInner()) {
            candidates.add(item);
         }
      }

      String[] labels = new String[candidates.size()];

      for(int index = 0; index < candidates.size(); ++index) {
         labels[index] = "in: " + candidates.get(index).name;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // setItems closes the dialog on the first tap with no confirm step; with no inner lists only
      // the title and the cancel button appear.
      builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("コピー先の内部マイリストを選んでください").setItems(labels, new OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            // which indexes candidates directly, because labels were built in the same order.
            AddMyListHelper.CopyParams params = new CopyParams(currentMylist, candidates.get(which), movie);
            AddMyListHelper.copyTask = new AddMyListHelper.CopyTask(AddMyListHelper.this.activity);
            // The server removal starts only after the copy, since the callback deletes the files
            // here.
            AddMyListHelper.copyTask.listener = new Callback() {
               @Override
               public void onComplete() {
                  // Reuses the delete listener by calling onClick with a null dialog, which its
                  // onClick does not read; the helper's own listener is passed on so it fires
                  // after the server delete.
                  new DeleteMylistClickListener(AddMyListHelper.this, movie, currentMylist, id, pass, AddMyListHelper.this.listener).onClick(null, 0);
               }
            };
            AddMyListHelper.copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CopyParams[]{params});
         }
      }).setNegativeButton(StorageHelper.getStringById(R.string.add_mylist_mes03), new NoopClickListener(this)).show();
   }

   /**
    * Copies the movie file, its .atr and its .jpeg from one list directory under the home
    * directory to the one named by list.id, then records the movie in the target list. It runs on
    * CopyTask's background thread. For example, fromDir "abc", list.id "xyz" and baseName "m1"
    * copy home/abc/m1.atr to home/xyz/m1.atr.
    */
   public static void copyMovieFiles(String fromDir, MyListItem list, MovieInfo movie) {
      AppLog.log("AddMylist", "copy2Inner ");
      // fromDir arrives as a list name and is turned into a full directory path ending in a slash.
      fromDir = StorageHelper.getHomeDirSlash() + fromDir + "/";
      String toDir = StorageHelper.getHomeDirSlash() + list.id + "/";
      AppLog.log("AddMylist", "copy2Inner from dir:" + fromDir + " to:" + toDir);
      File source = new File(fromDir + movie.getFileName());
      String target = toDir + movie.getFileName();
      // FileCopier.copyFile takes the target path first and the source File second.
      FileCopier.copyFile(target, source, null);
      source = new File(fromDir + movie.baseName + ".atr");
      target = toDir + movie.baseName + ".atr";
      FileCopier.copyFile(target, source, null);
      source = new File(fromDir + movie.baseName + ".jpeg");
      target = toDir + movie.baseName + ".jpeg";
      FileCopier.copyFile(target, source, null);
      MovieList library = new MovieList();
      // Makes sure the target list's directory exists, then loadList fills movies for that list's
      // id and name before addMovie records the title and the file name.
      MovieList.makeDir(list.id);
      ArrayList<MovieInfo> movies = new ArrayList<MovieInfo>();
      library.loadList(list.id, list.name, movies);
      library.addMovie(movie.title, movie.baseName + movie.extension);
      AppLog.log("AddMylist", "copy2Inner end");
   }

   /**
    * The file that holds the saved selectedGroup.
    */
   private static String getGroupFilePath() {
      return StorageHelper.getHomeDirSlash() + "/addmylist.atr";
   }

   /**
    * Returns 0 after a full read and 1 if any exception occurs, including a non-numeric value. The
    * last matching line wins, a negative value becomes 0, and a missing file resets the position
    * to 0.
    */
   private static int loadGroupIndex() {
      int result = 1;

      try {
         String path = getGroupFilePath();
         File file = new File(path);
         if (file.exists()) {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader);

            while(true) {
               String line = reader.readLine();
               if (line == null) {
                  reader.close();
                  fileReader.close();
                  AppLog.log("AddMylist", "read AddMyListGroup=" + selectedGroup + " ");
                  break;
               }

               Matcher matcher = groupPattern.matcher(line);
               if (matcher.find()) {
                  selectedGroup = Integer.parseInt(matcher.group(1));
                  if (selectedGroup < 0) {
                     selectedGroup = 0;
                  }
               }
            }
         } else {
            selectedGroup = 0;
         }

         result = 0;
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Overwrites the file with a single line in the form groupPattern reads; returns 0 on success
    * and 1 if the write throws.
    */
   public static int saveGroupIndex() {
      int result = 1;

      try {
         String path = getGroupFilePath();
         File file = new File(path);
         if (!file.exists()) {
            file.delete();
         }

         AppLog.log("AddMyList", "write biasbase=" + selectedGroup);
         FileWriter writer = new FileWriter(path);
         // For example, selectedGroup 2 writes AddMyListGroup="2".
         writer.write("AddMyListGroup=\"" + Integer.toString(selectedGroup) + "\"\n");
         writer.close();
         result = 0;
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Base class with a no-op onComplete; callers subclass it and override the method.
    */
   public static class Callback {
      public void onComplete() {
      }
   }

   /**
    * A non-static inner class, so each instance needs an enclosing helper, hence helper.new
    * AddRequest in DeleteMylistClickListener. code and deviceName hold either the typed two-step
    * values or the stored id and password, depending on isTwoStep.
    */
   final class AddRequest {
      String code;
      String deviceName;
      boolean isTwoStep;
      String movie;
      String mylist;
      boolean isAdd;

      AddRequest(String code, String deviceName, boolean isTwoStep, String movie, String mylist, boolean isAdd) {
         this.code = code;
         this.deviceName = deviceName;
         this.isTwoStep = isTwoStep;
         this.movie = movie;
         this.mylist = mylist;
         this.isAdd = isAdd;
         AppLog.log("AddMyListCall", movie + " Type=" + mylist);
      }
   }

   /**
    * Logs in unless the login flag is already set, then adds the movie to the mylist or deletes
    * it, and turns the outcome into an AddResult. A login failure keeps its nonzero login code,
    * and a mylist failure is shifted into the 100s. The constructor sets DownList.busy and shows a
    * progress dialog, so it must be called on the UI thread.
    */
   public static final class AddTask extends AsyncTask {
      Activity activity;
      ProgressDialog progress;
      private boolean running;
      boolean isAdd;
      String movieId;
      String mylistId;
      AddMyListHelper.AddTask.AddListener listener;

      /**
       * forAdd only chooses the progress title; the operation itself comes from the request's
       * isAdd.
       */
      public AddTask(Activity activity, boolean forAdd) {
         this.activity = activity;
         this.progress = new ProgressDialog(this.activity);
         if (forAdd) {
            this.progress.setTitle(StorageHelper.getStringById(R.string.add_mylist_mes07));
         } else {
            this.progress.setTitle(StorageHelper.getStringById(R.string.add_mylist_mes08));
         }

         this.progress.setIndeterminate(true);
         DownList.busy = true;
         this.progress.show();
         this.running = true;
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         AddMyListHelper.AddRequest[] requests = (AddMyListHelper.AddRequest[])params;
         AppLog.log("AddMylist doInBackground", "start");
         LoginClient loginClient = new LoginClient();
         AddResult result = new AddResult();
         this.movieId = requests[0].movie;
         this.mylistId = requests[0].mylist;
         this.isAdd = requests[0].isAdd;
         int code;

         // When LoginClient reports its flag as set, login is skipped and treated as successful,
         // code 0.
         if (LoginClient.isDownProcessingFlag()) {
            AppLog.log("AddMylist doInBackground", "already login");
            code = 0;
         } else {
            AppLog.log("AddMylist doInBackground", "login");
            code = loginClient.login(requests[0].code, requests[0].deviceName, requests[0].isTwoStep);
         }

         // A login failure stops here with no mylist call; any code without a case gets the
         // generic message.
         if (code != 0) {
            result.resultCode = code;
            int messageId;
            switch(code) {
            case 2:
               messageId = R.string.downlist_mes109;
               break;
            case 3:
               messageId = R.string.downlist_mes106;
               break;
            case 4:
               messageId = R.string.downlist_mes107;
               break;
            case 5:
               messageId = R.string.downlist_mes108;
               break;
            case 6:
               messageId = R.string.downlist_mes124;
               break;
            case 7:
               messageId = R.string.downlist_mes125;
               break;
            default:
               messageId = R.string.downproc_mes05;
            }

            result.message = StorageHelper.getStringById(messageId);
         } else {
            AppLog.log("AddMylist doInBackground", "login ok");
            // One-slot out parameter the client may fill; only the code 4 message includes it.
            String[] detail = new String[1];
            if (this.isAdd) {
               code = loginClient.addToMylist(this.mylistId, this.movieId, detail);
            } else {
               code = loginClient.deleteFromMylist(this.mylistId, this.movieId, detail);
            }

            String message;
            switch(code) {
            case 1:
               message = StorageHelper.getStringById(R.string.add_mylist_mes09);
               break;
            case 2:
               message = StorageHelper.getStringById(R.string.add_mylist_mes10);
               break;
            case 3:
               message = StorageHelper.getStringById(R.string.add_mylist_mes11);
               break;
            case 4:
               message = StorageHelper.getStringById(R.string.add_mylist_mes12) + detail[0] + StorageHelper.getStringById(R.string.add_mylist_mes13);
               break;
            case 5:
               message = StorageHelper.getStringById(R.string.add_mylist_mes14);
               break;
            case 6:
               message = StorageHelper.getStringById(R.string.add_mylist_mes15);
               break;
            default:
               message = StorageHelper.getStringById(R.string.add_mylist_mes16);
            }

            result.message = message;
            // Mylist operation errors are reported offset by 100.
            if (code == 0) {
               result.resultCode = 0;
            } else {
               // For example, code 4 becomes 104, which onPostExecute and
               // DeleteMylistClickListener both check.
               result.resultCode = code + 100;
            }
         }

         return result;
      }

      @Override
      protected final void onPostExecute(Object resultObject) {
         AddMyListHelper.AddResult result = (AddMyListHelper.AddResult)resultObject;
         if (this.progress != null && this.progress.isShowing()) {
            this.progress.dismiss();
         }

         this.progress = null;
         if (result.resultCode == 6 && this.listener != null) {
            AppLog.log("GetMListRet.onPostExecute", "twostep login");
            this.listener.onResult(result, this.activity, this.movieId, this.mylistId);
            return;
         }

         AppLog.log("AddMylist", "onPostExecut iRetCode:" + result.resultCode + " mes:" + result.message);
         boolean alreadyDeleted;
         // A delete that fails with 104 and a message containing NOT_FOUND counts as done: the
         // success toast is shown and the listener receives 104.
         if (!this.isAdd && result.resultCode == 104 && result.message.contains("NOT_FOUND")) {
            AppLog.log("AddMylist", "already deleted by server mylist");
            alreadyDeleted = true;
         } else {
            alreadyDeleted = false;
         }

         if (result.resultCode != 0 && !alreadyDeleted) {
            StorageHelper.showAlert(this.activity, result.message, false);
         } else {
            String text;
            if (this.isAdd) {
               text = StorageHelper.getStringById(R.string.add_mylist_mes17);
            } else {
               text = StorageHelper.getStringById(R.string.add_mylist_mes18);
            }

            Toast.makeText(this.activity, text, Toast.LENGTH_LONG).show();
            AddMyListHelper.AddTask.AddListener callback = this.listener;
            if (callback != null) {
               callback.onResult(result, this.activity, this.movieId, this.mylistId);
            }
         }

         this.running = false;
      }

      /**
       * Base class with a no-op onResult; callers subclass it.
       */
      public static class AddListener {
         public void onResult(AddMyListHelper.AddResult result, Activity activity, String movie, String mylist) {
         }
      }
   }

   /**
    * resultCode is 0 on success, the nonzero login code on login failure, or the mylist code plus
    * 100; message holds the text shown to the user.
    */
   static final class AddResult {
      int resultCode;
      String message;
   }

   /**
    * fromDir is a list directory name relative to the home directory, not a full path.
    */
   final class CopyParams {
      String fromDir;
      MyListItem list;
      MovieInfo movie;

      CopyParams(String fromDir, MyListItem list, MovieInfo movie) {
         AppLog.log("AsyncAddInner", " from:" + fromDir + " to:" + list.name + " movie:" + movie.title);
         this.fromDir = fromDir;
         this.list = list;
         this.movie = movie;
      }
   }

   /**
    * Runs copyMovieFiles off the UI thread behind a progress dialog, then shows the "added" toast
    * and calls its listener. Because copyMovieFiles returns no status, the listener runs after
    * every copy that returns.
    */
   public static final class CopyTask extends AsyncTask {
      Activity activity;
      ProgressDialog progress;
      private boolean running;
      AddMyListHelper.Callback listener;

      public CopyTask(Activity activity) {
         this.activity = activity;
         this.progress = new ProgressDialog(this.activity);
         this.progress.setTitle("copying...");
         this.progress.setIndeterminate(true);
         this.progress.show();
         this.running = true;
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         AddMyListHelper.CopyParams[] copyParams = (AddMyListHelper.CopyParams[])params;
         // An empty marker object only; onPostExecute does not read it.
         AddMyListHelper.EmptyResult result = new AddMyListHelper.EmptyResult();
         AppLog.log("AddMylist", "copy2Inner task start");
         AddMyListHelper.copyMovieFiles(copyParams[0].fromDir, copyParams[0].list, copyParams[0].movie);
         AppLog.log("AddMylist", "copy2Inner task end");
         return result;
      }

      @Override
      protected final void onPostExecute(Object result) {
         ProgressDialog dialog = this.progress;
         if (dialog != null && dialog.isShowing()) {
            this.progress.dismiss();
         }

         this.progress = null;
         Toast.makeText(this.activity, "added", Toast.LENGTH_LONG).show();
         this.running = false;
         if (this.listener != null) {
            this.listener.onComplete();
         }
      }
   }

   static final class EmptyResult {
   }
}

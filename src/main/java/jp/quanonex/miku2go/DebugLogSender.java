/*
 * Collects debug text in two static lists, writes it with device details into a log file under the
 * home directory, and uploads that file in the background as a multipart HTTP POST once the user
 * agrees in a dialog. appendDebugLog and appendExtraLog fill the lists, and writeLogFile dumps
 * them into the file. confirmSend offers the upload only when that file exists. The static sending
 * flag blocks a second dialog or upload until the user answers or the upload task finishes.
 * Choosing cancel or finishing an upload deletes the file; dismissing the dialog keeps it.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

/**
 * デバッグ情報をweb server に送ります
 */
public final class DebugLogSender {


	final class UploadRequest {

	}

	/**
	 * Holds the code from uploadFile: 0 sent and acknowledged, 1 no reply line starting with OK, 2
	 * log file missing, 3 exception during transfer.
	 */
	static final class UploadResult {

		int status;
	}

	Activity activity = null;

	public DebugLogSender(Activity parent) {
		activity = parent;
	}

	// web server へログを送信します
	final void confirmSend() {
		// Returning here leaves sending untouched, so a call with no log file changes no state.
		if (logFileExists() == false) {
			return;
		}
		// sending is static, so this check also holds across separate DebugLogSender instances.
		if (sending) {
			return;
		}
		sending = true;
		// ダイアログで確認
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("デバッグ情報送信のお願い");
		builder.setMessage("ニコニコ動画からの応答が、想定外のものであったため、申し訳ありませんが停止しました。"
				+ "この応答に対する処理を作るために、よろしければ応答データを、miku2goの作者へ向けて送信させてください。\n"
				+ "OKを押すと自動的に送信されます。送信する情報にパスワードやメールアドレス、本名が含まれる事はありません。"
				+ "ただし、非公開のマイリストが含まれます。\n"
				+ "お送りいただいた情報は、miku2goの作成以外の目的には使いません。");
		// sending stays true after OK; only the task's onPostExecute clears it, once the upload
		// ends.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int id) {
				UploadRequest request = new UploadRequest();
				uploadTask = new LogUploadTask(activity);
				uploadTask.execute(new UploadRequest[] { request });
			}
		});
		// Declining deletes the log file without sending it, so the same report is not offered
		// again.
		builder.setNegativeButton("ｷｬﾝｾﾙ", new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int id) {
				String fileName = getLogFilePath();
				File logFile = new File(fileName);
				if (logFile.exists()) {
					// 送らずに削除
					logFile.delete();
				}
				sending = false;
			}
		});
		// Dismissing the dialog without pressing a button keeps the log file, so a later
		// confirmSend can offer it again.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface arg0) {
				sending = false;
			}
		});

		builder.show();
	}

	/**
	 * ログ送信またはキャンセルが走っているか。
	 */
	static boolean sending = false;
	/**
	 * Holds the most recently started upload task.
	 */
	static LogUploadTask uploadTask;

	private static String getLogFilePath() {
		return StorageHelper.getHomeDirSlash() + "PostLog.txt";
	}

	private static boolean logFileExists() {
		String sourceFileName = getLogFilePath();
		File input = new File(sourceFileName);
		return input.exists();
	}

	/**
	 * doInBackground runs uploadFile on a worker thread, and onPostExecute then reports the result
	 * and resets the shared state on the UI thread.
	 */
	static public final class LogUploadTask extends AsyncTask {

		private boolean running;

		ProgressDialog progressDialog;

		Activity activity;

		@Override
		protected final void onPostExecute(Object uploadResult2) {
			// The cast holds because doInBackground returns an UploadResult.
			UploadResult uploadResult = (UploadResult) uploadResult2;

			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			progressDialog = null;

			// Only status 0 counts as success; codes 1, 2 and 3 all show the same failure message.
			if (uploadResult.status == 0) {
				Toast.makeText(activity, "送信しました。ご協力、ありがとうございます。", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity,
						"送信できなかったようです。別の機会にお願いもうしあげます。",
						Toast.LENGTH_LONG).show();
			}
			
			running = false;
			// Clearing the outer class's static flag lets confirmSend show a new dialog.
			DebugLogSender.sending = false;
			// The log file is deleted whatever the status, so a failed report is not retried.
			String fileName = getLogFilePath();
			File logFile = new File(fileName);
			if (logFile.exists()) {
				logFile.delete();
			}
		}

		/**
		 * Builds and shows the progress dialog at once, so the task must be constructed where UI
		 * calls are allowed; it also marks DownList.busy.
		 */
		public LogUploadTask(Activity activity) {
			this.activity = activity;
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setTitle("デバッグ情報　アップロード中...");
			progressDialog.setIndeterminate(true);
			DownList.busy = true;
			progressDialog.show();
			running = true;
		}

		/**
		 * Returns early with 2 when the file is missing; an exception anywhere in the transfer
		 * yields 3.
		 */
		private static int uploadFile() {
			int status = 1;
			BufferedInputStream inputStream = null;
			DataOutputStream out = null;
			InputStream inStream = null;
			
			try {
				AppLog.log("PostFile", "File Post Start");
				String sourceFileName = getLogFilePath();
				// アップロードするファイルオブジェクト
				File file = new File(sourceFileName);
				if (!file.exists()) {
					AppLog.log("PostFile", "file not found");
					return 2;
				}
				String boundary = generateBoundary(); // バウンダリ
				String baseUrl = "http://logs.example/cgi-bin/upload/upload.cgi";
				URL url = new URL(baseUrl);									// 送信先URL
				URLConnection con = url.openConnection();

				// Enabling output makes an HTTP URLConnection send its request as a POST.
				con.setDoOutput(true);		// POSTの許可

				// HTTP POST によるファイルアップロードで必須の設定
				con.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				AppLog.log("PostFile", "set url");

				out = new DataOutputStream(
						con.getOutputStream());
				AppLog.log("PostFile", "start file transfer");
				// テキストフィールドの送信
				out.writeBytes("--" + boundary + "\r\n");

				// tag を出力
				out.writeBytes("Content-Disposition: form-data; name=\"tag\"\r\n");
				out.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
				// Example: on 5 March at 14:10 Tokyo time, month is 2 (zero-based), so the tag is
				// (2+1+10)*(5+14) = 13*19 = 247.
				Time time = new Time("Asia/Tokyo");
				time.setToNow();
				// tag の値は東京時間の現在時刻から求める
				out.writeBytes(String.valueOf((time.month + 1 + time.minute)
						* (time.monthDay + time.hour)));
				out.writeBytes("\r\n");

				// ファイルを扱う<INPUTフィールド>を送信
				out.writeBytes("--" + boundary + "\r\n");
				// name が "uploaded_file "であること。
				out.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"");
				// writeBytes keeps only the low byte of each char, so the file name is encoded to
				// Shift_JIS bytes and written with write.
				out.write(file.getName().getBytes("Shift_JIS"));
				out.writeBytes("\"\r\n");
				out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

				//ファイル内容を書き込む
				inputStream = new BufferedInputStream(
						new FileInputStream(file));
				int byteData;
				// Copies one byte per call; the BufferedInputStream keeps each call from hitting
				// the file.
				while ((byteData = inputStream.read()) != -1) {
					out.write(byteData);
				}
				out.writeBytes("\r\n");
				AppLog.log("PostFile", "end file transfer");

				inputStream.close();

				// フッタを出力;バッファリングされたデータを全て書き出す
				out.writeBytes("--" + boundary + "--");
				out.flush();
				out.close();

				AppLog.log("PostFile", "open response");
				//200番台以外のレスポンスがあると InputStreamが開けない。
				inStream = con.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				String line;
				while ((line = reader.readLine()) != null) {
					AppLog.log("PostFile", "response:" + line);
					// Any reply line starting with OK sets success; without one, status keeps its
					// initial 1.
					if (line.startsWith("OK")) {
						status = 0;
					}
				}
				inStream.close();
				// 送信後ファイルを削除
				file.delete();
			}
			 catch (Exception e) {
				status = 3;
				AppLog.log("PostFile", "error" + e.getMessage());
				// Streams that are still open after the failure are closed here.
				StorageHelper.closeQuietly(inputStream, inStream, out);
			}

			return status;
		}

		/**
		 * Picks 40 characters from a 64-character alphabet (10 digits, 26 lower, 26 upper, two
		 * symbols), so the boundary is unlikely to appear in the log text.
		 */
		private static String generateBoundary()
		{
			StringBuilder retval = new StringBuilder();
			String digits = "1234567890";	//見やすいように
			String lower = "abcdefghijklmnopqrstuvwxyz";
			String upper = lower.toUpperCase();
			String symbols = "-_";
			String chars = digits + lower + upper + symbols;		//結合
			int charCount = chars.length();
			Random random = new Random();
			for (int i = 0; i < 40; ++i) {
				int pos = random.nextInt(charCount);
				retval.append(chars.substring(pos, pos + 1));
			}
			return retval.toString();
		}

		@Override
		protected final Object doInBackground(Object[] task) {
			UploadResult result = new UploadResult();
			result.status = uploadFile();
			return result;
		}

	}

	/**
	 * 送信待ち行列。
	 */
	static ArrayList<String> debugLog;

	static {
		debugLog = new ArrayList<String>();
	}

	static void clearDebugLog() {
		if (debugLog == null) {
			return;
		}
		debugLog.clear();
	}

	/**
	 * A newline is added to each entry, so writeLogFile puts every appended chunk on its own line.
	 */
	static void appendDebugLog(String html) {
		if (debugLog == null) {
			return;
		}
		debugLog.add(html + "\n");
	}

	/**
	 * 送信待ち追加情報行列。
	 */
	static ArrayList<String> extraLog;

	static {
		extraLog = new ArrayList<String>();
	}

	static void clearExtraLog() {
		if (extraLog == null) {
			return;
		}
		extraLog.clear();
	}

	/**
	 * Unlike appendDebugLog, no separator is added; the caller supplies any line break.
	 */
	static void appendExtraLog(String text) {
		if (extraLog == null) {
			return;
		}
		extraLog.add(text);
	}

	/**
	 * Replaces the log file with version and device lines, a label line built from html, then all
	 * extraLog entries and all debugLog entries in insertion order. It does not clear the lists.
	 */
	final static void writeLogFile(String html) {
		FileWriter out = null;
		try {
			String sourceFileName = getLogFilePath();
			File file = new File(sourceFileName);
			if (file.exists()) {
				file.delete();
			}
			out = new FileWriter(getLogFilePath());
			out.write("miku2go Ver\t="
					+ StorageHelper.getAppVersion() + "\r\n");
			out.write("SD path\t\t=" + StorageHelper.getHomeDirSlash() + "\r\n");
			out.write("MANUFACTURE\t=" + android.os.Build.MANUFACTURER
					+ "\r\n");
			out.write("DEVICE\t\t=" + android.os.Build.DEVICE
					+ "\r\n");
			out.write("OS VERSION\t=" + android.os.Build.VERSION.RELEASE
					+ "\r\n");
			out.write("OS INCREMENTAL\t=" + android.os.Build.VERSION.INCREMENTAL
					+ "\r\n");
			out.write("**" + html + "********************************************\r\n");
			out.write("**start*************************************************\r\n");
			if (extraLog != null) {
				for (int i = 0; i < extraLog.size(); i++) {
					out.write(extraLog.get(i));
				}
			}
			out.write("\n\n**html**************************************************\r\n");
			if (debugLog != null) {
				for (int i = 0; i < debugLog.size(); i++) {
					out.write(debugLog.get(i));
				}
			}
			out.close();
		} catch (Exception e) {
			// A write failure leaves a partial file, which confirmSend will still offer to send.
			StorageHelper.closeQuietly(out);
		}
	}
}

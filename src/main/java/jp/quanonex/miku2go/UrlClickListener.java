/*
 * Dialog button listener that parses the stored URL and starts an ACTION_VIEW intent from the
 * given activity. The constructor fixes finish to false, so that activity stays open after the
 * link opens.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlClickListener implements DialogInterface.OnClickListener {

	final String url;
	final Activity activity;
	final boolean finish;

	UrlClickListener(String s, Activity a) {
		url = s;
		activity = a;
		finish = false;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
		if(finish) activity.finish();
	}
}

/*
 * Dialog cancel listener that finishes its activity only when finish is true; the single
 * constructor sets it false, so cancelling leaves the activity open.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
	final boolean finish;
	final Activity activity;

	CancelDismissListener(final Activity a) {
		finish = false;
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface arg0) {
		if(finish) activity.finish();
	}
}

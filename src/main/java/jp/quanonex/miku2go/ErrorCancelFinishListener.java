/*
 * Cancel listener that finishes the given activity on cancel exactly when the constructor's flag f
 * was true; otherwise it does nothing.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;

final class ErrorCancelFinishListener implements DialogInterface.OnCancelListener {
	final boolean finish;
	final Activity activity;

	ErrorCancelFinishListener(final boolean f, final Activity a) {
		finish = f;
		activity = a;
	}

	@Override
	public final void onCancel(DialogInterface arg0) {
		if(finish) activity.finish();
	}
}

/*
 * Button listener whose constructor fixes finish to false, so a click lets the dialog close and
 * the activity stays open.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;

final class ClickFinishListener implements DialogInterface.OnClickListener {
	final boolean finish;
	final Activity activity;

	ClickFinishListener(final Activity a) {
		finish = false;
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		if(finish) activity.finish();
	}
}

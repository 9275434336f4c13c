/*
 * Button listener that calls finish on the stored activity after a click, but only when the flag
 * given to the constructor was true.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.DialogInterface;

final class OkFinishListener implements DialogInterface.OnClickListener {
	final boolean finish;
	final Activity activity;

	OkFinishListener(final boolean f, final Activity a) {
		finish = f;
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		if(finish) activity.finish();
	}
}

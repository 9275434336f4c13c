/*
 * Click handler that does nothing, used for cancel buttons so the dialog simply closes.
 */
package jp.quanonex.miku2go;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener {
   final AddMyListHelper helper;

   NoopClickListener(AddMyListHelper helper) {
      this.helper = helper;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}

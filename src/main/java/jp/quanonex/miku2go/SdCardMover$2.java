package jp.quanonex.miku2go;

import android.content.DialogInterface;

/**
 * A click listener that does nothing, so that button only dismisses the dialog.
 */
final class SdCardMover$2 implements DialogInterface.OnClickListener {
    final SdCardMover mover;

    SdCardMover$2(SdCardMover mover0) {
        mover = mover0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

package jp.quanonex.miku2go;

import android.content.DialogInterface;

/**
 * A cancel listener that does nothing, so cancelling the dialog just closes it.
 */
final class SdCardMover$1 implements DialogInterface.OnCancelListener {
    final SdCardMover mover;

    SdCardMover$1(SdCardMover mover0) {
        mover = mover0;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }
}

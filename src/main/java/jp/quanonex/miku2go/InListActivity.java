/*
 * Base list activity whose getSelectedPosition returns -1 unless a subclass overrides it.
 */
package jp.quanonex.miku2go;

import android.app.ListActivity;

public class InListActivity extends ListActivity {
    public int getSelectedPosition() {
        return -1;
    }

}

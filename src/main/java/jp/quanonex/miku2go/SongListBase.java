/*
 * Default move hooks; SongSortList overrides both.
 */
package jp.quanonex.miku2go;

import android.app.Activity;

public class SongListBase extends Activity {
	// for SongSortList
	public int moveSong(int from,int to){
		return 0;
	}
	public int getMoveTarget(){
		return -1;
	}
}

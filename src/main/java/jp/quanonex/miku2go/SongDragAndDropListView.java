package jp.quanonex.miku2go;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Song list of the sort screen (songsortlist layout). A long press picks a row up, and lifting the
 * finger over another row moves the song there through the hosting SongListBase.
 */
public class SongDragAndDropListView extends ListView {
	private int dragFrom = -1;

	public SongDragAndDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFrom = position;
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom < 0) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The list does not scroll while a row is held.
			return true;
		case MotionEvent.ACTION_UP:
			int drop = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Dropped on a row above, the song takes its place and so follows the row before it
			// (-1 = the front); dropped on a row below, it follows that row. The moved song ends
			// on the drop row either way. Dropped outside the rows, drop is -1 and moveSong
			// refuses the move.
			int to = (drop < dragFrom) ? drop - 1 : drop;
			SongListBase host = (SongListBase) getContext();
			host.moveSong(dragFrom, to);
			dragFrom = -1;
			invalidateViews();
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}

/*
 * Binds MyListItem entries to rows for InListActivity. Each row shows the item's unescaped name at
 * a font size taken from preferences, cyan for the activity's selected position and white
 * otherwise. It also shows an icon chosen from the item's colour code. The row layout is chosen
 * from the font size only when a new view is inflated, so recycled views keep the layout they were
 * created with.
 */
package jp.quanonex.miku2go;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class PlaylistAdapter extends ArrayAdapter<MyListItem> {

	private List<MyListItem> items = null;
	private InListActivity activity = null;
	private LayoutInflater inflater = null;

	public PlaylistAdapter(InListActivity con, int resId, List<MyListItem> items) {
		super(con, resId, items);
		this.items = items;
		this.activity = con;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final View getView(int pos, View v2, ViewGroup vp) {
		// Read on every bind, so a size change reaches the text at once even though the layout is
		// chosen only on inflation.
		int fontSize = MyPref.getMylistSize(activity);
		View list1 = v2;

		if (list1 == null) {
			int layoutId = 0;
			// Up to 6 uses mmlist_item06, 7 to 10 mmlist_item10, 11 to 14 mmlist_item, and
			// anything larger mmlist_item20; for example, size 12 picks mmlist_item.
			if (fontSize <= 6) {
				layoutId = R.layout.mmlist_item06;
			} else if (fontSize <= 10) {
				layoutId = R.layout.mmlist_item10;
			} else if (fontSize <= 14) {
				layoutId = R.layout.mmlist_item;
			} else {
				layoutId = R.layout.mmlist_item20;
			}
			list1 = inflater.inflate(layoutId, null);
		}

		MyListItem it = items.get(pos);
		int col = activity.getSelectedPosition() == pos ? Color.CYAN
				: Color.WHITE;
		TextView tv1 = (TextView) list1.findViewById(R.id.mml_name);
		tv1.setText(StorageHelper.unescapeHtml(it.name));
		// The preference value is applied in points, not scaled pixels.
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
		tv1.setTextColor(col);

		ImageView iv1 = (ImageView) list1.findViewById(R.id.mml_folder);
		// An empty id marks an information row with the platform info icon; id must not be null
		// here.
		if (it.id.equals("")) {
			iv1.setImageBitmap(BitmapFactory.decodeResource(
					activity.getResources(),
					android.R.drawable.ic_menu_info_details));
		} else {
			// Colour codes not listed below keep the keyword icon; 102 is the code PickupFetcher
			// gives pickup pages.
			int imgRes = R.drawable.f_keyword;
			switch (it.color) {
			case 1:
				imgRes = R.drawable.f_queue;
				break;
			case 2:
				imgRes = R.drawable.f_fav;
				break;
			case 3:
				imgRes = R.drawable.f_log;
				break;
			case 4:
				imgRes = R.drawable.f_gen;
				break;
			case 5:
				imgRes = R.drawable.f_com;
				break;
			case 6:
				imgRes = R.drawable.f_move;
				break;
			case 7:
				imgRes = R.drawable.f_user;
				break;
			case 8:
				imgRes = R.drawable.f_user3;
				break;
			case 9:
				imgRes = R.drawable.f_user2;
				break;
			case 100:
				imgRes = R.drawable.f_mg;
				break;
			case 101:
				imgRes = R.drawable.f_borrowed;
				break;
			case 102:
				imgRes = R.drawable.f_pick;
				break;
			case 103:
				imgRes = R.drawable.f_pickn;
				break;
			}
			// The bitmap is decoded from resources again on every bind.
			iv1.setImageBitmap(BitmapFactory.decodeResource(
					activity.getResources(), imgRes));
		}

		return list1;
	}
}

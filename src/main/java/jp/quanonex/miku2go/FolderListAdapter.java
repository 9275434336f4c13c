/*
 * List adapter for the folder list. Each row shows the unescaped item name at a text size read
 * from MyPref, an icon chosen from the item's id and color, and a checkbox bound to the item's
 * checked field. Rows are reused, and the row layout depends on the size only when a row is first
 * inflated. Disabled items are shown in grey and forced unchecked.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// *****************
// フォルダ一覧のアダプタ
// *****************

public final class FolderListAdapter extends ArrayAdapter<MyListItem>{

	/**
	 * Same list that is handed to the superclass; getView and the checkbox listener read and write
	 * its items directly.
	 */
	private List<MyListItem> items;
	private LayoutInflater inflater;
	private Context context;

    public FolderListAdapter(Context context, int textViewResourceId, List<MyListItem> objects) {
    	super(context, textViewResourceId, objects);
    	
    	this.items = objects;
    	this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        	
    }
    
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
						
		View view = convertView;
		
		int iSize = MyPref.getMylistSize(context);

		// A recycled row keeps the layout it was first inflated with, even if the size setting has
		// changed since. Example: a size of 8 is over 6 and at most 10, so mlist_item10 is used;
		// 15 or more gives mlist_item20.
		if (view == null) {
			int iLayout = R.layout.mlist_item;
		    if(iSize<=6) {
		    	iLayout = R.layout.mlist_item06;
		    } else if(iSize<=10) {
		    	iLayout = R.layout.mlist_item10;    
		    } else if(iSize<=14) {
		    	iLayout = R.layout.mlist_item;
		    } else {
		    	iLayout = R.layout.mlist_item20;
		    }
		    view = inflater.inflate(iLayout, null);
		}

		MyListItem item = items.get(position);

		TextView tvName = (TextView) view.findViewById(R.id.mlname_view);
		tvName.setText(StorageHelper.unescapeHtml(item.name));
 	    // The size setting is used directly as the text size in points.
 	    tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT,iSize);

		ImageView imgView = (ImageView) view.findViewById(R.id.ml_folder);
		// An empty id marks a non-folder entry, which is shown with the platform info icon.
		if(item.id.equals("")) {
			int iDrawable = android.R.drawable.ic_menu_info_details;
			imgView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),iDrawable));
		} else {
			// folder icon by item type
			int iDrawable = R.drawable.f_keyword;
			// Color values without a case, such as 0 or 10, keep the f_keyword icon.
			switch (item.color) {
				case 1: iDrawable = R.drawable.f_queue; break;
				case 2: iDrawable = R.drawable.f_fav; break;
				case 3: iDrawable = R.drawable.f_log; break;
				case 4: iDrawable = R.drawable.f_gen; break;
				case 5: iDrawable = R.drawable.f_com; break;
				case 6: iDrawable = R.drawable.f_move; break;
				case 7: iDrawable = R.drawable.f_user; break;
				case 8: iDrawable = R.drawable.f_user3; break;
				case 9: iDrawable = R.drawable.f_user2; break;
				case 100: iDrawable = R.drawable.f_mg; break;
				case 101: iDrawable = R.drawable.f_borrowed; break;
				case 102: iDrawable = R.drawable.f_pick; break;
				case 103: iDrawable = R.drawable.f_pickn; break;
				default: break;
			}
			imgView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),iDrawable));
		}
		
		CheckBox chkbox = (CheckBox) view.findViewById(R.id.mlcheck_view);
        if(item.isDisabled()) {
       		chkbox.setEnabled(false);
       		// Clearing checked here means a disabled item never stays selected, whatever state was
       		// stored before.
       		item.checked = false;
       		tvName.setTextColor(Color.GRAY);
        } else {
            chkbox.setEnabled(true);
            tvName.setTextColor(Color.WHITE);
        }
		// The new listener must be attached before setChecked. Otherwise a recycled row's old
		// listener would fire and write the state into the item at that row's previous position.
		chkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 		   
		    	// position is captured at each bind, so the callback updates the item this row
		    	// currently shows.
		    	MyListItem item = items.get(position);
		    	item.checked = isChecked;        	
		    }
	    } );
	    chkbox.setChecked(item.checked);
		
	    return view;
	}

}

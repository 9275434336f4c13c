/*
 * Builds each row of the song list from a MovieInfo. It shows a thumbnail from thumbDir, then the
 * title, date, label with tags, type and play count, using a MovieAttr whose attributes are loaded
 * through the MovieList. The layout is chosen from the font-size preference only when a new row
 * view is inflated; recycled views keep the layout they were created with. The row at the
 * activity's move target is drawn in cyan.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class SongListAdapter extends ArrayAdapter<MovieInfo>
{
	private List<MovieInfo> items;
	private String thumbPath;
	private String moviePath;
	private MovieList movieList;
	private LayoutInflater inflater;
	SongListBase listActivity;

	public SongListAdapter(SongListBase activity, List<MovieInfo> objects,
						   String thumbDir, String fileDir, MovieList movieList)
	{
		super(activity, R.layout.songlist_item, objects);
		this.items = objects;
		moviePath = fileDir;
		thumbPath = thumbDir;
		this.movieList = movieList;
		listActivity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent)
	{
		// Sizes 6, 8, 10, 14, 16 and 20 select their own layouts; 12 and any other value use
		// songlist_item.
		int fontsize = MyPref.getMovieListSize(listActivity);
		View resultView;

		if (view == null) 
		{
			int resid = R.layout.songlist_item;
			if (fontsize == 6)
			{
				resid = R.layout.songlist_item06;
			}
			else if (fontsize == 8)
			{
				resid = R.layout.songlist_item08;
			}
			else if (fontsize == 10)
			{
				resid = R.layout.songlist_item10;
			}
			else if (fontsize == 12)
			{
				resid = R.layout.songlist_item;
			}
			else if (fontsize == 14)
			{
				resid = R.layout.songlist_item14;
			}
			else if (fontsize == 16)
			{
				resid = R.layout.songlist_item16;
			}
			else if (fontsize == 20)
			{
				resid = R.layout.songlist_item20;
			}
			resultView = inflater.inflate(resid, null);
		}
		else
		{
			resultView = view;
		}
		// 各要素の取得
		MovieInfo info = items.get(position);
		// 各要素の設定
		int moveTarget = listActivity.getMoveTarget();
		int textColor = Color.WHITE;
		if(moveTarget == position)
			textColor = Color.CYAN;

		// サムネイル
		
		String filePath = thumbPath + info.baseName + ".jpeg";
		ImageView thumbView = (ImageView)resultView.findViewById(R.id.songthumb_view);
		// decodeFile returns null for a missing thumbnail, which clears the image, so a recycled
		// row does not keep the previous song's picture.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		thumbView.setImageBitmap(bitmap);
		
		// 属性、タグ
		MovieAttr song = new MovieAttr(moviePath, info);
		// Attributes are loaded again on every getView call, including when a row is redrawn.
		song.loadAttributes(movieList);
		// song name
		String name = song.title;
		name = StorageHelper.unescapeHtml(name);
		TextView songName = (TextView)resultView.findViewById(R.id.songname_view);
		songName.setText(name);
		songName.setTextColor(textColor);
		String time = song.postedAt;
		// Longer values keep characters 2 to 15. A value shaped like yyyy-MM-dd HH:mm:ss becomes
		// yy-MM-dd HH:mm.
		if (time.length() > 16)
			time = time.substring(2, 16);
		// Date
		TextView songDate = (TextView)resultView.findViewById(R.id.songdate_view);
		songDate.setText(time);
		songDate.setTextColor(textColor);
		// User label
		String label = song.getUserLabel();
		if (label == null)
			label = "";
		// Tag
		TextView songTag = (TextView)resultView.findViewById(R.id.songtag_view);
		String tags = song.getTags();
		// Tags are shown only after a non-empty label; with an empty label the tags are not shown
		// at all.
		if (tags != null && tags.equals("") == false &&
			label != null && label.equals("") == false)
		{
			label = label + "<font color=#808080> " + tags + "</font>";
		}
		// The label is parsed as HTML so that the gray font tag around the tags takes effect.
		songTag.setText(Html.fromHtml(label));
		songTag.setTextColor(textColor);
		// Movie type
		if (song.orgType.equals(".flv"))
		{
			TextView orgFlvType = (TextView)resultView.findViewById(R.id.songtype_view);
			orgFlvType.setText("FLV ");
			orgFlvType.setTextColor(Color.GREEN);
		}
		else if (song.orgType.equals(".swf"))
		{
			TextView orgSwfType = (TextView)resultView.findViewById(R.id.songtype_view);
			orgSwfType.setText("SWF ");
			orgSwfType.setTextColor(Color.GREEN);
		}
		else
		{
			if (song.eco == true)
			{
				TextView orgMp4EcoType = (TextView)resultView.findViewById(R.id.songtype_view);
				orgMp4EcoType.setText("ECO ");
				orgMp4EcoType.setTextColor(Color.GREEN);
			}
			else
			{
				TextView noLabelType = (TextView)resultView.findViewById(R.id.songtype_view);
				noLabelType.setText("");
			}
		}
		// play count
		String strPlay = "";
		// playCount must be a decimal integer string; anything else makes parseInt throw.
		int playCount = Integer.parseInt(song.playCount);
		if (playCount > 0)
		{
			strPlay = Integer.toString(playCount) + "  ";
		}
		else
		{
			AppLog.log("MovieAttr", "isNew:" + song.isNew);
			if (song.isNew == true)
				strPlay = "New ";
		}
		AppLog.log("SongListAdapter", "play count:" + strPlay);
		TextView playView = (TextView)resultView.findViewById(R.id.songplaycount_view);
		// An empty count, meaning zero plays and not new, leaves the view blank and disabled.
		if (strPlay != null && strPlay.length() != 0)
		{
			playView.setText(strPlay);
			playView.setTextColor(textColor);
		}
		else
		{
			playView.setText(strPlay);
			playView.setEnabled(false);
		}
		return resultView;
	}
}

/*
 * Drag-and-drop reordering of one list's songs. onCreate loads the list named by the intent into
 * the static songs list, shows its name, hint and colour icon, and attaches an adapter to the
 * drop-capable list view. moveSong then rearranges songs in place, records the dropped song's new
 * index for getMoveTarget, and saves through the MovieList. State is static, so it survives
 * activity re-creation.
 */
package jp.quanonex.miku2go;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SongSortList extends SongListBase {
    final static String[]    noDataText={"<<no data>>"};
    private static String listName="";
    private static int listColor=0;
    /**
     * Shared with the adapter; moveSong refills this same object rather than replacing it.
     */
    static List<MovieInfo> songs=new ArrayList<MovieInfo>();
    static String listNumber;
    static MovieList songSorter;
    static String listDir;
    static int moveTarget=-1;
    static boolean sortInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songsortlist);
  	    if(StorageHelper.isChristmasSeason()){
            setTitle("Miku2go      *☆Merry*Christmas☆* ヽ(^∀^)ノ");
  	    }

        StorageHelper.initialize(this.getApplicationContext());
        sortInProgress=false;
        boolean listReady=MyListStore.listFileReady();

        // リスト名のセット
        Intent intent=getIntent();
        String listNum=intent.getStringExtra("ListNumber");
        if(listNum!=null && !listNum.equals("")){
        	listNumber=listNum;
        	listName=intent.getStringExtra("ListName");
        	listColor=intent.getIntExtra("ListColor",0);
        	// Blanks the extra on this Intent, so a later read of it skips reloading and keeps the
        	// static songs.
        	intent.putExtra("ListNumber","");
        	songSorter=new MovieList();
        	songSorter.loadList(listNumber,listName,songs);
        	listDir=songSorter.getDirectory(); // 一応
        }
        // 拡張
        TextView tv=(TextView)findViewById(R.id.song_title_list_name);
        String label;
        label=listName;
        tv.setText(label);
        tv.setBackgroundColor(Color.GRAY);
        tv.setTextColor(Color.WHITE);
        
        tv=(TextView)findViewById(R.id.song_title_play_type);
        label="★ドラッグ＆ドロップで入れ替えてください。リターンで終了です★";
        tv.setText(label);
        tv.setBackgroundColor(Color.GRAY);
        tv.setTextColor(Color.MAGENTA);

        tv.invalidate();

        ImageView iv;
        Bitmap bitmap;
        // Values outside 0–9 fall through to the colour-0 icon.
        switch(listColor){
        case 0:
        default:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color0);
            break;
        case 1:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color1);
            break;
        case 2:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color2);
            break;
        case 3:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color3);
            break;
        case 4:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color4);
            break;
        case 5:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color5);
            break;
        case 6:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color6);
            break;
        case 7:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color7);
            break;
        case 8:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color8);
            break;
        case 9:
            bitmap=BitmapFactory.decodeResource(getResources(),
            		R.drawable.file_list_color9);
            break;
        }
        iv=(ImageView)findViewById(R.id.song_title_folder);
        iv.setImageBitmap(bitmap);
        iv.setBackgroundColor(Color.GRAY);

        
        SongListAdapter sla=new SongListAdapter(this,songs,listDir,
        		listNumber,songSorter);
        SongDragAndDropListView lv=(SongDragAndDropListView)
             findViewById(R.id.song_sort_list_view);
        lv.setAdapter(sla);
        // The warning is shown when MyListStore reports the list file not ready; the view is still
        // set up.
        if(!listReady){
   		    String errmsg="SD cardがありません。";
   		    Toast.makeText(this,errmsg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning true lets the menu show, though no items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public int getMoveTarget(){
    	return moveTarget;
    }

    @Override
    public int moveSong(int from,int to){
    	AppLog.log("SongSortList","moveSong:"+from+" "+to);
    	if(from==to) return -1;
    	if(from<0 || to<-1){
    		AppLog.log("SongSortList","moveSong too small parametaer:"+from+" "+to);
    		return -1;
    	}
    	int maxSongs=songs.size();
    	if(from>maxSongs || to>maxSongs){
    		AppLog.log("SongSortList","moveSong too big parametaer:"+from+" "+to);
    		return -1;
    	}
    	// download中はリストを読み直す
    	if(DownProc.isDownloading()){
    		songSorter.reload(songs);
    	}
    	// A reload changed the size, so both indices shift by the difference; two added songs turn
    	// a move from 3 to 5 into 5 to 7.
    	if(maxSongs!=songs.size()){
    		// reloadした場合，インデックスのずれを訂正する
    		int diff=songs.size()-maxSongs;
    		from+=diff;
    		to+=diff;
    		maxSongs=songs.size();
    	}
    	List<MovieInfo> newSongs=new ArrayList<MovieInfo>();
    	if(to==-1){
    		newSongs.add(songs.get(from));
    	}
    	// Copies every song except from, inserting it right after index to. [A,B,C,D,E] with 1→3
    	// gives [A,C,D,B,E], leaving B at index 3; with 3→1 it gives [A,B,D,C,E], leaving D at
    	// index 2.
    	for(int i=0;i<maxSongs;i++){
    		if(i!=from) newSongs.add(songs.get(i));
    		if(i==to) newSongs.add(songs.get(from));
    	}
    	moveTarget=to;
    	// Moving up puts the song at to+1, so the target is bumped; to=-1 thus yields 0.
    	if(to<from) moveTarget++;
    	// Refills in place so the list object given to the adapter sees the new order.
    	songs.clear();
    	for(int i=0;i<newSongs.size();i++){
    		songs.add(newSongs.get(i));
    	}
    	songSorter.saveList();
    	return 0;
    }

}

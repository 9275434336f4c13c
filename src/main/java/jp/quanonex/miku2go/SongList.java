/*
 * Shows the songs of one play list and starts their playback, either in the PlayVideo screen or,
 * while this screen is not in the foreground, through the bound PlayService2. List state lives in
 * static fields, so a later instance with no "ListNumber" extra keeps the list loaded before:
 * number, name, colour, rows, SelectKeeper and PlaySequence. onCreate loads the list, builds the
 * adapter and long-tap menu, registers the remote control and starts and binds the service. Media
 * keys go through handleKeyCode: a single Next/Prev press moves the selection after 500 ms, and a
 * quick second press plays or closes instead. onResume takes playback back from the service and
 * jumps to the row it reached.
 */
package jp.quanonex.miku2go;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SongList extends SongListBase {

	/**
	 * Bound service instance, shared by all instances. It is cleared in startPlayService before
	 * binding, set in onServiceConnected and cleared again on disconnect, so a non-null value
	 * means the binding is live.
	 */
	private static PlayService2 s_service = null;
	
    private static String logTag = "songlist";
	static final String [] sNoListItems = {"<<no data>>"};
	/**
	 * Comes from the "ListName" extra and is used as the action bar title and as the list label in
	 * remote-control metadata.
	 */
	static String sSpListName = "";
	
	static String sSpListDir;
	/**
	 * Comes from the "ListColor" extra. Values 1 to 9 pick an action bar icon, and 100 or more
	 * selects the long-tap menu without the "plusdel" entries.
	 */
	private static int sSpListColor = 0;
	static String sSpListNumber;
	static MovieList sSpMyList;
	/**
	 * Rows of the current list, filled by MovieList.loadList. moveItem returns a replacement list, so
	 * each adapter is rebuilt from this field rather than kept.
	 */
	static List<MovieInfo> sSpVodFileInfos = new ArrayList<MovieInfo>();
	/**
	 * Selected row of the list. The previous keeper saves its selection before it is replaced in
	 * onCreate, and again in onDestroy.
	 */
	static SelectKeeper sSpSelectKeeper = null;
	static PlaySequence sSpPlaySequence;
	/**
	 * Loop checkbox state in the sequence dialog. It is derived from stored sequences 2, 3, 6 and
	 * 7.
	 */
	static boolean sBpLoop;
	// 0: normal, 1: shuffle, 2: one, 3: bias shuffle
	static int sSpSequence;
	/**
	 * Row last tapped in the sort dialog. sortByMenu resets it to 0 each time the dialog opens,
	 * and OK passes it to applySort.
	 */
	static int sort_choice;
	PlayRemoteControl remoteControl = null;
	
	/**
	 * True only between onResume and onPause. startPlay uses it to choose between opening
	 * PlayVideo and handing the row to the service.
	 */
	private boolean resumed = false;
	
	
	/**
	 * Menu item ids, also used as item order keys in onCreateOptionsMenu. BIAS_SHUFFLE is shown
	 * only while the play sequence is a special one.
	 */
	final private int SORT_TITLE = 1;
	final private int SORT_ORDER = 2;
	final private int SORT_DRAGDROP = 3;
	final private int BIAS_SHUFFLE = 4;
	
	/**
	 * Set when a row is long-pressed so the item click that can follow is ignored. It is cleared
	 * when a menu entry is chosen or the dialog is cancelled.
	 */
	private static boolean longtap = false;

	/**
	 * First Next/Prev key of a press that may become a double press. sp_key_pending stays true
	 * until the 500 ms timer runs or a second press arrives.
	 */
	static int sp_a_key;
	static boolean sp_key_pending;
	
	private final Handler handler = new Handler();
	
	/**
	 * Runs 500 ms after a single Next/Prev press that had no second press. It moves the selection
	 * by one row, for example from 3 to 2 for Prev, then redraws, scrolls and refreshes the remote
	 * metadata.
	 */
	private final Runnable keyrunnable =new Runnable(){
					public final void run() {
						sp_key_pending = false;
						int step;
						
						if(sp_a_key == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
							step = -1;
						}else{
							step= 1;
						}
						ListView listview =(ListView)findViewById(R.id.song_list_view) ;
				    	sSpSelectKeeper.setSelect(sSpSelectKeeper.getSelect()+step);
				    	listview.invalidateViews();
						listview.smoothScrollToPosition(sSpSelectKeeper.getSelect());
				    	updateRemoteDisplay();
					}
				};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlist_b);
		
		
		if(StorageHelper.isChristmasSeason()){
			setTitle("Miku2go      *☆Merry*Christmas☆* ヽ(^∀^)ノ");
		}
		StorageHelper.initialize(getApplicationContext());
		serviceStarted = false;
		longtap = false;
		
		boolean listLoaded = MyListStore.listFileReady();
		Intent intent = getIntent();
		String listNo = intent.getStringExtra("ListNumber");
		if (listNo == null || listNo.equals("")) {
		} else{
			sSpListNumber = listNo;
			sSpListName = intent.getStringExtra("ListName");
			sSpListColor = intent.getIntExtra("ListColor", 0);
			// Blanks the extra on this Intent object, so any later read of the same Intent takes
			// the empty branch and keeps the list already loaded.
			intent.putExtra("ListNumber", "");
				
			sSpMyList = new MovieList();
			sSpMyList.loadList(sSpListNumber, sSpListName, sSpVodFileInfos);

			sSpListDir = sSpMyList.getDirectory();
			// The old list's selection is persisted before the keeper for the new list number
			// replaces it.
			if (sSpSelectKeeper != null) {
				sSpSelectKeeper.saveSelect();
			}
			sSpSelectKeeper = new SelectKeeper(sSpListNumber,
					sSpVodFileInfos.size(), this);
			sSpSelectKeeper.getSelect();
			sSpPlaySequence = new PlaySequence(sSpListNumber);
		}
		updateActionBar();

		
		SongListAdapter adapter = new SongListAdapter(this,sSpVodFileInfos,sSpListDir,sSpListNumber,sSpMyList);	
		final ListView listview = (ListView) findViewById(R.id.song_list_view);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Drops the click that follows a long press while its menu is open.
				if(longtap)
					return;
				startPlay(pos);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?>parent,View view, final int pos, long id) {
				longtap = true;
				int nLongTapCode;
				if( sSpListColor >= 100){
					nLongTapCode = 0;
				}else{
					nLongTapCode = 1;
				}
				
                String []  listMenu;
				if(nLongTapCode != 0)
					listMenu = StorageHelper.getStringArrayById(R.array.songlist_long_menu_plusdel);
				else
					listMenu =  StorageHelper.getStringArrayById(R.array.songlist_long_menu);

					new AlertDialog.Builder(SongList.this)
							.setItems(
									listMenu,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											longtap = false;
											int moveTo = 0;
											// Menu index handling: 1 shows attributes, 5 adds to a
											// mylist, 7 copies and then moves the row with code 4,
											// and 6 resets the play count. The default branch maps
											// 0, 2, 3 and 4 to move codes 0, 3, 4 and 5, and any
											// other index to -1, which means no move. Example:
											// index 3 gives moveItem(pos, 4).
											switch (which) {
											case 1: {
													MovieAttr attr = new MovieAttr(sSpListNumber,sSpVodFileInfos.get(pos));
													attr.loadAttributes(sSpMyList);

													AlertDialog.Builder builder;  
													LayoutInflater inflater = getLayoutInflater();  
													View mLayout = inflater.inflate(R.layout.videoattr, null);
													
													TextView tv =(TextView)mLayout.findViewById(R.id.videoa_title);
													tv.setText(StorageHelper.unescapeHtml(attr.title));
													
													tv = (TextView)mLayout.findViewById(R.id.videoa_tag);
													String tag = attr.getTags();
													tv.setText(tag);
													
													tv =(TextView)mLayout.findViewById(R.id.videoa_disp);
													tv.setText(attr.getDescription());
													
													tv =(TextView)mLayout.findViewById(R.id.videoa_postd);
													tv.setText(attr.postedAt);
													
													tv =(TextView)mLayout.findViewById(R.id.videoa_number);
													tv.setText(attr.file.baseName);
													
													
													builder = new AlertDialog.Builder(SongList.this);
													builder.setView(mLayout);
													builder.show();
												}
												// The attribute dialog changes nothing, so it
												// returns without rebuilding the list.
												return;
											case 5: {
												MovieInfo file = sSpVodFileInfos.get(pos);
												if (file != null) {
													AddMyListHelper ami = new AddMyListHelper(
															SongList.this);
													ami.showAddMylistDialog(file, sSpListNumber);
												}
											}
												return;
											case 6: {
												AppLog.log("clearPlayCount", "pos=" + pos);
												MovieAttr sAttr = new MovieAttr(sSpListNumber, sSpVodFileInfos.get(pos));
												sAttr.updatePlayCount(sSpMyList, 0);
											}
												// break, unlike the returns of the other cases, so
												// the list is rebuilt after the count is reset.
												break;
											case 7: {
												MovieInfo file = sSpVodFileInfos.get(pos);
												if (file != null) {
													final MovieList myList = sSpMyList;
													AddMyListHelper ami = new AddMyListHelper(SongList.this);
													ami.setCallback(new AddMyListHelper.Callback() {
														@Override
														public void onComplete() {
															// Runs only once the copy dialog reports completion.
															// The row is then moved with code 4 and the list
															// rebuilt; the outer handler has already returned.
															sSpVodFileInfos = myList.moveItem(pos, 4);
															reloadListKeepPosition(listview);
														}
													});
													ami.showCopyDialog(file, sSpListNumber);
												}
											}
												return;
											default:
												// Entry 4 moves with code 5, but it is refused with
												// a toast, and no move or reload, when the original
												// type is ".flv" or the eco flag is already set.
												if (which == 4) {
													MovieAttr videobuf = new MovieAttr(sSpListNumber ,sSpVodFileInfos.get(pos));
													videobuf.loadAttributes(sSpMyList);
													if(videobuf.orgType.equals(".flv")){
														Toast.makeText(
																SongList.this,"fly形式ですので既にエコモードです。",Toast.LENGTH_LONG).show();
														return;
													}
													if(videobuf.eco){
														Toast.makeText(
																SongList.this,"既にエコモードです。",Toast.LENGTH_LONG).show();
														return;
													}
												}
												// Index 0 skips this inner switch, so moveTo stays 0
												// and moveItem(pos, 0) is still called below.
												if (which != 0) {
													switch (which) {
													case 2:
														moveTo = 3;
														break;
													case 3:
														moveTo = 4;
														break;
													case 4:
														moveTo = 5;
														break;
													default:
														moveTo = -1;
														break;
													}
												}
												if (moveTo >= 0) {
													sSpVodFileInfos = sSpMyList.moveItem(pos, moveTo);
												}
												break;
											}
											// Reached by every path that breaks out of the switch:
											// cases 6 and the default.
											reloadListKeepPosition(listview);
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									longtap = false;
								}
							}).show();

				// Returning false leaves the long press unconsumed, so an item click can still
				// arrive. The longtap flag makes onItemClick ignore it.
				return false;
			}
		});
		if (!listLoaded) {
			Toast.makeText(this, "SD cardがありません。", Toast.LENGTH_LONG).show();
		}
		listview.setSelection(sSpSelectKeeper.getSelect());
		// The remote control is registered before the service is started and bound. s_service
		// stays null until onServiceConnected runs.
		setupRemoteControl();
		startPlayService();
	}
	
	/**
	 * Media-session style control exists only on API 26 and above. Any earlier registration is
	 * unregistered first, so only one stays active. Next and Previous map to their key codes, and
	 * the three other buttons all map to KEYCODE_MEDIA_PLAY, which starts the selected row.
	 */
	private void setupRemoteControl(){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			AppLog.log("SongList ", "setRemoteKeyEvent PlayRemoteContrl.setLister");
			if(remoteControl != null)	
				remoteControl.unregister(this);
			
			remoteControl = new PlayRemoteControl(this,false,false,SongList.class);
			PlayRemoteControl.setListener(
					 			 new View.OnClickListener(){
					 					@Override
					 					public void onClick(View v) {
					 						handleKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT);
					 					}
					 			},
					 			new View.OnClickListener(){
					 					@Override
					 					public void onClick(View v) {
					 						handleKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					 					}
					 			},
					 			
					 			new View.OnClickListener(){
					 					@Override
					 					public void onClick(View v) {
					 						handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
					 					}
					 			},
					 			new View.OnClickListener(){
					 					@Override
					 					public void onClick(View v) {
					 						handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
					 					}
					 			},   
					 			new View.OnClickListener(){
					 					@Override
					 					public void onClick(View v) {
					 						handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
					 					}
					 			},
					 			null
			);
			updateRemoteDisplay();
		}
	}
	
	
    /**
     * Publishes the selected row to the remote control using a 1-based track number, for example
     * select 0 gives track 1. A selection outside the rows, for example on an empty list, sends
     * "nodata" with no artwork. Otherwise the artwork path is home dir, list number and base name
     * plus ".jpeg".
     */
    void  updateRemoteDisplay(){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int select = sSpSelectKeeper.getSelect();
			if(select <0 || sSpVodFileInfos.size() <= select ){
				
				remoteControl.setMeta("nodata", sSpListName,null, null, select+1, 0L, 0, 0);
		
			}
			else{
				MovieAttr attr = new MovieAttr(sSpListNumber,sSpVodFileInfos.get(select));
				attr.loadAttributes(sSpMyList);
				String path;
				path= StorageHelper.getHomeDirSlash() + sSpListNumber +"/" + attr.file.baseName + ".jpeg";
				remoteControl.setMeta(attr.getUserLabel(), sSpListName, StorageHelper.unescapeHtml(attr.title), path, select+1, 0L, 0, 0);
	
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AppLog.log("SongList", "OnPause");
		resumed  = false;
		// The remote control is kept while paused only when the isDecidePlay preference is set.
		// Otherwise it is dropped here and registered again in onResume.
		boolean decidePlay = MyPref.getPlayBackGround(this);
		if(!decidePlay && (remoteControl != null) ){
			AppLog.log("SongList", "unRegist remote control");
			remoteControl.unregister(this);
			remoteControl = null;
		}
		StorageHelper.isScreenAwake(this);
	}
	
	/**
	 * Coming back while the service has a player, or has finished, means playback ran in the
	 * background. The service's remote control is unregistered and its shared player is stopped,
	 * reset and released, so only this screen's control remains. The list then jumps to the row
	 * that was playing, or the last one if play finished.
	 */
	@Override
	public void onResume(){
		super.onResume();
		AppLog.log("SongList", "OnResume");
		resumed = true;
		if(s_service != null){
			if(PlayService2.hasPlayer() || PlayService2.isFinished()){
				int lastplaypos;
				if(PlayService2.isFinished()){
					lastplaypos = PlayController.getLastIndex();
				}
				else
					lastplaypos = PlayController.getIndex();

				// stop the playback running in the service
				PlayService2 service = s_service;
				AppLog.log(PlayService2.tag, "stop play");
				if(service.remoteControl != null){
					service.remoteControl.unregister(service);
					service.remoteControl = null;
				}
				if(PlayService2.mediaPlayer != null){
					PlayService2.mediaPlayer.stop();
					PlayService2.mediaPlayer.reset();
					PlayService2.mediaPlayer.release();
					PlayService2.mediaPlayer = null;
				}
				
				setPositionAndScroll(lastplaypos);
			}
			
		}
		else if(!serviceStarted){
			startPlayService();
		}
		// Re-registers the control, which onPause may have dropped.
		setupRemoteControl();
	}
	
	/**
	 * Rows outside the list are only logged. In the background the service is prepared through
	 * static fields and PlayController.open, and it starts only if it is already running. In the
	 * foreground PlayVideo opens with request code 1, whose result is handled in onActivityResult.
	 */
	void startPlay(int iPos) {
		
		if (iPos >= 0 && sSpVodFileInfos.size() > iPos) {
			if(!resumed){
					if(s_service != null){
						AppLog.log(logTag, "start service2 for background mode");
					    
						long startTime = System.currentTimeMillis();
						String myListNumber = sSpListNumber;
						String startNumber = sSpVodFileInfos.get(iPos).baseName;
						boolean isAutoBackground = false;
						
						AppLog.log(PlayService2.tag, "setInit list:" + myListNumber + " pos" + iPos+ " startNum"+ startNumber + " se1:" + (isAutoBackground?(1):(0)));

	   					PlayService2.startTime = startTime;
	    				
	   					PlayService2.pausePosition = 0;
	    
	    				
	    				PlayController.open(myListNumber, iPos, startNumber);
	    				PlayController.seekAndGetPath(0);
	    				AppLog.log(PlayService2.tag," PlayVideo fonStart=" + s_service.running);
	    				if(s_service.running){
	    					s_service.startPlay();
	    				}
					}
					else{
						AppLog.log(logTag, "there is in back ground , but service2 is not active. can't play");
					}
				
				return;
			}
			
			Intent intent = new Intent(SongList.this, PlayVideo.class);
			intent.putExtra("ListNumber", sSpListNumber);
			String startno = sSpVodFileInfos.get(iPos).baseName;

			
			intent.putExtra("startMovieNumber", startno);
			AppLog.log("SongList", "StartPlay startPlay");
			startActivityForResult(intent, 1);
		} else {
			AppLog.log("SongList", "StartPlay no data!!!");
		}
	}

	/**
	 * Creates the PlaySequence lazily when onCreate did not load a list. Colour codes 1 to 9
	 * select icon_0 to icon_8; any other value, including 0, uses the default icon.
	 */
	void updateActionBar(){
		if(sSpPlaySequence==null){
			sSpPlaySequence = new PlaySequence(sSpListNumber);
		}
		int icon ;
		switch(sSpListColor){
		case 1:
			icon = R.drawable.icon_0  ;
			break;
		case 2:
			icon = R.drawable.icon_1  ;
			break;
		case 3:
			icon = R.drawable.icon_2  ;
			break;
		case 4:
			icon = R.drawable.icon_3  ;
			break;
		case 5:
			icon  = R.drawable.icon_4 ;
			break;
		case 6:
			icon  = R.drawable.icon_5 ;
			break;
		case 7:
			icon  = R.drawable.icon_6 ;
			break;
		case 8:
			icon  = R.drawable.icon_7 ;
			break;
		case 9:
			icon  = R.drawable.icon_8 ;
			break;
		default:
			icon = R.drawable.icon;
		}
		ActionBar bar = getActionBar();
		bar.setTitle(sSpListName);
		bar.setIcon(icon);
		bar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Keeps the scroll position across the adapter swap by saving the first visible row and its
	 * pixel offset. An empty list has no child, so the offset is 0.
	 */
	private void refreshList(ListView lv){
		int index = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SongListAdapter adapter = new SongListAdapter(this, sSpVodFileInfos,
				sSpListDir, sSpListNumber, sSpMyList);
		lv.setAdapter(adapter);
		lv.invalidateViews();
		lv.setSelectionFromTop(index, top);
	}

	// rebuilds the list after its items changed, clamping the selection to the new size
	private void reloadListKeepPosition(ListView lv){
		int index = lv.getFirstVisiblePosition();
		// Assumes at least one row is laid out, which holds here because the rebuild follows an
		// action on an existing row.
		int top = lv.getChildAt(0).getTop();
		sSpSelectKeeper.setMaxAndClamp(sSpVodFileInfos.size());
		SongListAdapter adapter = new SongListAdapter(
				SongList.this, sSpVodFileInfos, sSpListDir,sSpListNumber,sSpMyList);
		lv.setAdapter(adapter);
		lv.invalidateViews(); 
		lv.setSelectionFromTop(index, top);
	}
	
	/**
	 * Negative positions, such as -1 from an unknown base name, become 0. Nothing is redrawn when
	 * the selection is unchanged. When moving down, the scroll targets the row after the selection
	 * so the next row is also visible; for example old 3 and new 5 scroll to 6.
	 */
	private void setPositionAndScroll(int iPos){
		if (iPos < 0)
			iPos = 0;
		AppLog.log("SongList", "onActivityRsult iPos=" + iPos);
		int old = sSpSelectKeeper.getSelect();
		sSpSelectKeeper.setSelect(iPos);
		ListView lv = (ListView) findViewById(R.id.song_list_view);
		if (old != sSpSelectKeeper.getSelect()) {
			lv.invalidateViews();

			if (old < sSpSelectKeeper.getSelect()) {
				try {
					lv.smoothScrollToPosition(sSpSelectKeeper.getSelect() + 1);
					AppLog.log("SongList", "scroll to plus1=" + sSpSelectKeeper.getSelect());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				lv.smoothScrollToPosition(sSpSelectKeeper.getSelect());
				AppLog.log("SongList", "scroll to=" + sSpSelectKeeper.getSelect());
			}
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		AppLog.log("SongList","onActivityResult request=" + requestCode + " result=" + resultCode );
		final ListView lv;
		lv = (ListView) findViewById(R.id.song_list_view);

		// Request 1 is PlayVideo. Its "PLAY_NUM" extra is either "*RET_DELETE", which reloads the
		// whole list, or the base name of the last movie, which becomes the new selection.
		if (requestCode == 1 && data!=null) {
			String sMoviePos = data.getStringExtra("PLAY_NUM");

			if (sMoviePos.equals("*RET_DELETE")) {
				
				sSpMyList.loadList(sSpListNumber, sSpListName, sSpVodFileInfos);
				refreshList(lv);
			}
			else {

				// A running download can add rows while playing, so the list is reloaded and
				// redrawn only when the row count changed.
				if(DownProc.isDownloading()){
					int n = sSpVodFileInfos.size();
					sSpMyList.loadList(sSpListNumber, sSpListName, sSpVodFileInfos);
					if(n != sSpVodFileInfos.size()){
						refreshList(lv);
					}
				}
				
				int endpos = -1;
				if (sMoviePos != null) {
					endpos = sSpMyList.indexOfNumber(sMoviePos);
				}
				setPositionAndScroll(endpos);
				
			}
			
		}
		// Request 2 reloads the list and swaps the adapter without keeping the scroll position.
		// Request 0 from SSShuffleBias only re-registers the remote control below.
		if(requestCode == 2){
			sSpMyList.loadList(sSpListNumber, sSpListName, sSpVodFileInfos);
			SongListAdapter adapter = new SongListAdapter(this, sSpVodFileInfos,
					sSpListDir, sSpListNumber, sSpMyList);
			lv.setAdapter(adapter);
			lv.invalidateViews();

		}
		setupRemoteControl();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// The dice item is shown only for a special sequence. invalidateOptionsMenu in the
		// sequence dialog makes this run again.
		MenuItem item = menu.findItem(BIAS_SHUFFLE);
		boolean dispDice = sSpPlaySequence.isSpecialSequence();
		item.setVisible(dispDice);
		AppLog.log("SongList", "DispDice=" + sSpPlaySequence.isSpecialSequence());
		return true;
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		   	 menu.add(0, SORT_TITLE,   0,getString(R.string.menu_sort))
		   	 .setIcon(android.R.drawable.ic_menu_sort_by_size)
		   	 .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		   	 
		   	menu.add(0, SORT_ORDER, 1, getString(R.string.menu_order))
			 .setIcon(R.drawable.stat_sort_listorder)
			 .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		   	
		   	menu.add(0, SORT_DRAGDROP, 2, getString(R.string.menu_drag_drop))
			 .setIcon(R.drawable.drag_drop)
			 .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		   	menu.add(0, BIAS_SHUFFLE, 3, getString(R.string.menu_bias_shuffle))
			 .setIcon(R.drawable.dice)
			 .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Home finishes and then falls through to super, while the other handled items return
		// true.
		switch(item.getItemId()){
		case android.R.id.home:
		    finish();
			break;
		case SORT_TITLE:
			sortByMenu();
			return true;
			
		case SORT_ORDER:
            
			// The stored sequence codes 0 to 7 fold into a radio choice plus the loop flag: 0 and
			// 2 are normal, 1 and 6 shuffle, 3 and 4 one, and 5 and 7 bias shuffle. The OK handler
			// inverts this mapping, so for example stored 3 shows "one" with loop checked and
			// writes 3 back if nothing is changed.
			PlaySequence ss = sSpPlaySequence;
            ss.readPlayFile();
            // map the stored play sequence to the radio choice
        	switch (ss.sequence) {
        	case 0:
        			sSpSequence = 0;
        			break;
        	case 1:
    				sSpSequence = 1;
        			break;
        	case 2:
        			sSpSequence = 0;
        			break;
        	case 3:
    				sSpSequence = 2;
            		break;
        	case 4:
        			sSpSequence = 2;
        			break;
        	case 5:
        	case 7:
    				sSpSequence = 3;
        			break;
        	case 6:
    				sSpSequence = 1;
            		break;
        	default:
            		sSpSequence = 0;
        	}
        
        	if (!ss.loaded)
        	      ss.readPlayFile();
      
        	// sequences 2, 3, 6 and 7 repeat
        	switch (ss.sequence) {
        	case 2:
        		sBpLoop = true;
        		break;
        	case 3:
        		sBpLoop = true;
        		break;
        	case 6:
        		sBpLoop = true;
        		break;
        	case 7:
        		sBpLoop = true;
        		break;
        	default:
        		sBpLoop = false;
        	}
        	

        	LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	final View layout = factory.inflate(R.layout.select_sequence, null);
        	
        	RadioGroup  rg = (RadioGroup)layout.findViewById(R.id.sequence_radiogroup);
        	
            switch (sSpSequence) {
            case 0:
            	rg.check(R.id.sequence_normal);
				break;
            case 1:
            	rg.check(R.id.sequence_shuffle);
			    break;
            case 2:
            	rg.check(R.id.sequence_one);
			    break;
            case 3:
            	rg.check(R.id.sequence_bias_shuffle);
			    break;
            }
            CheckBox loop_check = (CheckBox) layout.findViewById(R.id.sequence_loop);
            loop_check.setChecked(sBpLoop);
            
            new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle( getString(R.string.songlist_sequence_title))
					.setView(layout)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							RadioGroup  rg = (RadioGroup)layout.findViewById(R.id.sequence_radiogroup);
							int id;
							id = rg.getCheckedRadioButtonId();
							switch (id){
							case R.id.sequence_normal:
								sSpSequence = 0;
								break;
							case R.id.sequence_shuffle:
								sSpSequence = 1;
								break;
							case R.id.sequence_one:
								sSpSequence = 2;
								break;
							case R.id.sequence_bias_shuffle:
								sSpSequence = 3;
								break;
							default:
								// When no radio button is checked, sSpSequence keeps the value
								// mapped from the stored sequence.
								break;
							}
							
							CheckBox box = (CheckBox) layout.findViewById(R.id.sequence_loop);
							sBpLoop = box.isChecked();
							
							PlaySequence pSeq = sSpPlaySequence;
							switch(sSpSequence){
							case 0:
								if(sBpLoop)
									pSeq.sequence = 2;
								else
									pSeq.sequence = 0;
								break;
								
							case 1:
								if(sBpLoop)
									pSeq.sequence = 6;
								else
									pSeq.sequence = 1;
								break;
								
							case 2:
								if(sBpLoop)
									pSeq.sequence = 3;
								else
									pSeq.sequence = 4;
								break;
							
							case 3:
								if(sBpLoop)
									pSeq.sequence = 7;
								else
									pSeq.sequence = 5;
								break;
								
							default:
								break;
							}
							// The choice is written before the action bar refresh. A special
							// sequence then opens SSShuffleBias with request code 0 to edit its
							// weights.
							pSeq.writePlayFile();
							updateActionBar();
							if(pSeq.isSpecialSequence()){
							    Intent intent = new Intent(SongList.this, SSShuffleBias.class);
								intent.putExtra("ListNumber", sSpListNumber);
								intent.putExtra("ListName", sSpListName);
								startActivityForResult(intent , 0);
			    			}
						
							invalidateOptionsMenu();
						}
					})
					.setNegativeButton( getString(R.string.songlist_sequence_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					
					
					.show();
		return true;
		
		case BIAS_SHUFFLE:
			if(sSpPlaySequence.isSpecialSequence()){
				Intent intent = new Intent(SongList.this, SSShuffleBias.class);
				intent.putExtra("ListNumber", sSpListNumber);
				intent.putExtra("ListName", sSpListName);
		
				startActivityForResult(intent , 0);
			}	
			return true;
		case SORT_DRAGDROP:
			sortByDragDrop();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	void sortByMenu() {
			// The dialog pre-checks row 0, which sort_choice starts at; it changes when a row is
			// tapped.
			final String[] menu1 = 
				StorageHelper.getStringArrayById(R.array.songsort_menu);
			sort_choice = 0;
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("並べ替える順序を選んでください。")
					.setSingleChoiceItems(menu1, sort_choice,
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
													int which) {
										sort_choice = which;
									}
							})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
		
								applySort(sort_choice);
								}
							})
					.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
									}
							})
					.show();
	}

	/**
	 * Drag-and-drop ordering is sort code 4 in SortApplier.
	 */
	void sortByDragDrop() {
		applySort(4);
	}

	/**
	 * After sorting, the selection is reset to the first row and the remote metadata is refreshed
	 * before the adapter is rebuilt from sSpVodFileInfos.
	 */
	void applySort(int sort_choice){
		new SortApplier(sSpVodFileInfos,sSpListNumber,sSpListName,sSpListColor,sSpMyList,this).sort(sort_choice);
		sSpSelectKeeper.setSelect(0);
		updateRemoteDisplay();	
		
		ListView lv = (ListView) findViewById(R.id.song_list_view);
		SongListAdapter adapter = new SongListAdapter(SongList.this,
				sSpVodFileInfos, sSpListDir, sSpListNumber, sSpMyList);
		lv.setAdapter(adapter);
		lv.invalidateViews();
	}
	
	/**
	 * A Next/Prev press always cancels the pending timer. If no press was pending, it starts a 500
	 * ms wait. A second press inside that wait is a double press: Next then Next plays the
	 * selected row, Prev then Prev finishes the screen, and mixed pairs do nothing. Returns false
	 * only for Next/Prev, so onKeyDown consumes them; other keys also reach the default handling.
	 */
	private boolean handleKeyCode(int keycode) {
        boolean bRet = true;
	    switch(keycode){
						case KeyEvent.KEYCODE_MEDIA_NEXT:
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				        	AppLog.log("SongList",    "KeyDown Prev or Next KeyCode=" + keycode);
							handler.removeCallbacks(keyrunnable);
		        				if(sp_key_pending) {
		        					sp_key_pending = false;
		        					if(sp_a_key== KeyEvent.KEYCODE_MEDIA_NEXT) {
		        						if(keycode ==  KeyEvent.KEYCODE_MEDIA_NEXT)
												startPlay(sSpSelectKeeper.getSelect());
		        					}
		        					else if(keycode != KeyEvent.KEYCODE_MEDIA_NEXT){
		        						finish();
		        					}
		        				}
		        				else{
		        					sp_a_key = keycode;
			        				sp_key_pending = true;

			        				handler.postDelayed(keyrunnable,500);
		        				}
								
							bRet = false;
							break;
						// Stop closes the list screen.
						case KeyEvent.KEYCODE_MEDIA_STOP:
							finish();
							 break;
						
						// Play and Play/Pause start the selected row, or hand it to the service
						// when in the background.
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							startPlay(sSpSelectKeeper.getSelect());
							break;
					}
	    return bRet;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.log("SongList:KeyDown", "KeyCode=" + keyCode );
		boolean bRet = handleKeyCode(keyCode);
		
		// Keys handleKeyCode does not claim, such as Back, keep their default behaviour.
		if(bRet)
			return super.onKeyDown(keyCode, event);
		else
			return false;
	}
	@Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
			AppLog.log("dispatchKeyEvent", " keyevent=" + event);
			return super.dispatchKeyEvent(event);
	 }
	 
	/**
	 * Set only after startService and bindService both return without an exception. onDestroy uses
	 * it to decide whether to unbind and stop.
	 */
	private boolean serviceStarted = false;
	@Override
	public void onDestroy(){
		super.onDestroy();
		AppLog.log("SongList", "onDestory");
		
		AppLog.log(logTag, "stopPlayServie");
		// unbindService throws when the connection is not bound, so the call is wrapped. The
		// service is stopped as well, because startService keeps it alive after unbinding.
		if(serviceStarted){
			AppLog.log(logTag, "stop service");
			AppLog.log(logTag, "stop service unbindService");
			
		try{
			if(serviceConnection != null)
				unbindService(serviceConnection);
		}catch(Exception e){
			AppLog.log(logTag, "exceptions" + e);
		}
			AppLog.log(logTag, "stop service stop Intent");
			stopService(new Intent(this,PlayService2.class));
			serviceStarted = false;
		}
		if(remoteControl != null){	
			remoteControl.unregister(this);
			remoteControl = null;
		}
		 // Persists the selection for the list being closed.
		 sSpSelectKeeper.saveSelect();
	}
	/**
	 * Reports the selected row as the move target.
	 */
	@Override
	public final int getMoveTarget(){
		 return sSpSelectKeeper.getSelect();
	}
	 
	private boolean serviceFlag  = false;
	 
	/**
	 * Set when binding starts and only read for logging in onServiceConnected.
	 */
	private boolean startServicePlay = false;
	/**
	 * Clears s_service first, so a stale service is not used before the new binding connects.
	 * Repeated calls return early once started, and a failed start leaves serviceStarted false so
	 * the next onResume tries again.
	 */
	private void startPlayService(){
		AppLog.log(logTag, "start service");
		if(serviceStarted){
			AppLog.log(logTag, "alrady started");
			return;
		}
		s_service = null;
		try{
			Intent intent = new Intent(this,PlayService2.class);
			startService(intent);
			bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
			
			serviceStarted = true;
			startServicePlay = true;
			serviceFlag = false;
		}catch(Exception e){
			AppLog.log(logTag, "start service failed e:" + e);
		}
	}
	
	/**
	 * Stores the service from its local binder on connect and clears it on disconnect. The rest of
	 * the activity checks s_service for null before using it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
				
				@Override
				public void onServiceConnected(ComponentName className,
				        IBinder service) {
					s_service = ((PlayService2.LocalBinder)service).getService();
				    AppLog.log(logTag, "OnConnect mStartServicePlay=" + startServicePlay );
				
				}
	
 	 	@Override
		public void onServiceDisconnected(ComponentName className) {
				  s_service = null;
				AppLog.log(logTag, "offConnect");
			
	 	 	}
	  };
	 
}

/*
 * Runs the main screen: it lists the user's mylists from MyListStore, opens the chosen list in
 * another screen, and offers delete, rename or conversion on a long press. The options menu opens
 * settings and downloads and can create a new inner mylist. Media keys, from onKeyDown or from
 * PlayRemoteControl on API 26+, move a selection held in the static selectKeeper, and a Prev/Next
 * pair within 500 ms acts as a shortcut. After any change to the lists the code follows the same
 * order: loadListItems, selectKeeper.setMaxAndClamp(size), invalidateViews,
 * smoothScrollToPosition. The static fields keep their values across activity instances.
 */
package jp.quanonex.miku2go;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Miku2Go  extends InListActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private final String logTag;
	/**
	 * The ids 1, 2 and 3 are repeated as literal cases in onOptionsItemSelected, so a changed id
	 * must also be changed in that switch.
	 */
	private final int menuSettingId;
	private final int menuDownloadId;
	private final int menuCreateId;
	/**
	 * This is null while the activity is paused. onResume checks for null to decide whether to
	 * register again.
	 */
	PlayRemoteControl remoteControl;
	/**
	 * loadListItems replaces this on every call. The shown code uses it only as the outer instance
	 * for a DeleteRequest.
	 */
	static MyListStore innerListStore;
	public Miku2Go()
	{
		super();
		this.logTag = "Miku2Go(Main)";
		this.menuSettingId = 1;
		this.menuDownloadId = 2;
		this.menuCreateId = 3;
		this.remoteControl = null;
		this.handler = new Handler();
		// Runs 500 ms after a lone Prev or Next press and moves the selection one row. For
		// example, a pending PREVIOUS with selection 3 calls setSelect(2), and a pending NEXT
		// calls setSelect(4).
		this.keyTimeoutTask = new Runnable()
		{
			public final void run()
			{
				// The flag is cleared first, so the next Prev/Next press starts a new pending
				// press and is not paired with this one.
				Miku2Go.keyPending=false;
				int dirMove;
				if(Miku2Go.pendingKeyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS)
					dirMove=-1;
				else
					dirMove=1;
				final ListView listView = Miku2Go.this.getListView();
				Miku2Go.selectKeeper.setSelect(Miku2Go.selectKeeper.getSelect()+dirMove);
				listView.invalidateViews();
				listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());
				// Pushes the newly selected list's name to the remote-control display.
				Miku2Go.this.updateRemoteDisplay();
			}
		};
		this.listItems = null;
		this.itemNames = new String[0];
	}
	
	/**
	 * Rebuilds listItems from storage and installs a new adapter. When the stored list cannot be
	 * used, a single placeholder row is shown instead: init4 without storage permission, init2 if
	 * prepareDirs failed, init3 if a login id and password are stored, and init1 otherwise.
	 * Placeholder rows have an empty number, so taps and long presses ignore them.
	 */
	final void loadListItems()
	{
		innerListStore=new MyListStore();
		// This result is used only to choose the placeholder message.
		final boolean ret=MyListStore.prepareDirs();
		final List<MyListItem> MList=new ArrayList<MyListItem>();
		// A return of 0 is taken as success. Any other value is only logged, and listItems keeps
		// whatever it held before, which is null on the first call.
		int ret2 = MyListStore.readList(MList);
		if(ret2 == 0)
		{
			listItems= new ArrayList<MyListItem>();
			this.listItems=MyListStore.existingItems();
		}
		else
		{
			AppLog.log(logTag, "SetListA MList read error:"+ret2);
		}
		// listItems is null here when the first read failed, and empty when no stored list has
		// a folder; both show the placeholder row.
		if(this.listItems==null || this.listItems.isEmpty())
		{
			AppLog.log(logTag, "SetListA MList none");
			this.listItems= new ArrayList<MyListItem>();
			if (PermissionChecker.hasStoragePermission(this)==false){
				this.listItems.add(new MyListItem(getString(R.string.miku2go_init4),"", false));
			}else{
				if(ret)
				{
					final String loginId=MyPref.getId(this);
					final String loginPass=MyPref.getPass(this);
					if((!loginId.equals(""))&&(!loginPass.equals("")))
					{
						this.listItems.add(new MyListItem(getString(R.string.miku2go_init3),"", false));
					}
					else
					{
							this.listItems.add(new MyListItem(getString(R.string.miku2go_init1),"", false));
					}
				}
				else
				{
					this.listItems.add(new MyListItem(getString(R.string.miku2go_init2),"", false));
				}
			}
		}
		// Picks the row layout from the font size: up to 6 gives mmlist_item06, 7 to 10 gives
		// mmlist_item10, 11 to 14 gives mmlist_item, and above 14 gives mmlist_item20. For
		// example, 12 selects mmlist_item.
		int viewR=R.layout.mmlist_item;
		final int fSize=MyPref.getMylistSize(this);
		if(fSize<=6)
			viewR=R.layout.mmlist_item06;
		else if(fSize<=10)
			viewR=R.layout.mmlist_item10;
		else if(fSize<=14)
			viewR=R.layout.mmlist_item;
		else
			viewR=R.layout.mmlist_item20;
		// A new adapter is built on every call. Callers then call invalidateViews and scroll to
		// the clamped selection.
		setListAdapter(new PlaylistAdapter(this, viewR, this.listItems));
	}
	
	/**
	 * pendingKeyCode and keyPending hold the first Prev/Next press while waiting up to 500 ms for
	 * a second one.
	 */
	static int pendingKeyCode;
	static boolean keyPending;
	/**
	 * This is true while the long-press dialog is open, and the item-click listener ignores taps
	 * while it is set.
	 */
	static boolean dialogOpen;
	private final Handler handler;
	private final Runnable keyTimeoutTask;
	
	/**
	 * Startup order: request permission, create notification channels, initialise storage, offer
	 * folder migration on API 29, prepare settings, read play counts, load the lists, then restore
	 * the selection and register the remote control.
	 */
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.log(this.logTag, "-----start-----");
		// On API 23+ the permission is requested at runtime. A grant arrives in
		// onRequestPermissionsResult, which restarts the app.
		if(!PermissionChecker.hasStoragePermission(this)){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				 ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		}
		AppNotification.createChannels(this);
		StorageHelper.initialize(getApplicationContext());
		EtcMisc.checkKitkatStorage(this);
		final SdCardMover cardMover=new SdCardMover();
		// This block runs only when SDK_INT is exactly 29.
		if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.Q){
			// Android 10: offer to migrate the old miku2go folder on external storage
			final String oldFile=android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/miku2go";
			final File checkFolder=new File(oldFile);
			if(checkFolder.exists()==false){
				AppLog.log("android10Migration", "getDefaultDirName check old file not exist:"+oldFile);
			}else{
				// old miku2go folder found: ask whether to migrate it
				SdCardMover.targetPath=oldFile;
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("ALERT");
				builder.setMessage("現在、キャッシュデータを保管しているフォルダーは、google社の方針により、申し訳ありませんが将来のmiku2go又はシステムの更新で使えなくなります。google社の指示に応じたフォルダへの移行が可能ですが時間（0秒から数分）がかかるかもしれません。OKを押すと、今、すぐに移行し、一度、miku2goは停止します。cancelを押すと今回はこのままで動作します。");
		        builder.setPositiveButton("OK",new SdCardMover.MigrateOkListener(cardMover,this));
		        builder.setNeutralButton("Cancel", new SdCardMover.MigrateSkipListener(cardMover));
		        builder.setOnCancelListener(new SdCardMover.MigrateCancelListener(cardMover));
		        builder.show();
			}
		}
		EtcMisc.checkSyncDeleteSetting(this);
		DownAtrConfig.initIfMissing();
		// Builds the title suffix: a seasonal decoration and/or "(DEBUG)". Both can apply at once,
		// in that order.
		if(StorageHelper.isChristmasSeason()||AppLog.isEnabled())
		{
			String add="";
			if(StorageHelper.isChristmasSeason())
				add="      *\u2606Merry*Christmas\u2606* \u30fd(^\u2200^)\u30ce";
			if(AppLog.isEnabled())
				add+="(DEBUG)";
			setTitle(StorageHelper.getStringById(R.string.app_name)+add);
			getActionBar().setTitle(StorageHelper.getStringById(R.string.app_name)+add);
		}
		// Cleared here because the static flag can outlive a previous instance that was destroyed
		// with its dialog open.
		Miku2Go.dialogOpen=false;
		final PlayCountStore playCountStore = new PlayCountStore();
		playCountStore.readWithRetry();
		StorageHelper.getHomeDirAgeHours();
		
		this.loadListItems();
		// The static selectKeeper survives activity recreation. An existing one only has its
		// maximum reset to the new list size, so the old selection is kept but clamped.
		if(Miku2Go.selectKeeper==null)
		{
			Miku2Go.selectKeeper=new SelectKeeper("", this.listItems.size(),this);
			Miku2Go.selectKeeper.getSelect();
		}
		else
		{
			Miku2Go.selectKeeper.setMaxAndClamp(this.listItems.size());
		}
		final ListView listView = this.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                if(Miku2Go.dialogOpen)
                	return;
            	if(Miku2Go.this.listItems != null)
                {
                    Miku2Go.selectKeeper.setSelect(position);
                    Miku2Go.this.openList(position);
                }
            }
        });
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public final boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if(Miku2Go.this.listItems != null)
				{
					// Only rows with a non-empty number get the menu, so placeholder rows do
					// nothing.
					String number=Miku2Go.this.listItems.get(position).id;
					if(number!=null && number.equals("")==false){
						Miku2Go.dialogOpen=true;
						String[] item;
						// Menu layouts: an external list gets delete, convert (only when inner
						// mylists are enabled) and cancel; an inner list gets delete, rename and
						// cancel; any other list gets delete and cancel. Index 0 is always delete.
						// Index 1 acts only in three-entry menus, so in a two-entry menu it is
						// cancel and does nothing.
						if(Miku2Go.this.listItems.get(position).isFixed()){
							String askString=MessageFormat.format(Miku2Go.this.getString(R.string.miku2go_del1),Miku2Go.this.listItems.get(position).name);
							if(DownAtrConfig.isUseInnerMylist()){
								item=new String[]{askString,"内部マイリストに変換する","cancel"};
							}else{
								item=new String[]{askString,"cancel"};
							}
						}else 	if(Miku2Go.this.listItems.get(position).isInner()){
							String askString=MessageFormat.format(Miku2Go.this.getString(R.string.miku2go_del2),Miku2Go.this.listItems.get(position).name);
							item=new String[]{askString,"名前を変更する","cancel"};
						}else{
							String askString=MessageFormat.format(Miku2Go.this.getString(R.string.miku2go_del2),Miku2Go.this.listItems.get(position).name);
							item=new String[]{askString,"cancel"};
						}
						final String[] genItem=item;	
						AlertDialog.Builder builder = new AlertDialog.Builder(Miku2Go.this);
						builder.setItems(genItem, new DialogInterface.OnClickListener(){
							public final void onClick(DialogInterface dialog, int which)
							{
								Miku2Go.dialogOpen=false;
								if(which==0){
									String number=Miku2Go.this.listItems.get(position).id;
									// The delete runs in a background task, and this callback
									// refreshes the screen when it finishes. A null list leaves
									// the screen unchanged.
									MyListStore.ListCallback callback=new MyListStore.ListCallback(){
										@Override
										public void onListReady(List<MyListItem> list) {
											if(list!=null){
												// If the reread in loadListItems succeeds, it
												// replaces this list again. The callback's list
												// remains in listItems only when that read fails.
												Miku2Go.this.listItems=list;
												Miku2Go.this.loadListItems();
												Miku2Go.selectKeeper.setMaxAndClamp(Miku2Go.this.listItems.size());
												final ListView listView = Miku2Go.this.getListView();
												listView.invalidateViews();
												listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());	
											}
										}
									};
									AppLog.log("MyListIO", "AsyncDeleteList  List="+number);
									// DeleteRequest is an inner class, so it needs an enclosing
									// MyListStore instance, which here is innerListStore.
									MyListStore.DeleteRequest request=innerListStore.new DeleteRequest(callback,number);
									MyListStore.DeleteListTask listTask= new MyListStore.DeleteListTask(Miku2Go.this);
									listTask.execute(new MyListStore.DeleteRequest[]{request});
								}
								// which==1 is meaningful only for the three-entry menus. Inner
								// lists get rename, and external lists get converted to inner
								// lists.
								if((genItem.length>2)&&(which==1)){
									if(Miku2Go.this.listItems.get(position).isInner()){
										Miku2Go.renameInnerList(Miku2Go.this,position);
									}else
									convertToInnerList(Miku2Go.this,position);
								}
							}
						});
						// Dismissing with Back never reaches onClick, so dialogOpen must be
						// cleared here or later taps would stay blocked.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public final  void onCancel(final DialogInterface dialog)
							{
								Miku2Go.dialogOpen=false;
							}
						});
						builder.show();
					}
				}
				return false;
			}			
		});
        // Restores the saved or clamped selection so the list reopens at the same row.
        listView.setSelection(Miku2Go.selectKeeper.getSelect());
        this.registerRemoteControl();
	}
	@TargetApi(Build.VERSION_CODES.O)
	private void registerRemoteControl() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			AppLog.log(this.logTag, " setRemoteKey Event  PlayRemoteContrl.setLister");
			  if (this.remoteControl != null)
			      this.remoteControl.unregister(this);
			  this.remoteControl = new PlayRemoteControl(this, false, false,
			      Miku2Go.class);
			  PlayRemoteControl.setListener(new View.OnClickListener() {
			      public final void onClick(final View v) {
			          Miku2Go.this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT);
			      }
			  },// Next
			      new View.OnClickListener() {
			          public final void onClick(final View v) {
			              Miku2Go.this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			          }
			      },// Prev
			      new View.OnClickListener() {
			          public final void onClick(final View v) {
			              Miku2Go.this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_STOP);
			          }
			      },// Stop
			      new View.OnClickListener() {
			          public final void onClick(final View v) {
			              Miku2Go.this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
			          }
			      },// Play
			      new View.OnClickListener() {
				  public final void onClick(final View v) {
			              Miku2Go.this.handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
				  }
			      }, null);
			  this.updateRemoteDisplay();
		}
	}

	/**
	 * Reports the selected list's name, or "nodata" when the selection is outside the list, as a
	 * 1-based position: selection 0 is sent as 1. It uses remoteControl on API 26+, and
	 * registerRemoteControl sets that field before calling here; while paused the field is null,
	 * nothing is sent, and onResume reports again.
	 */
	final void updateRemoteDisplay()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			final int pos=selectKeeper.getSelect();
			final String title;
			if((pos>=0)&&(this.listItems.size()>pos))
				title=this.listItems.get(pos).name;
			else
				title="nodata";
			if(this.remoteControl != null)
				this.remoteControl.setMeta("main menu", title, title, null, pos + 1, 0L, 0, 0);
		}
	}
	
	/**
	 * Releases the remote control while the screen is not in front. onResume registers it again
	 * because the field is then null.
	 */
	public void onPause()
	{
		super.onPause();
		AppLog.log(this.logTag, "OnPause");
		if (this.remoteControl != null) {
			AppLog.log(this.logTag, "unRegist remote control");
			  this.remoteControl.unregister(this);
			  this.remoteControl = null;
		}
	}
	
	public void onResume()
	{
		super.onResume();
		AppLog.log(this.logTag, "OnResume");
		if ((this.remoteControl == null))
			this.registerRemoteControl();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults can be empty when the request was interrupted, so a non-empty result and a
		// fresh permission check are both required before restarting.
		if (grantResults.length > 0 && PermissionChecker.hasStoragePermission(this)) {
			Toast.makeText(this,"OK, restart",Toast.LENGTH_SHORT).show();
			// On API 29+ the restart goes through RestartActivity. On API 23 to 28 an exact RTC
			// alarm relaunches Miku2Go 3000 ms later, and this instance finishes so the new one
			// starts with the permission.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
				final Context context=getApplicationContext();
				context.startActivity(RestartActivity.createRestartIntent(this.getApplicationContext()));
			}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				final Intent restartIntent = new Intent(this, Miku2Go.class);
				restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent restartPendingIntent = PendingIntent.getActivity(this, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
				AlarmManager manager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
				if(manager!=null){
					manager.setExact(AlarmManager.RTC,System.currentTimeMillis() + 3000, restartPendingIntent);
				}
				this.finish();
			}
		}
	}
	
	/**
	 * Rows with a null or empty number are ignored. A daily-pickup item opens DPList, and any
	 * other row opens SongList with its number, name and colour. onActivityResult reloads the
	 * lists whatever the request code.
	 */
	final void openList(final int position)
	{
		final MyListItem item=this.listItems.get(position);
		final String filename=item.id;
		if(filename != null && filename.equals("") == false)
		{
			if(DailyPickup.isPickupItem(item)){
				final Intent pickUp=new Intent(this,DPList.class);
				this.startActivityForResult(pickUp, 0);
			}else{
				final Intent songListIntent=new Intent(this,SongList.class);
				songListIntent.putExtra("ListNumber", filename);
				songListIntent.putExtra("ListName", item.name);
				songListIntent.putExtra("ListColor", item.color);
				this.startActivityForResult(songListIntent, 0);
			}
		}
	}

	/**
	 * Only settings and download are added here. The create item depends on a setting and is
	 * managed in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		AppLog.log(this.logTag, "onCreateOptionMenu");
		// Add setting and download buttons
		MenuItem item_ret = menu.add(0, this.menuSettingId, 0, this.getString(R.string.menu_setting));
		item_ret.setIcon(android.R.drawable.ic_menu_manage)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item_ret = menu.add(0, this.menuDownloadId, 1, this.getString(R.string.menu_download));
		item_ret.setIcon(R.drawable.download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	/**
	 * Adds the create item only when inner mylists are enabled, and removes it otherwise. The
	 * findItem check stops a repeated prepare from adding it twice. invalidateOptionsMenu in
	 * onActivityResult makes this run again after the settings change.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		AppLog.log(this.logTag, "onPrepareOptionMenu");
		if(DownAtrConfig.isUseInnerMylist())
		{
			if(menu.findItem(this.menuCreateId)== null){
				MenuItem item_ret = menu.add(0, this.menuCreateId, 2,"新しい内部マイリストの作成");
				item_ret.setIcon(R.drawable.mlu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		else
		{
			if(menu.findItem(this.menuCreateId)!= null)
				menu.removeItem(this.menuCreateId);
		}
		return true;
	}

	private void openSettings()
	{
		startActivityForResult(new Intent(this, MyPref.class), 1);
	}	
	
	private void openDownloads(){
		startActivityForResult(new Intent(this, DownList.class), 0);
	}

	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				openSettings();
				return true;
			case 2:
				openDownloads();
				return true;
			case 3:
				createInnerList();
				return true;
			default:
				// For any other item, the activity finishes when StorageHelper.isDialogShown() is
				// true, and the item is then passed to the superclass.
				if(StorageHelper.isDialogShown())
					finish();
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs after every child screen, whatever the request code or result. It reloads the lists,
	 * clamps the selection, rebuilds the menu and registers the remote control again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLog.log(this.logTag, "onActivityResult");
		this.loadListItems();
		Miku2Go.selectKeeper.setMaxAndClamp(this.listItems.size());
		final ListView listView = this.getListView();
		listView.invalidateViews();
		listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());
		this.invalidateOptionsMenu();
		this.registerRemoteControl();
	}

	/**
	 * Asks for a name and rejects exact, case-sensitive matches with an existing list. The
	 * duplicate alert's OK reopens this prompt. An accepted name gets colour 101, a number from
	 * MyListStore.nextId, and a folder of that number under the home directory.
	 */
	private void createInnerList()
	{
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("新しく作成する内部マイリストの名前を入れてください");
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public final void onClick(final DialogInterface dialog, final int which)
			{
				final String name=input.getText().toString();
				boolean found=false;
				for(int j=0;j<listItems.size();j++){
					if(listItems.get(j).name.equals(name)){
						found=true;
						break;
					}
				}
				if(found){
						AlertDialog.Builder builderA = new AlertDialog.Builder(Miku2Go.this);
						builderA.setIcon(android.R.drawable.ic_dialog_alert);
						builderA.setTitle("その名前のマイリストは既にあります。他の名前を入力してください");
						builderA.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public final void onClick(final DialogInterface dialog, final int which) {
								createInnerList();
							}
						});
						builderA.setNegativeButton("cancel",new DialogInterface.OnClickListener(){
							public final void onClick(final DialogInterface dialog, final int which) {
							}
						});
						builderA.show();
				}else{
					MyListItem item=new MyListItem(name,"",true);
					final List<MyListItem> list=Miku2Go.this.listItems;
					item.color=101;
					item.id=MyListStore.nextId(list);
					new File(StorageHelper.getHomeDirSlash()+item.id).mkdir();
					item.changed=true;
					list.add(item);
					// The new item goes into both listItems and MyListStore.cachedList before
					// writeList, which starts the index on a home that has none yet.
					// loadListItems then rereads everything.
					if(MyListStore.cachedList==null) MyListStore.cachedList=new ArrayList<MyListItem>();
					MyListStore.cachedList.add(item);
					AppLog.log("addInnerMList", "write number:"+item.id+" name:"+item.name);
					MyListStore.writeList();
					Miku2Go.this.loadListItems();
					Miku2Go.selectKeeper.setMaxAndClamp(Miku2Go.this.listItems.size());
					final ListView listView = Miku2Go.this.getListView();
					listView.invalidateViews();
					listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());
				}
			}
		});
		builder.setNegativeButton(this.getString(R.string.miku2go_cancel), new DialogInterface.OnClickListener(){
			public final void onClick(final DialogInterface dialog, final int which)
			{
			}
		});
		builder.show();
	}
	
	/**
	 * Returns false for Prev/Next, and onKeyDown then returns without calling the superclass. Play
	 * and Play/Pause open the selected list. Pairs within 500 ms: Prev then Next opens settings,
	 * Prev then Prev does nothing, Next then Next opens the selected list, and Next then Prev
	 * opens downloads.
	 */
	private boolean handleKeyCode(final int keyCode)
	{
		if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)	
		{	// Enter
			 // The selection is clamped to the current size first, so openList gets an index
			 // within the list.
			 selectKeeper.setMaxAndClamp(this.listItems.size());
			 this.openList(Miku2Go.selectKeeper.getSelect());
		}
		else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
		{
			// Prev and Next; a second key within 500ms makes a combination
			AppLog.log("KeyDown", "Prev or Next KeyCode=" + String.valueOf(keyCode));
			// Cancels the pending single-step move, so a second press completes a pair instead of
			// also moving the selection.
			this.handler.removeCallbacks(Miku2Go.this.keyTimeoutTask);
			if(Miku2Go.keyPending)
			{
				Miku2Go.keyPending=false;
				if(Miku2Go.pendingKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
				{
					// Setting
					if(keyCode==KeyEvent.KEYCODE_MEDIA_NEXT)
						this.openSettings();
				}
				else
				{
					if(keyCode==KeyEvent.KEYCODE_MEDIA_NEXT)
						this.openList(Miku2Go.selectKeeper.getSelect());
					else
						//Download
						this.openDownloads();
				}
			}
			else
			{
				Miku2Go.pendingKeyCode=keyCode;
				Miku2Go.keyPending=true;
				// With no second press within 500 ms, keyTimeoutTask moves the selection.
				this.handler.postDelayed(this.keyTimeoutTask, 500);
			}
			// Not handle
			return false;
		}
		return true;
	}
	
	/**
	 * The superclass sees the key only when handleKeyCode returns true, so Prev and Next never
	 * reach it.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean ret=true;
		AppLog.log("Miku2Go:KeyDown", "KeyCode=" + String.valueOf(keyCode));
		ret=this.handleKeyCode(keyCode);
		if(ret==true)
			ret= super.onKeyDown(keyCode, event);
		return ret;
	}
	
	@Override
	public void onDestroy()
	{
		/*
		 * Reset All Key before finish
		 */
		super.onDestroy();
		if(this.remoteControl!=null)
		{
			this.remoteControl.unregister(this);
			this.remoteControl=null;
		}
		Miku2Go.selectKeeper.saveSelect();
		AppLog.log("SelectKeeper", "Reset all key");
		if(SelectKeeper.hasSaveFile(null)==false)
		{
			AppLog.log("SelectKeeper", "no sd card");
			return;
		}
		final SharedPreferences prefs = this.getSharedPreferences("SelectKeeper", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		final Map<String, ?> items=prefs.getAll();
		String key;
		for (final  Iterator<?> i = items.entrySet().iterator(); i.hasNext();)
		{
			final Map.Entry<?,?> e=(Map.Entry<?,?>)i.next();
			key=(String)e.getKey();
			if(key.equals("main")==false && SelectKeeper.hasSaveFile(key)==false)
			{
				AppLog.log("SelectKeeper", "delete dir key="+key);
				editor.remove(key);
			}
		}
		// commit writes the removals synchronously before the activity is gone.
		editor.commit();
	}

	/**
	 * Shared by all instances and set up in onCreate. Every other method expects it to be
	 * non-null.
	 */
	static SelectKeeper selectKeeper;
	String[] itemNames;
	List<MyListItem> listItems;
	@Override
	public final int getSelectedPosition() {
		return this.selectKeeper.getSelect();
	}

	/**
	 * Static, taking the activity explicitly. The duplicate check includes the row itself, so
	 * submitting the unchanged name brings up the "already exists" alert. The name is written only
	 * when the row is still an inner list, but the screen is refreshed either way.
	 */
	private static void renameInnerList(final Miku2Go miku2go, final int position)
	{
		final MyListItem item=miku2go.listItems.get(position);
		final String oldName=item.name;
		final EditText input = new EditText(miku2go);
		final AlertDialog.Builder builder = new AlertDialog.Builder(miku2go);
		input.setText(oldName);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("新しい内部マイリストの名前を入れてください");
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public final void onClick(final DialogInterface dialog, final int which)
			{
				final String name=input.getText().toString();
				boolean found=false;
				for(int j=0;j<miku2go.listItems.size();j++){
					if(miku2go.listItems.get(j).name.equals(name)){
						found=true;
						break;
					}
				}
				if(found){
						AlertDialog.Builder builderA = new AlertDialog.Builder(miku2go);
						builderA.setIcon(android.R.drawable.ic_dialog_alert);
						builderA.setTitle("その名前のマイリストは既にあります。他の名前を入力してください");
						builderA.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public final void onClick(final DialogInterface dialog, final int which) {
								renameInnerList(miku2go,position);
							}
						});
						builderA.setNegativeButton("cancel",new DialogInterface.OnClickListener(){
							public final void onClick(final DialogInterface dialog, final int which) {
							}
						});
						builderA.show();
				}else{
					final List<MyListItem> list=miku2go.listItems;
					if(list.get(position).isInner()){
						AppLog.log("renameInnerMLIst", "to name :"+name);
						list.get(position).name=name;
						AppLog.log("renameInnerMList", "write");
						MyListStore.writeList();
					}else{
						AppLog.log("renameInnerMList", "it's not inner");
					}
					miku2go.loadListItems();
					Miku2Go.selectKeeper.setMaxAndClamp(miku2go.listItems.size());
					final ListView listView = miku2go.getListView();
					listView.invalidateViews();
					listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());
				}
			}
		});
		builder.setNegativeButton(miku2go.getString(R.string.miku2go_cancel), new DialogInterface.OnClickListener(){
			public final void onClick(final DialogInterface dialog, final int which)
			{
			}
		});
		builder.show();
		
	}

	/**
	 * Finds the row's entry in MyListStore.cachedList by number, then rebuilds the cache in this
	 * order: entries before it, an unchanged copy of that entry, the converted row with a new
	 * number and colour 101, then the remaining entries. The cache therefore grows by one. When no
	 * entry matches, nothing is written, but the screen is still refreshed.
	 */
	private static void convertToInnerList(Miku2Go miku2go, int position) {
		List<MyListItem> list=miku2go.listItems;
		final MyListItem item=new MyListItem(list.get(position));
		int jPos=-1;
		for(int j=0;j<MyListStore.cachedList.size();j++)
		{
			if(MyListStore.cachedList.get(j).id.equals(item.id)){
				jPos=j;
				break;
			}
		}
		if(jPos >=0){
			List<MyListItem> newList= new ArrayList<MyListItem>();
			for(int i=0;i<jPos;i++){
				newList.add(MyListStore.cachedList.get(i));
			}
			item.changed=false;
			newList.add(item);
			String newNumber;
			newNumber=item.id;
			
			String name=item.name;
			String number=newNumber;
			AppLog.log("convert2Inner", "name :"+name+" number:"+number);
			boolean found=false;
			// append "(n)" until the name is unique
			for(int j=0;j<list.size();j++){
				found=false;
				for(int k=0;k<list.size();k++){
					if(k!=position){
						if(list.get(k).name.equals(name)){
							found=true;
							break;
						}
					}
				}
				if(found){
					name=item.name+"("+Integer.toString(j+1)+")";
				}else{
					break;
				}
			}
			list.get(position).name=name;
			// nextId runs while the row still holds its old number, and that number is then
			// replaced by the result.
			newNumber=MyListStore.nextId(list);
			number=newNumber;
			AppLog.log("convert2Inner", "name :"+name+" number:"+number);
			list.get(position).id=newNumber;
			list.get(position).color=101;
			list.get(position).changed=false;
			newList.add(list.get(position));
			AppLog.log(MyListStore.LOG_TAG, " convert2Inner jPos:"+jPos+" size:"+MyListStore.cachedList.size());
			for(int k=jPos+1;k<MyListStore.cachedList.size();k++){
				newList.add(MyListStore.cachedList.get(k));
			}
			AppLog.log(MyListStore.LOG_TAG, " convert2Inner newList size:"+newList.size());
			File oldDir=new File(StorageHelper.getHomeDirSlash()+item.id);
			File newDir=new File(StorageHelper.getHomeDirSlash()+newNumber);
			// The list's folder is renamed from the old number to the new one. A failed rename is
			// only logged, and the cache is written anyway.
			if(oldDir.renameTo(newDir))
			{
				AppLog.log("convert2Inner", "rename OK dir"+oldDir.getName()+" new:"+newDir.getName());
			}else{
				AppLog.log("convert2Inner", "rename failed dir"+oldDir.getName()+" new:"+newDir.getName());
			}
			MyListStore.cachedList=new ArrayList<MyListItem>(newList);
			AppLog.log("convert2Inner", "write");
			MyListStore.writeList();
		}
		else
		{
			AppLog.log(MyListStore.LOG_TAG, "not found in InMlistList");
		}
		miku2go.listItems=list;
		AppLog.log("Miku2Go(Main)", " convert2Inner ret size:"+miku2go.listItems.size());
		miku2go.loadListItems();
		Miku2Go.selectKeeper.setMaxAndClamp(miku2go.listItems.size());
		final ListView listView = miku2go.getListView();
		listView.invalidateViews();
		listView.smoothScrollToPosition(Miku2Go.selectKeeper.getSelect());
	}
}

/*
 * Shows the saved playlists, opens the chosen one in SongList, and through a long-press menu
 * deletes a list's local folder, also dropping the entry when it is not fixed. The selection lives
 * in a static SelectKeeper that outlives the activity and can be moved by taps and by media keys.
 * On Android O and later the same keys arrive through a PlayRemoteControl, which is registered in
 * onCreate, onResume and onActivityResult and released in onPause and onDestroy. A single next or
 * previous press moves the selection after 500 ms, while a second press within that time picks an
 * action from the pair of keys. Whenever a child activity returns, the list is reloaded and the
 * selection clamped to the new size.
 */
package jp.quanonex.miku2go;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DPList extends InListActivity {
    /**
     * These ids are compile-time constants because they are final and built from Menu.FIRST, which
     * is what lets onOptionsItemSelected use them as switch case labels.
     */
    final private int settingsMenuId = Menu.FIRST;
    final private int downloadMenuId = Menu.FIRST + 1;
    private static MyListFile listFile;
    @SuppressWarnings("FieldCanBeLocal")
    PlayRemoteControl mRemoteControl = null;
    List<MyListItem> listItems;
    String[] FileNames = new String[]{};
    /**
     * True while the long-press dialog is open, so item taps are ignored; a choice, a cancel or
     * loadFileList clears it.
     */
    static boolean showDialog;
    /**
     * Static, so the selection survives the activity being recreated, and onDestroy saves it.
     */
    static private SelectKeeper selectKeeper;
    /**
     * Remembers the first next/previous key of a pending pair; the delayed runnable reads it for
     * the direction and handleKeyCode reads it to pick the pair action. The handleKeyCode
     * parameter of the same name shadows it, so that method writes it as DPList.keyCode.
     */
    static int keyCode;
    /**
     * True only during the 500 ms window after a first next/previous press; a second press in that
     * window turns the pair into an action instead of a move.
     */
    static boolean buttonWait;

    // buttonWaitを解除し選択位置を移動する
    private final Handler handler = new Handler();
    /**
     * Runs only if no second key came within 500 ms. For example, with the selection at 3, a lone
     * previous press sets it to 2 and then scrolls and reports the new position.
     */
    private final Runnable moveSelectionRunnable = new Runnable() {
        @Override
        public final void run() {
            DPList.buttonWait = false;
            int v = 1;
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                v = -1;
            }

            ListView lv = getListView();
            selectKeeper.setSelect(selectKeeper.getSelect() + v);
            lv.invalidateViews();
            lv.smoothScrollToPosition(selectKeeper.getSelect());
            updateRemoteDisplay();
        }
    };

    /**
     * Rebuilds listItems from the saved list, replaces the adapter and picks a row layout from the font
     * size preference.
     */
    private void loadFileList() {

        listFile = new MyListFile();
        AppLog.log("SetListD", "start");
        showDialog = false;
        // listItems is only replaced when loading returns 0; otherwise it keeps its earlier value, which
        // is null on first use.
        if (MyListFile.loadList(new ArrayList<MyListItem>()) == 0) {
            listItems = MyListFile.filterExisting();
        }
        // With no usable or an empty list, a single message row with an empty dirName is shown;
        // such rows cannot be opened or deleted.
        if (listItems == null || listItems.isEmpty()) {
            AppLog.log("SetListD", "MList none");
            listItems = new ArrayList<>();
            listItems.add(new MyListItem(StorageHelper.getStringById(R.string.dplist_mes01), "", false));
        }
        // The preference picks the row layout: 6 or less gives mmlist_item06, 8 gives
        // mmlist_item10, 12 gives mmlist_item, and 15 or more gives mmlist_item20.
        int iSize = MyPref.getMylistSize(this);
        int iLayout;
        if (iSize <= 6) {
            iLayout = R.layout.mmlist_item06;
        } else if (iSize <= 10) {
            iLayout = R.layout.mmlist_item10;
        } else if (iSize <= 14) {
            iLayout = R.layout.mmlist_item;
        } else {
            iLayout = R.layout.mmlist_item20;
        }
        setListAdapter(new PlaylistAdapter(this, iLayout, listItems));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        StorageHelper.initialize(this.getApplicationContext());
        final ActionBar acb = getActionBar();
        //noinspection ConstantConditions
        acb.setDisplayHomeAsUpEnabled(true);

        // The list must be loaded before the SelectKeeper block below, which needs
        // listItems.size().
        loadFileList();

        // selectKeeper is static and outlives this activity, so a later onCreate keeps the earlier selection
        // and only clamps it to the new list size.
        if (selectKeeper == null) {
            selectKeeper = new SelectKeeper("_p", listItems.size(), this);
            selectKeeper.getSelect();// 保存された値をロード
        } else {
            selectKeeper.setMaxAndClamp(listItems.size());// 現在のlistから見て妥当な位置へ移動
        }

        final ListView lv = getListView();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view,
                                          int position, long id) {
                // Taps are ignored while the delete dialog is open so a playlist cannot be opened
                // behind it.
                if (showDialog) {
                    return;
                }
                if (listItems != null) {

                    selectKeeper.setSelect(position);
                    openPlaylist(position);
                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(
                    AdapterView<?> parent, View view, final int position, long id) {

                //noinspection ConstantConditions
                if ((listItems == null) || (listItems.get(position).id == null)
                        || (listItems.get(position).id.equals(""))) {
                    return false;
                }
                showDialog = true;
                final String[] menuItems;

                // MessageFormat puts the list name into {0}. Fixed lists get the miku2go_del1
                // wording, all others get miku2go_del2, matching the different outcomes below.
                String mode1 = MessageFormat.format(StorageHelper.getStringById(R.string.miku2go_del1), listItems.get(position).name);
                if (!listItems.get(position).isFixed()) {
                    mode1 = MessageFormat.format(StorageHelper.getStringById(R.string.miku2go_del2), listItems.get(position).name);
                }

                // Index 0 is the delete action; the second item only closes the dialog, because
                // onClick acts on which == 0 alone.
                menuItems = new String[]{
                        mode1,
                        StorageHelper.getStringById(R.string.dplist_mes02),
                };

                final AlertDialog.Builder itemSelect =
                        new AlertDialog.Builder(DPList.this)
                                .setItems(menuItems, new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which) {
                                        showDialog = false;

                                        if (which == 0) {
                                            String dirName = listItems.get(position).id;
                                            // 該当するリストを探し、ファイルを削除して不要な項目をリストから外す
                                            int index;
                                            // Finds the entry in MyListFile.cachedList by id,
                                            // since positions in listItems can differ from positions
                                            // there.
                                            for (index = 0; index < MyListFile.cachedList.size()
                                                    && !MyListFile.cachedList.get(index).id.equals(dirName); index++) {
                                            }
                                            List<MyListItem> newItems;
                                            // If the id is no longer in cachedList, nothing is
                                            // deleted and the view is not refreshed.
                                            if (index >= MyListFile.cachedList.size()) {
                                                newItems = null;
                                            } else {
                                                MyListItem item = MyListFile.cachedList.get(index);
                                                File file = new File(StorageHelper.getHomeDirSlash() + item.id);
                                                if (file.exists()) {
                                                    MyListFile.deleteRecursive(file);
                                                }
                                                // The folder is removed in both cases. A fixed entry
                                                // stays in cachedList marked as not local, while a
                                                // non-fixed entry is dropped and the list is saved.
                                                MyListFile.cachedList.get(index).inLocal = false;
                                                if (!MyListFile.cachedList.get(index).isFixed()) {
                                                    // The list is rebuilt from a copy, skipping index,
                                                    // so the entry at that index is the one removed.
                                                    List<MyListItem> copy = new ArrayList<>(MyListFile.cachedList);
                                                    MyListFile.cachedList.clear();
                                                    for (int n = 0; n < copy.size(); n++) {
                                                        if (n != index) {
                                                            MyListFile.cachedList.add(copy.get(n));
                                                        }
                                                    }
                                                    MyListFile.saveList();
                                                }
                                                newItems = MyListFile.filterExisting();
                                            }
                                            if (newItems != null) {
                                                listItems = newItems;
                                                // loadFileList reloads from storage and replaces
                                                // listItems again when loading succeeds; the clamp
                                                // then keeps the selection inside the smaller list.
                                                loadFileList();
                                                selectKeeper.setMaxAndClamp(listItems.size());
                                                ListView lv = getListView();
                                                lv.invalidateViews();
                                                lv.smoothScrollToPosition(selectKeeper.getSelect());
                                            }
                                        }

                                    }
                                }
                        )
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling with back or an outside touch must also
                                            // clear the flag, or every later tap would stay
                                            // blocked.
                                            showDialog = false;
                                        }
                                }
                                );
                itemSelect.show();
                return false;
            }
        });

        // Jumps straight to the restored selection when the activity is created, without the
        // smooth scroll used after reloads.
        lv.setSelection(selectKeeper.getSelect());

        registerRemoteControl();
    }

    private void registerRemoteControl() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            AppLog.log("DPList", "setRemoteKeyEvent PlayRemoteContrl.setLister");
            // Any earlier instance is released before a new one is made, so repeated calls leave
            // only one registered.
            if (mRemoteControl != null) mRemoteControl.unregister(this);
            mRemoteControl = new PlayRemoteControl(this, false, false, DPList.class);

            // Every button is routed into handleKeyCode as the matching media key code, so remote
            // buttons and hardware keys share one path. The fourth and fifth listeners both map to
            // KEYCODE_MEDIA_PLAY.
            PlayRemoteControl.setListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  handleKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT);
                                              }
                                          }, new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  handleKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                                              }
                                          }, new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  handleKeyCode(KeyEvent.KEYCODE_MEDIA_STOP);
                                              }
                                          }, new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
                                              }
                                          }, new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  handleKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
                                              }
                                          }
                    , null);
            updateRemoteDisplay();
        }
    }

    final void updateRemoteDisplay() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The reported position is 1-based (iy + 1); "nodata" is sent when the selection is
            // outside listItems. While paused there is no remote control; onResume reports again.
            int iy = getSelectedPosition();
            String name = "nodata";
            // For example, with the selection at 0 the remote gets the first list's name and
            // position 1.
            if ((iy >= 0) && (listItems.size() > iy))
                name = listItems.get(iy).name;
            if (mRemoteControl != null)
                mRemoteControl.setMeta("pickup date", name, name, null, iy + 1, 0, 0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("DPList", "OnPause");
        if (mRemoteControl != null) {
            AppLog.log("DPList", "unRegist remote control");
            mRemoteControl.unregister(this);
            mRemoteControl = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("DPList", "OnResume");
        // onCreate has already registered, so this only acts after onPause released the control.
        if (mRemoteControl == null) {
            registerRemoteControl();
        }

    }

    @Override
    public final int getSelectedPosition() {
        return selectKeeper.getSelect();
    }

    /**
     * Rows whose id is null or empty, such as the placeholder, open nothing. SongList gets the id,
     * name and color as extras.
     */
    final void openPlaylist(int pos) {
        Intent newAct;
        // playlistを開くには、そのディレクトリ名を渡す
        String dn = listItems.get(pos).id;
        if ((dn != null) && (!dn.equals(""))) {
            newAct = new Intent(this, SongList.class);
            newAct.putExtra("ListNumber", dn);
            String name = listItems.get(pos).name;
            newAct.putExtra("ListName", name);
            int cs = listItems.get(pos).color;
            newAct.putExtra("ListColor", cs);
            startActivityForResult(newAct, 0);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // メニュー生成
        menu.add(Menu.NONE, settingsMenuId, Menu.NONE, getString(R.string.menu_setting))
                .setIcon(android.R.drawable.ic_menu_manage)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Order 1 places the download item after the settings item, which uses Menu.NONE (0).
        menu.add(Menu.NONE, downloadMenuId, 1, getString(R.string.menu_download))
                .setIcon(R.drawable.download)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    private void openSettings() {
        // Request code 1 differs from the 0 used elsewhere, but onActivityResult ignores request
        // and result codes and always reloads.
        startActivityForResult(new Intent(this, MyPref.class), 1);
    }

    private void openDownloads() {
        Intent i = new Intent(DPList.this, DownList.class);
        startActivityForResult(i, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // メニュー押下時の処理
        switch (item.getItemId()) {
            // Home finishes but only breaks, so it still falls through to the dialog check and the
            // superclass call below.
            case android.R.id.home:
                finish();
                break;
            case settingsMenuId:
                openSettings();
                return true;
            case downloadMenuId:
                openDownloads();
                return true;
        }
        // Any item not handled above also finishes the activity while StorageHelper reports a
        // dialog shown.
        if (StorageHelper.isDialogShown()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever child returns, settings, downloads or a playlist may have changed the lists, so
        // everything is reloaded and the remote control is registered again.
        loadFileList();
        selectKeeper.setMaxAndClamp(listItems.size());
        ListView lv = getListView();
        lv.invalidateViews();
        lv.smoothScrollToPosition(selectKeeper.getSelect());

        registerRemoteControl();
    }

    @SuppressWarnings("deprecation")
    private boolean handleKeyCode(int keyCode) {
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) || (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {

            AppLog.log("KeyDownInner", "Prev or Next KeyCode=" + keyCode);
            // Cancelling the pending move means that a second press within 500 ms acts as a pair
            // and does not move the selection.
            handler.removeCallbacks(moveSelectionRunnable);
            if (buttonWait) {
                buttonWait = false;
                if (DPList.keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        openPlaylist(getSelectedPosition());
                    } else {
                        openDownloads();
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        openSettings();
                    } else {
                        finish();
                    }
                }
            } else {
                DPList.keyCode = keyCode;
                buttonWait = true;
                handler.postDelayed(moveSelectionRunnable, 500);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                finish();
            } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                openPlaylist(getSelectedPosition());
            }
            return true;
        }
        return false;
    }

    // コントロールを行うボタンが押された際の処理
    @Override
    public boolean onKeyDown(int tmpKeyCode, KeyEvent event) {
        AppLog.log("DPList:KeyUp", "KeyCode=" + tmpKeyCode);
        // Because of the short-circuit, super only runs for keys other than next and previous, so
        // onKeyDown reports those two as not consumed.
        return handleKeyCode(tmpKeyCode) && super.onKeyDown(tmpKeyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRemoteControl != null) {
            mRemoteControl.unregister(this);
            mRemoteControl = null;
        }
        // Saving happens after the remote control is released so that the next SelectKeeper load
        // restores this selection.
        selectKeeper.saveSelect();
    }

}

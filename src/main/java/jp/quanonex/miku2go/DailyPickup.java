/*
 * Keeps one special list entry that stands for the daily pickup setting, recognised by color 102
 * and id "_p", and a matching folder under the home directory. confirmPickup either applies a new
 * pickup count at once, when the pickup alert flag is already set, or first shows a dialog. In
 * that dialog, OK applies the count with the flag turned on, while CANCEL or backing out resets
 * the count to 0 with the flag off. applyPickup saves through DownAtrConfig, removes any old
 * pickup entry from the list and, for a positive count, adds a fresh entry and creates the folder.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

public final class DailyPickup {


    public static String getPickupDir() {

        return StorageHelper.getHomeDirSlash() + "_p";
    }

    public static boolean isPickupItem(final MyListItem mli) {
        return mli.color == 102 && mli.id.equals("_p");
    }


    /**
     * The returned flag is read right after show(), which returns before the user answers, so it
     * shows the setting from before the choice; the listener carries the outcome.
     */
    public static boolean confirmPickup(int newSetting, final MyListStore listStore, final List<MyListItem> mlist, final Activity activity, final DialogInterface.OnClickListener listener) {
        if (!DownAtrConfig.isPickupAlert()) {
            String s1 = StorageHelper.getStringById(R.string.dailypickup_mes01);
            String s2 = StorageHelper.getStringById(R.string.dailypickup_mes02);
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ALERT")
                    .setMessage(s1 + s2)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPickup(newSetting, true, mlist);
                            listener.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPickup(0, false, mlist);
                            // Both cancel paths pass 0 as which instead of the button value, so
                            // the listener sees 0 whenever pickup was turned off.
                            listener.onClick(dialog, 0);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            applyPickup(0, false, mlist);
                            listener.onClick(dialog, 0);
                        }
                    })
                    .show();
        } else {

            // No listener call on this path; the caller learns the result only from the returned
            // flag.
            applyPickup(newSetting, true, mlist);
        }
        return DownAtrConfig.isPickupAlert();
    }

    static int applyPickup(int newSetting, boolean pickupAlert, List<MyListItem> mlist) {

        int saveResult = 0;
        // Returns 2 when neither value changes, leaving the list and the file untouched; otherwise
        // it returns the save result, 0 on success or 1 on failure.
        if (DownAtrConfig.getNumDailyPickup() == newSetting && DownAtrConfig.isPickupAlert() == pickupAlert) {
            return 2;
        }
        saveResult = DownAtrConfig.setPickupSettings(newSetting, pickupAlert);

        //一度削除
        int index = -1;
        for (int i = 0; i < mlist.size(); i++) {
            if (isPickupItem(mlist.get(i))) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // The last argument is true exactly when pickup is being switched off, that is when
            // the count is 0 or less.
            MyListStore.deleteItem(mlist, index, newSetting <= 0);
        }
        if (newSetting > 0) {
            // The count is passed as argument 0 of the resource pattern, so a pattern such as "{0}
            // items" with count 5 gives "5 items".
            String hintText = MessageFormat.format(StorageHelper.getStringById(R.string.daily_pickup_item_name), newSetting);
            //登録
            MyListItem newItem = new MyListItem(hintText, "_p", true);
            newItem.color = 102;
            newItem.checked = true;
            MyListStore.addOpenItem(mlist, newItem);
            AppLog.log("DailyPickup", "Add=");

            String homePickup = getPickupDir();
            new File(homePickup).mkdir();
        }


        return saveResult;
    }

}

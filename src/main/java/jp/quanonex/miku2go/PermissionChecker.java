/*
 * Reports whether write access to storage is granted, without requesting it. Before Android 6,
 * permissions are granted at install time, so it returns true.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public final class PermissionChecker{
    static boolean hasStoragePermission(Activity ad){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if(ContextCompat.checkSelfPermission(ad, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED){
                // get permission
                return true;

            }else{
                AppLog.log("CheckPermission","not get permission!!");
                return false;
            }
        }
        return true;
    }
}

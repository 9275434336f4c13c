// Stand-in for the renamed support-library class ActivityCompat (android.support.v4.app.a),
// delegating to the framework.
package android.support.v4.app;

import android.app.Activity;

public class a {
    /** requestPermissions; ProGuard dropped the request code, and the app ignores it, so 1 is used. */
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }

    /** OnRequestPermissionsResultCallback. */
    public interface a_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}

// Stand-in for the renamed support-library class ContextCompat (android.support.v4.a.a_2),
// delegating to the framework.
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class a_2 {
    /** checkSelfPermission. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

// Stand-in for the renamed support-library class NotificationManagerCompat (android.support.v4.app.y),
// delegating to the framework NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class y {
    private final NotificationManager manager;

    private y(NotificationManager manager) {
        this.manager = manager;
    }

    /** from */
    public static y a(Context context) {
        return new y((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** notify */
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** cancel */
    public void a(int id) {
        manager.cancel(id);
    }
}

/*
 * Stand-in for the support library's NotificationManagerCompat, written for this app: posts and
 * cancels notifications through the platform NotificationManager.
 */
package a.a.c.b;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class r0 {
    private final NotificationManager manager;

    private r0(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** from */
    public static r0 c(Context context) {
        return new r0(context);
    }

    /** cancel */
    public void a(int id) {
        manager.cancel(id);
    }

    /** notify */
    public void e(int id, Notification notification) {
        manager.notify(id, notification);
    }
}

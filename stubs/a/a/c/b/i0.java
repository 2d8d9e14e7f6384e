/*
 * Stand-in for the support library's NotificationCompat, written for this app: a big-text style
 * (c_2) and a builder (d_2) on top of android.app.Notification.Builder.
 */
package a.a.c.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class i0 {

    private i0() {
    }

    /** NotificationCompat.BigTextStyle */
    public static class c_2 {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** setBigContentTitle */
        public c_2 d(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** bigText */
        public c_2 c(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /**
     * NotificationCompat.Builder, without a channel: the app targets SDK 25, where the platform
     * posts to its default channel.
     */
    @SuppressWarnings("deprecation")
    public static class d_2 {
        private final Notification.Builder builder;

        public d_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public d_2 v(int iconId) {
            builder.setSmallIcon(iconId);
            return this;
        }

        /** setContentTitle */
        public d_2 p(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setTicker */
        public d_2 x(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setContentText */
        public d_2 o(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle */
        public d_2 w(c_2 style) {
            builder.setStyle(style == null ? null : style.style);
            return this;
        }

        /** setColor */
        public d_2 m(int argb) {
            builder.setColor(argb);
            return this;
        }

        /** setContentIntent */
        public d_2 n(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setPriority (Notification.PRIORITY_*) */
        public d_2 y(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setDefaults (Notification.DEFAULT_*, -1 for all) */
        public d_2 q(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setOnlyAlertOnce */
        public d_2 u(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** setOngoing */
        public d_2 t(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel */
        public d_2 l(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }
}

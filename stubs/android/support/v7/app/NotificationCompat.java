/*
 * Stand-in for the support library's v7 NotificationCompat, written for this app: only its
 * Builder, which is the v4 builder.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}

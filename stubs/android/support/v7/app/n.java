/*
 * Stand-in for the support library's v7 NotificationCompat, written for this app: only its
 * Builder (c_2), which is the v4 builder a.a.c.b.i0.d_2.
 */
package android.support.v7.app;

import android.content.Context;

public class n {

    private n() {
    }

    /** NotificationCompat.Builder */
    public static class c_2 extends a.a.c.b.i0.d_2 {
        public c_2(Context context) {
            super(context);
        }
    }
}

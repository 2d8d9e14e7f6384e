/*
 * Stand-in for the support library's LocalBroadcastManager, written for this app: broadcasts
 * that stay inside the process. Sending may happen on any thread; receivers are called on the
 * main thread, after the send returns.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalBroadcastManager {
    private static final Object instanceLock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    /** Each receiver with every filter it was registered with; guarded by itself. */
    private final Map<BroadcastReceiver, List<IntentFilter>> registrations = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** One manager for the whole process. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new LocalBroadcastManager(app != null ? app : context);
            }
            return instance;
        }
    }

    /** A receiver may be registered with several filters. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
        }
    }

    /** Removes all of the receiver's filters. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.remove(receiver);
        }
    }

    /**
     * Finds the receivers with a matching filter now and calls each once on the
     * main thread (if it is still registered then). Returns whether any receiver matched.
     */
    public boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : registrations.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (matches(filter, intent)) {
                        targets.add(entry.getKey());
                        // A receiver matched by several filters is called once here; the support
                        // class calls it once per matching filter.
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // A copy is delivered; the support class passes the sent Intent itself.
        final Intent delivered = new Intent(intent);
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean stillRegistered;
                synchronized (registrations) {
                    stillRegistered = registrations.containsKey(receiver);
                }
                if (stillRegistered) {
                    receiver.onReceive(appContext, delivered);
                }
            }
        });
        return true;
    }

    private static boolean matches(IntentFilter filter, Intent intent) {
        // The type is intent.getType() alone; the support class resolves it through the content
        // resolver first.
        return filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                intent.getCategories(), "LocalBroadcast") >= 0;
    }
}

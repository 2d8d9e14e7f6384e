/*
 * Walks the app's screens in Robolectric from its launcher entry. start builds each named
 * activity, runs its pending main-looper work, hands its window and any showing dialog to show,
 * then follows the next intent that activity started. show prints the visible text that
 * collectText gathers depth-first and saves a PNG, and the field shots numbers both. The server
 * stays open for the whole loop, since inet_url points at it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavia.inetnowsync.SplashActivity;
import com.zalsavia.inetnowsync.inet.InetCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidKeyStoreStandIn;
import standin.InetStandInServer;

/**
 * The start (run by `mvn -B test -Pstart`): the host's part, not a test. It installs the device's key
 * store stand-in, starts the iNet stand-in server on 127.0.0.1, launches SplashActivity as the launcher
 * does and follows each activity the app starts, printing what each screen says and saving a PNG of it
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File screens = new File("target/screens");
    /**
     * Counts the screens saved so far; show increments it just before naming the file, so
     * numbering starts at 01.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (InetStandInServer server = new InetStandInServer(InetCredentials.CLIENT_ID, InetCredentials.CLIENT_SECRET)) {
            Context app = RuntimeEnvironment.getApplication();
            // What the login screen's URL field stores in DEV: the stand-in server.
            app.getSharedPreferences("com.zalsavia.inetnowsync", Context.MODE_PRIVATE).edit()
                    .putString("inet_url", server.getUrl()).commit();
            screens.mkdirs();

            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, SplashActivity.class.getName());
            // Stops after eight activities, so two screens that start each other still end the
            // run.
            for (int i = 0; next != null && i < 8; i++) {
                // asSubclass throws ClassCastException when the intent names a class that is not
                // an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() runs create, start, postCreate, resume and visible, so the window's
                // decor view is attached before it is drawn.
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                show(type.getSimpleName(), activity.getWindow().getDecorView());
                // This is the latest dialog in the process, not necessarily one from this
                // activity; isShowing drops one already dismissed.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    show(type.getSimpleName() + " dialog", dialog.getWindow().getDecorView());
                }
                next = shadowOf(activity).getNextStartedActivity();
                // An intent without a component, or one aimed at another package, cannot be built
                // here, so the walk stops instead of failing in Class.forName.
                if (next != null && (next.getComponent() == null
                        || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
                    System.out.println("The app opens " + next + " outside itself; the start ends here.");
                    next = null;
                }
            }
        }
    }

    private void show(String name, View root) throws IOException {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== Screen " + (shots + 1) + ": " + name + " ==\n" + text);

        // A decor view that is not yet laid out can be 0 wide or high, and createBitmap rejects
        // zero sizes, so 480x800 is used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, with shots at 3 the name "SplashActivity dialog" gives
        // 04-SplashActivity-dialog.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too, so typed text and labels are listed; a field
        // showing only its hint adds nothing, since getText excludes the hint.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}

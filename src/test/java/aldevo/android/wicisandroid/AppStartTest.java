/*
 * Robolectric test that starts the app the way the launcher does and checks that it lands on
 * NewMainActivity. start resolves the launcher activity from the manifest and runs it. It advances
 * the main looper two seconds so the delayed hand-off fires, then builds NewMainActivity from the
 * intent the splash started; MainScreenTest reuses it as its first step. screenText and screenshot
 * let a person see what that first screen shows.
 */
package aldevo.android.wicisandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android does it: the Application, then the manifest's launcher activity,
 * which hands on to NewMainActivity. Prints what the first screen shows and saves it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    public static NewMainActivity start() throws Exception {
        // The StandIns are started before any activity is created, so they are in place for the
        // app's first steps.
        StandIns.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        // The class is read from the manifest's launcher intent rather than named here, so the
        // test follows whichever activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // idleFor moves Robolectric's clock on by two seconds and runs what the splash posted in
        // that window; a hand-off delayed longer leaves next null and fails the assertion below.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opens the main screen", next);
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records started intents without launching them, so the main activity is
        // built from the recorded intent by hand.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so text in hidden
     * fragments is left out; each non-empty TextView, buttons and edit fields included, adds one
     * line in depth-first order.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /**
     * The decor view is measured and laid out at exactly 480x800 so the picture has a fixed size;
     * the class's NATIVE graphics mode makes draw give real pixels.
     */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file lands under target in the working directory; mkdirs does nothing when the
        // folder already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startReachesTheMainScreen() throws Exception {
        NewMainActivity main = start();
        String shown = screenText(main.getWindow().getDecorView());
        System.out.println("== The first screen shows:\n" + shown);
        screenshot(main, "start");
        // The splash container holding a fragment is the only check; the printed text and the
        // picture are for a person to look at.
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fl_splash_container));
    }
}

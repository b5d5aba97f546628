/*
 * Runs the app's launcher screen once, outside the normal test run, and reports what it shows.
 * start launches the local ApiServer on the seed data and publishes its root as the system
 * property fbb.api.root. It then runs the nested Robolectric class Launch through JUnitCore and
 * rethrows the first failure, stopping the server in every case. Launch builds the launcher
 * activity, clicks through the consent pages, grants any permission it asks for and lets the main
 * looper run 5 s. It then draws every window into target/start-screen.png and prints the visible
 * texts.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.alvolor.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (README: mvn -B test -Dtest=StartApp), against the API stand-in serving stubs/server-data:
 * the Application from the manifest, then the launcher
 * MainActivity created, started and resumed, the first-run consent agreed and the storage permission allowed as a user
 * would, the main looper run
 * until the screen settles; writes target/start-screen.png and prints the visible texts. Not part of the test run.
 */
public class StartApp {
    /**
     * Named as a string and loaded by reflection in open.
     */
    private static final String LAUNCHER = BuildConfig.APPLICATION_ID + ".activities.MainActivity";

    @Test
    public void start() throws Throwable {
        ApiServer server = new ApiServer();
        // Set before Launch runs; ApiServerRule also falls back to this property when it resets
        // FbbApi's roots.
        System.setProperty("fbb.api.root", server.start(new File("stubs/server-data")));
        try {
            Result result = JUnitCore.runClasses(Launch.class);
            // Throws the first failure's exception, so later failures are not reported.
            for (Failure failure : result.getFailures())
                throw failure.getException();
        } finally {
            // Stopped in finally, so the server does not outlive a failed run.
            server.stop();
        }
    }

    /**
     * At xhdpi one dp is two pixels, so the 360x640 dp screen matches the 720x1280 bitmap drawn
     * below.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        @SuppressWarnings("unchecked")
        public void open() throws Exception {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher).setup().get();
            agreeToConsent(activity);
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Null when the activity asked for no permission; otherwise every requested permission
            // is granted and reported back as allowed, as a user tapping Allow would.
            if (request != null) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Five seconds of looper time for the screen to settle.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

            // every window the user sees, the activity's below any dialog's, drawn where it stands
            Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            // mViews is WindowManagerGlobal's list of window root views, read by reflection; it is
            // copied, so sorting leaves the framework's list as it is.
            java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) views.get(windows));
            // The activity window's type (base application, 1) sorts before a dialog's
            // (application, 2); the sort is stable, so windows of equal type keep their order.
            roots.sort(java.util.Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View root : roots) {
                int[] location = new int[2];
                // Each window is shifted to its screen position, and save and restore keep that
                // shift from adding up across windows.
                root.getLocationOnScreen(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                root.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG ignores the quality value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
            // Texts are printed window by window, in the same order as the drawing.
            for (View root : roots)
                printTexts(root);
        }

        /** On a first run the consent pages come first: Next through them, then agree, as a user would. */
        private static void agreeToConsent(Activity activity) {
            // Half a second for the consent fragment to be added.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            android.support.v4.app.Fragment consent = ((android.support.v4.app.FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentByTag("fragment_welcome_tutorial_view_pager");
            // No consent fragment or view means this is not a first run, so there is nothing to
            // agree to.
            if (consent == null || consent.getView() == null)
                return;
            View next = consent.getView().findViewById(R.id.btnNext), disagree = consent.getView().findViewById(R.id.btnDisagree);
            // Taps Next until Disagree becomes visible, at most 20 times, idling 100 ms after each
            // tap.
            for (int page = 0; page < 20 && disagree.getVisibility() != View.VISIBLE; page++) {
                next.performClick();
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            System.out.println("Consent: " + ((TextView) next).getText());
            // The same button, tapped once more with Disagree showing, agrees.
            next.performClick();
        }

        private static void printTexts(View view) {
            // An invisible view hides its whole subtree, so nothing under it is printed.
            if (view.getVisibility() != View.VISIBLE)
                return;
            // Only non-empty texts are printed, each indented by two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

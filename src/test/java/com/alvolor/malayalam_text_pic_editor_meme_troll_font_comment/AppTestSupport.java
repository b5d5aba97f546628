/*
 * Static helpers the app-driving tests share. freshApp clears, by reflection, the static
 * singletons, storage paths, font caches and broadcast manager an earlier test in the same JVM
 * left. It then grants storage permissions and initializes FbbFileSystem, so it must come before
 * anything that uses those caches. The waits run the Robolectric main looper in 20 ms steps
 * alongside real sleeps, so background threads can finish and post results that the looper then
 * delivers; they fail the test after 10 s, while settle returns quietly at its limit. The
 * remaining helpers find fragments, toasts, dialog texts and server records through these waits.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.os.*;
import android.support.v4.app.FragmentManager;
import android.view.*;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.rules.TemporaryFolder;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Shared steps of the tests that drive the app: a fresh app state, a registered device, bounded waits for background work. */
public final class AppTestSupport {
  /**
   * Class names relative to the application id; freshApp adds "Manager" to the controllers, so
   * controllers.Quotes becomes <application id>.controllers.QuotesManager, while editor.Editor is
   * used as it is.
   */
  private static final String[] SINGLETONS = ("controllers.ErpUpdates controllers.ExportedEditorImages controllers.BackgroundFrames "
      + "controllers.StickerPacks controllers.Hashtag controllers.Quotes controllers.Patterns controllers.FacebookPagePosts "
      + "controllers.FavoriteWorks controllers.TrendingWorks controllers.Watermarks controllers.TaggedImages controllers.ClipArts "
      + "controllers.Templates editor.Editor activities.MainActivity utils.LocaleTransliterator utils.UnicodeToAsciiConverter").split(" ");

  private AppTestSupport() {
  }

  /** Clears the static state an earlier test left (singletons holding its context, storage roots); grants storage. */
  public static Application freshApp() throws Exception {
    for (String name : SINGLETONS) {
      String c = BuildConfig.APPLICATION_ID + "." + name + (name.startsWith("controllers.") ? "Manager" : "");
      // Every listed class must declare a static field named sharedInstance, or getDeclaredField
      // throws and freshApp fails.
      setStatic(Class.forName(c), "sharedInstance", null);
    }
    setStatic(UserRegistrationManager.class, "sharedInstance", null);
    setStatic(com.alvolor.boilerplate.base.FbbAppCompatActivity.class, "sharedInstance", null);
    for (DeviceStorageType type : DeviceStorageType.values()) {
      // The field is looked up on each constant's own class and set on that constant, dropping its
      // cached path.
      Field f = type.getClass().getDeclaredField("fullPath");
      f.setAccessible(true);
      f.set(type, null);
    }
    setStatic(DeviceStorageType.class, "availableDeviceStorageTypes", null);
    setStatic(CustomFontsManager.class, "customFontManagersCache", null);
    // A public field, so it is set directly without reflection.
    CustomFontsManager.availableCustomFonts = null;
    setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null); // earlier screens' receivers
    FbbApplication.setAsLatestProfileDataCacheExpired();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Runs after the storage caches above are cleared, so they are filled again for this test.
    FbbFileSystem.initialize(app);
    return app;
  }

  /**
   * Null works as the target because the field is static; setAccessible allows private fields to
   * be written.
   */
  private static void setStatic(Class<?> c, String field, Object value) throws Exception {
    Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The seed server data copied, with files replaced (name, content, ...). */
  public static File serverData(TemporaryFolder temp, String... files) {
    try {
      Path from = Paths.get("stubs/server-data"), folder = temp.newFolder().toPath();
      try (Stream<Path> paths = Files.walk(from)) {
        for (Path p : (Iterable<Path>) paths::iterator) {
          Path to = folder.resolve(from.relativize(p).toString());
          // Files.walk lists each folder before its contents, so each folder exists before files
          // are copied into it; copying a folder creates only an empty folder, and the root itself
          // resolves to the already existing target and is skipped.
          if (!Files.isDirectory(p) || !Files.exists(to)) {
            Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      // Arguments come in pairs of relative path and content, so ("a.json", "[]") writes [] over
      // the copied a.json; an odd count throws and is wrapped below.
      for (int i = 0; i < files.length; i += 2) {
        Files.write(folder.resolve(files[i]), files[i + 1].getBytes("UTF-8"));
      }
      return folder.toFile();
    } catch (Exception e) {
      // Checked exceptions are wrapped, so callers need not declare them.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Registers through the singleton and waits until it reports the device registered; a failure
   * reply fails the test with its message.
   */
  public static UserRegistrationManager register(Application app) throws Exception {
    UserRegistrationManager urm = UserRegistrationManager.getInstance(app);
    urm.registerUser(new UserRegistrationManager.RegisterUserListener() {
      public void onUserRegistrationSuccessful() {
      }

      public void onUserRegistrationFailed(String errorMsg) {
        fail("registration failed: " + errorMsg);
      }
    });
    waitUntil(urm::isUserRegistered);
    return urm;
  }

  public static MainActivity startMain(Application app) throws Exception {
    return mainController(app, null).get();
  }

  /** MainActivity started by the intent (null: the launcher's), consent agreed, splash over. */
  public static ActivityController<MainActivity> mainController(Application app, Intent intent) throws Exception {
    // Stored before the activity is built, so it starts with consent already given.
    FbbUtils.saveToSharedPreferences(app, "IS_AGREED_TO_DATA_PROTECTION_CONSENT", true);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Advances the main looper by 4 s, running what was posted to run within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    return controller;
  }

  /** Runs the main looper, its clock going with real time, until the condition holds (at most 10 s). */
  public static void waitUntil(Callable<Boolean> condition) throws Exception {
    // A wall-clock deadline, not looper time.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("condition not met within 10 s");
      }
      // Looper time moves along with each real sleep, so delayed posts run roughly on schedule
      // while background threads get time to finish.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
    // Runs anything already queued once the condition holds, also when it held on the first check.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits (at most 10 s) until the background executors are idle and their results delivered. */
  public static void settle() throws Exception {
    ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AsyncTaskV2.EXECUTORS.PARALLEL,
        (ThreadPoolExecutor) AsyncTaskV2.EXECUTORS.SIMULTANEOUS, (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
    long end = System.currentTimeMillis() + 10000;
    // Done after three checks in a row find every pool idle; any busy check starts the count
    // again, and after 10 s the loop ends without failing.
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
      boolean busy = false;
      for (ThreadPoolExecutor pool : pools) {
        // A pool counts as busy when a task is running or still queued.
        busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
      }
      quiet = busy ? 0 : quiet + 1;
      // Delivers the results the pools posted to the main looper between checks.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
  }

  public static JSONArray records(ApiServerRule api, String endpoint, int n) throws Exception {
    // Waits until at least n records exist for the endpoint, then reads them again, so all records
    // that arrived are returned.
    waitUntil(() -> api.server.getState().getRecords(endpoint).length() >= n);
    return api.server.getState().getRecords(endpoint);
  }

  @SuppressWarnings("unchecked")
  public static <T> T shown(FragmentManager fm, String tag) throws Exception {
    waitUntil(() -> fm.findFragmentByTag(tag) != null);
    // An unchecked cast to whatever type the caller assigns the result to.
    return (T) fm.findFragmentByTag(tag);
  }

  public static void gone(FragmentManager fm, String tag) throws Exception {
    waitUntil(() -> fm.findFragmentByTag(tag) == null);
  }

  /**
   * Runs the drawer menu item's action as a tap on it would.
   */
  public static void drawerItem(MainActivity main, int id) {
    ((android.support.design.widget.NavigationView) main.findViewById(R.id.nvMain)).getMenu().performIdentifierAction(id, 0);
  }

  public static void toast(String start) throws Exception {
    // String.valueOf turns a missing toast into "null", so the check keeps waiting instead of
    // throwing.
    waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
  }

  public static String textsOf(View v) {
    // Depth first: a TextView's text and a newline, then the texts of its children if it is a
    // ViewGroup.
    StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      out.append(textsOf(((ViewGroup) v).getChildAt(i)));
    }
    return out.toString();
  }

  public static String latestDialogText() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Empty when no dialog has been shown or it has no window.
    return d == null || d.getWindow() == null ? "" : textsOf(d.getWindow().getDecorView());
  }
}

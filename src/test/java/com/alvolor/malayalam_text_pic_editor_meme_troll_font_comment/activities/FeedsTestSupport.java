/*
 * Base class for the tests that drive the main screen. Each test gets a fresh app from
 * AppTestSupport, an optional beforeMainScreen hook, a registered device and a started
 * MainActivity, with ApiServerRule serving files from the folder that serverData returns. The
 * helpers wrap Robolectric shadows to select tabs, read and tap dialogs, click list items and
 * recycler rows, walk a file picker and call a WebView's JavaScript bridge, idling afterwards so
 * that queued work runs. exportWork and saveDraft make the full round trip: they write a picture,
 * start EditorActivity for a result from main, export or save, and then hand the result back to
 * main. serverCommunityTemplate builds on exportWork to put a shareable zip on the server.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.support.design.widget.*;
import android.support.v4.app.*;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.*;
import org.json.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** Shared start of the works and feeds tests: a fresh app on the API stand-in, a registered device, the main screen. */
abstract class FeedsTestSupport extends ScreenTestSupport {
    @Rule public ApiServerRule api = new ApiServerRule(data());
    Application app;
    MainActivity main;
    Intent editorIntent;

    @Before
    public void startMainScreen() throws Exception {
        // beforeMainScreen runs after the fresh app exists but before registration and the start
        // of MainActivity, so an override can prepare state the main screen reads when it starts.
        app = AppTestSupport.freshApp();
        beforeMainScreen();
        AppTestSupport.register(app);
        main = AppTestSupport.startMain(app);
    }

    /**
     * Empty by default; subclasses override it when they need setup at that point.
     */
    void beforeMainScreen() throws Exception {
    }

    File serverData() throws Exception {
        return new File("stubs/server-data");
    }

    private File data() {
        try {
            return serverData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Copies every regular file of stubs/server-data into a new temporary folder, keeping relative
     * paths and creating folders as needed. It then writes json over fileName, so one response can
     * be changed without touching the shared seed folder.
     */
    static File seedDataWith(String fileName, JSONObject json) throws Exception {
        Path copy = Files.createTempDirectory("server-data"), seed = new File("stubs/server-data").toPath();
        try (Stream<Path> paths = Files.walk(seed)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(seed.relativize(path).toString());
                if (!Files.isDirectory(path)) Files.copy(path, Files.createDirectories(target.getParent()).resolve(target.getFileName()));
            }
        }
        Files.write(copy.resolve(fileName), json.toString().getBytes("UTF-8"));
        return copy.toFile();
    }

    void selectTab(int position) {
        // Selecting a tab and then idling lets that tab's content load.
        main.tlMain.getTabAt(position).select();
        idle(300);
    }

    /**
     * Opens the Start-New panel with the main FAB, then selects a tab in the panel's own
     * TabLayout. That TabLayout is looked up inside the panel's container so it is not confused
     * with main.tlMain.
     */
    void openStartNew(int tab) {
        main.findViewById(R.id.myFabMain).performClick();
        idle(300);
        ((TabLayout) main.findViewById(R.id.llStartNewEditorFragmentContainer).findViewById(R.id.tlMain)).getTabAt(tab).select();
        idle(600);
    }

    /**
     * A started activity may be recorded on the activity's shadow or the application's, so the
     * activity is checked first. getNextStartedActivity removes the intent it returns, while
     * startedAny only peeks.
     */
    Intent nextStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    boolean startedAny() {
        return shadowOf(main).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null;
    }

    Intent sharedIntent() {
        // Returns the intent carried as EXTRA_INTENT inside the next started intent, and consumes
        // that start.
        return nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        idle(600);
        return started;
    }

    /**
     * Delivers the finished activity's result code and intent to main as the result for the intent
     * it was started with; the activity must already be finishing.
     */
    void returnResult(Activity finished, Intent startedWith) {
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(startedWith, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(300);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        // Returns an empty string when the dialog has no view with the standard message id.
        return message == null ? "" : message.getText().toString();
    }

    static void tapDialogButton(int which) {
        Dialog dialog = latestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        idle(300);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, String tag) {
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        return (T) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void clickInItem(RecyclerView list, int position, int viewId) {
        // Waits until the row at that position is bound. A viewId of 0 clicks the whole row
        // instead of a child view.
        waitFor("item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        idle(300);
    }

    static void clickListItem(String title) throws Exception {
        // Reads WindowManagerGlobal's mViews by reflection to reach every attached window root,
        // popups included, and reverses the list so the newest window is searched first. The first
        // list item whose title (for a MenuItem) or string form equals title is clicked, and the
        // test fails if nothing matches.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> roots = new ArrayList<>(FeedsTestSupport.<List<View>>field(windows, "mViews"));
        Collections.reverse(roots);
        for (View root : roots) {
            AbsListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (title.contentEquals(item instanceof MenuItem ? ((MenuItem) item).getTitle() : String.valueOf(item))) {
                    list.performItemClick(null, i, 0);
                    idle(300);
                    return;
                }
            }
        }
        fail("no list item " + title);
    }

    /**
     * A depth-first search that returns the first AbsListView at or under view, or null.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Invokes the first declared method of the page's Android JavaScript interface that has the
     * given name and argument count. Overloads with the same count are not told apart.
     */
    static Object callPage(WebView page, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle(300);
                return result;
            }
        }
        throw new AssertionError("bridge has no " + method);
    }

    /**
     * Walks the storage picker down to target. In each listing it takes the last item whose path
     * plus a trailing slash is a prefix of target's path plus a slash, so /a/b does not match
     * /a/bc. Each clicked folder is waited on until the grid lists its children, and the loop ends
     * once the clicked item is not a directory.
     */
    static void pickFile(DialogFragment picker, File target) {
        GridView list = picker.getDialog().findViewById(R.id.gvStorageItems);
        for (File item = null; item == null || item.isDirectory(); ) {
            waitFor("the folder listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            int found = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if ((target.getPath() + "/").startsWith(list.getAdapter().getItem(i) + "/")) found = i;
            assertTrue("picker does not list " + target, found >= 0);
            File folder = item = (File) list.getAdapter().getItem(found);
            list.performItemClick(null, found, 0);
            idle(300);
            if (folder.isDirectory()) waitFor("the folder opened", () -> list.getAdapter().getCount() > 0 && ((File) list.getAdapter().getItem(0)).getParentFile().equals(folder));
        }
    }

    ActivityController<EditorActivity> exportFromEditor(String from, int exportItem, Predicate<EditorActivity> done) throws Exception {
        // System.nanoTime in the name keeps repeated exports within one test from overwriting each
        // other's source picture.
        File picture = new File(app.getExternalFilesDir(null), from + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc2200);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editorIntent = EditorActivity.getIntentToStart(main, picture.getAbsolutePath());
        // startActivityForResult records editorIntent with request code 2001, and nextStarted
        // consumes that record. The editor is then built directly from the same intent, since
        // Robolectric does not launch it by itself.
        main.startActivityForResult(editorIntent, 2001);
        nextStarted();
        ActivityController<EditorActivity> editor = start(EditorActivity.class, editorIntent);
        waitFor("the editor", () -> editor.get().editor != null);
        idle(800);
        ((View) field(editor.get().editor, "llButtonPanelExportButton")).performClick();
        idle(300);
        latestDialog().findViewById(exportItem).performClick();
        // done decides when the work is complete: finishing for an export, or the draft's
        // config.dat existing for a draft save.
        waitFor("the export", () -> done.test(editor.get()));
        return editor;
    }

    ExportedEditorImage exportWork() throws Exception {
        // The id defaults to -1 when the extra is absent. The editor is destroyed before its
        // result is handed back to main, and the row is looked up afterwards.
        ActivityController<EditorActivity> editor = exportFromEditor("work", R.id.llSaveEditor_saveAsJpgOrPngImage, Activity::isFinishing);
        long id = shadowOf(editor.get()).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
        editor.pause().stop().destroy();
        returnResult(editor.get(), editorIntent);
        return ExportedEditorImagesManager.getInstance(app).getExportedEditorImageFromId(id);
    }

    File saveDraft() throws Exception {
        ActivityController<EditorActivity> editor = exportFromEditor("draft", R.id.llSaveEditor_saveAsTemplate,
                e -> new File(e.editor.getDraftDirectory(), "config.dat").exists());
        // The draft folder is read from the destroyed activity, which still holds its Editor
        // object.
        editor.pause().stop().destroy();
        return editor.get().editor.getDraftDirectory();
    }

    JSONObject serveCommunityTemplate(String uniqueId) throws Exception {
        // Shares a new export as a draft template, consumes the activity that sharing starts, and
        // copies the zip into the server's www/uploads/community_templates folder under uniqueId.
        // The returned JSON is a feed entry that points at that file, gives the 320 x 240 size of
        // the export, and takes zipKey from Editor.getPasswordToUseForDataBackup.
        ExportedEditorImage.CreateDraftTemplateResult made = exportWork().createDraftTemplateToShare(app, new JSONObject().put("authorName", "Seed Author"), true);
        nextStarted();
        String path = "/uploads/community_templates/" + uniqueId + ".zip";
        Files.copy(made.zipFile.toPath(), Files.createDirectories(new File(api.server.getWorkFolder(), "www/uploads/community_templates").toPath()).resolve(uniqueId + ".zip"));
        return new JSONObject().put("rowId", 7).put("draftTemplateId", made.draftTemplateId).put("createdAtTimestampInUtc", 1700000000000L)
                .put("draftTemplateUniqueId", uniqueId).put("authorInfo", new JSONObject().put("authorName", "Seed Author"))
                .put("originalImageInfo", new JSONObject().put("width", 320).put("height", 240)).put("hashtags", new JSONArray().put("onam"))
                .put("downloadUrl", api.server.getRoot() + path).put("authorProfilePictureUrl", "").put("thumbnailImageUrl", "")
                .put("zipKey", Editor.getPasswordToUseForDataBackup(app));
    }
}

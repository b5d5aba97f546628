/*
 * Robolectric tests of MainActivity's first-run consent, storage permission, splash, tabs, Start
 * New panel, drawer, incoming intents, back handling and rate prompt. Each test starts from
 * AppTestSupport.freshApp and launches through launch or AppTestSupport.startMain. It advances the
 * main looper with idle so posted and delayed work runs, then reads results from the app shadow's
 * started-intent queue, the latest dialog or toast, and fragments looked up by tag.
 * Shared-preference keys that change startup, such as the consent flag, must be stored before the
 * launch they affect. The controller field keeps the last launch so later intents can be delivered
 * to the same running activity.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ApiServerRule;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.WelcomeTutorialViewPagerFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Main screen: launch, consent, permissions, tabs, Start New panel, drawer, incoming intents, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: the permission request is compared with assertArrayEquals, and the same
     * array is passed back into onRequestPermissionsResult with a result per entry.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh application per test, so preferences and files from one test do not reach the
        // next.
        app = AppTestSupport.freshApp();
    }

    /**
     * Advances the main looper clock by ms and runs every task that falls due, including delayed
     * posts such as splash timers and dialog shows.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Set by launch and overwritten on each call, so newIntent always reaches the most recently
     * launched activity.
     */
    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * setup() drives the activity through create, start, resume and visible. The extra 500 ms lets
     * work posted during startup run before the caller inspects views.
     */
    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(500);
        return controller.get();
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        // Commits are applied first so a fragment added by a just-run click is findable. The
        // lookup returns null when no fragment carries the tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Intent nextStarted() {
        // Pops one intent from the application shadow's queue, so successive calls see successive
        // starts. It returns null when nothing else was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first-run pages, paged with Next up to the consent page, where Disagree shows and Next agrees. */
    private static View consentPage(MainActivity activity) {
        Fragment consent = fragment(activity, "fragment_welcome_tutorial_view_pager");
        assertNotNull("the first run shows the consent", consent);
        View next = consent.getView().findViewById(R.id.btnNext), disagree = consent.getView().findViewById(R.id.btnDisagree);
        // Clicks Next until Disagree becomes visible, which marks the consent page. The ten-page
        // bound stops the loop if that page never appears, and the assertion below then fails.
        for (int page = 0; page < 10 && disagree.getVisibility() != View.VISIBLE; page++) {
            next.performClick();
            idle(100);
        }
        assertEquals(View.VISIBLE, disagree.getVisibility());
        return consent.getView();
    }

    /**
     * Two launches share one app. The refusal must leave the consent flag false, or the second
     * launch would skip the pages.
     */
    @Test
    public void firstRunConsentDisagreeClosesAgreeGoesOn() throws Exception {
        MainActivity refused = launch(null);
        consentPage(refused).findViewById(R.id.btnDisagree).performClick();
        idle(100);
        assertTrue(refused.isFinishing());
        assertFalse(WelcomeTutorialViewPagerFragment.isAgreedToConsent(app));

        MainActivity agreed = launch(null);
        consentPage(agreed).findViewById(R.id.btnNext).performClick(); // "I Agree"
        // Idles 4.5 s of looper time after agreeing, enough for delayed startup work to run before
        // the tab count is read.
        idle(4500);
        assertTrue(WelcomeTutorialViewPagerFragment.isAgreedToConsent(app));
        assertFalse(agreed.isFinishing());
        assertEquals(5, ((TabLayout) agreed.findViewById(R.id.tlMain)).getTabCount());
    }

    @Test
    public void storagePermissionRetryExitAndSplash() throws Exception {
        // Marks consent as already given, so the launch skips the tutorial pages and goes straight
        // to the storage request.
        FbbUtils.saveToSharedPreferences(app, "IS_AGREED_TO_DATA_PROTECTION_CONSENT", true);
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = launch(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE, request.requestCode);

        // denied: Retry asks again, Exit closes
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Results are delivered by hand because the shadow only records requests. Two
        // PERMISSION_DENIED entries, one per requested permission, trigger the Permission Not
        // Granted dialog.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, denied);
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(AppTestSupport.latestDialogText().contains("Permission Not Granted"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Identity comparison: a new PermissionsRequest object shows the activity called
        // requestPermissions again after Retry.
        assertNotSame("Retry asks again", request, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, denied);
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue("Exit closes", activity.isFinishing());

        // granted: the main screen with its splash, gone after three seconds
        MainActivity granted = launch(null);
        shadowOf(app).grantPermissions(STORAGE);
        // Reuses the code asserted equal to PERMISSION_REQUEST_CODE. Zero is
        // PackageManager.PERMISSION_GRANTED, once per permission.
        granted.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{0, 0});
        View splash = granted.findViewById(R.id.flSplashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash is still visible at 2.5 s and gone by 4.5 s, which brackets the three-second
        // timer named above.
        idle(2500);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(2000);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, granted.findViewById(R.id.myFabMain).getVisibility());
    }

    @Test
    public void mainScreenHasToolbarDrawerAndFiveTabs() throws Exception {
        MainActivity activity = AppTestSupport.startMain(app);
        assertEquals(activity.getString(R.string.mainActivityToolbarTitle), activity.getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.mainActivityViewPager);
        TabLayout tabs = activity.findViewById(R.id.tlMain);
        String[] titles = {"Pages", "Public", "My Works", "Favorites", "Profile"};
        String[] classes = {"FacebookPagePostsFragment", "TrendingWorksFragment", "MyWorksFragment", "FavoriteWorksFragment", "MyProfileFragment"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            // Asks the pager's adapter for each position's fragment and compares simple class
            // names, so tab title and page content are checked pair by pair.
            assertEquals(classes[i], ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass().getSimpleName());
        }
        // Marks the dark-theme prompt as already shown so opening the drawer does not raise that
        // dialog over the header.
        FbbUtils.saveToSharedPreferences(app, "isEnableDarkThemeDialogShown", true);
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.dlMain)).openDrawer(android.view.Gravity.START, false);
        idle(300);
        // The name view lives in the navigation view's first header, not the activity layout, so
        // it is reached through getHeaderView(0).
        TextView name = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nvMain)).getHeaderView(0).findViewById(R.id.tvUserDisplayName);
        assertEquals("Sign In Using Facebook", name.getText().toString());
        // the fresh install receives the server's latest update: on the card and as a notification
        AppTestSupport.waitUntil(() -> "New greeting templates".equals(((TextView) activity.findViewById(R.id.tvLatestErpUpdateTitle)).getText().toString()));
        AppTestSupport.waitUntil(() -> shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1000001) != null);
    }

    /**
     * The JavaScript bridge's class is not referenced by the test, so its public one-String
     * methods are called by name. setAccessible allows the call when the declaring class itself is
     * not public, and the method's return value is passed back.
     */
    private static Object call(Object target, String method, String arg) throws Exception {
        java.lang.reflect.Method m = target.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    /** The Start New panel opened from the FAB, its Community page's JavaScript bridge ("Android"). */
    private Object openPanel(MainActivity activity) {
        // The FAB opens the panel. Its 800 ms idle lets the panel's fragments and web view be
        // attached before they are looked up.
        activity.findViewById(R.id.myFabMain).performClick();
        idle(800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
        android.webkit.WebView web = activity.findViewById(R.id.wvCommunityTemplates);
        // Returns the object registered on the web view under the name Android, the same one page
        // scripts would call.
        return shadowOf(web).getJavascriptInterface("Android");
    }

    /**
     * The extra is compared as an Object, so its boxed type must match. A long draft id matches
     * only a Long extra, not an Integer or a String.
     */
    private static void assertEditor(Intent intent, String extra, Object value) {
        assertNotNull("the editor was started", intent);
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getExtras().get(extra));
    }

    /**
     * Writes an 8 by 8 ARGB PNG into the cache directory under the given name, replacing any file
     * already there, and returns the file.
     */
    private java.io.File png(String name) throws Exception {
        java.io.File file = new java.io.File(app.getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startNewPanelTabsBlankLayoutGalleryCameraAndDraftOpenTheEditor() throws Exception {
        // one saved draft, as Editor.saveAsDraft leaves it (config, editor thumbnail, category "Mine")
        long draftId = 1700000000000L;
        // The draft folder is named by the id's decimal digits inside the draft works directory.
        java.io.File draft = new java.io.File(com.alvolor.boilerplate.utils.FbbFileSystem.getDraftWorksDirectory(), "" + draftId);
        draft.mkdirs();
        FbbUtils.createAndSaveFile(new java.io.File(draft, "config.dat").getAbsolutePath(), "{}");
        // The thumbnail is moved into the draft folder under whatever name
        // changeFileExtensionToEditorAsset gives editor.png.
        png("thumb.png").renameTo(new java.io.File(draft, com.alvolor.boilerplate.media.FileIconLoader.changeFileExtensionToEditorAsset("editor.png")));
        com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage.updateCategoryIdToFile(draftId, 1000);

        MainActivity activity = AppTestSupport.startMain(app);
        Object page = openPanel(activity);
        // Searched inside the panel container because the main screen also has a TabLayout with id
        // tlMain. An activity-wide lookup could return the main tabs instead.
        TabLayout tabs = activity.findViewById(R.id.llStartNewEditorFragmentContainer).findViewById(R.id.tlMain);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Community", tabs.getTabAt(0).getText());
        assertEquals("My Drafts", tabs.getTabAt(1).getText());
        assertEquals("Memes", tabs.getTabAt(2).getText());

        // blank 1:1 layout
        call(page, "onBlankLayoutItemSelected", "{\"aspectRatio\":\"1:1\"}");
        idle(500);
        assertEditor(nextStarted(), "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset", "BASIC_IMAGE_SQUARE");
        assertEquals(View.GONE, activity.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());

        // gallery: the image picker, a picture confirmed
        page = openPanel(activity);
        call(page, "onBlankLayoutItemSelected", "{\"aspectRatio\":\"choose_from_gallery\"}");
        idle(500);
        SelectImageFragment picker = (SelectImageFragment) fragment(activity, "fragment_select_image");
        java.io.File picture = png("gallery.png");
        // The picker's callback is called directly with a file, standing in for the user's tap.
        // The confirm button then hands that path to the editor.
        picker.onImageSelected(picture);
        idle(200);
        picker.getView().findViewById(R.id.llConfirmImageButton).performClick();
        idle(500);
        assertEditor(nextStarted(), "BASE_IMAGE_FILE_PATH", picture.getAbsolutePath());

        // camera: the capture, its thumbnail saved and opened
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        page = openPanel(activity);
        call(page, "onBlankLayoutItemSelected", "{\"aspectRatio\":\"picture_from_camera\"}");
        idle(500);
        Intent capture = nextStarted();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Delivers a result matched to the capture intent. A small bitmap under data is what a
        // camera returns when no output location is given, and the app must save it as a file.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(16, 12, android.graphics.Bitmap.Config.ARGB_8888)));
        idle(500);
        Intent editor = nextStarted();
        String captured = editor.getStringExtra("BASE_IMAGE_FILE_PATH");
        // The path is the failure message. The saved capture must exist as a regular file whose
        // name starts with TempCapture_.
        assertTrue(captured, new java.io.File(captured).getName().startsWith("TempCapture_") && new java.io.File(captured).isFile());

        // My Drafts: the saved draft
        openPanel(activity);
        tabs.getTabAt(1).select();
        idle(800);
        android.widget.GridView drafts = activity.findViewById(R.id.gvOwnDraftsAndTemplates);
        // Exactly one item is expected: the draft written at the start of this test.
        assertEquals(1, drafts.getAdapter().getCount());
        // Clicks position 0 with a freshly created item view and row id 0, as the grid would on a
        // tap.
        drafts.performItemClick(drafts.getAdapter().getView(0, null, drafts), 0, 0);
        idle(500);
        assertEditor(nextStarted(), EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, draftId);
    }

    @Test
    public void drawerItemsOpenTheirLinksScreensAndDialogs() throws Exception {
        FbbUtils.saveToSharedPreferences(app, "isEnableDarkThemeDialogShown", true);
        MainActivity activity = AppTestSupport.startMain(app);
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.dlMain)).openDrawer(android.view.Gravity.START, false);
        idle(300);
        android.view.Menu menu = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nvMain)).getMenu();
        // Each row pairs a drawer item with the string resource holding the link it must open.
        int[][] links = {{R.id.menuViewOtherApps, R.string.fbbWebsiteOtherApps}, {R.id.menuLikeUsOnFacebook, R.string.facebookPageLink},
                {R.id.menuShowTutorial, R.string.appTutorialUrl}, {R.id.menuViewPrivacyPolicy, R.string.privacyPolicyWebsite}};
        for (int[] link : links) {
            menu.performIdentifierAction(link[0], 0);
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(activity.getString(link[1]), browser.getDataString());
            assertTrue(browser.getDataString().startsWith("https://www.api-host.example/"));
        }
        menu.performIdentifierAction(R.id.menuRateUsOnGooglePlay, 0);
        // The rate item opens a store listing whose address ends with this app's package name.
        assertTrue(nextStarted().getDataString().endsWith("details?id=" + app.getPackageName()));
        menu.performIdentifierAction(R.id.menuShareMtm, 0);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT. That inner intent carries
        // the share message.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));

        // Menu ids are stored as strings only to share one array with the fragment tags, and are
        // parsed back before each action.
        String[][] screens = {{"" + R.id.menuShowAboutUs, "fragment_about_us"}, {"" + R.id.menuSubmitPlainMeme, "fragment_submit_plain_meme"},
                {"" + R.id.menuImportEditableTemplate, "fragment_import_editable_template"}, {"" + R.id.menuRestoreYourData, "fragment_file_to_restore"},
                {"" + R.id.menuRestorePurchase, "fragment_restore_purchase"}, {"" + R.id.menuContactSupport, "fragment_send_feedback"}};
        for (String[] screen : screens) {
            menu.performIdentifierAction(Integer.parseInt(screen[0]), 0);
            idle(300);
            Fragment shown = fragment(activity, screen[1]);
            assertNotNull(screen[1], shown);
            ((android.support.v4.app.DialogFragment) shown).dismissAllowingStateLoss();
            idle(100);
        }
        // Backup asks for confirmation with a dialog rather than opening a fragment.
        menu.performIdentifierAction(R.id.menuBackupYourData, 0);
        idle(100);
        assertTrue(AppTestSupport.latestDialogText().contains("Backup All Data?"));
        // ads are removed for this device (the stored default), so the premium item is hidden
        assertFalse(menu.findItem(R.id.menuBuyPremiumAndRemoveAds).isVisible());
    }

    @Test
    public void darkThemePromptOnFirstDrawerOpenAndSwitch() throws Exception {
        MainActivity activity = AppTestSupport.startMain(app);
        // ThemeSwitcher.sTheme is static and survives between tests, so finally resets it even
        // when an assertion fails.
        try {
            android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.dlMain);
            drawer.openDrawer(android.view.Gravity.START, false);
            // Unlike the other drawer tests, the prompt flag is not stored, so the first open
            // shows the prompt after a delay within this second.
            idle(1000);
            assertTrue(AppTestSupport.latestDialogText().contains("Enable Dark Theme"));
            ShadowAlertDialog.getLatestDialog().dismiss();
            android.widget.Switch dark = (android.widget.Switch) ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nvMain))
                    .getMenu().findItem(R.id.menuEnableDarkTheme).getActionView();
            assertFalse(dark.isChecked());
            // Turning the switch on stores theme id 1, finishes the activity and starts a new
            // MainActivity so the theme applies.
            dark.setChecked(true);
            idle(100);
            assertTrue(activity.isFinishing());
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals(1, FbbUtils.getIntFromSharedPreferences(app, com.alvolor.boilerplate.utils.ThemeSwitcher.ACTIVITY_SELECTED_THEME_ID, 0));
            // the new main screen takes the dark theme
            MainActivity again = AppTestSupport.startMain(app);
            // The restarted screen's theme resource, read from the shadow, must be the dark style.
            assertEquals(R.style.Theme_FbbApp_Dark, (int) shadowOf(again).callGetThemeResId());
        } finally {
            com.alvolor.boilerplate.utils.ThemeSwitcher.sTheme = -1;
        }
    }

    /**
     * Builds an update valid for this install: version codes 1 to 99999, and an expiry one day
     * ahead (86400000 ms). Its id 7 matches the INCOMING_ERP_UPDATE_ID extra used in the
     * notification-tap test.
     */
    private static org.json.JSONObject erpUpdate(String title) throws Exception {
        return new org.json.JSONObject().put("id", 7).put("type", "NEW TEMPLATE AVAILABLE").put("title", title)
                .put("description", "Greeting cards are ready to edit.").put("primaryActionText", "Open").put("templateCategoryToDownload", 1)
                .put("minimumAppVersionCode", 1).put("maximumAppVersionCode", 99999)
                .put("maxDateInUtcMilliseconds", System.currentTimeMillis() + 86400000L)
                .put("thumbnailImage", new org.json.JSONObject().put("url", "/uploads/erp_updates/1000001.png"));
    }

    private void storeErpUpdate(org.json.JSONObject json) throws Exception {
        // The manager receives both the parsed model and the raw JSON as its current update,
        // before the next launch reads it.
        com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ErpUpdatesManager.getInstance(app)
                .setCurrentErpUpdate(com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate.from(json), json);
    }

    @Test
    public void updateShortcutCardShowsTheCurrentUpdateOrOpensStartNew() throws Exception {
        // no update (the server's are all older than this install's): default text, a tap opens Start New
        FbbUtils.saveToSharedPreferences(app, "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", 1000004L);
        MainActivity activity = AppTestSupport.startMain(app);
        activity.findViewById(R.id.llLatestErpUpdateContainer).performClick();
        idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
        // Finished before the next startMain so the following launch reads the newly stored
        // update.
        activity.finish();

        // an expired update is not shown either
        org.json.JSONObject expired = erpUpdate("Old news").put("maxDateInUtcMilliseconds", 1000L);
        storeErpUpdate(expired);
        activity = AppTestSupport.startMain(app);
        assertEquals(activity.getString(R.string.defaultErpUpdateAreaInfoTitle), ((TextView) activity.findViewById(R.id.tvLatestErpUpdateTitle)).getText().toString());
        activity.finish();

        // a current update: its title and description, a tap shows it
        AppTestSupport.freshApp();
        // Stored before startMain so the card is filled from it at launch.
        storeErpUpdate(erpUpdate("New greeting templates"));
        activity = AppTestSupport.startMain(app);
        assertEquals("New greeting templates", ((TextView) activity.findViewById(R.id.tvLatestErpUpdateTitle)).getText().toString());
        assertEquals("Greeting cards are ready to edit.", ((TextView) activity.findViewById(R.id.tvLatestErpUpdateDescription)).getText().toString());
        activity.findViewById(R.id.llLatestErpUpdateContainer).performClick();
        idle(300);
        // A tap on a card holding a current update opens the update screen instead of the Start
        // New panel.
        assertNotNull(fragment(activity, "fragment_erp_update"));
    }

    @Test
    public void sharedImageOpensTheEditorAndNotificationShowsTheUpdate() throws Exception {
        // Consent is stored so the share is handled at once, without the tutorial.
        FbbUtils.saveToSharedPreferences(app, "IS_AGREED_TO_DATA_PROTECTION_CONSENT", true);
        java.io.File picture = png("shared.png");
        // The image is shared as a file URI. The editor must receive its plain absolute path.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(picture));
        assertTrue("the manifest offers the main screen for shared images", handles(send));
        MainActivity activity = launch(send);
        assertEditor(nextStarted(), "BASE_IMAGE_FILE_PATH", picture.getAbsolutePath());
        assertEquals("no splash for a share", View.GONE, activity.findViewById(R.id.flSplashScreen).getVisibility());

        storeErpUpdate(erpUpdate("New greeting templates"));
        // The extra id 7 must match the stored update's id for the screen to show it.
        Intent tap = new Intent(app, MainActivity.class).putExtra(MainActivity.INCOMING_ERP_UPDATE_ID, 7L);
        // the screen already open: the tap and a later share arrive as new intents
        controller.newIntent(tap);
        idle(300);
        assertNotNull(fragment(activity, "fragment_erp_update"));
        controller.newIntent(send);
        idle(300);
        assertEditor(nextStarted(), "BASE_IMAGE_FILE_PATH", picture.getAbsolutePath());

        // A cold launch with the same tap: the update screen shows and the splash stays hidden.
        activity = launch(tap);
        assertNotNull(fragment(activity, "fragment_erp_update"));
        assertEquals(View.GONE, activity.findViewById(R.id.flSplashScreen).getVisibility());
    }

    private boolean handles(Intent intent) {
        // True only when one of the resolved activities is MainActivity by class name, which
        // checks the manifest's intent filters.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (MainActivity.class.getName().equals(info.activityInfo.name)) return true;
        }
        return false;
    }

    /**
     * Builds a zip holding config.dat with an empty JSON object. The zip comment carries a JSON
     * object with the draftTemplateId, Base64-encoded without line breaks so it stays one line.
     */
    private java.io.File template(long draftTemplateId) throws Exception {
        java.io.File file = new java.io.File(app.getCacheDir(), "shared.mtmtem");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("config.dat"));
            zip.write("{}".getBytes("UTF-8"));
            zip.closeEntry();
            zip.setComment(android.util.Base64.encodeToString(new org.json.JSONObject().put("draftTemplateId", draftTemplateId)
                    .toString().getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        }
        return file;
    }

    @Test
    public void editableTemplateFileByNameOrTypeGoesToTheImport() throws Exception {
        FbbUtils.saveToSharedPreferences(app, "IS_AGREED_TO_DATA_PROTECTION_CONSENT", true);
        java.io.File file = template(42);
        // VIEW of a file known only by its .mtmtem name
        android.net.Uri named = android.net.Uri.parse("content://com.example.files/docs/greeting.mtmtem");
        // The registered stream supplies the zip bytes when the activity opens this content URI,
        // whose only hint is the file extension.
        shadowOf(app.getContentResolver()).registerInputStream(named, new java.io.FileInputStream(file));
        Intent view = new Intent(Intent.ACTION_VIEW).setData(named);
        assertTrue(handles(view));
        MainActivity activity = launch(view);
        assertNotNull(fragment(activity, "fragment_verify_and_import_draft_template"));
        // The import screen shows first, and nothing has been started yet.
        assertNull("no editor yet", nextStarted());

        // SEND of a stream known only by its type
        android.net.Uri stream = android.net.Uri.parse("content://com.example.files/item/42");
        shadowOf(app.getContentResolver()).registerInputStream(stream, new java.io.FileInputStream(file));
        // This URI has no extension, so only the declared type can route it to the import.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.mtmtem").putExtra(Intent.EXTRA_STREAM, stream);
        assertTrue(handles(send));
        activity = launch(send);
        assertNotNull(fragment(activity, "fragment_verify_and_import_draft_template"));
    }

    private MainActivity processText(String text) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        MainActivity activity = launch(intent);
        // Text handling always skips the splash.
        assertEquals(View.GONE, activity.findViewById(R.id.flSplashScreen).getVisibility());
        return activity;
    }

    @Test
    public void selectedTextOffersMemeEditorOrTransliteration() throws Exception {
        FbbUtils.saveToSharedPreferences(app, "IS_AGREED_TO_DATA_PROTECTION_CONSENT", true);
        assertTrue(handles(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")));
        int[] choices = {R.id.llProcessTextAction_NewEditorWithSameText, R.id.llProcessTextAction_NewEditorWithTransliteratedText};
        // Position 0 keeps the text and position 1 asks for transliteration. The flag must equal i
        // == 1, and the false default also covers an absent extra.
        for (int i = 0; i < choices.length; i++) {
            MainActivity activity = processText("namaskaram");
            Fragment offer = fragment(activity, "fragment_handle_process_text");
            assertEquals("namaskaram", ((TextView) offer.getView().findViewById(R.id.tvIncomingText)).getText().toString());
            offer.getView().findViewById(choices[i]).performClick();
            idle(300);
            Intent editor = nextStarted();
            assertEditor(editor, EditorActivity.TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT, "namaskaram");
            assertEquals(i == 1, editor.getBooleanExtra(EditorActivity.TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE, false));
        }
        // A third launch tries the plain meme choice, which opens a tagged image picker rather
        // than the editor.
        MainActivity activity = processText("chiri");
        fragment(activity, "fragment_handle_process_text").getView().findViewById(R.id.llProcessTextAction_PlainMeme).performClick();
        idle(500);
        assertNotNull("the meme picker, searched with the text", fragment(activity, "fragment_select_tagged_image"));
    }

    @Test
    public void backClosesDrawerThenPanelThenExitsOnSecondPress() throws Exception {
        MainActivity activity = AppTestSupport.startMain(app);
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.dlMain);
        // Stored before opening so no dark-theme dialog sits on top of the drawer.
        FbbUtils.saveToSharedPreferences(app, "isEnableDarkThemeDialogShown", true);
        drawer.openDrawer(android.view.Gravity.START, false);
        idle(1000);
        activity.onBackPressed();
        // Sixty frames of 16 ms, about 0.96 s, each followed by computeScroll, which steps the
        // drawer's slide.
        for (int frame = 0; frame < 60; frame++) { // the closing slide, frame by frame as drawing would run it
            idle(16);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        // With no toast yet, the first back press was used to close the drawer.
        assertNull("back went to the drawer, not to the exit", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        openPanel(activity);
        ((TabLayout) activity.findViewById(R.id.llStartNewEditorFragmentContainer).findViewById(R.id.tlMain)).getTabAt(1).select();
        idle(800);
        activity.onBackPressed();
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("Press back again to exit", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Three presses follow: one shows the toast, the next after 2.5 s counts as a new first
        // press, and the third finishes. The exit window is therefore shorter than 2.5 s.
        idle(2500); // the second press came too late
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsPromptWaitsThenRepeatsUntilRated() throws Exception {
        MainActivity activity = AppTestSupport.startMain(app);
        ViewPager pager = activity.findViewById(R.id.mainActivityViewPager);
        String waiting = "WAITING_TIME_IN_MILLIS_FOR_SHOWING_RATE_US_POPUP_4";
        // The latest dialog before any page change, kept to show the first change opens none.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        pager.setCurrentItem(2);
        idle(300);
        long armed = FbbUtils.getLongFromSharedPreferences(app, waiting, 0L);
        // Arming stores a time ten minutes (600000 ms) ahead, within a one-minute tolerance for
        // test run time.
        assertTrue("the first page change only arms ten minutes", Math.abs(armed - System.currentTimeMillis() - 600000L) < 60000L);
        assertSame(before, ShadowAlertDialog.getLatestDialog());

        // Setting the wait one millisecond into the past makes the next page change show the
        // prompt.
        FbbUtils.saveToSharedPreferences(app, waiting, System.currentTimeMillis() - 1);
        pager.setCurrentItem(3);
        idle(300);
        assertTrue(AppTestSupport.latestDialogText().contains("Thank you for your time"));
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        long later = FbbUtils.getLongFromSharedPreferences(app, waiting, 0L);
        // The negative button pushes the wait 30 days ahead, within the same one-minute tolerance.
        assertTrue("Remind Me Later waits 30 days", Math.abs(later - System.currentTimeMillis() - 30L * 86400000L) < 60000L);

        FbbUtils.saveToSharedPreferences(app, waiting, System.currentTimeMillis() - 1);
        pager.setCurrentItem(2);
        idle(300);
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(nextStarted().getDataString().endsWith("details?id=" + app.getPackageName()));
        android.app.Dialog rated = ShadowAlertDialog.getLatestDialog();
        FbbUtils.saveToSharedPreferences(app, waiting, System.currentTimeMillis() - 1);
        pager.setCurrentItem(4);
        idle(300);
        assertSame("never again once rated", rated, ShadowAlertDialog.getLatestDialog());
    }
}

package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers.ConnectivityChangedBroadcastReceiver;

import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** J13: ERP updates fetched, accepted, notified, shown and acted on, each action tracked on the server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ErpUpdatesTest {
    // ids above the 1000000 a new install sends as its localVersion, so the server offers them
    static final String[][] UPDATES = {{"1000002", "NEW TEMPLATE AVAILABLE", "templateCategoryToDownload", "1"},
            {"1000005", "OPEN CUSTOM APP IN PLAY STORE", "appPackageNameToOpen", "\"com.example.other\""},
            {"1000006", "OPEN CUSTOM WEBSITE IN BROWSER", "websiteLinkToOpen", "\"https://offers.example/onam\""},
            {"1000007", "NEW QUOTE AVAILABLE", "quoteCategoryToShow", "1"},
            {"1000008", "NEW CLIP ART AVAILABLE", "clipArtCategoryToDownload", "2"},
            {"1000009", "NEW PAGE POST AVAILABLE", "facebookPageToShow", "1"},
            {"1000011", "OPEN COMMUNITY TEMPLATES WITH SEARCH", "keyToPassToWebView", "\"onam\""}};
    static final long IN_A_MONTH = System.currentTimeMillis() + 30 * 86400000L;
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    @Rule public ApiServerRule api = new ApiServerRule(serverData(folder, "erpUpdates.json", erpUpdates()));
    Application app;
    ShadowNotificationManager notifications;

    /** One update as the server sends it; only the first is DEFAULT timing, the one getLatestErpUpdate answers. */
    static String update(String[] u, int min, int max, long maxDate) {
        return "{\"id\": " + u[0] + ", \"type\": \"" + u[1] + "\", \"title\": \"Update " + u[0] + "\", \"description\": \"About " + u[0]
                + "\", \"primaryActionText\": \"Open\", \"" + u[2] + "\": " + u[3] + ", \"minimumAppVersionCode\": " + min
                + ", \"maximumAppVersionCode\": " + max + ", \"maxDateInUtcMilliseconds\": " + maxDate
                + ", \"timingMethod\": \"" + (u[0].equals("1000002") ? "DEFAULT" : "NONE") + "\", \"thumbnailImage\": {\"url\": \"/uploads/erp_updates/2.png\"}}";
    }

    static String erpUpdates() {
        java.util.StringJoiner all = new java.util.StringJoiner(",", "{\"erpUpdates\": [", "]}");
        for (String[] u : UPDATES) {
            all.add(update(u, 1, 99999, IN_A_MONTH));
        }
        return all.toString();
    }

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        register(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void latestUpdateIsFetchedAfterTrendingNotifiedAndOpenedFromTheNotification() throws Exception {
        TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServerMockForGettingProfileData();
        waitUntil(() -> notifications.getNotification(1000002) != null);
        Notification n = notifications.getNotification(1000002);
        assertEquals("channel-01", n.getChannelId());
        assertEquals("Update 1000002", n.extras.getString(Notification.EXTRA_TITLE));
        ErpUpdate current = ErpUpdatesManager.getInstance(app).getCurrentErpUpdate();
        assertEquals(1000002, current.getId());
        assertTrue(current.getOriginalImageFile().length() > 0); // the picture was downloaded

        Intent tap = shadowOf(n.contentIntent).getSavedIntent(); // the user taps the notification
        assertEquals(1000002L, tap.getLongExtra("INCOMING_ERP_UPDATE_ID", -1));
        MainActivity main = mainController(app, tap).get();
        View dialog = erpDialog(main);
        assertTrue(textsOf(dialog).contains("About 1000002"));
        dialog.findViewById(R.id.llErpUpdateActionOkButton).performClick();
        waitUntil(() -> main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility() == View.VISIBLE);
        JSONObject tracked = records(api, "trackErpUpdateActionStatus", 1).getJSONObject(0);
        assertEquals(1000002, tracked.getLong("erpUpdateId"));
        assertEquals("New Template Available", tracked.getString("erpUpdateType"));
    }

    private boolean accepted(String id, int min, int max, long maxDate) throws Exception {
        String json = update(new String[]{id, "OPEN CUSTOM WEBSITE IN BROWSER", "websiteLinkToOpen", "\"https://a.example\""}, min, max, maxDate);
        return ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(app, ErpUpdate.from(new JSONObject(json)), new JSONObject(json));
    }

    @Test
    public void updatesOutsideTheVersionRangeAlreadySeenOrExpiredAreDropped() throws Exception {
        assertFalse(accepted("20", 4923, 9999, IN_A_MONTH));
        assertFalse(accepted("20", 1, 4921, IN_A_MONTH));
        assertFalse(accepted("20", 4922, 4922, System.currentTimeMillis() - 1000));
        assertTrue(accepted("20", 4922, 4922, IN_A_MONTH));
        assertFalse(accepted("20", 1, 9999, IN_A_MONTH)); // seen already
        assertFalse(accepted("19", 1, 9999, IN_A_MONTH));
        assertEquals(20, ErpUpdatesManager.getInstance(app).getCurrentErpUpdateVersion());
        waitUntil(() -> notifications.size() == 1);
        assertNotNull(notifications.getNotification(20)); // with the default picture: the update's picture is missing
    }

    @Test // (a new template's action, the Start-New panel, is the first test's)
    public void eachActionTypeOpensItsScreenAndIsTracked() throws Exception {
        ActivityController<MainActivity> controller = mainController(app, null);
        MainActivity main = controller.get();
        ShadowActivity shadow = shadowOf(main);
        for (int i = 1; i < UPDATES.length; i++) {
            JSONObject json = new JSONObject(update(UPDATES[i], 1, 99999, IN_A_MONTH));
            while (shadow.getNextStartedActivity() != null || shadowOf(app).getNextStartedActivity() != null) {
                shadow.getNextStartedActivityForResult(); // only what this update's action starts is checked
            }
            ErpUpdatesManager.getInstance(app).setCurrentErpUpdate(ErpUpdate.from(json), json);
            controller.newIntent(new Intent(app, MainActivity.class).putExtra("INCOMING_ERP_UPDATE_ID", json.getLong("id")));
            erpDialog(main).findViewById(R.id.llErpUpdateActionOkButton).performClick();
            assertEquals(json.getLong("id"), records(api, "trackErpUpdateActionStatus", i).getJSONObject(i - 1).getLong("erpUpdateId"));
            gone(main.getSupportFragmentManager(), "fragment_erp_update");
            View startNew = main.findViewById(R.id.llStartNewEditorFragmentContainer);
            Intent opened = i < 3 ? shadowOf(app).getNextStartedActivity() : i < 5 ? shadow.getNextStartedActivityForResult().intent : null;
            switch (i) {
                case 1: // Play Store listing, website, editor with the quote or clip-art picker
                    assertTrue(opened.getDataString().endsWith("details?id=com.example.other"));
                    break;
                case 2:
                    assertEquals("https://offers.example/onam", opened.getDataString());
                    break;
                case 3:
                    assertEquals(1, opened.getLongExtra(QuoteCategory.class.getName(), -1));
                    break;
                case 4:
                    assertEquals(2, opened.getLongExtra(ClipArtCategory.class.getName(), -1));
                    break;
                case 5: // page post: no screen for it yet, only tracked
                    assertNull(shadow.getNextStartedActivity());
                    break;
                default: // community templates searched with the update's key
                    assertEquals("onam", SelectCommunityTemplateFragment.keyToPassToCommunityTemplateWebView);
                    assertEquals(View.VISIBLE, startNew.getVisibility());
            }
        }
    }

    private static View erpDialog(MainActivity main) throws Exception {
        return JobTestSupport.<android.support.v4.app.Fragment>shown(main.getSupportFragmentManager(), "fragment_erp_update").getView();
    }
}

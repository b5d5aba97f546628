/*
 * Robolectric tests that run the app's update flow against a local API server. That server is
 * seeded with the bundled update file plus the rows built here. Each test gets a fresh app from
 * setUp and watches its alarm and notification shadows. It then drives one path: a fetch or
 * broadcast, an accept check, a notification keyed by the update id, MainActivity opening the
 * update dialog, and the tracking call the server records. Alarm tests follow the connectivity
 * receiver through the two daily alarms, and the messaging tests call the service directly on a
 * worker thread.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.view.View;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.*;

import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * ERP updates fetched, accepted, notified, shown and acted on (each action tracked on the server); the
 * connectivity receiver's daily alarms, the alarm receivers' daily updates, the FCM service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ErpUpdatesAndBackgroundJobsTest {
  // ids above the 1000000 a new install sends as its localVersion, so the server offers them
  static final String[][] UPDATES = {{"1000002", "NEW TEMPLATE AVAILABLE", "templateCategoryToDownload", "1"},
      {"1000005", "OPEN CUSTOM APP IN PLAY STORE", "appPackageNameToOpen", "\"com.example.other\""},
      {"1000006", "OPEN CUSTOM WEBSITE IN BROWSER", "websiteLinkToOpen", "\"https://offers.example/onam\""},
      {"1000007", "NEW QUOTE AVAILABLE", "quoteCategoryToShow", "1"},
      {"1000008", "NEW CLIP ART AVAILABLE", "clipArtCategoryToDownload", "2"},
      {"1000009", "NEW PAGE POST AVAILABLE", "facebookPageToShow", "1"},
      {"1000011", "OPEN COMMUNITY TEMPLATES WITH SEARCH", "keyToPassToWebView", "\"onam\""}};
  /**
   * Fixed once at class load; the long literal keeps 30 * 86400000 = 2,592,000,000 ms from
   * overflowing int, whose maximum is about 2.147e9.
   */
  static final long IN_A_MONTH = System.currentTimeMillis() + 30 * 86400000L;
  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
  /**
   * Built for each test instance, so every test's server serves the same update list from
   * erpUpdates().
   */
  @Rule public ApiServerRule api = new ApiServerRule(serverData(folder, "erpUpdates.json", erpUpdates()));
  Application app;
  ShadowAlarmManager alarms;
  ShadowNotificationManager notifications;

  /** One update as the server sends it; only the first is DEFAULT timing, the one getLatestErpUpdate answers. */
  static String update(String[] u, int min, int max, long maxDate) {
    // u[3] goes in unquoted, so numeric categories stay numbers while string values carry their
    // own escaped quotes from UPDATES; for UPDATES[0] this yields "templateCategoryToDownload": 1
    // with timingMethod DEFAULT.
    return "{\"id\": " + u[0] + ", \"type\": \"" + u[1] + "\", \"title\": \"Update " + u[0] + "\", \"description\": \"About " + u[0]
        + "\", \"primaryActionText\": \"Open\", \"" + u[2] + "\": " + u[3] + ", \"minimumAppVersionCode\": " + min
        + ", \"maximumAppVersionCode\": " + max + ", \"maxDateInUtcMilliseconds\": " + maxDate
        + ", \"timingMethod\": \"" + (u[0].equals("1000002") ? "DEFAULT" : "NONE") + "\", \"thumbnailImage\": {\"url\": \"/uploads/erp_updates/1000001.png\"}}";
  }

  /** The seed updates (a morning and an evening one among them) and these. */
  static String erpUpdates() {
    try {
      // The path is relative to the working directory the tests run in; the IOException is
      // rethrown unchecked so the method can feed a field initializer.
      String seed = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server-data/erpUpdates.json")), "UTF-8");
      // Keeps the seed up to its last ']' and reopens the array with a comma, then closes with
      // "]}"; a seed ending in {...}]} becomes {...},{new},...]}, so the seed's array must be
      // non-empty and be the last member of the top-level object.
      StringJoiner all = new StringJoiner(",", seed.substring(0, seed.lastIndexOf(']')) + ",", "]}");
      for (String[] u : UPDATES) {
        // Every added row accepts versions 1 to 99999 and expires in about 30 days, so only the id
        // and seen state decide acceptance.
        all.add(update(u, 1, 99999, IN_A_MONTH));
      }
      return all.toString();
    } catch (java.io.IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Before
  public void setUp() throws Exception {
    settle(); // an update fetch that the last test's main screen started would else mark newer updates as seen here
    app = freshApp();
    register(app);
    // Shadows of this app's own services, so assertions read exactly what the code under test
    // posted or scheduled.
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void latestUpdateIsFetchedAfterTrendingNotifiedAndOpenedFromTheNotification() throws Exception {
    // The trending fetch is what starts the update fetch here; the notification id equals the
    // update id, and 1000002 is the one DEFAULT-timed row.
    TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServerMockForGettingProfileData();
    waitUntil(() -> notifications.getNotification(1000002) != null);
    Notification n = notifications.getNotification(1000002);
    assertEquals("channel-01", n.getChannelId());
    assertEquals("Update 1000002", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(ErpUpdatesManager.getInstance(app).getCurrentErpUpdate().getOriginalImageFile().length() > 0); // stored, picture downloaded

    // The saved intent of the notification's PendingIntent starts MainActivity the way a tap
    // would.
    MainActivity main = mainController(app, shadowOf(n.contentIntent).getSavedIntent()).get(); // the user taps the notification
    View dialog = erpDialog(main);
    assertTrue(textsOf(dialog).contains("About 1000002"));
    dialog.findViewById(R.id.llErpUpdateActionOkButton).performClick();
    // A template update's OK action reveals the Start-New panel, so visibility is the signal the
    // action ran.
    waitUntil(() -> main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility() == View.VISIBLE);
    // Waits for one tracking call on the server and checks it names this update.
    assertEquals(1000002, records(api, "trackErpUpdateActionStatus", 1).getJSONObject(0).getLong("erpUpdateId"));
  }

  /**
   * Builds a website update with the given window and passes both the model and its raw JSON, as
   * the receiver's caller does; the boolean is the receiver's accept verdict.
   */
  private boolean accepted(String id, int min, int max, long maxDate) throws Exception {
    String json = update(new String[]{id, "OPEN CUSTOM WEBSITE IN BROWSER", "websiteLinkToOpen", "\"https://a.example\""}, min, max, maxDate);
    return ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(app, ErpUpdate.from(new JSONObject(json)), new JSONObject(json));
  }

  @Test
  public void updatesOutsideTheVersionRangeAlreadySeenOrExpiredAreDropped() throws Exception {
    // The cases bracket version 4922, which these tests treat as the installed version code:
    // minimum 4923 is too high, maximum 4921 too low, and an expired date rejects even an exact
    // version match.
    assertFalse(accepted("20", 4923, 9999, IN_A_MONTH));
    assertFalse(accepted("20", 1, 4921, IN_A_MONTH));
    assertFalse(accepted("20", 4922, 4922, System.currentTimeMillis() - 1000));
    assertTrue(accepted("20", 4922, 4922, IN_A_MONTH));
    // The range fits and the date is valid, so only the earlier acceptance of id 20 rejects it.
    assertFalse(accepted("20", 1, 9999, IN_A_MONTH)); // seen already
    assertEquals(20, ErpUpdatesManager.getInstance(app).getCurrentErpUpdateVersion());
    // Only one of the five calls was accepted, so exactly one notification may appear.
    waitUntil(() -> notifications.size() == 1);
    assertNotNull(notifications.getNotification(20)); // with the default picture: the update's picture is missing
  }

  @Test
  public void eachUpdateNotificationOpensItsOwnUpdate() throws Exception {
    assertTrue(accepted("20", 1, 99999, IN_A_MONTH));
    waitUntil(() -> notifications.size() == 1);
    assertTrue(accepted("21", 1, 99999, IN_A_MONTH));
    waitUntil(() -> notifications.size() == 2);
    for (long id : new long[]{20, 21}) {
      // The default of -1 can never match, so a notification missing the extra fails rather than
      // passing by accident.
      assertEquals(id, shadowOf(notifications.getNotification((int) id).contentIntent).getSavedIntent().getLongExtra("INCOMING_ERP_UPDATE_ID", -1));
    }
  }

  @Test // (a new template's action, the Start-New panel, is the first test's)
  public void eachActionTypeOpensItsScreenAndIsTracked() throws Exception {
    ActivityController<MainActivity> controller = mainController(app, null);
    MainActivity main = controller.get();
    ShadowActivity shadow = shadowOf(main);
    // Starts at 1 because UPDATES[0], the template action, is covered by the first test.
    for (int i = 1; i < UPDATES.length; i++) {
      JSONObject json = new JSONObject(update(UPDATES[i], 1, 99999, IN_A_MONTH));
      // The loop condition itself pops queued starts from both the activity and the application;
      // the body drains the for-result queue, so starts left by earlier iterations are never
      // matched to this update.
      while (shadow.getNextStartedActivity() != null || shadowOf(app).getNextStartedActivity() != null) {
        shadow.getNextStartedActivityForResult(); // only what this update's action starts is checked
      }
      ErpUpdatesManager.getInstance(app).setCurrentErpUpdate(ErpUpdate.from(json), json);
      // Setting the update as current and then delivering its id in a new intent reproduces a
      // notification tap without a notification.
      controller.newIntent(new Intent(app, MainActivity.class).putExtra("INCOMING_ERP_UPDATE_ID", json.getLong("id")));
      erpDialog(main).findViewById(R.id.llErpUpdateActionOkButton).performClick();
      // Tracking calls accumulate across iterations: after update i the server holds i records,
      // and the newest sits at index i - 1.
      assertEquals(json.getLong("id"), records(api, "trackErpUpdateActionStatus", i).getJSONObject(i - 1).getLong("erpUpdateId"));
      gone(main.getSupportFragmentManager(), "fragment_erp_update");
      View startNew = main.findViewById(R.id.llStartNewEditorFragmentContainer);
      // Store and website actions are started through the application, while quote and clip-art
      // pickers start from MainActivity for a result; i = 3 therefore reads the for-result queue
      // and expects quote category 1.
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
    // Fails unless the dialog fragment is shown under this tag; its view holds the buttons and
    // texts.
    return AppTestSupport.<android.support.v4.app.Fragment>shown(main.getSupportFragmentManager(), "fragment_erp_update").getView();
  }

  /** The manifest's connectivity receiver runs; returns the alarms it set, morning first. */
  private List<ShadowAlarmManager.ScheduledAlarm> connectivityChanged() throws Exception {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The receiver sets both alarms on its own schedule, so the test polls until two exist.
    waitUntil(() -> alarms.getScheduledAlarms().size() == 2);
    List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(alarms.getScheduledAlarms());
    // Request codes order the list, 12121 before 34343, so index 0 is always the morning alarm.
    set.sort(Comparator.comparingInt(a -> shadowOf(a.operation).getRequestCode()));
    return set;
  }

  @Test
  public void connectivityChangeSetsTheMorningAndEveningAlarms() throws Exception {
    // Stored before the broadcast so the receiver reads hour 5 instead of its default.
    ConnectivityChangedBroadcastReceiver.setMorningDailyNotificationHour(app, 5); // as the server's profileData sets it
    List<ShadowAlarmManager.ScheduledAlarm> set = connectivityChanged();
    for (int i = 0; i < 2; i++) { // morning (12121, 5 h from the server), evening (34343, 19 h by default)
      ShadowAlarmManager.ScheduledAlarm alarm = set.get(i);
      assertEquals(i == 0 ? 12121 : 34343, shadowOf(alarm.operation).getRequestCode());
      assertEquals((i == 0 ? MorningAlarmReceiver.class : EveningAlarmReceiver.class).getName(),
          shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
      assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
      Calendar at = Calendar.getInstance();
      at.setTimeInMillis(alarm.triggerAtTime); // the next one, within a day, at a random minute 1-30 past the hour
      assertEquals(i == 0 ? 5 : 19, at.get(Calendar.HOUR_OF_DAY));
      // The trigger must be in the future and no more than one day away, so the alarm fires at the
      // next occurrence of that hour rather than an elapsed one.
      assertTrue(at.get(Calendar.MINUTE) >= 1 && at.get(Calendar.MINUTE) <= 30 && at.getTimeInMillis() > System.currentTimeMillis()
          && at.getTimeInMillis() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
    }
    connectivityChanged(); // set again, not doubled
    // Same request codes replace the earlier PendingIntents, so the count stays at two.
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test
  public void eachAlarmFetchesItsDailyUpdateAndTheNotificationOpensIt() throws Exception {
    List<ShadowAlarmManager.ScheduledAlarm> set = connectivityChanged();
    set.get(0).operation.send(); // morning: seed update 1000003, a quote category the app has
    waitUntil(() -> notifications.getNotification(1000003) != null);
    set.get(1).operation.send(); // evening: seed update 1000004, clip art category 2
    waitUntil(() -> ErpUpdatesManager.getInstance(app).getCurrentDailyErpUpdate(ErpUpdate.TimingMethod.EVENING) != null);
    // Lets the clip-art download the evening update started finish before its state is checked.
    settle();
    assertEquals(1000004, ErpUpdatesManager.getInstance(app).getCurrentDailyErpUpdate(ErpUpdate.TimingMethod.EVENING).getId());
    assertTrue(ClipArtsManager.getInstance(app).getClipArtCategory(2).isDownloaded());
    // The evening update is stored but not announced, because its category is already downloaded.
    assertNull(notifications.getNotification(1000004)); // its clip arts are on the device already: nothing to announce

    Notification morning = notifications.getNotification(1000003);
    assertEquals("Morning quotes", morning.extras.getString(Notification.EXTRA_TITLE));
    Intent tap = shadowOf(morning.contentIntent).getSavedIntent();
    // The tap carries the timing method rather than an id, so MainActivity opens the daily update
    // for that slot.
    assertEquals("MORNING", tap.getStringExtra("INCOMING_ERP_UPDATE_TIMING_METHOD"));
    android.support.v4.app.FragmentManager fm = mainController(app, tap).get().getSupportFragmentManager();
    // MainActivity shows the dialog asynchronously, hence the wait before reading its texts.
    waitUntil(() -> fm.findFragmentByTag("fragment_erp_update") != null);
    assertTrue(textsOf(fm.findFragmentByTag("fragment_erp_update").getView()).contains("Fresh quotes for your morning post."));
  }

  /** Delivers a data message as FCM does, on a worker thread; the service's random 1-9 s wait is cut short. */
  private void deliver(MyFirebaseMessagingService service, String key, String value) throws Exception {
    Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap(key, value), null)));
    worker.start();
    // TIMED_WAITING means the service has reached its random sleep; a dead thread means it
    // finished without one.
    waitUntil(() -> worker.getState() == Thread.State.TIMED_WAITING || !worker.isAlive());
    // Interrupting cuts that sleep short, and the join is capped at 10 s so a stuck worker cannot
    // hang the test.
    worker.interrupt();
    worker.join(10000);
  }

  @Test
  public void firebaseMessagesSyncCataloguesAndShowAnInlineUpdate() throws Exception {
    MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    // Before any sync, category 2 holds the bundled name, so a change to the server's name proves
    // the sync ran.
    assertEquals("Shapes", ClipArtsManager.getInstance(app).getClipArtCategory(2).getDisplayName()); // bundled
    deliver(service, "syncClipArts", "true");
    waitUntil(() -> "Arrows".equals(ClipArtsManager.getInstance(app).getClipArtCategory(2).getDisplayName()));
    deliver(service, "syncAll", "true"); // the whole chain, forced: frames, clip arts, templates, patterns
    // Template category 1 appears only once the forced chain has run through to templates.
    waitUntil(() -> TemplatesManager.getInstance(app).getTemplateCategory(1) != null);
    deliver(service, "erpUpdate", "{\"id\":1000050,\"type\":\"OPEN CUSTOM WEBSITE IN BROWSER\",\"websiteLinkToOpen\":\"https://a.example\","
        + "\"title\":\"Onam offers\",\"description\":\"Deals\",\"primaryActionText\":\"Open\",\"minimumAppVersionCode\":1,\"maximumAppVersionCode\":"
        + "99999,\"maxDateInUtcMilliseconds\":" + (System.currentTimeMillis() + 86400000L) + ",\"thumbnailImage\":{\"url\":\"/x.png\"}}");
    waitUntil(() -> notifications.getNotification(1000050) != null);
    assertEquals("Onam offers", notifications.getNotification(1000050).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void newTokenIsStoredAndTheTopicSubscribedOnce() throws Exception {
    // Topic subscriptions persist across tests, so clearing them first lets the final assert count
    // only this test's subscriptions.
    FirebaseMessaging.getInstance().getSubscribedTopics().clear();
    MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    service.onNewToken("token-1");
    service.onNewToken("token-2");
    // The later token overwrites the earlier one in shared preferences.
    assertEquals("token-2", MyFirebaseMessagingService.getTokenFromSharedPrefs(app));
    // Two tokens still yield a single entry, so the topic is not subscribed twice.
    assertEquals(List.of("erp_update_global"), FirebaseMessaging.getInstance().getSubscribedTopics());
  }
}

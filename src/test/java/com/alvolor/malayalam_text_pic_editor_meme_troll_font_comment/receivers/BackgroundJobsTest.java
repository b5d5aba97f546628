package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.receivers;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** J14: the connectivity receiver's daily alarms, the alarm receivers' daily updates, the FCM service. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundJobsTest {
    @Rule public ApiServerRule api = new ApiServerRule();
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        register(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The manifest's connectivity receiver runs; returns the alarms it set, morning first. */
    private List<ShadowAlarmManager.ScheduledAlarm> connectivityChanged() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> alarms.getScheduledAlarms().size() == 2);
        List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(alarms.getScheduledAlarms());
        set.sort(Comparator.comparingInt(a -> shadowOf(a.operation).getRequestCode()));
        return set;
    }

    @Test
    public void connectivityChangeSetsTheMorningAndEveningAlarms() throws Exception {
        ConnectivityChangedBroadcastReceiver.setMorningDailyNotificationHour(app, 5); // as the server's profileData sets it
        List<ShadowAlarmManager.ScheduledAlarm> set = connectivityChanged();
        for (int i = 0; i < 2; i++) { // morning (12121, 5 h from the server), evening (34343, 19 h by default)
            ShadowAlarmManager.ScheduledAlarm alarm = set.get(i);
            assertEquals(i == 0 ? 12121 : 34343, shadowOf(alarm.operation).getRequestCode());
            assertEquals((i == 0 ? MorningAlarmReceiver.class : EveningAlarmReceiver.class).getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(i == 0 ? 5 : 19, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) >= 1 && at.get(Calendar.MINUTE) <= 30);
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
        }
        connectivityChanged(); // set again, not doubled
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void eachAlarmFetchesItsDailyUpdateAndTheNotificationOpensIt() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> set = connectivityChanged();
        set.get(0).operation.send(); // morning: seed update 3, a quote category the app has
        waitUntil(() -> notifications.getNotification(3) != null);
        set.get(1).operation.send(); // evening: seed update 4, clip art category 2
        waitUntil(() -> ErpUpdatesManager.getInstance(app).getCurrentDailyErpUpdate(ErpUpdate.TimingMethod.EVENING) != null);
        settle();
        assertEquals(4, ErpUpdatesManager.getInstance(app).getCurrentDailyErpUpdate(ErpUpdate.TimingMethod.EVENING).getId());
        assertTrue(ClipArtsManager.getInstance(app).getClipArtCategory(2).isDownloaded());
        assertNull(notifications.getNotification(4)); // its clip arts are on the device already: nothing to announce

        Notification morning = notifications.getNotification(3);
        assertEquals("Morning quotes", morning.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(morning.contentIntent).getSavedIntent();
        assertEquals("MORNING", tap.getStringExtra("INCOMING_ERP_UPDATE_TIMING_METHOD"));
        android.support.v4.app.FragmentManager fm = mainController(app, tap).get().getSupportFragmentManager();
        waitUntil(() -> fm.findFragmentByTag("fragment_erp_update") != null);
        assertTrue(textsOf(fm.findFragmentByTag("fragment_erp_update").getView()).contains("Fresh quotes for your morning post."));
    }

    /** Delivers a data message as FCM does, on a worker thread; the service's random 1-25 s wait is cut short. */
    private void deliver(MyFirebaseMessagingService service, String key, String value) throws Exception {
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap(key, value), null)));
        worker.start();
        waitUntil(() -> worker.getState() == Thread.State.TIMED_WAITING || !worker.isAlive());
        worker.interrupt();
        worker.join(10000);
    }

    @Test
    public void firebaseMessagesSyncCataloguesAndShowAnInlineUpdate() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        assertEquals("Shapes", ClipArtsManager.getInstance(app).getClipArtCategory(2).getDisplayName()); // bundled
        deliver(service, "syncClipArts", "true");
        waitUntil(() -> "Arrows".equals(ClipArtsManager.getInstance(app).getClipArtCategory(2).getDisplayName()));
        deliver(service, "syncAll", "true"); // the whole chain, forced: frames, clip arts, templates, patterns
        waitUntil(() -> TemplatesManager.getInstance(app).getTemplateCategory(1) != null);
        deliver(service, "erpUpdate", "{\"id\":1000050,\"type\":\"OPEN CUSTOM WEBSITE IN BROWSER\",\"websiteLinkToOpen\":\"https://a.example\","
                + "\"title\":\"Onam offers\",\"description\":\"Deals\",\"primaryActionText\":\"Open\",\"minimumAppVersionCode\":1,\"maximumAppVersionCode\":"
                + "99999,\"maxDateInUtcMilliseconds\":" + (System.currentTimeMillis() + 86400000L) + ",\"thumbnailImage\":{\"url\":\"/x.png\"}}");
        waitUntil(() -> notifications.getNotification(1000050) != null);
        assertEquals("Onam offers", notifications.getNotification(1000050).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsStoredAnnouncedAndTheTopicSubscribedOnce() throws Exception {
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter(MyFirebaseMessagingService.REGISTRATION_COMPLETE));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        waitUntil(() -> announced.size() == 2);
        assertEquals("token-2", MyFirebaseMessagingService.getTokenFromSharedPrefs(app));
        assertEquals(List.of("token-1", "token-2"), announced);
        assertEquals(List.of("erp_update_global"), FirebaseMessaging.getInstance().getSubscribedTopics());
    }
}

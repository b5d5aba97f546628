/*
 * Robolectric tests that call UserRegistrationManager, ExceptionManager, TrendingWorksManager and
 * the settings readers directly. Each test runs on a fresh app, against an ApiServerRule whose
 * stub data includes the PROFILE reply. Requests are checked on the server side through
 * records(api, name, count), and settle() is followed by a record count to show that nothing more
 * was sent. Settings are read back from shared preferences and static getters after the app has
 * applied them.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AddOrEditTextFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.LocaleTransliterator;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registration and version sync, the crash report sent on the next start, remote configuration
 * (profileData of the trending reply) and the uploads it asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegistrationAndRemoteConfigTest {
  /**
   * The stub profile reply. Its values differ from the app's defaults where the tests check the
   * change: the ASCII-font flag false, watermark minimum 7, last GIF frame delay 2000, both upload
   * flags 1, hashtag version 1000005, and a newer app version.
   */
  static final String PROFILE = "{\"profileData\": {\"useEnglishFontIfTextIsAllAsciiInAddTextLayerLogic\": false,"
      + "\"minExportedImagesToShowWatermark\": 7, \"lastGifFrameDelay\": 2000,"
      + "\"inAppBillingData\": {\"isWebsitePurchasesEnabled\": true},"
      + "\"uploadCurrentTranliterationCache\": 1, \"uploadMyWorksInfo\": 1,"
      + "\"passwordToUseForDataBackup\": \"pw-7\", \"isInterstitialRemoved\": false},"
      + "\"hashtags\": {\"latestVersion\": 1000005, \"keywords\": \"onam,vishu\"},"
      + "\"latestAppVersionDetails\": {\"versionCode\": 4999, \"hasVersionChanged\": true, \"title\": \"4.999 is out\"}}";
  /**
   * A class rule, so the folder already exists when each test instance's api field initialiser
   * calls serverData with it.
   */
  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
  @Rule public ApiServerRule api = new ApiServerRule(serverData(folder, "profile.json", PROFILE));
  Application app;
  UserRegistrationManager urm;

  /**
   * Callbacks are ignored; results are checked from the server records and stored preferences.
   */
  final UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener ignore =
      new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
        public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
        }

        public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMsg) {
        }
      };

  @Before
  public void setUp() throws Exception {
    app = freshApp();
    urm = UserRegistrationManager.getInstance(app);
  }

  @Test
  public void registersOnceAndSyncsTheVersionOnlyWhenItChanged() throws Exception {
    // Called before registering, this must reach the server with nothing.
    urm.checkAndSyncCurrentAppVersionWithServer(ignore); // not registered: nothing sent
    register(app);
    assertFalse(urm.registerUserIfNotYetRegistered(null)); // never twice
    urm.checkAndSyncCurrentAppVersionWithServer(ignore); // registered with this version: nothing sent
    // An older synced version, 4.900, differs from the app's 4.922, so this call sends exactly one
    // sync.
    FbbUtils.saveToSharedPreferences(app, UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, "4.900");
    urm.checkAndSyncCurrentAppVersionWithServer(ignore);
    JSONObject sync = records(api, "updateCurrentAppVersionInErp", 1).getJSONObject(0);
    assertEquals(urm.getDeviceUniqueId(), sync.getString("deviceUniqueId")); // the server knows the device
    assertEquals("4.922", sync.getString("currentAppVersion"));
    // After a successful sync the stored version becomes 4.922, so a later check finds nothing to
    // send.
    waitUntil(() -> "4.922".equals(FbbUtils.getStringFromSharedPreferences(app,
        UserRegistrationManager.Constants.SYNCED_CURRENT_APP_VERSION, null)));
    settle();
    // Exactly one record after settling: neither the call before registering nor the call after it
    // sent anything.
    assertEquals(1, api.server.getState().getRecords("updateCurrentAppVersionInErp").length());
  }

  @Test
  public void savedCrashIsPostedOnTheNextStartAndCleared() throws Exception {
    register(app);
    // Saved as an uncaught exception on thread "main"; posting it is then called directly, as the
    // next start would do.
    ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("editor broke"), "main");
    ExceptionManager.postLastSavedExceptionToServerAndClear(app);
    JSONObject crash = records(api, "reportAppCrash", 1).getJSONObject(0);
    assertEquals("java.lang.IllegalStateException", crash.getString("className"));
    assertEquals("editor broke", crash.getString("message"));
    assertFalse(crash.getBoolean("isCaught"));
    assertEquals(urm.getDeviceUniqueId(), crash.getString("deviceUniqueId"));
    // The registration code sent is the user id given at registration.
    assertEquals(urm.getUserId(), crash.getLong("deviceRegistrationCode"));
    // The saved crash is removed from preferences once it has been posted.
    waitUntil(() -> FbbUtils.getStringFromSharedPreferences(app, "LAST_EXCEPTION_SHARED_PREFS", null) == null);
  }

  @Test
  public void mainScreenAppliesEveryServerSetting() throws Exception {
    register(app);
    // Before any profile arrives, the default is true.
    assertTrue(AddOrEditTextFragment.shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(app));
    startMain(app); // the Public tab asks for trending works with profile data
    // The hashtag version is used as the sign that the profile reply has been applied.
    waitUntil(() -> HashtagManager.getCurrentVersion(app) == 1000005);
    assertFalse(AddOrEditTextFragment.shallUseEnglishFontIfTextIsAllAsciiInAddTextLayerLogic(app));
    assertEquals(7, Editor.getMinExportedImagesToShowWatermark(app));
    assertEquals(2000, FbbUtils.getIntFromSharedPreferences(app, "LAST_GIF_FRAME_DELAY", 0));
    // Read with a default of 40, so this passes only while the key is unset or still 40; the
    // profile sets only the last frame's delay.
    assertEquals(40, FbbUtils.getIntFromSharedPreferences(app, "NORMAL_GIF_FRAME_DELAY", 40)); // each frame's delay stays
    assertTrue(urm.isWebsitePurchasesEnabled());
    assertEquals("pw-7", Editor.getPasswordToUseForDataBackup(app));
    assertFalse(urm.isInterstitialRemoved());
    assertEquals("4.999 is out", FbbApplication.getNewUpdateAvailableForAppDetails().getString("title"));
  }

  @Test
  public void cachedWordsAndMyWorksAreUploadedOncePerKey() throws Exception {
    register(app);
    // The value stored under the key "namaskaram" in the transliteration cache, which must come
    // back unchanged in the upload.
    String word = "\u0d28\u0d2e\u0d38\u0d4d\u0d15\u0d3e\u0d30\u0d02";
    FbbUtils.saveToSharedPreferences(app, LocaleTransliterator.TRANSLITERATOR_WORDS_CACHE_JSON, "{\"namaskaram\":\"" + word + "\"}");
    // An exported work with id ei_upload_work, sized 300x200; its config file is written so the
    // works upload carries its empty layer list.
    ExportedEditorImage work = ExportedEditorImagesManager.getInstance(app).exportedEditorImagesDataSource
        .insertExportedEditorImage("ei_upload_work", new Size(300, 200), false, 0, 0);
    FbbUtils.createAndSaveFile(work.getConfigFile().getAbsolutePath(), "{\"layers\":[]}");

    // Fetching trending works with profile data triggers both uploads, because the profile sets
    // both upload flags to 1.
    TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServerMockForGettingProfileData();
    JSONObject words = records(api, "uploadCurrentTranliterationCacheToServer", 1).getJSONObject(0);
    assertEquals(word, words.getJSONObject("words").getString("namaskaram"));
    JSONObject works = records(api, "uploadCurrentMyWorksInfoToServer", 1).getJSONObject(0);
    assertEquals(1, works.getInt("myWorksCount"));
    assertEquals(0, works.getJSONObject("myWorksInfo").getJSONObject("ei_upload_work").getJSONObject("config").getJSONArray("layers").length());

    settle(); // the same keys on the next profile refresh: nothing is sent twice
    // Expires the cached profile so the next call fetches it again; the test waits until it is
    // cached anew before counting the records.
    FbbApplication.setAsLatestProfileDataCacheExpired();
    TrendingWorksManager.getInstance(app).getAllTrendingWorksFromServerMockForGettingProfileData();
    waitUntil(FbbApplication::isLatestProfileDataInCache);
    settle();
    assertEquals(1, api.server.getState().getRecords("uploadCurrentTranliterationCacheToServer").length());
    assertEquals(1, api.server.getState().getRecords("uploadCurrentMyWorksInfoToServer").length());
  }
}

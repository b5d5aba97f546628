/*
 * Robolectric tests for MainActivity's drawer actions: contact support, meme submission, and
 * Facebook sign-in and disconnect. Each action is checked by what the local API server recorded.
 * Before each test, setUp creates a fresh app, registers a user whose UserRegistrationManager
 * supplies the expected ids, and starts the main activity. Facebook state lives in AccessToken and
 * the GraphRequest test hook, and it is cleared both before and after every test. Server requests
 * are checked through records(api, name, count), which reads the calls the ApiServerRule has
 * recorded under each endpoint name.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.graphics.*;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.*;

import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.*;
import com.facebook.*;

import java.io.File;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** From the drawer: feedback / contact support, submit a meme image, Facebook connect and disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportAndFacebookTest {
  /**
   * The local API server rule; each test reads what it recorded.
   */
  @Rule public ApiServerRule api = new ApiServerRule();
  Application app;
  UserRegistrationManager urm;
  MainActivity main;
  FragmentManager fm;

  /**
   * Annotated as both Before and After, so a token or me JSON from one test cannot carry over into
   * the next.
   */
  @Before
  @After
  public void noLogin() {
    AccessToken.setCurrentAccessToken(null);
    GraphRequest.setMeJsonForTest(null);
  }

  @Before
  public void setUp() throws Exception {
    // Order matters: registration needs the fresh app, and main starts with the user already
    // registered.
    app = freshApp();
    urm = register(app);
    main = startMain(app);
    fm = main.getSupportFragmentManager();
  }

  @Test
  public void contactSupportFromDrawerPostsFeedback() throws Exception {
    // The drawer item opens the feedback fragment. The message is sent trimmed, with feedbackType
    // "Contact" and the user id as deviceRegistrationCode, and the form is then dismissed.
    drawerItem(main, R.id.menuContactSupport);
    View form = AppTestSupport.<SendFeedbackFragment>shown(fm, "fragment_send_feedback").getView();
    ((EditText) form.findViewById(R.id.etTextContent)).setText("  Please add more fonts ");
    form.findViewById(R.id.llSubmitFeedbackButton).performClick();
    JSONObject sent = records(api, "submitFeedback", 1).getJSONObject(0);
    // The three sent fields are joined with "|" so that one assertion checks them all.
    assertEquals("Please add more fonts|Contact|" + urm.getUserId(), sent.getString("message") + "|" + sent.getString("feedbackType")
        + "|" + sent.getString("deviceRegistrationCode"));
    gone(fm, "fragment_send_feedback");
  }

  @Test
  public void memeImageIsUploadedWithItsPersonCategoryAndRemarks() throws Exception {
    // Loads the tag catalogue from the server. Both listener callbacks are empty, and the wait
    // polls for the two persons instead.
    TaggedImagesManager tags = TaggedImagesManager.getInstance(app);
    tags.getAllTaggedImageTagsFromServerIfRequired(true, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
      public void onGetAllTaggedImageTagsSuccessful() {
      }

      public void onGetAllTaggedImageTagsError(String error) {
      }
    });
    waitUntil(() -> tags.getTaggedImagePersons().size() == 2);
    // The chosen image is a 640 by 480 yellow JPEG written at quality 90.
    File picked = new File(app.getExternalCacheDir(), "meme.jpg");
    Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    bmp.eraseColor(Color.YELLOW);
    FbbUtils.saveBitmapToFile(picked, bmp, Bitmap.CompressFormat.JPEG, 90);

    drawerItem(main, R.id.menuSubmitPlainMeme);
    SubmitPlainMemeFragment form = shown(fm, "fragment_submit_plain_meme");
    form.getView().findViewById(R.id.btnSubmitMeme).performClick(); // no image yet
    assertEquals("Please select an Image to upload", ShadowToast.getTextOfLatestToast());
    form.getView().findViewById(R.id.btnChoosePlainMemeImage).performClick();
    SelectImageFragment gallery = shown(form.getChildFragmentManager(), "fragment_select_image");
    gallery.onImageSelected(picked); // tapped in the gallery's grid
    gallery.getView().findViewById(R.id.llConfirmImageButton).performClick();
    gone(form.getChildFragmentManager(), "fragment_select_image");
    ((EditText) form.getView().findViewById(R.id.etRemarks)).setText(" hero laughing ");
    form.getView().findViewById(R.id.btnSubmitMeme).performClick();

    JSONObject sent = records(api, "insertUserSubmittedTaggedImage", 1).getJSONObject(0);
    assertEquals("hero laughing", sent.getString("remarks"));
    // The form picks no person or category, yet both are sent as 1, alongside the user id.
    assertEquals("1|1|" + urm.getUserId(), sent.getString("person") + "|" + sent.getString("category") + "|" + sent.getString("deviceRegistrationCode"));
    // The upload lands under the server's www folder at the returned url and is non-empty.
    assertTrue(new File(api.server.getWorkFolder(), "www" + sent.getString("url")).length() > 0);
    gone(fm, "fragment_submit_plain_meme");
  }

  /**
   * Reads the stored watermark flag, which is false when unset.
   */
  private boolean watermarkRemoved() {
    return FbbUtils.getBooleanFromSharedPreferences(app, UserRegistrationManager.Constants.IS_WATERMARK_REMOVED_FOR_DEVICE, false);
  }

  /** Opens the drawer (without its slide, which nothing draws here); returns the header's name once it reads so. */
  private TextView openDrawer(String name) throws Exception {
    // Closing first means the open below always takes effect, even if the drawer was already open.
    DrawerLayout drawer = main.findViewById(R.id.dlMain);
    drawer.closeDrawer(main.findViewById(R.id.nvMain), false);
    drawer.openDrawer(main.findViewById(R.id.nvMain), false);
    // The header text changes asynchronously, so this waits until it reads the expected name.
    waitUntil(() -> name.contentEquals(((TextView) main.findViewById(R.id.tvUserDisplayName)).getText()));
    return main.findViewById(R.id.tvUserDisplayName);
  }

  /** Taps "Sign In Using Facebook" in the drawer header; runs the editor the app starts to log in. */
  private EditorActivity signInFromDrawer() throws Exception {
    openDrawer("Sign In Using Facebook").performClick();
    // The sign-in click starts EditorActivity for result with request code 2001. That editor is
    // built from the captured intent, and one second of idling covers its 700 ms delay.
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(2001, started.requestCode);
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // it logs in after 700 ms
    return editor;
  }

  @Test
  public void failedLoginShowsAMessageThenALoginIsStoredToldToTheServerAndDisconnectClearsIt() throws Exception {
    // Without a token, the login ends in a "Facebook Login Cancelled" toast. Nothing is connected
    // or stored, and the editor stays open until it is finished and main receives RESULT_CANCELED.
    EditorActivity failed = signInFromDrawer(); // the stand-in's login does not succeed on its own
    toast("Facebook Login Cancelled");
    assertFalse(urm.isConnectedWithFacebook() || watermarkRemoved() || failed.isFinishing());
    failed.finish();
    shadowOf(main).receiveResult(failed.getIntent(), Activity.RESULT_CANCELED, null);

    // With a token and a me JSON in place, the second sign-in succeeds.
    AccessToken.setCurrentAccessToken(new AccessToken("test-token"));
    GraphRequest.setMeJsonForTest(new JSONObject("{\"id\":\"10001\",\"name\":\"Anu Test\",\"email\":\"anu@example.com\"}"));
    EditorActivity editor = signInFromDrawer();
    // The success posts one insertWatermarkRemovalHistory record. Its remarks carry the me JSON,
    // so its id is 10001.
    JSONObject claim = records(api, "insertWatermarkRemovalHistory", 1).getJSONObject(0);
    assertEquals("SHARE_ABOUT_MTM_ON_FACEBOOK", claim.getString("type"));
    assertEquals("10001", new JSONObject(claim.getString("remarks")).getString("id"));
    waitUntil(editor::isFinishing);
    assertEquals("Anu Test", urm.getFacebookUserDisplayName());
    assertTrue(watermarkRemoved()); // connecting with Facebook is one way to remove the default watermark

    shadowOf(main).receiveResult(editor.getIntent(), Activity.RESULT_CANCELED, null);
    assertEquals(1, api.server.getState().getRecords("insertWatermarkRemovalHistory").length()); // the failed try sent nothing
    openDrawer("Anu Test");
    main.findViewById(R.id.imgDisconnectFromFacebookButton).performClick(); // asks first
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // After confirmation, the server is told isConnectedToFacebook false for this deviceUniqueId.
    // The local token is cleared, and the header goes back to the sign-in text.
    JSONObject told = records(api, "updateFacebookLoginInformation", 1).getJSONObject(0);
    assertEquals("false " + urm.getDeviceUniqueId(), told.getBoolean("isConnectedToFacebook") + " " + told.getString("deviceUniqueId"));
    assertFalse(urm.isConnectedWithFacebook());
    assertNull(AccessToken.getCurrentAccessToken());
    openDrawer("Sign In Using Facebook");
  }
}

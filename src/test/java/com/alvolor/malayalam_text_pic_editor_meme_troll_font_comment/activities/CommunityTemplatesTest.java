/*
 * Drives the Start New panel's Community tab and the Profile tab by calling their WebViews' page
 * bridges, then checks what the main activity starts or shows. Before every test, openCommunityTab
 * opens the panel and keeps the Community tab's WebView in page. After every test, signOut clears
 * the Facebook access token and the test Graph reply, so a sign-in in one test does not carry into
 * the next. The select helper is the common path for choosing a template: it calls the page's
 * selection method, waits for an activity start and returns that intent. Tests either read the
 * draft template id from that intent or hand it to launch to open the editor.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.*;
import android.view.*;
import android.webkit.*;
import com.alvolor.boilerplate.utils.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.*;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.*;
import java.io.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Community templates through the page bridges of the Start New panel's Community tab and the Profile tab; following an author. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTemplatesTest extends FeedsTestSupport {
    /**
     * The Community tab's WebView; the Profile test uses a local of the same name for the Profile
     * tab's WebView instead.
     */
    WebView page;

    @Before
    public void openCommunityTab() {
        // Index 0 opens the panel on its Community tab, and the WebView is looked up only after
        // the panel is open.
        openStartNew(0);
        page = main.findViewById(R.id.wvCommunityTemplates);
    }

    @After
    public void signOut() {
        // Both resets run after each test, so the follow test's signed-in state and Graph reply do
        // not reach later tests.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setMeJsonForTest(null);
    }

    /**
     * Sends the template JSON to the page as a string, waits until an activity start is seen, and
     * returns that next started intent.
     */
    private Intent select(WebView page, JSONObject template) throws Exception {
        callPage(page, "onCommunityTemplateSelected", template.toString());
        waitFor("the editor", this::startedAny);
        return nextStarted();
    }

    @Test
    public void templateSelectedInThePageIsDownloadedImportedAsDraftAndOpened() throws Exception {
        JSONObject template = serveCommunityTemplate("ct1");
        long id = template.getLong("draftTemplateId");
        // A copy of the template with an unknown unique id and a download URL the server cannot
        // serve; it is sent first so the failure toast is checked before the real template is
        // chosen.
        callPage(page, "onCommunityTemplateSelected", new JSONObject(template.toString()).put("draftTemplateUniqueId", "ct_missing")
                .put("downloadUrl", api.server.getRoot() + "/uploads/community_templates/none.zip").toString());
        waitFor("the failed download", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to download"));

        // After the failed attempt, the real template still opens the editor with the server's
        // draftTemplateId as the draft to use.
        assertEquals(id, select(page, template).getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));
        // The archive is unpacked into the draft works directory, under a folder named by the id,
        // with the config, editor and category files.
        File draft = new File(FbbFileSystem.getDraftWorksDirectory(), "" + id);
        assertTrue(new File(draft, "config.dat").exists());
        assertTrue(new File(draft, "editor.mtmi").exists());
        assertEquals("5000", FbbUtils.getTextFromFile(new File(draft, "categoryId.dat")).trim());
        // Opening the editor also closes the Start New panel.
        assertEquals(View.GONE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
    }

    @Test
    public void pageOpensBlankLayoutsInTheirShapeAndSharesATemplatePreview() throws Exception {
        // A 7:2 aspect ratio starts nothing, while 3:4 starts the editor with the portrait
        // preset's name as an extra keyed by the preset class name.
        callPage(page, "onBlankLayoutItemSelected", "{aspectRatio:'7:2'}");
        assertNull(nextStarted());
        callPage(page, "onBlankLayoutItemSelected", "{aspectRatio:'3:4'}");
        assertEquals(EditorLayoutPreset.BASIC_IMAGE_PORTRAIT.name(), nextStarted().getStringExtra(EditorLayoutPreset.class.getName()));

        // The panel is reopened after the editor start above, and page still refers to the
        // Community tab's WebView.
        openStartNew(0);
        callPage(page, "onShareCommunityTemplatePreviewClicked", api.server.getRoot() + "/uploads/templates/greetings/hello_card.png");
        waitFor("the share sheet", () -> latestDialog() instanceof BottomSheet && latestDialog().isShowing());
        // Choosing Other Apps in the bottom sheet sends a share intent of image type.
        clickListItem("Other Apps");
        assertEquals("image/*", sharedIntent().getType());
    }

    @Test
    public void backOnTheCommunityTabClosesThePanelThroughThePage() {
        main.onBackPressed(); // the page's ClientApi.handleBackPress hands back to the bridge
        // The pause lets the page's back handling call back through the bridge before the panel's
        // visibility is read; the activity itself must stay open.
        idle(300);
        assertEquals(View.GONE, main.findViewById(R.id.llStartNewEditorFragmentContainer).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void linkToAnotherHostLeavesThePageWithItsBridgeForTheBrowser() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A URL on the page's own host stays in the WebView (false), while another host is handed
        // out (true) and started as an intent whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://meme-editor.example/community_templates/malayalam/more.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/page.html"));
        assertEquals("https://elsewhere.example/page.html", nextStarted().getDataString());
    }

    /**
     * Clicks an editor button and idles; when throughLoginGate is set, it expects the Facebook
     * Login prompt and accepts it.
     */
    private void tap(EditorActivity editor, int button, boolean throughLoginGate) {
        editor.findViewById(button).performClick();
        idle(300);
        if (throughLoginGate) {
            assertTrue(dialogMessage().contains("Facebook Login"));
            tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            idle(200);
        }
    }

    @Test
    public void authorOfAnOpenedCommunityTemplateIsFollowedAndUnfollowedBehindTheFacebookLogin() throws Exception {
        // The template is chosen on the Community tab, and the intent the page starts is launched
        // as an EditorActivity.
        EditorActivity editor = launch(EditorActivity.class, select(page, serveCommunityTemplate("ct_seed_1")));
        View follow = editor.findViewById(R.id.tvDoFollowUserButton), unfollow = editor.findViewById(R.id.tvDoUnfollowUserButton);
        // The follow button becomes visible only once the template's author has come from the
        // server.
        waitFor("the author from the server", () -> follow.getVisibility() == View.VISIBLE);

        // With no access token, the login ends cancelled; the token and Graph reply set next let
        // the second attempt sign in.
        tap(editor, R.id.tvDoFollowUserButton, true);
        assertEquals("Facebook Login Cancelled", ShadowToast.getTextOfLatestToast());
        AccessToken.setCurrentAccessToken(new AccessToken("token"));
        GraphRequest.setMeJsonForTest(new JSONObject().put("id", "4711").put("name", "Anu Raj").put("email", "anu@example.com"));
        tap(editor, R.id.tvDoFollowUserButton, true);
        waitFor("the sign-in", () -> UserRegistrationManager.getInstance(app).isConnectedWithFacebook());

        // Once signed in, follow and unfollow skip the login prompt, and each swaps which of the
        // two buttons is shown.
        tap(editor, R.id.tvDoFollowUserButton, false);
        waitFor("following", () -> unfollow.getVisibility() == View.VISIBLE && follow.getVisibility() == View.GONE);
        tap(editor, R.id.tvDoUnfollowUserButton, false);
        waitFor("unfollowing", () -> follow.getVisibility() == View.VISIBLE && unfollow.getVisibility() == View.GONE);
    }

    /**
     * Reports a page start and finish for url to the WebView's client, then idles so the client's
     * reaction runs before the next bridge call.
     */
    private static void pageLoaded(WebView page, String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        idle(300);
    }

    @Test
    public void profileTabPageAsksForSignInPointsToSharingWhenEmptyAndOpensASelectedTemplate() throws Exception {
        // Tab index 4 holds the Profile page, loaded from the site's profile address.
        selectTab(4);
        WebView page = main.findViewById(R.id.wvMyProfile);
        String profileUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(profileUrl.startsWith("https://editor-site.example/community_templates/malayalam/profile.html"));

        // While a page from another host is reported as loaded, the login bridge call starts
        // nothing; after the profile URL loads again, the same call does start something.
        pageLoaded(page, "https://elsewhere.example/profile.html");
        callPage(page, "onFacebookLoginClicked");
        assertNull(nextStarted());

        pageLoaded(page, profileUrl);
        // The bridge returns the signed-in user's info with the device's registration id as
        // deviceRegistrationCode, and the login call starts the editor with a flag to log in on
        // create.
        JSONObject user = new JSONObject((String) callPage(page, "getCurrentLoggedInFacebookUserInfo"));
        assertEquals(UserRegistrationManager.getInstance(app).getUserId(), user.getLong("deviceRegistrationCode"));
        callPage(page, "onFacebookLoginClicked");
        assertTrue(nextStarted().getBooleanExtra(EditorActivity.DO_FACEBOOK_LOGIN_ON_CREATE, false));

        // The empty-state call moves the pager to index 3 and shows a hint about sharing works as
        // community templates.
        callPage(page, "onNoCommunityTemplatesSharedYetClicked");
        assertEquals(3, main.mViewPager.getCurrentItem());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Share your works as Community Templates"));

        // The Profile page uses the same selection bridge call as the Community tab.
        JSONObject template = serveCommunityTemplate("ct1");
        assertEquals(template.getLong("draftTemplateId"), select(page, template).getLongExtra(EditorActivity.DRAFT_TEMPLATE_ID_TO_USE, -1));
    }
}

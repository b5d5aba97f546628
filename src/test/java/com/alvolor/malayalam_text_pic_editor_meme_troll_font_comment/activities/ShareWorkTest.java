/*
 * Checks the four ways the My Works share button can send a work: as the original image, as a PDF,
 * as an editable template file, or as a community template uploaded to the API server after a
 * Facebook login. Each test exports one work, opens the sharing choices for it and picks one. It
 * then reads what was sent, either through the content URI of the share intent or from the
 * server's upload folder.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.*;
import android.view.*;
import android.widget.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.host.PdfDocumentOnBitmaps;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.*;
import com.facebook.*;
import java.io.*;
import java.nio.file.*;
import net.lingala.zip4j.core.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Sharing a My Works item from the tab's share button: as an image, a PDF, an editable or a community template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareWorkTest extends FeedsTestSupport {
    /**
     * Both are set on the first share call and reused by later calls in the same test.
     */
    ExportedEditorImage work;
    android.app.Dialog choices;

    /**
     * The first call exports the work, takes the viewer intent that the export starts, opens tab 2
     * and presses the share button of the first item to open the choices dialog. Every call then
     * clicks the given choice and runs the looper for 300 ms.
     */
    private void share(int choice) throws Exception {
        if (work == null) {
            work = exportWork();
            nextStarted();
            selectTab(2);
            clickInItem(field(main.myWorksFragment, "rvMyWorks"), 0, R.id.llShareButton);
            choices = FeedsTestSupport.<android.support.v4.app.DialogFragment>fragment(main, "fragment_choose_my_work_sharing_type").getDialog();
        }
        choices.findViewById(choice).performClick();
        idle(300);
    }

    /**
     * Copies what the share intent's stream URI points to into a temp file, so that its bytes can
     * be compared or unzipped.
     */
    private File sharedFile(Intent share) throws Exception {
        File copy = File.createTempFile("shared", ".bin");
        try (InputStream in = app.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    /**
     * A template's details are stored as Base64 JSON in the zip file's comment.
     */
    private static JSONObject aboutTemplate(File zip) throws Exception {
        return new JSONObject(AESHelper.base64Decode(new ZipFile(zip).getComment()));
    }

    /**
     * Clears the static login state and the canned profile so that a later test does not start
     * signed in.
     */
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setMeJsonForTest(null);
    }

    @Test
    public void shareAsImageOffersTheShareSheetAndSendsTheOriginalImage() throws Exception {
        share(R.id.llShareAsImageButton);
        clickListItem("Other Apps");
        Intent sent = sharedIntent();
        assertEquals("image/*", sent.getType());
        // The shared bytes must equal the work's original image file byte for byte.
        assertArrayEquals(Files.readAllBytes(work.getOriginalImageFile().toPath()), Files.readAllBytes(sharedFile(sent).toPath()));
    }

    @Test
    public void shareAsPdfMakesAPdfOfTheWorkWithTheMadeUsingPage() throws Exception {
        share(R.id.llShareAsPdfDocument);
        // The PDF is built before anything is started, so the test waits for the share intent.
        waitFor("the pdf", this::startedAny);
        Intent sent = sharedIntent();
        assertEquals("application/pdf", sent.getType());
        String pdf = new String(Files.readAllBytes(sharedFile(sent).toPath()), "ISO-8859-1");
        // "/Count 2" means two pages: the work and a page saying what it was made with.
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/Count 2") && pdf.endsWith("%%EOF\n"));
        Bitmap work = PdfDocumentOnBitmaps.pages.get(0), madeUsing = PdfDocumentOnBitmaps.pages.get(1);
        // The page must keep the work's aspect ratio, within a margin of twice the page width. For
        // a work 320 wide on a 640-wide page, that lets the page height be off by up to 4 pixels.
        assertEquals(this.work.getImageSize().width * work.getHeight(), this.work.getImageSize().height * work.getWidth(), work.getWidth() * 2);
        int middle = work.getPixel(work.getWidth() / 2, work.getHeight() / 2);
        // A strongly red centre pixel shows that the work's own pixels were drawn on the page.
        assertTrue(Color.red(middle) > 150 && Color.blue(middle) < 60);
        assertEquals(work.getWidth(), madeUsing.getWidth());
        assertTrue(madeUsing.getHeight() <= 300);
    }

    @Test
    public void shareAsEditableTemplateAsksForTitleAndAuthorThenSendsAnMtmtem() throws Exception {
        share(R.id.llShareAsEditableTemplate);
        View form = fragment(main, "fragment_verify_and_share_as_draft_temp").getView();
        form.findViewById(R.id.llConfirmExportAsTemplateButton).performClick();
        // Both missing fields are reported in one toast, and nothing is sent.
        assertEquals("Please enter design title\nPlease enter author name\n", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        ((EditText) form.findViewById(R.id.etTemplateDescription)).setText("Onam wishes");
        ((EditText) form.findViewById(R.id.etTemplateAuthorName)).setText("Anu");
        form.findViewById(R.id.llConfirmExportAsTemplateButton).performClick();
        idle(300);
        Intent sent = sharedIntent();
        assertEquals("application/vnd.mtmtem", sent.getType());
        JSONObject about = aboutTemplate(sharedFile(sent));
        assertEquals("Anu", about.getJSONObject("authorInfo").getString("authorName"));
        assertEquals("Onam wishes", about.getJSONObject("authorInfo").getString("description"));
        // The template carries the unique id of the work, which ties it to its source.
        assertEquals(work.getUniqueId(), about.getString("exportedEditorImageUniqueId"));
    }

    /**
     * Choosing the community template while signed out brings up a profile check. Accepting it
     * starts the editor in login mode, carrying the id of the work to share once the login is
     * done.
     */
    private Intent communityShareThroughTheLoginGate() throws Exception {
        share(R.id.llShareAsCommunityTemplate);
        assertTrue(dialogMessage().contains("verify your Profile"));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = nextStarted();
        assertTrue(login.getBooleanExtra(EditorActivity.DO_FACEBOOK_LOGIN_ON_CREATE, false));
        assertEquals(work.getId(), login.getLongExtra(EditorActivity.EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN, 0));
        return login;
    }

    @Test
    public void shareAsCommunityTemplateNeedsAFacebookLoginThenUploadsTheTemplate() throws Exception {
        Intent login = communityShareThroughTheLoginGate();
        // With no access token set, the login is refused.
        ActivityController<EditorActivity> refused = start(EditorActivity.class, login);
        idle(1000);
        assertEquals("Facebook Login Cancelled", ShadowToast.getTextOfLatestToast());
        refused.get().onBackPressed();
        refused.pause().stop().destroy();
        // After the cancelled login is reported back, no community form should open.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(fragment(main, "fragment_verify_and_share_as_com_temp"));

        AccessToken.setCurrentAccessToken(new AccessToken("token"));
        // The canned profile answer supplies the author name that the form is filled with.
        GraphRequest.setMeJsonForTest(new JSONObject().put("id", "4711").put("name", "Anu Raj").put("email", "anu@example.com"));
        login = communityShareThroughTheLoginGate();
        EditorActivity signIn = launch(EditorActivity.class, login);
        waitFor("the sign-in", signIn::isFinishing);
        // A successful sign-in returns to the main screen, which then opens the community form.
        returnResult(signIn, login);

        View form = fragment(main, "fragment_verify_and_share_as_com_temp").getView();
        assertEquals("Anu Raj", ((EditText) form.findViewById(R.id.etTemplateAuthorName)).getText().toString());
        ((EditText) form.findViewById(R.id.etTemplateDescription)).setText("Vishu greeting");
        ((EditText) form.findViewById(R.id.hashtagCompletionView)).setText("vishu");
        form.findViewById(R.id.llConfirmExportAsTemplateButton).performClick();
        waitFor("the upload", () -> ShadowToast.getTextOfLatestToast().startsWith("Design shared successfully"));
        // The upload ends up as exactly one zip in the server's community templates folder, and
        // its comment marks it as a community template.
        File[] uploaded = new File(api.server.getWorkFolder(), "www/uploads/community_templates").listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, uploaded.length);
        JSONObject about = aboutTemplate(uploaded[0]);
        assertEquals("Anu Raj", about.getJSONObject("authorInfo").getString("authorName"));
        assertTrue(about.getBoolean("isCommunityTemplate"));
    }
}

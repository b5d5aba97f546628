/*
 * Drives the add-text screen's font picker under Robolectric against the stub API server. Setup
 * builds a fresh app, registers it, and opens the editor with the first layout preset. It then
 * finds the add-text fragment and the shared Malayalam custom-font manager, which both tests check
 * against. The first test goes from the picker's Downloaded tab to the new-fonts screen, downloads
 * the served Malayalam font and picks it back from the Downloaded grid. The second puts a font
 * file in external storage and adds it through the Custom tab's folder list and confirm form.
 * Small helpers find fragments by class, tap grid cells and join pager titles.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import static com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.*;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The font picker of the add-text screen, new fonts from the server, custom fonts from the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FontsTest {
  /**
   * Relative to the working directory; its bytes are what the download must reproduce, and the
   * second test copies it to make the device font.
   */
  static final File SERVED_FONT = new File("stubs/server-data/www/uploads/fonts/StubBox-Regular.ttf");
  @Rule public ApiServerRule api = new ApiServerRule();
  EditorActivity editor;
  FragmentManager fm;
  AddOrEditTextFragment addText;
  CustomFontsManager malayalam;

  @Before
  public void setUp() throws Exception {
    Application app = freshApp();
    AddOrEditTextFragment.selectFontFamilyFragment = null; // static: a picker an earlier test's activity left open
    register(app);
    // values()[0] needs the enum to have at least one constant; setup() takes the activity through
    // create, start and resume before settle() lets queued work run.
    editor = Robolectric.buildActivity(EditorActivity.class, EditorLaunch.withPreset(app, EditorLayoutPreset.values()[0])).setup().get();
    settle();
    fm = editor.getSupportFragmentManager();
    // Null when the manager holds no such fragment, and then openPicker fails on
    // addText.getView().
    addText = find(fm, AddOrEditTextFragment.class);
    malayalam = CustomFontsManager.getSharedInstance(app, CustomFontLanguage.MALAYALAM);
  }

  /**
   * The cast holds because only fragments passing type.isInstance reach it; the first match in
   * getFragments() order wins, and none gives null.
   */
  @SuppressWarnings("unchecked")
  private static <T> T find(FragmentManager fm, Class<T> type) {
    return (T) fm.getFragments().stream().filter(type::isInstance).findFirst().orElse(null);
  }

  /**
   * Clicking the row only shows the dialog; shown() then returns the fragment under the picker's
   * tag.
   */
  private SelectFontFamilyFragment openPicker() throws Exception { // the add-text screen's font button
    addText.getView().findViewById(R.id.llChooseFontFamily).performClick();
    return shown(fm, "fragment_select_font_family_direct");
  }

  /** Taps "Get more fonts" in the Downloaded tab; returns the new-fonts screen once its catalogue is in. */
  private DialogFragment openGetMoreFonts(Fragment downloaded) throws Exception {
    downloaded.getView().findViewById(R.id.llGetMoreFonts).performClick();
    DialogFragment browse = shown(fm, "fragment_browse_new_fonts");
    // Both conditions are needed: the spinner going away alone does not mean the tabs' fragments
    // have been added yet.
    waitUntil(() -> browse.getView().findViewById(R.id.pbLoading).getVisibility() == View.GONE
        && find(browse.getChildFragmentManager(), BrowseNewEnglishFontsFragment.class) != null);
    return browse;
  }

  private static void tap(GridView grid, int position) {
    // A fresh row is built from the adapter, as convertView is null, and the position doubles as
    // the item id.
    grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
  }

  /**
   * Joins every page title with "|" and no leading separator, so four tabs give
   * "Recent|In-built|Downloaded|Custom".
   */
  private static String titles(DialogFragment dialog) {
    ViewPager pager = dialog.getView().findViewById(R.id.viewPager);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
      out.append(i == 0 ? "" : "|").append(pager.getAdapter().getPageTitle(i));
    }
    return out.toString();
  }

  @Test
  public void newFontFromTheServerIsDownloadedRegisteredAndOfferedInThePicker() throws Exception {
    SelectFontFamilyFragment picker = openPicker();
    assertEquals("Recent|In-built|Downloaded|Custom", titles(picker));
    Fragment downloaded = find(picker.getChildFragmentManager(), SelectDownloadedFontFragment.class);
    GridView downloadedGrid = downloaded.getView().findViewById(R.id.gvDownloadedFonts);
    // first visit: the catalogue comes from the server, before the screen's tabs are made (a device draws
    // first), so the lists are checked on the next visit, from the session's copy
    DialogFragment browse = openGetMoreFonts(downloaded);
    browse.getView().findViewById(R.id.imgBackButton).performClick();
    browse = openGetMoreFonts(downloaded);
    assertEquals("Malayalam|English", titles(browse));
    GridView language = find(browse.getChildFragmentManager(), BrowseNewLanguageFontsFragment.class).getView().findViewById(R.id.gvNewFonts);
    GridView english = find(browse.getChildFragmentManager(), BrowseNewEnglishFontsFragment.class).getView().findViewById(R.id.gvNewFonts);
    // The stub catalogue offers one font in each language, so each grid must end with exactly one
    // cell.
    waitUntil(() -> language.getAdapter().getCount() == 1 && english.getAdapter().getCount() == 1);

    tap(language, 0);
    // The download runs off the main thread; the id only resolves once the manager has registered
    // the font.
    waitUntil(() -> malayalam.getCustomFontFromId("stub_box_ml") != null);
    CustomFont font = malayalam.getCustomFontFromId("stub_box_ml");
    // Byte-for-byte equality shows the stored file is the served file, not a partial or re-encoded
    // copy.
    assertArrayEquals(Files.readAllBytes(SERVED_FONT.toPath()), Files.readAllBytes(font.getDownloadFontFile().toPath()));
    browse.getView().findViewById(R.id.imgBackButton).performClick(); // back: the picker's Downloaded tab reloads
    gone(fm, "fragment_browse_new_fonts");
    // After the reload the Downloaded grid holds just the font fetched above.
    assertEquals(1, downloadedGrid.getAdapter().getCount());
    tap(downloadedGrid, 0);
    gone(fm, "fragment_select_font_family_direct");
    // assertSame: the add-text screen keeps the manager's own instance, not an equal copy.
    assertSame(font, addText.selectedCustomFontToUse);
    assertEquals("stub_box_ml", malayalam.getRecentlyUsedCustomFonts().get(0).getId()); // the Recent tab
  }

  @Test
  public void fontFileFromADeviceFolderIsCopiedIntoLocalFonts() throws Exception {
    File deviceFont = new File(Environment.getExternalStorageDirectory(), "Download/Fonts/Kadha.ttf");
    // mkdirs makes Download/Fonts under external storage so Files.copy has a parent; copy throws
    // if the target already exists.
    deviceFont.getParentFile().mkdirs();
    Files.copy(SERVED_FONT.toPath(), deviceFont.toPath());
    SelectFontFamilyFragment picker = openPicker();
    FragmentManager tabs = picker.getChildFragmentManager();
    SelectLocalFontFragment custom = find(tabs, SelectLocalFontFragment.class);
    custom.getView().findViewById(R.id.llShowAddFontFromPhonePopup).performClick();
    ListLocalCustomFontFoldersFragment folders = shown(tabs, "fragment_list_local_font_folders");
    RecyclerView rows = folders.getView().findViewById(R.id.rvItemTypeFolders);
    waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1); // the one folder with a font

    folders.onItemSelected(deviceFont, null); // the font tapped in that folder's grid
    View confirm = folders.getView().findViewById(R.id.llConfirmImageContainer);
    ((EditText) confirm.findViewById(R.id.etSelectedFontName)).setText("Kadha Bold");
    ((Spinner) confirm.findViewById(R.id.spLanguage)).setSelection(1 + CustomFontLanguage.getValuesAsList().indexOf(CustomFontLanguage.MALAYALAM));
    waitUntil(() -> true);
    // The typed name and the Malayalam choice made above are what the confirm button reads.
    confirm.findViewById(R.id.llConfirmImageButton).performClick();

    // The copy is named after the typed text plus ".ttf", in the Malayalam legacy local directory.
    File copied = new File(CustomFontLanguage.MALAYALAM.getLocalFontsLegacyDirectory(), "Kadha Bold.ttf");
    assertArrayEquals(Files.readAllBytes(deviceFont.toPath()), Files.readAllBytes(copied.toPath()));
    gone(tabs, "fragment_list_local_font_folders");
    // The Custom tab's grid now lists exactly the one copied font.
    assertEquals(1, ((GridView) custom.getView().findViewById(R.id.gvLocalFonts)).getAdapter().getCount());
  }
}

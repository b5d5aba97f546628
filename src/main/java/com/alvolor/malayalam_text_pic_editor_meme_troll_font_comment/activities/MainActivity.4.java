package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.ThemeSwitcher;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.StickerPacksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.AboutUsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ChooseMyWorkSharingTypeFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsCommunityTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.VerifyAndExportAsDraftTemplateFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerContentProvider;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerPack;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Home screen that hosts the works tabs and receives their listener callbacks. Each child screen
 * is started for a result with its own request code: 2001 editor, 2002 trending work, 2003
 * exported image, 2006 favorite work, 2007 page post, 2157 the WhatsApp sticker request.
 */
public class MainActivity extends FbbAppCompatActivity implements MyWorksFragment.MyWorksFragmentListener, FacebookPagePostsFragment.FacebookPagePostsFragmentListener, TrendingWorksFragment.TrendingWorksFragmentListener, FavoriteWorksFragment.FavoriteWorksFragmentListener, MyProfileFragment.MyProfileFragmentListener {
    ViewPager mViewPager;
    View myFabMain;
    /**
     * The preference key carries a suffix, so a different suffix makes the tutorial show again
     * even for users who already dismissed it under an earlier key.
     */
    String IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY_4";
    private ShowcaseView showcaseViewForUseAddButtonTutorial;

    /**
     * Returns true only when a new showcase was built here. It returns false when the preference
     * says it was already seen, or when one is still on screen, so repeated calls never stack
     * overlays.
     */
    private boolean showUseAddButtonTutorialIfRequired() {
        boolean tutorialAlreadyShown = FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY, false);
        if (tutorialAlreadyShown) {
            return false;
        }
        if (showcaseViewForUseAddButtonTutorial != null) {
            return false;
        }
        // The target is looked up by view id in this activity, so the button must already be laid
        // out when this runs.
        ViewTarget target = new ViewTarget(R.id.myFabMain, MainActivity.this);
        showcaseViewForUseAddButtonTutorial = new ShowcaseView.Builder(MainActivity.this)
                .setTarget(target)
                .blockAllTouches()
                .setContentTitle(getResources().getString(R.string.useAddButtonTutorialTitle))
                .setContentText(getResources().getString(R.string.useAddButtonTutorialDescription))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        MainActivity.this.log("onShowcaseViewHide");
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // The "shown" flag is written only after the overlay has fully hidden. If
                        // the activity dies while it is visible, the tutorial shows again on the
                        // next launch.
                        FbbUtils.saveToSharedPreferences(MainActivity.this.getApplicationContext(), IS_USE_ADD_BUTTON_TUTORIAL_SHOWN_ALREADY, true);
                        MainActivity.this.log("onShowcaseViewDidHide");
                        // Clearing the field lets the guard above build a new showcase later.
                        showcaseViewForUseAddButtonTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        MainActivity.this.log("onShowcaseViewShow");
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();
        // The dismiss button is 120 x 40 dp, centred vertically, pinned to the right with a 40 dp
        // margin on every side. It is placed this way so it does not sit over the highlighted add
        // button.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(MainActivity.this, 40));
        lps.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        int sizePix = FbbUtils.convertDpToPixels(MainActivity.this, 40);
        lps.setMargins(sizePix, sizePix, sizePix, sizePix);
        showcaseViewForUseAddButtonTutorial.setButtonPosition(lps);
        return true;
    }

    /**
     * Returns true when an overlay was open and has been closed, so a caller can treat a back
     * press as handled.
     */
    private boolean hideShowcaseViewForUseAddButtonTutorial() {
        if (showcaseViewForUseAddButtonTutorial != null) {
            showcaseViewForUseAddButtonTutorial.hide();
            showcaseViewForUseAddButtonTutorial = null;
            return true;
        }
        return false;
    }

    private void showAboutUsDialog() {
        AboutUsFragment.newInstance().show(getSupportFragmentManager(), "fragment_about_us");
    }

    /**
     * Offered once per install. The flag is saved before the dialog is shown, so even if showing
     * fails or the user ignores it, the dialog is never offered again.
     */
    private void showEnableDarkThemeDialogIfNecessary() {
        boolean isEnableDarkThemeDialogShown = FbbUtils.getBooleanFromSharedPreferences(getApplicationContext(), "isEnableDarkThemeDialogShown", false);
        if (isEnableDarkThemeDialogShown == true) {
            return;
        }
        FbbUtils.saveToSharedPreferences(getApplicationContext(), "isEnableDarkThemeDialogShown", true);
        AlertDialog.Builder dialogBuilder = FbbUtils.createSimpleAlertDialog(
                MainActivity.this,
                "Enable Dark Theme",
                "Would you like to try the new dark theme for the app?",
                false,
                "Enable",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Theme index 1 is passed to ThemeSwitcher. The meaning of the index is
                        // decided there.
                        ThemeSwitcher.changeToTheme(MainActivity.this, 1);
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );
        // Showing the dialog can throw if the activity window is no longer valid. The error is
        // only logged, because the dialog is optional.
        try {
            dialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoginToFacebookClicked() {
        doFacebookLogin();
    }

    @Override
    public void onStartNewEditorFromCommunityTemplateSelectedViaMyProfile(final CommunityTemplate communityTemplate) {
        // The editor opens from the callback once the ad flow ends. The touch blocker is removed
        // afterwards so the home screen becomes usable again.
        showAdmobInterstitialAd(new Runnable() {
            @Override
            public void run() {
                openEditorActivityForCommunityTemplate(communityTemplate);
                hideViewForBlockingAllTouches(true);
            }
        });
    }

    @Override
    public void onNoCommunityTemplatesSharedYetClicked() {
        // Posted to the pager so the page change happens after the current touch or layout pass.
        // It moves one tab to the left of the current one. On the first tab, the index becomes -1,
        // which the pager clamps.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                int currentItem = mViewPager.getCurrentItem();
                currentItem--;
                mViewPager.setCurrentItem(currentItem);
                FbbUtils.showLongToast(getApplicationContext(), "Share your works as Community Templates to help other users. Sharing is caring");
            }
        });
    }

    FavoriteWork selectedFavoriteWork = null;

    @Override
    public void onFavoriteWorkSelected(FavoriteWork favoriteWork) {
        // The last selected item is kept on the activity, presumably to match the result of the
        // viewer that was started.
        selectedFavoriteWork = favoriteWork;
        showViewFavoriteWorkActivity(favoriteWork.getUniqueId());
    }

    private void showViewFavoriteWorkActivity(String favoriteWorkUniqueId) {
        // Touches are blocked until the viewer activity comes back, so a double tap cannot start
        // it twice.
        showViewForBlockingAllTouches();
        startActivityForResult(ViewFavoriteWorksInViewPagerActivity.getIntentToStart(
                MainActivity.this,
                favoriteWorkUniqueId),
                2006);
    }

    ExportedEditorImage selectedExportedEditorImage = null;

    @Override
    public void onMyWorkSelected(final ExportedEditorImage exportedEditorImage, final ExportedEditorImageCategory exportedEditorImageCategory) {
        selectedExportedEditorImage = exportedEditorImage;
        // The ad is shown only when one is already loaded. Otherwise the viewer opens right away,
        // so the user never waits for an ad to load.
        boolean isInterstitialAdLoaded = isInterstitialAdLoaded();
        if (isInterstitialAdLoaded == true) {
            showAdmobInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    showViewExportedImageActivity(exportedEditorImage.getUniqueId(), exportedEditorImageCategory);
                }
            });
        } else {
            showViewExportedImageActivity(exportedEditorImage.getUniqueId(), exportedEditorImageCategory);
        }
    }

    @Override
    public void onMyWorkShareClicked(final ExportedEditorImage exportedEditorImage) {
        // Unlike opening a work, sharing always goes through the ad call, and the sharing choices
        // appear only from its callback.
        showAdmobInterstitialAd(new Runnable() {
            @Override
            public void run() {
                showChooseMyWorkSharingTypeFragment(exportedEditorImage);
            }
        });
    }

    private void showVerifyAndExportAsCommunityTemplateFragment(ExportedEditorImage exportedEditorImage) {
        // Community templates need a Facebook account. Without one, the login flow starts with
        // this image's id, and the export dialog is not shown in this pass.
        boolean isConnectedWithFacebook = UserRegistrationManager.getInstance(getApplicationContext()).isConnectedWithFacebook();
        if (isConnectedWithFacebook == false) {
            doFacebookLogin(exportedEditorImage.getId());
            return;
        }
        VerifyAndExportAsCommunityTemplateFragment.newInstance(
                exportedEditorImage, new VerifyAndExportAsCommunityTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
                    @Override
                    public void onExportCommunityTemplateSuccessful() {
                        log("onExportCommunityTemplateSuccessful");
                    }

                    @Override
                    public void onExportCommunityTemplateFragmentCancelled() {
                        log("onExportDraftTemplateFragmentCancelled");
                    }
                }).show(getSupportFragmentManager(), "fragment_verify_and_share_as_com_temp");
    }

    private void showVerifyAndExportAsDraftTemplateFragment(ExportedEditorImage exportedEditorImage) {
        VerifyAndExportAsDraftTemplateFragment.newInstance(exportedEditorImage, new VerifyAndExportAsDraftTemplateFragment.VerifyAndImportDraftTemplateFragmentListener() {
            @Override
            public void onExportDraftTemplateSuccessful(ExportedEditorImage exportedEditorImage, File templateFileToShare) {
                showShareMenuForExportedEditorImageAsEditableTemplate(exportedEditorImage, templateFileToShare);
            }

            @Override
            public void onExportDraftTemplateFragmentCancelled() {
                log("onExportDraftTemplateFragmentCancelled");
            }
        }).show(getSupportFragmentManager(), "fragment_verify_and_share_as_draft_temp");
    }

    private void showChooseMyWorkSharingTypeFragment(final ExportedEditorImage exportedEditorImage) {
        ChooseMyWorkSharingTypeFragment.newInstance(new ChooseMyWorkSharingTypeFragment.ChooseMyWorkSharingTypeFragmentListener() {
            @Override
            public void onShareAsImageSelected() {
                log("onShareAsImageSelected");
                showShareMenuForExportedEditorImageAsNormalImage(exportedEditorImage);
            }

            @Override
            public void onShareAsEditableTemplateSelected() {
                log("onShareAsEditableTemplateSelected");
                showVerifyAndExportAsDraftTemplateFragment(exportedEditorImage);
            }

            @Override
            public void onShareAsCommunityTemplateSelected() {
                log("onShareAsCommunityTemplateSelected");
                showVerifyAndExportAsCommunityTemplateFragment(exportedEditorImage);
            }

            @Override
            public void onShareAsPdfDocumentSelected(File pdfImageFileToShare) {
                log("onShareAsPdfDocumentSelected");
                FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(), pdfImageFileToShare.getAbsolutePath(), "application/pdf", "Share As PDF", true, false);
            }


            @Override
            public void onChooseMyWorkSharingTypeFragmentCancelled() {
                log("onChooseMyWorkSharingTypeFragmentCancelled");
            }

            @Override
            public ExportedEditorImage getExportedEditorImage() {
                return exportedEditorImage;
            }
        }).show(getSupportFragmentManager(), "fragment_choose_my_work_sharing_type");
    }

    private void showShareMenuForExportedEditorImageAsEditableTemplate(final ExportedEditorImage exportedEditorImage, final File templateFileToShare) {
        // The template file is shared under a custom MIME type that this app is expected to handle
        // on the receiving side.
        FbbUtils.showNativeShareMenuForSharingFile(getApplicationContext(), templateFileToShare.getAbsolutePath(), "application/vnd.mtmtem", "Share Editable Template", true, false);
    }

    private void showShareMenuForExportedEditorImageAsNormalImage(final ExportedEditorImage exportedEditorImage) {
        BottomSheet.Builder builder;
        // The sheet starts from an empty menu and is filled by SimpleShareMenuFactory after build.
        // Item ids are later mapped back to entries by the same factory.
        builder = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A null image ends the click as handled, with no share.
                if (exportedEditorImage == null) {
                    return true;
                }
                log("onMenuItemClick : " + menuItem.getItemId() + "," + "," + menuItem.getTitle() + " --- " + exportedEditorImage);

                SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                if (shareMenuEntry != null) {
                    // Entries marked as handled within the app go through the in-app handler. All
                    // others use the plain image share. Both share the original image file
                    // together with its message.
                    if (shareMenuEntry.isHandledWithinWhatsTools == false) {
                        shareMenuEntry.shareImage(getApplicationContext(),
                                exportedEditorImage.getOriginalImageFile().getAbsolutePath(),
                                exportedEditorImage.getSharingMessage(),
                                true);
                    } else {
                        shareMenuEntry.handleShareClickForImage(getApplicationContext(),
                                exportedEditorImage.getOriginalImageFile().getAbsolutePath(),
                                exportedEditorImage.getSharingMessage(),
                                true
                        );
                    }
                }
                return true;
            }
        }).title("Share Image");
        BottomSheet bottomSheet = builder.build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }

    @Override
    public void onNoWorksYetClicked() {
        showStartNewEditorDialog();
    }

    StickerPacksManager stickerPacksManager;

    @Override
    public void onAddToWhatsAppClicked() {
        // Kept in a field because onPostExecute reads the sticker list from it after the
        // background work.
        stickerPacksManager = StickerPacksManager.getInstance(getApplicationContext());
        showIncrementableProgressDialog("Working..", "Making sticker pack of My Works. Please wait...");
        // Builds the sticker pack files in the background, then asks WhatsApp to add the pack
        AsyncTaskV2<Void, Object, Object> asyncTask = new AsyncTaskV2<Void, Object, Object>() {
            @Override
            protected Executor getPreferredExecutor() {
                // The parallel executor is used so this long task does not wait behind other tasks
                // queued on a serial executor.
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // values[0] is the status text and values[1] the percent. Every publishProgress
                // call below must keep this (String, Integer) order, or the cast fails.
                updateProgressDialogContent("My Works to Stickers", String.valueOf(values[0]), (Integer) values[1]);
            }

            @Override
            protected Object doInBackground(Void[] voids) {
                try {
                    // The pack files are built from My Works: a zip is extracted, then images are
                    // converted. Progress jumps to 25% after extraction and to 60% during
                    // conversion, and reaches no higher value before the dialog is dismissed.
                    StickerContentProvider.createContentsJsonFileIfNotExists(
                            getApplicationContext(),
                            true,
                            new StickerContentProvider.CreateContentsJsonFileIfNotExistsProgressListener() {
                                @Override
                                public void onZipExtracted() {
                                    publishProgress("Basic Files Created", 25);
                                }

                                @Override
                                public void onWepConversionProgress(int soFar, int outOf) {
                                    publishProgress("Converting " + soFar + " / " + outOf, 60);
                                }
                            }
                    );
                    return null;
                } catch (Exception ex) {
                    // The exception is returned instead of thrown. onPostExecute does not check
                    // it, so a failure here only shows up when the pack lookup below fails.
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // Once the activity is finishing, nothing is touched: no dialog dismiss, no
                // WhatsApp intent.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                try {
                    //Try and get sticker pack
                    StickerContentProvider.getSharedInstance().reloadStickerPacksFromDisk();
                    List<StickerPack> stickerPacks = stickerPacksManager.getStickerPackList();
                    // Only the first pack is offered. An empty list throws here and falls into the
                    // failure dialog.
                    StickerPack stickerPack = stickerPacks.get(0);
                    Intent intent = new Intent();
                    intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                    intent.putExtra("sticker_pack_id", stickerPack.getIdentifier());
                    // The authority must match the sticker content provider's declared authority.
                    // Otherwise WhatsApp cannot read the pack.
                    intent.putExtra("sticker_pack_authority", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.stickercontentprovider");
                    intent.putExtra("sticker_pack_name", stickerPack.getName());
                    startActivityForResult(intent, 2157);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including WhatsApp not being installed, which makes
                    // startActivityForResult throw, ends in this dialog. The exception message is
                    // added to a hint about having at least 3 images.
                    AlertDialog.Builder dialog = FbbUtils.createSimpleAlertDialog(
                            MainActivity.this,
                            "Add To WhatsApp Failed",
                            "Please make sure you have at least 3 images in my works. \n\n" + e.getMessage(),
                            true,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            },
                            null,
                            null
                    );
                    dialog.show();
                }
            }

            @Override
            public void cancelAsyncTask(boolean interruptThreadIfRunning) {

            }
        };
        asyncTask.executeOnPreferredExecutor();
    }

    private void showViewExportedImageActivity(long exportedEditorImageId) {
        showViewForBlockingAllTouches();
        startActivityForResult(ViewExportedImageActivity.getIntentToStart(MainActivity.this, exportedEditorImageId), 2003);
    }

    private void showViewExportedImageActivity(String exportedEditorImageUniqueId, ExportedEditorImageCategory exportedEditorImageCategory) {
        showViewForBlockingAllTouches();
        startActivityForResult(ViewExportedImagesInViewPagerActivity.getIntentToStart(MainActivity.this, exportedEditorImageUniqueId, exportedEditorImageCategory), 2003);
    }

    private void openEditorActivity(Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, editorSizeType, editorLayoutType), 2001);
    }

    private void openEditorActivity(EditorLayoutPreset editorLayoutPreset) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, editorLayoutPreset), 2001);
    }

    /**
     * Only the id is used to look up the image. The file built above and the preset name are not
     * used.
     */
    private void openEditorActivityForExportedEditorImage(String editorLayoutPresetName, long exportedEditorImageId) {
        File file = new File(
                FbbFileSystem.getExportedImagesDirectory(),
                "" + exportedEditorImageId);
        ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(exportedEditorImageId);
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, exportedEditorImage), 2001);
    }

    private void openEditorActivityForImage(String imagePath) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, imagePath), 2001);
    }

    private void openEditorActivityForDraftTemplate(File draftTemplateEditableImageFile) {
        // The draft file's name must be the numeric draft id. Any other name makes parseLong throw
        // NumberFormatException.
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this,
                Long.parseLong(draftTemplateEditableImageFile.getName())),
                2001);
    }

    private void openEditorActivityForCommunityTemplate(CommunityTemplate communityTemplate) {
        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, communityTemplate.getDraftTemplateId()), 2001);
    }

    TrendingWorksFragment trendingWorksFragment = null;

    FavoriteWorksFragment favoriteWorksFragment = null;

    TrendingWork selectedTrendingWork = null;

    FacebookPagePost selectedFacebookPagePost = null;

    private void showViewTrendingWorkActivity(TrendingWork trendingWork) {
        showViewForBlockingAllTouches();
        // An item linked to an ERP update shows that update dialog instead of the viewer. The
        // touch blocker is still switched on before this branch.
        if (trendingWork.getLinkedErpUpdate() == null) {
            startActivityForResult(ViewTrendingWorksInViewPagerActivity.getIntentToStart(MainActivity.this,
                    trendingWork.getUniqueId()),
                    2002);
        } else {
            showErpUpdateDialog(trendingWork.getLinkedErpUpdate());
        }

    }

    private void showViewFacebookPagePostActivity(final FacebookPagePost facebookPagePost) {
        showViewForBlockingAllTouches();
        if (facebookPagePost.getLinkedErpUpdate() == null) {
            // Same rule as for My Works: the ad is shown only if already loaded, otherwise the
            // viewer starts at once.
            final boolean isInterstitialAdReady = isInterstitialAdLoaded();
            if (isInterstitialAdReady == true) {
                showAdmobInterstitialAd(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(MainActivity.this,
                                facebookPagePost.getUniqueId()),
                                2007);
                    }
                });
            } else {
                startActivityForResult(ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(MainActivity.this,
                        facebookPagePost.getUniqueId()),
                        2007);
            }

        } else {
            showErpUpdateDialog(facebookPagePost.getLinkedErpUpdate());
        }

    }

    @Override
    public void onTrendingWorkSelected(TrendingWork trendingWork) {
        log("onTrendingWorkSelected : " + trendingWork);
        selectedTrendingWork = trendingWork;
        showViewTrendingWorkActivity(trendingWork);
    }

    @Override
    public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost) {
        log("onFacebookPagePostSelected : " + facebookPagePost);
        selectedFacebookPagePost = facebookPagePost;
        showViewFacebookPagePostActivity(facebookPagePost);
    }

    @Override
    public void onFavoriteWorkAdded(FavoriteWork favoriteWork) {
        log("onFavoriteWorkAdded : " + favoriteWork);
        // Both callbacks do nothing until the favorites tab fragment has been attached to this
        // field.
        if (favoriteWorksFragment == null) {
            return;
        }
        favoriteWorksFragment.startLoadingFavoriteWorks();
    }

    @Override
    public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean updateFavoriteStateInTrendingWorks) {
        log("onFavoriteWorkRemoved : " + favoriteWork);
        if (favoriteWorksFragment == null) {
            return;
        }
        // The trending list is updated here only when the caller says it has not already done it
        // itself. This uses trendingWorksFragment without a null check, so that fragment must be
        // set whenever the favorites one is.
        if (updateFavoriteStateInTrendingWorks == false) {
            trendingWorksFragment.updateTrendingWorkFavoriteInfoInRecyclerView(favoriteWork);
        }
        favoriteWorksFragment.removeFavoriteWorkFromRecyclerView(favoriteWork);
    }
}

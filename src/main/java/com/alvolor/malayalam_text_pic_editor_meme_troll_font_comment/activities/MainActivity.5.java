package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.StickerPacksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FacebookPagePostsFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.FavoriteWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyProfileFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.TrendingWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

import java.io.File;

public class MainActivity extends FbbAppCompatActivity
        implements
        MyWorksFragment.MyWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener,
        FavoriteWorksFragment.FavoriteWorksFragmentListener,
        MyProfileFragment.MyProfileFragmentListener
{
    IabHelper iabHelper;
    StickerPacksManager stickerPacksManager;
    boolean isFacebookLoginInProgress = false;

    FacebookPagePostsFragment facebookPagePostsFragment = null;
    TrendingWorksFragment trendingWorksFragment = null;
    MyWorksFragment myWorksFragment = null;
    FavoriteWorksFragment favoriteWorksFragment = null;
    FavoriteWork selectedFavoriteWork = null;
    ExportedEditorImage selectedExportedEditorImage = null;

    TrendingWork selectedTrendingWork = null;
    FacebookPagePost selectedFacebookPagePost = null;

    private void openEditorActivityForText(String text, boolean isFallbackBackgroundNeeded) {
        startActivityForResult(EditorActivity.getIntentToStart(this, Editor.EditorSizeType.PORTRAIT, Editor.EditorLayoutType.P, text, isFallbackBackgroundNeeded), 2001);
    }

    private void openEditorActivityForTemplate(Template template) {
        startActivityForResult(EditorActivity.getIntentToStart(this, template), 2001);
    }

    ProgressDialog downloadFileProgressDialog = null;
    /**
     * Opens the editor for a template only after every resource category it refers to is
     * downloaded and loaded. Each category is downloaded at most once, one after another, behind a
     * dialog the user cannot cancel. Every branch that finishes ends with request code 2001.
     */
    private void openEditorActivityForInstantTemplate(final Template template) {
        ClipArtCategory clipArtCategory = template.getTemplateCategory().getClipArtCategory();
        final BackgroundFrameCategory backgroundFrameCategory = template.getTemplateCategory().getBackgroundFrameCategory();
        if (clipArtCategory != null) {
            if (!clipArtCategory.isDownloaded()) {
                // The working folder is created before the download so that the archive has
                // somewhere to be extracted.
                clipArtCategory.getWorkingFolder().mkdirs();

                int progress = 1;
                int progressTotal = 100;

                downloadFileProgressDialog = new ProgressDialog(this);
                downloadFileProgressDialog.setTitle("Downloading...");
                downloadFileProgressDialog.setMessage("Downloading " + clipArtCategory.getDisplayName());
                downloadFileProgressDialog.setIndeterminate(false);
                // The dialog cannot be cancelled. Only the success or error callbacks close it.
                downloadFileProgressDialog.setCancelable(false);
                downloadFileProgressDialog.setProgress(progress);
                downloadFileProgressDialog.setMax(progressTotal);
                downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                downloadFileProgressDialog.show();

                // Clip arts download first. If the background frames are also missing, this first
                // archive fills only the lower half of the dialog (0 to 50) and the frames fill
                // the upper half, so one dialog covers both downloads.
                clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {
                        log("onDownloadAndExtractArchiveProgress : " + progress);
                        // Download callbacks can arrive after the user has left the screen. Once
                        // the activity is finishing, the dialog is not touched and the editor is
                        // not started.
                        if (isFinishing()) {
                            return;
                        }

                        // If there is no second archive, this download's progress maps straight
                        // onto the 0 to 100 bar. Otherwise it is halved, so 60 shows as 30.
                        if (backgroundFrameCategory == null || backgroundFrameCategory.isDownloaded()) {
                            downloadFileProgressDialog.setProgress(progress);
                        } else {
                            downloadFileProgressDialog.setProgress(progress/2);
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        log("onDownloadAndExtractArchiveSuccess : ");
                        if (isFinishing()) {
                            return;
                        }

                        // Loading the extracted clip arts from disk has to come before the editor
                        // starts, so the template can find them.
                        clipArtCategory.loadClipArtsFromDisk();

                        if (backgroundFrameCategory == null || backgroundFrameCategory.isDownloaded()) {
                            // now open editor
                            downloadFileProgressDialog.dismiss();
                            startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), 2001);
                        } else {
                            // The frame download is chained from inside the clip art success
                            // callback. The two archives never download at the same time, and the
                            // editor opens only after both are on disk.
                            backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                                @Override
                                public void onDownloadAndExtractArchiveProgress(int progress) {
                                    log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    // This maps the second archive onto the upper half of the bar,
                                    // so 40 shows as 40/2 + 50 = 70 and 100 shows as 100.
                                    downloadFileProgressDialog.setProgress(progress/2 + 50);
                                }

                                @Override
                                public void onDownloadAndExtractArchiveSuccess() {
                                    log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    // The frames are loaded from disk before the dialog closes and
                                    // the editor opens, so the template can use them.
                                    backgroundFrameCategory.loadBackgroundFramesFromDisk();

                                    downloadFileProgressDialog.dismiss();

                                    startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), 2001);
                                }

                                @Override
                                public void onDownloadAndExtractArchiveError(String errorMessage) {
                                    log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                                    if (MainActivity.this.isFinishing()) {
                                        return;
                                    }

                                    // On failure the dialog is only closed and the editor is not
                                    // opened. The user retries by choosing the template again.
                                    FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                                    downloadFileProgressDialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        log("onDownloadAndExtractArchiveError : " + errorMessage);
                        if (isFinishing()) {
                            return;
                        }

                        // A clip art failure stops the chain here, so the frame archive is never
                        // requested.
                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                        downloadFileProgressDialog.dismiss();
                    }
                });
            } else {
                // Clip arts are already present. Only the frame archive may still be needed, and
                // it owns the full 0 to 100 range.
                if (backgroundFrameCategory != null && !backgroundFrameCategory.isDownloaded()) {
                    int progress = 1;
                    int progressTotal = 100;

                    downloadFileProgressDialog = new ProgressDialog(this);
                    downloadFileProgressDialog.setTitle("Downloading...");
                    downloadFileProgressDialog.setMessage("Downloading " + backgroundFrameCategory.getDisplayName());
                    downloadFileProgressDialog.setIndeterminate(false);
                    downloadFileProgressDialog.setCancelable(false);
                    downloadFileProgressDialog.setProgress(progress);
                    downloadFileProgressDialog.setMax(progressTotal);
                    downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                    downloadFileProgressDialog.show();

                    backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                        @Override
                        public void onDownloadAndExtractArchiveProgress(int progress) {
                            log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            downloadFileProgressDialog.setProgress(progress);
                        }

                        @Override
                        public void onDownloadAndExtractArchiveSuccess() {
                            log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            backgroundFrameCategory.loadBackgroundFramesFromDisk();

                            downloadFileProgressDialog.dismiss();

                            startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), 2001);

                        }

                        @Override
                        public void onDownloadAndExtractArchiveError(String errorMessage) {
                            log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                            if (MainActivity.this.isFinishing()) {
                                return;
                            }

                            FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                            downloadFileProgressDialog.dismiss();
                        }
                    });
                } else {
                    startActivityForResult(EditorActivity.getIntentToStart(this, template), 2001);
                }
            }
        } else {
            // This template has no clip art category. Only the frame archive may need downloading
            // before the editor opens.
            if (backgroundFrameCategory != null && !backgroundFrameCategory.isDownloaded()) {
                int progress = 1;
                int progressTotal = 100;

                downloadFileProgressDialog = new ProgressDialog(this);
                downloadFileProgressDialog.setTitle("Downloading...");
                downloadFileProgressDialog.setMessage("Downloading " + backgroundFrameCategory.getDisplayName());
                downloadFileProgressDialog.setIndeterminate(false);
                downloadFileProgressDialog.setCancelable(false);
                downloadFileProgressDialog.setProgress(progress);
                downloadFileProgressDialog.setMax(progressTotal);
                downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
                downloadFileProgressDialog.show();

                backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int progress) {
                        log("onDownloadAndExtractArchiveProgress backgroundFrameCategory : " + progress);
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        downloadFileProgressDialog.setProgress(progress);
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        log("onDownloadAndExtractArchiveSuccess backgroundFrameCategory : ");
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        backgroundFrameCategory.loadBackgroundFramesFromDisk();

                        downloadFileProgressDialog.dismiss();

                        startActivityForResult(EditorActivity.getIntentToStart(MainActivity.this, template), 2001);

                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        log("onDownloadAndExtractArchiveError backgroundFrameCategory : " + errorMessage);
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download resources. Pls check your network connection and retry");
                        downloadFileProgressDialog.dismiss();
                    }
                });
            } else {
                startActivityForResult(EditorActivity.getIntentToStart(this, template), 2001);
            }
        }
    }

    private void openAddOrEditTextActivity() {
        startActivity(AddTextActivity.getIntentToStart(this));
    }

    private void openChooseTemplateActivity(long selectedCategoryId, boolean isNewEditorDirectlyNeeded) {
        startActivityForResult(SelectTemplateActivity.getIntentToStart(this, selectedCategoryId, isNewEditorDirectlyNeeded), 2004);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult : " + requestCode + " - " + resultCode);

        // Camera result. The thumbnail bitmap in the "data" extra is written to a uniquely named
        // JPEG in the cache directory, then opened in the editor.
        if (requestCode == 777) {
            hideViewForBlockingAllTouches();

            if (resultCode == RESULT_CANCELED) {
                // image capture cancelled. nothing to do
                return;
            }

            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                // The timestamp in the name stops two captures from overwriting each other's file.
                File imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(this.getApplicationContext()), "TempCapture_" + FbbUtils.getCurrentTimestamp() + ".jpg");
                log("imageFile : " + imageFile);
                try {
                    FbbUtils.saveBitmapToFile(imageFile, bitmap, Bitmap.CompressFormat.JPEG, 100);
                    openEditorActivityForImage(imageFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == 50505) {
            // Billing results go to the helper first. The superclass sees them only if the helper
            // did not handle them.
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            hideViewForBlockingAllTouches();
            return;
        }

        // Result from the sticker pack add flow. A cancel that carries a "validation_error" extra
        // is shown to the user. A cancel without data is ignored, and any other result marks the
        // default pack as added.
        if (requestCode == 2157) {
            log("ADD_PACK : " + resultCode + " || " + data);
            if (resultCode == RESULT_CANCELED && data != null) {
                String validationErrorMessage = data.getStringExtra("validation_error");
                if (validationErrorMessage != null) {
                    log("Validation failed:" + validationErrorMessage);

                    DialogInterface.OnClickListener alertDialogButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    FbbUtils.createSimpleAlertDialog(this, "Add To WhatsApp Failed", "Please make sure you have at least 3 images in my works. \n\n" + validationErrorMessage, true, "Ok", alertDialogButtonListener, null, null).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else {
                // Add pack successful
                if (isFinishing()) {
                    return;
                }

                // This records that the add button was used for the default pack, and then hides
                // the button in My Works.
                stickerPacksManager.setAddToWhatsAppButtonClickedAtLeastOnce(stickerPacksManager.getDefaultStickerPack());

                if (myWorksFragment != null) {
                    myWorksFragment.hideAddStickerPackButton();
                }
            }
            return;
        }

        // Every result that reaches this point ends any pending Facebook login state, whatever its
        // request code.
        isFacebookLoginInProgress = false;

        // The pager-based viewers are refreshed before the cancel check below, so the list is
        // resynced to the last viewed index even when the user just backed out.
        if (requestCode == 2007 && facebookPagePostsFragment != null) {
            if (data != null) {
                data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            }
            // call fragment here to load current images from disk
            facebookPagePostsFragment.loadCurrentFacebookPagePostsFromCacheIfNecessary(ViewFacebookPagePostsInViewPagerActivity.viewPagerIndexOnFinish, true);
            // The static index is a one-shot hand-off from the viewer. Resetting it to -1 stops a
            // later result from reusing a stale position.
            ViewFacebookPagePostsInViewPagerActivity.viewPagerIndexOnFinish = -1;
        }

        if (requestCode == 2002 && trendingWorksFragment != null) {
            if (data != null) {
                data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            }
            // call fragment here to load current images from disk
            trendingWorksFragment.loadCurrentTrendingWorksFromCacheIfNecessary(ViewTrendingWorksInViewPagerActivity.viewPagerIndexOnFinish, true);
            ViewTrendingWorksInViewPagerActivity.viewPagerIndexOnFinish = -1;
        }

        // A cancelled result clears every remembered selection, so the next screen does not act on
        // an old item. An interstitial ad is shown before returning.
        if (resultCode == RESULT_CANCELED) {
            selectedFacebookPagePost = null;
            selectedTrendingWork = null;
            selectedExportedEditorImage = null;
            showAdmobInterstitialAd();
            hideViewForBlockingAllTouches();
            return;
        }
        // From here on, data is read without a null check, so non-cancelled results are expected
        // to carry an intent. The default 0 means "no image to share"; only ids above 0 are acted
        // on.
        long lastExportedEditorImageIdToShareAsCommunityTemplate = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN", 0);
        if (requestCode == 2001) {
            // The editor returned an exported image that should be shared as a community template
            // after a Facebook login. The superclass gets the result first, then the verify screen
            // opens for that image.
            if (lastExportedEditorImageIdToShareAsCommunityTemplate > 0) {
                super.onActivityResult(requestCode, resultCode, data);

                ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(lastExportedEditorImageIdToShareAsCommunityTemplate);
                showVerifyAndExportAsCommunityTemplateFragment(exportedEditorImage);
            } else {
                // A -1 default marks a missing id. My Works is reloaded so the new export is
                // listed before the viewer opens.
                long exportedEditorImageId = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
                if (myWorksFragment != null) {
                    myWorksFragment.startLoadingMyWorks();
                }
                showViewExportedImageActivity(exportedEditorImageId);
            }
        } else if (requestCode == 2007) {
            boolean reloadFavorites = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            if (reloadFavorites) {
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            }

            boolean openImageInEditor = data.getBooleanExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
            if (openImageInEditor) {
                String filePath = data.getStringExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                showSelectedTrendingWorkImageInEditor(filePath);
            }
        } else if (requestCode == 2002) {
            boolean reloadFavorites = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
            if (reloadFavorites) {
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            }

            boolean openImageInEditor = data.getBooleanExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
            if (openImageInEditor) {
                String filePath = data.getStringExtra("OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                showSelectedTrendingWorkImageInEditor(filePath);
            }
        } else if (requestCode == 2003) {
            // Result from the exported image viewer. Deletion takes priority. Otherwise the image
            // may be reopened in the editor, or shared after a Facebook login when the id is above
            // 0.
            boolean isExportedEditorImageDeleted = data.getBooleanExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", false);
            if (isExportedEditorImageDeleted) {
                selectedExportedEditorImage = null;
                if (myWorksFragment != null) {
                    myWorksFragment.startLoadingMyWorks();
                }
            } else {
                boolean openExportedEditorImageInEditor = data.getBooleanExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", false);
                if (openExportedEditorImageInEditor) {
                    String exportedEditorImageFileAbsolutePathToOpenInEditor = data.getStringExtra("OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                    String exportedEditorImageUniqueIdToOpenInEditor = data.getStringExtra("EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR");
                    // The id is also the name of the image's folder under the exported images
                    // directory. That folder is where the editable config is looked up.
                    long exportedEditorImageIdToOpenInEditor = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR", 0);
                    showSelectedExportedEditorImageInEditor(exportedEditorImageFileAbsolutePathToOpenInEditor, exportedEditorImageUniqueIdToOpenInEditor, exportedEditorImageIdToOpenInEditor);
                } else {
                    long exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID_TO_SHARE_AS_COMMUNITY_TEMPLATE_AFTER_FB_LOGIN", 0);
                    if (exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin > 0) {
                        doFacebookLogin(exportedEditorImageIdToShareAsCommunityTemplateAfterFbLogin);
                    }
                }
            }
        } else if (requestCode == 2006) {
            boolean isFavoriteWorkDeleted = data.getBooleanExtra("IS_FAVORITE_WORK_DELETED", false);
            if (isFavoriteWorkDeleted) {
                selectedFavoriteWork = null;
                if (favoriteWorksFragment != null) {
                    favoriteWorksFragment.startLoadingFavoriteWorks();
                }
            } else {
                boolean openFavoriteWorkInEditor = data.getBooleanExtra("OPEN_FAVORITE_WORK_IN_EDITOR", false);
                if (openFavoriteWorkInEditor) {
                    String favoriteWorkFileAbsolutePathToOpenInEditor = data.getStringExtra("OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH");
                    showSelectedFavoriteWorkInEditor(favoriteWorkFileAbsolutePathToOpenInEditor);
                }
            }
        } else if (requestCode == 2004) {
            // The template category id and file name from the picker are resolved through
            // TemplatesManager, and the result opens a new editor session.
            long selectedTemplateCategoryId = data.getLongExtra("SELECTED_TEMPLATE_CATEGORY_ID", 0);
            String templateFileName = data.getStringExtra("SELECTED_TEMPLATE_FILENAME");

            openEditorActivityForTemplate(TemplatesManager.getInstance(this).getTemplateCategory(selectedTemplateCategoryId).getTemplate(templateFileName));
        }

        // The touch-blocking view is removed after every handled result that did not return early.
        hideViewForBlockingAllTouches();
    }

    private void showSelectedTrendingWorkImageInEditor(String filePath) {
        openEditorActivityForImage(filePath);
    }

    private void showSelectedFavoriteWorkInEditor(String filePath) {
        openEditorActivityForImage(filePath);
    }

    /**
     * An exported image reopens as editable layers only if its folder still holds config.dat.
     * Otherwise the flattened image file is opened as a plain picture.
     */
    private void showSelectedExportedEditorImageInEditor(String selectedExportedEditorImageFileAbsolutePathToOpenInEditor, String selectedExportedEditorImageUniqueId, long selectedExportedEditorImageId) {
        File selectedExportedEditorImageDirectory = new File(FbbFileSystem.getExportedImagesDirectory(), "" + selectedExportedEditorImageId);
        File configFile = new File(selectedExportedEditorImageDirectory, "config.dat");
        if (configFile.exists()) {
            // the image can be editted. so use the config.dat file to open
            openEditorActivityForExportedEditorImage(selectedExportedEditorImageUniqueId, selectedExportedEditorImageId);
        } else {
            // config file was not found. so use the flattened image to edit
            openEditorActivityForImage(selectedExportedEditorImageFileAbsolutePathToOpenInEditor);
        }
    }
    /**
     * Handles an intent from the share menu or a view action. It returns true if the intent was
     * consumed, either by importing a template or by opening an image, and false so the caller can
     * continue normally.
     */
    private boolean openEditorWithImageIfComingFromShareMenu(Intent startupIntent) {
        log("openEditorWithImageIfComingFromShareMenu : "+startupIntent);
        if(startupIntent != null) {
            // EXTRA_STREAM is used for shares, and the intent data is the fallback for view
            // actions. With neither present, there is nothing to open.
            Uri receivedUri = startupIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            log("openEditorWithImageIfComingFromShareMenu receivedUri 1 : " + receivedUri);
            if (receivedUri == null) {
                receivedUri = startupIntent.getData();
            }
            log("openEditorWithImageIfComingFromShareMenu receivedUri 2 : " + receivedUri);
            if (receivedUri == null) {
                return false;
            } else {

                String fileName = null;
                String filePath = null;
                try {
                    fileName = FbbUtils.getFileNameFromSharedUri(receivedUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This stays false if the scheme-based lookup throws. In that case no file path is
                // resolved and the extension check is skipped.
                boolean isFileNameLookupCompleted = false;
                try {
                    // Get the file name from the URI
                    final String scheme = receivedUri.getScheme();
                    // For file and content schemes, the scheme-specific name replaces the one from
                    // the shared-URI helper. For other schemes the helper's name is kept.
                    if (scheme != null) {
                        if (scheme.equals("file")) {
                            fileName = receivedUri.getLastPathSegment();
                        } else if (scheme.equals("content")) {
                            final String[] proj = {
                                    MediaStore.Video.Media.TITLE
                            };
                            Cursor cursor = getApplicationContext().getContentResolver().query(receivedUri, proj, null, null, null);
                            // An empty cursor leaves the name unchanged. The cursor is closed in
                            // every case once it is not null.
                            if (cursor != null && cursor.getCount() != 0) {
                                try {
                                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                                    cursor.moveToFirst();
                                    fileName = cursor.getString(columnIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    log("openEditorWithImageIfComingFromShareMenu fileName 1 : " + fileName);
                    isFileNameLookupCompleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // the file path is resolved only when the file name lookup went through
                if (isFileNameLookupCompleted) {
                    try {
                        filePath = FbbUtils.getFilePathFromUri(this, receivedUri);

                        // If no name was found, the last segment of the resolved path is used, so
                        // the extension can still be checked.
                        if(fileName == null) {
                            if (filePath != null) {
                                fileName = new File(filePath).getName();
                            }
                        }
                        log("openEditorWithImageIfComingFromShareMenu fileName 2 : " + fileName);
                        if(!TextUtils.isEmpty(fileName)) {
                            String fileExtension = FbbUtils.getFileExtension(fileName);
                            // The empty-string prefix turns a null extension into text, so the
                            // comparison cannot throw. A file with the "mtmtem" extension is
                            // treated as a template archive and copied to a uniquely named .zip
                            // before import.
                            if ("mtmtem".equalsIgnoreCase("" + fileExtension)) {
                                File tempFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getApplicationContext()), "temp_" + FbbUtils.getCurrentTimestamp() + ".zip");
                                log("openEditorWithImageIfComingFromShareMenu tempFile : " + tempFile);
                                if (FbbUtils.copyUriToFile(getApplicationContext(), receivedUri, tempFile)) {
                                    verifyWithUserAndImportTemplate(tempFile);
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                log("openEditorWithImageIfComingFromShareMenu getType mime : " + startupIntent.getType());
                // Some senders give no usable name, so the MIME type is the second way a template
                // archive is recognised.
                if(startupIntent.getType() != null && startupIntent.getType().toLowerCase().contains("mtmtem")) {
                    try {
                        File tempFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getApplicationContext()), "temp_" + FbbUtils.getCurrentTimestamp() + ".zip");
                        log("openEditorWithImageIfComingFromShareMenu tempFile : " + tempFile);
                        if (FbbUtils.copyUriToFile(getApplicationContext(), receivedUri, tempFile)) {
                            verifyWithUserAndImportTemplate(tempFile);
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }

                // The input is opened as an image only if it resolved to a local path that exists.
                // Otherwise the intent is not consumed.
                if(filePath == null) {
                    return false;
                } else {
                    File file = new File(filePath);
                    if(file.exists()) {
                        openEditorActivityForImage(filePath);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

}

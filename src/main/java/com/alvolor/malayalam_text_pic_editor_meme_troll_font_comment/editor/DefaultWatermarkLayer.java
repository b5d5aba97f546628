/*
 * Shows a fixed-size, move-only watermark on the editor canvas: the stock default logo while
 * watermarkItem is null, or a picked watermark image once one is chosen. updateThumbnail picks the
 * image and a pixel size, applies the size, and then re-places the layer. The change button opens
 * a selection fragment, and its callback stores the chosen item and runs updateThumbnail again.
 * The remove button hands the request to the editor's parent listener. A showcase tutorial points
 * at the remove button at most once per 24 hours, and it needs initializeButtonPanelControls to
 * have created that button first.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.WatermarksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectDefaultWatermarkImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.WatermarkItem;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Date;

public class DefaultWatermarkLayer extends WatermarkLayer {
    /**
     * Pixel size chosen on each updateThumbnail call from one of three dp boxes and then applied
     * to the element view; it is null until the first call.
     */
    public Size DEFAULT_SIZE ;
    protected View llButtonPanelChangeDefaultWatermark;
    protected View llButtonPanelRemoveDefaultWatermarkButton;

    public DefaultWatermarkLayer(Editor editor, SimpleLayerCallbacks callbacks) {
        // watermarkItem has no initializer, so it starts null and updateThumbnail takes the
        // default-logo branch until the user picks an image.
        super(editor, null, callbacks);

    }

    @Override
    protected void updateThumbnail() {
        // Opacity is reset to fully opaque on every refresh, which overrides any value set
        // earlier.
        selectedOpacity = 1.0f;
        getElementView().setAlpha(selectedOpacity);
        Bitmap bitmap = null;
        if(watermarkItem == null){
            // With no item chosen, the box is 100 by 102 dp, converted to pixels for the current
            // density.
            DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(editor.context, 100), FbbUtils.convertDpToPixels(editor.context, 102));
            Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
            // When the manager has no default bitmap, the bundled bg_watermark drawable is shown
            // instead.
            if(defaultWatermarkLogo!=null) {
                Log.e("mine", "defaultWatermarkLogo is not null");
                elementView.setImageBitmap(defaultWatermarkLogo);
            }
            else {
                Log.e("mine", "defaultWatermarkLogo is null");
                elementView.setImageResource(R.drawable.bg_watermark);
            }
        }else {
            bitmap = watermarkItem.getOriginalImageSync(context);
            // The picked image is used only when it decoded and its pixel size equals the size
            // recorded on the item; for example, recorded 400x300 but decoded 200x150 falls to the
            // else branch.
            if (bitmap != null && Size.from(bitmap).equals(watermarkItem.getImageSize())) {
                elementView.setImageBitmap(bitmap);
                //noinspection SuspiciousNameCombination
                DEFAULT_SIZE = FileIconLoader.getScaledSizeForBitmap(Size.from(bitmap), new Size(FbbUtils.convertDpToPixels(editor.context, 160), FbbUtils.convertDpToPixels(editor.context, 160)));
            } else {
                log("Invalid size found : setting default thumbnail " + bitmap);
                if (bitmap != null) {
                    log("Invalid : " + watermarkItem.getImageSize() + " , " + Size.from(bitmap));
                    // On a size mismatch the item's original image file is deleted; a null bitmap
                    // skips this because there is nothing to compare.
                    watermarkItem.getOriginalImageFile().delete();
                }
                // The fallback after a bad image uses a 120 by 74 dp box, which differs from the
                // 100 by 102 dp box used when no item is set.
                DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(editor.context, 120), FbbUtils.convertDpToPixels(editor.context, 74));
                Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
                if(defaultWatermarkLogo!=null)
                    elementView.setImageBitmap(defaultWatermarkLogo);
                else
                    elementView.setImageResource(R.drawable.bg_watermark);
            }
        }

        updateElementViewSize(DEFAULT_SIZE);

        // The maximum position is recomputed for the new size before the layer is moved to its own
        // current coordinates, so that move uses bounds that fit the new size.
        updateMaxPosition();
        doMovePositionTo(getPosition().x, getPosition().y);
        log("set default size for w layer : " + getSize());

        // Runs last, after the image and size are final.
        removeImageIconIfNoImageIsSelected();

    }

    @Override
    protected int getDefaultMarginOfElementViewInPx() {
        // The element view keeps a 16 dp margin, converted to pixels.
        return FbbUtils.convertDpToPixels(context, 16);
    }


    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();
    }

    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        // After super runs, the rotate, resize and common-options handles are forced GONE,
        // whatever super set, so the layer can only be moved.
        imgInlineRotateButton.setVisibility(View.GONE);

        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }

    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        // Hide applies the same overrides as show, so these six handles stay GONE in both states.
        imgInlineRotateButton.setVisibility(View.GONE);

        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton_Top.setVisibility(View.GONE);
        imgInlineResizeWidthButton_Left.setVisibility(View.GONE);
    }


    /**
     * A null value means the default logo is shown; it is set only through
     * newDefaultWatermarkImageSelected.
     */
    WatermarkItem watermarkItem ;

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // Inherited panel buttons for delete, duplicate, border, animation, shape and image change
        // are hidden, leaving room for the two watermark buttons added below.
        imgButtonPanelCommonOptionsButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDeleteButton.setVisibility(View.GONE);
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
        imgButtonPanelBorderOptionsButton.setVisibility(View.GONE);
        imgButtonPanelDeleteButton.setVisibility(View.GONE);
        imgButtonPanelAnimationSettingsButton.setVisibility(View.GONE);
        imgButtonPanelShapeOfLayerButton.setVisibility(View.GONE);

        // Both buttons are appended with addView, so the change button sits before the remove
        // button.
        initializeButtonPanelControls_ChangeDefaultWatermark();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();
    }

    /**
     * Builds a dialog with Call and Copy Phone No actions; each action reads the support number
     * again when it is tapped.
     */
    protected void showContactUsToAddYourLogoPopup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(editor.parentActivity);
        dialog.setTitle("Add Your Logo?");
        dialog.setMessage("Please contact us via WhatsApp @ " + FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity) + "" +
                "   to add your logo as watermark for all users of this app. \n\nNote:- This option is  would differ for normal users/pages. The page/user/group is subject to some qualifying criteria as well.");


        dialog.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                FbbUtils.callToPhoneNo(editor.parentActivity, FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity));
            }
        });

        dialog.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                FbbUtils.setClipboardData(editor.parentActivity, FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity));
                FbbUtils.showShortToast(editor.parentActivity, "Phone Number copied to clipboard");
            }
        });
        dialog.show();
    }



    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        // Kept in a field because the tutorial uses this view as its showcase target.
        llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        llLayerButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);

        llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmRemoveDefaultWatermarkDialog();
            }
        });
    }

    protected void showConfirmRemoveDefaultWatermarkDialog() {
        // Removal is handled entirely by the editor's parent listener; this layer changes none of
        // its own state here.
        editor.parentListener.onRemoveDefaultWatermarkClicked();
    }


    protected void initializeButtonPanelControls_ChangeDefaultWatermark() {
        llButtonPanelChangeDefaultWatermark = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_default_watermark, null);
        llLayerButtonPanelControls.addView(llButtonPanelChangeDefaultWatermark);

        llButtonPanelChangeDefaultWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("showSelectDefaultWatermarkImage : " + DefaultWatermarkLayer.this);
                showSelectDefaultWatermarkImage();
            }
        });
    }

    private void showSelectDefaultWatermarkImage() {
        // The listener's cancel callback is empty, so cancelling keeps the current watermark.
        SelectDefaultWatermarkImageFragment.newInstance(new SelectDefaultWatermarkImageFragment.SelectDefaultWatermarkImageFragmentListener() {
            @Override
            public void onDefaultWatermarkImageSelected(WatermarkItem watermarkItem) {
                newDefaultWatermarkImageSelected(watermarkItem);
            }

            @Override
            public void onDefaultWatermarkImageCancelled() {

            }
        }).show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_default_watermark_image");
    }

    private void newDefaultWatermarkImageSelected(WatermarkItem watermarkItem) {
        log("Default Watermark Item : " + watermarkItem);
        // The item is stored before the refresh, because updateThumbnail reads the field to pick
        // its branch.
        this.watermarkItem = watermarkItem;
        updateThumbnail();
    }


    @Override
    protected Size getMinElementViewSizeInDp() {
        // The 89 by 50 dp minimum is created lazily and cached in the inherited field.
        if(minElementViewSizeInDp == null){
            minElementViewSizeInDp = new Size(89, 50);
        }
        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        if(maxElementViewSizeInDp == null){
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }
        return minElementViewSizeInDp;
    }

    /**
     * Set true only by hideFromEditor; no method here sets it back to false.
     */
    boolean isHidden = false;

    public boolean isHidden() {
        return isHidden;
    }

    public void hideFromEditor(){
        isHidden = true;
        // GONE removes the root view from layout entirely, not just from sight.
        getRootView().setVisibility(View.GONE);
    }

    @Override
    public void showTutorialsIfNecessary() {
        showLayerOptionButtonsTutorialIfRequired();
    }
    /**
     * Preferences key that holds the time, in milliseconds, when the tutorial was last dismissed.
     */
    String IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY = "IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY_1";

    public boolean isRemoveWatermarkTutorialShownAlreadyToday() {
        long lastTime = FbbUtils.getLongFromSharedPreferences(editor.parentActivity, IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY, 0);
        // A stored value of 0, the default, means the tutorial was never dismissed.
        if (lastTime == 0) return false;
        // The window is 24*3600*1000 = 86,400,000 ms; a dismissal 23 hours ago returns true and
        // one 25 hours ago returns false.
        if ((new Date().getTime() - lastTime) <= (24 * 3600 * 1000)) {
            return true;
        }

        return false;

    }

    private ShowcaseView showcaseViewForUseLayerOptionButtonsTutorial;


    private void showLayerOptionButtonsTutorialIfRequired() {
        if (isRemoveWatermarkTutorialShownAlreadyToday())
            return;

        // A non-null field means a tutorial is already on screen, which prevents a second overlay.
        if (showcaseViewForUseLayerOptionButtonsTutorial != null) {
            return;
        }

        // The remove button must already exist here, so initializeButtonPanelControls has to run
        // before this method.
        ViewTarget target = new ViewTarget(llButtonPanelRemoveDefaultWatermarkButton);
        showcaseViewForUseLayerOptionButtonsTutorial = new ShowcaseView.Builder(editor.parentActivity).
                setTarget(target).blockAllTouches().setContentTitle(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialTitle)).
                setContentText(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialDescription)).
                setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        log("onShowcaseViewHide");
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // The timestamp is written only once the showcase has fully hidden, which
                        // starts the 24-hour window.
                        FbbUtils.saveToSharedPreferences(editor.parentActivity, IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY, new Date().getTime());
                        log("onShowcaseViewDidHide");

                        // Clearing the field lets a later call show the tutorial again once the
                        // window has passed.
                        showcaseViewForUseLayerOptionButtonsTutorial = null;
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        log("onShowcaseViewShow");
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(final MotionEvent motionEvent) {

                    }
                }).build();
        // The dismiss button is 120 by 40 dp, centred vertically against the right edge with 20 dp
        // margins on every side.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(editor.parentActivity, 120),
                FbbUtils.convertDpToPixels(editor.parentActivity, 40));
        buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        int margin = FbbUtils.convertDpToPixels(editor.parentActivity, 20);
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        showcaseViewForUseLayerOptionButtonsTutorial.setButtonPosition(buttonLayoutParams);
        showcaseViewForUseLayerOptionButtonsTutorial.forceTextPosition(1);
    }

}

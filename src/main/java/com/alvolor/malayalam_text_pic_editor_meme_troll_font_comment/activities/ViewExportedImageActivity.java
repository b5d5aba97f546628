package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

/**
 * Shows a single My Works image, as opened right after an export. It is the My Works viewer with
 * its pager cut down to that image, so delete, edit and share work the same way and return the
 * same results.
 */
public class ViewExportedImageActivity extends ViewExportedImagesInViewPagerActivity {

    static final String EXPORTED_EDITOR_IMAGE_ID = "EXPORTED_EDITOR_IMAGE_ID";

    public static Intent getIntentToStart(Context context, long exportedEditorImageId) {
        Intent intent = new Intent(context, ViewExportedImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXPORTED_EDITOR_IMAGE_ID, exportedEditorImageId);
        return intent;
    }

    /**
     * The pager is built as usual, opened at the image, and its list is then cut down to the image
     * before the first layout, so no page of another image is created.
     */
    @Override
    protected void initializeViewPagers() {
        // A missing extra reads as -1. Whenever no image is found, the activity finishes without
        // building the pager.
        ExportedEditorImage exportedEditorImage = exportedEditorImagesManager.getExportedEditorImageFromId(getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_ID, -1));
        if (exportedEditorImage == null) {
            finish();
            return;
        }
        // This is set before super builds the pager, so the pager opens at this image.
        getIntent().putExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID, exportedEditorImage.getUniqueId());
        super.initializeViewPagers();
        exportedEditorImagesToList.clear();
        exportedEditorImagesToList.add(exportedEditorImage);
        exportedEditorImagesViewPagerAdapter.notifyDataSetChanged();
        // The list now holds one entry, so an index taken from the full list would be out of
        // range.
        defaultSelectedItem = 0;
        vpExportedEditorImages.setCurrentItem(0);
        // One image has no position to show.
        if (tvCurrentItemPositionStatus != null) {
            tvCurrentItemPositionStatus.setVisibility(View.GONE);
        }
    }
}

package com.edmodo.cropper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's cropper view, inflated from its layouts in place of the library's CropImageView.
 */
public class CropImageViewV2 extends CropImageView {

    public CropImageViewV2(Context context) {
        super(context);
    }

    public CropImageViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

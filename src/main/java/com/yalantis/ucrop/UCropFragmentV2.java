package com.yalantis.ucrop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

/**
 * Full-screen dialog that crops the image named by a uCrop argument bundle (input and output
 * Uri, compression, allowed gestures and aspect ratios, as put by UCrop and UCrop.Options) and
 * saves the result to the output Uri. Results go to the UCropFragmentCallbackV2.
 */
public class UCropFragmentV2 extends DialogFragment {

    /**
     * mResultCode is Activity.RESULT_OK or UCrop.RESULT_ERROR. mResultData holds the same extras
     * as the result of UCropActivity, so UCrop.getOutput and UCrop.getError can read it.
     */
    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent resultData) {
            mResultCode = resultCode;
            mResultData = resultData;
        }
    }

    private UCropFragmentCallbackV2 callback;
    private GestureCropImageView cropImageView;
    // True while loading or cropping, when the Done button is ignored.
    private boolean busy = true;

    /**
     * @param uCrop the argument bundle built by UCrop
     * @param extraOptions options added on top of the bundle, or null
     */
    public static UCropFragmentV2 newInstance(Bundle uCrop, UCrop.Options extraOptions, UCropFragmentCallbackV2 callback) {
        final Bundle args = uCrop == null ? new Bundle() : new Bundle(uCrop);
        if (extraOptions != null) {
            args.putAll(extraOptions.getOptionBundle());
        }
        final UCropFragmentV2 fragment = new UCropFragmentV2();
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ucrop_fragment_v2, container, false);
        final Bundle args = getArguments();
        cropImageView = ((UCropView) view.findViewById(R.id.ucropV2View)).getCropImageView();

        // One gesture setting is used for the whole crop: a gesture is on if any tab allows it.
        final int[] gestures = args.getIntArray(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        int allowed = gestures == null ? UCropActivity.ALL : UCropActivity.NONE;
        if (gestures != null) {
            for (int gesture : gestures) allowed |= gesture;
        }
        cropImageView.setScaleEnabled((allowed & UCropActivity.SCALE) != 0);
        cropImageView.setRotateEnabled((allowed & UCropActivity.ROTATE) != 0);
        cropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
            @Override
            public void onLoadComplete() {
                busy = false;
                if (callback != null) callback.loadingProgress(false);
            }

            @Override
            public void onLoadFailure(Exception e) {
                finishWithError(e);
            }

            @Override
            public void onRotate(float currentAngle) {
            }

            @Override
            public void onScale(float currentScale) {
            }
        });
        initAspectRatios((LinearLayout) view.findViewById(R.id.llUCropV2AspectRatios), args);

        view.findViewById(R.id.tvUCropV2CancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCroppingCancelled();
            }
        });
        view.findViewById(R.id.tvUCropV2DoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndSaveImage();
            }
        });

        if (callback != null) callback.loadingProgress(true);
        try {
            cropImageView.setImageUri((Uri) args.getParcelable(UCrop.EXTRA_INPUT_URI), (Uri) args.getParcelable(UCrop.EXTRA_OUTPUT_URI));
        } catch (Exception e) {
            finishWithError(e);
        }
        return view;
    }

    /**
     * With aspect ratio options, one button per option is shown and the default one is selected.
     * Otherwise a ratio set by UCrop.withAspectRatio is used, else the image's own ratio.
     */
    private void initAspectRatios(final LinearLayout llAspectRatios, Bundle args) {
        final ArrayList<AspectRatio> aspectRatios = args.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        if (aspectRatios == null || aspectRatios.isEmpty()) {
            final float x = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0);
            final float y = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            cropImageView.setTargetAspectRatio(x > 0 && y > 0 ? x / y : CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
            return;
        }
        for (final AspectRatio aspectRatio : aspectRatios) {
            final TextView tvAspectRatio = new TextView(llAspectRatios.getContext());
            tvAspectRatio.setText(aspectRatio.getAspectRatioTitle());
            tvAspectRatio.setTextColor(Color.WHITE);
            tvAspectRatio.setGravity(Gravity.CENTER);
            tvAspectRatio.setPadding(0, 24, 0, 24);
            tvAspectRatio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAspectRatio(llAspectRatios, v, aspectRatio);
                    cropImageView.setImageToWrapCropBounds();
                }
            });
            llAspectRatios.addView(tvAspectRatio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        final int selected = Math.min(Math.max(0, args.getInt(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0)), aspectRatios.size() - 1);
        selectAspectRatio(llAspectRatios, llAspectRatios.getChildAt(selected), aspectRatios.get(selected));
    }

    private void selectAspectRatio(LinearLayout llAspectRatios, View selectedView, AspectRatio aspectRatio) {
        for (int i = 0; i < llAspectRatios.getChildCount(); i++) {
            llAspectRatios.getChildAt(i).setAlpha(llAspectRatios.getChildAt(i) == selectedView ? 1f : 0.5f);
        }
        cropImageView.setTargetAspectRatio(aspectRatio.getAspectRatioX() / aspectRatio.getAspectRatioY());
    }

    private void cropAndSaveImage() {
        if (busy) return;
        busy = true;
        if (callback != null) callback.loadingProgress(true);
        final Bundle args = getArguments();
        final String formatName = args.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        final Bitmap.CompressFormat format = formatName == null ? UCropActivity.DEFAULT_COMPRESS_FORMAT : Bitmap.CompressFormat.valueOf(formatName);
        final int quality = args.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, UCropActivity.DEFAULT_COMPRESS_QUALITY);
        cropImageView.cropAndSaveImage(format, quality, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                finish(new UCropResult(Activity.RESULT_OK, new Intent()
                        .putExtra(UCrop.EXTRA_OUTPUT_URI, resultUri)
                        .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, cropImageView.getTargetAspectRatio())
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight)));
            }

            @Override
            public void onCropFailure(Throwable t) {
                finishWithError(t);
            }
        });
    }

    private void finishWithError(Throwable t) {
        finish(new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, t)));
    }

    private void finish(UCropResult result) {
        busy = false;
        if (callback != null) {
            callback.loadingProgress(false);
            callback.onCropFinish(result);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) callback.onCroppingCancelled();
    }
}

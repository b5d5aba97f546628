package com.yalantis.ucrop;

/**
 * Receives the progress and the outcome of a UCropFragmentV2. The fragment never dismisses
 * itself; the callback decides when to.
 */
public interface UCropFragmentCallbackV2 {

    /**
     * True while the image is being loaded or cropped, false when that has finished.
     */
    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragmentV2.UCropResult result);

    void onCroppingCancelled();
}

package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.BitmapForGif;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.Mp4Maker;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Editor {

    View llButtonPanelAnimationPreviewButton;
    protected LinearLayout llButtonPanelControls;
    FrameLayout layerContainer;
    Context context;
    ZoomLayout rootView;
    Size size;
    EditorCallbacks parentListener;
    int selectedEditorAnimationRepeatCount = 0;
    int selectedEditorAnimationLastFrameDelay = 2000;
    EditorAnimationPreset selectedEditorAnimationPreset;
    boolean isAnimationPreviewRunning = false;
    boolean isSetAnimationIndexDoneAtLeaseOnce = false;
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations;
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations;

    public void setSelectedEditorAnimationRepeatCount(int selectedEditorAnimationRepeatCount) {
        this.selectedEditorAnimationRepeatCount = selectedEditorAnimationRepeatCount;
    }

    public int getSelectedEditorAnimationLastFrameDelay() {
        return selectedEditorAnimationLastFrameDelay;
    }

    public void setSelectedEditorAnimationLastFrameDelay(int selectedEditorAnimationLastFrameDelay) {
        this.selectedEditorAnimationLastFrameDelay = selectedEditorAnimationLastFrameDelay;
    }

    public EditorAnimationPreset getSelectedEditorAnimationPreset() {
        return selectedEditorAnimationPreset;
    }

    /**
     * If no preset exists yet, the default is created first and applied to all layers. Only then
     * is it replaced by a custom preset. The default's side effect on the layers is kept even
     * though the reference is dropped.
     */
    public void setSelectedEditorAnimationPresetToCustom() {
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
            selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        }
        selectedEditorAnimationPreset = new CustomEditorAnimationPreset(this);
    }

    protected void initializeButtonPanelControls_AnimationPreview() {
        LayoutInflater inflater = LayoutInflater.from(context);
        llButtonPanelAnimationPreviewButton = inflater.inflate(R.layout.partial_ll_editor_animation_preview_button, null);
        llButtonPanelControls.addView(llButtonPanelAnimationPreviewButton);
        llButtonPanelAnimationPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAnimationPreview();
            }
        });
    }

    /**
     * The preview blocker counts as active whenever it is not GONE, INVISIBLE included. It reports
     * false before the first preview has looked it up.
     */
    public boolean isTouchBlockedForAnimationPreview() {
        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            return false;
        } else {
            return flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.getVisibility() != View.GONE;
        }
    }

    public void showAnimationPreview() {
        log("showAnimationPreview");

        // Without animatable layers there is nothing to preview, so the touch blocker is never
        // shown.
        if (this.getAnimatableLayers().size() == 0) {
            return;
        }
        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        }
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        isAnimationPreviewRunning = true;
        // Until an animation index has been set at least once, the order falls back to CUSTOM.
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.VISIBLE);

        selectedEditorAnimationPreset.beginLayerAnimations(true);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();
        log("totalAnimationDuration : " + totalAnimationDuration);

        // end animations will be called based on this
        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                log("onAnimationStart");

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                log("onAnimationEnd");
                // The end and cancel paths both hide the blocker, so touch is restored however the
                // preview finishes. They call different stop methods.
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                log("onAnimationCancel");
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                selectedEditorAnimationPreset.stopLayerAnimations();

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                log("onAnimationRepeat");

            }
        });
    }

    public void doRenderAnimation(boolean forGif) {
        log("doRenderAnimation starting (" + forGif + ") \n\n\n\n --- ");
        this.isRendingForGif = forGif;

        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations);
        // Tapping the render blocker hides it, so the user can dismiss it early. Rendering goes on
        // regardless.
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
            }
        });
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.VISIBLE);
        isAnimationPreviewRunning = true;
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }
        final FbbAppCompatActivity context = getParentActivity();
        selectedEditorAnimationPreset.beginLayerAnimations(false);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();

        // If the total duration is 0 we have to use a temp holder
        if (totalAnimationDuration == 0) {
            log("totalAnimationDuration is 0  || Need to use a temp holder ");
            totalAnimationDuration = 3000; // use a temp holder
        }
        // The time estimate is twice the duration plus 10 s. For example 3000 ms gives 3/1*2+10 =
        // 16 seconds. The division by 1000 is integer division of a long, so 2500 ms counts as 2
        // s. Anything over 60 seconds is shown as one minute.
        int maxSeconds = (int) (totalAnimationDuration / 1000 * 2 + 10);
        if (maxSeconds > 60) {
            int minutes = 1;
            context.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + minutes + " minute. Please do not press back/home button");
        } else {
            context.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + maxSeconds + " seconds. Please do not press back/home button");
        }
        log("totalAnimationDuration : " + totalAnimationDuration);
        log("maxSeconds : " + maxSeconds);

        // end animations will be called based on this
        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Frame capture must not run on the UI thread, because it sleeps in a loop. It
                // only posts drawing work back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startCachingBitmapsSync();
                    }
                }).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing the flag ends the capture loop. The delayed stop is a fallback in case
                // the last frame thread did not trigger the stop.
                continueBitmapRecording = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopCachingDone) {
                            stopCachingBitmaps(bitmapsForGifs);
                        }
                    }
                }, selectedEditorAnimationPreset.getDelayToWaitOnAnimationEndForStopCachingBitmaps());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                log("onAnimationCancel");

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                log("onAnimationRepeat");

            }
        });


    }

    boolean isRendingForGif = false;
    long totalAnimationDuration;
    boolean continueBitmapRecording = false;
    ArrayList<BitmapForGif> bitmapsForGifs;
    boolean isStopCachingDone = false;
    Bitmap lastGifFrameBitmap = null;

    private void stopCachingBitmaps(ArrayList<BitmapForGif> bitmapsForGifs) {
        // This can be reached twice: from the last frame thread and from the delayed handler set
        // in onAnimationEnd. The flag makes the first caller win. Both callers run on the UI
        // thread.
        if (isStopCachingDone) {
            log("isStopCachingDone is true. So skipping");
            return;
        }
        // Layer animations are stopped before encoding starts, so the on-screen state stops
        // changing.
        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
        isStopCachingDone = true;
        if (isRendingForGif) {
            stopCachingBitmaps_Gif(bitmapsForGifs);
        } else {
            stopCachingBitmaps_Mp4(bitmapsForGifs);
        }

        // hide the touch blocking view after a short delay
        try {
            // The blocking overlay stays up two more seconds, then hides. Export keeps running on
            // its own thread after that.
            flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
                    } catch (Exception ignored) {

                    }
                }
            }, 2000);
        } catch (Exception ignored) {

        }
    }

    private void stopCachingBitmaps_Mp4(ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePrefix = FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_");
                String archiveName = filePrefix + "_" + FbbUtils.getCurrentTimestamp();

                final File outputFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), archiveName + ".mp4");
                log("Mp4 File save path : " + outputFile.getAbsolutePath());

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 75);
                    }
                });

                // Both exporters assume at least one frame was recorded. The size of the first
                // frame sets the output size, and an empty list throws here.
                bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                Size size = Size.from(bitmapsForGifs.get(0).bitmap);

                Mp4Maker mp4Maker = new Mp4Maker();
                mp4Maker.Init(size.width, size.height, outputFile.getAbsolutePath(), new Mp4Maker.Mp4MakerListener() {
                    @Override
                    public void onStarted() {
                        log("mp4 Video onStarted");
                    }

                    @Override
                    public void onFinished() {
                        log("mp4 Video onFinished");
                        // This is called from the Mp4Maker callback, which is not necessarily the
                        // UI thread.
                        parentListener.onExportAsMp4VideoDone(outputFile, size);
                    }
                });
                int index = -1;
                for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                    index++;
                    bitmapForGif.loadBitmapFromFileIfNecessary();

                    // Every frame gets duration 1 except the last, which gets 50 and the
                    // last-frame flag. The final image is held visibly longer at the end of the
                    // video.
                    if (index != bitmapsForGifs.size() - 1) {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 1, false);
                    } else {
                        boolean isLastFrame = true;
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 50, isLastFrame);
                    }
                }
                log("Added all frames");

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 85);
                    }
                });
                mp4Maker.CreateVideo();


            }
        }).start();

    }


    private void stopCachingBitmaps_Gif(ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GifEncoder encoder = new GifEncoder();
                try {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 75);
                        }
                    });


                    // The first frame may be on disk, so it is loaded before its size is read.
                    bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                    Size size = Size.from(bitmapsForGifs.get(0).bitmap);

                    File baseFile = saveGifToTempFolder(bitmapsForGifs, size, encoder, selectedEditorAnimationPreset);

                    // A null file is reported as a failure through the listener, not as an
                    // exception.
                    if (baseFile == null) {
                        parentListener.onExportAsGifImageFailed("Failed to generate gif : File not generated");
                    } else {
                        tryChangeLoopCountOfGifFile(baseFile);
                        parentListener.onExportAsGifImageDone(baseFile, lastGifFrameBitmap, size);
                    }


                } catch (Exception exp) {
                    exp.printStackTrace();
                    ExceptionManager.processCaughtException(context, exp, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + exp.toString());
                } catch (Error exp) {
                    exp.printStackTrace();
                    getParentActivity().dismissProgressDialog();
                    ExceptionManager.processCaughtException(context, exp, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + exp.toString());
                }
            }
        }).start();
    }

    private void tryChangeLoopCountOfGifFile(File baseFile) {
        log("baseFile ( " + selectedEditorAnimationRepeatCount + ") : " + baseFile.getName());
        // A count of zero leaves the file exactly as the encoder wrote it.
        if (selectedEditorAnimationRepeatCount == 0) {
            log("selectedEditorAnimationRepeatCount is already zero. No need to edit file");
            return;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(baseFile, "rw");
            // byte offset of the loop count in the generated gif
            int location = 797;
            raf.seek(location);
            raf.write(selectedEditorAnimationRepeatCount);
            /* close the file*/
            raf.close();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    int maxNumberOfThreads = 0;
    int currentThreadIndex = 0;
    int compressionQuality = 100;

    private void startCachingBitmapsSync() {
        log(" startCachingBitmapsSync  ");

        // START FRAME RECORDING
        continueBitmapRecording = true;
        isStopCachingDone = false;
        maxNumberOfThreads = 0;
        currentThreadIndex = 0;
        bitmapsForGifs = new ArrayList<>();

        layerContainer.setDrawingCacheEnabled(true);
        layerContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        layerContainer.buildDrawingCache();

        Size containerSize = Size.from(layerContainer);
        int WIDTH = containerSize.width;
        int HEIGHT = containerSize.height;

        // The scale depends on the duration, so longer renders can use smaller frames.
        float scalingFactorForGifCanvas = getScalingFactorForGifCanvas(new Size(WIDTH, HEIGHT), totalAnimationDuration);

        final int scaledWidthToUse;
        final int scaledHeightToUse;
        int scaledWidthToUse1 = (int) (WIDTH * scalingFactorForGifCanvas);
        int scaledHeightToUse1 = (int) (HEIGHT * scalingFactorForGifCanvas);

        // make scaled width and height even numbers
        if (scaledWidthToUse1 % 2 != 0) {
            scaledWidthToUse1++;
        }
        if (scaledHeightToUse1 % 2 != 0) {
            scaledHeightToUse1++;
        }
        scaledWidthToUse = scaledWidthToUse1;
        scaledHeightToUse = scaledHeightToUse1;

        final int finalWIDTH = WIDTH;
        final int finalHEIGHT = HEIGHT;
        final float finalScalingFactorForGifCanvas = scalingFactorForGifCanvas;

        int threadIndexLimitForCachingBitmapInMemory = getThreadIndexLimitForCachingBitmapInMemory();

        log(" startCachingBitmapsSync : " + finalScalingFactorForGifCanvas);
        log(" threadIndexLimitForCachingBitmapInMemory : " + threadIndexLimitForCachingBitmapInMemory);
        log(" scaledWidthToUse : " + scaledWidthToUse);
        log(" scaledHeightToUse : " + scaledHeightToUse);
        FbbUtils.getCurrentTimestamp();


        int sleepTimeoutForMainWhileLoop = selectedEditorAnimationPreset.getSleepTimeoutForMainWhileLoop(getParentActivity(), isRendingForGif);
        // This loop runs on the background thread started from onAnimationStart. It keeps
        // scheduling one frame per sleep interval until onAnimationEnd clears
        // continueBitmapRecording. The flag is a plain field, not volatile.
        while (continueBitmapRecording) {
            try {
                Thread.sleep(sleepTimeoutForMainWhileLoop);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            maxNumberOfThreads++;
            log(" creating bitmap  : " + maxNumberOfThreads);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Frames are created and drawn on the UI thread because View.draw and layout
                    // must run there. Only the store step is handed to a background thread.
                    final Bitmap bitmap = Bitmap.createBitmap(scaledWidthToUse, scaledHeightToUse, Bitmap.Config.ARGB_8888);
                    if (bitmap == null) {
                        log("Bitmap is null . skipping main while loop");
                        return;
                    }
                    // The index is taken only after a bitmap exists, so currentThreadIndex counts
                    // drawn frames. maxNumberOfThreads counts loop passes. The two stay equal
                    // unless a bitmap could not be created.
                    currentThreadIndex++;
                    final int currentThreadIndexForInnerThread = currentThreadIndex;
                    Canvas canvas = new Canvas(bitmap);

                    // The container is laid out at its full unscaled size, and the canvas is
                    // scaled afterwards. This way the layers render as on screen and then shrink
                    // into the smaller bitmap.
                    layerContainer.layout(0, 0, finalWIDTH, finalHEIGHT);

                    canvas.scale(finalScalingFactorForGifCanvas, finalScalingFactorForGifCanvas);

                    layerContainer.draw(canvas);
                    log(" starting thread : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // frames past the limit are saved to the cache folder instead of kept in memory
                            if (currentThreadIndexForInnerThread > threadIndexLimitForCachingBitmapInMemory) {
                                final File savedFile = saveGifPartToTempFolder(bitmap, "editor_" + currentThreadIndexForInnerThread + "_" + FbbUtils.getRandomNumber(10, 50000));
                                bitmapsForGifs.add(new BitmapForGif(savedFile, FbbUtils.getCurrentTimestamp()));
                                bitmap.recycle();
                            } else {
                                bitmapsForGifs.add(new BitmapForGif(bitmap, FbbUtils.getCurrentTimestamp()));
                            }

                            log(" done thread using canvas draw : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                            // check if the recorded bitmap was the last one and recording has ended
                            if (currentThreadIndexForInnerThread == maxNumberOfThreads && !continueBitmapRecording) {
                                try {
                                    Thread.sleep(selectedEditorAnimationPreset.getAnimationStepToIncreaseInMilliSeconds());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getParentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopCachingBitmaps(bitmapsForGifs);
                                    }
                                });

                            }
                        }
                    }).start();

                    // Progress is pushed at three fixed frame counts, 20, 50 and 80, and shown as
                    // 20, 50 and 65 percent. This leaves room for the 75 and 85 steps the
                    // exporters post later. Short animations that never reach 80 frames skip the
                    // later bumps.
                    if (currentThreadIndex == 20) {
                        getParentActivity().updateProgressDialogContent(null, null, 20);
                    }
                    if (currentThreadIndex == 50) {
                        getParentActivity().updateProgressDialogContent(null, null, 50);
                    }
                    if (currentThreadIndex == 80) {
                        getParentActivity().updateProgressDialogContent(null, null, 65);
                    }


                }
            });
        }

    }

    public File saveGifPartToTempFolder(Bitmap bitmap, String gifPartName) {
        // A timestamp is added after the caller's name, which already holds a random number, so
        // file names rarely collide.
        gifPartName = FbbUtils.replaceIllegalCharsInFileName(gifPartName) + "_" + FbbUtils.getCurrentTimestamp();

        final File cacheFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), gifPartName + ".jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(cacheFile.getAbsolutePath());
            log("Saving bitmap to temp cache : " + cacheFile.getName());
            // The format is PNG even though the file ends in .jpg. The quality argument has no
            // effect on PNG.
            final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
            bitmap.compress(compressFormat, compressionQuality /* ignored for PNG */, fOut);
            try {
                fOut.close();
            } catch (IOException ignored) {
            }
            return cacheFile;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Null is returned only when the file cannot be opened. A failed compress still returns
        // the file.
        return null;
    }


}

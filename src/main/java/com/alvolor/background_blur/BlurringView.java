/*
 * An ImageView that lets the user blur or restore parts of a bitmap with a finger, and keeps undo
 * and redo snapshots. setImageBitmap copies the given image into a private mutable bitmap that all
 * edits draw into. It also keeps the first image ever given as the source for restoring.
 * One-finger touches record square brush areas and a path, then invalidate; onDraw does the real
 * work. At the start of each stroke it saves a snapshot, then it blurs the recorded squares in
 * ERASE mode or paints the original back along the path in REDRAW mode. Two-finger gestures go to
 * a scale detector whose callbacks pan, zoom and clamp the view they are given, and undo and redo
 * move an index through the snapshot list and reload one through setImageBitmap.
 */
package com.alvolor.background_blur;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvolor.background_eraser.ImageUtils;
import com.alvolor.background_eraser.ScaleGestureDetector;
import com.alvolor.background_eraser.Vector2D;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.BlurBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class BlurringView extends ImageView implements View.OnTouchListener {

    protected Paint paintForDirectErase;
    Context ctx;
    /**
     * Radius handed to BlurBuilder for each brushed square; setBlurRadius changes it for later
     * strokes.
     */
    protected int blurRadius = 10;
    /**
     * Brush squares of the current stroke, keyed by the text of touchX + 95 + touchY. Two points
     * with the same coordinate sum share a key, so the later square replaces the earlier one. The
     * map is emptied on ACTION_UP.
     */
    HashMap<String, RectF2> rectanglesToBlur = new HashMap<String, RectF2>();
    protected Path pathForDirectErase;
    int width, height;
    /**
     * Set on ACTION_DOWN and cleared by addToUndoableIndex, so the next onDraw saves at most one
     * snapshot per stroke, taken before any square of that stroke is blurred.
     */
    protected boolean shallAddToUndoAndRedo = false;
    protected boolean isBasicBitmapAdded = false;
    public boolean isRotateEnabled = true;
    public boolean isTranslateEnabled = true;
    public boolean isScaleEnabled = true;
    /**
     * Bounds that move clamps the view scale to; they are passed along through TransformInfo.
     */
    public float minimumScale = 0.5f;
    public float maximumScale = 8.0f;

    private static final int INVALID_POINTER_ID = -1;

    float sX, sY;
    private ScaleGestureDetector mScaleGestureDetector;
    public Point point;
    /**
     * Working point in view coordinates, kept offset pixels above the finger so the finger does
     * not hide the brush. It starts at (100,100) before any touch.
     */
    float touchX = 100, touchY = 100;
    /**
     * Finger offset in pixels divided by the view scale; offset1 keeps the value exactly as given
     * to setOffset, in dp.
     */
    private int offset = 200;
    private int offset1 = 200;
    private ActionListener actionListener;
    /**
     * Whether this view is its own touch listener; setImageBitmap reapplies it for each new image.
     */
    private boolean isSelected = true;
    private static int pc = 0;
    /**
     * Set by each one-finger touch in ERASE or REDRAW, and cleared once onDraw has drawn tPath
     * into the bitmap.
     */
    private boolean isTouched = false;
    private boolean drawOnLasso = true;
    private boolean drawLasso = false;
    /**
     * When true, the next onDraw skips committing tPath. isTouched stays set, so the stroke is
     * committed on the draw after that.
     */
    private boolean updateOnly = false;
    private boolean isNewPath = false;
    /**
     * Copy of the first bitmap ever given to setImageBitmap. Later calls, including those from
     * undo and redo, don't replace it, so REDRAW always paints from it.
     */
    private Bitmap orgBit;
    /**
     * Canvas bound to blurredBitmap and rebuilt on each setImageBitmap. It is null until the first
     * image arrives, which makes onDraw skip all editing.
     */
    Canvas drawCanvas;

    /**
     * Parallel history lists. Entry i of each describes change i, and bitmapsIndx holds the image
     * from before that change. curIndx is the last applied change, -1 when none.
     */
    private ArrayList<Bitmap> bitmapsIndx = new ArrayList<>();
    private ArrayList<Path> changesIndx = new ArrayList<>();
    private ArrayList<Integer> brushIndx = new ArrayList<>();
    private ArrayList<Integer> modeIndx = new ArrayList<>();
    private ArrayList<Vector<Point>> vectorPoints = new ArrayList<>();
    private ArrayList<Boolean> lassoIndx = new ArrayList<>();
    private int curIndx = -1;
    /**
     * Image after the newest change, which no snapshot holds. undoChange saves it, and redoChange
     * shows it when stepping onto the last change.
     */
    private Bitmap redoTopBitmap = null;

    /**
     * Each size has a base pixel value (the field ending in 1) and a working value, which is the
     * base divided by the current scale.
     */
    private int brushSize = 18;
    private int targetBrushSize = 18;
    private int brushSize1 = 18;
    private int targetBrushSize1 = 18;

    Paint circlePaint = new Paint();
    Paint paint = new Paint(), erPaint = new Paint(), erPaint1 = new Paint();
    Path drawPath = new Path(), tPath = new Path(), lPath = new Path();
    private UndoRedoListener undoRedoListener;
    private int TOLERANCE = 30;
    public ProgressDialog pd = null;
    Bitmap blurredBitmap = null, targetBitmap = null, lassoBitmap = null;
    /**
     * Mode constants plus the current mode. NONE is 0 and is what getLastChangeMode returns with
     * no history. onTouch records no brush data in TARGET or LASSO.
     */
    private int NONE = 0, ERASE = 1, TARGET = 2, LASSO = 3, REDRAW = 4, MODE = ERASE;
    private boolean insidCutEnable = true, isAutoRunning = false;
    boolean isMoved = false;
    int outlineWidth;

    public void setUndoRedoListener(UndoRedoListener undoRedoListener) {
        this.undoRedoListener = undoRedoListener;
    }

    /**
     * Told after each new change, undo and redo whether undo and redo are possible, with the count
     * of changes behind curIndx (current) and ahead of it (total).
     */
    public interface UndoRedoListener {
        void enableUndo(boolean enable, int current);

        void enableRedo(boolean enable, int total);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * onAction receives the raw action of every one-finger event; onActionCompleted receives the
     * mode after a new change has been recorded.
     */
    public interface ActionListener {
        void onAction(int action);

        void onActionCompleted(int MODE);
    }

    public BlurringView(Context context) {
        super(context);
        outlineWidth = ImageUtils.dpToPx(getContext(), 2);
        initPaint(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineWidth = ImageUtils.dpToPx(getContext(), 2);
        initPaint(context);
    }

    /**
     * Creates the gesture detector and the paints. dp sizes are converted to pixels, and stroke
     * widths are divided by scale, which is still 1 here since field initializers run first.
     * erPaint draws the solid brush outline and erPaint1 the dashed lasso outline.
     */
    private void initPaint(Context c) {
        mScaleGestureDetector = new ScaleGestureDetector(new ScaleGestureListener());
        ctx = c;

        setFocusable(true);
        setFocusableInTouchMode(true);

        brushSize = ImageUtils.dpToPx(getContext(), brushSize);
        brushSize1 = ImageUtils.dpToPx(getContext(), brushSize);
        targetBrushSize = ImageUtils.dpToPx(getContext(), 50);
        targetBrushSize1 = ImageUtils.dpToPx(getContext(), 50);

        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(updatebrushsize(brushSize1, scale));

        erPaint.setAntiAlias(true);
        erPaint.setColor(Color.RED);
        erPaint.setAntiAlias(true);
        erPaint.setStyle(Paint.Style.STROKE);
        erPaint.setStrokeJoin(Paint.Join.MITER);
        erPaint.setStrokeWidth(updatebrushsize(outlineWidth, scale));

        erPaint1.setAntiAlias(true);
        erPaint1.setColor(Color.RED);
        erPaint1.setAntiAlias(true);
        erPaint1.setStyle(Paint.Style.STROKE);
        erPaint1.setStrokeJoin(Paint.Join.MITER);
        erPaint1.setStrokeWidth(updatebrushsize(outlineWidth, scale));
        erPaint1.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored, and the current image stays.
        if (bm != null) {
            if (orgBit == null) {
                orgBit = bm.copy(bm.getConfig(), true);
            }
            width = bm.getWidth();
            height = bm.getHeight();
            // A fresh bitmap is made on each call, so snapshots passed in by undo and redo are
            // copied into it and never edited in place.
            blurredBitmap = Bitmap.createBitmap(width, height, bm.getConfig());
            drawCanvas = new Canvas();
            drawCanvas.setBitmap(blurredBitmap);
            drawCanvas.drawBitmap(bm, 0, 0, null);

            if (isSelected) {
                enableTouchClear(isSelected);
            }
            // The view displays blurredBitmap itself, so edits drawn through drawCanvas appear on
            // the next invalidate.
            super.setImageBitmap(blurredBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (drawCanvas != null) {
            // Commits the pending path with the mode's paint. onTouch adds segments to tPath only
            // in REDRAW, so in ERASE this draws nothing.
            if (!updateOnly && isTouched) {
                paint = getPaintByMode(MODE, brushSize);
                if (tPath != null) drawCanvas.drawPath(tPath, paint);
                isTouched = false;
            }

            // TARGET guides: a circle of targetBrushSize around the working point, a dot at the
            // finger below it, and a cross through the point.
            if (MODE == TARGET) {
                circlePaint = new Paint();
                //outer Circle
                circlePaint.setColor(Color.RED);
                erPaint.setStrokeWidth(updatebrushsize(outlineWidth, scale));
                canvas.drawCircle(touchX, touchY, targetBrushSize / 2, erPaint);

                //main point
                canvas.drawCircle(touchX, touchY + offset, updatebrushsize(ImageUtils.dpToPx(getContext(), 7), scale), circlePaint);

                //Center Plus
                circlePaint.setStrokeWidth(updatebrushsize(ImageUtils.dpToPx(getContext(), 1), scale));
                canvas.drawLine(touchX - targetBrushSize / 2, touchY, touchX + targetBrushSize / 2, touchY, circlePaint);
                canvas.drawLine(touchX, touchY - targetBrushSize / 2, touchX, touchY + targetBrushSize / 2, circlePaint);

                drawOnLasso = true;
            }

            // Same guides as TARGET, plus the dashed lasso path while drawOnLasso is false.
            if (MODE == LASSO) {
                circlePaint = new Paint();
                //outer Circle
                circlePaint.setColor(Color.RED);
                erPaint.setStrokeWidth(updatebrushsize(outlineWidth, scale));
                canvas.drawCircle(touchX, touchY, targetBrushSize / 2, erPaint);

                //main point
                canvas.drawCircle(touchX, touchY + offset, updatebrushsize(ImageUtils.dpToPx(getContext(), 7), scale), circlePaint);

                //Center Plus
                circlePaint.setStrokeWidth(updatebrushsize(ImageUtils.dpToPx(getContext(), 1), scale));
                canvas.drawLine(touchX - targetBrushSize / 2, touchY, touchX + targetBrushSize / 2, touchY, circlePaint);
                canvas.drawLine(touchX, touchY - targetBrushSize / 2, touchX, touchY + targetBrushSize / 2, circlePaint);

                if (!drawOnLasso) {
                    erPaint1.setStrokeWidth(updatebrushsize(outlineWidth, scale));
                    canvas.drawPath(lPath, erPaint1);
                }
            }

            if (MODE == ERASE || MODE == REDRAW) {
                circlePaint = new Paint();
                circlePaint.setColor(Color.RED);
                erPaint.setStrokeWidth(updatebrushsize(outlineWidth, scale));
                // brushSize / 2 is integer division, so an odd size loses half a pixel: 37 gives
                // 18.
                float half = brushSize / 2;
                canvas.drawRect(touchX - half, touchY - half, touchX + half, touchY + half, erPaint);
                canvas.drawCircle(touchX, touchY + offset, updatebrushsize(ImageUtils.dpToPx(getContext(), 7), scale), circlePaint);

                if (rectanglesToBlur != null) {
                    // The snapshot is taken before the loop below blurs this stroke's squares, and
                    // the redo history past it is then dropped.
                    if (shallAddToUndoAndRedo) {
                        addToUndoableIndex(blurredBitmap);
                        clearNextChanges();
                    }
                    // prev is the last square that was not skipped, in the map's iteration order,
                    // which HashMap does not tie to touch order.
                    RectF2 prev = null;
                    for (String key : rectanglesToBlur.keySet()) {
                        RectF2 value = rectanglesToBlur.get(key);
                        // An IllegalArgumentException from one square is swallowed, and the loop
                        // goes on with the next.
                        try {
                            // A square whose blurRadius is 1 counts as not yet blurred. After
                            // blurring, its field holds blurRadius, so later draws pass over it.
                            // Squares are never blurred in REDRAW.
                            if (MODE == ERASE && value.blurRadius == 1) {
                                // Skips a square whose horizontal span overlaps an already blurred
                                // prev: for example prev 100..136 with value.left 110, or value
                                // 90..126 with prev.left 100. Only x is compared, and a skipped
                                // square does not become prev.
                                if (prev != null && prev.blurRadius != 1) {
                                    boolean shallBlur = false;
                                    if (prev.left < value.left && value.left < prev.right) { //left is between
                                        shallBlur = true;
                                    }
                                    if (prev.left > value.left && value.right > prev.left) { //prev left is between
                                        shallBlur = true;
                                    }
                                    if (shallBlur) continue;
                                }
                                BlurBuilder.blurPartialWithoutCopy(blurredBitmap, value, blurRadius);
                                value.blurRadius = blurRadius;
                            }
                            prev = value;
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }

            updateOnly = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (motionEvent.getPointerCount() == 1) {
            if (actionListener != null) {
                actionListener.onAction(motionEvent.getAction());
            }

            //Touch listener for Erase and REDRAW
            if ((MODE == ERASE || MODE == REDRAW)) {
                touchX = motionEvent.getX();
                // touchY can become negative when the finger is within offset pixels of the top.
                touchY = motionEvent.getY() - offset;
                isTouched = true;
                float half = brushSize / 2;
                RectF2 rect = new RectF2(touchX - half, touchY - half, touchX + half, touchY + half);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        paint.setStrokeWidth(brushSize);
                        tPath = new Path();
                        drawPath.moveTo(touchX, touchY);
                        pathForDirectErase = new Path();
                        pathForDirectErase.moveTo(touchX, touchY);

                        rectanglesToBlur.put(String.valueOf(touchX + 95 + touchY), rect);
                        // Arms one snapshot for this stroke, which onDraw takes.
                        shallAddToUndoAndRedo = true;
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rectanglesToBlur.put(String.valueOf(touchX + 95 + touchY), rect);
                        if (MODE == REDRAW) {
                            // The first MOVE starts the path, and later ones add straight
                            // segments.
                            if (tPath.isEmpty()) tPath.moveTo(touchX, touchY);
                            else tPath.lineTo(touchX, touchY);
                        }
                        invalidate();
                        if (tPath != null) isMoved = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Drops the stroke's squares; pixels already blurred stay in
                        // blurredBitmap.
                        rectanglesToBlur.clear();
                        break;
                    default:
                        // Other actions, such as ACTION_CANCEL, return false without invalidating.
                        return false;
                }

            }
        } else {
            mScaleGestureDetector.onTouchEvent((View) v.getParent(), motionEvent);
            invalidate();
        }

        return true;
    }


    /**
     * Applies one gesture step. It keeps the view in place while switching the pivot, pans by the
     * focus shift, then multiplies the scale and clamps it: 4.0 × 2.5 = 10 clamps to 8.0 with the
     * default bounds. updateOnScale then shrinks the brush and offset to match.
     */
    private void move(View view, TransformInfo info) {
        computeRenderOffset(view, info.pivotX, info.pivotY);
        adjustTranslation(view, info.deltaX, info.deltaY);

        // Assume that scaling still maintains aspect ratio.
        float scale = view.getScaleX() * info.deltaScale;
        scale = Math.max(info.minimumScale, Math.min(info.maximumScale, scale));
        view.setScaleX(scale);
        view.setScaleY(scale);
        updateOnScale(scale);

        invalidate();
    }


    /**
     * Maps the delta through the view's current matrix before adding it to the translation, so the
     * pan follows the view's scale.
     */
    private static void adjustTranslation(View view, float deltaX, float deltaY) {
        float[] deltaVector = {deltaX, deltaY};
        view.getMatrix().mapVectors(deltaVector);
        view.setTranslationX(view.getTranslationX() + deltaVector[0]);
        view.setTranslationY(view.getTranslationY() + deltaVector[1]);
    }

    /**
     * Changing the pivot would shift where the view is drawn. Mapping the origin before and after
     * the change and subtracting the difference from the translation cancels that shift.
     */
    private static void computeRenderOffset(View view, float pivotX, float pivotY) {
        if (view.getPivotX() == pivotX && view.getPivotY() == pivotY) {
            return; // don't waste time if the offset is already computed
        }

        float[] prevPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(prevPoint);

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);

        float[] currPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(currPoint);

        float offsetX = currPoint[0] - prevPoint[0];
        float offsetY = currPoint[1] - prevPoint[1];

        view.setTranslationX(view.getTranslationX() - offsetX);
        view.setTranslationY(view.getTranslationY() - offsetY);
    }


    /**
     * mPivotX, mPivotY and mPrevSpanVector are set only in onScaleBegin, so each onScale measures
     * against the gesture's starting focus and span.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Vector2D mPrevSpanVector = new Vector2D(0f, 0f);
        private float mPivotX;
        private float mPivotY;

        @Override
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();
            mPrevSpanVector.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onScale(View view, ScaleGestureDetector detector) {
            // Disabled transforms get neutral values: scale factor 1, angle 0 and no pan.
            TransformInfo info = new TransformInfo();
            info.deltaScale = isScaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.deltaAngle = isRotateEnabled ? Vector2D.getAngle(mPrevSpanVector, detector.getCurrentSpanVector()) : 0.0f;
            info.deltaX = isTranslateEnabled ? detector.getFocusX() - mPivotX : 0.0f;
            info.deltaY = isTranslateEnabled ? detector.getFocusY() - mPivotY : 0.0f;
            info.pivotX = mPivotX;
            info.pivotY = mPivotY;
            info.minimumScale = minimumScale;
            info.maximumScale = maximumScale;

            move(view, info);
            return false;
        }
    }

    /**
     * Holds one gesture step passed from onScale to move.
     */
    private class TransformInfo {
        public float deltaScale;
        public float deltaAngle;
        public float deltaX;
        public float deltaY;
        public float maximumScale;
        public float minimumScale;
        public float pivotX;
        public float pivotY;
    }


    /**
     * Saves a copy of bitmap as the snapshot for the coming change, records its brush size, mode
     * and insidCutEnable at curIndx+1, then advances curIndx. If copying fails, the Error (such as
     * OutOfMemoryError) or Exception is logged and curIndx stays. The flag is cleared either way.
     */
    private void addToUndoableIndex(Bitmap bitmap) {
        try {
            // Appended at the end, while the other lists insert at curIndx+1; the two positions
            // match when no entry lies past curIndx.
            bitmapsIndx.add(bitmap.copy(bitmap.getConfig(), true));
            changesIndx.add(curIndx + 1, null);
            brushIndx.add(curIndx + 1, brushSize);
            modeIndx.add(curIndx + 1, MODE);
            vectorPoints.add(curIndx + 1, null);
            lassoIndx.add(curIndx + 1, insidCutEnable);
            // Empties the REDRAW path so it is not drawn again on a later frame.
            if (tPath != null) tPath.reset();

            curIndx++;
            log("Added to addToUndoableIndex "+ curIndx);
        } catch (java.lang.Error e) {
            e.printStackTrace();
            log("Err aki : ----- " + e);
        } catch (Exception e) {
            e.printStackTrace();
            log("Exp aki : ----- " + e);
        }
        shallAddToUndoAndRedo = false;
    }

    /**
     * Removes every entry after curIndx from all six lists and recycles the removed snapshots,
     * then reports undo on with curIndx+1 changes and redo off. It runs right after a new
     * snapshot, so a new stroke discards the redo history.
     */
    private void clearNextChanges() {
        //To keep only changes upto Current position in Undo we need to clear others
        int i = changesIndx.size();
        Bitmap b;
        Log.i("testings", "ClearNextChange Curindx " + curIndx + " Size "+ i);
        int next = curIndx + 1;
        // The size is re-read after each removal; removing repeatedly at index next walks the tail
        // from front to back.
        for (; i > next; i = changesIndx.size()) {
            Log.i("testings", " indx "+ next);

            changesIndx.remove(next);
            brushIndx.remove(next);
            modeIndx.remove(next);
            vectorPoints.remove(next);
            lassoIndx.remove(next);

            b = bitmapsIndx.remove(next);

            if (b != null && !b.isRecycled()) {
                b.recycle();

            }
        }
        if (undoRedoListener != null) {
            undoRedoListener.enableUndo(true, curIndx + 1);
            undoRedoListener.enableRedo(false, modeIndx.size() - (curIndx + 1));
        }

        if (actionListener != null) {
            actionListener.onActionCompleted(MODE);
        }
    }

    /**
     * Recycles the bitmaps of the modes being left, and resets the lasso flags when leaving LASSO.
     * onTouch and onDraw read the new mode from the next event or frame.
     */
    public void setMODE(int MODE) {
        this.MODE = MODE;
        if (MODE != TARGET && targetBitmap != null) {
            targetBitmap.recycle();
            targetBitmap = null;
        }

        if (MODE != LASSO) {
            drawOnLasso = true;
            drawLasso = false;
            if (lassoBitmap != null) {
                lassoBitmap.recycle();
                lassoBitmap = null;
            }
        }
    }

    /**
     * Builds a fresh round stroke paint and also stores it in paint. ERASE clears pixels to
     * transparent. REDRAW fills the stroke from orgBit through a shader anchored at the bitmap
     * origin, so each pixel gets the original pixel at the same place. orgBit is set here, because
     * onDraw only calls this after setImageBitmap.
     */
    private Paint getPaintByMode(int MODE, int brushSize) {
        paint = new Paint();
        paint.setAlpha(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(brushSize);
        if (MODE == ERASE) {
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        if (MODE == REDRAW) {
            paint.setColor(Color.WHITE);
            BitmapShader b = new BitmapShader(orgBit, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(b);
        }
        return paint;
    }

    /**
     * Mode of the last applied change, or NONE (0) when nothing is applied.
     */
    public int getLastChangeMode() {
        if (curIndx < 0) return NONE;
        return modeIndx.get(curIndx);
    }

    /**
     * The offset is given in dp. It is stored as given for getOffset, and as pixels divided by
     * scale for drawing: if dpToPx gives 200 and scale is 2, offset is 100. updateOnly keeps the
     * next draw from committing the stroke.
     */
    public void setOffset(int offset) {
        this.offset1 = offset;
        this.offset = (int) updatebrushsize(ImageUtils.dpToPx(ctx, offset), scale);
        updateOnly = true;
    }

    public int getOffset() {
        return offset1;
    }

    /**
     * radius in dp becomes the base brush size, and the working size is that base divided by
     * scale.
     */
    public void setRadius(int radius) {
        this.brushSize1 = ImageUtils.dpToPx(getContext(), radius);
        brushSize = (int) updatebrushsize(brushSize1, scale);
        updateOnly = true;
    }

    public void setBlurRadius(int radius) {
        blurRadius = radius;
    }

    /**
     * Current view scale, set by updateOnScale; every base size is divided by it. It starts at 1,
     * and move keeps later values within minimumScale..maximumScale.
     */
    float scale = 1;

    /**
     * Recomputes the working sizes from their bases so they keep their on-screen size. A 36 px
     * brush at scale 2 becomes 18, which the scaled view draws as 36.
     */
    public void updateOnScale(float scale) {
        Log.i("testings", "Scale " + scale + "  Brushsize  "+brushSize);
        this.scale = scale;

        brushSize = (int) updatebrushsize(brushSize1, scale);
        targetBrushSize = (int) updatebrushsize(targetBrushSize1, scale);
        offset = (int) updatebrushsize(ImageUtils.dpToPx(ctx, offset1), scale);
    }

    /**
     * Float division of a size by the scale; callers cast the result back to int, which truncates.
     */
    public float updatebrushsize(int brushsize1, float s) {
        return brushsize1 / s;
    }

    public void setThreshold(int tolerance) {
        TOLERANCE = tolerance;

        if (curIndx >= 0) {
            Log.i("testings", " Threshold " + tolerance + "  " + (modeIndx.get(curIndx) == TARGET));

        }
    }

    public boolean isTouchEnable() {
        return isSelected;
    }

    public void enableTouchClear(boolean enable) {
        isSelected = enable;
        if (enable)
            setOnTouchListener(this);
        else setOnTouchListener(null);
    }

    /**
     * Shows the image from before change curIndx, then steps back. For example, with three changes
     * and curIndx 2, the live image goes to redoTopBitmap, snapshot 2 is shown and curIndx becomes
     * 1. Undo turns off at -1.
     */
    public void undoChange() {
        drawLasso = false;

        log("undoChange : " + curIndx + " | " + changesIndx.size());
        if (curIndx >= 0) {
            // setImageBitmap assigns a new blurredBitmap, so the bitmap kept here is not drawn
            // into again.
            if (curIndx == changesIndx.size() - 1) redoTopBitmap = blurredBitmap;
            redrawCanvas();
            --curIndx;

            Log.i("testings", " Curindx " + curIndx + "  " + changesIndx.size());

            if (undoRedoListener != null) {
                undoRedoListener.enableUndo(true, curIndx + 1);
                undoRedoListener.enableRedo(true, bitmapsIndx.size() - (curIndx + 1));
            }
            if (curIndx < 0 && undoRedoListener != null) {

                undoRedoListener.enableUndo(false, curIndx + 1);
            }
        }
    }

    /**
     * Steps forward and shows the image after that change: snapshot curIndx+1 (the image before
     * the next change), or redoTopBitmap for the newest. For example, with three changes and
     * curIndx 1, curIndx becomes 2, index 3 is past the list, so redoTopBitmap is shown and redo
     * turns off.
     */
    public void redoChange() {
        drawLasso = false;
        log("undoChange : " + curIndx + " | " + changesIndx.size());

        if (curIndx + 1 < changesIndx.size()) {
            curIndx++;
            setImageBitmap(curIndx + 1 < bitmapsIndx.size() ? bitmapsIndx.get(curIndx + 1) : redoTopBitmap);
            if (undoRedoListener != null) {
                undoRedoListener.enableUndo(true, curIndx + 1);
                undoRedoListener.enableRedo(true, modeIndx.size() - (curIndx + 1));
            }

            if (curIndx + 1 >= changesIndx.size() && undoRedoListener != null) {
                undoRedoListener.enableRedo(false, modeIndx.size() - (curIndx + 1));
            }
        }
    }

    /**
     * Snapshot i holds the image from before change i. Undo therefore shows snapshot curIndx
     * before decrementing it. An index below 0 clamps to snapshot 0, the image from before the
     * first change.
     */
    private void redrawCanvas() {
        log("redrawCanvas : " + curIndx);
        int index = curIndx <= 0 ? 0 : curIndx;
        setImageBitmap(bitmapsIndx.get(index));
    }

    /**
     * The else branch keeps only the part of the image inside lPath. It copies the bitmap and
     * clears drawCanvas to color 0 (NONE). It then fills the path with an opaque default paint and
     * draws the copy with SRC_IN, so pixels remain only where the path was filled.
     */
    private void drawLassoPath(Path lPath, boolean newPath) {
        Log.i("testings", newPath + " New PAth false " + lPath.isEmpty());

        if (newPath) {
            Paint lpaint = new Paint();
            lpaint.setAntiAlias(true);
            lpaint.setColor(Color.TRANSPARENT);
            lpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            drawCanvas.drawPath(lPath, lpaint);
        } else {
            Bitmap temp = blurredBitmap.copy(blurredBitmap.getConfig(), true);
            Canvas c = new Canvas(temp);
            c.drawBitmap(blurredBitmap, 0, 0, null);

            drawCanvas.drawColor(NONE, PorterDuff.Mode.CLEAR);


            Paint lpaint = new Paint();
            lpaint.setAntiAlias(true);
            drawCanvas.drawPath(lPath, lpaint);

            lpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            drawCanvas.drawBitmap(temp, 0, 0, lpaint);

            temp.recycle();
        }
        drawOnLasso = true;
    }

    /**
     * Recycles every non-null snapshot not already recycled and ignores failures; the lists and
     * curIndx keep their entries.
     */
    public void recycleTempBitmapsIndx() {
        for (Bitmap b : bitmapsIndx) {
            if (b != null) try {
                if (!b.isRecycled()) {
                    b.recycle();
                }
            } catch (Exception e) {
                //Do nothing
            }
        }
    }

    /**
     * Returns a mutable copy, so later edits in the view and changes made by the caller don't
     * affect each other.
     */
    public Bitmap getFinalBitmap() {
        return blurredBitmap.copy(blurredBitmap.getConfig(), true);
    }

    public static void log(String msg) {
        FbbUtils.log(BlurringView.class.getSimpleName(), msg);
    }

    /**
     * Position 0 maps to offset itself, and position p maps to (p-1)*listSize + offset; for
     * example offset 2, pos 3 and listSize 5 give 12. Positions 0 and 1 both give offset.
     */
    public int getIndex(int offset, int pos, int listSize) {
        if (pos == 0) {
            return offset;
        } else {
            return (((pos - 1) * listSize) + offset);
        }
    }
}

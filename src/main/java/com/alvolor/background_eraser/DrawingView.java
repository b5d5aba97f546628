/*
 * Keeps two bitmaps: orgBit, an immutable copy of the image passed to setImageBitmap, and
 * currentBitmap, a mutable copy that drawCanvas paints into and the ImageView shows. onTouch turns
 * touch events into edits on drawCanvas according to MODE, and onDraw overlays the lasso, the
 * brush circle and the finger dot. Before each change a copy of currentBitmap goes onto
 * undoBitmaps, and undoChange and redoChange swap whole bitmaps between the two lists.
 * setImageBitmap must be called before any editing, because every edit writes through drawCanvas.
 */
package com.alvolor.background_eraser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the working bitmap and edits it by touch: ERASE clears and REDRAW restores the original
 * pixels along the finger path, TARGET erases the connected area of similar colour around the
 * touched point, and LASSO draws a closed path that enableInsideCut then cuts away (inside) or
 * keeps (outside). The brush works offset pixels above the finger; the red dot marks the finger.
 * Every change can be undone and redone.
 */
public class DrawingView extends ImageView implements View.OnTouchListener {
    /**
     * Values for MODE; with NONE, touches change nothing and onDraw draws no overlay.
     */
    public static final int NONE = 0, ERASE = 1, TARGET = 2, LASSO = 3, REDRAW = 4;
    /**
     * Reported through onActionCompleted when a lasso has been drawn and waits for a cut.
     */
    public static final int LASSO_DRAWN = 5;

    /**
     * Shown while autoErase runs on its background thread; a new dialog is assigned on each auto
     * erase and dismissed when the result is posted back.
     */
    public ProgressDialog pd = null;
    /**
     * orgBit is only read, as the REDRAW shader source; currentBitmap is replaced on undo, redo
     * and auto erase, so setCurrentBitmap must rebuild drawCanvas each time.
     */
    private Bitmap orgBit, currentBitmap;
    private Canvas drawCanvas;
    private int MODE = NONE;
    /**
     * offset1 is kept in dp, and radius1 and targetRadius1 in px; offset, radius and targetRadius
     * are the same sizes in view units for the current zoom, derived in updateOnScale.
     */
    private int offset1 = 0, offset = 0;
    private int radius1, radius, targetRadius1, targetRadius;
    private float scale = 1;
    private int threshold = 30;
    /**
     * The brush point, already moved up by offset from the finger.
     */
    private float touchX = 100, touchY = 100;
    private Path strokePath, lassoPath;
    /**
     * Set when ACTION_UP closes the lasso; later moves are then ignored, and enableInsideCut only
     * cuts while it is set.
     */
    private boolean isLassoClosed = false;
    /**
     * Touch point of the latest TARGET change; addToUndo, undo and redo clear it, so a non-null
     * value means the last change was an auto erase.
     */
    private Point lastTargetPoint;
    /**
     * Snapshots taken before each change, oldest first; the last one is the base that autoErase
     * erases from.
     */
    private final ArrayList<Bitmap> undoBitmaps = new ArrayList<>();
    /**
     * Bitmaps taken back by undo, most recent last; any new change recycles and empties them.
     */
    private final ArrayList<Bitmap> redoBitmaps = new ArrayList<>();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ActionListener actionListener;
    private UndoRedoListener undoRedoListener;

    public interface ActionListener {
        /**
         * The MotionEvent action of every touch: 0 down, 1 up, 2 move.
         */
        void onAction(int action);

        /**
         * Receives ERASE or REDRAW after a stroke, TARGET after an auto erase, LASSO after a cut,
         * or LASSO_DRAWN once a lasso is closed.
         */
        void onActionCompleted(int mode);
    }

    public interface UndoRedoListener {
        void enableUndo(boolean enable, int numberOfUndoableChanges);

        void enableRedo(boolean enable, int numberOfRedoableChanges);
    }

    public DrawingView(Context context) {
        super(context);
        radius1 = ImageUtils.dpToPx(context, 20);
        targetRadius1 = ImageUtils.dpToPx(context, 25);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.RED);
        fingerPaint.setColor(Color.RED);
        // Derives the view-unit sizes at zoom 1 from the default radii.
        updateOnScale(1);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setUndoRedoListener(UndoRedoListener undoRedoListener) {
        this.undoRedoListener = undoRedoListener;
    }

    /**
     * The given bitmap becomes the original that REDRAW restores from; the view edits a copy.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        orgBit = bm.copy(Bitmap.Config.ARGB_8888, false);
        setCurrentBitmap(bm.copy(Bitmap.Config.ARGB_8888, true));
    }

    private void setCurrentBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        // A new canvas for every new bitmap, so later strokes land on the bitmap that is shown.
        drawCanvas = new Canvas(bitmap);
        super.setImageBitmap(bitmap);
    }

    public Bitmap getFinalBitmap() {
        // A copy, so later edits in the view leave the returned bitmap unchanged.
        return currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setMODE(int MODE) {
        this.MODE = MODE;
        // A lasso that is unfinished or not yet cut is dropped on every mode change.
        lassoPath = null;
    }

    public void enableTouchClear(boolean enable) {
        setOnTouchListener(enable ? this : null);
    }

    public int getOffset() {
        return offset1;
    }

    /**
     * The offset is in dp.
     */
    public void setOffset(int offset) {
        offset1 = offset;
        // Recomputes the view-unit sizes at the current zoom.
        updateOnScale(scale);
    }

    /**
     * The brush radius is in dp.
     */
    public void setRadius(int radius) {
        radius1 = ImageUtils.dpToPx(getContext(), radius);
        updateOnScale(scale);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Sizes are divided by the zoom of the parent, so they stay the same on screen.
     */
    public void updateOnScale(float scale) {
        this.scale = scale;
        // For example, radius1 40 px at zoom 2 gives radius 20 view units, which the zoomed view
        // shows as 40 px again; the cast truncates.
        radius = (int) (radius1 / scale);
        targetRadius = (int) (targetRadius1 / scale);
        offset = (int) (ImageUtils.dpToPx(getContext(), offset1) / scale);
    }

    /**
     * Repeats the last auto erase with the current threshold, if it was the last change.
     */
    public void updateThreshHold() {
        // lastTargetPoint being set means the top snapshot is the state before that auto erase, so
        // the new threshold replaces the previous result instead of stacking on it.
        if (lastTargetPoint != null && !undoBitmaps.isEmpty()) autoErase();
    }

    /**
     * Cuts the drawn lasso: inside erases the area in the path, otherwise everything outside it.
     */
    public void enableInsideCut(boolean inside) {
        // Without a closed lasso nothing is cut and no undo entry is made.
        if (lassoPath == null || !isLassoClosed) return;
        addToUndo();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (inside) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawCanvas.drawPath(lassoPath, paint);
        } else {
            Bitmap copy = currentBitmap.copy(Bitmap.Config.ARGB_8888, false);
            // Outside cut: the image is cleared, the lasso is filled with the opaque default
            // paint, and SRC_IN then draws the saved copy only where that fill is, so just the
            // inside survives.
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawCanvas.drawPath(lassoPath, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            drawCanvas.drawBitmap(copy, 0, 0, paint);
        }
        // The lasso is used up by the cut.
        lassoPath = null;
        invalidate();
        onChangeCompleted(LASSO);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (actionListener != null) actionListener.onAction(action);
        touchX = event.getX();
        // The brush works offset units above the finger, so the finger does not hide it.
        touchY = event.getY() - offset;
        switch (MODE) {
            case ERASE:
            case REDRAW:
                if (action == MotionEvent.ACTION_DOWN) {
                    addToUndo();
                    strokePath = new Path();
                    strokePath.moveTo(touchX, touchY);
                }
                // Moves with no stroke begun by a down in ERASE or REDRAW are ignored.
                if (strokePath == null) break;
                strokePath.lineTo(touchX, touchY);
                // The whole path is drawn again on every event; CLEAR and SRC give the same pixels
                // when painted twice, so the repeats do not build up.
                drawCanvas.drawPath(strokePath, getStrokePaint());
                if (action == MotionEvent.ACTION_UP) {
                    strokePath = null;
                    onChangeCompleted(MODE);
                }
                break;
            case TARGET:
                // TARGET acts only when the finger lifts, at that point.
                if (action == MotionEvent.ACTION_UP) {
                    addToUndo();
                    // Set after addToUndo, which clears lastTargetPoint.
                    lastTargetPoint = new Point((int) touchX, (int) touchY);
                    autoErase();
                }
                break;
            case LASSO:
                if (action == MotionEvent.ACTION_DOWN) {
                    lassoPath = new Path();
                    lassoPath.moveTo(touchX, touchY);
                    isLassoClosed = false;
                } else if (lassoPath != null && !isLassoClosed) {
                    lassoPath.lineTo(touchX, touchY);
                    if (action == MotionEvent.ACTION_UP) {
                        lassoPath.close();
                        isLassoClosed = true;
                        onChangeCompleted(LASSO_DRAWN);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    private Paint getStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is the brush diameter.
        paint.setStrokeWidth(radius * 2);
        if (MODE == ERASE) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            // The shader maps orgBit onto the same coordinates and SRC replaces pixels including
            // alpha, so erased areas get their original pixels back; CLAMP repeats the edge pixels
            // beyond orgBit.
            paint.setShader(new BitmapShader(orgBit, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        return paint;
    }

    /**
     * Erases, starting from the state before the current auto change, the connected pixels whose
     * colour differs from the touched one by at most the threshold in each channel.
     */
    private void autoErase() {
        // Values are captured before the thread starts, so later changes to the threshold or point
        // do not affect this run.
        final Bitmap base = undoBitmaps.get(undoBitmaps.size() - 1);
        final Point point = lastTargetPoint;
        final int tolerance = threshold;
        pd = ProgressDialog.show(getContext(), "", "Processing...", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = getAutoErasedBitmap(base, point.x, point.y, tolerance);
                // The pixel work runs off the main thread; the view is updated only in the posted
                // runnable.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The result replaces currentBitmap directly; the snapshot that autoErase
                        // started from stays on top of undoBitmaps.
                        setCurrentBitmap(result);
                        pd.dismiss();
                        invalidate();
                        onChangeCompleted(TARGET);
                    }
                });
            }
        }).start();
    }

    private static Bitmap getAutoErasedBitmap(Bitmap source, int x, int y, int tolerance) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth(), height = result.getHeight();
        // A touch outside the bitmap returns an unchanged copy.
        if (x < 0 || y < 0 || x >= width || y >= height) return result;
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int target = pixels[y * width + x];
        // A transparent touched pixel erases nothing.
        if (Color.alpha(target) == 0) return result;
        // Indices are marked when pushed, so each one enters the stack at most once and the stack
        // never exceeds pixels.length.
        boolean[] visited = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int size = 0;
        stack[size++] = y * width + x;
        visited[y * width + x] = true;
        while (size > 0) {
            int index = stack[--size];
            int color = pixels[index];
            // With tolerance 30 and target (200, 100, 50), a pixel (220, 90, 75) differs by 20, 10
            // and 25 and is erased; (240, 100, 50) differs by 40 in red and stops the fill there,
            // as does any transparent pixel.
            if (Color.alpha(color) == 0
                    || Math.abs(Color.red(color) - Color.red(target)) > tolerance
                    || Math.abs(Color.green(color) - Color.green(target)) > tolerance
                    || Math.abs(Color.blue(color) - Color.blue(target)) > tolerance) continue;
            pixels[index] = Color.TRANSPARENT;
            int px = index % width, py = index / width;
            // Four neighbours; -1 at an edge keeps the fill from wrapping into the next or
            // previous row.
            int[] neighbours = {px > 0 ? index - 1 : -1, px < width - 1 ? index + 1 : -1, py > 0 ? index - width : -1, py < height - 1 ? index + width : -1};
            for (int neighbour : neighbours) {
                if (neighbour >= 0 && !visited[neighbour]) {
                    visited[neighbour] = true;
                    stack[size++] = neighbour;
                }
            }
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private void addToUndo() {
        undoBitmaps.add(currentBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // A new change makes the redo branch unreachable, so its bitmaps are recycled.
        for (Bitmap bitmap : redoBitmaps) bitmap.recycle();
        redoBitmaps.clear();
        lastTargetPoint = null;
        notifyUndoRedoListener();
    }

    public void undoChange() {
        if (undoBitmaps.isEmpty()) return;
        // Bitmaps move between the lists without copying; the shown bitmap becomes the newest redo
        // entry.
        redoBitmaps.add(currentBitmap);
        setCurrentBitmap(undoBitmaps.remove(undoBitmaps.size() - 1));
        lastTargetPoint = null;
        lassoPath = null;
        notifyUndoRedoListener();
        invalidate();
    }

    public void redoChange() {
        if (redoBitmaps.isEmpty()) return;
        undoBitmaps.add(currentBitmap);
        setCurrentBitmap(redoBitmaps.remove(redoBitmaps.size() - 1));
        lastTargetPoint = null;
        lassoPath = null;
        notifyUndoRedoListener();
        invalidate();
    }

    private void notifyUndoRedoListener() {
        if (undoRedoListener == null) return;
        undoRedoListener.enableUndo(!undoBitmaps.isEmpty(), undoBitmaps.size());
        undoRedoListener.enableRedo(!redoBitmaps.isEmpty(), redoBitmaps.size());
    }

    private void onChangeCompleted(int mode) {
        notifyUndoRedoListener();
        if (actionListener != null) actionListener.onActionCompleted(mode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (MODE == NONE || currentBitmap == null) return;
        // Widths are divided by scale so the outline stays 2 dp on screen at any zoom.
        outlinePaint.setStrokeWidth(ImageUtils.dpToPx(getContext(), 2) / scale);
        if (lassoPath != null) canvas.drawPath(lassoPath, outlinePaint);
        // The circle shows the brush in ERASE and REDRAW and the larger target ring in TARGET and
        // LASSO.
        canvas.drawCircle(touchX, touchY, MODE == ERASE || MODE == REDRAW ? radius : targetRadius, outlinePaint);
        // The dot is drawn back at the real finger position.
        canvas.drawCircle(touchX, touchY + offset, ImageUtils.dpToPx(getContext(), 7) / scale, fingerPaint);
    }
}

/*
 * Drives a DrawingView in a Robolectric activity with real touch events, then checks the pixels of
 * its final bitmap and what its listeners reported. Setup sends every undo, redo and completion
 * callback, as a short string, into one list, and the helpers replay strokes and search that list
 * from its end, so each assertion checks the latest state. The first test covers erasing,
 * restoring with a finger offset, undo and redo. The second covers the colour-based auto erase,
 * with a threshold change, and the lasso's inside and outside cuts. Native graphics mode makes
 * getPixel return real drawn colours.
 */
package com.alvolor.background_eraser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The background eraser's editing of a bitmap, driven by touches as BackgroundEraserFragment sets it up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    private DrawingView view;
    /**
     * One log shared by both listeners, in arrival order: "undo:N" and "redo:N" carry the change
     * count, and "completed:M" carries the mode.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the view added below
        // gets a window and receives dispatched touches.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawingView(activity);
        activity.setContentView(view);
        view.setUndoRedoListener(new DrawingView.UndoRedoListener() {
            public void enableUndo(boolean enable, int changes) { heard.add("undo:" + changes); }
            public void enableRedo(boolean enable, int changes) { heard.add("redo:" + changes); }
        });
        view.setActionListener(new DrawingView.ActionListener() {
            public void onAction(int action) { }
            public void onActionCompleted(int mode) { heard.add("completed:" + mode); }
        });
        view.enableTouchClear(true);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all zero; only the action and position vary
        // between events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Points are x,y pairs: the first pair becomes DOWN, the last becomes UP, and every pair
     * between becomes MOVE. For example, stroke(50, 100, 100, 100, 150, 100) sends DOWN(50,100),
     * MOVE(100,100), UP(150,100); with only two pairs the loop runs zero times (i = 2 is not below
     * 4).
     */
    private void stroke(float... points) {
        touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length - 2; i += 2) touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    private int pixel(int x, int y) {
        // Reads the view's edited bitmap, not the picture handed to setImageBitmap.
        return view.getFinalBitmap().getPixel(x, y);
    }

    private String last(String prefix) {
        // Returns the newest entry with the prefix, or null if there is none, so a missing
        // callback shows up as "null" in the compared strings.
        for (int i = heard.size() - 1; i >= 0; i--) if (heard.get(i).startsWith(prefix)) return heard.get(i);
        return null;
    }

    @Test
    public void eraseAndRestoreAlongTheFingerWithUndoAndRedo() {
        Bitmap original = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.RED);
        view.setImageBitmap(original);
        view.setRadius(10);

        view.setMODE(DrawingView.ERASE);
        // The brush runs along y = 100 from x = 50 to 150 with radius 10, so (100,150), 50 px
        // below the line, is outside it.
        stroke(50, 100, 100, 100, 150, 100);
        assertEquals(Color.TRANSPARENT, pixel(100, 100));
        assertEquals(Color.RED, pixel(100, 150));
        assertEquals("the picture given is not touched", Color.RED, original.getPixel(100, 100));
        assertEquals("completed:" + DrawingView.ERASE, last("completed"));
        // One change can be undone and none can be redone.
        assertEquals("undo:1 redo:0", last("undo") + " " + last("redo"));

        view.undoChange();
        assertEquals(Color.RED, pixel(100, 100));
        assertEquals("redo:1", last("redo"));
        view.redoChange();
        assertEquals(Color.TRANSPARENT, pixel(100, 100));

        // restoring paints the original pixels back where the brush goes, the offset above the finger
        view.setOffset(20);
        view.setMODE(DrawingView.REDRAW);
        // With offset 20 the brush runs 20 px above the finger, along y = 100 from x = 50 to 120.
        // With radius 10 it reaches x = 130, so (140,100) stays erased.
        stroke(50, 120, 100, 120, 120, 120);
        assertEquals(Color.RED, pixel(100, 100));
        assertEquals(Color.TRANSPARENT, pixel(140, 100));
        assertEquals("undo:2", last("undo"));

        // a new change drops what could be redone
        view.undoChange();
        view.setMODE(DrawingView.ERASE);
        // The offset is still 20, so this erases along y = 40. After this new change the redo
        // count is 0, and redoChange leaves (100,100) transparent because the undone restore is
        // not reapplied.
        stroke(20, 60, 30, 60);
        assertEquals("redo:0", last("redo"));
        view.redoChange();
        assertEquals(Color.TRANSPARENT, pixel(25, 40));
        assertEquals(Color.TRANSPARENT, pixel(100, 100));
    }

    @Test
    public void autoEraseTakesTheTouchedColourAreaAndTheLassoCutsInsideOrOutside() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // Light grey square at 20..40, blue right half from x = 100, and a white square inside the
        // blue that is not connected to the white area.
        paint.setColor(Color.rgb(235, 235, 235));
        canvas.drawRect(20, 20, 40, 40, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 200, 200, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(150, 150, 170, 170, paint);
        view.setImageBitmap(picture);

        view.setMODE(DrawingView.TARGET);
        // A tap at one point: DOWN and UP at (60,60), with no MOVE.
        stroke(60, 60, 60, 60);
        awaitAutoErase();
        assertEquals(Color.TRANSPARENT, pixel(60, 60));
        assertEquals("a close colour is taken too", Color.TRANSPARENT, pixel(30, 30));
        assertEquals(Color.BLUE, pixel(120, 60));
        assertEquals("the same colour not connected stays", Color.WHITE, pixel(160, 160));

        // a tighter threshold redoes the last auto erase from the picture before it
        view.setThreshold(10);
        view.updateThreshHold();
        awaitAutoErase();
        assertEquals(Color.TRANSPARENT, pixel(60, 60));
        assertEquals(Color.rgb(235, 235, 235), pixel(30, 30));
        // The count stays at 1, so the threshold change replaced the earlier auto erase rather
        // than adding a change.
        assertEquals("undo:1", last("undo"));
        view.undoChange();
        assertEquals(Color.WHITE, pixel(60, 60));

        view.setMODE(DrawingView.LASSO);
        // A closed square from 110,10 to 190,90, lying wholly in the blue half.
        stroke(110, 10, 190, 10, 190, 90, 110, 90);
        assertEquals("completed:" + DrawingView.LASSO_DRAWN, last("completed"));
        assertEquals("drawing the lasso changes nothing yet", Color.BLUE, pixel(150, 50));
        view.enableInsideCut(true);
        assertEquals(Color.TRANSPARENT, pixel(150, 50));
        assertEquals(Color.BLUE, pixel(150, 120));

        view.undoChange();
        // Only the inside cut was undone. The auto erase had already been undone, so (60,60) turns
        // transparent here only because it lies outside the lasso.
        stroke(110, 10, 190, 10, 190, 90, 110, 90);
        view.enableInsideCut(false);
        assertEquals(Color.BLUE, pixel(150, 50));
        assertEquals(Color.TRANSPARENT, pixel(150, 120));
        assertEquals(Color.TRANSPARENT, pixel(60, 60));
    }

    private void awaitAutoErase() throws Exception {
        // The earlier completion entry is removed first, so the wait passes only on a new
        // completion and only once the progress dialog pd has closed.
        String done = "completed:" + DrawingView.TARGET;
        heard.remove(done);
        AppTestSupport.waitUntil(() -> heard.contains(done) && !view.pd.isShowing());
    }
}

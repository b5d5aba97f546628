/*
 * Writes JPEGs with a known red and blue split and an EXIF orientation tag, then loads them
 * through FileIconLoader and checks each thumbnail's size and where the colours land. The
 * asynchronous path is started with executeOnPreferredExecutor; the test waits until the task has
 * finished and the listener has reported exactly once. The listener's shallDoExifRotate answer
 * decides whether the picture is turned. The synchronous getBitmapIcon path and a missing file are
 * covered too.
 */
package com.alvolor.boilerplate.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.AppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Image thumbnails as ImageLayer loads them: sampled, fitted into the box, turned as the EXIF orientation says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileIconLoaderTest {
    private Application app;
    /**
     * Cleared on every load and holds one result; null stands for the error callback.
     */
    private final List<Bitmap> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
    }

    /** A camera-style JPEG: left half red, right half blue, with the given EXIF orientation. */
    private File photo(String name, int orientation) throws Exception {
        // The picture is 1200 × 600, a 2:1 ratio, so a turn shows as a swap of width and height.
        Bitmap bitmap = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 600, 600, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(600, 0, 1200, 600, paint);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Only the tag changes; the stored pixels stay unturned.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Runs the loader as ImageLayer does (listener asked on the main thread, result delivered there). */
    private Bitmap load(File file, final boolean rotate) throws Exception {
        heard.clear();
        final FileIconLoader loader = new FileIconLoader(app, file, new FileIconLoader.OnFileIconLoaderWithExifRotateListener() {
            public boolean shallDoExifRotate() { return rotate; }
            public void onFileIconLoadingComplete(Bitmap bitmap) { heard.add(bitmap); }
            public void onFileIconLoadingError() { heard.add(null); }
        }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        loader.executeOnPreferredExecutor();
        // Both conditions are needed: the task is finished and exactly one callback has arrived.
        AppTestSupport.waitUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED && heard.size() == 1);
        return heard.get(0);
    }

    /**
     * Loose bounds, because JPEG compression shifts the colours slightly.
     */
    private static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    @Test
    public void thumbnailFollowsTheExifOrientationOnlyWhenTheListenerAsks() throws Exception {
        File sideways = photo("sideways.jpg", ExifInterface.ORIENTATION_ROTATE_90);

        Bitmap upright = load(sideways, true);
        // The GOOD box gives 480 × 240 for the stored 2:1 picture; the 90-degree turn swaps this
        // to 240 × 480.
        assertEquals(new Size(240, 480), Size.from(upright));
        // turned clockwise: the left (red) half is now on top
        assertTrue(isRed(upright.getPixel(120, 60)));
        assertTrue(isBlue(upright.getPixel(120, 420)));

        Bitmap asStored = load(sideways, false);
        // Without the turn, red stays on the left and blue on the right.
        assertEquals(new Size(480, 240), Size.from(asStored));
        assertTrue(isRed(asStored.getPixel(60, 120)));
        assertTrue(isBlue(asStored.getPixel(420, 120)));

        // the synchronous icon never turns, and a smaller box keeps the aspect ratio
        Bitmap icon = FileIconLoader.getBitmapIcon(app, photo("flipped.jpg", ExifInterface.ORIENTATION_ROTATE_180), true,
                FileIconLoader.THUMBNAIL_SIZE.LOW);
        // The LOW box gives 160 × 80, still 2:1. (20,40) is in the left half, so it is red only if
        // the 180-degree tag was ignored.
        assertEquals(new Size(160, 80), Size.from(icon));
        assertTrue(isRed(icon.getPixel(20, 40)));

        // A missing file reaches the error callback, recorded as null.
        assertNull("a missing file reaches the listener as an error", load(new File(app.getCacheDir(), "gone.jpg"), true));
    }
}

package com.alvolor.background_eraser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // E.g. 20 dp at density 2.625 is 52.5, rounded to 53 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the bitmap to the largest size that fits into width x height, keeping its aspect
     * ratio.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // E.g. 1000 x 500 into 400 x 400 gives scale 0.4 and 400 x 200. Max(1) keeps a very thin
        // image from getting a zero side, which createScaledBitmap rejects.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A width x height bitmap filled with the drawable resource repeated in both directions.
     */
    public static Bitmap getTiledBitmap(Activity activity, int resId, int width, int height) {
        Bitmap tile = BitmapFactory.decodeResource(activity.getResources(), resId);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // drawPaint fills the whole bitmap, with the tile repeated from the top left.
        new Canvas(result).drawPaint(paint);
        return result;
    }

    /**
     * Keeps the pixels of original only where mask is opaque; both must have the same size.
     */
    public static Bitmap bitmapmasking(Bitmap original, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        Paint paint = new Paint();
        // DST_IN multiplies by the mask's alpha, so half-transparent mask pixels keep the original
        // half-transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }
}

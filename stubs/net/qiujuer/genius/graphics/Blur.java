// Small working replacement for Genius's Blur (net.qiujuer.genius.graphics), whose JNI can't load on the JVM: stack blur in Java.
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public class Blur {

    /** Blurs the bitmap in place (a mutable copy if it is immutable) and returns it. */
    public static Bitmap onStackBlurClip(Bitmap bitmap, int radius) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.setPixels(onStackBlurPixels(pixels, w, h, radius), 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Blurs w*h ARGB pixels in place with a triangle (stack) kernel of the given radius; returns the same array. */
    public static int[] onStackBlurPixels(int[] pixels, int w, int h, int radius) {
        if (radius < 1 || w < 1 || h < 1) {
            return pixels;
        }
        int[] tmp = new int[w * h];
        for (int y = 0; y < h; y++) {
            pass(pixels, tmp, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            pass(tmp, pixels, x, w, h, radius);
        }
        return pixels;
    }

    // One line of n pixels starting at off, step apart. The weight of a neighbour at distance k is r+1-|k|.
    // Moving one pixel on adds the r+1 pixels ahead (sumIn) and removes the r+1 behind (sumOut).
    private static void pass(int[] in, int[] out, int off, int step, int n, int r) {
        int div = (r + 1) * (r + 1);
        for (int i = 0; i < n; i++) {
            out[off + i * step] = 0;
        }
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = 0;
            int sumIn = 0;
            int sumOut = 0;
            for (int k = -r; k <= r; k++) {
                sum += (r + 1 - Math.abs(k)) * ch(in, off, step, n, k, shift);
            }
            for (int k = 1; k <= r + 1; k++) {
                sumIn += ch(in, off, step, n, k, shift);
            }
            for (int k = -r; k <= 0; k++) {
                sumOut += ch(in, off, step, n, k, shift);
            }
            for (int i = 0; i < n; i++) {
                out[off + i * step] |= (sum / div) << shift;
                sum += sumIn - sumOut;
                int next = ch(in, off, step, n, i + 1, shift);
                sumIn += ch(in, off, step, n, i + r + 2, shift) - next;
                sumOut += next - ch(in, off, step, n, i - r, shift);
            }
        }
    }

    private static int ch(int[] in, int off, int step, int n, int i, int shift) {
        i = i < 0 ? 0 : (i >= n ? n - 1 : i);
        return (in[off + i * step] >>> shift) & 0xff;
    }
}

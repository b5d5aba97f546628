// Small working replacement for libwebp's WebP (com.dstukalov.libwebp), which the registry does not serve: hands on to Bitmap.compress(WEBP).
package com.dstukalov.libwebp;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WebP {

    /** Writes the bitmap to file as WebP; returns "" on success, else the error message. */
    @SuppressWarnings("deprecation")
    public static String doConvert(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out) ? "" : "WebP encoding failed";
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        }
    }
}

package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no PDF back end: each page of a PdfDocument is drawn on a bitmap kept in {@link #pages}. */
@Implements(PdfDocument.class)
public class PdfDocumentOnBitmaps {
    static final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        pages.clear();
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) throws Exception {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pages.add(page);
        java.lang.reflect.Method raster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        raster.setAccessible(true);
        return (long) raster.invoke(null, (long) Bitmap.class.getMethod("getNativeInstance").invoke(page));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws Exception {
        out.write(("%PDF-1.4 pages " + pages.size()).getBytes("ISO-8859-1"));
    }
}

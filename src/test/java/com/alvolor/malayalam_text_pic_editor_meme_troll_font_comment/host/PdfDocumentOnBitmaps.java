// Host setup for every run (robolectric.properties): Robolectric has no PDF back end. Each page of a PdfDocument is
// drawn on a bitmap kept in pages, and the document is written as a PDF of one full-page image a page.
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for PdfDocument's native methods, so app code writing PDFs gets a readable file of
 * page images.
 */
@Implements(PdfDocument.class)
public class PdfDocumentOnBitmaps {
    /**
     * Static and shared by every document: creating a new document clears it, so only one document
     * can be built at a time.
     */
    public static final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        pages.clear();
        // A constant handle, which none of the methods here reads back.
        return 1;
    }

    /**
     * The page's margins are ignored; the return value is the native canvas for a new ARGB bitmap,
     * made through Canvas's non-public nInitRaster by reflection, so drawing lands in pages.
     */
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
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (Bitmap page : pages) {
            // Before the page object is written offsets holds 2+3i entries, so image = 4+3i and
            // contents image+1 = 5+3i, matching the kids list.
            int width = page.getWidth(), height = page.getHeight(), image = offsets.size() + 2;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im "
                    + image + " 0 R >> >> /Contents " + (image + 1) + " 0 R >>", null);
            int[] argb = new int[width * height];
            page.getPixels(argb, 0, width, 0, 0, width, height);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            // Closing the deflater finishes the compressed stream before rgb.toByteArray() is
            // read.
            try (DeflaterOutputStream deflated = new DeflaterOutputStream(rgb)) {
                for (int pixel : argb) {
                    // Blends each channel over white: c*a/255 + 255 - a; a transparent pixel
                    // becomes 255, and channel 200 at alpha 128 becomes 100+127 = 227.
                    int alpha = pixel >>> 24; // on white paper
                    for (int shift = 16; shift >= 0; shift -= 8)
                        deflated.write((pixel >> shift & 0xFF) * alpha / 255 + 255 - alpha);
                }
            }
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
            // The dictionary is left open on purpose; object() adds /Length and closes it. The cm
            // matrix scales the unit-square image to the full page.
            object(pdf, offsets, "<<", ("q " + width + " 0 0 " + height + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.ISO_8859_1));
        }
        // startxref must be the byte offset of the xref keyword, taken before the table is
        // written.
        int xref = pdf.size();
        // One more entry than there are objects, for the free object 0; every "%010d 00000 n \n"
        // entry is exactly 20 bytes, as the table requires.
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(pdf.toByteArray());
    }

    /** The next numbered object: a dictionary, or a dictionary left open for the length of its stream. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws java.io.IOException {
        // The offset is taken before writing, and the object number is the list size after adding,
        // so numbers start at 1 in write order.
        offsets.add(pdf.size());
        // With a stream the caller's dictionary is still open and the head closes it with /Length
        // of the raw stream bytes; without one the caller passes a closed dictionary.
        String head = offsets.size() + " 0 obj\n" + dictionary + (stream == null ? "" : " /Length " + stream.length + " >>\nstream\n");
        pdf.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (stream != null) {
            pdf.write(stream);
            pdf.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        }
        pdf.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
    }
}

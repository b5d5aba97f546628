// Small working replacement for androidndkgif's GifEncoder (com.waynejo.androidndkgif), whose JNI can't load on the JVM: animated GIF via javax.imageio.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF through javax.imageio. init opens the file and a GIF ImageWriter. Each
 * encodeFrame copies the bitmap's top-left region into a width-by-height ARGB image and appends it
 * with its delay in hundredths of a second. The first frame also starts the write sequence and
 * adds a NETSCAPE application extension, and close ends the sequence only if one was started.
 */
public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private static final String FORMAT = "javax_imageio_gif_image_1.0";
    private int width;
    private int height;
    private ImageWriter writer;
    private ImageOutputStream out;
    private boolean first;

    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        File file = new File(path);
        file.delete();
        this.width = width;
        this.height = height;
        out = new FileImageOutputStream(new RandomAccessFile(file, "rw"));
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        writer.setOutput(out);
        first = true;
    }

    /** Appends the bitmap (its top-left width x height) as a frame shown for delayMs. */
    public void encodeFrame(Bitmap bitmap, int delayMs) {
        int w = Math.min(width, bitmap.getWidth());
        int h = Math.min(height, bitmap.getHeight());
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, px, 0, w);
        try {
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);
            IIOMetadataNode gce = child(root, "GraphicControlExtension");
            gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("delayTime", String.valueOf(Math.max(0, delayMs / 10)));
            if (first) {
                IIOMetadataNode ext = new IIOMetadataNode("ApplicationExtension");
                ext.setAttribute("applicationID", "NETSCAPE");
                ext.setAttribute("authenticationCode", "2.0");
                ext.setUserObject(new byte[] {1, 0, 0});
                child(root, "ApplicationExtensions").appendChild(ext);
                writer.prepareWriteSequence(null);
                first = false;
            }
            meta.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            if (!first) {
                writer.endWriteSequence();
            }
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}

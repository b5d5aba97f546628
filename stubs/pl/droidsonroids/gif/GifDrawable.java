// Small working replacement for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose decoder is native: javax.imageio frames played as an AnimationDrawable.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/** Decodes every frame of a GIF up front (composited on the logical screen) and loops them; starts playing at once. */
public class GifDrawable extends AnimationDrawable {

    /**
     * Package-private here, unlike the library's public GifDrawable(File) constructor, and every
     * frame is decoded and composited before it returns, whereas the library decodes frames
     * natively while playing.
     */
    GifDrawable(File file) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null) {
            throw new IOException("Cannot open " + file);
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(in);
            int n = reader.getNumImages(true);
            if (n < 1) {
                throw new IOException("No GIF frames in " + file);
            }
            int w = reader.getWidth(0);
            int h = reader.getHeight(0);
            Node screen = find(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                w = Math.max(w, attr(screen, "logicalScreenWidth"));
                h = Math.max(h, attr(screen, "logicalScreenHeight"));
            }
            int[] canvas = new int[w * h];
            for (int i = 0; i < n; i++) {
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node desc = find(meta, "ImageDescriptor");
                Node gce = find(meta, "GraphicControlExtension");
                int left = desc == null ? 0 : attr(desc, "imageLeftPosition");
                int top = desc == null ? 0 : attr(desc, "imageTopPosition");
                int delay = gce == null ? 10 : attr(gce, "delayTime");
                String dispose = gce == null ? "none" : ((IIOMetadataNode) gce).getAttribute("disposalMethod");
                int[] saved = canvas.clone();
                BufferedImage frame = reader.read(i);
                int fw = Math.max(0, Math.min(frame.getWidth(), w - left));
                int fh = Math.max(0, Math.min(frame.getHeight(), h - top));
                int[] px = fw * fh == 0 ? new int[0] : frame.getRGB(0, 0, fw, fh, null, 0, fw);
                for (int j = 0; j < px.length; j++) {
                    if ((px[j] >>> 24) != 0) {
                        canvas[(top + j / fw) * w + left + j % fw] = px[j];
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(canvas, w, h, Bitmap.Config.ARGB_8888);
                addFrame(new BitmapDrawable((Resources) null, bitmap), delay < 2 ? 100 : delay * 10);
                if ("restoreToBackgroundColor".equals(dispose)) {
                    for (int y = 0; y < fh; y++) {
                        Arrays.fill(canvas, (top + y) * w + left, (top + y) * w + left + fw, 0);
                    }
                } else if ("restoreToPrevious".equals(dispose)) {
                    canvas = saved;
                }
            }
        } finally {
            reader.dispose();
            in.close();
        }
        // Always loops forever, whereas the library follows the loop count stored in the GIF.
        setOneShot(false);
        start();
    }

    /** The frame showing now, as a bitmap. */
    public Bitmap getCurrentFrame() {
        return ((BitmapDrawable) getCurrent()).getBitmap();
    }

    private static Node find(Node root, String name) {
        for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static int attr(Node node, String name) {
        String v = ((IIOMetadataNode) node).getAttribute(name);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}

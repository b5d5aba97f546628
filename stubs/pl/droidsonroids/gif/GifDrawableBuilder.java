// Small working replacement for android-gif-drawable's GifDrawableBuilder (pl.droidsonroids.gif), whose decoder is native: decodes with javax.imageio.
package pl.droidsonroids.gif;

import java.io.File;
import java.io.IOException;

public class GifDrawableBuilder {
    private File file;

    public GifDrawableBuilder from(File file) {
        this.file = file;
        return this;
    }

    /**
     * Options are ignored here, unlike the library.
     */
    public GifDrawableBuilder options(GifOptions options) {
        return this;
    }

    public GifDrawable build() throws IOException {
        if (file == null) {
            throw new IOException("No source set");
        }
        return new GifDrawable(file);
    }
}

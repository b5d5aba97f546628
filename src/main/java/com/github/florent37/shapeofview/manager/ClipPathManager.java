package com.github.florent37.shapeofview.manager;

import android.graphics.Path;

/**
 * Holds the creator of a shape and the path it last built for a given size.
 */
public class ClipPathManager {

    private ClipPathCreator clipPathCreator = null;
    private Path path = null;

    public void setClipPathCreator(ClipPathCreator clipPathCreator) {
        this.clipPathCreator = clipPathCreator;
    }

    /**
     * Rebuilds the path for the given size. Without a creator, or for an empty size, the path is
     * null, which means "no clipping".
     */
    public void setupClipLayout(int width, int height) {
        path = (clipPathCreator == null || width <= 0 || height <= 0) ? null : clipPathCreator.createClipPath(width, height);
    }

    public Path getClipPath() {
        return path;
    }

    public boolean requiresBitmap() {
        return clipPathCreator != null && clipPathCreator.requiresBitmap();
    }

    public interface ClipPathCreator {
        Path createClipPath(int width, int height);

        /**
         * True to mask the children through an offscreen layer, which gives anti-aliased edges,
         * instead of a plain canvas clip.
         */
        boolean requiresBitmap();
    }
}

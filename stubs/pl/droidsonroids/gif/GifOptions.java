// Small working replacement for android-gif-drawable's GifOptions (pl.droidsonroids.gif), whose decoder is native: no options are used.
package pl.droidsonroids.gif;

/**
 * Has none of the library's setters, such as setInSampleSize.
 */
public class GifOptions {
}

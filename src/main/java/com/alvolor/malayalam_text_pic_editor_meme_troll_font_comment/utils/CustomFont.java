/*
 * Describes one font entry. from() builds it from a JSON configuration object plus the language
 * and storage flags given by the caller, and fills in defaults for optional keys; toJsonObject()
 * writes part of the fields back. The storage flags decide where getTypeface looks. Local fonts
 * resolve through the language's UNICODE or LEGACY directory, downloaded ones through the shared
 * custom fonts directory, and the rest through the app assets. The Typeface is cached on the
 * instance after the first successful load, and equality depends on the id alone.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.alvolor.boilerplate.utils.FbbFileSystem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont {

    CustomFontLanguage language;

    String id;
    String filename;

    boolean isDownloaded;
    boolean isLocal;
    boolean isUnicodeSupported;
    boolean isUpperCaseOnly;
    int defaultFontSize;

    String fontFamily;
    String fontSubFamily;

    /**
     * Characters the font can draw; from() falls back to the 62 ASCII letters and digits when the
     * key is absent.
     */
    char[] supportedCharacters;
    /**
     * Cached result of getTypeface; it stays null until a load succeeds.
     */
    Typeface typeface;

    public CustomFont(String id, String filename, String fontFamily, String fontSubFamily,
                      int defaultFontSize, boolean isUnicodeSupported, boolean isUpperCaseOnly, boolean isDownloaded,
                      boolean isLocal, char[] supportedCharacters, CustomFontLanguage language) {

        this.id = id;
        this.filename = filename;

        this.fontFamily = fontFamily;
        this.fontSubFamily = fontSubFamily;
        this.defaultFontSize = defaultFontSize;

        this.isUnicodeSupported = isUnicodeSupported;
        this.isUpperCaseOnly = isUpperCaseOnly;
        this.isDownloaded = isDownloaded;
        this.isLocal = isLocal;

        this.supportedCharacters = supportedCharacters;

        this.language = language;
    }

    /**
     * Writes only id, filename, fontFamily, fontSubFamily, defaultFontSize, isUnicodeSupported and
     * the language name. from() supplies defaults for the other keys it reads, and the two storage
     * flags are passed to it separately.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonFont = new JSONObject();

        jsonFont.put("id", id);
        jsonFont.put("filename", filename);

        jsonFont.put("fontFamily", fontFamily);
        jsonFont.put("fontSubFamily", fontSubFamily);

        jsonFont.put("defaultFontSize", defaultFontSize);
        jsonFont.put("isUnicodeSupported", isUnicodeSupported);

        jsonFont.put("language", language.toString());

        return jsonFont;
    }

    public boolean isUnicodeSupported() {
        return isUnicodeSupported;
    }

    public boolean isUpperCaseOnly() {
        return isUpperCaseOnly;
    }

    public static CustomFont from(JSONObject jsonFont, CustomFontLanguage fontLanguage, boolean isDownloaded, boolean isLocal) throws JSONException {
        boolean isUnicodeSupported;

        if (fontLanguage == CustomFontLanguage.MALAYALAM) {
            // A Malayalam font without this key is treated as non-Unicode, so getLocalFontFile
            // looks in its LEGACY directory.
            isUnicodeSupported = jsonFont.has("isUnicodeSupported")
                    ? jsonFont.getBoolean("isUnicodeSupported") : false;
        } else {
            isUnicodeSupported = true; // Fonts of every other language are treated as Unicode
        }

        // Both an absent key and an explicit JSON null give false.
        boolean isUpperCaseOnly = jsonFont.has("isUpperCaseOnly") && !jsonFont.isNull("isUpperCaseOnly")
                ? jsonFont.getBoolean("isUpperCaseOnly") : false;

        // Example: a config without defaultFontSize yields 30.
        int defaultFontSize = jsonFont.has("defaultFontSize")
                ? jsonFont.getInt("defaultFontSize") : 30;

        String supportedCharacters = jsonFont.has("supportedCharacters")
                ? jsonFont.getString("supportedCharacters") : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";


        // id, filename, fontFamily and fontSubFamily are required; getString throws JSONException
        // if any of them is missing.
        return new CustomFont(jsonFont.getString("id"),
                jsonFont.getString("filename"),
                jsonFont.getString("fontFamily"),
                jsonFont.getString("fontSubFamily"),
                defaultFontSize,
                isUnicodeSupported,
                isUpperCaseOnly,
                isDownloaded,
                isLocal,
                supportedCharacters.toCharArray(),
                fontLanguage);
    }

    public File getDownloadFontFile() {
        // Downloaded fonts share one flat directory with the per-language download configuration
        // files, so filenames must not clash across languages.
        return new File(FbbFileSystem.getCustomFontsDirectory() + "/" + this.filename);
    }

    public File getLocalFontFile() {
        // Example: a MALAYALAM font with isUnicodeSupported false and filename a.ttf resolves to
        // <local fonts dir>/MALAYALAM/LEGACY/a.ttf.
        if (this.isUnicodeSupported()) {
            return new File(this.language.getLocalFontsUnicodeDirectory() + "/" + this.filename);
        } else {
            return new File(this.language.getLocalFontsLegacyDirectory() + "/" + this.filename);
        }
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public String getFilename() {
        return filename;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontSubFamily() {
        return fontSubFamily;
    }

    public String getId() {
        return id;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public CustomFontLanguage getLanguage() {
        return language;
    }

    public char[] getSupportedCharacters() {
        return supportedCharacters;
    }

    public Typeface getTypeface(Context context) {
        // Loads once and reuses the result. If loading throws, the stack trace is printed, null is
        // returned and the next call tries again.
        if (typeface == null) {
            try {
                // isLocal is checked before isDownloaded, so a font flagged as both loads from the
                // local directory.
                if (isLocal) {
                    typeface = Typeface.createFromFile(this.getLocalFontFile());
                } else if (!isDownloaded) {
                    // A bundled font's asset path uses the lowercased language name, e.g.
                    // fonts/malayalam/<filename>, the same folder as that language's
                    // configuration.json asset.
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + language.toString().toLowerCase() + "/" + filename);
                } else {
                    typeface = Typeface.createFromFile(this.getDownloadFontFile());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return typeface;
    }

    @Override
    public String toString() {
        return " CustomFont :-> (" + filename + ") " + fontFamily + " _ " + language + " || downloaded : " + isDownloaded;
    }

    @Override
    public boolean equals(Object other) {
        // Compares ids only, so two entries with the same id but different files or languages
        // count as equal.
        return this.id.equals(((CustomFont) other).getId());
    }
}

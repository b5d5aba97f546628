/*
 * Lists the font categories and maps each one to its storage locations. These are a per-language
 * folder under the local fonts directory with UNICODE and LEGACY subfolders, a downloaded
 * configuration JSON in the custom fonts directory, and asset paths for bundled configuration and
 * transliteration word files. MALAYALAM is the only constant with its own display text and calling
 * name; the others fall back to their names or English. The static helpers choose between
 * MALAYALAM and ENGLISH depending on whether the build is English-only, and from() turns a stored
 * name back into a constant.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.content.Context;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum CustomFontLanguage {
    ENGLISH,
    MALAYALAM,
    ANIMAL,
    ANONYMOUS,
    ARROW,
    BUBBLE,
    EMOTICON,
    GENERAL,
    HUMAN,
    MEME,
    SIGN,
    SKULL,
    VALENTINE;

    /**
     * Creates the folders that getLocalFontFile and getLocalConfigurationFile point into. Each
     * getter returns a new File, and mkdirs also creates any missing parents.
     */
    public void createRequiredLocalFontsDirectories() {
        if (!this.getLocalFontsDirectory().exists()) {
            this.getLocalFontsDirectory().mkdirs();
        }

        if (!this.getLocalFontsUnicodeDirectory().exists()) {
            this.getLocalFontsUnicodeDirectory().mkdirs();
        }

        if (!this.getLocalFontsLegacyDirectory().exists()) {
            this.getLocalFontsLegacyDirectory().mkdirs();
        }
    }

    public String getPlusEnglishCallingName(Context context) {
        // Only MALAYALAM reads a string resource; every other constant is called "English".
        if (this == MALAYALAM) {
            return context.getString(R.string.localeLanguagePlusEnglishCallingName);
        } else {
            return "English";
        }
    }

    public File getLocalFontsLegacyDirectory() {
        return new File(this.getLocalFontsDirectory(), "LEGACY");
    }

    public File getLocalFontsUnicodeDirectory() {
        return new File(this.getLocalFontsDirectory(), "UNICODE");
    }

    public File getLocalFontsDirectory() {
        // Example: SKULL gives <local fonts dir>/SKULL. toString already uppercases, so the folder
        // name matches the constant as declared.
        return new File(FbbFileSystem.getLocalFontsDirectory(), this.toString().toUpperCase());
    }

    public File getLocalConfigurationFile() {
        return new File(getLocalFontsDirectory(), "configuration.json");
    }

    public File getDownloadConfigurationFile() {
        // Uses the lowercased name, e.g. MALAYALAM gives malayalam.json in the same custom fonts
        // directory that holds downloaded font files.
        return new File(FbbFileSystem.getCustomFontsDirectory(), this.name().toLowerCase() + ".json");
    }

    public String getDownloadConfigurationFilePath() {
        return getDownloadConfigurationFile().getAbsolutePath();
    }

    public String getConfigurationFilePath() {
        // Path relative to the app assets, e.g. fonts/malayalam/configuration.json;
        // CustomFont.getTypeface reads bundled fonts from the same folder.
        return "fonts/" + this.toString().toLowerCase() + "/configuration.json";
    }

    public String getWordsCacheFilePath() {
        // Example: MALAYALAM gives transliteration/malayalam/words.json.
        return "transliteration/" + this.toString().toLowerCase() + "/words.json";
    }

    public String getDefaultDisplayTextInAscii() {
        switch (this) {
            case MALAYALAM:
                return "aebmfw";
            default:
                return this.name();
        }
    }

    public String getDefaultDisplayText() {
        switch (this) {
            case MALAYALAM:
                // The Malayalam-script label; other constants show their constant name, e.g.
                // EMOTICON.
                return "മലയാളം";
            default:
                return this.name();
        }
    }

    // Checks for Malayalam characters, whichever language this is
    public boolean doesTextContainsThisLanguage(String text) {
        // Stops at the first Malayalam character; empty text yields false.
        boolean containsThisLanguage = false;

        for (char character : text.toCharArray()) {
            if (Character.UnicodeBlock.of(character) == Character.UnicodeBlock.MALAYALAM) {
                containsThisLanguage = true;
                break;
            }
        }

        return containsThisLanguage;
    }


    public static CustomFontLanguage getLocaleLanguage() {
        if (FbbApplication.isEnglishBasedVersionOnly()) {
            return ENGLISH;
        } else {
            return MALAYALAM;
        }
    }

    /**
     * MALAYALAM comes first when present. An English-only build gets just ENGLISH, and the other
     * constants are never listed here.
     */
    public static List<CustomFontLanguage> getValuesAsList() {
        ArrayList<CustomFontLanguage> languages = new ArrayList<>();

        if (!FbbApplication.isEnglishBasedVersionOnly()) {
            languages.add(MALAYALAM);
        }

        languages.add(ENGLISH);

        return languages;
    }

    /**
     * Matching ignores case, so "skull" maps to SKULL. Any unknown name returns null rather than
     * throwing, so callers must check for null.
     */
    public static CustomFontLanguage from(String type) {
        switch (type.toUpperCase()) {
            case "MALAYALAM":
                return MALAYALAM;
            case "ENGLISH":
                return ENGLISH;
            case "ANIMAL":
                return ANIMAL;
            case "ANONYMOUS":
                return ANONYMOUS;
            case "ARROW":
                return ARROW;
            case "BUBBLE":
                return BUBBLE;
            case "EMOTICON":
                return EMOTICON;
            case "GENERAL":
                return GENERAL;
            case "HUMAN":
                return HUMAN;
            case "MEME":
                return MEME;
            case "SIGN":
                return SIGN;
            case "SKULL":
                return SKULL;
            case "VALENTINE":
                return VALENTINE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // For these constants this is the same as name(); the path helpers lowercase or uppercase
        // it as their layout needs.
        return this.name().toUpperCase();
    }
}

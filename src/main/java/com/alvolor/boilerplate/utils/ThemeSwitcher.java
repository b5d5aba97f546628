/*
 * Holds the chosen theme id in a static field backed by shared preferences and applies it to
 * activities. onActivityCreateSetTheme has to run before an activity builds its views for setTheme
 * to take effect; changeToTheme saves the new id and restarts the activity so that call runs again
 * with it.
 */
package com.alvolor.boilerplate.utils;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public class ThemeSwitcher {

    public static final String ACTIVITY_SELECTED_THEME_ID = "ACTIVITY_SELECTED_THEME_ID";
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;

    /**
     * -1 marks not yet loaded; after the first load the static value is used without reading
     * preferences again.
     */
    public static int sTheme = -1;

    public static boolean isDarkThemeSelected() {
        return sTheme == THEME_DARK;
    }

    /**
     * Set the theme of the Activity, and restart it by creating a new Activity of the same type.
     */
    public static void changeToTheme(Activity activity, int themeId) {
        try {
            sTheme = themeId;
            // Saved before restarting so the choice also survives a new process.
            FbbUtils.saveToSharedPreferences(activity, ACTIVITY_SELECTED_THEME_ID, sTheme);
            activity.finish();
            activity.startActivity(new Intent(activity, activity.getClass()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the theme of the activity, according to the configuration.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        // A missing preference gives 0, the default theme; any unknown id also reaches the default
        // case.
        if (sTheme == -1)
            sTheme = FbbUtils.getIntFromSharedPreferences(activity, ACTIVITY_SELECTED_THEME_ID, 0);

        try {
            switch (sTheme) {
                default:
                case THEME_DEFAULT:
                    activity.setTheme(R.style.Theme_FbbApp);
                    break;
                case THEME_DARK:
                    activity.setTheme(R.style.Theme_FbbApp_Dark);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

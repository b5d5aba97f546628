/*
 * Resolves the AdMob app ID and ad unit IDs for each screen. Most getters choose between two
 * constant sets using FbbApplication.isMtmOld(). The app ID, editor banner and start-new-editor
 * banner can instead come from a JSON object saved by setCustomAdmobInfoToUse. getAppId loads that
 * JSON from preferences into a static field. The two editor banner getters read only that field,
 * so they see custom values only after getAppId has run in the process; initialize calls getAppId
 * before starting MobileAds.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads;

import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

public class AdmobInfo {
    /**
     * Returned unchanged by getTestDeviceId.
     */
    public static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";

    /**
     * Preference key holding the custom JSON as a string, with fields APP_ID, BANNER_INSIDE_EDITOR
     * and BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT.
     */
    public static final String CUSTOM_ADMOB_INFO_TO_USE = "CUSTOM_ADMOB_INFO_TO_USE";
    /**
     * MTM_ constants are returned when FbbApplication.isMtmOld() is true, MTIE_ constants
     * otherwise.
     */
    private static final String MTM_ADMOB_APP_ID =
            "YOUR_MTM_ADMOB_APP_ID";
    private static final String MTM_REWARDED_VIDEO_FOR_WATERMARK =
            "YOUR_MTM_REWARDED_VIDEO_FOR_WATERMARK";
    private static final String MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY";
    private static final String MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW =
            "YOUR_MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW";
    private static final String MTM_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW =
            "YOUR_MTM_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW";
    private static final String MTM_BANNER_IN_MY_WORKS_RECYCLER_VIEW =
            "YOUR_MTM_BANNER_IN_MY_WORKS_RECYCLER_VIEW";
    private static final String MTM_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW =
            "YOUR_MTM_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW";
    private static final String MTM_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY";
    private static final String MTM_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY =
            "YOUR_MTM_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY";
    private static final String MTM_BANNER_IN_VIEW_MY_WORK_ACTIVITY =
            "YOUR_MTM_BANNER_IN_VIEW_MY_WORK_ACTIVITY";
    private static final String MTM_BANNER_IN_MAIN_ACTIVITY_BOTTOM =
            "YOUR_MTM_BANNER_IN_MAIN_ACTIVITY_BOTTOM";
    private static final String MTIE_ADMOB_APP_ID =
            "YOUR_MTIE_ADMOB_APP_ID";
    private static final String MTIE_REWARDED_VIDEO_FOR_WATERMARK =
            "YOUR_MTIE_REWARDED_VIDEO_FOR_WATERMARK";
    private static final String MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY";
    private static final String MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW =
            "YOUR_MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW";
    private static final String MTIE_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW =
            "YOUR_MTIE_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW";
    private static final String MTIE_BANNER_IN_MY_WORKS_RECYCLER_VIEW =
            "YOUR_MTIE_BANNER_IN_MY_WORKS_RECYCLER_VIEW";
    private static final String MTIE_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW =
            "YOUR_MTIE_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW";
    private static final String MTIE_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY";
    private static final String MTIE_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY =
            "YOUR_MTIE_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY";
    private static final String MTIE_BANNER_IN_VIEW_MY_WORK_ACTIVITY =
            "YOUR_MTIE_BANNER_IN_VIEW_MY_WORK_ACTIVITY";
    private static final String MTIE_FIRST_INTERSITIAL_BETWEEN_PAGES =
            "YOUR_MTIE_FIRST_INTERSITIAL_BETWEEN_PAGES";
    private static final String MTIE_BANNER_IN_MAIN_ACTIVITY_BOTTOM =
            "YOUR_MTIE_BANNER_IN_MAIN_ACTIVITY_BOTTOM";
    /**
     * This MIM_ constant is what getFirstIntersitialBetweenPages returns when isMtmOld() is true.
     */
    private static final String MIM_FIRST_INTERSITIAL_BETWEEN_PAGES =
            "YOUR_MIM_FIRST_INTERSITIAL_BETWEEN_PAGES";

    private static final String MTM_BANNER_INSIDE_EDITOR =
            "YOUR_MTM_BANNER_INSIDE_EDITOR";
    private static final String MTIE_BANNER_INSIDE_EDITOR =
            "YOUR_MTIE_BANNER_INSIDE_EDITOR";
    private static final String MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT =
            "YOUR_MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT";
    private static final String MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT =
            "YOUR_MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT";

    /**
     * Static cache of the parsed custom JSON. It stays null while the preference is empty or does
     * not parse, so each getAppId call tries the load again.
     */
    public static JSONObject customAdmobInfoToUse;

    public static String getAppId(Context context) {
        // Lazy load: a parse failure is printed and swallowed, which leaves the field null and
        // sends the method on to the constants.
        if (customAdmobInfoToUse == null) {
            try {
                String customAdmobInfoString = FbbUtils.getStringFromSharedPreferences(
                        context, CUSTOM_ADMOB_INFO_TO_USE, null);
                if (!TextUtils.isEmpty(customAdmobInfoString)) {
                    customAdmobInfoToUse = new JSONObject(customAdmobInfoString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // getString throws when APP_ID is absent or null. That is caught, and the constant for the
        // current mode is used instead.
        if (customAdmobInfoToUse != null) {
            try {
                return customAdmobInfoToUse.getString("APP_ID");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (FbbApplication.isMtmOld()) {
            return MTM_ADMOB_APP_ID;
        } else {
            return MTIE_ADMOB_APP_ID;
        }
    }

    public static String getRewardedVideoForWatermark() {
        if (FbbApplication.isMtmOld()) {
            return MTM_REWARDED_VIDEO_FOR_WATERMARK;
        } else {
            return MTIE_REWARDED_VIDEO_FOR_WATERMARK;
        }
    }

    public static String getBannerInFacebookPagesViewPagerActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
        }
    }

    public static String getBannerInFacebookPagePostsRecyclerView() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW;
        } else {
            return MTIE_BANNER_IN_FACEBOOK_PAGE_POSTS_RECYCLER_VIEW;
        }
    }

    public static String getBannerInFavoriteWorksRecyclerView() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW;
        } else {
            return MTIE_BANNER_IN_FAVORITE_WORKS_RECYCLER_VIEW;
        }
    }

    public static String getBannerInMyWorksRecyclerView() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_MY_WORKS_RECYCLER_VIEW;
        } else {
            return MTIE_BANNER_IN_MY_WORKS_RECYCLER_VIEW;
        }
    }

    public static String getBannerInTrendingWorksRecyclerView() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW;
        } else {
            return MTIE_BANNER_IN_TRENDING_WORKS_RECYCLER_VIEW;
        }
    }

    public static String getBannerInTrendingWorksViewPagerActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_BANNER_IN_TRENDING_WORKS_VIEW_PAGER_ACTIVITY;
        }
    }

    public static String getBannerInViewFavoriteWorkActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY;
        } else {
            return MTIE_BANNER_IN_VIEW_FAVORITE_WORK_ACTIVITY;
        }
    }

    public static String getBannerInViewMyWorkActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_VIEW_MY_WORK_ACTIVITY;
        } else {
            return MTIE_BANNER_IN_VIEW_MY_WORK_ACTIVITY;
        }
    }

    public static String getFirstIntersitialBetweenPages() {
        if (FbbApplication.isMtmOld()) {
            return MIM_FIRST_INTERSITIAL_BETWEEN_PAGES;
        } else {
            return MTIE_FIRST_INTERSITIAL_BETWEEN_PAGES;
        }
    }

    public static String getBannerInMainActivityBottom() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_IN_MAIN_ACTIVITY_BOTTOM;
        } else {
            return MTIE_BANNER_IN_MAIN_ACTIVITY_BOTTOM;
        }
    }

    public static String getBannerInsideEditor() {
        // Reads only the cached field and never loads from preferences itself.
        if (customAdmobInfoToUse != null) {
            try {
                return customAdmobInfoToUse.getString("BANNER_INSIDE_EDITOR");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_INSIDE_EDITOR;
        } else {
            return MTIE_BANNER_INSIDE_EDITOR;
        }
    }

    public static String getBannerInsideStartNewEditorFragment() {
        // A missing BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT field falls through to the mode
        // constants, just as in getBannerInsideEditor.
        if (customAdmobInfoToUse != null) {
            try {
                return customAdmobInfoToUse.getString("BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
        } else {
            return MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
        }
    }

    public static void initialize(Context context) {
        // Skips initialisation when no app ID resolves. The second getAppId call reuses the JSON
        // cached by the first.
        if (TextUtils.isEmpty(getAppId(context))) return;

        MobileAds.initialize(context, getAppId(context));
    }

    public static AdSize getDefaultAdUnitSize_Large() {
        // 300 by 250 pixels, the medium rectangle size.
        return new AdSize(300, 250);
    }

    public static AdSize getDefaultAdUnitSize_Banner() {
        return AdSize.BANNER;
    }

    /**
     * Only writes the preference; the static cache is untouched, so a JSON already cached keeps
     * being served until the process restarts. A null argument throws on toString.
     */
    public static void setCustomAdmobInfoToUse(Context context, JSONObject customAdmobInfoToUse) {
        FbbUtils.saveToSharedPreferences(context, CUSTOM_ADMOB_INFO_TO_USE,
                customAdmobInfoToUse.toString());
    }

    public static String getTestDeviceId() {
        return TEST_DEVICE_ID;
    }
}

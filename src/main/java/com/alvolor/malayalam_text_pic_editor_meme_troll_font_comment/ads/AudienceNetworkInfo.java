/*
 * Holds Audience Network placement IDs for each ad location and returns one of two constant sets,
 * chosen by FbbApplication.isMtmOld(). There is no stored state and no preference lookup, so each
 * getter is a fixed two-way choice. Six getter names match AdmobInfo's, while the main-activity
 * and favourite-images getters are named differently here.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads;

import com.alvolor.boilerplate.base.FbbApplication;

public class AudienceNetworkInfo {
    /**
     * Public constant only; this class has no getter for it.
     */
    public static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";

    /**
     * MTIE_ constants are returned when FbbApplication.isMtmOld() is false; the MTM_ group below
     * is used when it is true.
     */
    private static final String MTIE_FIRST_INTERSTITIAL_BETWEEN_PAGES =
            "YOUR_MTIE_FIRST_INTERSTITIAL_BETWEEN_PAGES";
    private static final String MTIE_MR_AT_MAIN_ACTIVITY_BOTTOM =
            "YOUR_MTIE_MR_AT_MAIN_ACTIVITY_BOTTOM";
    private static final String MTIE_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY";
    private static final String MTIE_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY";
    private static final String MTIE_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY";
    private static final String MTIE_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTIE_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY";

    /**
     * Read by getFirstIntersitialBetweenPages in the isMtmOld() case.
     */
    private static final String MTM_FIRST_INTERSITIAL_BETWEEN_PAGES =
            "YOUR_MTM_FIRST_INTERSTITIAL_BETWEEN_PAGES";
    private static final String MTM_MR_AT_MAIN_ACTIVITY_BOTTOM =
            "YOUR_MTM_MR_AT_MAIN_ACTIVITY_BOTTOM";
    private static final String MTM_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY";
    private static final String MTM_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY";
    private static final String MTM_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY";
    private static final String MTM_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY =
            "YOUR_MTM_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY";

    /**
     * Unlike AdmobInfo, the editor banner IDs here cannot be overridden by custom JSON.
     */
    private static final String MTM_BANNER_INSIDE_EDITOR =
            "YOUR_MTM_BANNER_INSIDE_EDITOR";
    private static final String MTIE_BANNER_INSIDE_EDITOR =
            "YOUR_MTIE_BANNER_INSIDE_EDITOR";
    private static final String MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT =
            "YOUR_MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT";
    private static final String MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT =
            "YOUR_MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT";

    /**
     * No custom override applies; the result depends only on isMtmOld().
     */
    public static String getFirstIntersitialBetweenPages() {
        if (FbbApplication.isMtmOld()) {
            return MTM_FIRST_INTERSITIAL_BETWEEN_PAGES;
        } else {
            return MTIE_FIRST_INTERSTITIAL_BETWEEN_PAGES;
        }
    }

    /**
     * Returns the MR_AT_MAIN_ACTIVITY_BOTTOM pair, despite the getter's Banner name.
     */
    public static String getBannerAtMainActivityBottom() {
        if (FbbApplication.isMtmOld()) {
            return MTM_MR_AT_MAIN_ACTIVITY_BOTTOM;
        } else {
            return MTIE_MR_AT_MAIN_ACTIVITY_BOTTOM;
        }
    }

    public static String getBannerInsideEditor() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_INSIDE_EDITOR;
        } else {
            return MTIE_BANNER_INSIDE_EDITOR;
        }
    }

    /**
     * Uses the MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY pair.
     */
    public static String getBannerInViewMyWorkActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_MR_IN_VIEW_MY_WORKS_VIEW_PAGER_ACTIVITY;
        }
    }

    public static String getBannerInFacebookPagesViewPagerActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_MR_IN_VIEW_FB_PAGE_POSTS_VIEW_PAGER_ACTIVITY;
        }
    }

    /**
     * This getter has no counterpart in AdmobInfo.
     */
    public static String getBannerInViewFavoriteImagesViewPagerActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_MR_IN_VIEW_FAVORITE_IMAGES_VIEW_PAGER_ACTIVITY;
        }
    }

    /**
     * Draws on the MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY constants, the only ones here for
     * the trending works pager.
     */
    public static String getBannerInTrendingWorksViewPagerActivity() {
        if (FbbApplication.isMtmOld()) {
            return MTM_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY;
        } else {
            return MTIE_MR_IN_VIEW_PUBLIC_POSTS_VIEW_PAGER_ACTIVITY;
        }
    }

    /**
     * Another fixed two-way choice with no override, unlike AdmobInfo's getter of the same name.
     */
    public static String getBannerInsideStartNewEditorFragment() {
        if (FbbApplication.isMtmOld()) {
            return MTM_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
        } else {
            return MTIE_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT;
        }
    }
}

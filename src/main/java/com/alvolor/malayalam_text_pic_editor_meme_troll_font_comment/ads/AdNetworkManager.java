/*
 * Persists, in shared preferences, which ad network serves each ad slot (interstitial, general
 * banner, banner in the editor, banner in the start-new-editor fragment), plus on/off flags for
 * in-stream and in-editor banners. Getters turn the stored text into an AdNetwork through
 * AdNetwork.from, each with its own fallback name. Setters write whatever string they are given.
 * AdNetwork.shallInitialize reads all these settings to tell whether any slot points at a given
 * network.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads;

import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;

public class AdNetworkManager {
    /**
     * These strings are the preference keys themselves; renaming one makes earlier saved values
     * unreachable.
     */
    public static final String INTERSTITIAL_AD_NETWORK_TO_USE = "INTERSTITIAL_AD_NETWORK_TO_USE";
    public static final String BANNER_AD_NETWORK_TO_USE = "BANNER_AD_NETWORK_TO_USE";
    public static final String ARE_IN_STREAM_BANNER_ADS_ENABLED =
            "ARE_IN_STREAM_BANNER_ADS_ENABLED";
    public static final String BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE =
            "BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE";
    public static final String IS_BANNER_INSIDE_EDITOR_ENABLED =
            "IS_BANNER_INSIDE_EDITOR_ENABLED";
    public static final String BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE =
            "BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE";
    public static final String IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED =
            "IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED";

    /**
     * ADMOB is passed only as the fallback for the stored value. A stored but unrecognised name
     * still becomes AUDIENCE_NETWORK through from.
     */
    public static AdNetwork getInterstitialAdNetworkToUse(Context context) {
        return AdNetwork.from(FbbUtils.getStringFromSharedPreferences(context,
                INTERSTITIAL_AD_NETWORK_TO_USE, AdNetwork.ADMOB.name()));
    }

    /**
     * Stored unchecked; case does not matter on read, and any unknown text later maps to
     * AUDIENCE_NETWORK.
     */
    public static void setInterstitialAdNetworkToUse(Context context, String networkToUse) {
        FbbUtils.saveToSharedPreferences(context, INTERSTITIAL_AD_NETWORK_TO_USE, networkToUse);
    }

    /**
     * Same pattern as the interstitial getter, but the fallback name is AUDIENCE_NETWORK.
     */
    public static AdNetwork getBannerAdNetworkToUse(Context context) {
        return AdNetwork.from(FbbUtils.getStringFromSharedPreferences(context,
                BANNER_AD_NETWORK_TO_USE, AdNetwork.AUDIENCE_NETWORK.name()));
    }

    public static void setBannerAdNetworkToUse(Context context, String networkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_AD_NETWORK_TO_USE, networkToUse);
    }

    public static AdNetwork getBannerInsideEditorAdNetworkToUse(Context context) {
        return AdNetwork.from(FbbUtils.getStringFromSharedPreferences(context,
                BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE, AdNetwork.ADMOB.name()));
    }

    public static void setBannerInsideEditorAdNetworkToUse(Context context, String networkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_INSIDE_EDITOR_AD_NETWORK_TO_USE, networkToUse);
    }

    public static AdNetwork getBannerInsideStartNewEditorAdNetworkToUse(Context context) {
        return AdNetwork.from(FbbUtils.getStringFromSharedPreferences(context,
                BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE, AdNetwork.AUDIENCE_NETWORK.name()));
    }

    public static void setBannerInsideStartNewEditorAdNetworkToUse(Context context, String networkToUse) {
        FbbUtils.saveToSharedPreferences(context, BANNER_INSIDE_START_NEW_EDITOR_AD_NETWORK_TO_USE,
                networkToUse);
    }

    /**
     * The fallback follows FbbApplication.isPublicTabEnabled(), so with nothing saved the setting
     * tracks that flag.
     */
    public static boolean areInStreamBannerAdsEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, ARE_IN_STREAM_BANNER_ADS_ENABLED,
                FbbApplication.isPublicTabEnabled());
    }

    public static void setInStreamBannerAdsEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, ARE_IN_STREAM_BANNER_ADS_ENABLED, enabled);
    }

    /**
     * Defaults to true, so the editor banner shows unless it has been switched off explicitly.
     */
    public static boolean isBannerInsideEditorEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_BANNER_INSIDE_EDITOR_ENABLED,
                true);
    }

    public static void setBannerInsideEditorEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, IS_BANNER_INSIDE_EDITOR_ENABLED, enabled);
    }

    public static boolean isBannerInsideStartNewEditorFragmentEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context,
                IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED, true);
    }

    public static void setBannerInsideStartNewEditorFragmentEnabled(Context context, boolean enabled) {
        FbbUtils.saveToSharedPreferences(context, IS_BANNER_INSIDE_START_NEW_EDITOR_FRAGMENT_ENABLED,
                enabled);
    }

    public enum AdNetwork {
        ADMOB, AUDIENCE_NETWORK;

        /**
         * Null or empty input gives AUDIENCE_NETWORK. The input is upper-cased first, so "admob"
         * gives ADMOB. Every other value also gives AUDIENCE_NETWORK.
         */
        public static AdNetwork from(String adNetwork) {
            if (TextUtils.isEmpty(adNetwork)) return AUDIENCE_NETWORK;
            switch (adNetwork.toUpperCase()) {
                case "ADMOB":
                    return ADMOB;
                case "AUDIENCE_NETWORK":
                    return AUDIENCE_NETWORK;
                default:
                    return AUDIENCE_NETWORK;
            }
        }

        /**
         * True when this network is chosen for any of the four slots, checked in order with an
         * early return. ADMOB also counts when in-stream banners are on. Example: interstitial
         * stored as "admob" and everything else unset gives true for ADMOB, and also for
         * AUDIENCE_NETWORK through the banner default. The two editor enable flags are not
         * consulted.
         */
        public boolean shallInitialize(Context context) {
            AdNetwork network = getInterstitialAdNetworkToUse(context);
            if (network == this) return true;

            network = getBannerAdNetworkToUse(context);
            if (network == this) return true;

            // In-stream banners count toward ADMOB only; for AUDIENCE_NETWORK this flag has no
            // effect.
            if (this == ADMOB && areInStreamBannerAdsEnabled(context)) {
                return true;
            }

            network = getBannerInsideEditorAdNetworkToUse(context);
            if (network == this) return true;

            network = getBannerInsideStartNewEditorAdNetworkToUse(context);
            return network == this;

        }

        @Override
        public String toString() {
            // Returns the constant name, which from maps back to the same constant, so a value
            // saved through the setters reads back unchanged.
            return name();
        }
    }
}

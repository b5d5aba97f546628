/*
 * Keeps Pollfish settings in shared preferences: an API key and two integration flags, each read
 * by a getter and written by its matching setter under the same key. getApiKey prefers a saved key
 * and otherwise falls back to one of two built-in keys, chosen by FbbApplication.isMtmOld().
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.ads;

import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;

public class PollfishInfo {
    private static final String MTM_API_KEY = "YOUR_POLLFISH_API_KEY_MTM";
    private static final String MTIE_API_KEY = "YOUR_POLLFISH_API_KEY_MTIE";

    /**
     * Preference keys: each setter writes under the key its getter reads, so a renamed key loses
     * the value already saved under it.
     */
    private static final String POLLFISH_AKI_KEY_STR = "POLLFISH_AKI_KEY_STR";
    private static final String POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED = "POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED";
    private static final String POLLFISH_IS_REWARDED_INTEGRATION_ENABLED = "POLLFISH_IS_REWARDED_INTEGRATION_ENABLED";

    public static String getApiKey(Context context) {
        String apiKey = FbbUtils.getStringFromSharedPreferences(context,POLLFISH_AKI_KEY_STR,null);
        // TextUtils.isEmpty treats both a missing (null) and an empty saved key as absent, so
        // saving an empty key brings back the built-in fallback.
        if(!TextUtils.isEmpty(apiKey)) {
            return apiKey;
        }
        return FbbApplication.isMtmOld() ? MTM_API_KEY : MTIE_API_KEY;
    }

    public static void setApiKey(Context context, String apiKey) {
        FbbUtils.saveToSharedPreferences(context,POLLFISH_AKI_KEY_STR,apiKey);
    }

    public static boolean isSimpleIntegrationEnabled(Context context) {
        // Returns false until setIsSimpleIntegrationEnabled has saved a value.
        return FbbUtils.getBooleanFromSharedPreferences(context,POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED,false);
    }

    public static void setIsSimpleIntegrationEnabled(Context context,boolean isSimpleIntegrationEnabled) {
        FbbUtils.saveToSharedPreferences(context,POLLFISH_IS_SIMPLE_INTEGRATION_ENABLED,isSimpleIntegrationEnabled);
    }

    public static boolean isRewardedIntegrationEnabled(Context context) {
        // Returns false until setIsRewardedIntegrationEnabled has saved a value.
        return FbbUtils.getBooleanFromSharedPreferences(context,POLLFISH_IS_REWARDED_INTEGRATION_ENABLED,false);
    }

    public static void setIsRewardedIntegrationEnabled(Context context,boolean isRewardedIntegrationEnabled) {
        FbbUtils.saveToSharedPreferences(context,POLLFISH_IS_REWARDED_INTEGRATION_ENABLED,isRewardedIntegrationEnabled);
    }
}

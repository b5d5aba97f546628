/*
 * Lists the ways to remove the default watermark. For each way it gives the billing SKU and the
 * rupee price, and from() parses a stored name back to its constant. Only the four paid types have
 * a SKU, a price or a parse result.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

public enum RemoveDefaultWatermarkType {

    INVITE_FRIENDS_IN_CONTACTS, WATCH_REWARDED_VIDEO
    , SHARE_ABOUT_MTM_ON_FACEBOOK, ADS_ONLY_FOR_ONE_YEAR,
    BUY_PREMIUM_FOR_ONE_MONTH, BUY_PREMIUM_FOR_ONE_YEAR
    , BUY_PREMIUM_FOR_LIFE_TIME;

    /**
     * Returns null for the free routes (inviting contacts, a rewarded video, sharing on Facebook),
     * so callers must check before starting a purchase.
     */
    public String getSku(){
        switch (this){
            case ADS_ONLY_FOR_ONE_YEAR:return "rdwt.ads_only_for_one_year";

            case BUY_PREMIUM_FOR_ONE_MONTH:return "rdwt.month";

            case BUY_PREMIUM_FOR_ONE_YEAR:return "rdwt.year";

            case BUY_PREMIUM_FOR_LIFE_TIME:return "rdwt.life";

            default:return null;
        }
    }

    /**
     * Prices are returned as strings. Free types get "", so a caller cannot tell them apart from a
     * missing price by parsing.
     */
    public String getPriceInInr(){
        switch (this){
            case ADS_ONLY_FOR_ONE_YEAR:return "30";

            case BUY_PREMIUM_FOR_ONE_MONTH:return "30";

            case BUY_PREMIUM_FOR_ONE_YEAR:return "300";

            case BUY_PREMIUM_FOR_LIFE_TIME:return "500";

            default:return "";
        }
    }

    /**
     * The match is case-sensitive and covers only the four paid names. For example,
     * "WATCH_REWARDED_VIDEO" or "buy_premium_for_life_time" both give null.
     */
    public static RemoveDefaultWatermarkType from(String enumName) {
        switch (enumName) {
            case "ADS_ONLY_FOR_ONE_YEAR":
                return ADS_ONLY_FOR_ONE_YEAR;
            case "BUY_PREMIUM_FOR_ONE_MONTH":
                return BUY_PREMIUM_FOR_ONE_MONTH;
            case "BUY_PREMIUM_FOR_ONE_YEAR":
                return BUY_PREMIUM_FOR_ONE_YEAR;
            case "BUY_PREMIUM_FOR_LIFE_TIME":
                return BUY_PREMIUM_FOR_LIFE_TIME;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // Constant names are already upper case, so this returns the plain name, which from() can
        // parse back.
        return name().toUpperCase();
    }

}

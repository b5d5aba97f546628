/*
 * Models one post from a Facebook page as a TrendingWork. It adds the parent page, the Facebook
 * post id and a second url to open. from builds it from server JSON, fills optional flags with
 * defaults and passes the shared fields up to the superclass constructor.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPagePost extends TrendingWork {

    /**
     * Back-reference to the owning page. It is supplied by the caller of from, not parsed from the
     * post JSON.
     */
    FacebookPageInfo parentFacebookPageInfo;

    public FacebookPageInfo getParentFacebookPageInfo() {
        return parentFacebookPageInfo;
    }

    String facebookPostId;

    public String getFacebookPostId() {
        return facebookPostId;
    }

    String urlToOpen;

    public String getUrlToOpen() {
        return urlToOpen;
    }


    /**
     * The first sixteen arguments go to TrendingWork in the same order. The parameter named
     * urlToOpen reaches only the superclass; this class's urlToOpen field receives urlToOpen2.
     */
    public FacebookPagePost(long id,
                            String uniqueId,
                            String caption,
                            CustomFontLanguage captionLanguage,
                            int numberOfFavorites,
                            boolean isFavoritable,
                            boolean isVerified,
                            boolean hasTransparency,
                            boolean showInGifFeedOnly,
                            boolean isPinnedPost,
                            ErpUpdate linkedErpUpdate,
                            JSONObject originalImageJson,
                            JSONObject thumbnailImageJson,
                            String hashTags,
                            String buttonText,
                            String urlToOpen,
                            FacebookPageInfo parentFacebookPageInfo,
                            String facebookPostId,
                            String urlToOpen2) {
        super(id,
                uniqueId,
                caption,
                captionLanguage,
                numberOfFavorites,
                isFavoritable,
                isVerified,
                hasTransparency,
                showInGifFeedOnly,
                isPinnedPost,
                linkedErpUpdate,
                originalImageJson,
                thumbnailImageJson,
                hashTags,
                buttonText,
                urlToOpen);

        this.facebookPostId = facebookPostId;
        this.parentFacebookPageInfo = parentFacebookPageInfo;
        this.urlToOpen = urlToOpen2;
    }

    /**
     * partialObject fills the isFavoritable slot. The keys id, uniqueId, caption, captionLanguage,
     * numberOfFavorites, originalImage, thumbnailImage, hashtags and facebookPostId are required,
     * and each missing one throws JSONException.
     */
    public static FacebookPagePost from(JSONObject o, FacebookPageInfo parentFacebookPageInfo, boolean partialObject) throws JSONException {

        // An absent key counts as false rather than throwing.
        boolean isVerified = o.has("isVerified") && o.getBoolean("isVerified");

        boolean hasTransparency = o.has("hasTransparency") && o.getBoolean("hasTransparency");

        // The linked update is parsed only when the key is present and not JSON null; otherwise it
        // stays null.
        ErpUpdate erpUpdate = o.has("linkedErpUpdate") && !o.isNull("linkedErpUpdate") ?  ErpUpdate.from(o.optJSONObject("linkedErpUpdate")) : null;

        String buttonText = o.optString("readMoreButtonText",null);
        String buttonUrl = o.optString("readMoreUrlToOpen",null);
        return new FacebookPagePost(o.getLong("id"),
                o.getString("uniqueId"),
                o.getString("caption"),
                CustomFontLanguage.from(o.getString("captionLanguage")),
                o.getInt("numberOfFavorites"),
                partialObject,
                isVerified,
                hasTransparency,
                o.optBoolean("showInGifFeedOnly", false),
                o.optBoolean("isPinnedPost", false),
                erpUpdate, o.getJSONObject("originalImage"), o.getJSONObject("thumbnailImage"),
                o.getString("hashtags"),
                buttonText,
                buttonUrl,
                parentFacebookPageInfo,
                o.getString("facebookPostId"),
                o.optString("urlToOpen", "https://www.facebook.com"));
    }

    public static void log(String s) {
        FbbUtils.log("FacebookPagePost", s);
    }


}

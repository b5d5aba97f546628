/*
 * A subclass of ErpUpdate that adds no fields or methods. Its constructor passes every argument to
 * the ErpUpdate constructor unchanged and in the same order. All behaviour is inherited, so
 * instances differ from ErpUpdate only in their runtime class.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import org.json.JSONObject;

public class DailyErpUpdate extends ErpUpdate
{

    public DailyErpUpdate(long rowId, ErpUpdate.Type type, String title, String subtitle, String imageUrl, long startAt, String linkUrl, String linkDescription, long endAt, long createdAt, long updatedAt, String appUpdateVersionCode, int numberOfClicks, int priority, long startOffsetInMs, boolean onTop, JSONObject badgeInfoJsonObject, ErpUpdate.TimingMethod timingMethod, boolean showInFloatingWidget)
    {
        super(rowId, type, title, subtitle, imageUrl, startAt, linkUrl, linkDescription, endAt, createdAt, updatedAt, appUpdateVersionCode, numberOfClicks, priority, startOffsetInMs, onTop, badgeInfoJsonObject, timingMethod, showInFloatingWidget);
    }
}

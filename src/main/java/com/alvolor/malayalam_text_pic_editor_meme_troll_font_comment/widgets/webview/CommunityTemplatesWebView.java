/*
 * A WebView subclass that adds no behaviour of its own. Each of its five constructors passes its
 * arguments straight to the matching WebView constructor, so it acts exactly like a plain WebView
 * under its own class name.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CommunityTemplatesWebView extends WebView {
    public CommunityTemplatesWebView(Context context) {
        super(context);
    }

    /**
     * This two-argument form is the one Android uses when inflating the view from an XML layout.
     */
    public CommunityTemplatesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommunityTemplatesWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommunityTemplatesWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CommunityTemplatesWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }
}

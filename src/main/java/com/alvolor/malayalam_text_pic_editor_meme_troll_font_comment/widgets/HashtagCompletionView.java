/*
 * A token-entry text field whose tokens are Hashtag objects. Each token is drawn as a small
 * inflated chip whose label is the hashtag's toString text. Because defaultObject returns null for
 * any typed text, this view builds no Hashtag from free text itself. The static log helper sends
 * messages to FbbUtils under this class's tag.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.tokenautocomplete.TokenCompleteTextView;

public class HashtagCompletionView extends TokenCompleteTextView<Hashtag> {

    public interface OnTagClickListener {
        void onCloseButtonClicked(Object token);
    }

    boolean allowCreateHashtags = false;

    public HashtagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Hashtag idd) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the chip's layout params are resolved against it;
        // attachToRoot is false, so the view is not added to the parent here.
        View tagView = l.inflate(R.layout.view_hashtag_filter_item, (ViewGroup) HashtagCompletionView.this.getParent(), false);
        // Storing the Hashtag as the view tag lets the chip be traced back to its token later.
        tagView.setTag(idd);
        ((TextView) tagView.findViewById(R.id.tvDisplayName)).setText(idd.toString());
        return tagView;
    }

    @Override
    protected Hashtag defaultObject(String completionText) {
        return null;
    }

    public void setAllowCreateHashtags(boolean allowCreateHashtags) {

    }

    public static void log(String logText) {
        FbbUtils.log("HashtagCompletionView", logText);
    }
}

/*
 * A token-entry text field whose tokens are mixed filter values: tagged people, tagged categories
 * or plain keyword strings. For each token, getViewForObject picks a chip layout by the token's
 * runtime type. Every layout must contain a tvDisplayName TextView, which is filled with the
 * token's toString text, and the token is kept as the chip's tag. Typed text alone yields no
 * token, since defaultObject returns null.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImagePerson;
import com.tokenautocomplete.TokenCompleteTextView;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {

    public interface OnTagClickListener {
        void onCloseButtonClicked(Object token);
    }


    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object idd) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tagView = null;
        // The checks run in order, person first, then category, then String. Each branch inflates
        // with attachToRoot false, so the chip is not added to the parent here.
        if (idd instanceof TaggedImagePerson) {
            tagView = l.inflate(R.layout.view_tagged_image_filter_item_person, (ViewGroup) TaggedImageFilterCompletionView.this.getParent(), false);
        } else if (idd instanceof TaggedImageCategory) {
            tagView = l.inflate(R.layout.view_tagged_image_filter_item_category, (ViewGroup) TaggedImageFilterCompletionView.this.getParent(), false);
        } else if (idd instanceof String) {
            tagView = l.inflate(R.layout.view_tagged_image_filter_item_keyword, (ViewGroup) TaggedImageFilterCompletionView.this.getParent(), false);
        }
        // The lines below assume one of the three branches matched; only those three token types
        // are given a layout.
        tagView.setTag(idd);
        ((TextView) tagView.findViewById(R.id.tvDisplayName)).setText(idd.toString());
        return tagView;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }

    public static void log(String logText) {
        FbbUtils.log("TaggedImageFilterCompletionView", logText);
    }
}

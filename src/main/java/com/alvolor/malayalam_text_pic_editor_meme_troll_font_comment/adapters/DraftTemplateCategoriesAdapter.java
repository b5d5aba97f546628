/*
 * Supplies export categories to a spinner-style list and shows each one by its display name, with
 * the closed view and the drop-down rows built the same way.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;

import java.util.ArrayList;

public class DraftTemplateCategoriesAdapter extends ArrayAdapter<ExportedEditorImageCategory> {

    Context context;
    ArrayList<ExportedEditorImageCategory> templateCategories;
    LayoutInflater layoutInflater;

    public DraftTemplateCategoriesAdapter(Context context, ArrayList<ExportedEditorImageCategory> templateCategories) {
        // Resource id 0 is never inflated, because getView and getDropDownView both build their
        // own TextView.
        super(context, 0, templateCategories);
        this.context = context;
        this.templateCategories = templateCategories;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return templateCategories.size();
    }

    @Override
    public ExportedEditorImageCategory getItem(int position) {
        return templateCategories.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ExportedEditorImageCategory c = templateCategories.get(position);

        // A new TextView is made on every call and convertView is not reused. The padding is 10
        // pixels on each side, because setPadding takes pixels, and the text size is 16 dp.
        TextView tv = new TextView(context);
        int padding = 10;
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setText(c.getDisplayName());

        return tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExportedEditorImageCategory c = templateCategories.get(position);

        // The closed view is built exactly like a drop-down row, so the selected category looks
        // the same as its row in the list.
        TextView tv = new TextView(context);
        int padding = 10;
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setText(c.getDisplayName());

        return tv;
    }
}

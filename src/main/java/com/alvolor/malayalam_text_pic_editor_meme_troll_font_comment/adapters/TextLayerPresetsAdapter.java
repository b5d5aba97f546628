/*
 * Supplies a list or grid with one preview cell per text-style preset, each preset being a
 * JSONObject. getView builds a cell in three steps: it creates a TextLayer with the default font,
 * applies the preset, and shows a short sample of the preset's text. It then stores the cell under
 * the preset's "timestamp" string, so later calls return that same view instead of inflating a new
 * one. Taps on the preview go through the shared layer callbacks to onSelectClicked, with the
 * preset the layer reports as selected. The cell's delete button reports onRemoveClicked. Both
 * calls go to the listener given to the constructor.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextLayerPresetsAdapter extends BaseAdapter {

    Context context;
    Editor editor;
    ArrayList<JSONObject> items;
    LayoutInflater layoutInflater;

    /**
     * Built cells keyed by each preset's "timestamp" value. Presets that share a timestamp share
     * one cell, and the convertView passed to getView is never reused instead.
     */
    HashMap<String,FrameLayout> viewsCache = new HashMap<>();

    CustomFont defaultCustomFont;
    Layer.SimpleLayerCallbacks simpleLayerCallbacks;
    TextLayerPresetsAdapterListener parentListener;

    public TextLayerPresetsAdapter(Context context, Editor editor, final ArrayList<JSONObject> items, TextLayerPresetsAdapterListener parentListener) {
        this.context = context;
        this.editor = editor;
        this.parentListener = parentListener;

        this.items = items;
        layoutInflater = LayoutInflater.from(context);


        // The default font comes from the English or the Malayalam font manager, depending on
        // whether the app runs as its English-only version.
        if(FbbApplication.isEnglishBasedVersionOnly()){
            defaultCustomFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.ENGLISH).getDefaultCustomFont();
        }
        else{
            defaultCustomFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.MALAYALAM).getDefaultCustomFont();
        }

        // Every preview layer uses this one callback object. Only onClick acts: it passes the
        // layer's selected preset to the listener. The double tap just logs, and the animation,
        // delete and duplicate buttons do nothing here.
        simpleLayerCallbacks = new Layer.SimpleLayerCallbacks() {

            @Override
            public void onClick(Layer layer) {
                log("onClick : text preset layer : " + layer);

                TextLayerPresetsAdapter.this.parentListener.onSelectClicked(layer.getSelectedPreset());
            }

            @Override
            public void onDoubleTap(Layer layer) {
                log("onDoubleTap : text preset layer : " + layer);
            }

            @Override
            public void onAnimationSettingsButtonClicked(Layer layer) {
            }

            @Override
            public void onDeleteButtonClicked(Layer layer) {
            }

            @Override
            public void onDuplicateButtonClicked(Layer layer) {
            }

        };

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject presetConfiguration = (JSONObject)getItem(position);

        // A preset without a timestamp only logs the exception here and falls through to build a
        // new cell. The put further down throws for the same reason, so such a cell is rebuilt on
        // every call.
        try {
            if(viewsCache.containsKey(presetConfiguration.getString("timestamp"))){
                return viewsCache.get(presetConfiguration.getString("timestamp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View itemView = layoutInflater.inflate(R.layout.item_tv_text_preset, parent, false);
        final FrameLayout rootView = (FrameLayout) itemView;

        final View imgDeleteTextPresetButton = itemView.findViewById(R.id.imgDeleteTextPresetButton);
        imgDeleteTextPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onRemoveClicked(presetConfiguration);
            }
        });

        try{
            // The placeholder text, colour and size given here are overridden by the preset and by
            // the truncated text set below.
            TextLayer textLayer = new TextLayer(editor, "A", "a", Color.BLACK, 10, defaultCustomFont, simpleLayerCallbacks);
            textLayer.setCurrentPreset(presetConfiguration);

            // Preview shows at most the first 4 characters of the preset text
            String textInUnicode = presetConfiguration.getString("textContentInUnicode");
            if(textInUnicode.length() > 4){
                textInUnicode = textInUnicode.substring(0, 4);
            }

            String textInAscii = presetConfiguration.getString("textContentInAscii");
            if(textInAscii.length() > 4){
                textInAscii = textInAscii.substring(0, 4);
            }

            textLayer.setTextContent(textInUnicode, textInAscii);

            // Index 0 places the preview beneath the layout's delete button, which stays on top as
            // a later child.
            rootView.addView(textLayer.getRootView(), 0);
            // The cell is cached before the UI update and layout changes. An exception in those
            // later steps therefore still leaves a partly set up cell stored.
            viewsCache.put(presetConfiguration.getString("timestamp"), rootView);


            textLayer.updateElementViewUi();

            // After updateElementViewUi has built the layer's views, the root and element are
            // stretched to fill the cell and the element is centred in it.
            textLayer.getRootView().getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            textLayer.getRootView().getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((FrameLayout.LayoutParams)textLayer.getElementView().getLayoutParams()).gravity = Gravity.CENTER;
            ((FrameLayout.LayoutParams)textLayer.getElementView().getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        catch (Exception e){
            // Any failure while building the preview still returns the inflated cell, with the
            // delete button wired but possibly no preview.
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Implemented by the owner of the preset list. Selection passes the layer's selected preset,
     * and removal passes the preset the cell was built from.
     */
    public interface TextLayerPresetsAdapterListener{
        void onSelectClicked(JSONObject presetConfiguration);
        void onRemoveClicked(JSONObject presetConfiguration);
    }

    public void log(String msg){
        FbbUtils.log(this.getClass().getSimpleName(), msg);
    }
}

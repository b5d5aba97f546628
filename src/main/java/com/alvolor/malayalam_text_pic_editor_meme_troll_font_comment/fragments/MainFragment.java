/*
 * Inflates the main screen layout and attaches a click listener to each of its four MaterialButton
 * views. onCreateView only inflates the layout into the inherited rootView field. initialize sets
 * up variables first and then buttons, and the button lookups need rootView to be inflated
 * already. newInstance records the fragment's page position for its ViewPager.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.materialbutton.MaterialButton;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public class MainFragment extends FbbFragment {

    private static final int START_NEW_EDITOR_INSTANCE = 2001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView stores the inflated layout in the inherited rootView field, and that
        // same field is returned here.
        inflateRootView(inflater,container);
        return rootView;
    }

    /**
     * Assigned only in initializeButtons, by looking each id up in rootView.
     */
    MaterialButton mbOpenEditor, mbOpenEditorForImageCustom, mbOpenViewExportedEditorImage, mbAddOrEditText;

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeButtons() {
        // findViewById is called on rootView, so this must run after inflateRootView.
        mbOpenEditor = rootView.findViewById(R.id.mbOpenEditor);
        mbOpenEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mbOpenEditorForImageCustom = rootView.findViewById(R.id.mbOpenEditorForImageCustom);
        mbOpenEditorForImageCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mbOpenViewExportedEditorImage = rootView.findViewById(R.id.mbOpenViewExportedEditorImage);
        mbOpenViewExportedEditorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mbAddOrEditText = rootView.findViewById(R.id.mbAddOrEditText);
        mbAddOrEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public static MainFragment newInstance(int position){
        MainFragment fragment = new MainFragment();
        // positionInViewPager is an inherited field and is set directly, not passed through
        // arguments.
        fragment.positionInViewPager = position;
        return fragment;
    }
}

/*
 * Shows text received from outside the app in a full-screen dialog and offers three ways on: a
 * plain meme, the editor with the same text, or the editor with transliterated text. Each choice,
 * the back button and the back key call parentListener and then dismiss the dialog. newInstance is
 * the only place that sets the text and the listener, so instances must be made through it. The
 * plain meme row is hidden when Editor.isMemeImagesDisabled returns true.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;

public class HandleProcessTextFragment extends FbbDialogFragment {

    TextView tvIncomingText;

    HandleProcessTextListener parentListener;

    String textContentFromProcessText;

    /**
     * Both values are stored straight into fields, not into fragment arguments.
     */
    public static HandleProcessTextFragment newInstance(String textContentFromProcessText,
                                                        HandleProcessTextListener parentListener) {
        HandleProcessTextFragment mediaPageFragment = new HandleProcessTextFragment();

        mediaPageFragment.textContentFromProcessText = textContentFromProcessText;
        mediaPageFragment.parentListener = parentListener;

        return mediaPageFragment;
    }


    public interface HandleProcessTextListener {
        public void onHandleProcessTextContinueToPlainMemeClicked();

        public void onHandleProcessTextContinueToEditorClicked(boolean createAndSendTransliteratedText);

        public void onHandleProcessTextCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog uses the fragment's theme; on creation it gives the fragment's view a 10 dp
        // margin on the sides and top and three times that at the bottom.
        Dialog dialogForApplyFontToAllItems = new Dialog(getActivity(), getTheme()) {

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // getView() here is the fragment's; it can still be null at this point, hence the
                // check, and any exception is ignored so the margin tweak never stops the dialog.
                if (getView() != null) {
                    try {
                        if (getView().getLayoutParams() != null && getView().getLayoutParams() instanceof FrameLayout.LayoutParams) {
                            int padding = FbbUtils.convertDpToPixels(getContext(), 10);
                            ((FrameLayout.LayoutParams) (getView().getLayoutParams())).setMargins(padding, padding, padding, padding * 3);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onBackPressed() {
                // The back key goes through handleBackPressed, so the listener gets a cancel
                // callback rather than a silent dismiss.
                handleBackPressed();
            }
        };

        // A window feature has to be requested before the dialog's content is set; the transparent
        // background leaves only the layout's own drawing visible.
        dialogForApplyFontToAllItems.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogForApplyFontToAllItems.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialogForApplyFontToAllItems;
    }





    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog; otherwise the window is
        // stretched to fill the screen both ways.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeTextViews() {
        tvIncomingText = (TextView) rootView.findViewById(R.id.tvIncomingText);

        tvIncomingText.setText(textContentFromProcessText);

    }

    @Override
    protected void initializeButtons() {


        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });

        // When meme images are disabled the plain meme row is hidden and gets no click handler.
        if (!Editor.isMemeImagesDisabled(getActivity()))
        {
            rootView.findViewById(R.id.llProcessTextAction_PlainMeme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onHandleProcessTextContinueToPlainMemeClicked();

                    dismiss();

                }
            });
        }
        else
        {
            rootView.findViewById(R.id.llProcessTextAction_PlainMeme).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.llProcessTextAction_NewEditorWithSameText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false asks the editor for the same text; the next handler passes true for
                // transliterated text. The listener is called before dismiss.
                parentListener.onHandleProcessTextContinueToEditorClicked(false);

                dismiss();

            }
        });

        rootView.findViewById(R.id.llProcessTextAction_NewEditorWithTransliteratedText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onHandleProcessTextContinueToEditorClicked(true);

                dismiss();

            }
        });
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_handle_process_text, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Variables first, then text views, then buttons; initializeVariables does nothing here.
        initializeVariables();

        initializeTextViews();

        initializeButtons();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        inflateRootView(inflater, container);

        initialize();

        return rootView;
    }

    /**
     * Shared by the back button and the back key.
     */
    public void handleBackPressed() {

        parentListener.onHandleProcessTextCancelled();
        dismiss();
    }
}

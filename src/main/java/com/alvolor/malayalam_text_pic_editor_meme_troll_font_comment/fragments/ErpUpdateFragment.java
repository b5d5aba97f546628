/*
 * Shows one ErpUpdate in a full-screen, untitled dialog: its title, a description with clickable
 * web links, a primary action label, and either a still thumbnail or an animated GIF. newInstance
 * sets the update and listener on fields. onCreateView inflates the layout and calls initialize,
 * which fills the text views, wires the buttons and starts the image load in that order. Each step
 * reads erpUpdate. The back image and primary action notify the listener and dismiss. Share
 * notifies without closing.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ErpUpdate;

import pl.droidsonroids.gif.GifDrawable;

public class ErpUpdateFragment extends FbbDialogFragment
{
    public static interface ErpUpdateFragmentListener
    {
        public void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdate);
        public void onErpUpdateShareClicked(ErpUpdate erpUpdate);
        public void onErpUpdateActionCancelled();
    }

    TextView tvTitle;
    TextView tvDescription;
    ErpUpdate erpUpdate;
    ErpUpdateFragmentListener parentListener;
    ImageView imgThumbnail, imgPreview_Gif;
    /**
     * Holds the GIF delivered by the loader; it stays null until loading completes, or if the
     * loader hands back null.
     */
    GifDrawable gifFromPath = null;
    public static ErpUpdateFragment newInstance(ErpUpdate erpUpdate, ErpUpdateFragmentListener listener)
    {
        ErpUpdateFragment instance = new ErpUpdateFragment();
        instance.erpUpdate = erpUpdate;
        instance.parentListener = listener;
        return instance;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is added, which is why it is done
        // while creating the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        this.rootView = inflater.inflate( R.layout.fragment_erp_update, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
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
    protected void initialize()
    {
        this.initializeVariables();
        this.initializeTextViews();
        this.initializeButtons();
        this.initializeThumbnail();
    }


    @Override
    protected void initializeTextViews()
    {
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        this.tvTitle.setText(this.erpUpdate.getTitle());

        tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);

        // A SpannableString lets Linkify attach URL spans in place. Only web URLs are linked, so
        // email addresses or phone numbers in the description stay plain text.
        SpannableString styledString = new SpannableString(this.erpUpdate.getDescription());
        Linkify.addLinks(styledString, Linkify.WEB_URLS);
        tvDescription.setText(styledString);
        // Without LinkMovementMethod the links would be styled but taps on them would not open
        // anything.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvDescription.setLinksClickable(true);

    }

    @Override
    protected void initializeButtons()
    {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parentListener.onErpUpdateActionCancelled();
                dismiss();
            }
        });

        TextView llErpUpdateActionOkButtonText = (TextView) rootView.findViewById(R.id.llErpUpdateActionOkButtonText);
        // The OK button's label comes from the update's own primary action text rather than a
        // fixed string.
        llErpUpdateActionOkButtonText.setText(this.erpUpdate.getPrimaryActionText());

        rootView.findViewById(R.id.llErpUpdateActionOkButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                parentListener.onErpUpdatePrimaryActionClicked(erpUpdate);
                dismiss();
            }
        });

        rootView.findViewById(R.id.llErpUpdateShareButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, share leaves the dialog open, so the user can
                // share and still choose the primary action or go back.
                parentListener.onErpUpdateShareClicked(erpUpdate);
            }
        });

    }

    protected void initializeThumbnail()
    {
        this.imgThumbnail = (ImageView) rootView.findViewById(R.id.imgThumbnail);
        imgPreview_Gif = (ImageView) rootView.findViewById(R.id.imgPreview_Gif);


        // Exactly one of the two image views is made visible, depending on whether the update is a
        // GIF.
        if(this.erpUpdate.isGifImage())
        {
            this.imgThumbnail.setVisibility(View.GONE);
            this.imgPreview_Gif.setVisibility(View.VISIBLE);

            // The catch only covers exceptions thrown while starting the GIF load. Failures
            // reported later reach onGifFileIconLoadingError, which leaves the GIF view empty.
            try
            {
                this.erpUpdate.getThumbnailAsyncForGif(new ErpUpdate.GifLoaderListener() {
                    @Override
                    public void onGifFileIconLoadingComplete(GifDrawable gifDrawable) {

                        gifFromPath = gifDrawable;
                        // A null drawable is skipped so the view keeps whatever it was showing.
                        if(gifFromPath != null )
                        {
                            imgPreview_Gif.setImageDrawable(gifFromPath);
                        }

                    }

                    @Override
                    public void onGifFileIconLoadingError() {

                    }
                });

            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }else{

            this.imgThumbnail.setVisibility(View.VISIBLE);
            this.imgPreview_Gif.setVisibility(View.GONE);

            // The bitmap arrives asynchronously through the callback. On error nothing is set and
            // the thumbnail view stays blank.
            this.erpUpdate.getThumbnailAsync(this.getActivity(), null, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    imgThumbnail.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                }
            });
        }
    }
}

/*
 * Shows a full-screen dialog listing ways to remove the default watermark: watching a rewarded
 * video, in-app plans for a month, a year or life, buying through a website, visiting a website,
 * refreshing purchase options, or contacting support. Which rows are visible is decided once, when
 * the view is built, from UserRegistrationManager flags. Choosing a removal option reports a
 * RemoveDefaultWatermarkType to the parent listener and dismisses the dialog. The refresh, contact
 * and website rows leave it open. onCreateDialog removes the title, onCreateView builds and wires
 * the content, and onStart stretches the window to fill the screen.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;

public class RemoveDefaultWatermarkFragment extends FbbDialogFragment {

    /**
     * Receives every choice the dialog offers; set only through newInstance and called from the
     * click handlers without a null check.
     */
    RemoveDefaultWatermarkFragmentListener parentListener;

    public static RemoveDefaultWatermarkFragment newInstance(
            RemoveDefaultWatermarkFragmentListener parentListener) {

        RemoveDefaultWatermarkFragment fragment = new RemoveDefaultWatermarkFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    public interface RemoveDefaultWatermarkFragmentListener {
        public void onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType removeDefaultWatermarkType);
        public void onRefreshIabAndOptionsClicked();
        public void onRemoveDefaultWatermarkCancelled();
    }

    public RemoveDefaultWatermarkFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The title feature has to be requested before any content is set on the window;
        // DialogFragment sets the view from onCreateView later, so this point comes early enough.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_remove_default_watermark,
                container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown as an embedded view rather than a dialog;
        // otherwise the window is sized here, when the dialog is being shown, so it fills the
        // screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }

    @Override
    protected void initialize() {

        initializeVariables();
        initializeTextViews();
        initializeButtons();
    }

    @Override
    protected void initializeButtons() {

        // Back notifies the parent of cancellation before dismissing, so the caller can reset its
        // state.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        parentListener.onRemoveDefaultWatermarkCancelled();
                        RemoveDefaultWatermarkFragment.this.dismiss();
                    }
                });

        // The rewarded-video row is hidden entirely when the flag disables it, so its click
        // listener is attached only when it can be seen.
        if(UserRegistrationManager.getInstance(getActivity())
                .isWatchVideoToRemoveWatermarkDisabled()){

            rootView.findViewById(R.id.llWatchVideoAndRemoveWatermark).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.llWatchVideoAndRemoveWatermark).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.llWatchVideoAndRemoveWatermark)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            parentListener
                                    .onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO);

                            RemoveDefaultWatermarkFragment.this.dismiss();
                        }
                    });
        }

        rootView.findViewById(R.id.llRefreshIabAndOptions)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Refreshing does not dismiss the dialog; the user stays on it after the
                        // parent reloads options.
                        parentListener.onRefreshIabAndOptionsClicked();

                    }
                });

        rootView.findViewById(R.id.llContactUsToResolveIssues)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showContactUsToResolveIssuesDialog();
                    }
                });

        rootView.findViewById(R.id.tvContactUsIfPaymentFails)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showContactUsToResolveIssuesDialog();
                    }
                });

        TextView tvVisitWebsiteForRDWText = (TextView) rootView
                .findViewById(R.id.llVisitWebsiteForRDWText);

        // The label comes from shared preferences and falls back to "Website" when that key has
        // never been stored.
        String visitWebsiteForRDWText = FbbUtils.getStringFromSharedPreferences(getActivity(), "VISIT_WEBSITE_FOR_RDW_TEXT", "Website");
        tvVisitWebsiteForRDWText.setText(visitWebsiteForRDWText);

        TextView tvRemoveAdsPopupDescription = (TextView) rootView
                .findViewById(R.id.tvRemoveAdsPopupDescription);

        String removeAdsPopupDescriptionText = Editor.getPleasePurchasePremiumVersionDescription(getActivity());

        // A null or empty description leaves the layout's own text in place.
        if (!TextUtils.isEmpty(removeAdsPopupDescriptionText)) {

            SpannableString spannableString = new SpannableString(
                    removeAdsPopupDescriptionText);
            // Linkify turns web URLs into spans, and LinkMovementMethod is what makes taps on
            // those spans open them.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);

            tvRemoveAdsPopupDescription.setText(spannableString);
            tvRemoveAdsPopupDescription
                    .setMovementMethod(LinkMovementMethod.getInstance());
            tvRemoveAdsPopupDescription.setLinksClickable(true);
        }

        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());

        // The month and year rows are set visible here with their prices and click handlers; all
        // three plan rows are hidden when in-app purchases are off.
        if(userRegistrationManager.isGoogleInAppPurchasesEnabled()){

            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.VISIBLE);

            TextView llBuyPremiumForOneMonthAndRemoveWatermarkAmountInInr = (TextView) rootView
                    .findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermarkAmountInInr);

            // The price is shown with a "/-" suffix, e.g. a price of 99 gives the label "99/-".
            llBuyPremiumForOneMonthAndRemoveWatermarkAmountInInr.setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getPriceInInr() + "/-");

            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            parentListener
                                    .onRemoveDefaultWatermarkSelected(
                                            RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH);

                            RemoveDefaultWatermarkFragment.this.dismiss();
                        }

                    });

            TextView llBuyPremiumForOneYearAndRemoveWatermarkAmountInInr = (TextView) rootView
                    .findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermarkAmountInInr);

            llBuyPremiumForOneYearAndRemoveWatermarkAmountInInr.setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getPriceInInr() + "/-");

            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            parentListener
                                    .onRemoveDefaultWatermarkSelected(
                                            RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR);

                            RemoveDefaultWatermarkFragment.this.dismiss();
                        }
                    });

            // The life-time row gets its price and listener here but is not set visible in this
            // branch, so it keeps the visibility given in the layout.
            TextView llBuyPremiumForLifeTimeAndRemoveWatermarkAmountInInr = (TextView) rootView
                    .findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermarkAmountInInr);

            llBuyPremiumForLifeTimeAndRemoveWatermarkAmountInInr.setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getPriceInInr() + "/-");

            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            parentListener
                                    .onRemoveDefaultWatermarkSelected(
                                            RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME);

                            RemoveDefaultWatermarkFragment.this.dismiss();
                        }
                    });
        }else{
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setVisibility(View.GONE);
        }

        if(userRegistrationManager.isWebsitePurchasesEnabled()){
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserRegistrationManager urm = UserRegistrationManager.getInstance(getActivity());
                    String userId = urm.getDeviceUniqueId();
                    // The template's "@isRrm@" placeholder becomes "1" or "0" depending on the
                    // build and "@duid@" becomes the device id; String.replace changes every
                    // occurrence, e.g. "@isRrm@/@duid@" with id abc in that build gives "1/abc".
                    String url = getString(R.string.visitWebsiteForRdwForPremiumDirect);
                    if(FbbApplication.isRrmVersion()){
                        url = url.replace("@isRrm@", "1");
                    }
                    else {
                        url = url.replace("@isRrm@", "0");
                    }

                    url = url.replace("@duid@",userId);

                    FbbUtils.openWebsiteInBrowser(getActivity(), url);
                }
            });
        }else{
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.GONE);
        }


        rootView.findViewById(R.id.llVisitWebsiteForRDW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UserRegistrationManager urm = UserRegistrationManager.getInstance(getActivity());
                String userId = urm.getDeviceUniqueId();

                String url;
                // Unlike the purchase link, this row also picks a different string resource
                // depending on the build, then fills the same two placeholders.
                if(FbbApplication.isRrmVersion()){
                    url = getString(R.string.visitWebsiteForRdwForRrm);
                    url = url.replace("@isRrm@","1");
                }
                else {
                    url = getString(R.string.visitWebsiteForRdw);
                    url = url.replace("@isRrm@","0");
                }

                url = url.replace("@duid@",userId);

                FbbUtils.openWebsiteInBrowser(getActivity(), url);

            }
        });


    }

    @Override
    protected void initializeTextViews() {


    }

    @Override
    protected void initializeVariables() {

    }


    /**
     * A new contact dialog is built on each call, so repeated taps each show a fresh one.
     */
    protected void showContactUsToResolveIssuesDialog(){
        FbbUtils.getContactUsToResolveIssuesDialog(getActivity()).show();
    }
}

/*
 * Shows a full-screen, non-cancellable pager of first-run pages: the tutorial strings from
 * resources, followed by one consent page that holds the consent text and the privacy policy
 * address. The Next button moves forward one page at a time. On the last page it becomes the agree
 * button and a Disagree button appears. Agreeing stores a boolean in shared preferences, which
 * isAgreedToConsent reads back. Either choice dismisses the dialog and then reports the outcome to
 * the listener passed to newInstance.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Full-screen first-run pages: a short tutorial, then the data protection consent with the
 * privacy policy link. Agreeing is remembered, so the pages are shown only until the user agrees.
 */
public class WelcomeTutorialViewPagerFragment extends FbbDialogFragment {

    /**
     * Shared preferences key for the agreement flag; it is written only by the agree path of
     * btnNext and read by isAgreedToConsent.
     */
    private static final String IS_AGREED_TO_DATA_PROTECTION_CONSENT = "IS_AGREED_TO_DATA_PROTECTION_CONSENT";

    /**
     * Set only in newInstance and called after dismiss on both agree and disagree.
     */
    WelcomeTutorialViewPagerFragmentListener parentListener;
    ViewPager vpWelcomeTutorial;
    Button btnNext, btnDisagree;
    ArrayList<String> pages;

    /**
     * The dialog cannot be cancelled, so the user has to agree or disagree.
     */
    public static WelcomeTutorialViewPagerFragment newInstance(WelcomeTutorialViewPagerFragmentListener listener) {
        WelcomeTutorialViewPagerFragment fragment = new WelcomeTutorialViewPagerFragment();
        fragment.parentListener = listener;
        fragment.setCancelable(false);
        // Untitled dialog with the app's full-screen theme, so the pages cover the whole screen.
        fragment.setStyle(STYLE_NO_TITLE, R.style.Theme_FbbApp);
        return fragment;
    }

    /**
     * Reads false until the user has pressed Next while the consent page was showing.
     */
    public static boolean isAgreedToConsent(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_AGREED_TO_DATA_PROTECTION_CONSENT, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first because initialize and the return value both use the
        // rootView field it assigns.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        rootView = layoutInflater.inflate(R.layout.fragment_welcome_tutorial_view_pager, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: pages must exist before any button logic runs, and the buttons must be
        // found before initializeViewPagers calls updateButtons.
        initializeVariables();
        initializeButtons();
        initializeViewPagers();
    }

    @Override
    protected void initializeVariables() {
        pages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.welcome_tutorial_pages)));
        // The consent page is appended after the tutorial strings, so it is always the last index;
        // with three tutorial strings it sits at index 3.
        pages.add(getString(R.string.welcome_data_protection_consent) + "\n\n" + getString(R.string.privacyPolicyWebsite));
    }

    @Override
    protected void initializeButtons() {
        btnNext = (Button) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a tutorial page, Next only advances one page, and the page listener then
                // relabels the buttons.
                if (!isConsentPageSelected()) {
                    vpWelcomeTutorial.setCurrentItem(vpWelcomeTutorial.getCurrentItem() + 1);
                    return;
                }
                // The flag is written before the dialog closes and the listener is told.
                FbbUtils.saveToSharedPreferences(getActivity(), IS_AGREED_TO_DATA_PROTECTION_CONSENT, true);
                dismiss();
                parentListener.onDataProtectionConsentAgreed();
            }
        });
        btnDisagree = (Button) rootView.findViewById(R.id.btnDisagree);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is stored here, so isAgreedToConsent keeps returning false.
                dismiss();
                parentListener.onDataProtectionConsentDisagreed();
            }
        });
    }

    @Override
    protected void initializeViewPagers() {
        vpWelcomeTutorial = (ViewPager) rootView.findViewById(R.id.vpWelcomeTutorial);
        vpWelcomeTutorial.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count includes the consent page, so it is one more than the number of
                // tutorial strings.
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own TextView, so a plain identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is built as one centred TextView at 18 sp, with no layout inflation.
                TextView tvPage = new TextView(container.getContext());
                tvPage.setGravity(Gravity.CENTER);
                tvPage.setTextSize(18);
                tvPage.setText(pages.get(position));
                // Makes the privacy policy address on the consent page tappable as a web link.
                Linkify.addLinks(tvPage, Linkify.WEB_URLS);
                container.addView(tvPage);
                return tvPage;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vpWelcomeTutorial.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for the setCurrentItem call from Next, so the button labels
                // always match the shown page.
                updateButtons();
            }
        });
        // Sets the buttons for the first page; if the tutorial array is empty, the first page is
        // the consent page and agree shows at once.
        updateButtons();
    }

    private boolean isConsentPageSelected() {
        // True when the last index is showing, which is the consent page appended in
        // initializeVariables.
        return vpWelcomeTutorial.getCurrentItem() == pages.size() - 1;
    }

    /**
     * Disagree is offered only on the consent page, where Next becomes the agree button.
     */
    private void updateButtons() {
        // isConsentPageSelected is read twice, and both reads give the same result within a single
        // call.
        btnNext.setText(isConsentPageSelected() ? R.string.welcome_agree : R.string.welcome_next);
        btnDisagree.setVisibility(isConsentPageSelected() ? View.VISIBLE : View.INVISIBLE);
    }

    public interface WelcomeTutorialViewPagerFragmentListener {
        void onDataProtectionConsentDisagreed();

        void onDataProtectionConsentAgreed();
    }
}

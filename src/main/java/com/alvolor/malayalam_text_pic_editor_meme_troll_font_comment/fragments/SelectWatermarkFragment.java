/*
 * Shows a full-screen dialog with two tabs, Online and In Device, and each tab holds a child
 * fragment that picks a watermark image. Whichever child reports a path, this dialog passes it on
 * to parentListener and then dismisses itself. The pager adapter creates the two children lazily,
 * stores them in fields, and gives each one this dialog as its listener. onCreateDialog removes
 * the title bar and onStart stretches the window to fill the screen.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public class SelectWatermarkFragment extends FbbDialogFragment implements
        SelectLocalWatermarkImageFragment.SelectLocalWatermarkImageFragmentListener,
        SelectOnlineWatermarkImageFragment.SelectOnlineWatermarkImageFragmentListener {

    public interface SelectWatermarkFragmentListener {
        void onWatermarkImageSelected(String watermarkPath);
        void onWatermarkImageCancelled();
    }

    /**
     * Set only in newInstance; nothing in this class sets it from any other source.
     */
    SelectWatermarkFragmentListener parentListener;
    TabLayout tlMain;
    ViewPager mViewPager;
    /**
     * Both tab fragments are created the first time the pager asks for them and are reused on
     * every later request.
     */
    SelectLocalWatermarkImageFragment selectLocalWatermarkImageFragment = null;
    SelectOnlineWatermarkImageFragment selectOnlineWatermarkImageFragment = null;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;

    public SelectWatermarkFragment() {
        // Required empty public constructor
    }

    public static SelectWatermarkFragment newInstance(SelectWatermarkFragmentListener listener) {
        SelectWatermarkFragment fragment = new SelectWatermarkFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before any content is added, which is why this call
        // follows straight after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Placed in onStart because the dialog's window is ready by then. The null check
            // covers a fragment that is not being shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_watermark, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeViewPagers();
    }

    @Override
    protected void initializeVariables() {

    }

    /**
     * The tabs come from the pager: setupWithViewPager reads getPageTitle and getCount from the
     * adapter set just before it.
     */
    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });
        // The child fragment manager makes the tab fragments children of this dialog.
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 is above the page count of 2, so once both pages exist the pager keeps them
        // alive.
        mViewPager.setOffscreenPageLimit(5);
        tlMain.setupWithViewPager(mViewPager);
    }


    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {

        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the online picker and 1 is the local picker, matching the order of the
         * titles in getPageTitle.
         */
        @Override
        public FbbFragment getItem(int position) {
            switch (position) {
                case 0:
                    if (selectOnlineWatermarkImageFragment == null) {
                        selectOnlineWatermarkImageFragment = SelectOnlineWatermarkImageFragment.newInstance(SelectWatermarkFragment.this);
                    }
                    return selectOnlineWatermarkImageFragment;
                case 1:
                    if (selectLocalWatermarkImageFragment == null) {
                        selectLocalWatermarkImageFragment = SelectLocalWatermarkImageFragment.newInstance(SelectWatermarkFragment.this);
                    }
                    return selectLocalWatermarkImageFragment;
                default:
                    break;
            }
            // Reached only for positions outside 0 to 1, which getCount never reports.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Online";
                case 1:
                    return "In Device";
                default:
                    break;
            }
            return "To Be Implemented";
        }
    }




    /**
     * The path is passed to the parent before the dialog closes; both picker callbacks follow the
     * same order.
     */
    @Override
    public void onLocalWatermarkImageSelected(String watermarkPath) {
        log("onLocalWatermarkImageSelected" + " : " + watermarkPath);
        parentListener.onWatermarkImageSelected(watermarkPath);
        dismiss();
    }

    @Override
    public void onOnlineWatermarkImageSelected(String watermarkPath) {
        log("onOnlineWatermarkImageSelected" + " : " + watermarkPath);
        parentListener.onWatermarkImageSelected(watermarkPath);
        dismiss();
    }
}

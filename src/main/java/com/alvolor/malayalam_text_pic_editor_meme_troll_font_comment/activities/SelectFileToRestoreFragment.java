/*
 * Full-screen dialog that lets the user pick one file from device storage and reports its absolute
 * path to the listener given to newInstance. Its single pager page hosts a ListStorageFragment,
 * filtered by the one extension the listener supplies. That list calls onFileSelected, which
 * stores the file in selectedFile, hands its path straight to the listener and dismisses. Back
 * presses, whether from the system key or the back icon, go through handleBackPressed. It first
 * clears a pending selection, then lets the storage list handle the press, and only then reports
 * cancellation and dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ListStorageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces.OnFileSelectedListener;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectFileToRestoreFragment extends FbbDialogFragment implements OnFileSelectedListener {

    private TabLayout mTabLayout;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    private View imgBackButton;
    View llConfirmImageContainer;
    View btnConfirm;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    File selectedFile;

    public static final String SELECTED_IMAGE_PATH = "SELECTED_IMAGE_PATH";
    public static final String IMAGE_CACHE_TAG = "SelectImageActivity_IMAGE_CACHE_TAG";

    SelectFileToRestoreFragmentListener parentListener;

    /**
     * The listener is kept in a plain field and must be non-null. getItem reads its extension, and
     * both confirming and cancelling call it.
     */
    public static SelectFileToRestoreFragment newInstance(SelectFileToRestoreFragmentListener parentListener) {
        SelectFileToRestoreFragment fragment = new SelectFileToRestoreFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding the dialog's onBackPressed routes the system back key into handleBackPressed
        // instead of the default cancel. This lets the storage list consume the press for its own
        // navigation.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the window content is set, so it is done here while the
        // dialog is built. The transparent background leaves all drawing to the inflated layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, hence the check. Otherwise
        // the window is stretched to fill the screen in both directions.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false. The returned view is handed back from onCreateView and
        // becomes the dialog's content.
        rootView = inflater.inflate(R.layout.fragment_select_backup_file, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The confirm panel starts hidden, and hideOnItemSelectedWindow hides it again.
        llConfirmImageContainer.setVisibility(View.GONE);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);

        imgBackButton = rootView.findViewById(R.id.imgBackButton);


        // Create the adapter that will return a fragment for each of the
        // sections of the dialog.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // With one page the limit is 1, so the pager keeps every page it has created instead of
        // destroying off-screen ones.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // add tabs manually
        for(int x=0; x<mSectionsPagerAdapter.getCount(); x++) {
            mTabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(x));
        }
        // link ViewPager with TabLayout
        mTabLayout.setupWithViewPager(mViewPager);


        // Opens on the storage page. handleBackPressed relies on index 0 meaning that page.
        mViewPager.setCurrentItem(0);


        imgBackButton.setClickable(true);
        // The on-screen back icon behaves exactly like the system back key.
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public Fragment listStorageFragment = null;
        boolean enableWebPTab = false;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            int sectionIndex = position;
            switch (sectionIndex){
                case 0: // Storage browser
                    // The listener's single extension is wrapped in a one-element array, and this
                    // dialog is passed as the list's OnFileSelectedListener. The instance is kept
                    // in listStorageFragment so handleBackPressed can reach it.
                    listStorageFragment =  ListStorageFragment.newInstance(SelectFileToRestoreFragment.this, new String[]{parentListener.getFileExtensionToCheck()});
                    return listStorageFragment;
            }

            // Any position other than 0 yields null. getCount limits positions to 0.
            return null;
        }

        @Override
        public int getCount() {
            // Show 1 page.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position gets the same fixed title. With one page, only position 0 is asked.
            return "Select File";
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the PhotoViewAttacher if a preview created one, then clears the icon cache for
        // IMAGE_CACHE_TAG.
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
        FileIconLoader.destroyCacheForTag(IMAGE_CACHE_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedFile);
    }

    int selectedImageLayerId = -1;
    private int selectedPageIndex = 0;

    public void showOnItemSelectedWindow(File selectedFile) {
        // Returns the selection at once, with no confirm step. returnSelectedItemToCaller works
        // from the selectedFile field, not from this parameter.
        returnSelectedItemToCaller();
    }

    public void returnSelectedItemToCaller() {
        // Precondition: selectedFile is non-null, because its path is read directly. The listener
        // receives the absolute path, and then the dialog closes.
        log("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());

        parentListener.onBackupFileSelected(selectedFile.getAbsolutePath());

        dismiss();
    }

    @Override
    public void onFileSelected(File file) {
        log("Item Selected : \n" + file);
        // The file is stored before showOnItemSelectedWindow runs, so returnSelectedItemToCaller
        // can read it. A later selection simply overwrites an earlier one.
        this.selectedFile = file;
         showOnItemSelectedWindow(selectedFile);
    }

    public void handleBackPressed() {
        // If a file is selected, unselect it
        if(selectedFile != null) {
            // A pending selection is cleared and nothing else happens; the dialog stays open.
            hideOnItemSelectedWindow();
            return;
        }
        // If the storage tab is open, let it handle the back press first
        else if(mViewPager.getCurrentItem() == 0) {
            // A false result from handleOnBackPressed ends the back press here. Only a true result
            // falls through to cancel and dismiss.
            if (! ((ListStorageFragment) mSectionsPagerAdapter.listStorageFragment).handleOnBackPressed())
                return;
        }

        // Reached when nothing is selected and the page did not stop the press. The owner is told
        // of the cancellation before the dialog closes.
        parentListener.onBackupFileCancelled();
        dismiss();
    }

    boolean isConfirmImageDialogInitialized = false;

    private void initializeConfirmImageDialog() {
        // Looks up the confirm button and the preview image. Lifting a finger on the container
        // clears the selection. Returning false leaves the touch unconsumed, so the container's
        // own touch handling still runs.
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return false;
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing selectedFile also makes pending icon-loader callbacks return without touching
        // the preview.
        selectedFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(File file) {
        // The old bitmap is cleared first, so a previous file is not shown while the new one
        // loads. A single attacher is kept per fragment, and update() resyncs it after the
        // drawable changes.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }
        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // If the selection was cleared while loading, the result is dropped. The same
                // happens when isActivityFinished reports true.
                if(selectedFile == null)
                    return;
                if(isActivityFinished())
                    return;
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                if(selectedFile == null)
                    return;
                if(isActivityFinished())
                    return;
                // On a load error, a default icon chosen from the selected file's extension is
                // shown instead.
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), selectedFile));
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };
        // A new loader is made per call and run on its preferred executor. Its outcome comes back
        // through one of the two callbacks above.
        FileIconLoader fileIconLoader = new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        fileIconLoader.executeOnPreferredExecutor();
    }

    /**
     * Callbacks to the dialog's owner: the chosen file's absolute path, or a cancellation. It also
     * supplies the single extension used to filter the storage list.
     */
    public interface SelectFileToRestoreFragmentListener {
        void onBackupFileSelected(String fileName);
        void onBackupFileCancelled();

        String getFileExtensionToCheck();
    }
}

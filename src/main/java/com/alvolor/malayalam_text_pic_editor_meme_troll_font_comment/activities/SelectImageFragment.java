/*
 * Full-screen dialog for picking one image, reporting its absolute path to the listener given to
 * newInstance. Four pager tabs list images: Recents and Camera use ListRecentImagesFragment, while
 * WhatsApp and Remaining Folders use ListImageFoldersFragment, each with its own
 * bucket_display_name clause. A pick arrives in onImageSelected, which stores it in selectedFile
 * and opens a confirm panel with a zoomable preview filled by a FileIconLoader. The confirm button
 * returns the path and dismisses, while tapping the panel or pressing back clears the pick.
 * selectedFile is the shared state: while it is non-null, further picks are ignored and loader
 * callbacks may paint the preview.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ListImageFoldersFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ListRecentImagesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces.OnImageSelectedListener;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectImageFragment extends FbbDialogFragment implements OnImageSelectedListener {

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
    /**
     * This is the same tag string SelectFileToRestoreFragment uses, so onDestroy in either
     * fragment clears the same tag.
     */
    public static final String IMAGE_CACHE_TAG = "SelectImageActivity_IMAGE_CACHE_TAG";

    SelectImageFragmentListener parentListener;

    /**
     * The listener is kept in a plain field and must be non-null, since confirming and cancelling
     * both call it.
     */
    public static SelectImageFragment newInstance(SelectImageFragmentListener parentListener) {
        SelectImageFragment fragment = new SelectImageFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routes the system back key into handleBackPressed instead of the default cancel. This
        // lets the preview panel and the folder tabs consume the press first.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the window content is set, so it is done while the
        // dialog is built. The transparent background leaves all drawing to the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog. Otherwise the window is
        // stretched to fill the screen.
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
        rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The confirm panel stays hidden until showOnItemSelectedWindow makes it visible for a
        // pick.
        llConfirmImageContainer.setVisibility(View.GONE);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);

        imgBackButton = rootView.findViewById(R.id.imgBackButton);


        // Create the adapter that will return a fragment for each of the
        // sections of the dialog.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The limit equals the tab count, 4, so the pager keeps all four list pages once created
        // instead of destroying distant ones.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // add tabs manually
        for(int x=0; x<mSectionsPagerAdapter.getCount(); x++) {
            mTabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(x));
        }
        // link ViewPager with TabLayout
        mTabLayout.setupWithViewPager(mViewPager);


        // Opens on Recents at position 0. handleBackPressed tests positions 2 and 3, which are the
        // two folder tabs.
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

        /**
         * These hold the page fragments created by getItem. handleBackPressed casts the two folder
         * ones to ListImageFoldersFragment.
         */
        public Fragment recentImagesFragment = null, cameraFragment = null, whatsAppImagesFragment = null, allFolderImagesFragment= null;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            int sectionIndex = position + 1;
            // Positions are shifted by one: position 0 is section 1 (Recents), and so on up to
            // position 3 as section 4. For example, getCurrentItem() == 2 in handleBackPressed is
            // section 3, the WhatsApp folders.
            switch (sectionIndex){
                case 1: // Recents
                    // Recents passes null instead of a filter clause. Camera's clause matches
                    // bucket names containing Camera or DCIM.
                    recentImagesFragment =  ListRecentImagesFragment.newInstance(sectionIndex, SelectImageFragment.this, null);
                    return recentImagesFragment;
                case 2: // Camera
                    cameraFragment =  ListRecentImagesFragment.newInstance(sectionIndex, SelectImageFragment.this, "bucket_display_name like '%Camera%' OR bucket_display_name like '%DCIM%'");
                    return cameraFragment;
                case 3: // WhatsApp Images
                    whatsAppImagesFragment =  ListImageFoldersFragment.newInstance(SelectImageFragment.this, "bucket_display_name like '%WhatsApp%'");
                    return whatsAppImagesFragment;
                case 4: // Remaining Folders
                    // Excludes bucket names containing Camera or WhatsApp. A bucket named DCIM
                    // matches the Camera clause and is not excluded by this one, so it can show in
                    // both tabs.
                    allFolderImagesFragment =  ListImageFoldersFragment.newInstance(SelectImageFragment.this, "bucket_display_name not like '%Camera%' AND bucket_display_name not like '%WhatsApp%' ");
                    return allFolderImagesFragment;
            }

            // Out-of-range positions yield null. getCount keeps positions within 0 to 3.
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Locale.ENGLISH makes the uppercasing independent of the device locale, so letters
            // such as i map the same way on every device.
            Locale l = Locale.ENGLISH;
            int sectionIndex = position + 1;

            switch (sectionIndex){
                case 1: // Recents
                    return getString(R.string.title_sectionImageRecents).toUpperCase(l);
                case 2: // Camera
                    return getString(R.string.title_sectionImageCamera).toUpperCase(l);
                case 3: // WhatsApp Images
                    return getString(R.string.title_sectionImageWhatsApp).toUpperCase(l);
                case 4: // Remaining Folders
                    return getString(R.string.title_sectionImageFolders).toUpperCase(l);
            }
            // Positions outside 0 to 3 have no title.
            return null;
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
        // The panel's views and listeners are wired on the first pick only. The flag is set
        // afterwards, so later picks skip the lookups.
        if(!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        // Preview loading starts before the panel becomes visible.
        setUpLocalZoomableImageView(selectedFile);
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItemToCaller() {
        // Precondition: selectedFile is non-null, because its path is read directly. The listener
        // gets the absolute path, and then the dialog closes.
        log("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());

        parentListener.onImageSelected(selectedFile.getAbsolutePath());

        dismiss();
    }

    @Override
    public void onImageSelected(File selectedImage) {
        // A second pick while one is pending is logged with both names and ignored. To pick again,
        // hideOnItemSelectedWindow must clear selectedFile first.
        if(selectedFile != null) {
            log("Item Selected two times : \n" + selectedFile.getName() + " -- " + selectedImage.getName());
            return;
        }
        // Set before the panel opens, because the preview callbacks and the confirm button both
        // read selectedFile.
        this.selectedFile = selectedImage;
        log("Item Selected : \n" + selectedFile);
        showOnItemSelectedWindow(selectedFile);


    }

    public void handleBackPressed() {
        // If an image is selected, unselect it
        if(selectedFile != null) {
            // With a pick pending, back only closes the confirm panel and clears the pick, leaving
            // the dialog open.
            hideOnItemSelectedWindow();
            return;
        }
        // If the WhatsApp folders tab is open, let it handle the back press first
        else if(mViewPager.getCurrentItem() == 2) {
            // On the WhatsApp tab, a false result from handleOnBackPressed ends the press here.
            // Only true falls through to cancel.
            if (! ((ListImageFoldersFragment) mSectionsPagerAdapter.whatsAppImagesFragment).handleOnBackPressed())
                return;
        }
        // If the all folders tab is open, let it handle the back press first
        else if(mViewPager.getCurrentItem() == 3) {
            // The Remaining Folders tab gets the same treatment.
            if (! ((ListImageFoldersFragment) mSectionsPagerAdapter.allFolderImagesFragment).handleOnBackPressed())
                return;
        }

        // Reached with nothing selected on Recents or Camera, or when a folder tab returned true.
        // The owner is told of the cancellation, then the dialog closes.
        parentListener.onImageCancelled();
        dismiss();
    }

    boolean isConfirmImageDialogInitialized = false;

    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Lifting a finger on the panel clears the pick.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                // Returning true consumes the touch, so it does not reach the list beneath the
                // panel.
                return true;
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming hands the pending pick to the owner and closes the dialog.
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing selectedFile lets onImageSelected accept a new pick and makes pending loader
        // callbacks return early.
        selectedFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(File file) {
        // The old bitmap is cleared first, so a previous image is not shown while the new one
        // loads. One attacher is kept per fragment, and update() resyncs it after the drawable
        // changes.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }
        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Both callbacks drop their result when the pick was cleared meanwhile or
                // isActivityFinished reports true. This stops a late load from painting a cleared
                // preview.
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
        // A new loader is made per pick and run on its preferred executor. Its outcome comes back
        // through one of the two callbacks above.
        FileIconLoader fileIconLoader = new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        fileIconLoader.executeOnPreferredExecutor();
    }

    /**
     * Callbacks to the dialog's owner: the chosen image's absolute path, or a cancellation.
     */
    public interface SelectImageFragmentListener {
        void onImageSelected(String fileName);
        void onImageCancelled();
    }
}

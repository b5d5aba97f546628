/*
 * Offers sharing choices for an exported editor image in an `AlertDialog`: as an image, as an
 * editable template, as a community template, or as a PDF. The listener supplies the
 * `ExportedEditorImage`, and each choice is reported back through it. The PDF option is shown only
 * on API 19 and up. Both template options appear only when the image's config file exists.
 * Community sharing first checks for a Facebook connection. PDF creation runs in a background task
 * behind a progress dialog and hands the finished file to the listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import java.io.File;
import java.util.concurrent.Executor;

public class ChooseMyWorkSharingTypeFragment extends FbbDialogFragment {
    /**
     * Must be set through `newInstance` before the dialog is created, since `initialize` and
     * `initializeVariables` call it without a null check.
     */
    ChooseMyWorkSharingTypeFragmentListener parentListener;
    View llShareAsImageButton;
    View llShareAsEditableTemplate;
    View llShareAsCommunityTemplate;
    View llShareAsPdfDocument;


    public static ChooseMyWorkSharingTypeFragment newInstance(final ChooseMyWorkSharingTypeFragmentListener listener) {
        ChooseMyWorkSharingTypeFragment fragment = new ChooseMyWorkSharingTypeFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The root view is inflated with no parent and handed to the builder; `initialize` then
        // wires it up before the dialog is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        initialize();
        return builder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.fragment_choose_my_work_sharing_type, parent, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        // The preview thumbnail loads asynchronously into the image-share button. If loading
        // fails, the preview is left as it is.
        parentListener.getExportedEditorImage().getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.GOOD, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap thumbnail) {
                ImageView imgPreview = (ImageView) llShareAsImageButton.findViewById(R.id.imgPreview);
                imgPreview.setImageBitmap(thumbnail);
            }

            @Override
            public void onFileIconLoadingError() {
            }
        });
    }

    @Override
    protected void initializeVariables() {
        llShareAsImageButton = rootView.findViewById(R.id.llShareAsImageButton);
        llShareAsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other choices, this one does not dismiss the dialog here.
                parentListener.onShareAsImageSelected();
            }
        });
        llShareAsEditableTemplate = rootView.findViewById(R.id.llShareAsEditableTemplate);
        llShareAsCommunityTemplate = rootView.findViewById(R.id.llShareAsCommunityTemplate);
        llShareAsPdfDocument = rootView.findViewById(R.id.llShareAsPdfDocument);
        // PDF export needs API 19 (KitKat) or newer
        if (Build.VERSION.SDK_INT >= 19) {
            llShareAsPdfDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FbbUtils.showShortToast(getActivity(), "Making pdf");
                    createPdfDocumentAndReturn();
                }
            });
            llShareAsPdfDocument.setVisibility(View.VISIBLE);
        } else {
            llShareAsPdfDocument.setVisibility(View.GONE);
        }

        // Without a config file there is nothing to rebuild a template from, so both template
        // buttons are hidden and get no click listener.
        if (parentListener.getExportedEditorImage().getConfigFile().exists()) {
            llShareAsEditableTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDraftTemplateAndReturn();
                }
            });
            llShareAsCommunityTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCommunityTemplateAndReturn();
                }
            });
        } else {
            llShareAsEditableTemplate.setVisibility(View.GONE);
            llShareAsCommunityTemplate.setVisibility(View.GONE);
        }
    }

    private void createDraftTemplateAndReturn() {
        parentListener.onShareAsEditableTemplateSelected();
        dismiss();
    }

    private void createCommunityTemplateAndReturn() {
        // Connected users go straight through. Otherwise an alert explains the need to verify, and
        // its "Login" button calls the same listener method, without dismissing this dialog.
        if (UserRegistrationManager.getInstance(getActivity()).isConnectedWithFacebook()) {
            parentListener.onShareAsCommunityTemplateSelected();
            dismiss();
        } else {
            FbbUtils.createSimpleAlertDialog(getActivity(),
                    "Please Login Via Facebook",
                    "The design you are uploading will be shared with all of community. We need to verify your Profile before using this feature.",
                    true,
                    "Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parentListener.onShareAsCommunityTemplateSelected();
                        }
                    }, "Cancel", null).show();
        }
    }

    private void createPdfDocumentAndReturn() {
        try {

            // This repeats the SDK check from `initializeVariables`, so the task is only ever
            // built on API 19 or newer.
            if (Build.VERSION.SDK_INT >= 19) {
                getFbbActivity().showProgressDialog("Making Pdf File", "Please wait..");
                new AsyncTaskV2<String, String, File>() {
                    @Override
                    public void cancelAsyncTask(boolean interruptIfRunning) {
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        // Runs on the parallel executor, so other queued tasks are not held up
                        // while the PDF is made.
                        return AsyncTaskV2.EXECUTORS.PARALLEL;
                    }

                    @Override
                    protected File doInBackground(String... gParam) {
                        log("Generating Pdf Report error : ");
                        try {
                            // Any exception is logged and passed to `ExceptionManager`, and null
                            // is returned, which `onPostExecute` treats as failure.
                            return parentListener.getExportedEditorImage().createPdfDocumentToShare(getActivity());
                        } catch (Exception gException) {
                            gException.printStackTrace();
                            log("Generating Pdf Report error : " + gException);
                            ExceptionManager.processCaughtException(getActivity(), gException, "Generating Pdf Report");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(File r) {
                        // Skips all UI work if the activity finished while the PDF was being
                        // built; in that case the progress dialog is not dismissed here.
                        if (isActivityFinished()) {
                            return;
                        }
                        getFbbActivity().dismissProgressDialog();
                        if (r == null) {
                            FbbUtils.showShortToast(getFbbActivity(), "Failed to create pdf file");
                            return;
                        }
                        // The dialog is dismissed only after the listener has received the PDF
                        // file.
                        parentListener.onShareAsPdfDocumentSelected(r);
                        dismiss();
                    }
                }.executeOnPreferredExecutor(new String[0]);
            }
        } catch (Exception e) {
            // Catches failures that happen while starting the task, such as showing the progress
            // dialog. Errors inside `doInBackground` are handled there instead.
            e.printStackTrace();
            FbbUtils.showShortToast(getActivity(), "Failed to create pdf : " + e);
        }
    }

    public interface ChooseMyWorkSharingTypeFragmentListener {
        void onShareAsImageSelected();

        void onShareAsEditableTemplateSelected();

        void onShareAsCommunityTemplateSelected();

        void onShareAsPdfDocumentSelected(final File pdfFile);

        void onChooseMyWorkSharingTypeFragmentCancelled();

        /**
         * Called on each use rather than cached, both for the thumbnail, the config-file check and
         * PDF creation.
         */
        ExportedEditorImage getExportedEditorImage();
    }
}

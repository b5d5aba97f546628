/*
 * Full-screen dialog for submitting a plain meme: the user picks an image, a person and a category
 * from searchable spinners, adds remarks, and uploads it all as a multipart form. onCreateView
 * inflates the layout, wires the click handlers and fills both spinners from TaggedImagesManager.
 * A chosen file is kept in selectedPlainMemeImageFile only once its preview bitmap loads.
 * Submitting disables the button, then the FbbApi listener builds the body by decoding and
 * compressing the image and attaching the form fields. Both success and back notify the parent
 * listener and dismiss, so that listener must be supplied through newInstance.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.SelectImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImagePerson;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SubmitPlainMemeFragment extends FbbDialogFragment {

    EditText etRemarks;
    ImageView imgPreview;
    View btnSubmitMeme;
    View btnChoosePlainMemeImage;
    /**
     * Null until a preview bitmap has loaded for a chosen path; submitPlainMemeToServer refuses to
     * upload while it is null.
     */
    File selectedPlainMemeImageFile;
    TextView infoText;

    /**
     * Set only by newInstance and called without a null check by handleBackPressed and
     * invokeSuccessCallback.
     */
    SubmitPlainMemeFragmentListener parentListener;

    public static SubmitPlainMemeFragment newInstance(SubmitPlainMemeFragmentListener parentListener) {
        SubmitPlainMemeFragment f = new SubmitPlainMemeFragment();
        f.parentListener = parentListener;
        return f;
    }

    /**
     * The anonymous Dialog subclass sends the system back key through handleBackPressed, so it
     * notifies the parent just as the on-screen back button does.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Removes the title bar and clears the window background so only the inflated layout
        // shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is
        // resized only when one exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the window to match the parent both ways so the dialog fills the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation must come first because initialize and every view lookup read rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_submit_plain_meme, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        // Both spinners must be set up before a submit can run, because submitPlainMemeToServer
        // reads their selected items.
        initializePersonsSpinner();
        initializeCategoriesSpinner();
    }

    @Override
    protected void initializeVariables() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        // Tapping the preview opens the same chooser as the choose button.
        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseImageDialog();
            }
        });
        etRemarks = (EditText) rootView.findViewById(R.id.etRemarks);
        btnChoosePlainMemeImage = rootView.findViewById(R.id.btnChoosePlainMemeImage);
        btnChoosePlainMemeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseImageDialog();
            }
        });
        btnSubmitMeme = rootView.findViewById(R.id.btnSubmitMeme);
        btnSubmitMeme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPlainMemeToServer();
            }
        });
        // handle go previous
        View imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        // getting the info text from shared preferences
        infoText = (TextView) rootView.findViewById(R.id.infoText);
        // The built-in thank-you text is the fallback when the preference key has no stored value.
        String infoTextString = FbbUtils.getStringFromSharedPreferences(getActivity(), "SUBMIT_FEEDBACK_INFO_TEXT", "Thank you for taking time to submit a plain meme. Let's make the life of all fellow trollers less miserable.");
        if (infoTextString != null) {
            infoText.setText(infoTextString);
        }
    }

    protected void showChooseImageDialog() {
        // Only a selected path changes state; cancelling just logs.
        SelectImageFragment frag = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String filePath) {
                log("onImageSelected : " + filePath);
                setSelectedPlainMemeImage(filePath);
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        // Not cancelable, so back presses and outside touches don't dismiss the chooser. It lives
        // in the child fragment manager, tied to this dialog.
        frag.setCancelable(false);
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
        frag.show(getChildFragmentManager(), "fragment_select_image");
    }

    /**
     * Decodes a 200 px thumbnail for the preview only. The file is stored only when decoding gives
     * a bitmap, so an unreadable file leaves the earlier selection in place.
     */
    protected void setSelectedPlainMemeImage(String filePath) {
        // load icon
        Bitmap b = FileIconLoader.getBitmapIcon(getActivity(), new File(filePath), true, FileIconLoader.THUMBNAIL_SIZE.PX_200);
        if (b != null) {
            imgPreview.setImageBitmap(b);
            selectedPlainMemeImageFile = new File(filePath);
        }
    }

    protected void submitPlainMemeToServer() {
        // Remarks, person and category are read here on the UI thread and captured as finals for
        // the payload callback.
        final String remarks = etRemarks.getText().toString().trim();
        final TaggedImagePerson person = (TaggedImagePerson) spPersons.getSelectedItem();
        final TaggedImageCategory category = (TaggedImageCategory) spCategories.getSelectedItem();

        // Only the image is checked here; person and category come from whatever each spinner has
        // selected.
        if (selectedPlainMemeImageFile == null) {
            FbbUtils.showShortToast(getActivity(), "Please select an Image to upload");
            return;
        }
        // Matches ".png" anywhere in the name, so "meme.png.jpg" is also sent as PNG.
        final boolean hasTransparency = selectedPlainMemeImageFile.getName().toLowerCase().contains(".png");

        // disable the button to prevent  concurrent submissions
        btnSubmitMeme.setEnabled(false);
        btnSubmitMeme.setAlpha(0.5f);
        // now do FBB api call
        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestProgress(int progressPercentage) {
                log("onApiRequestProgress : " + progressPercentage);
            }

            @Override
            public void onApiRequestDone(JSONObject response) {
                log("submitPlainMemeToServer Done : " + response);
                // Skips the toast and callback when the dialog is no longer visible, for example
                // after the user pressed back during the upload.
                if (isVisible()) {
                    // show toast
                    FbbUtils.showShortToast(getActivity(), "Thank-you for your time. Meme will show in the app after admins approval.");
                    // invoke callback
                    invokeSuccessCallback();
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
                // Same visibility guard: a hidden dialog gets no toast and its button is not
                // re-enabled.
                if (isVisible()) {
                    // show toast
                    FbbUtils.showShortToast(getActivity(), "Failed to submit plain meme. " + errorMessage);
                    // re-enable the button so the user can retry
                    btnSubmitMeme.setEnabled(true);
                    btnSubmitMeme.setAlpha(1.0f);
                }
            }

            @Override
            public void onApiRequestAlways(String state) {
                log("onApiRequestAlways : " + state);
            }


            @Override
            public RequestBody getApiRequestPayloadBody() {
                Bitmap bitmap;
                try {
                    bitmap = FileIconLoader.getBitmapIcon(getActivity(), selectedPlainMemeImageFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_1024);
                } catch (Exception ex) {
                    bitmap = FileIconLoader.getBitmapIcon(getActivity(), selectedPlainMemeImageFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_768);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // PNG is lossless, so the quality of 90 applies only to the JPEG branch. If
                    // compression throws, the stack trace is printed and whatever bytes were
                    // written are still sent.
                    if (hasTransparency) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Person and category go out as their numeric ids. deviceRegistrationCode carries
                // the registered user id.
                MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("remarks", remarks)
                        .addFormDataPart("person", String.valueOf(person.getId()))
                        .addFormDataPart("category", String.valueOf(category.getId()))
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getActivity()).getUserId()));
                // The part is always labeled image.jpg with type image/jpeg, whichever format was
                // written above.
                multipartBodyBuilder.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()));
                return multipartBodyBuilder.build();
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                // Every submission from this dialog goes to the user-submitted tagged image
                // endpoint.
                FbbApi.ApiEndpoints endPoint = FbbApi.ApiEndpoints.INSERT_USER_SUBMITTED_TAGGED_IMAGE;
                log("getApiRequestEndPoint : " + endPoint.toString());
                return endPoint;
            }
        });
    }

    /**
     * Back and success both call the same parent callback, so the parent cannot tell a cancel from
     * a completed upload.
     */
    private void handleBackPressed() {
        // notify parent and dismiss this dialog
        parentListener.onSubmitPlainMemeFragmentListenerDone();
        dismiss();
    }

    /**
     * Reached only from onApiRequestDone while the dialog is still visible.
     */
    private void invokeSuccessCallback() {
        // handle parent listener callback
        parentListener.onSubmitPlainMemeFragmentListenerDone();
        // dismiss self
        dismiss();
    }

    SearchableSpinner spPersons;
    ArrayList<TaggedImagePerson> persons;
    ArrayAdapter<TaggedImagePerson> personArrayAdapter;

    protected void initializePersonsSpinner() {
        spPersons = (SearchableSpinner) rootView.findViewById(R.id.spPersons);

        // The manager's list backs the adapter directly. ArrayAdapter shows each person by its
        // toString.
        persons = TaggedImagesManager.getInstance(getActivity()).getTaggedImagePersons();

        // Title of the search popup and label of its confirm button.
        spPersons.setTitle("Select Person");
        spPersons.setPositiveButton("OK");

        personArrayAdapter = new ArrayAdapter<TaggedImagePerson>(getActivity(), android.R.layout.simple_spinner_dropdown_item, persons) {
        };

        // Set The adapter
        spPersons.setAdapter(personArrayAdapter);
    }

    SearchableSpinner spCategories;
    ArrayList<TaggedImageCategory> categories;
    ArrayAdapter<TaggedImageCategory> categoryArrayAdapter;

    protected void initializeCategoriesSpinner() {
        spCategories = (SearchableSpinner) rootView.findViewById(R.id.spCategories);

        // Categories are listed with their own toString, like persons, and the popup is titled as
        // a movie picker.
        categories = TaggedImagesManager.getInstance(getActivity()).getTaggedImageCategories();

        spCategories.setTitle("Select Movie");
        spCategories.setPositiveButton("OK");

        categoryArrayAdapter = new ArrayAdapter<TaggedImageCategory>(getActivity(), android.R.layout.simple_spinner_dropdown_item, categories) {
        };

        // Set The adapter
        spCategories.setAdapter(categoryArrayAdapter);
    }

    /**
     * One callback covers both leaving by back and finishing a successful upload.
     */
    public interface SubmitPlainMemeFragmentListener {
        public void onSubmitPlainMemeFragmentListenerDone();
    }
}

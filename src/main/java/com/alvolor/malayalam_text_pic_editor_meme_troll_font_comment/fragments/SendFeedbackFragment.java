/*
 * Shows a full-screen dialog that collects a feedback type and a message and posts them to the
 * SUBMIT_FEEDBACK endpoint through FbbApi. newInstance records which type to preselect, and an
 * empty type becomes "Contact". initialize builds the spinner from a string-array resource and
 * selects that type, or the first entry if it is not in the list. A submit sends the message, the
 * type and the registration user id, shows a progress dialog on the host activity, and on success
 * shows a toast and closes this dialog. A second button opens a contact dialog instead.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedbackFragment extends FbbDialogFragment {

    public interface SendFeedbackFragmentListener {
        void onSendFeedbackDone();
    }

    SendFeedbackFragmentListener parentListener;
    /**
     * Matched against the resource strings by exact equality through indexOf in initialize.
     */
    String defaultFeedbackType = null;
    Spinner spFeedbackType;
    ArrayList<String> feedbackTypes;
    ArrayAdapter<String> feedbackTypesArrayAdapter;
    EditText etTextContent;
    View llSubmitFeedbackButton;

    public SendFeedbackFragment() {
        // Required empty public constructor
    }

    public static SendFeedbackFragment newInstance(String feedbackType,
                                                   SendFeedbackFragmentListener listener) {
        SendFeedbackFragment fragment = new SendFeedbackFragment();
        fragment.parentListener = listener;
        fragment.defaultFeedbackType = feedbackType;
        // Both null and "" are replaced with "Contact".
        if(TextUtils.isEmpty(feedbackType)) {
            fragment.defaultFeedbackType = "Contact";
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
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
        rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeFeedbackTypesSpinner();
        // The spinner must already be built at this point. If the array has no entry equal to
        // defaultFeedbackType, indexOf returns -1 and the first entry (index 0) is selected.
        int selectedIndex = feedbackTypes.indexOf(defaultFeedbackType);
        if(selectedIndex != -1) {
            spFeedbackType.setSelection(selectedIndex);
        } else {
            spFeedbackType.setSelection(0);
        }
    }

    @Override
    protected void initializeVariables() {
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);
        llSubmitFeedbackButton = rootView.findViewById(R.id.llSubmitFeedbackButton);
        llSubmitFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedbackToServer();
            }
        });
        rootView.findViewById(R.id.llContactUsToResolveIssues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactUsToResolveIssuesDialog();
            }
        });
    }

    /**
     * A message that is empty or only whitespace makes this return quietly, with no request and no
     * toast.
     */
    protected void submitFeedbackToServer() {
        final String textContent = etTextContent.getText().toString().trim();
        if(TextUtils.isEmpty(textContent)) {
            return;
        }
        // The text, the type and the activity are copied into finals here, so the payload uses the
        // values present at the moment of the tap.
        final String feedbackType = (String) spFeedbackType.getSelectedItem();
        // The cast requires the host activity to be an FbbAppCompatActivity, whose progress dialog
        // is shown during the request.
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();
        fbbAppCompatActivity.showProgressDialog("Submitting Feedback", "Thank you for your valuable feedback");
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject successResultData) {
                log("submitFeedbackToServer Done : " + successResultData);
                FbbUtils.showShortToast(getActivity(), "Thank you submitting your feedback. We will look in to it.");
                // Dismissal happens only while the fragment is still visible when the response
                // comes back.
                if(SendFeedbackFragment.this.isVisible()) {
                    dismiss();
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                FbbUtils.showShortToast(getActivity(), "Failed to submit feedback. " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String message) {
                // Closes the progress dialog only while the activity captured at submit time is
                // still alive.
                if(fbbAppCompatActivity != null && !fbbAppCompatActivity.isFinishing()) {
                    fbbAppCompatActivity.dismissProgressDialog();
                }
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                payload.put("message", textContent);
                payload.put("feedbackType", feedbackType);
                // deviceRegistrationCode carries the user id that UserRegistrationManager holds
                // for this activity's context.
                payload.put("deviceRegistrationCode", UserRegistrationManager.getInstance(getActivity()).getUserId());
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.SUBMIT_FEEDBACK;
            }
        });
    }

    protected void initializeFeedbackTypesSpinner() {
        spFeedbackType = (Spinner) rootView.findViewById(R.id.spFeedbackType);
        String[] feedbackTypesAsArray = getResources().getStringArray(R.array.feedbackTypes);
        // Copied into an ArrayList so initialize can find the default type with indexOf on the
        // same items the adapter shows.
        feedbackTypes = new ArrayList<>(Arrays.asList(feedbackTypesAsArray));
        feedbackTypesArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, feedbackTypes) {
        };
        spFeedbackType.setAdapter(feedbackTypesArrayAdapter);
    }

    protected void showContactUsToResolveIssuesDialog() {
        FbbUtils.getContactUsToResolveIssuesDialog(getActivity()).show();
    }
}

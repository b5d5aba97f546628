/*
 * Lets a user type a purchase id and asks the server to move that purchase to this device. The
 * entered text is normalised and checked for length, then sent with this device's unique id and
 * user id to the watermark-removal-history endpoint while a progress dialog is shown. A success
 * response switches on the interstitial and watermark removal flags the server reports, and both
 * outcomes end in an alert showing the server's message or a default one. The parent listener
 * hears either a cancel from the helper's own button or a completion from the alert's OK button.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchaseHelperFragment extends FbbDialogFragment {




    /**
     * Both buttons are looked up and given click listeners in initializeVariables, which
     * initialize calls from onCreateDialog.
     */
    View llTryRestorePurchaseButton, llRestorePurchaseCancelButton;

    /**
     * Stores the listener directly; both button handlers and the alert's OK button call it.
     */
    public static RestorePurchaseHelperFragment newInstance(RestorePurchaseHelperFragmentListener parentListener) {

        RestorePurchaseHelperFragment frag = new RestorePurchaseHelperFragment();
        frag.parentListener = parentListener;
       return frag;
    }

    RestorePurchaseHelperFragmentListener parentListener;

    public interface RestorePurchaseHelperFragmentListener {
        public void onRestorePurchaseSuccessful();
        public void onRestorePurchaseFragmentCancelled();
    }

    public RestorePurchaseHelperFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The layout is inflated without a parent since the dialog is not built yet; rootView must
        // exist before setView and initialize.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);



        initialize();

        return builder.create();
    }



    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_restore_purchase_helper, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {

        initializeVariables();


    }

    @Override
    protected void initializeVariables() {

        llTryRestorePurchaseButton = rootView.findViewById(R.id.llTryRestorePurchaseButton);
        llTryRestorePurchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                doRestorePurchase();
            }
        });

        llRestorePurchaseCancelButton = rootView.findViewById(R.id.llRestorePurchaseCancelButton);
        llRestorePurchaseCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                parentListener.onRestorePurchaseFragmentCancelled();

                RestorePurchaseHelperFragment.this.dismiss();
            }
        });

    }

    /**
     * Reads the id field at click time, so it relies on onCreateDialog having already set
     * rootView.
     */
    public void doRestorePurchase(){

        EditText etPurchaseIdToRestore = (EditText)rootView
                .findViewById(R.id.etPurchaseIdToRestore);

        // The typed text is upper-cased and trimmed before the fixed prefix is added, so
        // surrounding spaces never count toward the length.
        final String purchaseIdToRestore = "GPA."
                + etPurchaseIdToRestore.getText().toString().toUpperCase().trim();

        // The 4-character prefix counts toward the 15, so at least 11 characters must be typed,
        // e.g. " abc123 " becomes "GPA.ABC123" (10 characters) and is rejected with a toast.
        if (purchaseIdToRestore.length() < 15) {
            FbbUtils.showShortToast(getActivity(), "Invalid purchase id");
            return;
        }

        // The progress dialog is dismissed in both the done and error callbacks, after the
        // activity check.
        getFbbActivity().showProgressDialog("Restoring Purchase",
                "Please wait..");
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener(){

            @Override
            public void onApiRequestDone(JSONObject jsonResponse) {

                log("onApiRequestDone: " + jsonResponse);
                // The response arrives asynchronously, so UI work is skipped if the activity has
                // finished in the meantime.
                if(isActivityFinished())return;

                getFbbActivity().dismissProgressDialog();

                // optInt gives 0 when "isUpdated" is missing or not numeric, which sends the
                // response down the failure path.
                int isUpdated = jsonResponse.optInt("isUpdated");
                String restoreSuccessMessage = "";
                String restoreFailedMessage = "" ;

                if(isUpdated == 1){
                    restoreSuccessMessage = jsonResponse.optString("restoreSuccessMessage", "Purchase restored to this device. Please restart the app to take effect.");

                    UserRegistrationManager urm = UserRegistrationManager.getInstance(getActivity());

                    // These flags are only ever turned on here; a false or missing value leaves
                    // the stored setting as it was.
                    if(jsonResponse.optBoolean("isInterstitialRemoved")){
                        urm.setIsInterstitialRemoved(true);
                    }
                    if(jsonResponse.optBoolean("isWatermarkRemoved")){
                        urm.setIsWatermarkRemoved(true);
                    }

                }else{
                    restoreFailedMessage = jsonResponse.optString("restoreFailedMessage", "Invalid Purchase ID or Purchase ID already expired");
                }

                // The message text comes from the server when present, otherwise from the defaults
                // above. The alert's OK button calls onRestorePurchaseSuccessful and dismisses
                // this helper whether or not the restore succeeded, and its Cancel button has no
                // listener, so the helper stays open.
                android.support.v7.app.AlertDialog.Builder alertDialog = FbbUtils.createSimpleAlertDialog(
                        getActivity(),
                        "Restore Purchase",
                        isUpdated == 1 ? restoreSuccessMessage : restoreFailedMessage,
                        false,
                        "Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentListener.onRestorePurchaseSuccessful();
                                RestorePurchaseHelperFragment.this.dismiss();
                            }
                        },
                        "Cancel",
                        null);
                alertDialog.show();

            }

            @Override
            public void onApiRequestError(String errorMessage) {

                // Errors only close the progress dialog; no message is shown and the helper stays
                // open, so the user can retry.
                log("onApiRequestError: " + errorMessage);
                if(isActivityFinished())return;

                getFbbActivity().dismissProgressDialog();

            }

            @Override
            public void onApiRequestAlways(String someMessage) {

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {

                // The server gets this device's unique id and user id together with the normalised
                // purchase id and a restore flag of 1.
                JSONObject jsonPayload = new JSONObject();

                UserRegistrationManager urm = UserRegistrationManager.getInstance(getActivity());


                jsonPayload.put("newDeviceUniqueId", urm.getDeviceUniqueId());
                jsonPayload.put("newDeviceOwner", urm.getUserId());
                jsonPayload.put("isRestoringPurchase", 1);
                jsonPayload.put("purchaseId", purchaseIdToRestore);

                log("restore purchase : payload prepared");

                return jsonPayload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {

                // Restore requests go to the same endpoint that records watermark removals; the
                // payload's restore flag is what marks this request as a restore.
                return FbbApi.ApiEndpoints.INSERT_WATERMARK_REMOVAL_HISTORY;
            }
        });
    }
}

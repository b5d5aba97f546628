package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.CommunityTemplate;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Editor {
    private static Editor sharedInstance = null;
    protected int backgroundColor = Color.WHITE;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;
    protected long sessionId;
    EditorAnimationPreset selectedEditorAnimationPreset;
    int selectedEditorAnimationRepeatCount = 0;
    int selectedEditorAnimationLastFrameDelay = 2000;
    protected boolean isFromDraftTemplate;
    protected boolean isWorkInProgress;
    protected long baseDraftTemplateId;
    protected FrameLayout flAuthorInfoContainer;
    protected View llAuthorInfoInner;
    protected ImageView imgAuthorProfilePicture;
    protected ImageView imgAuthorProfilePictureFull;
    protected View flNoLayersAddedYetContainer;
    TextView tvDoFollowUserButton, tvDoUnfollowUserButton, tvAuthorAboutMe, tvAuthorFollowersInfo;
    TextView tvTemplateAuthorName, tvTemplateAuthorEmail, tvTemplateAuthorMobileNumber, tvTemplateCreatedDate,
            tvTemplateDescription, tvCommunityTemplateInfoGeneralDescription, tvContactAuthorViaEmail, tvContactAuthorViaPhone, tvOpenCustomLink;
    ArrayList<Layer> layers;
    FbbAppCompatActivity parentActivity;
    EditorSizeType editorSizeType;
    EditorLayoutType editorLayoutType;
    EditorCallbacks parentListener;
    boolean isResetDefaultValueOfLayerOptionTutorialShown = false;
    CommunityTemplate baseCommunityTemplate;
    boolean isImgTemplatePredefinedSizeImageInCenterMode = false;

    /**
     * A serialisation failure is only printed, which leaves outState without the
     * "editorConfiguration" entry.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("editorConfiguration", toJsonObject().toString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public JSONObject toTemplate() throws JSONException {
        return toJsonObject();
    }

    /**
     * Builds one entry per plain ImageLayer, holding the layer id, a base64 copy of its bitmap and
     * its size. The array is empty when no layer qualifies.
     */
    public JSONArray getImageLayersAsBitmapBase64() throws JSONException
    {
        JSONArray jsonArrImageLayers = new JSONArray();
        for (Layer layer : layers) {
            if (layer.getLayerType() == Layer.LayerType.IMAGE) {
                // Compares simple class names rather than using instanceof, so subclasses of
                // ImageLayer are left out even when their layer type is IMAGE.
                if (layer.getClass().getSimpleName().equals(ImageLayer.class.getSimpleName())) {
                    Bitmap bmp = ((ImageLayer) layer).exportAsBitmap();
                    JSONObject obj = new JSONObject();
                    obj.put("layerId", layer.getId());

                    obj.put("bitmapImage", FbbUtils.bitmapToBase64(bmp));
                    obj.put("imageWidth", bmp.getWidth());
                    obj.put("imageHeight", bmp.getHeight());
                    // A square bitmap, for example 500x500, is reported as "portrait" because only
                    // a strictly greater width counts as landscape.
                    obj.put("imageOrientation", (bmp.getWidth() > bmp.getHeight() ? "landscape" : "portrait"));
                    jsonArrImageLayers.put(obj);
                }
            }
        }

        return jsonArrImageLayers;
    }

    /**
     * Serialises the editor state used for saving and restoring. Watermark and pencil-sketch
     * layers are never written, so a restored editor comes back without them. The index counts
     * only the layers that were written, so the array stays dense with no gaps where layers were
     * skipped.
     */
    protected JSONObject toJsonObject() throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("maxSize", getMaxSize().toJsonObject());
        object.put("size", getSize().toJsonObject());
        object.put("editorSizeType", editorSizeType.toString());
        object.put("editorLayoutType", editorLayoutType.toString());
        object.put("backgroundColor", backgroundColor);
        object.put("backgroundPattern", backgroundPattern);
        if (selectedEditorAnimationPreset != null) {
            object.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }
        object.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        object.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        if (backgroundGradient != null) {
            object.put("backgroundGradient", backgroundGradient.toJsonObject());
        }
        JSONArray layersJsonArray = new JSONArray();
        int index = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof DefaultWatermarkLayer) {
                continue;
            }

            if (layer instanceof PencilSketchLayer) {
                continue;
            }

            // Uses the running index, not the position in getLayers(), because skipped layers must
            // not leave holes in the array.
            layersJsonArray.put(index, layer.toTemplateJsonObject());
            index++;
        }
        object.put("layers", layersJsonArray);
        return object;
    }

    /**
     * Shows the tutorial toast at most once per Editor instance. The flag is set before the toast,
     * so it is not persisted.
     */
    public void showResetDefaultValueOfLayerOptionTutorialIfRequired()
    {
        if (isResetDefaultValueOfLayerOptionTutorialShown) {
            return;
        }

        isResetDefaultValueOfLayerOptionTutorialShown = true;
        FbbUtils.showLongToast(parentActivity, parentActivity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
    }

    /**
     * Stored as a shared preference that defaults to false, so meme images stay enabled until the
     * user turns them off.
     */
    public static Boolean isMemeImagesDisabled(Context context)
    {
        return FbbUtils.getBooleanFromSharedPreferences(context, "IS_MEME_IMAGES_DISABLED_STR", false);
    }

    public static void setIsMemeImagesDisabled(Context context, boolean shallBeDisabled) {
        FbbUtils.saveToSharedPreferences(context, "IS_MEME_IMAGES_DISABLED_STR", shallBeDisabled);
    }

    public static Boolean isQuotesDisabled(Context context)
    {
        return FbbUtils.getBooleanFromSharedPreferences(context, "IS_QUOTES_DISABLED_STR", false);
    }

    public static void setIsQuotesDisabled(Context context, boolean shallBeDisabled) {
        FbbUtils.saveToSharedPreferences(context, "IS_QUOTES_DISABLED_STR", shallBeDisabled);
    }

    /**
     * Shows the empty-canvas placeholder. Tapping it acts like the add-item button.
     */
    protected void initNoLayersAddedYetView()
    {
        flNoLayersAddedYetContainer = getParentActivity().findViewById(R.id.flNoLayersAddedYetContainer);
        flNoLayersAddedYetContainer.setVisibility(View.VISIBLE);
        flNoLayersAddedYetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddItemButtonClicked();
            }
        });
    }

    protected void hideNoLayersAddedYetView()
    {
        // Safe to call before init, since a null container is simply skipped.
        if (flNoLayersAddedYetContainer != null && flNoLayersAddedYetContainer.getVisibility() == View.VISIBLE) {
            flNoLayersAddedYetContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the author panel views every time, but the panel is only shown and filled when the
     * editor came from a draft template whose config file loads. In every other case the container
     * keeps its layout default visibility.
     */
    protected void initAuthorInfoFloatingImgView()
    {
        flAuthorInfoContainer = getParentActivity().findViewById(R.id.flAuthorInfoContainer);
        imgAuthorProfilePicture = flAuthorInfoContainer.findViewById(R.id.imgAuthorProfilePicture);
        llAuthorInfoInner = flAuthorInfoContainer.findViewById(R.id.llAuthorInfo);
        imgAuthorProfilePictureFull = flAuthorInfoContainer.findViewById(R.id.imgAuthorProfilePictureFull);

        if (isFromDraftTemplate == false) {
            return;
        } else {
            File baseDraftTemplateConfigFile = CommunityTemplate.getCommunityConfigFile(baseDraftTemplateId);
            baseCommunityTemplate = CommunityTemplate.loadFromConfigFile(baseDraftTemplateConfigFile);
            log("baseCommunityTemplate : " + baseCommunityTemplate);
            // A draft whose config cannot be loaded leaves the panel hidden. Later steps
            // dereference baseCommunityTemplate, so the method must stop here.
            if (baseCommunityTemplate == null) {
                return;
            }
        }

        imgAuthorProfilePicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flAuthorInfoContainer.setVisibility(View.VISIBLE);
        flAuthorInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAuthorInfoFloatingImgViewClick();
            }
        });

        // The profile picture loads asynchronously and is set on both the small and the full-size
        // image views. On a load error the placeholders are kept.
        baseCommunityTemplate.getProfilePictureAsync(getParentActivity(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                imgAuthorProfilePicture.setImageBitmap(bitmap);
                imgAuthorProfilePictureFull.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                // do nothing
            }
        });

        initializeTemplateInfoArea(flAuthorInfoContainer);
    }

    /**
     * Fills the panel first from the locally stored author info, then refines it with data from
     * the server. Requires baseCommunityTemplate to be non-null.
     */
    protected void initializeTemplateInfoArea(View baseView)
    {
        tvDoFollowUserButton          = baseView.findViewById(R.id.tvDoFollowUserButton);
        tvDoUnfollowUserButton        = baseView.findViewById(R.id.tvDoUnfollowUserButton);
        tvAuthorAboutMe               = baseView.findViewById(R.id.tvAuthorAboutMe);
        tvAuthorFollowersInfo         = baseView.findViewById(R.id.tvAuthorFollowersInfo);
        tvTemplateAuthorName          = baseView.findViewById(R.id.tvTemplateAuthorName);
        tvTemplateAuthorEmail         = baseView.findViewById(R.id.tvTemplateAuthorEmail);
        tvTemplateAuthorMobileNumber  = baseView.findViewById(R.id.tvTemplateAuthorMobileNumber);
        tvTemplateCreatedDate         = baseView.findViewById(R.id.tvTemplateCreatedDate);
        tvTemplateDescription         = baseView.findViewById(R.id.tvTemplateDescription);
        tvContactAuthorViaEmail       = baseView.findViewById(R.id.tvContactAuthorViaEmail);
        tvContactAuthorViaPhone       = baseView.findViewById(R.id.tvContactAuthorViaPhone);
        tvOpenCustomLink              = baseView.findViewById(R.id.tvOpenCustomLink);
        tvCommunityTemplateInfoGeneralDescription = baseView.findViewById(R.id.tvCommunityTemplateInfoGeneralDescription);

        JSONObject templateAuthorInfo = baseCommunityTemplate.getAuthorInfo();
        tvTemplateAuthorName.setText(templateAuthorInfo.optString("authorName", ""));
        tvTemplateAuthorEmail.setText(templateAuthorInfo.optString("authorEmail", ""));
        String authorMobileNumber = templateAuthorInfo.optString("authorMobileNumber", "");
        tvTemplateAuthorMobileNumber.setText(authorMobileNumber);
        tvTemplateCreatedDate.setText(baseCommunityTemplate.getCreatedAtFormattedString());
        tvTemplateDescription.setText(templateAuthorInfo.optString("description", ""));
        tvCommunityTemplateInfoGeneralDescription.setText(getCommunityTemplateGeneralMessage(getParentActivity()));

        // With no author email, the whole email row and its contact button are hidden, so there is
        // nothing empty to tap.
        if (TextUtils.isEmpty(templateAuthorInfo.optString("authorEmail", "").trim())) {
            View llAuthorEmailParent = (View) tvTemplateAuthorEmail.getParent();
            llAuthorEmailParent.setVisibility(View.GONE);

            tvContactAuthorViaEmail.setVisibility(View.GONE);
        } else {
            tvContactAuthorViaEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the address back from the text view, trimmed and lowercased, instead
                    // of from the JSON.
                    FbbUtils.openNewEmailWindowInEmailApplication(getParentActivity(), tvTemplateAuthorEmail.getText().toString().trim().toLowerCase());
                }
            });
        }

        // Same rule for the phone number: an empty or blank number hides the row and the call
        // button.
        if (TextUtils.isEmpty(authorMobileNumber.trim())) {
            View llAuthorPhoneNumberParent = (View) tvTemplateAuthorMobileNumber.getParent();
            llAuthorPhoneNumberParent.setVisibility(View.GONE);

            tvContactAuthorViaPhone.setVisibility(View.GONE);
        } else {
            tvContactAuthorViaPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FbbUtils.callToPhoneNo(getParentActivity(), tvTemplateAuthorMobileNumber.getText().toString().trim().toLowerCase());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }

        String customButtonText = getTemplateInfoViewCustomButtonText(parentActivity);
        // The custom link button is shown only when a non-empty label is configured.
        if (TextUtils.isEmpty(customButtonText)) {
            tvOpenCustomLink.setVisibility(View.GONE);
        } else {
            tvOpenCustomLink.setText(customButtonText);
            tvOpenCustomLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The link placeholders @deviceUniqueId@ and @draftTemplateId@ are filled
                        // in at click time. Any failure is only printed.
                        FbbUtils.openWebsiteInBrowser(
                                getParentActivity(),
                                getTemplateInfoViewCustomButtonLink(parentActivity)
                                        .replace("@deviceUniqueId@", UserRegistrationManager.getInstance(getParentActivity()).getDeviceUniqueId())
                                        .replace("@draftTemplateId@", baseCommunityTemplate.getDraftTemplateUniqueId())
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // GET AUTHOR INFO FROM SERVER
        baseCommunityTemplate.getAuthorInfoFromServer(
            UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(),
            new CommunityTemplate.GetAuthorInfoFromServerListener() {
                @Override
                public void onAuthorInfoReceived(JSONObject authorInfo) {
                   log("onAuthorInfoReceived : " + authorInfo);

                    // The response can arrive after the activity has closed. Touching the views
                    // then must be avoided.
                    if (getParentActivity() == null || getParentActivity().isFinishing()) {
                        return;
                    }

                    if (authorInfo == null) {
                        return;
                    }

                    String authorName        = authorInfo.optString("authorName", "").trim();
                    String aboutMe           = authorInfo.optString("aboutMe", "").trim();
                    boolean shallHidePhoneNo = authorInfo.optBoolean("shallHidePhoneNumber", false);
                    int numberOfFollowers    = authorInfo.optInt("numberOfFollowers", 0);
                    // The server can hide a phone number that was shown from local data, but this
                    // never shows a row that was already hidden.
                    if (shallHidePhoneNo) {
                        View llAuthorPhoneNumberParent = (View) tvTemplateAuthorMobileNumber.getParent();
                        llAuthorPhoneNumberParent.setVisibility(View.GONE);
                        tvContactAuthorViaPhone.setVisibility(View.GONE);
                    }

                    // INVISIBLE rather than GONE keeps the layout space when there are no
                    // followers. A count of 3 displays "3 followers".
                    if (numberOfFollowers > 0) {
                        tvAuthorFollowersInfo.setText(numberOfFollowers + " followers");
                        tvAuthorFollowersInfo.setVisibility(View.VISIBLE);
                    } else {
                        tvAuthorFollowersInfo.setVisibility(View.INVISIBLE);
                    }

                    // Blank server values keep the locally loaded text instead of clearing it.
                    if (!TextUtils.isEmpty(authorName)) {
                        tvTemplateAuthorName.setText(authorName);
                    }

                    if (!TextUtils.isEmpty(aboutMe)) {
                        // Web URLs in the about text are turned into clickable spans.
                        // LinkMovementMethod is needed for the taps to reach them.
                        SpannableString s = new SpannableString(aboutMe);
                        Linkify.addLinks(s, Linkify.WEB_URLS);
                        tvAuthorAboutMe.setText(s);
                        tvAuthorAboutMe.setMovementMethod(LinkMovementMethod.getInstance());
                        tvAuthorAboutMe.setLinksClickable(true);
                    }

                    // The author viewing their own template gets no follow or unfollow buttons.
                    if (authorInfo.optBoolean("isSameUser")) {
                        tvDoFollowUserButton.setVisibility(View.GONE);
                        tvDoUnfollowUserButton.setVisibility(View.GONE);
                    } else {
                        // The follow state comes as an int flag, where 1 means followed. A missing
                        // value counts as not followed.
                        if (authorInfo.optInt("isFollowedByUser", 0) == 1) {
                            tvDoUnfollowUserButton.setVisibility(View.VISIBLE);
                            tvDoFollowUserButton.setVisibility(View.GONE);
                        } else {
                            tvDoFollowUserButton.setVisibility(View.VISIBLE);
                            tvDoUnfollowUserButton.setVisibility(View.GONE);
                        }

                        tvDoUnfollowUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Following and unfollowing require a Facebook login. Without one,
                                // the user is offered a login through parentListener and no
                                // request is sent.
                                if (UserRegistrationManager.getInstance(getParentActivity()).isConnectedWithFacebook() == false) {
                                    FbbUtils.createSimpleAlertDialog(
                                            getParentActivity(),
                                            "Please Login Via Facebook",
                                            "You need to create an account using Facebook Login to use this feature.",
                                            true,
                                            "Login", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    parentListener.onLoginToFacebookToContinueClicked();
                                                }
                                            },
                                            "Cancel", null).show();
                                    return;
                                }

                                getParentActivity().showProgressDialog("Unfollowing", "Just a moment...");
                                baseCommunityTemplate.doUnfollowAuthor(UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(), new CommunityTemplate.DoUnfollowAuthorListener() {
                                    @Override
                                    public void onUserUnfollowingDone() {
                                        // The buttons swap only on success and only while the
                                        // activity is alive. On failure the progress dialog is
                                        // left showing.
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            tvDoUnfollowUserButton.setVisibility(View.GONE);
                                            tvDoFollowUserButton.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onUserUnfollowingFailed(String error) {
                                        // do nothing
                                    }
                                }) ;
                            }
                        });
                        tvDoFollowUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UserRegistrationManager.getInstance(getParentActivity()).isConnectedWithFacebook() == false) {
                                    FbbUtils.createSimpleAlertDialog(
                                            getParentActivity(),
                                            "Please Login Via Facebook",
                                            "You need to create an account using Facebook Login to use this feature.",
                                            true,
                                            "Login", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    parentListener.onLoginToFacebookToContinueClicked();
                                                }
                                            },
                                            "Cancel", null).show();
                                    return;
                                }

                                getParentActivity().showProgressDialog("Following", "Just a moment...");
                                baseCommunityTemplate.doFollowAuthor(UserRegistrationManager.getInstance(getParentActivity()).getCurrentLoggedInFacebookUserInfo(), new CommunityTemplate.DoFollowAuthorListener() {
                                    @Override
                                    public void onUserFollowingDone() {
                                        // Mirrors the unfollow handler: on success the unfollow
                                        // button becomes visible in place of the follow button.
                                        if (getParentActivity() != null && !getParentActivity().isFinishing()) {
                                            getParentActivity().dismissProgressDialog();
                                            tvDoUnfollowUserButton.setVisibility(View.VISIBLE);
                                            tvDoFollowUserButton.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onUserFollowingFailed(String error) {
                                        // do nothing
                                    }
                                }) ;
                            }
                        });
                    }
                }

                @Override
                public void onAuthorInfoNotFound() {
                    log("onAuthorInfoNotFound : ");
                }

                @Override
                public void onAuthorInfoFailed(String errorMessage) {
                    log("onAuthorInfoFailed : " + errorMessage);
                }
            }
        );
    }

    /**
     * Toggles the author panel between two states. If the flag is set it collapses to a 40x40 dp
     * half-transparent badge on the right. Otherwise it expands to the full screen with a dimmed
     * backdrop and the author details shown. The flag is flipped after the layout params are
     * chosen, so each branch reads the state it is leaving.
     */
    protected void handleAuthorInfoFloatingImgViewClick()
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) flAuthorInfoContainer.getLayoutParams();
        if (isImgTemplatePredefinedSizeImageInCenterMode) {
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.width = FbbUtils.convertDpToPixels(getParentActivity(), 40);
            layoutParams.height = FbbUtils.convertDpToPixels(getParentActivity(), 40);
            flAuthorInfoContainer.setAlpha(0.5f);
            llAuthorInfoInner.setVisibility(View.GONE);
        } else {
            DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = (int) displayMetrics.widthPixels;
            layoutParams.height = (int) displayMetrics.heightPixels;
            llAuthorInfoInner.setVisibility(View.VISIBLE);
            flAuthorInfoContainer.setAlpha(1);
            // Alpha 100 of 255 gives a translucent dark backdrop behind the expanded panel,
            // leaving the canvas partly visible.
            flAuthorInfoContainer.setBackgroundColor(Color.argb(100, 3, 3, 3));
        }
        isImgTemplatePredefinedSizeImageInCenterMode = (!isImgTemplatePredefinedSizeImageInCenterMode);
        // The modified params are set back on the view so the new gravity and size trigger a
        // relayout.
        flAuthorInfoContainer.setLayoutParams(layoutParams);
    }

    /**
     * When work is in progress the shared instance is cleared, so later lookups do not reuse this
     * editor. The session id is taken from the exported image only when one is given; otherwise
     * the previous id is kept.
     */
    public void setWorkInProgress(boolean isWorkInProgress, ExportedEditorImage exportedEditorImage) {
        this.isWorkInProgress = isWorkInProgress;

        if (isWorkInProgress == true) {
            sharedInstance = null; // RESET AFTER THIS POINT
        }

        if (exportedEditorImage != null) {
            this.sessionId = exportedEditorImage.getId();
        }
    }

    public boolean isWorkInProgress() {
        return isWorkInProgress;
    }

    /**
     * Draft template ids are treated as valid only when positive; 0 or a negative id means there
     * is no base draft.
     */
    public boolean hasBaseDraftTemplate() {
        return baseDraftTemplateId > 0;
    }
}

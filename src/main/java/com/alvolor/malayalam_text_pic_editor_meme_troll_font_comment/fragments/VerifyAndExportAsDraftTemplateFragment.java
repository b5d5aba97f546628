/*
 * Shows a full-screen dialog where the user previews an exported image, enters author details and
 * a design title, and exports the image as a shareable draft template zip. The fields are
 * pre-filled from JSON saved for this image in shared preferences, under a key built from the
 * image's unique id. When nothing is saved there, they fall back to the author details last stored
 * in UserRegistrationManager. On confirm, the inputs are validated and stored back to both places,
 * then passed to the image's createDraftTemplateToShare. The resulting zip goes to the listener
 * before the dialog dismisses; cancel only notifies the listener and dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAndExportAsDraftTemplateFragment extends FbbDialogFragment {

	static final String LAST_USED_DRAFT_TEMPLATE_INFO = "LAST_USED_DRAFT_TEMPLATE_INFO__@uniqueId@";

	VerifyAndImportDraftTemplateFragmentListener parentListener;
	ExportedEditorImage exportedEditorImage;
	View llConfirmExportAsTemplateButton, llCancelExportAsTemplateButton;

	EditText etTemplateAuthorName, etTemplateAuthorEmail,
			etTemplateAuthorMobileNumber, etTemplateCreatedDate,
			etTemplateDescription;

	/**
	 * Both values are assigned directly on the new instance, not through an arguments bundle. Both
	 * must be non-null, because initialize calls into the image and the buttons call the listener
	 * without checks.
	 */
	public static VerifyAndExportAsDraftTemplateFragment newInstance(
			ExportedEditorImage exportedEditorImage,
			VerifyAndImportDraftTemplateFragmentListener parentListener) {
		VerifyAndExportAsDraftTemplateFragment fragment = new VerifyAndExportAsDraftTemplateFragment();
		fragment.exportedEditorImage = exportedEditorImage;
		fragment.parentListener = parentListener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature is turned off while the dialog is being created, because
		// requestFeature is only accepted before the window's content is set, and onCreateView
		// supplies that content later.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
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
	public void onStart() {
		// The window is sized here because the dialog exists by onStart. getDialog returns null
		// when the fragment is not shown as a dialog, hence the check before making it fill the
		// screen.
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(
				R.layout.fragment_verify_and_export_as_draft_template,
				container, false);
		return rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
		// The thumbnail loads asynchronously and is set into imgPreview only when loading
		// completes; the error callback leaves the preview unchanged.
		exportedEditorImage.getThumbnailAsync(getActivity(),
				FileIconLoader.THUMBNAIL_SIZE.GOOD, new FileIconLoader.OnFileIconLoaderListener() {
					@Override
					public void onFileIconLoadingError() {
					}

					@Override
					public void onFileIconLoadingComplete(Bitmap bitmap) {
						ImageView imgPreview = (ImageView) rootView
								.findViewById(R.id.imgPreview);
						imgPreview.setImageBitmap(bitmap);
					}
				});
		initializeTemplateInfoArea();
	}

	protected void initializeTemplateInfoArea() {
		etTemplateAuthorName = (EditText) rootView
				.findViewById(R.id.etTemplateAuthorName);
		etTemplateAuthorEmail = (EditText) rootView
				.findViewById(R.id.etTemplateAuthorEmail);
		etTemplateAuthorMobileNumber = (EditText) rootView
				.findViewById(R.id.etTemplateAuthorMobileNumber);
		etTemplateCreatedDate = (EditText) rootView
				.findViewById(R.id.etTemplateCreatedDate);
		etTemplateDescription = (EditText) rootView
				.findViewById(R.id.etTemplateDescription);

		// Saved per-image info takes priority. Only when nothing is saved for this image, or the
		// saved string is not valid JSON, do the fields fall back to the global last-used author
		// details. That fallback has no description, so the description field is not set. The
		// created-date field is never filled here.
		JSONObject lastUsedInfo = getLastUsedInfo(getActivity(),
				exportedEditorImage);
		if (lastUsedInfo != null) {
			etTemplateAuthorName.setText(lastUsedInfo.optString("authorName",
					""));
			etTemplateAuthorEmail.setText(lastUsedInfo.optString("authorEmail",
					""));
			etTemplateAuthorMobileNumber.setText(lastUsedInfo.optString(
					"authorMobileNumber", ""));
			etTemplateDescription.setText(lastUsedInfo.optString("description",
					""));
		} else {
			UserRegistrationManager userRegistrationManager = UserRegistrationManager
					.getInstance(getActivity());
			etTemplateAuthorName.setText(userRegistrationManager
					.getLastUsedAuthorInfo("authorName"));
			etTemplateAuthorEmail.setText(userRegistrationManager
					.getLastUsedAuthorInfo("authorEmail"));
			etTemplateAuthorMobileNumber.setText(userRegistrationManager
					.getLastUsedAuthorInfo("authorMobileNumber"));
		}

	}

	@Override
	protected void initializeVariables() {
		llConfirmExportAsTemplateButton = rootView
				.findViewById(R.id.llConfirmExportAsTemplateButton);
		llConfirmExportAsTemplateButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doExportTemplateAndReturn();
					}
				});

		llCancelExportAsTemplateButton = rootView
				.findViewById(R.id.llCancelExportAsTemplateButton);
		llCancelExportAsTemplateButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						parentListener
								.onExportDraftTemplateFragmentCancelled();
						dismiss();
					}
				});
	}

	/**
	 * Reads and trims every input, requires a title and an author name, remembers the details,
	 * builds the template JSON and creates the zip. Any exception, including from JSON building or
	 * zip creation, is shown as a toast and leaves the dialog open for another try.
	 */
	private void doExportTemplateAndReturn() {
		try {
			UserRegistrationManager userRegistrationManager = UserRegistrationManager
					.getInstance(getActivity());
			String authorName = etTemplateAuthorName.getText().toString()
					.trim();
			String authorEmail = etTemplateAuthorEmail.getText().toString()
					.trim();
			String authorMobileNumber = etTemplateAuthorMobileNumber.getText()
					.toString().trim();
			String description = etTemplateDescription.getText().toString()
					.trim();

			String error = "";
			// Both checks run before returning, so every missing field appears in one toast. With
			// both empty the message is "Please enter design title\nPlease enter author name\n",
			// and the author name field gets the last focus request.
			if (TextUtils.isEmpty(description)) {
				error += "Please enter design title\n";
				FbbUtils.requestFocusToView(etTemplateDescription);
			}
			if (TextUtils.isEmpty(authorName)) {
				error += "Please enter author name\n";
				FbbUtils.requestFocusToView(etTemplateAuthorName);
			}
			if (!TextUtils.isEmpty(error)) {
				FbbUtils.showShortToast(getActivity(), error);
				return;
			}

			// Email and mobile are stored only when non-empty, so a blank field keeps the value
			// remembered earlier in UserRegistrationManager. The per-image JSON built below still
			// records the empty string.
			userRegistrationManager.setLastUsedAuthorInfo("authorName",
					authorName);
			if (!TextUtils.isEmpty(authorEmail)) {
				userRegistrationManager.setLastUsedAuthorInfo("authorEmail",
						authorEmail);
			}
			if (!TextUtils.isEmpty(authorMobileNumber)) {
				userRegistrationManager.setLastUsedAuthorInfo(
						"authorMobileNumber", authorMobileNumber);
			}

			JSONObject draftTemplateInfo = new JSONObject();
			draftTemplateInfo.put("authorName", authorName);
			draftTemplateInfo.put("authorEmail", authorEmail);
			draftTemplateInfo.put("authorMobileNumber", authorMobileNumber);
			draftTemplateInfo.put("description", description);

			// The _fId entry is added only when the account is connected with Facebook; otherwise
			// the JSON holds just the four text fields.
			if (userRegistrationManager.isConnectedWithFacebook()) {
				draftTemplateInfo.put("_fId",
						userRegistrationManager.getFacebookUserIdWithExtras());
			}
			// The per-image info is saved before the zip is created, so it persists even if
			// creation throws and the catch path runs.
			setLastUsedInfo(getActivity(), exportedEditorImage,
					draftTemplateInfo);
			File zipFileToShare = exportedEditorImage
					.createDraftTemplateToShare(
							getActivity().getApplicationContext(),
							draftTemplateInfo, false).zipFile;
			parentListener
					.onExportDraftTemplateSuccessful(exportedEditorImage, zipFileToShare);
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
			FbbUtils.showShortToast(getActivity(),
					"Failed to create template : " + e);
		}
	}

	/**
	 * Builds the same per-image key as setLastUsedInfo and reads the stored string. It returns
	 * null both when nothing is stored and when the string does not parse as JSON, so callers
	 * treat the two cases alike.
	 */
	public static JSONObject getLastUsedInfo(Context context,
			ExportedEditorImage exportedEditorImage) {
		String str = LAST_USED_DRAFT_TEMPLATE_INFO.replace("@uniqueId@",
				exportedEditorImage.getUniqueId());
		str = FbbUtils.getStringFromSharedPreferences(context, str, "");
		if (TextUtils.isEmpty(str)) {
			return null;
		} else {
			try {
				return new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Overwrites this image's entry with the whole JSON, including _fId when it was added.
	 */
	public static void setLastUsedInfo(Context context,
			ExportedEditorImage exportedEditorImage, JSONObject draftTemplateInfo) {
		String str = LAST_USED_DRAFT_TEMPLATE_INFO.replace("@uniqueId@",
				exportedEditorImage.getUniqueId());
		FbbUtils.saveToSharedPreferences(context, str,
				draftTemplateInfo.toString());
	}

	/**
	 * Callbacks for the export outcome: success receives the image and the created zip file, and
	 * cancel carries no data.
	 */
	public static interface VerifyAndImportDraftTemplateFragmentListener {
		public void onExportDraftTemplateSuccessful(
				ExportedEditorImage exportedEditorImage, File zipFileToShare);

		public void onExportDraftTemplateFragmentCancelled();
	}
}

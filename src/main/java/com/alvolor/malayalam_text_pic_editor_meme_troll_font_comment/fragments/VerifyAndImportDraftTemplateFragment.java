/*
 * Opens a draft template zip, shows its thumbnail and author details, and lets the user import it
 * into a chosen category or, if it is already present, open it. newInstance parses the config from
 * the zip comment before the dialog exists and returns null when parsing fails. onCreateDialog
 * then inflates the layout and runs initialize, which wires the buttons, loads the thumbnail on a
 * background task, and fills the category spinner and info text. It also switches to the
 * open-in-editor layout when a draft with the same id exists. Confirm either imports the zip into
 * the draft works directory or reports the existing draft's category, then notifies the listener
 * and dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.DraftTemplateCategoriesAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAndImportDraftTemplateFragment extends FbbDialogFragment {

	VerifyAndImportDraftTemplateFragmentListener parentListener;
	File draftImageFile;
	JSONObject draftTemplateConfig;
	ZipFile zipFile;
	Spinner spDraftTemplateCategoryToImportTo;
	DraftTemplateCategoriesAdapter templateCategoriesAdapter;
	ArrayList<ExportedEditorImageCategory> exportedEditorImageCategoriesToShow;
	View llConfirmImportTemplateButton, llCancelImportTemplateButton,
			llOpenInEditorButton;
	TextView tvTemplateAuthorName, tvTemplateAuthorEmail,
			tvTemplateAuthorMobileNumber, tvTemplateCreatedDate,
			tvTemplateDescription, tvTemplateAlreadyExists;
	/**
	 * Stays 0 when the zip's config has no draftTemplateId, and every later lookup uses that value
	 * as the id.
	 */
	long draftTemplateId = 0;
	ExportedEditorImageCategory selectedCategory;

	/**
	 * Returns null, after a toast, when the zip cannot be read or its comment does not decode to
	 * JSON, so callers must check the result. The same ZipFile, with its password set, is later
	 * passed to thumbnail loading and to the import.
	 */
	public static VerifyAndImportDraftTemplateFragment newInstance(
			Context context, File draftImageFile,
			VerifyAndImportDraftTemplateFragmentListener parentListener) {
		VerifyAndImportDraftTemplateFragment fragment = new VerifyAndImportDraftTemplateFragment();
		fragment.draftImageFile = draftImageFile;
		fragment.parentListener = parentListener;

		try {
			ZipFile zipFile = new ZipFile(draftImageFile);
			zipFile.setPassword(Editor.getPasswordToUseForDataBackup(context));
			String zipFileCommentEncoded = zipFile.getComment();

			// the template config is stored base64-encoded in the zip comment
			JSONObject draftTemplateConfig = new JSONObject(
					AESHelper.base64Decode(zipFileCommentEncoded));

			long draftTemplateId = draftTemplateConfig.optLong(
					"draftTemplateId", 0);

			fragment.draftTemplateId = draftTemplateId;
			fragment.draftTemplateConfig = draftTemplateConfig;
			fragment.zipFile = zipFile;
		} catch (ZipException | UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
			FbbUtils.showShortToast(context, "Failed to parse backup file : "
					+ e);
			return null;
		}
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The root view is inflated with a null container because the AlertDialog provides no
		// parent yet. initialize runs here so the views, listeners and text are ready before the
		// dialog is created.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		inflateRootView(LayoutInflater.from(getActivity()), null);
		builder.setView(rootView);
		initialize();
		return builder.create();
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(
				R.layout.fragment_verify_and_import_draft_template, container,
				false);
		return rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
		log("thumbnailOfDraftWorkImageFromCache draftTemplateId : "
				+ draftTemplateId);
		log("thumbnailOfDraftWorkImageFromCache file : "
				+ zipFile.getFile().getAbsolutePath());
		loadThumbnail();
		initializeSpinners();
		initializeTemplateInfoArea();

		// This check must follow initializeTemplateInfoArea, because tvTemplateAlreadyExists is
		// only looked up there. When the draft exists, the import button and the category row are
		// hidden, leaving open-in-editor and cancel.
		if (DraftWorkImage.exists(draftTemplateId)) {
			tvTemplateAlreadyExists.setVisibility(View.VISIBLE);
			llOpenInEditorButton.setVisibility(View.VISIBLE);
			llConfirmImportTemplateButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.tRowImportTo).setVisibility(View.GONE);
		}
	}

	private void loadThumbnail() {
		// Tries the cached thumbnail for the id first and extracts one from the zip only when the
		// cache returns null. This runs in the background on the parallel executor.
		new AsyncTaskV2<String, String, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap b = FbbFileSystem.getThumbnailOfDraftWorkImageFromCache(
						getActivity(), draftTemplateId);
				log("thumbnailOfDraftWorkImageFromCache 1 : " + b);
				if (b == null) {
					b = FileIconLoader.getBitmapIconForDraftTemplate(
							getActivity(), zipFile);
					log("thumbnailOfDraftWorkImageFromCache 2 : " + b);
				}
				return b;
			}

			@Override
			protected Executor getPreferredExecutor() {
				return EXECUTORS.PARALLEL;
			}

			@Override
			public void cancelAsyncTask(boolean interruptThread) {

			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The result can arrive after the activity has finished, so views are touched only
				// while it is still running. A null bitmap leaves the preview as it was.
				if (isActivityFinished())
					return;

				if (result != null) {
					ImageView imgPreview = (ImageView) rootView
							.findViewById(R.id.imgPreview);
					imgPreview.setImageBitmap(result);

				}

			}

		}.executeOnPreferredExecutor();
	}

	protected void initializeTemplateInfoArea() {
		tvTemplateAlreadyExists = (TextView) rootView
				.findViewById(R.id.tvTemplateAlreadyExists);
		tvTemplateAuthorName = (TextView) rootView
				.findViewById(R.id.tvTemplateAuthorName);
		tvTemplateAuthorEmail = (TextView) rootView
				.findViewById(R.id.tvTemplateAuthorEmail);
		tvTemplateAuthorMobileNumber = (TextView) rootView
				.findViewById(R.id.tvTemplateAuthorMobileNumber);
		tvTemplateCreatedDate = (TextView) rootView
				.findViewById(R.id.tvTemplateCreatedDate);
		tvTemplateDescription = (TextView) rootView
				.findViewById(R.id.tvTemplateDescription);

		// Author details come from the nested authorInfo object, and the description is read from
		// it too, while the created date comes from the top-level timestampStr. When authorInfo is
		// absent, a fixed JSON object is parsed in its place so the setText calls below have an
		// object to read.
		JSONObject authorInfo = draftTemplateConfig
				.optJSONObject("authorInfo");
		if (authorInfo == null) {
			try {
				authorInfo = new JSONObject(
						"{\"authorName\":\"Test\",\"authorEmail\":\"...\",\"authorMobileNumber\":\"...\"}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tvTemplateAuthorName.setText(authorInfo
				.optString("authorName", ""));
		tvTemplateAuthorEmail.setText(authorInfo.optString("authorEmail",
				""));
		tvTemplateAuthorMobileNumber.setText(authorInfo.optString(
				"authorMobileNumber", ""));
		tvTemplateCreatedDate
				.setText(draftTemplateConfig.optString("timestampStr", ""));
		tvTemplateDescription.setText(authorInfo.optString("description",
				""));
	}

	@Override
	protected void initializeVariables() {
		llConfirmImportTemplateButton = rootView
				.findViewById(R.id.llConfirmImportTemplateButton);
		llConfirmImportTemplateButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doImportTemplateAndReturn();
					}
				});

		llCancelImportTemplateButton = rootView
				.findViewById(R.id.llCancelImportTemplateButton);
		llCancelImportTemplateButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						parentListener
								.onImportDraftTemplateFragmentCancelled();
						dismiss();
					}
				});

		llOpenInEditorButton = rootView.findViewById(R.id.llOpenInEditorButton);
		llOpenInEditorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the id read from the zip's config, so the host can open the draft that
				// already exists.
				parentListener.onOpenDraftTemplateInEditorClicked(draftTemplateId);
				dismiss();
			}
		});
	}

	@Override
	protected void initializeSpinners() {
		// The categories are copied into a new list that the adapter holds, so the spinner's items
		// are separate from the collection getAllDraftTemplateCategories returns.
		exportedEditorImageCategoriesToShow = new ArrayList<ExportedEditorImageCategory>();
		exportedEditorImageCategoriesToShow
				.addAll(SelectOwnDraftsAndTemplatesFragment
						.getAllDraftTemplateCategories());
		spDraftTemplateCategoryToImportTo = (Spinner) rootView
				.findViewById(R.id.spDraftTemplateCategoryToImportTo);
		templateCategoriesAdapter = new DraftTemplateCategoriesAdapter(
				getActivity(), exportedEditorImageCategoriesToShow);
		spDraftTemplateCategoryToImportTo.setAdapter(templateCategoriesAdapter);
	}

	/**
	 * The outer catch covers failures outside the import itself, such as reading the selection or
	 * the stored category; import failures are handled by the inner block. Either way a toast is
	 * shown and the dialog stays open.
	 */
	private void doImportTemplateAndReturn() {
		try {
			int selectedIndex = spDraftTemplateCategoryToImportTo
					.getSelectedItemPosition();
			selectedCategory = templateCategoriesAdapter.getItem(selectedIndex);

			log("" + new File(FbbFileSystem.getDraftWorksDirectory(), ""
					+ draftTemplateId));
			log("" + new File(FbbFileSystem.getDraftWorksDirectory(), ""
					+ draftTemplateId).exists());

			// Whether to import is decided by a file named after the id in the draft works
			// directory; for id 1234 that is <draft works dir>/1234. This is a different check
			// from DraftWorkImage.exists, which initialize uses to change the layout.
			if (!(new File(FbbFileSystem.getDraftWorksDirectory(), ""
					+ draftTemplateId)).exists()) {
				try {
					boolean status = DraftWorkImage.importFromZipFile(
							draftTemplateId, zipFile);
					log("status : " + status);
					// The category is written to the draft only when the import reports success.
					// The listener is still called with the spinner's category, and the dialog
					// dismissed, whatever status is.
					if (status) {
						DraftWorkImage.updateCategoryIdToFile(draftTemplateId,
								selectedCategory.id);
					}
					parentListener.onImportDraftTemplateSuccessful(
							draftTemplateId, selectedCategory.getId());
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					FbbUtils.showShortToast(getActivity(), "Failed : " + e);
				}
			} else {
				log("Already exists");
				// An existing draft is not overwritten. The listener receives the category already
				// stored in that draft, not the one chosen in the spinner.
				int currentCategoryId = DraftWorkImage
						.readCategoryIdFromFile(draftTemplateId);
				parentListener.onImportDraftTemplateSuccessful(draftTemplateId,
						currentCategoryId);
				dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
			FbbUtils.showShortToast(getActivity(),
					"Failed to create template : " + e);
		}
	}

	/**
	 * Host callbacks: success with the draft id and category, cancel, and a request to open the
	 * existing draft by id.
	 */
	public static interface VerifyAndImportDraftTemplateFragmentListener {
		public void onImportDraftTemplateSuccessful(long draftTemplateId, int categoryId);

		public void onImportDraftTemplateFragmentCancelled();

		public void onOpenDraftTemplateInEditorClicked(long draftTemplateId);
	}
}

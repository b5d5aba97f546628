/*
 * Shows a full-screen, title-less dialog that tracks a template download in four stages: clip art,
 * background frame, tagged image and the template itself. Each stage has its own row with an
 * indicator and a percent label. The host builds the dialog with newInstance, passing the category
 * whose display name heads the dialog and a listener. The listener's onCreateViewComplete fires
 * once the layout is inflated and the rows are looked up, and that is the earliest point the stage
 * methods may be called. For each stage the caller marks it active, feeds percent values, then
 * marks it complete, while back presses are swallowed so the dialog stays up.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

public class ShowTemplateDownloadProgressFragment extends FbbDialogFragment {

	/**
	 * Tells the host when the row views exist, since every stage method dereferences them and
	 * would fail before onCreateView has run.
	 */
	public interface ShowTemplateDownloadProgressFragmentListener {
		void onCreateViewComplete();
	}

	// View components
	LinearLayout llDownloadingClipArt;
	/**
	 * Each of the four rows holds its own imgIndicator and tvPercent children, found by the same
	 * ids searched within that row.
	 */
	LinearLayout llDownloadingBackgroundFrame;
	LinearLayout llDownloadingTaggedImage;
	LinearLayout llDownloadingTemplate;

	// Model parameters
	TemplateCategory selectedTemplateCategory;

	ShowTemplateDownloadProgressFragmentListener parentListener;

	/**
	 * Both values must be non-null, since initializeVariables reads the category's display name
	 * and onCreateView calls the listener without a check.
	 */
	public static ShowTemplateDownloadProgressFragment newInstance(TemplateCategory selectedTemplateCategory, ShowTemplateDownloadProgressFragmentListener parentListener) {
		ShowTemplateDownloadProgressFragment fragment = new ShowTemplateDownloadProgressFragment();
		fragment.selectedTemplateCategory = selectedTemplateCategory;
		fragment.parentListener = parentListener;
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This anonymous Dialog subclass routes the back key to handleBackPressed, which does
		// nothing, so the back key cannot close the dialog.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}
		};
		// requestFeature must run before any content is attached to the window, which is why it
		// happens here and not in onStart.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //no title bar
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); //transparent background
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		// getDialog returns null when the fragment is shown embedded instead of as a dialog, so
		// the window is stretched to fill the screen only in the dialog case.
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		initialize();
		
		// Fired after initialize so the listener finds the rows already bound and can start
		// calling the stage methods.
		parentListener.onCreateViewComplete();
		
		return this.rootView;
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		this.rootView = inflater.inflate(R.layout.fragment_show_template_download_progress, container, false);
		return rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
	}

	@Override
	protected void initializeVariables() {
		// Initialize view components
		llDownloadingClipArt = (LinearLayout) this.rootView.findViewById(R.id.llDownloadingClipArt);
		llDownloadingBackgroundFrame = (LinearLayout) this.rootView.findViewById(R.id.llDownloadingBackgroundFrame);
		llDownloadingTaggedImage = (LinearLayout) this.rootView.findViewById(R.id.llDownloadingTaggedImage);
		llDownloadingTemplate = (LinearLayout) this.rootView.findViewById(R.id.llDownloadingTemplate);

		TextView tvTemplateDisplayName = (TextView) this.rootView.findViewById(R.id.tvTemplateDisplayName);
		// Throws if selectedTemplateCategory is null.
		tvTemplateDisplayName.setText(selectedTemplateCategory.getDisplayName());
	}
	
	// 
	// Handle back press (ignored while downloading)
	//
	private void handleBackPressed() {
		
	}

	/**
	 * Shows only this row's indicator and hides the other three with INVISIBLE, which keeps their
	 * space so the rows don't shift as the active stage moves; the other three setAsDownloading
	 * methods follow the same pattern.
	 */
	public void setAsDownloadingClipArt() {
		llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
		llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes the value as given with a percent sign, so 42 becomes "42%"; there is no clamping, so
	 * 120 would show "120%".
	 */
	public void setClipArtDownloadingProgress(int progress) {
		TextView tvPercent = (TextView) llDownloadingClipArt.findViewById(R.id.tvPercent);
		tvPercent.setText(String.valueOf(progress) + "%");
	}
	
	/**
	 * Sets "100%" directly so the row reads complete whatever value was reported last.
	 */
	public void setClipArtDownloadingAsComplete() {
		TextView tvPercent = (TextView) llDownloadingClipArt.findViewById(R.id.tvPercent);
		tvPercent.setText("100%");
	}
	
	public void setAsDownloadingBackgroundFrame() {
		llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
		llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
	}
	
	public void setBackgroundFrameDownloadingProgress(int progress) {
		TextView tvPercent = (TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent);
		tvPercent.setText(String.valueOf(progress) + "%");
	}
	
	public void setBackgroundFrameDownloadingAsComplete() {
		TextView tvPercent = (TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent);
		tvPercent.setText("100%");
	}

	public void setAsDownloadingTaggedImage() {
		llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
		llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
	}
	
	public void setTaggedImageDownloadingProgress(int progress) {
		TextView tvPercent = (TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent);
		tvPercent.setText(String.valueOf(progress) + "%");
	}
	
	public void setTaggedImageDownloadingAsComplete() {
		TextView tvPercent = (TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent);
		tvPercent.setText("100%");
	}
	
	public void setAsDownloadingTemplate() {
		llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
		llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
	}
	
	public void setTemplateDownloadingProgress(int progress) {
		TextView tvPercent = (TextView) llDownloadingTemplate.findViewById(R.id.tvPercent);
		tvPercent.setText(String.valueOf(progress) + "%");
	}
	
	/**
	 * Like the other complete methods, this leaves the indicator visible; it is hidden only by the
	 * next setAsDownloading call.
	 */
	public void setTemplateDownloadingAsComplete() {
		TextView tvPercent = (TextView) llDownloadingTemplate.findViewById(R.id.tvPercent);
		tvPercent.setText("100%");
	}
}

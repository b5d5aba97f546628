/*
 * Offers a dialog that previews a blurred copy of a bitmap, with the blur radius picked by a seek
 * bar. onCreateDialog inflates the layout, shows the original image and wires the seek bar.
 * Releasing the seek bar clamps its value and runs BlurBuilder on a background task, then swaps
 * the preview to the result and keeps it in blurredBitmap. Pressing OK hands blurredBitmap to the
 * listener, or reports a cancellation if no blur has finished yet.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.BlurBuilder;

import java.util.concurrent.Executor;

public class SimpleImageBlurFragment extends FbbDialogFragment {

	public interface SimpleImageBlurFragmentListener {
		void onImageBlurred(Bitmap blurredImage);
		void onImageBlurringCancelled();
	}

	SeekBar sbBlurRadius;
	ImageView imageView;

	Bitmap originalBitmap;
	/**
	 * Null until a blur task returns a non-null result; each later successful blur replaces it.
	 */
	Bitmap blurredBitmap;

	SimpleImageBlurFragmentListener parentListener;

	public static SimpleImageBlurFragment newInstance(Bitmap originalImage, SimpleImageBlurFragmentListener parentListener) {
		SimpleImageBlurFragment fragment = new SimpleImageBlurFragment();
		fragment.parentListener = parentListener;
		fragment.originalBitmap = originalImage;
		fragment.blurredBitmap = null;
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Blur Image")

				// Add action buttons
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// OK with no finished blur, for example when the slider was never
						// released, is reported as a cancellation and not as a null image.
						if (blurredBitmap == null) {
							parentListener.onImageBlurringCancelled();
						} else {
							parentListener.onImageBlurred(blurredBitmap);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel only dismisses the dialog; the listener gets no callback on this
					// path.
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// A dialog built by AlertDialog.Builder has no parent view here, so null is passed and the
		// root element's layout params are not applied.
		inflateRootView(inflater, null);
		
		// Use the inflated layout as the dialog content
		builder.setView(this.rootView);
		
		// Must follow inflateRootView, since each initializer looks up its views in rootView.
		initialize();
		return builder.create();
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		this.rootView = inflater.inflate(R.layout.fragment_simple_image_blur, container, false);
		return this.rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
		initializeImageView();
		initializeSeekBar();
	}

	private void initializeImageView() {
		imageView = (ImageView) this.rootView.findViewById(R.id.imageView);
		imageView.setImageBitmap(originalBitmap);
	}

	private void initializeSeekBar() {
		// Configure the seek bar
		sbBlurRadius = (SeekBar) rootView.findViewById(R.id.sbBlurRadius);

		sbBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int blurRadius = seekBar.getProgress();
				// Clamps the radius to 1..250, so a progress of 0 becomes 1 and a progress of 300
				// would become 250.
				if (blurRadius <= 0) {
					blurRadius = 1;
				}
				if (blurRadius > 250) {
					blurRadius = 250;
				}
				
				// Set the current blurred image
				setCurrentBlurredImage(blurRadius);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
			}

		});
	}

	protected void setCurrentBlurredImage(final int progress) {

		// The host activity must be an FbbAppCompatActivity or this cast throws.
		final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();

		fbbAppCompatActivity.showProgressDialog("Blurring Image", "Please wait...");

		new AsyncTaskV2<String, Integer, Bitmap>() {

			@Override
			protected Executor getPreferredExecutor() {
				return AsyncTaskV2.EXECUTORS.PARALLEL;
			}

			@Override
			public void cancelAsyncTask(boolean taskShouldBeInterruptedWhenCancelled) {
				return;
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// Always blurs originalBitmap, so radius 10 followed by radius 20 yields a
				// radius-20 blur of the original, not a compounded one.
				return BlurBuilder.blurFullImage(originalBitmap, progress);
			}

			@Override
			protected void onPostExecute(Bitmap resultBitmap) {

				// Dismiss the progress dialog
				fbbAppCompatActivity.dismissProgressDialog();

				// A null result leaves both the preview and blurredBitmap unchanged, though the
				// progress dialog has already been dismissed.
				if (resultBitmap != null) {
					blurredBitmap = resultBitmap;
					imageView.setImageBitmap(blurredBitmap);
				}
			}
		}.executeOnPreferredExecutor();
	}

	@Override
	protected void initializeVariables() {

	}

}

/*
 * Hosts a full-screen, untitled dialog in which a caller's bitmap is padded, handed to a
 * BlurringView for touch editing, and returned through BackgroundBlurFragmentListener.
 * onCreateView inflates the layout, wires every button and seek bar, and sizes the working area
 * from the screen. It then starts a background thread that fits and pads the bitmap; when that
 * thread dismisses its progress dialog, the dismiss listener builds the BlurringView and a green
 * overlay ImageView and selects the erase tool. Tool buttons switch the view's mode, and the seek
 * bars feed it offset, radius and blur radius. On save the padding is cut away and the image is
 * scaled back to its fitted size; when the "needForTut" preference is set, a tutorial disables the
 * tools and unlocks them one by one as the view reports finished actions.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.background_blur.BlurringView;
import com.alvolor.background_eraser.ImageUtils;
import com.alvolor.background_eraser.MultiTouchListener;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

public class BackgroundBlurFragment extends FbbDialogFragment implements
		View.OnClickListener {

	/**
	 * Holds the five tool containers in the order auto, erase, restore, lasso, zoom, so
	 * setSelected can highlight one and clear the rest by comparing ids.
	 */
	private View[] btnArr;
	private ImageButton erase_btn, auto_btn;
	private ImageButton lasso_btn;
	private ImageButton zoom_btn;
	/**
	 * Set to true by the loader thread when the incoming bitmap is null or loading throws; the
	 * progress dialog's dismiss listener reads it to choose between cancelling the fragment and
	 * building the editor.
	 */
	private boolean showDialog;

	private ImageButton restore_btn;
	private SeekBar offset_seekbar, offset_seekbar1, offset_seekbar2,
			radius_seekbar, threshold_seekbar;
	protected SeekBar blur_radius_seekbar;
	private ImageButton back_btn;
	private ImageButton btn_bg;
	private ImageButton save_btn;
	private ImageButton undo_btn, redo_btn;
	private RelativeLayout rel_color, rel_auto, rel_lasso, rel_bw, rel_zoom,
			rel_desc, rel_instr1, rel_instr2, rel_seek_container;

	private TextView txt_undo, txt_redo;
	private ImageView dv1;
	private ImageView tbg_img;
	private RelativeLayout rel_arrow_up;
	private View zoom_btn_rel, auto_btn_rel, erase_btn_rel, restore_btn_rel,
			lasso_btn_rel;
	private RelativeLayout rel_down;
	private Animation animSlideUp, animSlideDown, scale_anim;
	private RelativeLayout rel_down_btns;
	private RelativeLayout offset_seekbar_lay;
	private LinearLayout rel_instr;

	/**
	 * Static, so the last saved result is shared by all instances; onClick's save branch
	 * overwrites it step by step with the resized, cropped and scaled images.
	 */
	public static Bitmap bitmap;
	/**
	 * Read from the "needForTut" preference and false when the key is absent; while true the tools
	 * start disabled and the loader skips its first fitting step.
	 */
	private boolean isTutOpen;
	public static Uri selectedImageUri;
	private BlurringView blurringView;
	private TextView headertext, headerDescription, txt_desc;
	private LinearLayout lay_threshold_seek, lay_offset_seek, lay_lasso_cut;
	SharedPreferences sharedpreferences;
	private static final String MyPREFERENCES = "MyPrefs";
	private RelativeLayout main_rel, outside_cut_lay, inside_cut_lay;
	/**
	 * The presentation area: width is the full screen width and height is the screen height less
	 * 120 dp, both set in initializeEraserArea before the loader thread reads them.
	 */
	private int width, height;
	/**
	 * Static and reset to 1 on every initializeEraserArea call.
	 */
	public static int curBgType = 1;

	/**
	 * An unpadded copy of the fitted bitmap, taken before padding, which getGreenLayerBitmap draws
	 * under its green rectangle.
	 */
	private Bitmap originalBitmap;

	/**
	 * Called on save and on cancel without a null check, so newInstance must receive a non-null
	 * listener.
	 */
	BackgroundBlurFragmentListener parentListener;

	/**
	 * Starts as the caller's bitmap; the loader thread replaces it with a fitted, padded and
	 * possibly resized copy, and that copy is what setImageBitmap hands to the BlurringView.
	 */
	private Bitmap bitmapToWorkOn;

	// Size of the image being edited
	public static int orgBitWidth, orgBitHeight;

	/**
	 * onImageBlurred receives the cropped result when the save button succeeds;
	 * onBackgroundBlurFragmentCancelled is called when the user confirms leaving or when importing
	 * fails.
	 */
	public interface BackgroundBlurFragmentListener {
		void onImageBlurred(Bitmap bitmap);

		void onBackgroundBlurFragmentCancelled();
	}

	/**
	 * Stores the bitmap and listener straight into fields; nothing is copied here, so the caller's
	 * bitmap object is the one read by the loader thread.
	 */
	public static BackgroundBlurFragment newInstance(
			Bitmap bitmapToWorkOn,
			BackgroundBlurFragmentListener parentListener) {
		BackgroundBlurFragment fragment = new BackgroundBlurFragment();
		fragment.parentListener = parentListener;
		fragment.bitmapToWorkOn = bitmapToWorkOn;
		return fragment;
	}

	/**
	 * A dialog window does not fill the screen by itself, so its layout is widened to match the
	 * parent on every start; the null check covers the case where the fragment is shown without a
	 * dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();

		if (dialog != null) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * The anonymous Dialog overrides onBackPressed so the system back key goes through the same
	 * exit confirmation as the on-screen back button.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}

		};

		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done here while the window is still fresh.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		return dialog;
	}

	/**
	 * initialize needs rootView, so inflateRootView must run first; the returned view is the field
	 * that inflateRootView just set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_blur_image, container,
				false);
		return rootView;
	}

	/**
	 * Order matters: initializeEraserArea finds the views and computes width and height, and
	 * importImageFromUri then starts the thread that reads those values and later touches the seek
	 * bars.
	 */
	@Override
	protected void initialize() {
		initializeVariables();
		initializeButtons();
		initializeEraserArea();
		importImageFromUri();
	}

	@Override
	protected void initializeButtons() {

	}

	@Override
	protected void initializeVariables() {

	}

	/**
	 * Loads the three animations before initUI so the tutorial code below can start them, then
	 * reads the tutorial flag and computes the presentation area.
	 */
	protected void initializeEraserArea() {
		btnArr = new View[5];
		showDialog = false;
		isTutOpen = false;

		// Slide up animation
		animSlideUp = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_up);

		// Slide down animation
		animSlideDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_down);

		// scaling effect
		scale_anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_anim);

		initUI();

		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);

		// A missing "needForTut" key yields false, so by default the tutorial is off and all tools
		// stay enabled.
		isTutOpen = sharedpreferences.getBoolean("needForTut", false);
		// Setting the size of main relative layout
		DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
		// Subtracting 120 dp leaves room for the header and footer; for example, if the screen is
		// 1920 px high and 120 dp converts to 360 px, height becomes 1560.
		int w = metrics.heightPixels;
		width = metrics.widthPixels;
		height = w - ImageUtils.dpToPx(getActivity(), 120);
		curBgType = 1;

		// Setting the background to main relative layout
		main_rel.postDelayed(new SetBackgroundDrawableOfMainLayoutRunnable(),
				1000);

		// If first time Run Tutorial once
		if (isTutOpen) {
			// With the tutorial on, every tool and the back and save buttons are disabled;
			// SetCurrentModeRunnable later enables one tool at a time as each step completes.
			rel_down_btns.setVisibility(View.VISIBLE);
			rel_arrow_up.setVisibility(View.VISIBLE);
			rel_arrow_up.startAnimation(scale_anim);
			auto_btn.setEnabled(false);
			erase_btn.setEnabled(false);
			restore_btn.setEnabled(false);
			lasso_btn.setEnabled(false);
			zoom_btn.setEnabled(false);

			back_btn.setEnabled(false);
			save_btn.setEnabled(false);
		}
	}

	/**
	 * Looks up every view from rootView and registers this fragment as the click listener, so all
	 * taps land in onClick; btnArr must already exist because its slots are filled here.
	 */
	private void initUI() {
		// Showing down arrow
		rel_arrow_up = (RelativeLayout) rootView
				.findViewById(R.id.rel_arrow_up);

		// Section for tutorial showing (Slide down)
		rel_auto = (RelativeLayout) rootView.findViewById(R.id.rel_auto);
		rel_color = (RelativeLayout) rootView.findViewById(R.id.rel_color);
		rel_bw = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
		rel_lasso = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);
		rel_zoom = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
		rel_desc = (RelativeLayout) rootView.findViewById(R.id.rel_desc);

		rel_instr = (LinearLayout) rootView.findViewById(R.id.rel_instr);
		rel_instr1 = (RelativeLayout) rootView.findViewById(R.id.rel_instr1);
		rel_instr2 = (RelativeLayout) rootView.findViewById(R.id.rel_instr2);
		offset_seekbar_lay = (RelativeLayout) rootView
				.findViewById(R.id.offset_seekbar_lay);

		// Seekbar's container (hidden while the tutorial is shown)
		rel_seek_container = (RelativeLayout) rootView
				.findViewById(R.id.rel_seek_container);

		auto_btn_rel = rootView.findViewById(R.id.auto_btn_rel);
		erase_btn_rel = rootView.findViewById(R.id.erase_btn_rel);
		restore_btn_rel = rootView.findViewById(R.id.restore_btn_rel);
		lasso_btn_rel = rootView.findViewById(R.id.lasso_btn_rel);
		zoom_btn_rel = rootView.findViewById(R.id.zoom_btn_rel);

		headertext = (TextView) rootView.findViewById(R.id.headertext);
		headerDescription = (TextView) rootView
				.findViewById(R.id.headerDescription);
		txt_desc = (TextView) rootView.findViewById(R.id.txt_desc);

		main_rel = (RelativeLayout) rootView.findViewById(R.id.main_rel);

		lay_threshold_seek = (LinearLayout) rootView
				.findViewById(R.id.lay_threshold_seek);
		lay_offset_seek = (LinearLayout) rootView
				.findViewById(R.id.lay_offset_seek);
		lay_lasso_cut = (LinearLayout) rootView
				.findViewById(R.id.lay_lasso_cut);

		inside_cut_lay = (RelativeLayout) rootView
				.findViewById(R.id.inside_cut_lay);
		outside_cut_lay = (RelativeLayout) rootView
				.findViewById(R.id.outside_cut_lay);

		undo_btn = (ImageButton) rootView.findViewById(R.id.btn_undo);
		redo_btn = (ImageButton) rootView.findViewById(R.id.btn_redo);

		// Layout which contains down arrow and the tool buttons
		rel_down_btns = (RelativeLayout) rootView
				.findViewById(R.id.rel_down_btns);
		rel_down = (RelativeLayout) rootView.findViewById(R.id.rel_down);
		auto_btn = (ImageButton) rootView.findViewById(R.id.auto_btn);
		erase_btn = (ImageButton) rootView.findViewById(R.id.erase_btn);
		restore_btn = (ImageButton) rootView.findViewById(R.id.restore_btn);
		lasso_btn = (ImageButton) rootView.findViewById(R.id.lasso_btn);
		zoom_btn = (ImageButton) rootView.findViewById(R.id.zoom_btn);
		back_btn = (ImageButton) rootView.findViewById(R.id.btn_back);
		save_btn = (ImageButton) rootView.findViewById(R.id.save_image_btn);
		btn_bg = (ImageButton) rootView.findViewById(R.id.btn_bg);
		tbg_img = (ImageView) rootView.findViewById(R.id.tbg_img);

		txt_undo = (TextView) rootView.findViewById(R.id.txt_undo);
		txt_redo = (TextView) rootView.findViewById(R.id.txt_redo);

		// Navigation menu
		rel_down.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		undo_btn.setOnClickListener(this);
		redo_btn.setOnClickListener(this);

		// Keeping undo / redo disable
		undo_btn.setEnabled(false);
		// Undo and redo start disabled; the BlurringView's UndoRedoListener enables them once it
		// has history to offer.
		redo_btn.setEnabled(false);

		save_btn.setOnClickListener(this);
		btn_bg.setOnClickListener(this);

		// Footer tool buttons
		erase_btn.setOnClickListener(this);
		auto_btn.setOnClickListener(this);
		lasso_btn.setOnClickListener(this);
		restore_btn.setOnClickListener(this);
		// The grandparents of the erase and zoom buttons also get this listener, so taps on their
		// wrappers reach onClick, which acts on them only if their id matches one of its cases.
		zoom_btn.setOnClickListener(this);
		((View) erase_btn.getParent().getParent())
				.setOnClickListener(this);
		((View) zoom_btn.getParent().getParent())
				.setOnClickListener(this);

		inside_cut_lay.setOnClickListener(this);
		outside_cut_lay.setOnClickListener(this);

		// setting all 5 btns in an array..for making
		// selected/non-selected view (btn)
		btnArr[0] = rootView.findViewById(R.id.auto_btn_lay);
		btnArr[1] = rootView.findViewById(R.id.erase_btn_lay);
		btnArr[2] = rootView.findViewById(R.id.restore_btn_lay);
		btnArr[3] = rootView.findViewById(R.id.lasso_btn_lay);
		btnArr[4] = rootView.findViewById(R.id.zoom_btn_lay);

		// seekbars (offset, radius, blur radius, threshold)
		offset_seekbar = (SeekBar) rootView.findViewById(R.id.offset_seekbar);
		offset_seekbar1 = (SeekBar) rootView.findViewById(R.id.offset_seekbar1);
		offset_seekbar2 = (SeekBar) rootView.findViewById(R.id.offset_seekbar2);
		// One listener serves all three offset seek bars, so moving any of them sets the same
		// BlurringView offset through progress minus 150.
		SeekBarChangeListenerForOffset seekBarChangeListenerForOffset = new SeekBarChangeListenerForOffset();
		offset_seekbar.setOnSeekBarChangeListener(seekBarChangeListenerForOffset);
		offset_seekbar1.setOnSeekBarChangeListener(seekBarChangeListenerForOffset);
		offset_seekbar2.setOnSeekBarChangeListener(seekBarChangeListenerForOffset);

		radius_seekbar = (SeekBar) rootView.findViewById(R.id.radius_seekbar);
		radius_seekbar
				.setOnSeekBarChangeListener(new SeekBarChangeListenerForRadius());

		blur_radius_seekbar = (SeekBar) rootView
				.findViewById(R.id.blur_radius_seekbar);
		blur_radius_seekbar
				.setOnSeekBarChangeListener(new SeekBarChangeListenerForBlurRadius());

		// No listener is attached to the threshold seek bar; setImageBitmap only gives it a
		// starting progress of 20.
		threshold_seekbar = (SeekBar) rootView
				.findViewById(R.id.threshold_seekbar);
	}

	/**
	 * Dispatches every tap by view id; each tool case highlights its container, sets the
	 * BlurringView mode and, during the tutorial, swaps the hint for that tool's description.
	 */
	@Override
	public void onClick(View view_) {

		// Before the loader finishes, blurringView is null, so every tap except back only shows a
		// warning; this also keeps the cases below from dereferencing null.
		if (blurringView == null && view_.getId() != R.id.btn_back) {
			FbbUtils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
			return;
		}

		switch (view_.getId()) {
		// Auto sets mode 2 with touch clearing on; removing main_rel's touch listener stops any
		// pinch-zoom left over from the zoom tool.
		case R.id.auto_btn:
		case R.id.auto_btn_rel:

			// setting highlighted color for selected button
			setSelected(R.id.auto_btn_lay);

			blurringView.enableTouchClear(true);
			main_rel.setOnTouchListener(null);
			blurringView.setMODE(2);
			blurringView.invalidate();

			if (isTutOpen) {
				// Hiding the tutorial hint
				rel_auto.setVisibility(View.GONE);
				rel_auto.clearAnimation();

				// Set text for target tip
				txt_desc.setText(getResources().getString(
						R.string.targate_drag));

				// Display tool description
				rel_desc.setVisibility(View.VISIBLE);
				rel_desc.startAnimation(scale_anim);

				rel_instr.setVisibility(View.GONE);
				auto_btn_rel.clearAnimation();
			}
			break;

		case R.id.btn_back:
			handleBackPressed();
			break;

		case R.id.btn_bg:
			changeBG();
			break;

		// Undo runs through a non-cancelable spinner; UndoChangeRunnable posts the actual undo
		// back to the UI thread and dismisses the spinner afterwards.
		case R.id.btn_undo:
			// undo change
			ProgressDialog ringProgressDialog = ProgressDialog.show(
					getActivity(), "4.922", getString(R.string.undoing) + "...",
					true);
			ringProgressDialog.setCancelable(false);
			new Thread(new UndoChangeRunnable(ringProgressDialog)).start();
			break;

		case R.id.btn_redo:
			// redo change
			ProgressDialog ringProgressDialogRedo = ProgressDialog.show(
					getActivity(), "4.922", getString(R.string.redoing) + "...",
					true);
			ringProgressDialogRedo.setCancelable(false);
			new Thread(new RedoChangeRunnable(ringProgressDialogRedo)).start();
			break;

		// Erase uses mode 1 and is also the tool chosen automatically after import, via
		// onClick(erase_btn) in the dismiss listener.
		case R.id.erase_btn_rel:
		case R.id.erase_btn_lay:
		case R.id.erase_btn:

			setSelected(R.id.erase_btn_lay);

			blurringView.enableTouchClear(true);
			main_rel.setOnTouchListener(null);
			blurringView.setMODE(1);
			blurringView.invalidate();

			if (isTutOpen) {
				// Hiding the tutorial hint
				rel_color.setVisibility(View.GONE);
				rel_color.clearAnimation();

				// Set text for color tip
				txt_desc.setText(getResources().getString(R.string.drag_color));

				// Display tool description
				rel_desc.setVisibility(View.VISIBLE);
				rel_desc.startAnimation(scale_anim);
				erase_btn_rel.clearAnimation();
			}

			break;

		// Zoom uses mode 0 with touch clearing off and gives main_rel a MultiTouchListener, so
		// gestures move and scale the container instead of editing pixels.
		case R.id.zoom_btn_rel:
		case R.id.zoom_btn_lay:
		case R.id.zoom_btn:
			blurringView.enableTouchClear(false);
			MultiTouchListener mt = new MultiTouchListener();
			main_rel.setOnTouchListener(mt);

			setSelected(R.id.zoom_btn_lay);

			blurringView.setMODE(0);
			blurringView.invalidate();

			if (isTutOpen) {
				// Hiding the tutorial hint
				rel_zoom.setVisibility(View.GONE);
				rel_zoom.clearAnimation();

				// Set text for zoom tip
				txt_desc.setText(getResources().getString(R.string.zoom_pinch));

				// Display tool description
				rel_desc.setVisibility(View.VISIBLE);
				rel_desc.startAnimation(scale_anim);
				zoom_btn_rel.clearAnimation();
			}
			break;

		// Restore uses mode 4; setSelected also shows the green overlay dv1 for this tool only.
		case R.id.restore_btn_rel:
		case R.id.restore_btn:

			setSelected(R.id.restore_btn_lay);

			blurringView.enableTouchClear(true);
			main_rel.setOnTouchListener(null);

			blurringView.setMODE(4);
			blurringView.invalidate();

			if (isTutOpen) {
				// Hiding the tutorial hint
				rel_bw.setVisibility(View.GONE);
				rel_bw.clearAnimation();

				// Set text for restore tip
				txt_desc.setText(getResources().getString(R.string.drag_bw));

				// Display tool description
				rel_desc.setVisibility(View.VISIBLE);
				rel_desc.startAnimation(scale_anim);
				restore_btn_rel.clearAnimation();
			}
			break;

		// Lasso uses mode 3 and shows the offset seek bar layout, which the normal-flow
		// ModeOffsetRunnable hides again when the view reports mode 5 as completed.
		case R.id.lasso_btn_rel:
		case R.id.lasso_btn:

			offset_seekbar_lay.setVisibility(View.VISIBLE);

			setSelected(R.id.lasso_btn_lay);

			blurringView.enableTouchClear(true);
			main_rel.setOnTouchListener(null);
			blurringView.setMODE(3);
			blurringView.invalidate();

			if (isTutOpen) {
				// Hiding the tutorial hint
				rel_lasso.setVisibility(View.GONE);
				rel_lasso.clearAnimation();

				// Set text for lasso tip
				txt_desc.setText(getResources().getString(R.string.draw_lasso));

				// Display tool description
				rel_desc.setVisibility(View.VISIBLE);
				rel_desc.startAnimation(scale_anim);
				lasso_btn_rel.clearAnimation();
			}
			break;

		// Handled by showButtonsLayout with false.
		case R.id.rel_down:
			// Handle showing buttons
			showButtonsLayout(false);
			break;

		// Save takes the view's final bitmap, returns silently if it is null, and otherwise strips
		// the padding added at import before handing the result to the listener.
		case R.id.save_image_btn:
			// save change
			bitmap = blurringView.getFinalBitmap();
			if (bitmap == null) {
				return;
			}

			// Reverses the import padding. With a pixel offset of 100 and an image of 600 by 400:
			// the result is resized to 800 by 600, cropped from (100, 100) to 600 by 400, then
			// scaled to exactly 600 by 400.
			try {
				// use px
				int pxOffset = ImageUtils.dpToPx(getActivity(), 42);

				// the bitmap width with offset for the cropping
				int bitWidthWithOffset = orgBitWidth + pxOffset + pxOffset;

				// the bitmap height with offset for the cropping
				int bitHeightWithOffset = orgBitHeight + pxOffset + pxOffset;

				// the resized image
				Bitmap resizedBitmapImg = ImageUtils.resizeBitmap(bitmap,
						bitWidthWithOffset, bitHeightWithOffset);

				// the resized image
				bitmap = resizedBitmapImg;

				// the cropped image
				Bitmap croppedBitmap = Bitmap.createBitmap(resizedBitmapImg,
						pxOffset, pxOffset, bitmap.getWidth()
								- (pxOffset + pxOffset),
						bitmap.getHeight() - (pxOffset + pxOffset));

				// the cropped image
				bitmap = croppedBitmap;

				// final bitmap
				Bitmap finalImg = Bitmap.createScaledBitmap(croppedBitmap,
						orgBitWidth, orgBitHeight, true);

				// final bitmap
				bitmap = finalImg;

				// Temporary bitmaps held by the view are released before the result leaves the
				// fragment.
				if (blurringView != null) {
					blurringView.recycleTempBitmapsIndx();
				}

				parentListener.onImageBlurred(bitmap);

				dismiss();

			}

			catch (java.lang.Exception e) {
				e.printStackTrace();

				FbbUtils.showShortToast(getActivity(), "Exception : "
						+ e.toString());
			} catch (Error ex) {
				// Errors such as OutOfMemoryError are caught too, so a failed save shows a toast
				// and leaves the editor open instead of crashing.
				ex.printStackTrace();
				FbbUtils.showShortToast(getActivity(), "Error : "
						+ ex.toString());
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Builds the exit confirmation; the negative button, labelled with the "yes" string, releases
	 * the view's temporary bitmaps, reports a cancel and closes, while the positive "no" button
	 * only cancels the alert.
	 */
	private void handleBackPressed() {
		AlertDialog alertDialogBox = new AlertDialog.Builder(getActivity(),
				android.R.style.Theme_DeviceDefault_Dialog).setTitle(
				getResources().getString(R.string.alert)).setMessage(
				getResources().getString(R.string.exit_cut_page))
				.setNegativeButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (blurringView != null) {
									blurringView.recycleTempBitmapsIndx();
								}

								parentListener
										.onBackgroundBlurFragmentCancelled();

								dismiss();
							}
						})
				.setPositiveButton(getResources().getString(R.string.no),
						new BackPressedRunnable()).create();

		// The window animation must be set on the created dialog's attributes before show, or the
		// first appearance runs without it.
		alertDialogBox.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
		alertDialogBox.show();
	}

	private void changeBG() {

	}

	private void showButtonsLayout(boolean torf) {

	}

	/**
	 * Clears the static URI and the failure flag, then shows a non-cancelable spinner while
	 * InitAndLoadIncomingBitmapRunnable prepares bitmapToWorkOn on a background thread.
	 */
	private void importImageFromUri() {
		selectedImageUri = null;
		showDialog = false;

		ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(),
				"4.922", getResources().getString(R.string.importing_image), true);
		ringProgressDialog.setCancelable(false);
		new Thread(new InitAndLoadIncomingBitmapRunnable(
				ringProgressDialog)).start();

		// The loader thread signals completion only by dismissing the spinner, so this listener is
		// where the UI continues.
		ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// On failure the view's temporary bitmaps are released, the caller is told the
				// edit was cancelled and the fragment closes without building the editor.
				if (showDialog) {
					// There was exception in importing image, show proper
					// warning and leave
					FbbUtils.showShortToast(getActivity(), getResources()
							.getString(R.string.import_error));
					if (blurringView != null) {
						blurringView.recycleTempBitmapsIndx();
					}

					parentListener.onBackgroundBlurFragmentCancelled();
					dismiss();
					return;
				}
				// Success path: builds the BlurringView from the prepared bitmap, then sets the
				// brush radius and selects erase.
				setImageBitmap();

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Overrides the 18 set in setImageBitmap, so the brush starts at radius
						// 38, because the radius listener adds 2.
						radius_seekbar.setProgress(36);

						// Making erase option default
						onClick(erase_btn);
					}
				});
			}
		});
	}

	// Getting greenish overlay bitmap
	public Bitmap getGreenLayerBitmap(Bitmap giveBitmap) {

		// Setting green overlay paint
		Paint paint = new Paint();
		// Draws originalBitmap at the padding offset on a transparent canvas of the padded size,
		// covers exactly the image area with green at alpha 80 of 255, and resizes the result to
		// the presentation area; giveBitmap only supplies the pixel config.
		paint.setColor(Color.GREEN);
		paint.setAlpha(80);

		// Base offset on image
		int offset = ImageUtils.dpToPx(getActivity(), 42);

		// Creating bitmap on given bitmap
		Bitmap bitmap = Bitmap.createBitmap(orgBitWidth + offset + offset,
				orgBitHeight + offset + offset, giveBitmap.getConfig());

		// Creating canvas for bitmap
		Canvas canvas = new Canvas(bitmap);

		// Setting bg of canvas
		canvas.drawColor(Color.TRANSPARENT);

		// Drawing original bitmap on canvas with offset
		canvas.drawBitmap(originalBitmap, offset, offset, null);

		// Rectangle on source bitmap with offset
		canvas.drawRect(offset, offset, orgBitWidth + offset, orgBitHeight
				+ offset, paint); // left,top,right,bottom,

		// Resizing bitmap according to presentation size and return
		return ImageUtils.resizeBitmap(bitmap, width, height);
	}

	/**
	 * Runnable which runs just after the import image
	 */
	class InitAndLoadIncomingBitmapRunnable implements Runnable {
		/**
		 * The spinner to dismiss when loading ends; dismissing it is what hands control to the
		 * dismiss listener registered in importImageFromUri.
		 */
		final ProgressDialog ringProgressDialog;

		InitAndLoadIncomingBitmapRunnable(ProgressDialog ringProgressDialog) {
			this.ringProgressDialog = ringProgressDialog;
		}

		/**
		 * Fits, copies and pads bitmapToWorkOn off the UI thread, recording the fitted size in
		 * orgBitWidth and orgBitHeight before padding so save can restore it.
		 */
		public void run() {
			try {
				// Fits to the area when either side is larger or both are smaller. With an area of
				// 1080 by 1560, 2000 by 1000 and 500 by 600 are both resized, but 1080 by 700 is
				// left alone because its width is neither larger nor smaller.
				if (!isTutOpen) {
					Log.i("texting", bitmapToWorkOn.getWidth() + " " + width
							+ " Resizing Image "
							+ ((bitmapToWorkOn.getWidth() > width) || (bitmapToWorkOn
									.getHeight() > height)) + " "
							+ bitmapToWorkOn.getHeight() + " " + height);

					// Fit the bitmap to the available area
					if (bitmapToWorkOn.getWidth() > width
							|| bitmapToWorkOn.getHeight() > height
							|| (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn
									.getHeight() < height)) {
						bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width,
								height);
					}

				}

				// A null bitmap is treated like a load error: the flag makes the dismiss listener
				// cancel the fragment.
				if (bitmapToWorkOn == null) {
					showDialog = true;
				} else {
					// used for green image
					originalBitmap = bitmapToWorkOn.copy(bitmapToWorkOn.getConfig(), true);

					// use px
					int pxOffset = ImageUtils.dpToPx(getActivity(), 42);

					// the original bit Width
					orgBitWidth = bitmapToWorkOn.getWidth();

					// the original bit height
					orgBitHeight = bitmapToWorkOn.getHeight();

					// Create a mutable bitmap with given offset
					Bitmap background = Bitmap.createBitmap(bitmapToWorkOn.getWidth()
							+ pxOffset + pxOffset, bitmapToWorkOn.getHeight()
							+ pxOffset + pxOffset, bitmapToWorkOn.getConfig());

					// The padded canvas is cleared to transparent so the margin around the image
					// stays see-through.
					Canvas canvas = new Canvas(background);
					canvas.drawColor(Color.TRANSPARENT);

					canvas.drawBitmap(bitmapToWorkOn, pxOffset, pxOffset, null);
					// Padding may push the bitmap past the area, for example 1080 by 700 with 100
					// px on each side becomes 1280 by 900, so the same fit test runs again.
					bitmapToWorkOn = background;
					if (bitmapToWorkOn.getWidth() > width
							|| bitmapToWorkOn.getHeight() > height
							|| (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn
									.getHeight() < height)) {
						bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width,
								height);
					}
				}

				// Small delay
				Thread.sleep(1000);
			} catch (OutOfMemoryError error) {
				// Both catch blocks set the failure flag before dismissing, so the listener sees
				// it when it runs.
				error.printStackTrace();
				showDialog = true;

				ringProgressDialog.dismiss();
			} catch (java.lang.Exception exception) {
				exception.printStackTrace();
				showDialog = true;

				ringProgressDialog.dismiss();
			}

			// Reached on every path, including after the catch blocks.
			ringProgressDialog.dismiss();
		}
	}

	/**
	 * Must run on the UI thread after loading succeeds; it replaces main_rel's children with the
	 * green overlay and the BlurringView and installs the listeners that drive the undo and redo
	 * buttons and the seek bar container.
	 */
	private void setImageBitmap() {

		blurringView = new BlurringView(getActivity());
		dv1 = new ImageView(getActivity());

		// Setting image bitmap
		blurringView.setImageBitmap(bitmapToWorkOn);

		// Setting additive green layer image
		dv1.setImageBitmap(getGreenLayerBitmap(bitmapToWorkOn));

		// The view starts in mode 0 with touch clearing off until a tool is chosen, which the
		// dismiss listener does right after this method returns.
		blurringView.enableTouchClear(false);
		blurringView.setMODE(0);
		blurringView.invalidate();
		// Default values

		offset_seekbar.setProgress(225);
		// Default offset progress 225 gives an offset of 75 through progress minus 150; radius 18
		// gives 20, later raised by the dismiss listener.
		radius_seekbar.setProgress(18);
		threshold_seekbar.setProgress(20);

		// Setting background to containers layer
		RelativeLayout relativeLayout = (RelativeLayout) rootView
				.findViewById(R.id.main_rel_parent);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) relativeLayout
				.getLayoutParams();
		// Clearing children and resetting the scale to 1 keeps a rebuilt editor from stacking on
		// old views or inheriting an earlier zoom.
		main_rel.removeAllViews();
		main_rel.setScaleX(1f);
		main_rel.setScaleY(1f);
		main_rel.addView(dv1);
		// Added after dv1, so the BlurringView is drawn on top of the green overlay.
		main_rel.addView(blurringView);

		relativeLayout.setLayoutParams(lp);
		blurringView.invalidate();
		// The overlay stays hidden until setSelected picks the restore tool.
		dv1.setVisibility(View.GONE);
		// Both branches of each callback pass the flag and count to setBGDrawable, which posts the
		// enabled state and count text to the UI thread.
		blurringView
				.setUndoRedoListener(new BlurringView.UndoRedoListener() {

					@Override
					public void enableUndo(boolean flag, int undoCount) {
						if (flag) {
							setBGDrawable(
									txt_undo,
									undoCount,
									undo_btn,
									R.drawable.ic_undo,
									flag);
						} else {
							setBGDrawable(
									txt_undo,
									undoCount,
									undo_btn,
									R.drawable.ic_undo,
									flag);
						}

					}

					@Override
					public void enableRedo(boolean flag, int redoCount) {
						if (flag) {
							setBGDrawable(
									txt_redo,
									redoCount,
									redo_btn,
									R.drawable.ic_redo,
									flag);
						} else {
							setBGDrawable(
									txt_redo,
									redoCount,
									redo_btn,
									R.drawable.ic_redo,
									flag);
						}

					}
				});

		// If tutorial is open
		if (isTutOpen) {
			// In the tutorial, completed actions advance the tutorial steps through
			// actionCompleted, while actions 0 and 1 hide or show the seek bar container.
			blurringView
					.setActionListener(new BlurringView.ActionListener() {
						@Override
						public void onActionCompleted(int action) {
							actionCompleted(action);
						}

						@Override
						public void onAction(int action) {
							getActivity()
									.runOnUiThread(
											new ActionVisibilityRunnable(
													action));
						}

						class ActionVisibilityRunnable implements
								Runnable {
							final int action;

							ActionVisibilityRunnable(int action) {
								this.action = action;
							}

							public void run() {
								// Action 0 hides the seek bar container and action 1 shows it;
								// other values change nothing.
								if (action == 0) {
									// Hiding seekbars container
									rel_seek_container
											.setVisibility(View.GONE);
								}

								if (action == 1) {
									// Showing seekbars container
									rel_seek_container
											.setVisibility(View.VISIBLE);
								}
							}
						}
					});
		} else {
			// It should run when normal flow
			blurringView
					.setActionListener(new BlurringView.ActionListener() {
						@Override
						public void onActionCompleted(int mode) {
							// In normal flow the only completed mode acted on is 5, which hides
							// the offset seek bar layout that the lasso tool showed.
							getActivity().runOnUiThread(
									new ModeOffsetRunnable(mode));
						}

						@Override
						public void onAction(int action) {
							getActivity()
									.runOnUiThread(
											new ActionVisibilityRunnable(
													action));
						}

						// Hides the offset seekbar layout when mode 5 completes
						class ModeOffsetRunnable implements Runnable {
							final int mode;

							ModeOffsetRunnable(int mode) {
								this.mode = mode;
							}

							public void run() {
								if (mode == 5) {
									offset_seekbar_lay
											.setVisibility(View.GONE);
								}

							}
						}

						class ActionVisibilityRunnable implements
								Runnable {
							final int action;

							ActionVisibilityRunnable(int action) {
								this.action = action;
							}

							public void run() {
								if (action == 0) {
									// Hiding seekbars container
									rel_seek_container
											.setVisibility(View.GONE);
								}

								if (action == 1) {
									// Showing seekbars container
									rel_seek_container
											.setVisibility(View.VISIBLE);
								}
							}
						}
					});
		}
	}

	/**
	 * The undo itself is posted to the UI thread because it touches the view; the half-second
	 * sleep keeps the spinner up before the background thread dismisses it.
	 */
	class UndoChangeRunnable implements Runnable {
		final ProgressDialog ringProgressDialog;

		UndoChangeRunnable(ProgressDialog ringProgressDialog) {
			this.ringProgressDialog = ringProgressDialog;
		}

		public void run() {
			try {
				// runOnUiThread only queues the undo when called from a background thread, so the
				// sleep also gives it time to run before the spinner closes.
				getActivity().runOnUiThread(new UndoOnUiRunnable());
				Thread.sleep(500);
			} catch (java.lang.Exception exception) {
				exception.printStackTrace();
			}

			ringProgressDialog.dismiss();
		}

		/**
		 * blurringView is non-null here because onClick refuses undo taps until the view exists.
		 */
		class UndoOnUiRunnable implements Runnable {
			public void run() {
				blurringView.undoChange();
			}
		}
	}

	/**
	 * Runnable which runs on redo button pressed
	 */
	class RedoChangeRunnable implements Runnable {
		final ProgressDialog ringProgressDialog;

		RedoChangeRunnable(ProgressDialog ringProgressDialog) {
			this.ringProgressDialog = ringProgressDialog;
		}

		/**
		 * Mirrors UndoChangeRunnable with redoChange: post to the UI thread, sleep half a second,
		 * dismiss the spinner even if the sleep is interrupted.
		 */
		public void run() {
			try {
				getActivity().runOnUiThread(new RedoOnUiRunnable());
				Thread.sleep(500);
			} catch (java.lang.Exception exception) {
				exception.printStackTrace();
			}

			ringProgressDialog.dismiss();
		}

		class RedoOnUiRunnable implements Runnable {
			public void run() {
				blurringView.redoChange();
			}
		}
	}

	/**
	 * Tutorial callbacks may arrive off the UI thread, so the step change is always posted there.
	 */
	private void actionCompleted(int mode) {
		getActivity().runOnUiThread(
				new SetCurrentModeRunnable(mode));
	}

	/**
	 * Advances the tutorial by the completed mode: auto 2 unlocks lasso, lasso 3 unlocks erase,
	 * erase 1 unlocks restore and restore 4 unlocks zoom, each time disabling the finished tool.
	 */
	class SetCurrentModeRunnable implements Runnable {
		final int mode;

		SetCurrentModeRunnable(int mode) {
			this.mode = mode;
		}

		public void run() {
			// Auto mode
			if (mode == 2) {
				// Each step hides the current tool description before pulsing the next tool's hint
				// and button.
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();

				// Display lasso tool hint
				rel_lasso.setVisibility(View.VISIBLE);
				rel_lasso.startAnimation(scale_anim);
				lasso_btn_rel.startAnimation(scale_anim);
				lasso_btn.setEnabled(true);
				auto_btn.setEnabled(false);
			}

			// Erase mode
			if (mode == 1) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();

				// Display restore tool hint
				rel_bw.setVisibility(View.VISIBLE);
				rel_bw.startAnimation(scale_anim);
				restore_btn_rel.startAnimation(scale_anim);
				restore_btn.setEnabled(true);
				erase_btn.setEnabled(false);
			}
			// Restore mode
			if (mode == 4) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();

				// Display zoom tool hint
				rel_zoom.setVisibility(View.VISIBLE);
				rel_zoom.startAnimation(scale_anim);
				zoom_btn_rel.startAnimation(scale_anim);
				zoom_btn.setEnabled(true);
				restore_btn.setEnabled(false);
			}

			// Lasso mode
			if (mode == 3) {
				// The lasso step also stops the cut-instruction animations started when mode 5
				// completed.
				rel_instr.setVisibility(View.GONE);
				rel_instr1.clearAnimation();
				rel_instr2.clearAnimation();

				outside_cut_lay.clearAnimation();
				inside_cut_lay.clearAnimation();

				// Display erase tool hint
				rel_color.setVisibility(View.VISIBLE);
				rel_color.startAnimation(scale_anim);
				erase_btn_rel.startAnimation(scale_anim);
				erase_btn.setEnabled(true);
				lasso_btn.setEnabled(false);
			}

			// Mode 5 shows the lasso cut instructions, hides the offset seek bar and the zoom
			// hint, and stops the zoom button animation; it enables no tool.
			if (mode == 5) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();

				// Display lasso cut instructions
				rel_instr.setVisibility(View.VISIBLE);
				rel_instr1.startAnimation(scale_anim);
				rel_instr2.startAnimation(scale_anim);
				outside_cut_lay.startAnimation(scale_anim);
				inside_cut_lay.startAnimation(scale_anim);

				offset_seekbar_lay.setVisibility(View.GONE);
				rel_zoom.setVisibility(View.GONE);
				zoom_btn.clearAnimation();
			}
		}
	}

	/**
	 * Called from the view's undo and redo callbacks, which may run off the UI thread, so all
	 * widget changes are posted through runOnUiThread.
	 */
	public void setBGDrawable(TextView txtViewToSetText, final int value,
			ImageView view, int resId, boolean state) {
		getActivity().runOnUiThread(
				new SetBackgroundDrawableOfButtonRunnable(view, resId, state,
						txtViewToSetText, value));
	}

	/**
	 * Runnable which sets background, enabled state and count text of a button
	 */
	class SetBackgroundDrawableOfButtonRunnable implements Runnable {
		/**
		 * Captures the button, drawable, enabled state, text view and count so the UI-thread run
		 * applies one consistent update.
		 */
		final ImageView imageView;
		final int resId;
		final boolean enabled;
		final TextView textView;
		final int number;

		SetBackgroundDrawableOfButtonRunnable(ImageView imageView, int resId,
				boolean enabled, TextView textView, int number) {
			this.imageView = imageView;
			this.resId = resId;
			this.enabled = enabled;
			this.textView = textView;
			this.number = number;
		}

		/**
		 * The count is written as plain text, so a zero count shows "0" rather than clearing the
		 * label.
		 */
		public void run() {
			imageView.setBackgroundResource(resId);
			imageView.setEnabled(enabled);
			textView.setText(String.valueOf(number));
		}
	}

	/**
	 * Makes all buttons in palette layout non selected and performs operation
	 */
	public void setSelected(int id) {
		// Highlights only the container whose id matches with the theme's darkest primary colour;
		// any id not in btnArr leaves all five transparent.
		for (int i = 0; i < btnArr.length; i++) {
			if (btnArr[i].getId() == id) {
				btnArr[i].setBackgroundColor(FbbUtils
						.getColorValueFromOfTheme(getActivity(),
								R.attr.primary_darkest));
			} else {
				btnArr[i].setBackgroundColor(Color.TRANSPARENT);
			}
		}

		if (id == R.id.erase_btn_lay) {
			// getOffset plus 150 is the inverse of the listener's progress minus 150, so an offset
			// of 75 sets progress 225 and the listener writes the same offset back.
			offset_seekbar.setProgress(blurringView.getOffset() + 150);

			// Visible
			lay_offset_seek.setVisibility(View.VISIBLE);

			// inVisible
			lay_threshold_seek.setVisibility(View.GONE);

			// inVisible
			lay_lasso_cut.setVisibility(View.GONE);

			headertext.setText(getResources().getString(R.string.erase));
			headerDescription.setText(getResources().getString(
					R.string.eraseDescription));

		}

		if (id == R.id.auto_btn_lay) {
			offset_seekbar1.setProgress(blurringView.getOffset() + 150);

			// inVisible
			lay_offset_seek.setVisibility(View.GONE);

			// Visible
			lay_threshold_seek.setVisibility(View.VISIBLE);

			// inVisible
			lay_lasso_cut.setVisibility(View.GONE);

			headertext.setText(getResources().getString(R.string.auto));
			headerDescription.setText(getResources().getString(
					R.string.autoDescription));

		}

		if (id == R.id.lasso_btn_lay) {
			offset_seekbar2.setProgress(blurringView.getOffset() + 150);

			// inVisible
			lay_offset_seek.setVisibility(View.GONE);

			// inVisible
			lay_threshold_seek.setVisibility(View.GONE);

			// Visible
			lay_lasso_cut.setVisibility(View.VISIBLE);

			headertext.setText(getResources().getString(R.string.lasso));
			headerDescription.setText(getResources().getString(
					R.string.lassoDescription));

		}

		if (id == R.id.restore_btn_lay) {
			offset_seekbar.setProgress(blurringView.getOffset() + 150);

			// Visible
			lay_offset_seek.setVisibility(View.VISIBLE);

			// inVisible
			lay_threshold_seek.setVisibility(View.GONE);

			// inVisible
			lay_lasso_cut.setVisibility(View.GONE);

			headertext.setText(getResources().getString(R.string.restore));
			headerDescription.setText(getResources().getString(
					R.string.restoreDescription));

		}

		if (id == R.id.zoom_btn_lay) {
			// inVisible
			lay_offset_seek.setVisibility(View.GONE);

			// inVisible
			lay_threshold_seek.setVisibility(View.GONE);

			// inVisible
			lay_lasso_cut.setVisibility(View.GONE);

			headertext.setText(getResources().getString(R.string.zoom));
			headerDescription.setText(getResources().getString(
					R.string.zoomDescription));

		}

		// The green overlay is visible only while restore is selected and hidden for every other
		// id.
		if (id == R.id.restore_btn_lay) {
			dv1.setVisibility(View.VISIBLE);
		} else {
			dv1.setVisibility(View.GONE);
		}

		// Unless zoom is selected
		if (id != R.id.zoom_btn_lay) {
			// Every tool except zoom reports main_rel's current scale to the view after a possible
			// pinch-zoom; this requires blurringView to be non-null, as does getOffset above.
			blurringView.updateOnScale(main_rel.getScaleX());
		}
	}

	/**
	 * Runnable which sets background drawable for main relative layout
	 */
	class SetBackgroundDrawableOfMainLayoutRunnable implements Runnable {
		/**
		 * Posted one second after setup; both branches tile the same drawable to the presentation
		 * width and height behind the image.
		 */
		public void run() {
			if (isTutOpen) {
				tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
						getActivity(), R.drawable.tbg, width, height));
			} else {
				tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
						getActivity(), R.drawable.tbg, width, height));
			}
		}
	}

	/**
	 * Cancels the exit confirmation dialog
	 */
	class BackPressedRunnable implements DialogInterface.OnClickListener {
		/**
		 * Used as the "no" button of the exit confirmation; cancelling only closes the alert and
		 * leaves the editor open.
		 */
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	/**
	 * Listener for radius seek bar
	 */
	class SeekBarChangeListenerForRadius implements
			SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar argSeekBar, int progress,
				boolean fromUser) {
			if (blurringView != null) {
				// Adding 2 keeps the brush radius at least 2 even when the seek bar is at 0; the
				// null check ignores changes made before the view exists.
				blurringView.setRadius(progress + 2);
				blurringView.invalidate();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}
	}

	/**
	 * Listener for blur radius seek bar
	 */
	class SeekBarChangeListenerForBlurRadius implements
			SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (blurringView != null) {
				// Adding 1 keeps the blur radius at least 1; unlike the other listeners no redraw
				// is requested here.
				blurringView.setBlurRadius(progress + 1);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}
	}

	/**
	 * Listener for offset seek bar
	 */
	class SeekBarChangeListenerForOffset implements
			SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar argSeekBar, int progress,
				boolean fromUser) {
			if (blurringView != null) {
				// Progress is centred on 150, so progress 0 gives an offset of -150 and progress
				// 225 gives 75.
				blurringView.setOffset(progress - 150);
				blurringView.invalidate();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to be done
		}
	}

	// Method to clear all the variables and
	// objects on destroy for memory conservation
	@Override
	public void onDestroy() {
		// Drops references to the working and result bitmaps so they can be collected; the static
		// bitmap field is cleared too, which affects every instance.
		try {
			if (bitmapToWorkOn != null) {
				bitmapToWorkOn = null;
			}

			if (bitmap != null) {
				bitmap = null;
			}

			// The view's progress dialog is dismissed only while the activity is still running and
			// the dialog is showing.
			if (!isActivityFinished() && blurringView != null
					&& blurringView.pd != null
					&& blurringView.pd.isShowing()) {
				blurringView.pd.dismiss();
			}
			// super.onDestroy sits inside the try, so an exception from it or from the dismissal
			// is printed rather than thrown.
			super.onDestroy();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	}
}

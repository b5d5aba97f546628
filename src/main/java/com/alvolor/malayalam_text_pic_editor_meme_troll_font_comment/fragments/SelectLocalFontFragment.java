/*
 * Shows a grid of the fonts stored on the device for one language, with each item drawing a sample
 * text in its own font. Tapping an item hands the font to a listener, long-pressing it offers to
 * delete it, and three buttons reload the list, explain where the fonts folder is, or open a
 * picker for adding a font file. Font data comes from the shared CustomFontsManager for the
 * language; the adapter re-reads it from disk on every reload. The language and sample texts are
 * restored from the arguments in onCreateView before the adapter is built, because building the
 * adapter reads them.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class SelectLocalFontFragment extends FbbFragment {

	/**
	 * Set by newInstance; when it is null, restoreFromArguments falls back to the parent fragment
	 * if that fragment implements the interface.
	 */
	SelectLocalFontFragmentListener parentListener;

	/**
	 * Called from an item tap, and only after the font's typeface has loaded.
	 */
	public static interface SelectLocalFontFragmentListener {
		public void onLocalFontSelected(CustomFont customFont);
	}

	/**
	 * The Unicode text is shown for fonts that support Unicode and the ASCII text for all others,
	 * so each font gets text in an encoding it can draw.
	 */
	String displayTextInUnicode;
	String displayTextInAscii;

	private static final String ARG_FONT_LANGUAGE = "font_language";
	private static final String ARG_DISPLAY_TEXT_UNICODE = "display_text_unicode";
	private static final String ARG_DISPLAY_TEXT_ASCII = "display_text_ascii";

	/**
	 * The language and texts are also kept in arguments, and the listener is taken back from the
	 * parent fragment, so a fragment recreated by the system still has them.
	 */
	public static SelectLocalFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectLocalFontFragmentListener listener) {
		SelectLocalFontFragment selectLocalFontFragment = new SelectLocalFontFragment();
		selectLocalFontFragment.parentListener = listener;
		selectLocalFontFragment.customFontLanguage = customFontLanguage;
		selectLocalFontFragment.displayTextInUnicode = displayTextInUnicode;
		selectLocalFontFragment.displayTextInAscii = displayTextInAscii;

		Bundle args = new Bundle();
		args.putSerializable(ARG_FONT_LANGUAGE, customFontLanguage);
		args.putString(ARG_DISPLAY_TEXT_UNICODE, displayTextInUnicode);
		args.putString(ARG_DISPLAY_TEXT_ASCII, displayTextInAscii);
		selectLocalFontFragment.setArguments(args);
		return selectLocalFontFragment;
	}

	/**
	 * Argument values, when present, replace the fields; newInstance stores the same values in
	 * both places, so either source gives the same result.
	 */
	private void restoreFromArguments() {
		Bundle args = getArguments();
		if (args != null) {
			customFontLanguage = (CustomFontLanguage) args.getSerializable(ARG_FONT_LANGUAGE);
			displayTextInUnicode = args.getString(ARG_DISPLAY_TEXT_UNICODE);
			displayTextInAscii = args.getString(ARG_DISPLAY_TEXT_ASCII);
		}
		if (parentListener == null) {
			if (getParentFragment() instanceof SelectLocalFontFragmentListener) {
				parentListener = (SelectLocalFontFragmentListener) getParentFragment();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before initialize, which builds the adapter from customFontLanguage and the
		// sample texts.
		restoreFromArguments();
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}

	@Override
	protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
		this.rootView = layoutInflater.inflate(R.layout.fragment_select_local_font, container, false);
		return rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
		initializeButtons();
	}

	@Override
	protected void initializeVariables() {
		initializeFontsGridView();
	}

	@Override
	protected void initializeButtons() {
		rootView.findViewById(R.id.llReloadFontsList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadFontsFromDisk();
			}
		});
		rootView.findViewById(R.id.llHowToAddFont).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHowToAddFontTutorial();
			}
		});
		rootView.findViewById(R.id.llShowAddFontFromPhonePopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShowAddFontFromPhonePopup();
			}
		});
	}


	GridView gvFonts;
	CustomFontFamiliesAdapter customFontFamiliesAdapter;
	CustomFontLanguage customFontLanguage;
	/**
	 * The adapter reads the font list from disk while it is being constructed, so the grid is
	 * filled once setAdapter returns.
	 */
	private void initializeFontsGridView() {
		gvFonts = (GridView) rootView.findViewById(R.id.gvLocalFonts);

		customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		gvFonts.setAdapter(customFontFamiliesAdapter);

		gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomFont customFont = (CustomFont) customFontFamiliesAdapter.getItem(position);
				// A font whose typeface cannot be loaded shows a toast and is not passed to the
				// listener.
				if (customFont.getTypeface(getActivity()) == null) {
					FbbUtils.showShortToast(getActivity(), "Failed to load font file from disk");
					return;
				}
				parentListener.onLocalFontSelected((CustomFont) customFontFamiliesAdapter.getItem(position));
			}
		});

		gvFonts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CustomFont customFont = (CustomFont) customFontFamiliesAdapter.getItem(position);
				verifyWithUserAndDeleteCustomLocalFont(customFont);
				// Returning true consumes the long press, so the same touch does not also count as
				// a tap.
				return true;
			}
		});

	}

	/**
	 * The picked file is added through the manager for the language chosen in the picker, which
	 * can differ from this fragment's language; the grid then reloads for this fragment's
	 * language.
	 */
	public void showShowAddFontFromPhonePopup() {
		ListLocalCustomFontFoldersFragment listLocalCustomFontFoldersFragment = ListLocalCustomFontFoldersFragment.newInstance(new ListLocalCustomFontFoldersFragment.ListLocalCustomFontFoldersFragmentListener() {
			@Override
			public void onFontFileSelected(File fontFileToAdd, String fontName, CustomFontLanguage fontLanguage, boolean isFontUnicodeSupported) {
				CustomFontsManager.getSharedInstance(getActivity().getApplicationContext(), fontLanguage).addNewFontToLocalDirectory(fontFileToAdd, fontName, isFontUnicodeSupported);
				log("onFontFileSelected : " + fontFileToAdd);
				reloadFontsFromDisk();
			}
		});
		listLocalCustomFontFoldersFragment.show(getFragmentManager(), "fragment_list_local_font_folders");
	}

	public void showHowToAddFontTutorial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		try {
			// The folders for both languages are created before the path is shown, so the folder
			// the message points to exists. A failure is only printed, and the dialog is still
			// shown.
			CustomFontLanguage.MALAYALAM.createRequiredLocalFontsDirectories();
			CustomFontLanguage.ENGLISH.createRequiredLocalFontsDirectories();
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setTitle("Custom fonts");
		builder.setMessage("You can find the Local_Fonts folder @ " + DeviceStorageType.formatFilePathToFriendlyString(FbbFileSystem.getLocalFontsDirectory().getAbsolutePath())
				+ "\n\nTo delete a font, click and hold on the list item.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Passing true also notifies the grid, so it redraws with the new list.
	 */
	public void reloadFontsFromDisk() {
		customFontFamiliesAdapter.reloadCustomFonts(true);
	}

	public void verifyWithUserAndDeleteCustomLocalFont(final CustomFont customFont) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Font?");
		builder.setMessage("Confirm delete the font file : " + customFont.getFontFamily());
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion goes through the manager for this fragment's language and is followed
				// by a reload. Cancel does nothing.
				CustomFontsManager.getSharedInstance(getActivity().getApplicationContext(), customFontLanguage).deleteCustomLocalFont(customFont);
				reloadFontsFromDisk();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Renders each font as a grid cell with the sample text drawn in that font.
	 */
	static class CustomFontFamiliesAdapter extends BaseAdapter {

		Context context;
		CustomFontLanguage customFontLanguage;
		String displayTextInUnicode;
		String displayTextInAscii;
		View.OnLongClickListener onDeleteButtonClickedListener;
		LayoutInflater layoutInflater;
		/**
		 * Holds one view per font id, built on first display and reused afterwards; convertView is
		 * not used. The cache is kept across reloads, so a font whose id is unchanged keeps its
		 * earlier view.
		 */
		HashMap<String, View> viewsCache;
		ArrayList<CustomFont> customFonts;

		public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage,
				View.OnLongClickListener onDeleteButtonClickedListener) {
			this.context = context;
			this.displayTextInUnicode = displayTextInUnicode;
			this.displayTextInAscii = displayTextInAscii;
			this.customFontLanguage = customFontLanguage;
			this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;
			this.layoutInflater = LayoutInflater.from(context);
			this.viewsCache = new HashMap<>();
			this.customFonts = new ArrayList<>();
			reloadCustomFonts(false);
		}

		/**
		 * Clears the list, asks the manager to re-read fonts from disk, then copies the manager's
		 * list. On a JSONException the copy still happens, using whatever list the manager holds.
		 * The constructor passes false because no grid is observing the adapter yet.
		 */
		public void reloadCustomFonts(boolean notifyDataSetChanged) {
			customFonts.clear();
			try {
				CustomFontsManager.getSharedInstance(context, customFontLanguage).reloadLocalFontsFromDisk(notifyDataSetChanged);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			customFonts.addAll(CustomFontsManager.getSharedInstance(context, customFontLanguage).getLocalCustomFonts());
			if (notifyDataSetChanged)
				notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return customFonts.size();
		}

		@Override
		public Object getItem(int pos) {
			return customFonts.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomFont customFont = customFonts.get(position);
			View view = null;
			if (!viewsCache.containsKey(customFont.getId())) {
				view = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
				TextView tvDisplayText = (TextView) view.findViewById(R.id.tvDisplayText);
				TextView tvFontFamilyName = (TextView) view.findViewById(R.id.tvFontFamilyName);
				tvFontFamilyName.setText(customFont.getFontFamily());
				tvFontFamilyName.setVisibility(View.VISIBLE);
				// The Unicode badge is switched only for Malayalam; other languages keep the
				// layout's default visibility.
				if (customFontLanguage == CustomFontLanguage.MALAYALAM) {
					if (customFont.isUnicodeSupported()) {
						view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
					}
				}
				if (customFont.isUnicodeSupported()) {
					FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
					// Upper-case-only fonts receive the text upper-cased with the English locale,
					// for example "Hello" becomes "HELLO", independent of the device locale's case
					// rules.
					if (customFont.isUpperCaseOnly()) {
						tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
					} else {
						tvDisplayText.setText(displayTextInUnicode);
					}
				} else {
					FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
					tvDisplayText.setText(displayTextInAscii);
				}


				tvDisplayText.setTypeface(customFont.getTypeface(context));
				viewsCache.put(customFont.getId(), view);
			} else {
				view = viewsCache.get(customFont.getId());
			}
			return view;
		}
	}

}

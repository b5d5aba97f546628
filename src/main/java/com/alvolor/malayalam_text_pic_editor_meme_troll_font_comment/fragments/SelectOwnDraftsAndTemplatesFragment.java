/*
 * Lists the user's saved editor drafts and templates as a thumbnail grid, filtered by a category
 * chosen through a row of tabs, and lets the user open, delete or re-categorise each entry and
 * reorder the categories. Draft folders are read from the draft-works directory and kept only when
 * they hold both config.dat and the editor thumbnail; categories come from categories.json, which
 * is written with nine default entries when it is missing. onCreateView only inflates the layout,
 * so the host must call doInitIfNecessary afterwards to build the tabs and grid, and the tabs must
 * come first because the grid adapter filters by the selected category. Other code sets
 * categoryIdToSelectOnShow and reloadOwnTemplatesOnShow, which this fragment consumes and resets,
 * and reads the category chosen here through getExportedEditorImageCategoryToUseForNewInsertion.
 * Tapped drafts go to the parent through SelectOwnDraftsAndTemplatesFragmentListener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ExportedEditorImageCategoriesRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.DraftWorkImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectOwnDraftsAndTemplatesFragment extends FbbFragment
{

	/**
	 * Category id that the next initialisation or reload should switch to; values at or below 0
	 * mean none, and it is set back to -1 once consumed.
	 */
	public static int categoryIdToSelectOnShow = -1;

	/**
	 * Guards doInitIfNecessary so the tabs, listeners and adapter are built only once per
	 * instance.
	 */
	boolean isInitialized = false;

	GridView gvYourOwnDraftsAndTemplates;

	LinearLayout llNoOwnDraftsFoundMessageContainer, llOwnDraftsAndTemplatesGridViewContainer;

	/**
	 * Receives tapped drafts; when null, grid taps are ignored.
	 */
	SelectOwnDraftsAndTemplatesFragmentListener parentListener;

	/**
	 * Rebuilt from a fresh disk scan on each reload rather than updated in place, using the
	 * category selected at construction time.
	 */
	YourOwnDraftsAndTemplatesAdapter yourOwnDraftsAndTemplatesAdapter;

	/**
	 * The listener is stored directly on the new instance, so it must be passed here for taps to
	 * reach the parent.
	 */
	public static SelectOwnDraftsAndTemplatesFragment newInstance(final SelectOwnDraftsAndTemplatesFragmentListener pListener)
	{
		final SelectOwnDraftsAndTemplatesFragment yourOwnDraftsAndTemplatesFragment = new SelectOwnDraftsAndTemplatesFragment();
		yourOwnDraftsAndTemplatesFragment.parentListener = pListener;
		return yourOwnDraftsAndTemplatesFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflateRootView assigns rootView, which every later findViewById lookup in this fragment
		// relies on.
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(R.layout.fragment_select_own_drafts_and_templates, container, false);
		return rootView;
	}

	/**
	 * Left empty; the real setup is deferred to doInitIfNecessary so it runs once, when the host
	 * chooses.
	 */
	@Override
	protected void initialize()
	{
	}

	@Override
	protected void initializeVariables()
	{

	}

	/**
	 * Initializes the fragment on the first call; later calls only reload the grid when a reload was requested.
	 *
	 */
	public boolean doInitIfNecessary()
	{
		// Every call after the first returns false, doing at most a grid reload when
		// reloadOwnTemplatesOnShow was raised; only the first call returns true.
		if (isInitialized)
		{
			if (reloadOwnTemplatesOnShow)
			{
				reloadYourOwnDraftsAndTemplatesGridView();
				reloadOwnTemplatesOnShow = false;
			}
			return false;
		}

		isInitialized = true;
		// Cleared on first init because the grid built below already reads the folders fresh from
		// disk.
		reloadOwnTemplatesOnShow = false;
		initializeVariables();
		// Must precede the grid setup: the adapter constructor calls getId on
		// selectedExportedEditorImageCategory, which initializeCategoriesArea sets.
		initializeCategoriesArea();
		initializeYourOwnDraftsAndTemplatesGridView();
		return true;
	}

	private void reloadYourOwnDraftsAndTemplatesGridView()
	{
		// A pending category request is handled first. If its tab is found and not yet selected,
		// selecting it fires the tab listener, which calls setSelectedExportedEditorImageCategory
		// and re-enters this method with the request already cleared, so this call returns instead
		// of building the grid twice.
		if (categoryIdToSelectOnShow > 0)
		{
			int indexOfTab = -1;
			log("categoryIdToSelectOnShow : " + categoryIdToSelectOnShow);
			// indexOfTab ends at the matched category's position, which is its tab index because
			// tabs are created by iterating this same list; with no match it ends at the last
			// index and the selected category stays unchanged.
			for (ExportedEditorImageCategory cat : exportedEditorImageCategoriesToShow)
			{
				indexOfTab++;
				if (cat.getId() == categoryIdToSelectOnShow)
				{
					selectedExportedEditorImageCategory = cat;
					break;
				}
			}

			// Cleared before the tab is selected so the re-entrant call does not handle the
			// request again.
			categoryIdToSelectOnShow = -1;
			log("indexOfTab : " + indexOfTab);
			log("indexOfTab getTabCount : " + tlExportedEditorImageCategories.getTabCount());
			if (selectedExportedEditorImageCategory != null && indexOfTab <= tlExportedEditorImageCategories.getTabCount())
			{
				TabLayout.Tab tab = tlExportedEditorImageCategories.getTabAt(indexOfTab);
				log("indexOfTab tab : " + tab);
				if (tab != null && !tab.isSelected())
				{
					tab.select();
					return;
				}
			}
		}
		// Otherwise the grid is rebuilt from a fresh disk scan, filtered by the current category.
		File templateFolders[] = getDraftTemplateFolders();

		yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), templateFolders, selectedExportedEditorImageCategory);

		gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);

		// Switches between the grid and the empty message according to how many folders matched.
		if (hideOwnDraftTemplatesAreaIfNecessary(yourOwnDraftsAndTemplatesAdapter.getCount()))
		{
			return;
		}
	}

	/**
	 * Scans the draft-works directory and returns only entries containing both config.dat and the
	 * editor thumbnail, sorted by name ascending. A null listing becomes an empty array, so
	 * callers get a zero-length result rather than null.
	 */
	public static File[] getDraftTemplateFolders()
	{
		File[] templateFolders = FbbFileSystem.getDraftWorksDirectory().listFiles();
		if (templateFolders == null)
		{
			templateFolders = new File[0];
		}
		ArrayList<File> validTemplateFolders = new ArrayList<>();
		for (File templateFolder : templateFolders)
		{
			if (templateFolder != null && templateFolder.exists())
			{
				File infoFile = new File(templateFolder, "config.dat");
				File thumbnailFile = new File(templateFolder, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));
				if (infoFile.exists() && thumbnailFile.exists())
				{
					validTemplateFolders.add(templateFolder);
				}
			}
		}

		// Copies the filtered list into an exactly sized array before sorting.
		templateFolders = new File[validTemplateFolders.size()];

		int currentIndex = -1;
		for (File folder : validTemplateFolders)
		{
			currentIndex++;
			templateFolders[currentIndex] = folder;
		}
		// Names compare as strings, so for numeric names of equal length, e.g. "1500000000000"
		// before "1600000000000", this is ascending numeric order; the adapter walks the array
		// backwards to show the highest names first.
		Arrays.sort(templateFolders, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return templateFolders;

	}

	private void initializeYourOwnDraftsAndTemplatesGridView()
	{

		File templateFolders[] = getDraftTemplateFolders();

		// The grid view is looked up only here, so reloadYourOwnDraftsAndTemplatesGridView depends
		// on this method having run.
		gvYourOwnDraftsAndTemplates = (GridView) rootView.findViewById(R.id.gvOwnDraftsAndTemplates);
		yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), templateFolders, selectedExportedEditorImageCategory);
		gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);
		gvYourOwnDraftsAndTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Without a parent listener taps do nothing; the folder is also checked to still
				// exist, since it may have been removed after the adapter was built.
				if (parentListener == null)
				{
					return;
				}
				Object selectedItem = parent.getItemAtPosition(position);
				if (selectedItem != null)
				{
					File file = (File) selectedItem;
					if (file.exists())
					{
						parentListener.onOwnDraftTemplateSelected(file);
					}
				}
			}
		});

		// Returning true consumes the long press so no tap follows, and deletion waits for the
		// user's confirmation.
		gvYourOwnDraftsAndTemplates.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				Object selectedItem = parent.getItemAtPosition(position);
				if (selectedItem != null)
				{
					File file = (File) selectedItem;
					verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(file);
				}
				return true;
			}
		});

		if (hideOwnDraftTemplatesAreaIfNecessary(yourOwnDraftsAndTemplatesAdapter.getCount()))
		{
			return;
		}

	}

	/**
	 * Looks up both containers lazily on first use and shows exactly one of them: the message when
	 * count is 0, the grid otherwise.
	 */
	private boolean hideOwnDraftTemplatesAreaIfNecessary(final int count)
	{
		if (llNoOwnDraftsFoundMessageContainer == null)
		{
			// Shown only when there are no templates; hidden otherwise.
			llNoOwnDraftsFoundMessageContainer = (LinearLayout) rootView.findViewById(R.id.llNoOwnDraftsFoundMessageContainer);
		}

		if (llOwnDraftsAndTemplatesGridViewContainer == null)
		{
			llOwnDraftsAndTemplatesGridViewContainer = (LinearLayout) rootView.findViewById(R.id.llOwnDraftsAndTemplatesGridViewContainer);
		}

		if (count == 0)
		{
			llNoOwnDraftsFoundMessageContainer.setVisibility(View.VISIBLE);
			llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.GONE);
		}
		else
		{
			llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.VISIBLE);
			llNoOwnDraftsFoundMessageContainer.setVisibility(View.GONE);
		}
		return false;
	}

	private void verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(final File file)
	{
		// Only the Delete button acts; the Cancel handler does nothing.
		FbbUtils.createSimpleAlertDialog(getActivity(), "Delete Selected Template/Draft", "This action is permanent. Are you sure to delete this template?", true,
				"Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Removes the whole draft folder recursively. The adapter still holds the
						// old list, so its count minus one (e.g. 3 becomes 2) updates the empty
						// message before the grid is rebuilt from disk below.
						FbbFileSystem.deleteRecursive(file, true);
						if (hideOwnDraftTemplatesAreaIfNecessary(yourOwnDraftsAndTemplatesAdapter.getCount() - 1))
						{
							return;
						}
						reloadYourOwnDraftsAndTemplatesGridView();
					}
				}, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
					}
				}).show();
	}

	/*-----------------------------------------------------------------------+
	* IMAGE CATEGORIES
	 +-----------------------------------------------------------------------*/

	TabLayout tlExportedEditorImageCategories;
	/**
	 * Opens the category management panel.
	 */
	View imgManageExportedEditorImageCategoryButton;
	/**
	 * Done button inside that panel; saves the reordered categories and rebuilds the tabs.
	 */
	View llManageExportedEditorImageCategoriesDoneButton;
	/**
	 * Category whose drafts the grid shows; each tab selection replaces it.
	 */
	ExportedEditorImageCategory selectedExportedEditorImageCategory;
	/**
	 * Categories in tab order; indices here match tab indices because tabs are created by
	 * iterating this list.
	 */
	ArrayList<ExportedEditorImageCategory> exportedEditorImageCategoriesToShow;

	/**
	 * Id of the most recently selected tab, reported by
	 * getExportedEditorImageCategoryToUseForNewInsertion; -1 until a tab is selected.
	 */
	public static int exportedEditorImageCategoryIdToUseForNewInsertion = -1;

	/**
	 * Builds one tab per stored category, tagging each tab with its category object so the
	 * selection listener can recover it.
	 */
	protected void initializeCategoriesArea()
	{
		tlExportedEditorImageCategories = (TabLayout) rootView.findViewById(R.id.tlExportedEditorImageCategories);

		exportedEditorImageCategoriesToShow = new ArrayList<>();

		exportedEditorImageCategoriesToShow.addAll(SelectOwnDraftsAndTemplatesFragment.getAllDraftTemplateCategories());
		for (ExportedEditorImageCategory category : exportedEditorImageCategoriesToShow)
		{
			TabLayout.Tab tab = tlExportedEditorImageCategories.newTab();
			tab.setText(category.displayName);
			tab.setTag(category);
			tlExportedEditorImageCategories.addTab(tab);
		}

		// Same lookup as in reloadYourOwnDraftsAndTemplatesGridView, but here the tab is selected
		// before the selection listener is attached below, so no grid reload fires; the grid is
		// created afterwards by initializeYourOwnDraftsAndTemplatesGridView.
		if (categoryIdToSelectOnShow > 0)
		{
			int indexOfTab = -1;
			log("categoryIdToSelectOnShow : " + categoryIdToSelectOnShow);
			for (ExportedEditorImageCategory cat : exportedEditorImageCategoriesToShow)
			{
				indexOfTab++;
				if (cat.getId() == categoryIdToSelectOnShow)
				{
					selectedExportedEditorImageCategory = cat;
					break;
				}
			}

			categoryIdToSelectOnShow = -1;
			log("indexOfTab : " + indexOfTab);
			log("indexOfTab getTabCount : " + tlExportedEditorImageCategories.getTabCount());
			if (selectedExportedEditorImageCategory != null && indexOfTab <= tlExportedEditorImageCategories.getTabCount())
			{
				TabLayout.Tab tab = tlExportedEditorImageCategories.getTabAt(indexOfTab);
				log("indexOfTab tab : " + tab);
				if (tab != null)
				{
					tab.select();
				}
			}
		}
		// Falls back to the first category; this needs at least one category, otherwise get(0)
		// throws IndexOutOfBoundsException.
		if (selectedExportedEditorImageCategory == null)
		{
			selectedExportedEditorImageCategory = exportedEditorImageCategoriesToShow.get(0);
		}

		// From here on, each tab selection updates the selected category, records it for new
		// insertions and rebuilds the grid.
		tlExportedEditorImageCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				log("setSelectedExportedEditorImageCategory : " + tab.getTag());
				setSelectedExportedEditorImageCategory((ExportedEditorImageCategory) tab.getTag());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});

		imgManageExportedEditorImageCategoryButton = rootView.findViewById(R.id.imgManageExportedEditorImageCategoryButton);
		imgManageExportedEditorImageCategoryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showManageExportedEditorImageCategoryPopup();
			}
		});
	}

	/**
	 * Resolves the category id for newly saved drafts: the last selected tab's id if one was
	 * recorded, else the first category from ExportedEditorImagesManager, else 1000 when no
	 * context is available or any step throws, e.g. on an empty category list. 1000 is also the id
	 * of the first default category written by getAllDraftTemplateCategories.
	 */
	public static int getExportedEditorImageCategoryToUseForNewInsertion()
	{
		try
		{
			if (exportedEditorImageCategoryIdToUseForNewInsertion != -1)
			{
				return exportedEditorImageCategoryIdToUseForNewInsertion;
			}

			Context context = FbbApplication.getSharedApplicationContext();
			if (context != null)
			{
				List<ExportedEditorImageCategory> imageCategories = ExportedEditorImagesManager.getInstance(context).getAllExportedEditorImageCategories();
				ExportedEditorImageCategory category = imageCategories.get(0);
				return category.getId();
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return 1000;
	}

	/**
	 * Re-reads categories.json and recreates all tabs so reordered or moved entries show up.
	 * selectedExportedEditorImageCategory is not reassigned here; the grid follows whichever tab
	 * ends up selected, through the listener set in initializeCategoriesArea.
	 */
	private void reloadCategoriesArea()
	{
		exportedEditorImageCategoriesToShow.clear();

		exportedEditorImageCategoriesToShow.addAll(SelectOwnDraftsAndTemplatesFragment.getAllDraftTemplateCategories());

		tlExportedEditorImageCategories.removeAllTabs();
		for (ExportedEditorImageCategory category : exportedEditorImageCategoriesToShow)
		{
			TabLayout.Tab tab = tlExportedEditorImageCategories.newTab();
			tab.setText(category.displayName);
			tab.setTag(category);
			tlExportedEditorImageCategories.addTab(tab);
		}
	}

	/**
	 * The only assignment in this class of exportedEditorImageCategoryIdToUseForNewInsertion.
	 */
	private void setSelectedExportedEditorImageCategory(ExportedEditorImageCategory category)
	{
		selectedExportedEditorImageCategory = category;
		exportedEditorImageCategoryIdToUseForNewInsertion = category.getId();
		reloadYourOwnDraftsAndTemplatesGridView();
	}

	View llExportedEditorImageCategoryContainer;
	FbbRecyclerView rvExportedEditorImageCategories;
	ExportedEditorImageCategoriesRecyclerAdapter exportedEditorImageCategoryRecyclerAdapter;
	ArrayList<ExportedEditorImageCategory> categoriesToShowInExportedEditorImageCategoryRecyclerView;
	ItemTouchHelper rvExportedEditorImageCategoriesItemTouchHelper;

	/**
	 * Builds the category management panel lazily on first show. The container is found in the
	 * activity's view hierarchy, not in rootView, so the host layout must contain
	 * llManageExportedEditorImageCategoriesContainer.
	 */
	public void initExportedEditorImageCategoryPopup()
	{
		llExportedEditorImageCategoryContainer = getActivity().findViewById(R.id.llManageExportedEditorImageCategoriesContainer);
		llExportedEditorImageCategoryContainer.setVisibility(View.GONE);

		llManageExportedEditorImageCategoriesDoneButton = llExportedEditorImageCategoryContainer.findViewById(R.id.llManageExportedEditorImageCategoriesDoneButton);
		llManageExportedEditorImageCategoriesDoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideExportedEditorImageCategoryPopup(true);
				reloadCategoriesArea();
			}
		});
		// Backing list shared with the recycler adapter; drags reorder it in place and saving
		// writes it in that order.
		categoriesToShowInExportedEditorImageCategoryRecyclerView = new ArrayList<>();

		rvExportedEditorImageCategories = (FbbRecyclerView) llExportedEditorImageCategoryContainer.findViewById(R.id.rvExportedEditorImageCategories);
		rvExportedEditorImageCategories.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		rvExportedEditorImageCategories.setLayoutManager(layoutManager);
		// Drags start only through the adapter's doStartDrag callback, because long-press dragging
		// is turned off in the touch helper below.
		exportedEditorImageCategoryRecyclerAdapter = new ExportedEditorImageCategoriesRecyclerAdapter(getActivity(), categoriesToShowInExportedEditorImageCategoryRecyclerView,
				rvExportedEditorImageCategories, 100, new ExportedEditorImageCategoriesRecyclerAdapter.ExportedEditorImageCategoriesRecyclerAdapterListener()
				{
					@Override
					public void doStartDrag(ExportedEditorImageCategory imageCategory, RecyclerView.ViewHolder viewHolder)
					{
						log("doStartDrag : " + imageCategory);
						rvExportedEditorImageCategoriesItemTouchHelper.startDrag(viewHolder);
					}
				});
		rvExportedEditorImageCategories.setAdapter(exportedEditorImageCategoryRecyclerAdapter);

		rvExportedEditorImageCategoriesItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback()
		{
			@Override
			public boolean isLongPressDragEnabled()
			{
				return false;
			}

			@Override
			public boolean isItemViewSwipeEnabled()
			{
				return false;
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
			{
				// Vertical reordering only; swipe flags are 0 so rows cannot be swiped away.
				int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				int swipeFlags = 0;
				return makeMovementFlags(dragFlags, swipeFlags);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
			{
				log("onMove");
				// Swaps the entries as the dragged row passes each neighbour, e.g. moving row 0 to
				// row 2 takes two swaps, 0 with 1 then 1 with 2, keeping the list in on-screen
				// order.
				Collections.swap(categoriesToShowInExportedEditorImageCategoryRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
				exportedEditorImageCategoryRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
				return true;
			}

			@Override
			public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y)
			{
				super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
				log("Moved");
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
				log("Swiped");
			}
		});
		rvExportedEditorImageCategoriesItemTouchHelper.attachToRecyclerView(rvExportedEditorImageCategories);

	}

	public boolean isExportedEditorImageCategoryPopupVisible()
	{
		// A panel that was never built counts as hidden.
		if (llExportedEditorImageCategoryContainer == null)
		{
			return false;
		}
		return llExportedEditorImageCategoryContainer.getVisibility() != View.GONE;
	}

	public boolean hideExportedEditorImageCategoryPopup(boolean doSaveChangesOfImageCategories)
	{
		// Returns true only when the panel was showing and got hidden; saving to categories.json
		// happens only in that case and only when requested.
		log("hideExportedEditorImageCategoryPopup : " + doSaveChangesOfImageCategories);
		if (llExportedEditorImageCategoryContainer == null)
		{
			return false;
		}
		if (llExportedEditorImageCategoryContainer.getVisibility() == View.GONE)
		{
			return false;
		}
		if (doSaveChangesOfImageCategories)
		{
			updateExportedEditorImageCategories(categoriesToShowInExportedEditorImageCategoryRecyclerView);
		}
		llExportedEditorImageCategoryContainer.setVisibility(View.GONE);
		return true;
	}

	public void showManageExportedEditorImageCategoryPopup()
	{
		if (llExportedEditorImageCategoryContainer == null)
		{
			initExportedEditorImageCategoryPopup();
		}
		llExportedEditorImageCategoryContainer.setVisibility(View.VISIBLE);
		// Refilled from categories.json on every show, so the list reflects the stored order
		// rather than any earlier unsaved dragging.
		reloadExportedEditorImageCategoryRecyclerView();

	}

	public void reloadExportedEditorImageCategoryRecyclerView()
	{
		categoriesToShowInExportedEditorImageCategoryRecyclerView.clear();
		categoriesToShowInExportedEditorImageCategoryRecyclerView.addAll(SelectOwnDraftsAndTemplatesFragment.getAllDraftTemplateCategories());
		exportedEditorImageCategoryRecyclerAdapter.notifyDataSetChanged();
	}

	public static File getExportedEditorImageCategoriesJsonFile()
	{
		// Categories file read by getAllDraftTemplateCategories and written by
		// updateExportedEditorImageCategories.
		return new File(FbbFileSystem.DRAFT_WORKS, "categories.json");
	}

	public void updateExportedEditorImageCategories(ArrayList<ExportedEditorImageCategory> categories)
	{
		// Serialises the categories in list order via toJsonObject and overwrites the file, so
		// list order becomes tab order on the next reload.
		JSONArray jsonArray = new JSONArray();
		for (ExportedEditorImageCategory category : categories)
		{
			jsonArray.put(category.toJsonObject());
		}
		FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), jsonArray.toString());
	}

	public static List<ExportedEditorImageCategory> getAllDraftTemplateCategories()
	{
		// Returns categories in file order. When the file is missing, nine defaults with ids 1000
		// to 9000 are written and then parsed. A JSON error is logged and the categories parsed
		// before it are still returned, so text that is not a valid array yields an empty list.
		List<ExportedEditorImageCategory> categoryList = new ArrayList<>();
		String json = "";
		if (getExportedEditorImageCategoriesJsonFile().exists())
		{
			json = FbbUtils.getJsonFromFile(getExportedEditorImageCategoriesJsonFile());
		}
		else
		{
			json = "[{\"id\":1000,\"displayName\":\"Mine\"},{\"id\":2000,\"displayName\":\"Cat 2\"},{\"id\":3000,\"displayName\":\"Cat 3\"},{\"id\":4000,\"displayName\":\"Cat 4\"},{\"id\":5000,\"displayName\":\"Cat 5\"},{\"id\":6000,\"displayName\":\"Cat 6\"},{\"id\":7000,\"displayName\":\"Cat 7\"},{\"id\":8000,\"displayName\":\"Cat 8\"},{\"id\":9000,\"displayName\":\"Cat 9\"}]";
			FbbUtils.createAndSaveFile(getExportedEditorImageCategoriesJsonFile().getAbsolutePath(), json);
		}
		try
		{
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				ExportedEditorImageCategory category = ExportedEditorImageCategory.from(jsonObject);
				categoryList.add(category);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return categoryList;
	}

	/**
	 * Set by other code to request a grid reload the next time doInitIfNecessary runs on an
	 * initialised fragment; cleared once honoured.
	 */
	public static boolean reloadOwnTemplatesOnShow = false;

	@Override
	public boolean handleBackPressed()
	{
		// Back press first closes the category panel, saving its order, and reports the press as
		// handled; otherwise the host handles it.
		if (isExportedEditorImageCategoryPopupVisible())
		{
			hideExportedEditorImageCategoryPopup(true);
			return true;
		}
		return false;
	}

	/**
	 * Grid adapter holding the drafts of one category. It caches one inflated row per folder name
	 * and ignores convertView, so each thumbnail is loaded once per adapter instance.
	 */
	class YourOwnDraftsAndTemplatesAdapter extends BaseAdapter
	{

		Context context;
		LayoutInflater layoutInflater;
		HashMap<String, View> viewsCache;
		ArrayList<File> items;
		ExportedEditorImageCategory selectedExportedEditorImageCategory;

		public YourOwnDraftsAndTemplatesAdapter(Context pContext, File[] pItems, ExportedEditorImageCategory pSelectedExportedEditorImageCategory)
		{
			context = pContext;
			selectedExportedEditorImageCategory = pSelectedExportedEditorImageCategory;
			layoutInflater = LayoutInflater.from(pContext);
			viewsCache = new HashMap<>();
			items = new ArrayList<>();
			int count = 0;
			// Walks the name-sorted array from the end so the highest names come first. Each
			// folder name must parse as a long, else NumberFormatException is thrown, and the
			// category parameter must not be null. The count check follows the add, so the list
			// stops at 101 matches.
			for (int i = pItems.length - 1; i >= 0; i--)
			{
				File file = pItems[i];
				long folderName = Long.parseLong(file.getName());
				int categoryId = DraftWorkImage.readCategoryIdFromFile(folderName);
				if (categoryId == pSelectedExportedEditorImageCategory.getId())
				{
					count++;
					items.add(file);
					if (count > 100)
					{
						break;
					}
				}

			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object item = getItem(position);
			File file = null;
			if (item != null)
			{
				file = (File) item;
			}

			// Rows are keyed by folder name, so the row built for a draft is returned for that
			// draft whenever it is requested again.
			if (!viewsCache.containsKey(file.getName()))
			{
				View rowView = layoutInflater.inflate(R.layout.item_draft_or_user_template, null);

				rowView.findViewById(R.id.imgShowContextMenuOfDraftWorkImage).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Uses the position captured when the row was built; positions stay fixed
						// because a new adapter is created whenever the list changes.
						Object object = getItem(position);
						File file = null;
						if (object != null)
						{
							file = (File) object;
						}
						showContextMenuForDraftWorkImage(file, viewsCache.get(file.getName()).findViewById(R.id.imgShowContextMenuOfDraftWorkImage));
					}
				});

				final ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

				final TextView tvCreationDate = (TextView) rowView.findViewById(R.id.tvCreationDate);

				try
				{
					// The folder name is read as a creation timestamp in milliseconds and shown as
					// day and month; on failure the date text is left as inflated.
					tvCreationDate.setText(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM, FbbUtils.getDateFromTimestampInMillis(Long.parseLong(file.getName()))));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				final File imageFile = new File(file, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));

				FileIconLoader fileIconLoader = new FileIconLoader(context, imageFile, new FileIconLoader.OnFileIconLoaderListener()
				{
					@Override
					public void onFileIconLoadingComplete(final Bitmap iconBitmap)
					{
						imageView.setImageBitmap(iconBitmap);
					}

					@Override
					public void onFileIconLoadingError()
					{
						FbbUtils.log("onFileIconLoadingError in Drafts Gv Item  SNEditor Fragment : " + imageFile.getAbsolutePath());
					}
				}, true, FileIconLoader.THUMBNAIL_SIZE.LOW);

				// Loads the low-size thumbnail asynchronously; the bitmap is set on the row when
				// ready, and errors are only logged.
				fileIconLoader.executeOnPreferredExecutor(new String[0]);
				viewsCache.put(file.getName(), rowView);
				return rowView;
			}
			else
			{
				return viewsCache.get(file.getName());
			}
		}
	}

	public void showContextMenuForDraftWorkImage(final File draftWorkImage, View anchorView)
	{
		// The popup lists each category as a menu item whose id is the category id, under a
		// disabled "Move To Category" heading with id 0. The draft's current category is checked
		// and hidden, so only other categories can be picked.
		PopupMenu popup = new PopupMenu(getActivity(), anchorView);
		Menu submenu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.menu_item_draft_work_image, submenu);
		MenuItem moveItem = submenu.add(0, 0, 0,  "Move To Category");
		moveItem.setEnabled(false);

		final long draftWorkImageId = Long.parseLong(draftWorkImage.getName());
		int selectedCategoryId = DraftWorkImage.readCategoryIdFromFile(draftWorkImageId);

		for (ExportedEditorImageCategory category : exportedEditorImageCategoriesToShow)
		{
			MenuItem item = submenu.add(0, category.getId(), 0, category.getDisplayName());
			if (selectedCategoryId == category.getId())
			{
				item.setChecked(true);
				item.setVisible(false);
			}
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				// The move runs 100 ms later through a Handler on the calling thread's looper; it
				// writes the new category id into the draft, shows a toast and rebuilds the tabs.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						int newCategoryId = item.getItemId();
						DraftWorkImage.updateCategoryIdToFile(draftWorkImageId, newCategoryId);
						FbbUtils.showShortToast(getActivity(), "Moved to : " + item.getTitle());
						reloadCategoriesArea();
					}
				}, 100);


				return true;
			}
		});

		popup.show();
	}

	/**
	 * Callback interface that this fragment uses to communicate with it's parent. If you're creating a child instance of this fragment and want to be able to receive callbacks, this interface must be implemented by your parent component.
	 * 
	 */
	public interface SelectOwnDraftsAndTemplatesFragmentListener
	{

		/**
		 * Called with the tapped draft folder, only when that folder still exists.
		 */
		public void onOwnDraftTemplateSelected(final File selectedDraftTemplate);
	}
}

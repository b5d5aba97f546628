package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.EditorActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ManageLayerRecyclerAdapter;
import java.util.ArrayList;
import java.util.Collections;

public class Editor {
    // region parent component stuff
    Context context;
    /**
     * Used for dialogs, lookups and user checks. Some paths use context instead.
     */
    FbbAppCompatActivity parentActivity;
    EditorCallbacks parentListener;
    // endregion parent component stuff

    Layer selectedLayer;

    protected LinearLayout llButtonPanelControls;

    // region 'Add Item' Button
    protected View llButtonPanelAddItemButton;
    // endregion 'Add Item' Button

    //region 'Remove default watermark'
    protected View llButtonPanelRemoveDefaultWatermarkButton;
    //endregion 'Remove default watermark'

    // region 'Manage Layers' Button
    protected View llButtonPanelManageLayersButton;
    View llManageLayerContainer;
    //endregion 'Manage Layers' Button

    //region manageLayerRecyclerView
    FbbRecyclerView rvManageLayer;
    ManageLayerRecyclerAdapter manageLayerRecyclerAdapter;
    /**
     * Backing list shared with the manage-layer adapter. It is refilled in place and never
     * replaced.
     */
    ArrayList<Layer> layersToShowInManageLayerRecyclerView;
    ItemTouchHelper rvManageLayerItemTouchHelper;
    //endregion manageLayerRecyclerView

    // region 'Export' Button
    protected View llButtonPanelExportButton;
    protected View llButtonPanelExportAsTemplateButton;
    //endregion 'Export' Button

    // region 'Floating Overlay Button Panel'
    FrameLayout floatingOverlayLayerButtonPanel;

    protected void initializeFloatingOverlayLayerButtonPanel(){
        //region 'Floating Overlay Button Panel'

        // region 'img Close Floating Overlay Layer Button Panel'
        {
            View imgCloseFloatingOverlayLayerButtonPanel = floatingOverlayLayerButtonPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel);
            imgCloseFloatingOverlayLayerButtonPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFloatingOverlayLayerButtonPanel();
                }
            });
        }
        // endregion 'img Close Floating Overlay Layer Button Panel'

        // region button click events
        {
            final View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disables the button and shrinks it to 90% as press feedback. The action then
                    // runs on a later frame via post, so the shrunk state is drawn first. The
                    // button is restored after the handler returns, and a second tap is ignored
                    // until then.
                    v.setClickable(false);

                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);

                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFloatingOverlayLayerButtonPanelButtonClick(v);
                            v.setClickable(true);

                            v.setScaleX(1f);
                            v.setScaleY(1f);
                        }
                    });

                }
            };

            // Buttons are read from the panel's first child, which must be a LinearLayout.
            // Otherwise the cast fails.
            LinearLayout llButtons = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);
            for (int i = 0; i < llButtons.getChildCount(); i++) {
                if (llButtons.getChildAt(i).getTag() == null) continue;
                // only tagged children are panel buttons
                llButtons.getChildAt(i).setOnClickListener(buttonClickListener);
            }
        }
        // endregion button click events

        // region drag panel
        {
            // Dragging the header moves the whole panel by editing its left and top margins. The
            // margins are saved on DOWN, and MOVE adds the raw-pointer delta from that start
            // point. Raw coordinates are used because the header itself moves under the finger.
            View.OnTouchListener panelDragListener = new View.OnTouchListener() {

                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                FrameLayout.LayoutParams params;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //store initial margins on touch
                            params = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
                            initialX = params.leftMargin;
                            initialY = params.topMargin;

                            //also getting motion event
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            //change the margins by changing the leftMargin and TopMargin of view params
                            int newLeftMargin = initialX + (int) (event.getRawX() - initialTouchX);//get new position + difference
                            int newTopMargin = initialY + (int) (event.getRawY() - initialTouchY);

                            params.leftMargin = newLeftMargin;
                            params.topMargin = newTopMargin;

                            //to set top and left margin
                            floatingOverlayLayerButtonPanel.setLayoutParams(params);
                            return true;
                    }
                    // Other actions, such as CANCEL, are not consumed.
                    return false;
                }
            };

            floatingOverlayLayerButtonPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader).setOnTouchListener(panelDragListener);
        }

        // endregion drag panel

        // endregion 'Floating Overlay Button Panel'
    }

    public void handleFloatingOverlayLayerButtonPanelButtonClick(View v) {
        // Clicks do nothing while no layer is selected. Otherwise the click goes to that layer.
        if (selectedLayer == null) return;
        selectedLayer.handleFloatingOverlayLayerButtonPanelButtonClick(v);
    }

    public void hideFloatingOverlayLayerButtonPanel(){
        floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
    }

    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayer(){
        if(selectedLayer == null) return;

        {
            boolean isVisibleTabSelected = false;
            LinearLayout llButtons = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);

            for (int i = 0; i < llButtons.getChildCount(); i++) {
                if (llButtons.getChildAt(i).getTag() == null) continue;

                // a button's tag lists the layer class names it applies to
                if (llButtons.getChildAt(i).getTag().toString().indexOf(selectedLayer.getClass().getSimpleName()) == -1) {
                    llButtons.getChildAt(i).setVisibility(View.GONE);
                } else {
                    llButtons.getChildAt(i).setVisibility(View.VISIBLE);
                    isVisibleTabSelected = true;
                }
            }

            // If no button applies to this layer type, the whole panel is hidden and repositioning
            // is skipped.
            if (isVisibleTabSelected == false) {
                floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
                return;
            }
        }

        updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
    }

    public View getFloatingOverlayLayerButtonPanel(){
        return  floatingOverlayLayerButtonPanel;
    }

    /**
     * Places the floating panel around the selected layer's on-screen rect, trying three spots in
     * order: below the layer, then above it, then pinned near the top edge. Any exception during
     * placement is printed and the panel keeps its previous layout, so a null selected layer or
     * missing view leaves it where it was.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition(){
        try {
            Rect rect = new Rect();
            selectedLayer.getElementView().getGlobalVisibleRect(rect);

            int floatingButtonHeight;

            final int marginTop = rect.top;
            // Mixes the layer's own position and size with the global visible rect. Free space is
            // measured against the full device screen, not the editor area.
            final int layerRightPosition = selectedLayer.getPosition().x + selectedLayer.getSize().width;
            final int freeSpaceOnRight = FbbApplication.getDeviceScreenInfo().widthPixels - layerRightPosition;
            final int freeSpaceOnBottom = FbbApplication.getDeviceScreenInfo().heightPixels - (selectedLayer.getSize().height + marginTop);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Text layers get a 10 dp taller panel estimate than other layers. These heights only
            // decide which placement fits; they do not size the panel.
            if(selectedLayer instanceof TextLayer){
                floatingButtonHeight = FbbUtils.convertDpToPixels(getContext(), 310);
            }else{
                floatingButtonHeight = FbbUtils.convertDpToPixels(getContext(), 300);
            }

            // Below wins only when the space under the layer is larger than the panel height. For
            // example, with a 1920 px tall screen, a layer top at 400 and a height of 600, there
            // are 920 px free, which fits a 300 dp panel at 3x density (900 px).
            if(freeSpaceOnBottom > floatingButtonHeight) {
                layoutParams.topMargin = (selectedLayer.getSize().height) + marginTop;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            }else if(marginTop > floatingButtonHeight){
                layoutParams.topMargin = marginTop - floatingButtonHeight - 5;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            }else{
                layoutParams.topMargin = 5;

                int min_free_space_required_on_right_side_of_button_panel = FbbUtils.convertDpToPixels(getContext(), 120);

                if(freeSpaceOnRight > min_free_space_required_on_right_side_of_button_panel){

                    // Aligns the panel 120 dp plus 20 px in from the right screen edge. For
                    // example, on a 1080 px wide screen at 3x density that is 1080 - 360 - 20 =
                    // 700.
                    layoutParams.leftMargin = FbbApplication.getDeviceScreenInfo().widthPixels - min_free_space_required_on_right_side_of_button_panel - 20;

                } else {

                    layoutParams.leftMargin = 0;
                }

            }

            floatingOverlayLayerButtonPanel.setLayoutParams(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion Floating Overlay Button Panel

    protected void initializeButtonPanelControls_AddItemButton() {
        // region add item buttons
        {
            // Inflated with a null parent and then added, so layout attributes on the root of the
            // partial layout are not applied by the inflater.
            llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_item_button, null);
            llButtonPanelControls.addView(llButtonPanelAddItemButton);

            llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onAddItemButtonClicked();
                }
            });
        }
        // endregion add item buttons
    }

    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        //region 'Remove default watermark'
        {
            llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
            llButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);

            llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmRemoveDefaultWatermarkDialog();

                }
            });
        }
        //endregion 'Remove default watermark'
    }

    protected void showConfirmRemoveDefaultWatermarkDialog() {
        parentListener.onRemoveDefaultWatermarkClicked();
    }

    // region 'Manage Layers' Button
    protected void initializeButtonPanelControls_ManageLayersButton() {
        {
            llButtonPanelManageLayersButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_manage_layers_option, null);
            llButtonPanelControls.addView(llButtonPanelManageLayersButton);

            llButtonPanelManageLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showManageLayersPopup();

                }
            });
        }

    }

    View imgGoBackFromManageLayerButton;
    View llSetManageLayerDoneButton;
    View llSetManageLayerPeekButton;


    public void initManageLayerPopup(){

        {
            llManageLayerContainer = getParentActivity().findViewById(R.id.llManageLayerContainer);
            llManageLayerContainer.setVisibility(View.GONE);

            llSetManageLayerDoneButton = llManageLayerContainer.findViewById(R.id.llSetManageLayerDoneButton);
            llSetManageLayerDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideManageLayerPopup();
                }
            });

            imgGoBackFromManageLayerButton = llManageLayerContainer.findViewById(R.id.imgGoBackFromManageLayerButton);
            imgGoBackFromManageLayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideManageLayerPopup();
                }
            });

            llSetManageLayerPeekButton = llManageLayerContainer.findViewById(R.id.llSetManageLayerPeekButton);
            // Holding the peek button fades the list out completely and the container to half
            // opacity, so the canvas shows through. Releasing restores both. A CANCEL event does
            // not restore them.
            llSetManageLayerPeekButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            toggleManageLayerPopupPeekMode(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            toggleManageLayerPopupPeekMode(false);
                            break;
                    }
                    return true;
                }
            });
        }

        // region bind list adapter
        {
            layersToShowInManageLayerRecyclerView = new ArrayList<>();

            rvManageLayer = (FbbRecyclerView) llManageLayerContainer.findViewById(R.id.rvManageLayer);
            rvManageLayer.setHasFixedSize(true);

            LinearLayoutManager manageLayerRecyclerRecyclerViewLayoutManager = new LinearLayoutManager(getParentActivity());
            rvManageLayer.setLayoutManager(manageLayerRecyclerRecyclerViewLayoutManager);
            manageLayerRecyclerAdapter = new ManageLayerRecyclerAdapter(getParentActivity(), layersToShowInManageLayerRecyclerView,rvManageLayer, 100, new ManageLayerRecyclerAdapter.ManageLayerRecyclerAdapterListener() {
                @Override
                public void onLayerSelected(Layer layer) {
                    log("onLayerSelected : " + layer);
                }

                @Override
                public void onToggleLayerVisibilityClicked(Layer layer) {
                    log("onToggleLayerVisibilityClicked : " + layer);
                    layer.toggleVisibility();
                }

                @Override
                public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                    log("doStartDrag : " + layer);
                    // The touch helper is created after the adapter, but it exists before any drag
                    // can be requested.
                    rvManageLayerItemTouchHelper.startDrag(viewHolder);
                }
            });

            rvManageLayer.setAdapter(manageLayerRecyclerAdapter);
            // endregion bind list adapter

            // region layer re-order by drag
            rvManageLayerItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Only vertical drags are allowed and swipe is off. Dragging starts only
                    // through the adapter's doStartDrag, since long-press drag is disabled below.
                    return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                    log("onMove");
                    // Swaps the backing list entries step by step as the item crosses each
                    // neighbour, and tells the adapter about every single step. The layer order in
                    // the editor is not touched here; it is changed in onMoved.
                    Collections.swap(layersToShowInManageLayerRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    manageLayerRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                    return true;
                }

                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

                    log("Moved");
                    ManageLayerRecyclerAdapter.ManageLayerViewHolder vh = (ManageLayerRecyclerAdapter.ManageLayerViewHolder) viewHolder;
                    // Moves the editor layer to the new index by removing it and adding it back at
                    // toPos. That index is the adapter position, so this assumes the list order
                    // matches the editor's re-orderable layer order.
                    onLayerIndexChangedInRecyclerView(vh.getLayer(), fromPos, toPos);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    log("Swiped");
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }
            });

            rvManageLayerItemTouchHelper.attachToRecyclerView(rvManageLayer);

        }
    }

    /**
     * Reports false until the popup has been initialised.
     */
    public boolean isManageLayerPopupVisible() {

        if(llManageLayerContainer == null) return false;
        return llManageLayerContainer.getVisibility() != View.GONE;

    }

    public void toggleManageLayerPopupPeekMode(boolean shouldPeek) {
        // Does nothing before the popup exists.
        if(llManageLayerContainer == null) return;
        if(shouldPeek){
            rvManageLayer.setAlpha(0);
            llManageLayerContainer.setAlpha(0.5f);
        }else{
            rvManageLayer.setAlpha(1);
            llManageLayerContainer.setAlpha(1f);
        }
    }

    /**
     * Returns true only if the popup was actually open and is now hidden. Callers can use this to
     * decide whether a back press was consumed.
     */
    public boolean hideManageLayerPopup() {
        log("hideManageLayerPopup ");
        if( llManageLayerContainer == null) return false;
        if(llManageLayerContainer.getVisibility() == View.GONE) return false;

        llManageLayerContainer.setVisibility(View.GONE);
        return true;
    }

    /**
     * The popup is built lazily on first show. After that, the list is refilled each time it
     * opens.
     */
    public void showManageLayersPopup() {
        if(llManageLayerContainer == null){
            initManageLayerPopup();
        }
        llManageLayerContainer.setVisibility(View.VISIBLE);
        reloadManageLayerRecyclerView();
    }

    public void reloadManageLayerRecyclerView(){
        // The same list instance handed to the adapter is cleared and refilled, so the adapter
        // sees the new data without being rebuilt.
        layersToShowInManageLayerRecyclerView.clear();
        layersToShowInManageLayerRecyclerView.addAll(getReOrderableLayers());
        manageLayerRecyclerAdapter.notifyDataSetChanged();
    }

    private void onLayerIndexChangedInRecyclerView(Layer layerToShift, int oldIndex, int newIndex) {
        log("onSpEditorAnimationPresetChanged : " + layerToShift.getFriendlyName() + " | " + oldIndex + " to " + newIndex);

        removeLayer(layerToShift);
        addLayer(layerToShift, newIndex);
    }



    // endregion 'Manage Layers' Button

    //region 'Export' Button
    protected void initializeButtonPanelControls_ExportButton() {
        {
            llButtonPanelExportButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_button, null);
            llButtonPanelControls.addView(llButtonPanelExportButton);

            llButtonPanelExportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmExportDialog();
                }
            });
        }
    }

    protected void showConfirmExportDialog() {
        final Dialog dialog = new Dialog(getParentActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_ll_confirm_save_editor);

        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog to full width. Its height follows its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        {
            View tvContactUsIfRequired = (View) dialog.findViewById(R.id.tvContactUsIfRequired);

            // The contact link is shown only when a primary support phone number is configured.
            // Otherwise it is hidden.
            if(!TextUtils.isEmpty(FbbUtils.getPrimarySupportPhoneNumber(parentActivity))){
                tvContactUsIfRequired.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ((EditorActivity)getParentActivity()).showContactUsToResolveIssuesDialog();
                    }
                });
            } else {
                tvContactUsIfRequired.setVisibility(View.GONE);
            }

        }

        {
            View llSaveEditor_saveAsJpgOrPngImage = (View) dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImage);

            {
                TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImage.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageRightCaption);
                // Each save option shows the pixel size it will produce, as width x height.
                Size editorImageSize = getExpectedImageSize();
                tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(editorImageSize.toWidthXHeightString());

            }

            llSaveEditor_saveAsJpgOrPngImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every option dismisses the dialog before telling the listener, so the
                    // listener can open its own UI.
                    dialog.dismiss();
                    parentListener.onExportToDiskButtonClicked();
                }
            });
        }

        {
            View llSaveEditor_saveAsJpgOrPngImageHD = (View) dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImageHD);

            {
                TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImageHD.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageHDRightCaption);
                Size editorImageSize = getExpectedHighDefinitionImageSize();
                tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(editorImageSize.toWidthXHeightString());

            }

            llSaveEditor_saveAsJpgOrPngImageHD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    parentListener.onExportToDiskHDButtonClicked();
                }
            });
        }

        {
            View llSaveEditor_saveAsGifImage = (View) dialog.findViewById(R.id.llSaveEditor_saveAsGifImage);

            // GIF and MP4 options show only when their export is enabled for this context. Their
            // clicks are wired only in that case.
            if (isExportAsGifEnabled(context)) {
                llSaveEditor_saveAsGifImage.setVisibility(View.VISIBLE);

                llSaveEditor_saveAsGifImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        parentListener.onExportAsGifImageButtonClicked();
                    }
                });

            } else {
                llSaveEditor_saveAsGifImage.setVisibility(View.GONE);
            }
        }
        {
            View llSaveEditor_saveAsMp4Video = (View) dialog.findViewById(R.id.llSaveEditor_saveAsMp4Video);

            if (isExportAsMp4Enabled(context)) {
                llSaveEditor_saveAsMp4Video.setVisibility(View.VISIBLE);

                llSaveEditor_saveAsMp4Video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        parentListener.onExportAsMp4VideoButtonClicked();
                    }
                });
            } else {
                llSaveEditor_saveAsMp4Video.setVisibility(View.GONE);
            }
        }

        dialog.findViewById(R.id.llSaveEditor_saveAsTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        dialog.findViewById(R.id.tvBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    protected void showConfirmExportAsDraftDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
        alertDialogBuilder.setTitle("Save As Draft/Template?");

        String exportMessage = "You will be able to reuse the current editor as a template from New Editor Window.";

        // The overwrite warning is added only when a draft directory already exists.
        if (getDraftDirectory().exists())
            exportMessage += "\n This will overwrite the last saved draft of the same session";


        alertDialogBuilder.setMessage(exportMessage);

        alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) {
                // NO ACTION NEEDED
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    // endregion 'Export' Button

    //region 'Export as Template' Button
    protected void initializeButtonPanelControls_ExportAsTemplateButton() {
        // The view is always inflated, but it is added and wired only for template admins. For
        // other users it stays detached.
        llButtonPanelExportAsTemplateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);
        if(!UserRegistrationManager.getInstance(parentActivity).isTemplateAdmin()){
            return;
        }

        llButtonPanelControls.addView(llButtonPanelExportAsTemplateButton);
        llButtonPanelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmExportAsTemplateDialog();
            }
        });
    }

    protected void showConfirmExportAsTemplateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
        alertDialogBuilder.setTitle("Confirm Export As Template");

        String exportMessage = "Export as Template...";

        alertDialogBuilder.setMessage(exportMessage);

        alertDialogBuilder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                parentListener.onExportAsTemplateButtonClicked();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) {
                // NO ACTION NEEDED
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    //endregion 'Export as Template' Button

}

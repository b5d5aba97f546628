/*
 * Builds an "Upload Template" dialog that previews a given bitmap and lets the user pick a
 * template category and type a display name before handing all three to the host's listener. The
 * dialog view is inflated and wired inside onCreateDialog, and the category spinner is filled
 * asynchronously once TemplatesManager returns the server categories. The spinner's adapter joins
 * those server categories with the manager's instant categories into one list. The Upload button
 * stays inert until that adapter exists, so the server response gates the export.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import java.util.ArrayList;

/**
 * Instances are meant to come from newInstance, which sets the listener and bitmap directly on
 * fields rather than through arguments.
 */
public class ExportAsTemplateFragment extends FbbDialogFragment {
    //listeners
    ExportAsTemplateFragmentListener parentListener;

    //data
    Bitmap bitmap;
    /**
     * Stays null until the server category request succeeds; the Upload handler checks it for that
     * reason.
     */
    TemplateCategoriesAdapter templateCategoriesAdapter;

    //views
    ImageView imgPreview;
    Spinner spTemplateCategory;
    EditText etTemplateDisplayName;

    /**
     * Stores the listener and bitmap as plain fields, so both must be passed here before the
     * dialog is shown.
     */
    public static ExportAsTemplateFragment newInstance(Bitmap bitmap, ExportAsTemplateFragmentListener parentListener) {
        ExportAsTemplateFragment fragment = new ExportAsTemplateFragment();
        fragment.parentListener = parentListener;
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
            .setTitle("Upload Template")
            .setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter is only set once the server call succeeds; until then
                    // templateCategoriesAdapter is null and there is no category to upload with.
                    if (templateCategoriesAdapter == null) {
                        return;
                    }
                    // The spinner position indexes the adapter's combined list, with server
                    // categories first and instant categories after them.
                    TemplateCategory selectedTemplateCategory=templateCategoriesAdapter.getItem(spTemplateCategory.getSelectedItemPosition());
                    String templateDisplayName=etTemplateDisplayName.getText().toString();
                    // AlertDialog closes itself after a button click, so the dialog is gone once
                    // the listener has the category, name and bitmap.
                    parentListener.onExportAsTemplateUploadClicked(selectedTemplateCategory,templateDisplayName,bitmap);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        // A dialog has no parent view group, so the layout is inflated with a null container; this
        // must run before setView and initialize, both of which read rootView.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);
        // Binds the views, shows the preview and starts the category request while the builder is
        // still open, before the dialog is created.
        initialize();

        return builder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_export_as_template, container,false);

        return rootView;
    }

    @Override
    protected void initialize() {
        // Must run first, since the next two steps use the views it looks up.
        initializeVariables();
        imgPreview.setImageBitmap(bitmap);
        initializeSpTemplateCategory();
    }

    @Override
    protected void initializeVariables() {
        imgPreview=(ImageView)rootView.findViewById(R.id.imgPreview);
        spTemplateCategory=(Spinner)rootView.findViewById(R.id.spTemplateCategory);
        etTemplateDisplayName=(EditText)rootView.findViewById(R.id.etTemplateDisplayName);
    }

    /**
     * Sends one server request per dialog creation; nothing retries it, and an error leaves the
     * spinner empty with the adapter still null.
     */
    private void initializeSpTemplateCategory() {
        final TemplatesManager templatesManager=TemplatesManager.getInstance(getActivity());
        templatesManager.getAllTemplatesDataFromServer(new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                // The server list and TemplatesManager's instant categories are merged inside the
                // adapter constructor.
                templateCategoriesAdapter=new TemplateCategoriesAdapter(getActivity(),templateCategories,templatesManager.getInstantTemplateCategories());
                spTemplateCategory.setAdapter(templateCategoriesAdapter);
            }

            @Override
            public void onGetAllTemplatesDataError(String message) {
            }
        });
    }

    static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {
        Context context;
        ArrayList<TemplateCategory> templateCategories;
        LayoutInflater layoutInflater;

        public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> templateCategories, ArrayList<TemplateCategory> instantTemplateCategories) {
            // Passes 0 as the resource id because both getView and getDropDownView build their own
            // rows.
            super(context, 0, templateCategories);
            this.context=context;
            this.templateCategories=templateCategories;
            // Adds the instant categories to the same list object the caller passed in, which is
            // also the list given to super, so getCount and getItem see both groups.
            this.templateCategories.addAll(instantTemplateCategories);
            this.layoutInflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return templateCategories.size();
        }

        @Override
        public TemplateCategory getItem(int position) {
            return templateCategories.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TemplateCategory templateCategory=templateCategories.get(position);
            TextView emptyLayout=new TextView(context);
            emptyLayout.setPadding(10,10,10,10);
            emptyLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            emptyLayout.setText(templateCategory.getDisplayName());
            return emptyLayout;
        }

        /**
         * Builds a new TextView on each call and ignores convertView, so the closed spinner and
         * its drop-down show the same padded 16dip label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TemplateCategory templateCategory=templateCategories.get(position);
            TextView emptyLayout=new TextView(context);
            emptyLayout.setPadding(10,10,10,10);
            emptyLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            emptyLayout.setText(templateCategory.getDisplayName());
            return emptyLayout;
        }


    }

    public interface ExportAsTemplateFragmentListener {
        public void onExportAsTemplateCancelled();
        public void onExportAsTemplateUploadClicked(TemplateCategory selectedCategory, String templateDisplayName, Bitmap bitmap);
    }
}

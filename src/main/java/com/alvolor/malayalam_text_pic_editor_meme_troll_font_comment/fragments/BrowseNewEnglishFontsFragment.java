/*
 * Shows a grid of English fonts that can be downloaded but are not yet installed, and reports a
 * tapped font to its listener. The owner passes the full font list as a JSONArray to
 * updateListView. That method keeps only entries whose "id" is unknown to the ENGLISH
 * CustomFontsManager and then refreshes the grid. The adapter holds the same ArrayList as
 * availableCustomFonts, so editing that list in place changes what the grid shows. Each row shows
 * a file size and a thumbnail fetched over the network.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNewEnglishFontsFragment extends FbbFragment {

    BrowseNewEnglishFontsListener parentListener;
    CustomFontLanguage customFontLanguage;
    CustomFontToDownloadAdapter customFontToDownloadAdapter;
    ArrayList<JSONObject> availableCustomFonts;
    JSONArray customFontsCache;
    GridView gvFonts;
    public static BrowseNewEnglishFontsFragment newInstance(CustomFontLanguage customFontLanguage, BrowseNewEnglishFontsListener parentListener){
        BrowseNewEnglishFontsFragment browseNewEnglishFontsFragment = new BrowseNewEnglishFontsFragment();
        browseNewEnglishFontsFragment.parentListener = parentListener;
        browseNewEnglishFontsFragment.customFontLanguage = customFontLanguage;
        return browseNewEnglishFontsFragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When newInstance was not used or was given a null listener, the parent fragment is used
        // if it implements BrowseNewEnglishFontsListener. Otherwise the field stays null, and the
        // item click handler calls it directly.
        if (parentListener == null) {
            if (getParentFragment() instanceof BrowseNewEnglishFontsListener) {
                parentListener = (BrowseNewEnglishFontsListener) getParentFragment();
            }
        }
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_english_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // Only the grid is set up here; it stays empty until updateListView is called.
        initializeFontsGridView();
    }

    private void initializeFontsGridView(){
        gvFonts = (GridView) rootView.findViewById(R.id.gvNewFonts);
        availableCustomFonts = new ArrayList<>();
        customFontToDownloadAdapter = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);
        gvFonts.setAdapter(customFontToDownloadAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The JSON object at the tapped position is passed on as is; since every item id
                // is 0, the position is what picks it.
                parentListener.onNewEnglishFontStartDownloadClicked((JSONObject) customFontToDownloadAdapter.getItem(position));
            }
        });
    }

    /**
     * Must be called after onCreateView, because it uses the adapter and rootView, and with a
     * non-null array. The check always uses the ENGLISH manager, whatever language was passed to
     * newInstance. Example: with three entries of which one id is already installed, two tiles
     * remain and the empty message is hidden.
     */
    public void updateListView(JSONArray customFontsCache) {
        this.customFontsCache = customFontsCache;
        availableCustomFonts.clear();
        CustomFontsManager sharedInstance = CustomFontsManager.getSharedInstance(getActivity(), CustomFontLanguage.ENGLISH);
        for (int i = 0; i < this.customFontsCache.length(); i++) {
            try {
                JSONObject customFontJsonObject = this.customFontsCache.getJSONObject(i);
                if (sharedInstance.getCustomFontFromId(customFontJsonObject.getString("id")) == null) {
                    availableCustomFonts.add(customFontJsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Because the adapter shares availableCustomFonts, this notify is all that is needed to
        // redraw.
        customFontToDownloadAdapter.notifyDataSetChanged();

        if(availableCustomFonts.size() == 0){ // All fonts already downloaded
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        }
        else{
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }

    /**
     * Rows are cached by font id and convertView is not reused, so each font's row, size text and
     * thumbnail request are built once for the adapter's lifetime.
     */
    static class CustomFontToDownloadAdapter extends BaseAdapter{

        Context context;
        ArrayList<JSONObject> availableCustomFonts;
        HashMap<String, View> viewsCache;
        LayoutInflater layoutInflater;
        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            this.availableCustomFonts = availableCustomFonts;
        }

        public int getCount() {
            return availableCustomFonts.size();
        }

        public Object getItem(int position) {
            return availableCustomFonts.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject newCustomFontJSON = (JSONObject) getItem(position);
            View thisView = null;


            try{
                final String id = newCustomFontJSON.getString("id");
                if(viewsCache.containsKey(id)){
                    thisView = viewsCache.get(id);
                }
                else{
                    thisView = layoutInflater.inflate(R.layout.item_custom_font_to_download, parent, false);
                    final ImageView imageView = (ImageView) thisView.findViewById(R.id.imageView);
                    final TextView tvFileSize = (TextView) thisView.findViewById(R.id.tvFontFileSize);


                    // The thumbnail path in the JSON is appended to FbbApi.ERP_TRIMMED_ROOT, and
                    // sizeInBytes is turned into readable text by FbbUtils.
                    String thumbnailUrl = FbbApi.ERP_TRIMMED_ROOT + newCustomFontJSON.getString("thumbnailImageUrl");
                    tvFileSize.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(newCustomFontJSON.getLong("sizeInBytes")));

                    NetworkImageLoader.getBitmapAsync(thumbnailUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                        @Override
                        public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                            // The bitmap is applied only if the row's id is in viewsCache by then.
                            // Errors while setting it are printed and ignored, and a failed load
                            // leaves the image empty.
                            if(viewsCache.containsKey(id)){
                                try{
                                    imageView.setImageBitmap(bitmap);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNetworkImageLoadingFailed() {

                        }
                    });


                    // Reached only when id, thumbnailImageUrl and sizeInBytes were all read;
                    // otherwise the row inflated above is returned uncached.
                    viewsCache.put(id, thisView);
                }

            }
            catch(JSONException e){
                e.printStackTrace();
            }

            return thisView;
        }
    }



    /**
     * Single callback, raised when a font tile is tapped, carrying that font's JSON entry.
     */
    public interface BrowseNewEnglishFontsListener{
        void onNewEnglishFontStartDownloadClicked(JSONObject newEnglishFontJsonObject);
    }

}

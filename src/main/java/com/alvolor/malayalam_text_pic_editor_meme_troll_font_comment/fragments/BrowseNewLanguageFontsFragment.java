/*
 * Shows the locale-language fonts that are not yet installed, as a grid whose cells pass the
 * tapped font's JSON up to the parent, which does the download. The parent calls updateListView
 * with the server array. That method keeps the array as customFontsCache and refills
 * availableCustomFonts with the entries whose "id" CustomFontsManager does not know. The adapter
 * holds that same list object, so notifyDataSetChanged shows the new contents. The adapter builds
 * one cell view per font id, keeps it in a map, and fills its thumbnail from a network load.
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

public class BrowseNewLanguageFontsFragment extends FbbFragment {

    /**
     * Set by newInstance; the filtering in updateListView uses MALAYALAM whatever this holds.
     */
    CustomFontLanguage customFontLanguage;
    GridView gvFonts;

    CustomFontToDownloadAdapter customFontToDownloadAdapter;
    ArrayList<JSONObject> availableCustomFonts;

    BrowseNewLocaleLanguageFontsListener parentListener;

    public static BrowseNewLanguageFontsFragment newInstance(CustomFontLanguage customFontLanguage, BrowseNewLocaleLanguageFontsListener parentListener) {
        BrowseNewLanguageFontsFragment browseNewLocaleLanguageFontsFragment = new BrowseNewLanguageFontsFragment();
        browseNewLocaleLanguageFontsFragment.parentListener = parentListener;
        browseNewLocaleLanguageFontsFragment.customFontLanguage = customFontLanguage;
        return browseNewLocaleLanguageFontsFragment;
    }

    public interface BrowseNewLocaleLanguageFontsListener {
        public void onNewLocaleLanguageFontStartDownloadClicked(JSONObject customFontDownloadInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fragment rebuilt by the system has no listener from newInstance, so the parent
        // fragment is used when it implements the interface, as BrowseNewFontsFragment does.
        if (parentListener == null) {
            if (getParentFragment() instanceof BrowseNewLocaleLanguageFontsListener) {
                parentListener = (BrowseNewLocaleLanguageFontsListener) getParentFragment();
            }
        }

        inflateRootView(inflater, container);

        initialize();


        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_language_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {

        initializeVariables();
    }

    @Override
    protected void initializeVariables() {

        initializeFontsGridView();
    }

    private void initializeFontsGridView() {

        gvFonts = (GridView) rootView.findViewById(R.id.gvNewFonts);

        // The adapter is given this same list, and updateListView clears and refills it rather
        // than replacing it, so the adapter keeps seeing the current entries.
        availableCustomFonts = new ArrayList<>();

        customFontToDownloadAdapter
                = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);

        gvFonts.setAdapter(customFontToDownloadAdapter);

        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's items are the server's JSON entries, passed up unchanged.
                parentListener.onNewLocaleLanguageFontStartDownloadClicked((JSONObject) customFontToDownloadAdapter.getItem(position));

            }
        });
    }

    /**
     * Kept so the parent can run the filtering again after a download, without fetching from the
     * server.
     */
    JSONArray customFontsCache;

    /**
     * Needs onCreateView to have run first, because it uses availableCustomFonts and rootView. An
     * entry without "id" throws inside the loop and is skipped. For example, four entries with one
     * installed and one lacking an id leave two cells.
     */
    public void updateListView(JSONArray customFontsCache) {
        this.customFontsCache = customFontsCache;
        availableCustomFonts.clear();

        CustomFontsManager customFontsManager = CustomFontsManager
                .getSharedInstance(getActivity(), CustomFontLanguage.MALAYALAM);

        for (int i = 0; i < this.customFontsCache.length(); i++) {
            try {
                JSONObject jsonObject = this.customFontsCache.getJSONObject(i);

                // check if font already exists or not
                if (customFontsManager.getCustomFontFromId(jsonObject.getString("id")) == null) { // font not installed, so show for downloading
                    availableCustomFonts.add(jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        customFontToDownloadAdapter.notifyDataSetChanged();

        // The "no extra fonts" message shows when nothing remains, including when the array is
        // empty.
        if (availableCustomFonts.size() == 0) {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }


    static class CustomFontToDownloadAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;

        /**
         * Maps a font id to its inflated cell for the adapter's whole life; convertView is
         * ignored, so each font's cell is inflated once and then handed back from here.
         */
        HashMap<String, View> viewsCache;

        ArrayList<JSONObject> availableCustomFonts;

        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            super();
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();

            this.availableCustomFonts = availableCustomFonts;

        }

        @Override
        public int getCount() {
            return availableCustomFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return availableCustomFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final JSONObject customFontObject = (JSONObject) getItem(position);

            View v = null;

            try {

                final String id = customFontObject.getString("id");

                if (!viewsCache.containsKey(id)) {

                    v = layoutInflater.inflate(R.layout.item_custom_font_to_download, parent, false);

                    final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);

                    String url = FbbApi.ERP_TRIMMED_ROOT + customFontObject.getString("thumbnailImageUrl");

                    TextView tvFileSize = (TextView) v.findViewById(R.id.tvFontFileSize);
                    // If "sizeInBytes" is missing, this throws and the row is returned uncached,
                    // without its size or thumbnail.
                    tvFileSize.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(customFontObject.getLong("sizeInBytes")));

                    viewsCache.put(id, v);

                    NetworkImageLoader.getBitmapAsync(url, new NetworkImageLoader.NetworkImageLoaderListener() {
                        @Override
                        public void onNetworkImageLoadingCompleted(Bitmap bitmap) {

                            FbbUtils.log("onNetworkImageLoadingCompleted  for " + id + " , " + viewsCache.containsKey(id));

                            if (viewsCache.containsKey(id)) {
                                try {
                                    imageView.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNetworkImageLoadingFailed() {
                            FbbUtils.log("onNetworkImageLoadingFailed  for " + id);
                        }
                    });


                    // unicode logo
                    boolean isUnicodeSupported = false;
                    // A missing flag counts as false and hides the Unicode logo.
                    if (customFontObject.has("isUnicodeSupported")) {
                        isUnicodeSupported = customFontObject.getBoolean("isUnicodeSupported");
                    }

                    if (isUnicodeSupported) {
                        v.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }

                } else {
                    v = viewsCache.get(id);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Null when the entry has no "id".
            return v;
        }
    }


}

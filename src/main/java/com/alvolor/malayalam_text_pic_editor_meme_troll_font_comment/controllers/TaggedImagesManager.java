/*
 * Keeps three tag lists (categories, persons and keywords) in memory, loaded from shared
 * preferences, and talks to a server API to refresh those lists and to fetch pages of tagged
 * images. One instance, made by getInstance, loads the lists in its constructor.
 * getAllTaggedImageTagsFromServer writes each non-empty server list back to preferences and
 * reloads it, so lookups such as getTaggedImageCategoryFromId see the latest sync.
 * getTaggedImagesFromServer sends filters as comma-joined values and refills an in-memory cache of
 * the last fetched page. Timestamps in preferences limit the tag sync and the trimming of old
 * files in the tagged-images directory to one run per 12-hour window.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImagePerson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImagesManager implements FbbLogger {
	public static final String TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT = "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT";
	/**
	 * Set by the first getInstance call and returned from then on.
	 */
	public static TaggedImagesManager sharedInstance;
	public Context applicationContext;

	ArrayList<TaggedImageCategory> taggedImageCategories;
	ArrayList<TaggedImagePerson> taggedImagePersons;
	ArrayList<String> taggedImageKeywords;
	ArrayList<TaggedImage> taggedImagesCache = new ArrayList<TaggedImage>();

	private TaggedImagesManager(Context context) {
		// An Activity is swapped for its application context so the instance, which lives as long
		// as the static field, holds no Activity reference.
		applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
		// All three lists are created here, so their getters return a list, possibly empty, rather
		// than null after construction.
		initTaggedImageCategoriesFromSharedPrefs();
		initTaggedImagePersonsFromSharedPrefs();
		initTaggedImageKeywordsFromSharedPrefs();
	}

	/**
	 * Only the context given on the first call is used; later calls ignore their argument.
	 */
	public static TaggedImagesManager getInstance(Context context) {
		if (sharedInstance != null) return sharedInstance;
		return sharedInstance = new TaggedImagesManager(context);
	}

	/**
	 * Linear scan returning the first category with a matching id, or null when none matches, for
	 * example before any categories were saved.
	 */
	public TaggedImageCategory getTaggedImageCategoryFromId(long id) {
		TaggedImageCategory result = null;
		for(TaggedImageCategory category : taggedImageCategories) {
			if(category.getId() == id) {
				result = category;
				break;
			}
		}
		return result;
	}

	public ArrayList<TaggedImageCategory> getTaggedImageCategories() {
		return taggedImageCategories;
	}

	/**
	 * The existing list is cleared and refilled rather than replaced, so a list already handed out
	 * by getTaggedImageCategories shows the reload. A missing or empty preference leaves it empty,
	 * and so does malformed JSON, since the exception is caught.
	 */
	public void initTaggedImageCategoriesFromSharedPrefs() {
		if (taggedImageCategories == null) taggedImageCategories = new ArrayList<TaggedImageCategory>();
		taggedImageCategories.clear();

		String jsonArrayString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS, null);
		if (TextUtils.isEmpty(jsonArrayString)) return;

		try {
			taggedImageCategories.addAll(convertJsonArrayOfTaggedImageCategoriesToArrayList(new JSONArray(jsonArrayString)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An element that fails to parse is skipped rather than ending the loop, and a later element
	 * equal to one already added is dropped.
	 */
	private ArrayList<TaggedImageCategory> convertJsonArrayOfTaggedImageCategoriesToArrayList(JSONArray jsonArray) {
		ArrayList<TaggedImageCategory> result = new ArrayList<TaggedImageCategory>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				TaggedImageCategory object = TaggedImageCategory.from(jsonArray.getJSONObject(i));
				if (!result.contains(object)) result.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public ArrayList<TaggedImagePerson> getTaggedImagePersons() {
		return taggedImagePersons;
	}

	/**
	 * Follows the same rules as the category loader: in-place refill, and empty on a missing or
	 * malformed preference.
	 */
	public void initTaggedImagePersonsFromSharedPrefs() {
		if (taggedImagePersons == null) taggedImagePersons = new ArrayList<TaggedImagePerson>();
		taggedImagePersons.clear();

		String jsonArrayString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS, null);
		if (TextUtils.isEmpty(jsonArrayString)) return;

		try {
			taggedImagePersons.addAll(convertJsonArrayOfTaggedImagePersonsToArrayList(new JSONArray(jsonArrayString)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<TaggedImagePerson> convertJsonArrayOfTaggedImagePersonsToArrayList(JSONArray jsonArray) {
		ArrayList<TaggedImagePerson> result = new ArrayList<TaggedImagePerson>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				TaggedImagePerson object = TaggedImagePerson.from(jsonArray.getJSONObject(i));
				if (!result.contains(object)) result.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public ArrayList<String> getTaggedImageKeywords() {
		return taggedImageKeywords;
	}

	/**
	 * Keywords are stored as one comma-separated string instead of JSON.
	 */
	public void initTaggedImageKeywordsFromSharedPrefs() {
		if (taggedImageKeywords == null) taggedImageKeywords = new ArrayList<String>();
		taggedImageKeywords.clear();

		String commaSeparatedKeywordsString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS, null);
		if (TextUtils.isEmpty(commaSeparatedKeywordsString)) return;

		// Segments are not trimmed and duplicates are dropped. "cat,dog,cat" gives [cat, dog], and
		// "cat, dog" gives "cat" and " dog". "a,,b" keeps an empty segment, because split drops
		// only trailing empties.
		for (String string : commaSeparatedKeywordsString.split(",")) {
			if (!taggedImageKeywords.contains(string)) taggedImageKeywords.add(string);
		}
	}

	/**
	 * Searches only the images from the latest successful getTaggedImagesFromServer call, and
	 * returns null for any other id.
	 */
	public TaggedImage getTaggedImageFromCache(long id) {
		TaggedImage taggedImage = null;

		for(TaggedImage image: taggedImagesCache) {
			if(image.getId() == id) {
				taggedImage = image;
				break;
			}
		}

		return taggedImage;
	}

	/**
	 * Reads a separate per-file entry from preferences under "TI_" plus the file name, for example
	 * "TI_photo.jpg", and does not consult taggedImagesCache. It returns null when the entry is
	 * absent or is not valid JSON.
	 */
	public TaggedImage getTaggedImageFromCache(File imageFile) {
		String jsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, "TI_"+imageFile.getName(), null);
		if(TextUtils.isEmpty(jsonString)) return null;

		try {
			return TaggedImage.from(new JSONObject(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Results arrive only through the listener, on success or error. An empty filter list leaves
	 * its key out of the payload, so an empty persons list applies no person filter.
	 */
	public FbbApi.ExecuteApiRequestAsyncTask getTaggedImagesFromServer(final ArrayList<TaggedImagePerson> persons, final ArrayList<TaggedImageCategory> categories, final ArrayList<String> keywords, final int pageSize, final int pageNumber, final GetTaggedImagesListener listener) {
		return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
			@Override
			public void onApiRequestDone(JSONObject responseData) {
				// The cache is cleared before parsing. On a JSON error it stays empty and
				// onGetTaggedImagesError is called.
				taggedImagesCache.clear();

				try {
					// "pager" and "taggedImages" are required, and a missing one throws into the
					// error path. "relatedCategories" is optional.
					JSONObject pagerJson = responseData.getJSONObject("pager");
					ArrayList<TaggedImage> taggedImages = convertJsonArrayOfTaggedImagesToArrayList(responseData.getJSONArray("taggedImages"));
					ArrayList<TaggedImageCategory> relatedCategories = new ArrayList<TaggedImageCategory>();

					if(responseData.has("relatedCategories")) {
						JSONArray relatedCategoriesArray = responseData.getJSONArray("relatedCategories");
						for(int i = 0; i < relatedCategoriesArray.length(); i++) {
							// The server sends category ids only. Ids not found in the locally
							// loaded categories are silently dropped, so related categories depend
							// on a prior tag sync.
							long categoryId = relatedCategoriesArray.getLong(i);
							TaggedImageCategory category = getTaggedImageCategoryFromId(categoryId);
							if(category != null) relatedCategories.add(category);
						}
					}

					// The cache is filled only after every field parsed, and before the listener
					// runs, so the listener can already look images up by id.
					taggedImagesCache.addAll(taggedImages);
					listener.onGetTaggedImagesSuccessful(taggedImages,relatedCategories,pagerJson);
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onGetTaggedImagesError(e.getMessage());
				}
			}
			@Override
			public void onApiRequestError(String result) {
				listener.onGetTaggedImagesError(result);
			}
			@Override
			public void onApiRequestAlways(String result) {}
			@Override
			public JSONObject getApiRequestPayloadConfig() throws JSONException {

				JSONObject payload = new JSONObject();
				payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
				payload.put("pageSize", pageSize);
				payload.put("pageNumber", pageNumber);
				// Related categories are always requested.
				payload.put("getRelatedCategories", "1");

				if(persons.size() > 0) {
					List<String> personIds = new ArrayList<String>();
					// Ids are sent as strings, so persons 3 and 7 become "3,7".
					for(TaggedImagePerson person: persons) personIds.add(""+person.getId());
					payload.put("persons", TextUtils.join(",",personIds));
				}

				if(categories.size() > 0) {
					List<String> categoryIds = new ArrayList<String>();
					for(TaggedImageCategory category: categories) categoryIds.add(""+category.getId());
					payload.put("categories", TextUtils.join(",",categoryIds));
				}

				if(keywords.size() > 0) {
					payload.put("keywords", TextUtils.join(",",keywords));
				}

				return payload;
			}
			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint() {
				return FbbApi.ApiEndpoints.GET_TAGGED_IMAGES;
			}
		});
	}

	/**
	 * Unlike the category and person converters, this keeps duplicates. Elements that fail to
	 * parse are still skipped.
	 */
	private ArrayList<TaggedImage> convertJsonArrayOfTaggedImagesToArrayList(JSONArray jsonArray) {
		ArrayList<TaggedImage> result = new ArrayList<TaggedImage>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				result.add(TaggedImage.from(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * The preference key is public so other code can set it. When it is empty, the bundled string
	 * resource is parsed instead. If the chosen JSON is malformed, an empty list is returned.
	 */
	public ArrayList<TaggedImage> getTaggedImagesToShowInStartNewEditorFragment() {
		String jsonArrayString = FbbUtils.getStringFromSharedPreferences(applicationContext, TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT, null);
		if(TextUtils.isEmpty(jsonArrayString)) jsonArrayString = applicationContext.getString(R.string.taggedImagesToShowInStartNewEditorFragment);

		try {
			return convertJsonArrayOfTaggedImagesToArrayList(new JSONArray(jsonArrayString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new ArrayList<TaggedImage>();
	}

	/**
	 * Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready return false, so the
	 * next getAllTaggedImageTagsFromServerIfRequired call fetches.
	 */
	public void resetSyncDataTimeout() {
		FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT);
	}

	public boolean isLatestAppVersionDetailsCheckedAlready() {
		long lastCheckedAt = 0;

		lastCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT, lastCheckedAt);
		if(lastCheckedAt == 0) return false; //not checked at all
		// With the 43,200,000 ms window, a check 11 hours ago returns true and one 13 hours ago
		// returns false. A clock set back before the saved time gives a negative difference, which
		// also returns true.
		return new Date().getTime() - lastCheckedAt <= Constants.VERSION_CHECK_DURATION;
	}

	public FbbApi.ExecuteApiRequestAsyncTask getAllTaggedImageTagsFromServer(final GetAllTaggedImageTagsListener listener) {
		return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
			@Override
			public void onApiRequestDone(JSONObject responseData) {
				try {
					JSONArray taggedImageCategoriesArray = responseData.getJSONArray("categories");
					// An empty array leaves both the stored and the loaded list as they were
					// instead of wiping them.
					if(taggedImageCategoriesArray.length() > 0) {
						FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS, taggedImageCategoriesArray.toString());
						initTaggedImageCategoriesFromSharedPrefs();
					}

					JSONArray taggedImagePersonsArray = responseData.getJSONArray("persons");
					if(taggedImagePersonsArray.length() > 0) {
						FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS, taggedImagePersonsArray.toString());
						initTaggedImagePersonsFromSharedPrefs();
					}

					String keywords = responseData.getString("keywords");
					if(keywords.length() > 0) {
						FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS, keywords);
						initTaggedImageKeywordsFromSharedPrefs();
					}

					// Reached only when "categories", "persons" and "keywords" are all present.
					// Otherwise getJSONArray/getString throws, no timestamp or version is saved,
					// and onGetAllTaggedImageTagsError is called, although lists saved earlier in
					// this method remain stored.
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT, new Date().getTime());

					// Defaults to 1 when absent, matching the default sent as currentVersion in
					// the next request.
					long version = responseData.optLong("version",1);
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, version);

					listener.onGetAllTaggedImageTagsSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onGetAllTaggedImageTagsError(e.getMessage());
				}
			}
			@Override
			public void onApiRequestError(String result) {
				listener.onGetAllTaggedImageTagsError(result);
			}
			@Override
			public void onApiRequestAlways(String result) {
				// Only logs; success and error handling live in the other callbacks.
				log("onApiRequestAlways :"+result);
			}
			@Override
			public JSONObject getApiRequestPayloadConfig() throws JSONException {
				JSONObject payload = new JSONObject();
				payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
				// Sends the version saved by the last complete sync, or 1 if none was saved.
				payload.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext,Constants.CURRENT_VERSION_CODE_SHARED_PREFS,1));
				return payload;
			}
			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint() {
				return FbbApi.ApiEndpoints.GET_ALL_TAGGED_IMAGE_TAGS;
			}
		});
	}

	public void getAllTaggedImageTagsFromServerIfRequired(boolean isUserInitiated, final GetAllTaggedImageTagsListener listener) {
		// A user-initiated call always fetches. Otherwise a fetch happens only when no check falls
		// inside the window.
		if(isUserInitiated || !isLatestAppVersionDetailsCheckedAlready()) {
			getAllTaggedImageTagsFromServer(listener);
		} else {
			log("getAllTaggedImageTagsFromServer: Checked already true");
			// When the fetch is skipped, success is reported at once on the calling thread with no
			// request made, and this method returns no task.
			listener.onGetAllTaggedImageTagsSuccessful();
		}
	}

	/**
	 * Same window logic as isLatestAppVersionDetailsCheckedAlready, but keyed on the disk-trim
	 * timestamp.
	 */
	public boolean isDiskCacheTrimmingCheckedAlready() {
		long lastCheckedAt = 0;

		lastCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, lastCheckedAt);
		if(lastCheckedAt == 0)return false; //not checked at all

		return new Date().getTime() - lastCheckedAt <= Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
	}

	public void removePreviousDaysImagesFromDiskCacheIfRequired() {
		try {
			if(isDiskCacheTrimmingCheckedAlready()) {
				log("isDiskCacheTrimmingCheckedAlready: Checked already true");
				return;
			}

			// The cutoff is now minus the 12-hour duration. Files last modified before it are
			// deleted.
			long taggedImagesTime24HoursAgo = new Date().getTime() - Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
			// listFiles returns null if the path is not a directory or cannot be read, and the
			// null check below then skips deletion.
			File[] files = FbbFileSystem.getTaggedImagesDirectory().listFiles();

			// Nothing is deleted while the directory holds 10 or fewer entries, yet the timestamp
			// below is still saved, so the next trim waits for another window.
			if(files != null && files.length > 10) {
				for(File file: files) {
					if(file.lastModified() < taggedImagesTime24HoursAgo) {
						log("This file should be deleted : " + file.getName()+" : " + file.lastModified());
						file.delete();
					}
				}
			}

			// Saved only if nothing above threw. Any exception is swallowed with no timestamp
			// written, so the next call tries again.
			FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
		}catch(Exception e) {
		}
	}

	@Override
	public void log(String string) {
		FbbUtils.log(getClass().getSimpleName(), string);
	}

	@Override
	public void logError(String string) {
		FbbUtils.logError(getClass().getSimpleName(), string);
	}

	@Override
	public void logWarning(String string) {
		FbbUtils.logWarning(getClass().getSimpleName(), string);
	}

	public interface GetTaggedImagesListener {
		/**
		 * The pager object is passed on exactly as the server sent it.
		 */
		void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pager);
		void onGetTaggedImagesError(String reason);
	}

	public interface GetAllTaggedImageTagsListener {
		void onGetAllTaggedImageTagsSuccessful();
		void onGetAllTaggedImageTagsError(String reason);
	}

	private static class Constants {
		/**
		 * 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in int arithmetic before widening to
		 * long.
		 */
		public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 12;/* 12 Hours */
		public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TAGGED_IMAGE_TAGS_CURRENT_VERSION_CODE_SHARED_PREFS";
		public static final String LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT = "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT";
		public static final String TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS = "TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS";
		public static final String TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS = "TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS";
		public static final String TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS = "TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS";
		public static final String TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
		/**
		 * Equal to VERSION_CHECK_DURATION, so disk trimming and tag syncing share the same 12-hour
		 * window.
		 */
		public static final long TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 1000 * 60 * 60 * 12;/* 12 Hours */
	}
}

/*
 * Represents one community template built from a server JSON object and links it to files under
 * the draft-works directory. Instances come from from or loadFromConfigFile; the latter decodes
 * the Base64 config that importFromZipFile writes. downloadZipFileAndImport takes one of three
 * paths. If the template is already imported it returns at once. Otherwise it reuses a cached zip
 * or downloads one, checks that every entry stays inside the draft-works directory, extracts it
 * and saves the config and category files. The image loaders try the local editor image first and
 * fall back to network URLs. The author calls post to server endpoints and report back through
 * listener interfaces.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.AESHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityTemplate
{
    /**
     * Server row id. It names the per-template folder used by getTemplateFolder and the category
     * file read in the constructor.
     */
    protected long rowId;
    /**
     * Not taken from JSON. It is read from the category file when the object is built, and
     * updateCategoryIdToFile changes it.
     */
    protected int categoryId;
    protected long createdAtTimestampInUtc;
    private Orientation imageOrientation;
    /**
     * Names the folder that import writes the config and category files into, and the folder in
     * which downloadZipFileAndImport looks for editor.mtmi.
     */
    protected long draftTemplateId;
    private String draftTemplateUniqueId;
    /**
     * The authorInfo object from the template JSON, held as is and shown by toString.
     */
    private JSONObject authorInfo;
    /**
     * Holds only the non-empty hashtag strings from the JSON array. If parsing fails partway, the
     * tags read before the failure are kept.
     */
    private ArrayList<Hashtag> hashtags;
    protected String profilePictureUrl;
    /**
     * The whole JSON this object was built from. importFromZipFile removes zipKey from this same
     * object, so getBaseJsonObject no longer shows that key afterwards.
     */
    private JSONObject baseJsonObject;
    protected String downloadUrl;
    protected String thumbnailImageUrl;
    /**
     * Stays null, along with imageOrientation, when Size.from throws JSONException in the
     * constructor.
     */
    private Size originalImageSize;
    /**
     * Starts from the JSON value, with 0 when absent, and the setter can change it later.
     */
    private int numberOfDownloads;
    /**
     * Password applied to the downloaded zip before extraction. from sets it to empty when the
     * JSON has no zipKey.
     */
    protected String zipKey;

    public long getRowId()
    {
        return rowId;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public long getCreatedAtTimestampInUtc()
    {
        return createdAtTimestampInUtc;
    }

    /**
     * The stored timestamp goes into java.util.Date, which treats it as milliseconds since the
     * epoch, and is then formatted with the day-month-year pattern from FbbUtils.
     */
    public String getCreatedAtFormattedString()
    {
        return FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM_YYYY, new Date(createdAtTimestampInUtc));
    }

    public long getDraftTemplateId()
    {
        return draftTemplateId;
    }

    public String getDraftTemplateUniqueId()
    {
        return draftTemplateUniqueId;
    }

    public JSONObject getAuthorInfo()
    {
        return authorInfo;
    }

    public JSONObject getBaseJsonObject()
    {
        return baseJsonObject;
    }

    public Size getOriginalImageSize()
    {
        return originalImageSize;
    }

    public Orientation getImageOrientation()
    {
        return imageOrientation;
    }

    public int getNumberOfDownloads()
    {
        return numberOfDownloads;
    }

    public void setNumberOfDownloads(int numberOfDownloads)
    {
        this.numberOfDownloads = numberOfDownloads;
    }

    /**
     * Creates an empty list on demand so callers never get null. Callers receive the live list,
     * not a copy, so changes they make show up here.
     */
    public ArrayList<Hashtag> getHashtags()
    {
        if (hashtags == null)
        {
            hashtags = new ArrayList<>();
        }
        return hashtags;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public String getProfilePictureUrl()
    {
        return profilePictureUrl;
    }

    public String getThumbnailImageUrl()
    {
        return thumbnailImageUrl;
    }

    public String getZipKey()
    {
        return zipKey;
    }

    /**
     * Copies the plain values first, then derives hashtags, image size, orientation and category
     * id. Failures in the two parsing steps are printed and leave those fields partial or null
     * instead of stopping construction. A null hashtagsArray throws inside the first try and is
     * caught there, leaving an empty list.
     */
    public CommunityTemplate(long rowId, long draftTemplateId, long createdAtTimestampInUtc, String draftTemplateUniqueId, JSONObject authorInfo, JSONObject originalImageInfo, int numberOfDownloads, JSONArray hashtagsArray, String downloadUrl, String profilePictureUrl, String thumbnailImageUrl, String zipKey, JSONObject baseJsonObject)
    {
        this.rowId = rowId;
        this.draftTemplateId = draftTemplateId;
        this.draftTemplateUniqueId = draftTemplateUniqueId;
        this.authorInfo = authorInfo;
        this.profilePictureUrl = profilePictureUrl;
        this.thumbnailImageUrl = thumbnailImageUrl;
        this.downloadUrl = downloadUrl;
        this.zipKey = zipKey;
        this.baseJsonObject = baseJsonObject;
        this.numberOfDownloads = numberOfDownloads;
        this.createdAtTimestampInUtc = createdAtTimestampInUtc;
        hashtags = new ArrayList<>();
        try
        {
            for (int hTagIndex = 0; hTagIndex < hashtagsArray.length(); hTagIndex++)
            {
                String hTag = hashtagsArray.getString(hTagIndex);
                // Empty entries are skipped, so no blank Hashtag is created.
                if (!TextUtils.isEmpty(hTag))
                {
                    hashtags.add(Hashtag.from(hTag));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            originalImageSize = Size.from(originalImageInfo);
            // Only width strictly greater than height counts as landscape. A square image such as
            // 800 by 800 becomes portrait.
            if(originalImageSize.width > originalImageSize.height)
            {
                imageOrientation = Orientation.LANDSCAPE;
            }
            else
            {
                imageOrientation = Orientation.PORTRAIT;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The value read from the category file is kept in the categoryId field.
        categoryId = initCategoryId();
    }

    //File Utilities
    public File getTemplateFolder()
    {
        // The folder is a child of the draft-works directory named by the row id; for example, row
        // 42 gives a folder named 42.
        File templateFolder = new File(FbbFileSystem.getDraftWorksDirectory(), rowId + "");
        return templateFolder;
    }

    public File getCategoryIdFile()
    {
        // The category file lives inside the rowId folder, the same place readCategoryIdFromFile
        // looks.
        File categoryIdFile = new File(getTemplateFolder(), "categoryId.dat");
        return categoryIdFile;
    }

    private int initCategoryId()
    {
        return readCategoryIdFromFile(rowId);
    }

    /**
     * Reads the integer stored in categoryId.dat in the rowId folder. It returns 5000 when the
     * file does not exist. It returns 1000 when reading or Integer.parseInt fails, for example
     * when the file holds text that is not a plain integer.
     */
    public static int readCategoryIdFromFile(long rowId)
    {
        try
        {
            File templateFolder = new File(FbbFileSystem.getDraftWorksDirectory(), rowId + "");
            File categoryIdFile = new File(templateFolder, "categoryId.dat");
            if (categoryIdFile.exists())
            {
                return Integer.parseInt(FbbUtils.getTextFromFile(categoryIdFile));
            }
            return 5000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 1000;
    }

    /**
     * Writes the value to the file in the draftTemplateId folder first, then updates the in-memory
     * field.
     */
    public void updateCategoryIdToFile(int categoryId)
    {
        updateCategoryIdToFile(draftTemplateId, categoryId);
        this.categoryId = categoryId;
    }

    /**
     * The folder is named by the id passed in. The value is saved as decimal text, so 5000 is
     * written as "5000".
     */
    public static void updateCategoryIdToFile(long draftWorkImage, int categoryId)
    {
        log("updateCategoryIdToFile draftWorkImage : "+draftWorkImage+" : "+categoryId);
        File templateFolder = new File(FbbFileSystem.getDraftWorksDirectory(), draftWorkImage + "");
        File categoryIdFile = new File(templateFolder, "categoryId.dat");
        FbbUtils.createAndSaveFile(categoryIdFile.getAbsolutePath(), categoryId + "");
    }

    /**
     * Required keys are read with get methods and throw JSONException when missing.
     * numberOfDownloads falls back to 0 and zipKey to empty. The picture URL comes from the key
     * authorProfilePictureUrl, and the whole object is kept as baseJsonObject.
     */
    public static CommunityTemplate from(JSONObject templateJsonObject) throws JSONException
    {
        return new CommunityTemplate(templateJsonObject.getLong("rowId"),
                                     templateJsonObject.getLong("draftTemplateId"),
                                     templateJsonObject.getLong("createdAtTimestampInUtc"),
                                     templateJsonObject.getString("draftTemplateUniqueId"),
                                     templateJsonObject.getJSONObject("authorInfo"),
                                     templateJsonObject.getJSONObject("originalImageInfo"),
                                     templateJsonObject.optInt("numberOfDownloads", 0),
                                     templateJsonObject.getJSONArray("hashtags"),
                                     templateJsonObject.getString("downloadUrl"),
                                     templateJsonObject.getString("authorProfilePictureUrl"),
                                     templateJsonObject.getString("thumbnailImageUrl"),
                                     templateJsonObject.optString("zipKey", ""),
                                     templateJsonObject);
    }

    /**
     * Two templates are equal when their row ids match. A String argument is compared with
     * draftTemplateUniqueId. Any other argument, including null, throws RuntimeException.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof CommunityTemplate)
        {
            CommunityTemplate temp = (CommunityTemplate) o;
            return temp.getRowId() == getRowId();
        }
        else if (o instanceof String)
        {
            log("DraftWorkImage equals, String must be unique Id");
            return draftTemplateUniqueId.equals("" + o);
        }
        else
        {
            log("DraftWorkImage equals, this should not happen");
            throw new RuntimeException("DraftWorkImage equals, this should not happen : " + this + ",, " + o);
        }
    }

    @Override
    public String toString()
    {
        return rowId + " --- " + draftTemplateUniqueId + " -- " + authorInfo;
    }

    public File getOriginalImageFile()
    {
        // Built only from the draft-works directory and the fixed preview file name, so the path
        // does not depend on any field of this object.
        File originalImageFile = new File(FbbFileSystem.getDraftWorksDirectory().getAbsolutePath(), getPreviewImageFileName());
        return originalImageFile;
    }

    public String getPreviewImageFileName()
    {
        return "editor.png";
    }

    /**
     * The download is cached at <cache dir>/<draftTemplateUniqueId>.memtem.
     * downloadZipFileAndImport extracts an existing file there instead of downloading it again.
     */
    public File getFilePathOfTemporaryZipFile(Context context)
    {
        File zipFile = new File(FbbFileSystem.getCacheDirectoryForFiles(context), "" + draftTemplateUniqueId + ".memtem");
        return zipFile;
    }

    /**
     * The caller's listener gets onDownloaded before extraction, then either onImported or
     * onFailed. When editor.mtmi already exists, only onImported is called.
     */
    public void downloadZipFileAndImport(final Context context, final DownloadZipFileAndImportListener listener)
    {
        // Handed to FbbApi for the download. It is also called directly when the cached zip
        // already exists, which is why onDownloadSuccessful gets the zip path from
        // getFilePathToSave itself.
        FbbApi.DownloadFileListener downloadFileListener = new FbbApi.DownloadFileListener()
        {
            @Override
            public void onBeforeStart()
            {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl()
            {
                return CommunityTemplate.this.getDownloadUrl();
            }

            @Override
            public int getFileLengthInBytes()
            {
                return 0;
            }

            @Override
            public String getFilePathToSave()
            {
                log("onBeforeStart");
                File zipFile = getFilePathOfTemporaryZipFile(context);
                return zipFile.getAbsolutePath();
            }

            // Opens the zip at the save path and sets zipKey as its password. A ZipException here
            // or in importFromZipFile, including one raised for an entry outside the draft-works
            // directory, is reported through onFailed, and onImported is then skipped.
            @Override
            public void onDownloadSuccessful()
            {
                listener.onDownloaded();
                ZipFile zipFile = null;
                try
                {
                    zipFile = new ZipFile(getFilePathToSave());
                    zipFile.setPassword(zipKey);
                }
                catch (ZipException e)
                {
                    e.printStackTrace();
                    listener.onFailed("Failed to extract template : " + e);
                    return;
                }
                try
                {
                    importFromZipFile(CommunityTemplate.this, zipFile);
                    listener.onImported();
                }
                catch (ZipException e)
                {
                    e.printStackTrace();
                    listener.onFailed("Failed to import template : " + e);
                }
            }

            @Override
            public void onDownloadAlways(String errorMessage)
            {

            }

            @Override
            public void onDownloadFailed(String errorMessage)
            {
                // The library's error text is prefixed before it reaches the caller's listener.
                listener.onFailed("Failed to download : " + errorMessage);
            }

            @Override
            public void onDownloadProgress(int progress)
            {

            }
        };

        // Set before any early return, so the own-templates screen reloads on all three paths.
        SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
        File templateFolder = new File(FbbFileSystem.getDraftWorksDirectory(), draftTemplateId + "");
        File configFile = new File(templateFolder, "editor.mtmi");
        // An existing editor.mtmi counts as already imported, so nothing is downloaded or
        // extracted.
        if (configFile.exists())
        {
            listener.onImported();
            return;
        }
        File zipFile = getFilePathOfTemporaryZipFile(context);
        if (zipFile.exists())
        {
            downloadFileListener.onDownloadSuccessful();
        }

        else
        {
            FbbApi.downloadFileFromNetwork(downloadFileListener);
        }
    }
    /**
     * Location of the Base64 config that importFromZipFile writes and loadFromConfigFile reads,
     * inside the draftTemplateId folder.
     */
    public static File getCommunityConfigFile(long draftTemplateId)
    {
        File templateFolder = new File(FbbFileSystem.getDraftWorksDirectory(), draftTemplateId + "");
        File configFile = new File(templateFolder, COMMUNITY_CONFIG_FILE_NAME);
        return configFile;
    }

    public static final String COMMUNITY_CONFIG_FILE_NAME = "community_config.dat";
    /**
     * Returns null when the file is missing or when reading, Base64 decoding, JSON parsing or from
     * fails. Such errors are only printed.
     */
    public static CommunityTemplate loadFromConfigFile(File configFile)
    {
        if (!configFile.exists())
        {
            return null;
        }
        CommunityTemplate communityTemplate = null;
        try
        {
            String base64StringFromFile = FbbUtils.getTextFromFile(configFile);
            String decodedJsonString = AESHelper.base64Decode(base64StringFromFile);
            communityTemplate = CommunityTemplate.from(new JSONObject(decodedJsonString));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return communityTemplate;
    }

    /**
     * Entries are checked before extractAll, so nothing is extracted if any entry would land
     * outside the draft-works directory. After that, the config file and category id 5000 are
     * written. Errors while saving the config are printed and ignored, so the method returns true
     * whenever extraction succeeds. Extraction errors propagate as ZipException.
     */
    public static boolean importFromZipFile(CommunityTemplate communityTemplate, ZipFile zipFile) throws ZipException
    {
        log("importFromZipFile : "+communityTemplate);
        File draftWorksDirectory = FbbFileSystem.getDraftWorksDirectory();
        ensureEntriesInsideFolder(zipFile, draftWorksDirectory);
        zipFile.extractAll(draftWorksDirectory.getAbsolutePath());
        File templateConfigFile = CommunityTemplate.getCommunityConfigFile(communityTemplate.draftTemplateId);
        try
        {
            JSONObject communityTemplateJson = communityTemplate.getBaseJsonObject();
            // Removes zipKey from the shared base object itself before saving, so both the saved
            // config and later getBaseJsonObject calls lack it.
            communityTemplateJson.remove("zipKey");
            FbbUtils.saveToTextFile(templateConfigFile, AESHelper.base64Encode(communityTemplateJson.toString()), false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Goes through the instance method, so the file is written in the draftTemplateId folder
        // and this object's categoryId also becomes 5000.
        communityTemplate.updateCategoryIdToFile(5000);
        return true;
    }

    /**
     * Resolves each entry name against the folder and compares canonical paths, which collapses
     * ".." segments. A null header list passes without any check, and an IOException is rethrown
     * as ZipException.
     */
    private static void ensureEntriesInsideFolder(ZipFile zipFile, File folder) throws ZipException
    {
        try
        {
            String basePath = folder.getCanonicalPath();
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders == null)
            {
                return;
            }
            for (Object header : fileHeaders)
            {
                String entryName = ((FileHeader) header).getFileName();
                String entryPath = new File(folder, entryName).getCanonicalPath();
                // An entry is accepted only if it resolves to the folder itself or to a path under
                // it. With base /d, the entry ../x resolves to /x and is rejected. Adding the
                // separator also rejects /dx, which a plain prefix test on /d would accept.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
                {
                    throw new ZipException("Invalid entry in template : " + entryName);
                }
            }
        }
        catch (IOException e)
        {
            throw new ZipException(e);
        }
    }

    /**
     * If the local editor image exists, returns a medium thumbnail of it. Otherwise it fetches
     * profilePictureUrl over the network on the calling thread and returns null on IOException.
     */
    public Bitmap getProfilePictureSync(Context context)
    {
        if (!getOriginalImageFile().exists())
        {
            try
            {
                return NetworkImageLoader.getBitmapSync(profilePictureUrl);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        else
        {
            Bitmap bitmapIcon = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
            return bitmapIcon;
        }
    }

    /**
     * Runs getProfilePictureSync on the parallel executor. A cancelled task delivers nothing, and
     * a null bitmap is reported as onFileIconLoadingError.
     */
    public void getProfilePictureAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener)
    {
        new AsyncTaskV2<String, String, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(String... params)
            {
                return CommunityTemplate.this.getProfilePictureSync(context);
            }

            @Override
            protected Executor getPreferredExecutor()
            {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning)
            {
                // The argument is ignored; cancel is always called with true.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if(isCancelled()){return;}
                if (bitmap != null)
                {
                    onFileIconLoaderListener.onFileIconLoadingComplete(bitmap);
                }
                else
                {
                    onFileIconLoaderListener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }


    /**
     * Uses the same local-first rule as getProfilePictureSync, but the network fallback loads
     * thumbnailImageUrl.
     */
    public Bitmap getThumbnailSync(Context context)
    {
        if (!getOriginalImageFile().exists())
        {
            try
            {
                return NetworkImageLoader.getBitmapSync(getThumbnailImageUrl());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        else
        {
            Bitmap bitmapIcon = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
            return bitmapIcon;
        }
    }

    /**
     * Follows the same flow as getProfilePictureAsync, but loads the image through
     * getThumbnailSync.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener)
    {
        new AsyncTaskV2<String, String, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(String... params)
            {
                return CommunityTemplate.this.getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor()
            {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning)
            {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if(isCancelled()){return;}
                if (bitmap != null)
                {
                    onFileIconLoaderListener.onFileIconLoadingComplete(bitmap);
                }
                else
                {
                    onFileIconLoaderListener.onFileIconLoadingError();
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Sends this template's unique id, and the logged-in user info when given, to the author-info
     * endpoint. A response without an authorInfo object leads to onAuthorInfoNotFound. A request
     * error leads to onAuthorInfoFailed, while onApiRequestAlways only logs.
     */
    public void getAuthorInfoFromServer(final JSONObject loggedInUserInfo, final GetAuthorInfoFromServerListener listener)
    {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
        {
            @Override
            public void onApiRequestDone(JSONObject result)
            {
                log("getAuthorInfoFromServer onApiRequestDone : " + result);
                JSONObject authorInfo = result.optJSONObject("authorInfo");
                if(authorInfo == null)
                {
                    listener.onAuthorInfoNotFound();
                }
                else
                {
                    listener.onAuthorInfoReceived(authorInfo);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                log("onApiRequestError : " + errorMessage);
                listener.onAuthorInfoFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String errorMessage)
            {
                log("onApiRequestAlways : " + errorMessage);
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.COMMUNITY_TEMPLATES_API__GET_AUTHOR_INFO;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                // Flags are sent as the string "1". The loggedInUserInfo key is left out of the
                // payload entirely when it is null.
                JSONObject payload = new JSONObject();
                payload.put("apiCallType", "getAuthorInfo");
                payload.put("isCommunityTemplate", "1");
                payload.put("isFromEditor", "1");
                payload.put("authorOfCommunityTemplateDraftTemplateUniqueId", getDraftTemplateUniqueId());
                if(loggedInUserInfo != null)
                {
                    payload.put("loggedInUserInfo", loggedInUserInfo);
                }
                return payload;
            }
        });
    }

    public interface GetAuthorInfoFromServerListener
    {
        void onAuthorInfoReceived(JSONObject authorInfo);

        void onAuthorInfoNotFound();

        void onAuthorInfoFailed(String error);
    }

    /**
     * Counts as success when the server reports alreadyFollowed or followingCreated as 1, so
     * following an author twice still ends in onUserFollowingDone. Any other response gives
     * "Unknown error".
     */
    public void doFollowAuthor(final JSONObject loggedInUserInfo, final DoFollowAuthorListener listener)
    {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
        {
            @Override
            public void onApiRequestDone(JSONObject result)
            {
                log("doFollowAuthor onApiRequestDone : " + result);
                if(result.optInt("alreadyFollowed", 0) == 1 || result.optInt("followingCreated", 0) == 1)
                {
                    listener.onUserFollowingDone();
                }
                else
                {
                    listener.onUserFollowingFailed("Unknown error");
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                log("doFollowAuthor onApiRequestError : " + errorMessage);
                listener.onUserFollowingFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String errorMessage)
            {
                log("doFollowAuthor onApiRequestAlways : " + errorMessage);
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.COMMUNITY_TEMPLATES_API__DO_FOLLOW_AUTHOR;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject payload = new JSONObject();
                payload.put("apiCallType", "doFollowAuthor");
                payload.put("isCommunityTemplate", "1");
                payload.put("isFromEditor", "1");
                payload.put("authorOfCommunityTemplateDraftTemplateUniqueId", getDraftTemplateUniqueId());
                if(loggedInUserInfo != null)
                {
                    payload.put("loggedInUserInfo", loggedInUserInfo);
                }
                return payload;
            }
        });
    }

    /**
     * Works like doFollowAuthor: a value of 1 for alreadyUnfollowed or unfollowed means success,
     * and anything else reports "Unknown error".
     */
    public void doUnfollowAuthor(final JSONObject loggedInUserInfo, final DoUnfollowAuthorListener listener)
    {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
        {
            @Override
            public void onApiRequestDone(JSONObject result)
            {
                log("doUnfollowAuthor onApiRequestDone : " + result);
                JSONObject authorInfo = result.optJSONObject("authorInfo");
                if(result.optInt("alreadyUnfollowed", 0) == 1 || result.optInt("unfollowed", 0) == 1)
                {
                    listener.onUserUnfollowingDone();
                }
                else
                {
                    listener.onUserUnfollowingFailed("Unknown error");
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                log("doUnfollowAuthor onApiRequestError : " + errorMessage);
                listener.onUserUnfollowingFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String errorMessage)
            {
                log("doUnfollowAuthor onApiRequestAlways : " + errorMessage);
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.COMMUNITY_TEMPLATES_API__DO_UNFOLLOW_AUTHOR;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject payload = new JSONObject();
                payload.put("apiCallType", "doUnfollowAuthor");
                payload.put("isCommunityTemplate", "1");
                payload.put("isFromEditor", "1");
                payload.put("authorOfCommunityTemplateDraftTemplateUniqueId", getDraftTemplateUniqueId());
                if(loggedInUserInfo != null)
                {
                    payload.put("loggedInUserInfo", loggedInUserInfo);
                }
                return payload;
            }
        });
    }

    public interface DoUnfollowAuthorListener
    {
        void onUserUnfollowingDone();

        void onUserUnfollowingFailed(String error);
    }
    public interface DoFollowAuthorListener
    {
        void onUserFollowingDone();

        void onUserFollowingFailed(String error);
    }

    /**
     * Every message is logged under the tag CommunityTemplate.
     */
    public static void log(String message)
    {
        FbbUtils.log("CommunityTemplate", message);
    }

    /**
     * onDownloaded also fires when a cached zip is reused instead of downloaded. It does not fire
     * when the template was already imported.
     */
    public interface DownloadZipFileAndImportListener
    {
        void onDownloaded();

        void onImported();

        void onFailed(String error);
    }
}

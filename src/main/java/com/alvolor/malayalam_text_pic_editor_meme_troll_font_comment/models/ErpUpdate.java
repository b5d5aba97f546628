/*
 * Holds one update received as JSON, parsed by from(), whose Type decides which of its target
 * fields carries meaning while the rest keep their defaults. The constructor resolves the
 * thumbnail url once; the thumbnail methods then download it into an id-named file in the updates
 * directory on first use and decode it, as a GIF drawable or a bitmap, on a background thread
 * pool. getPictureAndShowNotification chains that async load into postBigPictureStyleNotification,
 * whose tap intent opens MainActivity with either the update id or its timing slot. The numeric id
 * serves as the equality key, the file name and the notification id.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.presenters.SimpleShareMenuFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifOptions;

public class ErpUpdate {
    /**
     * Chosen by Type.from in from(); the switch there fills only the target field that matches it,
     * so readers of the other target fields see -1, null or "" for this update.
     */
    protected Type type;
    protected String title;
    protected String description;
    protected String primaryActionText;
    protected String appPackageNameToOpen; // For OPEN_CUSTOM_APP_IN_PLAY_STORE
    protected String websiteLinkToOpen; // For OPEN_CUSTOM_WEBSITE_IN_BROWSER
    /**
     * Single identity key: equals compares only this, getFileName embeds it, and
     * postBigPictureStyleNotification casts it to int for the notification id.
     */
    protected long id;
    protected TimingMethod timingMethod;
    protected long templateCategoryToDownloadId; // For NEW_TEMPLATE_AVAILABLE
    protected long clipArtCategoryToDownloadId; // For NEW_CLIP_ART_AVAILABLE
    protected long quoteCategoryToShowId; // For NEW_QUOTE_AVAILABLE
    protected String keyToPassToWebView; // For OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH
    protected long facebookPageToShowId; // For NEW_PAGE_POST_AVAILABLE
    /**
     * Copied from the JSON's required integer keys; nothing in this class compares them with the
     * running app's version, so any range check happens in callers.
     */
    protected int minimumAppVersionCode, maximumAppVersionCode;
    /**
     * Epoch milliseconds from the JSON; isExpired compares it directly with
     * System.currentTimeMillis().
     */
    protected long maxDateInUtcMilliseconds;
    protected Date maxDate;
    /**
     * Always false when built by from(); only setNotificationShown changes it afterwards.
     */
    protected boolean isNotificationShown;
    protected boolean doActionDirectly;

    /**
     * Kept as the raw JSON object so callers can read keys beyond the url that
     * parseThumbnailImageJson extracts.
     */
    protected JSONObject thumbnailImageJsonObject;
    /**
     * Absolute url produced by parseThumbnailImageJson; isGifImage and the download paths both
     * read it.
     */
    protected String thumbnailImageUrl;
    protected Size imageSize;
    protected Orientation imageOrientation;

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJsonObject;
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getPrimaryActionText() {
        return primaryActionText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getTemplateCategoryToDownloadId() {
        return templateCategoryToDownloadId;
    }

    public long getClipArtCategoryToDownloadId() {
        return clipArtCategoryToDownloadId;
    }

    public long getQuoteCategoryToShowId() {
        return quoteCategoryToShowId;
    }

    public long getFacebookPageToShowId() {
        return facebookPageToShowId;
    }

    public String getKeyToPassToWebView() {
        return keyToPassToWebView;
    }

    public String getAppPackageNameToOpen() {
        return appPackageNameToOpen;
    }

    public String getWebsiteLinkToOpen() {
        return websiteLinkToOpen;
    }

    /**
     * Treats websiteLinkToOpen as a hashtag only when it starts with "#": for "#Onam" it
     * lowercases to "#onam", strips every '#' to get "onam" and passes that to Hashtag.from. Any
     * exception from that call is printed and null is returned, the same result as an empty or
     * non-hashtag link.
     */
    public Hashtag getHastagToSearchInCommunityTemplates() {
        if (TextUtils.isEmpty(websiteLinkToOpen)) return null;
        if (websiteLinkToOpen.startsWith("#")) {
            try {
                return Hashtag.from(websiteLinkToOpen.toLowerCase().replace("#", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getMinimumAppVersionCode() {
        return minimumAppVersionCode;
    }

    public int getMaximumAppVersionCode() {
        return maximumAppVersionCode;
    }

    public long getMaxDateInUtcMilliseconds() {
        return maxDateInUtcMilliseconds;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public boolean isNotificationShown() {
        return isNotificationShown;
    }

    public void setNotificationShown(boolean notificationShown) {
        isNotificationShown = notificationShown;
    }

    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    public TimingMethod getTimingMethod() {
        return timingMethod;
    }

    public ErpUpdate(long id, Type type, String title, String description, String primaryActionText,
                     long templateCategoryToDownload, String appPackageNameToOpen,
                     String websiteLinkToOpen, long clipArtCategoryToDownload,
                     long quoteCategoryToShow, long facebookPageToShow,
                     String keyToPassToWebView, int minimumAppVersionCode,
                     int maximumAppVersionCode, long maxDateInUtcMilliseconds,
                     boolean isNotificationShown, JSONObject thumbnailImageJsonObject, TimingMethod timingMethod, boolean doActionDirectly) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.primaryActionText = primaryActionText;
        this.templateCategoryToDownloadId = templateCategoryToDownload;
        this.appPackageNameToOpen = appPackageNameToOpen;
        this.websiteLinkToOpen = websiteLinkToOpen;
        this.clipArtCategoryToDownloadId = clipArtCategoryToDownload;
        this.quoteCategoryToShowId = quoteCategoryToShow;
        this.facebookPageToShowId = facebookPageToShow;
        this.keyToPassToWebView = keyToPassToWebView;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.maximumAppVersionCode = maximumAppVersionCode;
        this.maxDateInUtcMilliseconds = maxDateInUtcMilliseconds;
        this.isNotificationShown = isNotificationShown;
        this.doActionDirectly = doActionDirectly;
        this.timingMethod = timingMethod;
        // A thumbnail object without a "url" key makes parseThumbnailImageJson throw; the
        // exception is only printed, so the update is still built, with thumbnailImageUrl left
        // null.
        try {
            parseThumbnailImageJson(thumbnailImageJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void parseOriginalImageJson(JSONObject json) throws JSONException {
        this.imageOrientation = Orientation.from(json.getString("orientation"));
        this.imageSize = Size.from(json);
    }

    /**
     * The object is stored before the url is read, so thumbnailImageJsonObject is set even when
     * the "url" lookup throws.
     */
    protected void parseThumbnailImageJson(JSONObject json) throws JSONException {
        this.thumbnailImageJsonObject = json;
        String unTrimmedImageUrl = json.getString("url");
        log("thumbnailImageObj " + json);
        // A leading slash marks a server-relative path: "/img/a.png" becomes
        // FbbApi.ERP_TRIMMED_ROOT + "/img/a.png", while a url that already starts with a scheme is
        // kept as given.
        if (unTrimmedImageUrl.startsWith("/")) {
            this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + unTrimmedImageUrl;
        } else {
            this.thumbnailImageUrl = unTrimmedImageUrl;
        }
    }

    /**
     * Compares by id alone, so two instances with the same id but different titles are equal; a
     * Long argument is compared with the id directly rather than with another update.
     */
    public boolean equals(Object object) {
        if (object instanceof ErpUpdate) {
            return ((ErpUpdate) object).getId() == this.getId();
        } else if (object instanceof Long) {
            return this.getId() == ((Long) object).longValue();
        } else {
            log("ErpUpdate equals, this should not happen");
            throw new RuntimeException("ErpUpdate equals, this should not happen : " + this + ",, " + object);
        }
    }

    public String toString() {
        return this.id + " --- " + this.description + " --  -- "
                + this.title + " ,, " + this.imageSize + " ,, " + this.type + " ,, " + this.maxDateInUtcMilliseconds;
    }

    /**
     * Always writes PNG bytes. Only the bitmap path in getThumbnailSync calls this, which GIF urls
     * never reach, so the name is the ".png" one.
     */
    public void createFilesAndFolders(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // The directory is created first because FileOutputStream cannot create missing parent
            // folders; when it still fails, the FileNotFoundException is printed, no file is left,
            // and the next getThumbnailSync call downloads again since the file is still absent.
            getWorkingFolder().mkdirs();
            File imgFile = getOriginalImageFile();
            out = new FileOutputStream(imgFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // Compression is ignored for png
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Shared by every update: files are kept apart only by the id in getFileName, not by separate
     * folders.
     */
    public File getWorkingFolder() {
        return FbbFileSystem.getErpUpdatesDirectory();
    }

    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getErpUpdatesDirectory().getAbsolutePath(), getFileName());
    }

    /**
     * The extension follows isGifImage, so for id 42 a url containing ".gif" gives "thumb_42.gif"
     * and any other url gives "thumb_42.png"; getOriginalImageFile places that name in the updates
     * directory.
     */
    public String getFileName() {
        if (isGifImage()) {
            return "thumb_" + id + ".gif";
        }
        return "thumb_" + id + ".png";
    }

    public enum TimingMethod {
        MORNING,
        EVENING,
        DEFAULT;


        /**
         * Matches case-insensitively, so "morning" gives MORNING, while any other text, including
         * an empty string, gives DEFAULT; a null value throws on toUpperCase, which from() avoids
         * by passing "DEFAULT" as the optString fallback.
         */
        public static TimingMethod from(String value) {
            switch (value.toUpperCase()) {
                case "MORNING":
                    return MORNING;
                case "EVENING":
                    return EVENING;
                default:
                    return DEFAULT;
            }
        }

        /**
         * Returns the exact upper-case names that from() accepts, so
         * postBigPictureStyleNotification can put this string in an intent extra and a reader can
         * map it back with TimingMethod.from.
         */
        public String toString() {
            switch (this) {
                case MORNING:
                    return "MORNING";
                case EVENING:
                    return "EVENING";
                case DEFAULT:
                    return "DEFAULT";
                default:
                    return null;
            }
        }
    }

    public enum Type {
        OPEN_CUSTOM_APP_IN_PLAY_STORE,
        NEW_TEMPLATE_AVAILABLE,
        OPEN_CUSTOM_WEBSITE_IN_BROWSER,
        OTHER, // Default
        NEW_CLIP_ART_AVAILABLE,
        NEW_QUOTE_AVAILABLE,
        NEW_PAGE_POST_AVAILABLE,
        OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH;

        /**
         * Uppercases the input before matching the space-separated names, so "new template
         * available" gives NEW_TEMPLATE_AVAILABLE; underscore spellings are accepted only for the
         * community-search case, so "NEW_TEMPLATE_AVAILABLE" falls to OTHER, as does any unknown
         * text.
         */
        public static Type from(String type) {
            switch (type.toUpperCase()) {
                case "OPEN CUSTOM APP IN PLAY STORE":
                    return OPEN_CUSTOM_APP_IN_PLAY_STORE;
                case "NEW TEMPLATE AVAILABLE":
                    return NEW_TEMPLATE_AVAILABLE;
                case "OPEN CUSTOM WEBSITE IN BROWSER":
                    return OPEN_CUSTOM_WEBSITE_IN_BROWSER;
                case "NEW CLIP ART AVAILABLE":
                    return NEW_CLIP_ART_AVAILABLE;
                case "NEW QUOTE AVAILABLE":
                    return NEW_QUOTE_AVAILABLE;
                case "NEW PAGE POST AVAILABLE":
                    return NEW_PAGE_POST_AVAILABLE;
                case "OPEN COMMUNITY TEMPLATES WITH SEARCH":
                case "OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH":
                    return OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH;
                default:
                    return OTHER;
            }
        }

        /**
         * Each display string uppercases to a name that Type.from accepts, so from(toString())
         * gives back the same constant: "New Quote Available" becomes "NEW QUOTE AVAILABLE", and
         * "Other" becomes "OTHER", which reaches the default branch and returns OTHER.
         */
        public String toString() {
            switch (this) {
                case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                    return "Open Custom App In Play Store";
                case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                    return "Open Custom Website In Browser";
                case NEW_TEMPLATE_AVAILABLE:
                    return "New Template Available";
                case NEW_CLIP_ART_AVAILABLE:
                    return "New Clip Art Available";
                case NEW_QUOTE_AVAILABLE:
                    return "New Quote Available";
                case NEW_PAGE_POST_AVAILABLE:
                    return "New Page Post Available";
                case OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH:
                    return "OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH";
                case OTHER:
                    return "Other";
                default:
                    return null;
            }
        }
    }

    /**
     * Sends the update's id and Type to the tracking endpoint; all three callbacks only log, so a
     * failed request is neither retried nor reported to the caller.
     */
    public void doSendActionStatusToServer(final Context context) {
        log("doSendActionStatusToServer : ");
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                log("onApiRequestDone : doSendActionStatusToServer");
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
            }


            @Override
            public void onApiRequestAlways(String errorMessage) {
                log("onApiRequestAlways : doSendActionStatusToServer");

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                payload.put("erpUpdateId", getId());
                payload.put("erpUpdateType", getType());
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TRACK_ERP_UPDATE_ACTION_STATUS;
            }
        });

    }

    /**
     * Downloads only when the id-named file is missing, reading the download's reply as JSON and
     * decoding the file straight away when it has a "success" key. A reply without that key falls
     * through to the decode below, and any exception during the download, including a reply that
     * is not JSON, returns null.
     */
    public GifDrawable getThumbnailSyncForGif() {
        if (!getOriginalImageFile().exists()) {
            try {
                JSONObject jsonObject = new JSONObject(FbbApi.downloadFileFromNetworkSync(getThumbnailUrl(), getOriginalImageFile().getAbsolutePath()));
                if (jsonObject.has("success")) {

                    GifOptions options = new GifOptions();
                    GifDrawableBuilder builder = new GifDrawableBuilder();
                    GifDrawable getGifDrawable = null;
                    try {
                        getGifDrawable = builder.from(getOriginalImageFile()).options(options).build();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return getGifDrawable;

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // Reached when the file already exists on disk; an IOException while decoding is printed
        // and yields null, which the async wrapper reports as a loading error.
        GifOptions gifOptions = new GifOptions();
        GifDrawableBuilder gifDrawableBuilder = new GifDrawableBuilder();
        GifDrawable gifDrawable = null;
        try {
            gifDrawable = gifDrawableBuilder.from(getOriginalImageFile()).options(gifOptions).build();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return gifDrawable;
    }

    /**
     * Runs getThumbnailSyncForGif off the main thread; the listener gets exactly one callback
     * unless the task was cancelled, in which case it gets none.
     */
    public void getThumbnailAsyncForGif(final GifLoaderListener listener) {
        new AsyncTaskV2<String, String, GifDrawable>() {
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                this.cancel(true);
            }

            @Override
            protected GifDrawable doInBackground(String... strings) {
                return getThumbnailSyncForGif();
            }

            @Override
            protected void onPostExecute(GifDrawable bitmap) {
                // Skipping a cancelled result keeps a listener whose screen is gone from receiving
                // a drawable or an error.
                if (this.isCancelled()) return;
                if (bitmap != null) {
                    listener.onGifFileIconLoadingComplete(bitmap);
                } else {
                    listener.onGifFileIconLoadingError();
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Supplies AsyncTask's shared thread pool as the preferred executor, so thumbnail
                // loads for several updates can run side by side instead of queuing one behind
                // another.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }
        }.executeOnPreferredExecutor();
    }
    public interface GifLoaderListener {
        void onGifFileIconLoadingComplete(GifDrawable bitmap);

        void onGifFileIconLoadingError();
    }
    /**
     * Blocking, so it must run off the main thread. For a GIF url it returns the drawable's
     * current frame, which after a fresh decode is the first frame. Otherwise it downloads and
     * saves the image once if the file is missing, then decodes the saved file through
     * FileIconLoader at the requested size.
     */
    public Bitmap getThumbnailSync(Context context, Size size) {
        if (isGifImage()) {
            GifDrawable gifDrawable = getThumbnailSyncForGif();
            return gifDrawable != null ? gifDrawable.getCurrentFrame() : null;
        }
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap netBitmap = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
                // A null download writes nothing, so FileIconLoader is then asked to decode a file
                // that does not exist.
                if (netBitmap != null) {
                    createFilesAndFolders(netBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // A null size, which getPictureAndShowNotification always passes, falls back to
        // FileIconLoader.THUMBNAIL_SIZE.GOOD.
        if (size == null) {
            size = FileIconLoader.THUMBNAIL_SIZE.GOOD;
        }
        log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, size);
    }

    /**
     * Same structure as getThumbnailAsyncForGif, but yields a Bitmap through getThumbnailSync and
     * reports to a FileIconLoader listener.
     */
    public void getThumbnailAsync(final Context context, final Size preferredSize, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                this.cancel(true);
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, preferredSize);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (this.isCancelled()) return;
                if (bitmap != null) {
                    listener.onFileIconLoadingComplete(bitmap);
                } else {
                    listener.onFileIconLoadingError();
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Matches ".gif" anywhere in the url, not only at the end, so a url with ".gif" in a query
     * string also counts as a GIF.
     */
    public boolean isGifImage() {
        return this.thumbnailImageUrl.contains(".gif");
    }


    /**
     * To check current epoch date is greater than server epoch date
     */
    public boolean isExpired() {
        final long currentDeviceTime = System.currentTimeMillis();
        final long maxDeviceTime = getMaxDateInUtcMilliseconds();
        FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime);
        // The comparison is strict: with a max of 1000 ms, a current time of 1000 is still live
        // and 1001 is expired.
        if (currentDeviceTime > maxDeviceTime) {
            FbbUtils.log("Erp update is isExpired : " + getTitle());
            return true;
        }
        return false;
    }

    public boolean doActionDirectly() {
        return doActionDirectly;
    }

    /**
     * On Android 8.0 and later a notification needs a channel, so one is created before posting;
     * re-creating the same id on each call is allowed, and the builder below must use that same
     * "channel-01" id or the notification will not show.
     */
    protected void postBigPictureStyleNotification(Context context, Bitmap bitmap) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager;

        // In Oreo

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            String channelName = "Seasonal Updates";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, importance);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
        notiStyle.setBigContentTitle(getTitle());
        // The summary is passed through Html.fromHtml to strip markup from the description, while
        // setContentText below receives the raw description.
        notiStyle.setSummaryText(Html.fromHtml(getDescription()).toString());
        if (bitmap == null) {
            // A null bitmap, as sent by the loading-error path of getPictureAndShowNotification,
            // is replaced with the bundled default picture so the big-picture style always has an
            // image.
            bitmap = FbbUtils.loadBitmapFromResources(context, R.drawable.default_notification_big_image);
        }
        notiStyle.bigPicture(bitmap);

        // Intent which is triggered if the notification is selected
        Intent intent = new Intent(context, MainActivity.class);
        // A DEFAULT update sends its own id to MainActivity, while a MORNING or EVENING update
        // sends only its timing name, so the activity must select the update from that slot.
        if (timingMethod == TimingMethod.DEFAULT) {
            intent.putExtra("INCOMING_ERP_UPDATE_ID", getId());
        } else {
            intent.putExtra("INCOMING_ERP_UPDATE_TIMING_METHOD", timingMethod.toString());
        }

        // The request code is the notification id, so each update keeps its own PendingIntent
        // and extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01");
        builder
                .setContentTitle(getTitle())
                .setContentText(getDescription())
                .setStyle(notiStyle)
                .setSound(alarmSound)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setOngoing(false);

// Set pending intent
        builder.setContentIntent(pIntent);

// Post a notification
        Notification notification = builder.build();

        // Posting again with the same id replaces an earlier notification for this update instead
        // of stacking a second one; the cast keeps only the low 32 bits of a larger id.
        notificationManager.notify((int) getId(), notification);
    }

    /**
     * Posting the notification happens later in the async callback, but the local broadcast below
     * is sent at once, so receivers hear of it before the notification appears. Exceptions while
     * posting are printed in either callback, so a failure never reaches the caller.
     */
    public void getPictureAndShowNotification(final Context context) {
        getThumbnailAsync(context, null, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                try {
                    postBigPictureStyleNotification(context, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                log("onFileIconLoadingError, showing notification without bitmap");
                try {
                    postBigPictureStyleNotification(context, null); // shows default image
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final Intent intent = new Intent("NEW_ERP_UPDATE_SHOWING_NOTIFICATION");
        intent.putExtra("erpUpdateId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Fields required for every type (id, title, description, primaryActionText, the two version
     * codes, maxDateInUtcMilliseconds and thumbnailImage) are read with get*, so a missing key
     * throws JSONException; timingMethod and doActionDirectly are optional and default to DEFAULT
     * and false.
     */
    public static ErpUpdate from(JSONObject jsonObject) throws JSONException {

        final Type type = Type.from(jsonObject.getString("type"));

        String appPackageNameToOpen = null;
        String websiteLinkToOpen = null;
        // -1 stands for "not used by this type" in the four category and page ids, and
        // keyToPassToWebView defaults to "" rather than null.
        long templateCategoryToDownloadId = -1;
        long clipArtCategoryToDownload = -1;
        long quoteCategoryToShow = -1;
        long facebookPageToShow = -1;
        String keyToPassToWebView = "";

        // OTHER has no case, so an unrecognised type keeps every target field at its default; each
        // type reads only its own key, so extra keys for other types are ignored.
        switch (type) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                appPackageNameToOpen = jsonObject.getString("appPackageNameToOpen");
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                websiteLinkToOpen = jsonObject.getString("websiteLinkToOpen");
                break;
            case NEW_TEMPLATE_AVAILABLE:
                templateCategoryToDownloadId = jsonObject.getLong("templateCategoryToDownload");
                break;
            case NEW_CLIP_ART_AVAILABLE:
                clipArtCategoryToDownload = jsonObject.getLong("clipArtCategoryToDownload");
                break;
            case NEW_QUOTE_AVAILABLE:
                quoteCategoryToShow = jsonObject.getLong("quoteCategoryToShow");
                break;
            case NEW_PAGE_POST_AVAILABLE:
                facebookPageToShow = jsonObject.getLong("facebookPageToShow");
                break;
            case OPEN_COMMUNITY_TEMPLATES_WITH_SEARCH:
                keyToPassToWebView = jsonObject.getString("keyToPassToWebView");
                break;

        }


        return new ErpUpdate(jsonObject.getLong("id"),
                type,
                jsonObject.getString("title"),
                jsonObject.getString("description"),
                jsonObject.getString("primaryActionText"),
                templateCategoryToDownloadId,
                appPackageNameToOpen,
                websiteLinkToOpen,
                clipArtCategoryToDownload,
                quoteCategoryToShow,
                facebookPageToShow,
                keyToPassToWebView,
                jsonObject.getInt("minimumAppVersionCode"),
                jsonObject.getInt("maximumAppVersionCode"),
                jsonObject.getLong("maxDateInUtcMilliseconds"),
                false,
                jsonObject.getJSONObject("thumbnailImage"),
                ErpUpdate.TimingMethod.from(jsonObject.optString("timingMethod", "DEFAULT")),
                jsonObject.optBoolean("doActionDirectly", false));
    }

    public String getSharingMessage() {
        String shareMessage = "";
        if (!TextUtils.isEmpty(title)) {
            shareMessage += title + "\n";
        }
        if (!TextUtils.isEmpty(description)) {
            shareMessage += description + "\n";
        }
        shareMessage += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
        shareMessage = shareMessage.replace("@uniqueId@", id + "");
        return shareMessage;
    }

    /**
     * Routes every message in this class through FbbUtils.log under the "ErpUpdate" tag so they
     * can be filtered together.
     */
    public static void log(String message) {
        FbbUtils.log("ErpUpdate", message);
    }
}

/*
 * Fetches posts of Facebook pages from the app's API one page at a time and keeps them in a
 * growing in-memory cache, together with the list of known pages. A lazily created shared instance
 * holds all of this state. The first-page request resets the cache, the selected page and the
 * paging counters, and later next-page requests reuse that selection. Page infos are loaded from
 * shared preferences at construction and replaced whenever a response carries a fresh list. Each
 * parsed post is linked to its parent page and to its favorite flag.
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
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPageInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPagePostsManager implements FbbLogger
{
    /**
     * Sent as pageSize in both the first-page and next-page requests.
     */
    public static final int PAGE_SIZE = 20;

    public enum OrderByType
    {
        LATEST_FIRST,
        FAVORITES_FIRST;


        /**
         * Matching ignores case, and an unknown string returns null. A null string throws
         * NullPointerException from toUpperCase.
         */
        public static OrderByType from(String str)
        {
            switch (str.toUpperCase())
            {
                case "LATEST_FIRST" :
                    return LATEST_FIRST;
                case "FAVORITES_FIRST" :
                    return FAVORITES_FIRST;
                default:
                    return null;
            }
        }

        /**
         * Constant names are already upper case, so this equals name(), and from(x.toString())
         * returns x.
         */
        @Override
        public String toString()
        {
            return name().toUpperCase();
        }

        public String getFriendlyName()
        {
            switch (this)
            {
                case LATEST_FIRST :
                    return "Latest First";
                case FAVORITES_FIRST :
                    return "Favorites First";
                default:
                    return "";
            }
        }
    }

    /**
     * Has the same parsing and text rules as OrderByType, with four ranges.
     */
    public enum FilterDateRange
    {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;

        public static FilterDateRange from(String str)
        {
            switch (str.toUpperCase())
            {
                case "TODAY" :
                    return TODAY;
                case "WEEK" :
                    return WEEK;
                case "MONTH" :
                    return MONTH;
                case "ALL_TIME" :
                    return ALL_TIME;
                default:
                    return null;
            }
        }

        @Override
        public String toString()
        {
            return name().toUpperCase();
        }

        public String getFriendlyName()
        {
            switch (this)
            {
                case TODAY :
                    return "Today";
                case WEEK :
                    return "This Week";
                case MONTH :
                    return "This Month";
                case ALL_TIME :
                    return "All Time";
                default:
                    return "";
            }
        }
    }

    /**
     * The success callback receives only the posts parsed from that response, while the manager's
     * cache holds every page fetched so far.
     */
    public interface GetAllFacebookPagePostsListener
    {
        void onGetAllFacebookPagePostsSuccessful( ArrayList<FacebookPagePost> facebookPagePosts , int totalNumberOfRows , int totalNumberOfPages );
        void onGetAllFacebookPagePostsError( String errorMessage );
    }
    /**
     * Shared-preferences keys for the cached list of page infos and for the version number sent
     * back to the server.
     */
    private static class Constants
    {
        public static final String FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS = "FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS_1";
        public static final String FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS = "FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS_1";
    }

    public static FacebookPagePostsManager sharedInstance;

    /**
     * The first call builds the instance from its context, and every later call returns that
     * instance and ignores the argument.
     */
    public static FacebookPagePostsManager getInstance(Context context)
    {
        if ( sharedInstance != null )
            return sharedInstance;

        sharedInstance = new FacebookPagePostsManager(context);
        return sharedInstance;
    }

    /**
     * Paging state: currentPageIndex is 0-based, while the two totals are copied from the server's
     * pager object.
     */
    public Context applicationContext;
    ArrayList<FacebookPagePost> facebookPagePostsCache =new ArrayList<>();
    int currentPageIndex = 0;
    int totalNumberOfRows = 0;
    int totalNumberOfPages = 0;
    boolean selectedShowOnlyVerifiedPosts;
    FacebookPageInfo selectedFacebookPageInfo;

    ArrayList<FacebookPageInfo> facebookPageInfos = new ArrayList<>();
    /**
     * Static, so it lasts as long as the class does. Once a response has carried page infos, later
     * first-page requests stop asking for them.
     */
    static boolean isLatestFacebookPagesReceivedOnce = false;

    private FacebookPagePostsManager( Context context )
    {
        // The application context replaces an Activity, so the long-lived shared instance does not
        // keep an Activity reachable.
        applicationContext = context instanceof Activity ? context.getApplicationContext() : context;

        initialize();
    }

    private void initialize()
    {
        try
        {
            // Makes sure the directory exists and holds a .nomedia marker, which Android's media
            // scanner takes as a sign to skip it. Any failure is only printed, so construction
            // goes on.
            File pFile = FbbFileSystem.getTrendingWorksDirectory();
            if ( !pFile.exists() )
                pFile.mkdirs();
            File nomediaFile = new File(pFile.getAbsolutePath(), ".nomedia");
            if ( !nomediaFile.exists() )
                nomediaFile.createNewFile();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Restores the page infos saved by the last response that included them. Posts parsed
            // before any fresh list arrives can then still find their parent page.
            String q = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS, null );
            if ( !TextUtils.isEmpty(q) )
            {
                JSONArray facebookPageInfosJsonArray = new JSONArray(q);
                setLatestFacebookPageInfos( convertJsonArrayOfFacebookPageInfosToArrayList(facebookPageInfosJsonArray) );
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * With totalNumberOfPages 3, indexes 0 and 1 give true and index 2 gives false. When no
     * request has run, or the server reports 0 pages, 0 < -1 gives false.
     */
    public boolean hasNextPage()
    {
        return currentPageIndex < (totalNumberOfPages -1);
    }

    /**
     * Returns null without sending anything when no further page exists. Callers must handle the
     * null task.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getNextPageFromServer( GetAllFacebookPagePostsListener getAllFacebookPagePostsListener )
    {
        if ( !hasNextPage() )
            return null;

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
        {
            @Override
            public void onApiRequestDone(JSONObject responseJson)
            {
                try
                {
                    JSONObject pagerJson = responseJson.getJSONObject("pager");
                    // The server's 1-based page number becomes the local 0-based index. A response
                    // for page 2 sets currentPageIndex to 1.
                    currentPageIndex = pagerJson.getInt("pageIndex") - 1;
                    totalNumberOfRows = pagerJson.getInt("totalNumberOfRows");
                    totalNumberOfPages = pagerJson.getInt("totalNumberOfPages");
                    JSONArray facebookPagePostsJsonArray = responseJson.getJSONArray("facebookPagePosts");
                    ArrayList<FacebookPagePost> newFacebookPagePosts = convertJsonArrayOfFacebookPagePostsToArrayList(facebookPagePostsJsonArray);
                    // Posts are appended, so the cache grows across pages in the order they
                    // arrive.
                    facebookPagePostsCache.addAll(newFacebookPagePosts);
                    getAllFacebookPagePostsListener.onGetAllFacebookPagePostsSuccessful( newFacebookPagePosts , totalNumberOfRows , totalNumberOfPages );
                } catch (JSONException e)
                {
                    // A malformed response is reported as an error, though the paging fields may
                    // already hold partly updated values.
                    e.printStackTrace();
                    getAllFacebookPagePostsListener.onGetAllFacebookPagePostsError( e.getMessage() );
                }

            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                log( "onApiRequestError :" + errorMessage );
                getAllFacebookPagePostsListener.onGetAllFacebookPagePostsError( errorMessage );
            }

            @Override
            public void onApiRequestAlways(String apiRequestStatus)
            {
                log( "onApiRequestAlways :" + apiRequestStatus );
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject q = new JSONObject();
                // currentPageIndex is 0-based while the server's pageIndex is 1-based; ask for the following page
                q.put("pageIndex", currentPageIndex + 1 + 1  );
                q.put("pageSize", FacebookPagePostsManager.PAGE_SIZE );
                // These filter values come from the last successful first-page response, so the
                // next page matches that query.
                q.put("showOnlyVerifiedPosts", selectedShowOnlyVerifiedPosts);
                if ( selectedFacebookPageInfo != null )
                    q.put("parentFacebookPage", selectedFacebookPageInfo.getId() );
                return q;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.GET_FACEBOOK_PAGE_POSTS;
            }
        });
    }

    /**
     * Returns the live list, not a copy. Callers see later appends, and a new first-page response
     * clears it.
     */
    public ArrayList<FacebookPagePost> getFacebookPagePostsInCache()
    {
        return facebookPagePostsCache;
    }

    /**
     * Linear search that returns the first post with an equal unique id, or null.
     */
    public FacebookPagePost getFacebookPagePostFromCache(String facebookPagePostUniqueId )
    {
        for ( FacebookPagePost q : facebookPagePostsCache )
            if (q.getUniqueId().equals( facebookPagePostUniqueId ) )
                return q;
        return null;
    }

    /**
     * Always asks for page 1 with the unverified filter. The selection and paging state are
     * replaced only when a response arrives, so a failed request leaves the previous query's state
     * in place.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllFacebookPagePostsFromServer(FacebookPageInfo queriedFacebookPageInfo , GetAllFacebookPagePostsListener getAllFacebookPagePostsListener )
    {

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
        {
            @Override
            public void onApiRequestDone(JSONObject responseJson)
            {
                selectedFacebookPageInfo = queriedFacebookPageInfo;
                // This matches the first-page payload, which always sends showOnlyVerifiedPosts
                // false, so every later page comes from the same result set.
                selectedShowOnlyVerifiedPosts = false;
                currentPageIndex = 0;
                // The cache is cleared before parsing. If parsing then throws, the cache stays
                // empty and the listener gets an error callback.
                facebookPagePostsCache.clear();
                try
                {
                    JSONObject pagerJson = responseJson.getJSONObject("pager");
                    // currentPageIndex was already reset to 0 above, so hasNextPage then depends
                    // on the new totalNumberOfPages.
                    totalNumberOfRows = pagerJson.getInt("totalNumberOfRows");
                    totalNumberOfPages = pagerJson.getInt("totalNumberOfPages");

                    // The new page infos are stored before any post is parsed. Each post's
                    // parent-page lookup in the converter then searches the updated list.
                    if (responseJson.has("facebookPages"))
                    {
                        isLatestFacebookPagesReceivedOnce = true;
                        JSONArray facebookPageInfosJsonArray = responseJson.getJSONArray("facebookPages");
                        // The version and the raw JSON array are persisted so initialize can
                        // restore the list and the next request can report its version.
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS, responseJson.getLong("facebookPagesVersion") );
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_DATA_JSON_SHARED_PREFS, facebookPageInfosJsonArray.toString() );
                        setLatestFacebookPageInfos( convertJsonArrayOfFacebookPageInfosToArrayList(facebookPageInfosJsonArray) );
                    }

                    // A missing facebookPagePosts array throws here. The catch below then turns
                    // that into the listener's error callback.
                    JSONArray facebookPagePostsJsonArray = responseJson.getJSONArray("facebookPagePosts");

                    ArrayList<FacebookPagePost> newFacebookPagePosts = convertJsonArrayOfFacebookPagePostsToArrayList(facebookPagePostsJsonArray);
                    facebookPagePostsCache.addAll( newFacebookPagePosts );
                    getAllFacebookPagePostsListener.onGetAllFacebookPagePostsSuccessful( newFacebookPagePosts , totalNumberOfRows , totalNumberOfPages );
                } catch ( Exception e )
                {
                    log("Exppppp " + e.toString() );
                    e.printStackTrace();
                    getAllFacebookPagePostsListener.onGetAllFacebookPagePostsError( e.getMessage() );
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                getAllFacebookPagePostsListener.onGetAllFacebookPagePostsError( errorMessage );
            }

            @Override
            public void onApiRequestAlways(String apiRequestStatus)
            {
                log( "onApiRequestAlways :" + apiRequestStatus );
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject q = new JSONObject();
                // Server pages are 1-based, so 1 asks for the first page.
                q.put("pageIndex", 1 );
                q.put("pageSize", FacebookPagePostsManager.PAGE_SIZE );
                q.put("showOnlyVerifiedPosts", false );
                if ( queriedFacebookPageInfo != null )
                    q.put("parentFacebookPage", queriedFacebookPageInfo.getId() );
                // The page list is requested only until one response has carried it. The stored
                // version, or 0 when none is saved, goes with the request.
                if ( !FacebookPagePostsManager.isLatestFacebookPagesReceivedOnce )
                {
                    q.put( "getLatestFacebookPages", true );
                    q.put( "facebookPagesVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.FACEBOOK_PAGE_INFOS_VERSION_SHARED_PREFS,0L));
                }
                // Device credentials are added only for registered users. The user id is sent as a
                // string under deviceRegistrationCode.
                if ( UserRegistrationManager.getInstance( applicationContext ).isUserRegistered() )
                {
                    q.put("deviceUniqueId", UserRegistrationManager.getInstance( applicationContext ).getDeviceUniqueId() );
                    q.put("deviceSecret", UserRegistrationManager.getInstance( applicationContext ).getDeviceSecret() );
                    q.put("deviceRegistrationCode", String.valueOf( UserRegistrationManager.getInstance( applicationContext ).getUserId() ) );
                }
                // the device secret is kept out of the log
                JSONObject loggedPayload = new JSONObject( q.toString() );
                loggedPayload.remove("deviceSecret");
                log( "Sending 1st page req : " + loggedPayload );
                return q;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.GET_FACEBOOK_PAGE_POSTS;
            }
        });
    }

    /**
     * Returns the live list, which setLatestFacebookPageInfos refills in place.
     */
    public ArrayList<FacebookPageInfo> getFacebookPageInfos()
    {
        return facebookPageInfos;
    }
    /**
     * Linear search by numeric id. It returns null when the id is unknown, for instance before any
     * page list has been loaded.
     */
    public FacebookPageInfo getFacebookPageFromId( long pageId )
    {
        for ( FacebookPageInfo q : facebookPageInfos )
        {
            if (q.getId() == pageId)
                return q;
        }
        return null;
    }

    /**
     * Clears and refills the existing list instead of replacing it, so references already handed
     * out by getFacebookPageInfos see the new contents.
     */
    private void setLatestFacebookPageInfos( ArrayList<FacebookPageInfo> latestFacebookPageInfos )
    {
        if ( facebookPageInfos == null )
            facebookPageInfos = new ArrayList<>();
        log( "setLatestFacebookPageInfos : " + latestFacebookPageInfos.size() );
        facebookPageInfos.clear();
        facebookPageInfos.addAll(latestFacebookPageInfos);
    }

    /**
     * An entry that fails to parse is logged and skipped. The result can hold fewer items than the
     * array, and it is empty for an empty array.
     */
    private ArrayList<FacebookPageInfo> convertJsonArrayOfFacebookPageInfosToArrayList(JSONArray facebookPageInfosJsonArray )
    {
        ArrayList<FacebookPageInfo> facebookPageInfos = new ArrayList<>();
        for ( int u = 0; u < facebookPageInfosJsonArray.length(); u++ )
        {
            try
            {
                facebookPageInfos.add( FacebookPageInfo.from( facebookPageInfosJsonArray.getJSONObject(u) ));
            } catch (JSONException e)
            {
                log( "Error convertJsonArrayOfFacebookPageInfosToArrayList : " + e );
                e.printStackTrace();
            }
        }
        return facebookPageInfos;

    }
    /**
     * Each post is built from its JSON, with its parent page looked up by the parentFacebookPage
     * id and its favorite flag read from FavoriteWorksManager using the post's id. A post with an
     * unknown parent gets null for the page.
     */
    private ArrayList<FacebookPagePost> convertJsonArrayOfFacebookPagePostsToArrayList(JSONArray facebookPagePostsJsonArray )
    {
        ArrayList<FacebookPagePost> newFacebookPagePosts = new ArrayList<>();
        FavoriteWorksManager favoriteWorksManager = FavoriteWorksManager.getInstance( applicationContext );
        for ( int u = 0; u < facebookPagePostsJsonArray.length(); u++ )
        {
            try
            {
                JSONObject facebookPagePostJson = facebookPagePostsJsonArray.getJSONObject(u);
                newFacebookPagePosts.add( FacebookPagePost.from(facebookPagePostJson , getFacebookPageFromId( facebookPagePostJson.getLong("parentFacebookPage")) , favoriteWorksManager.isInFavorites( facebookPagePostJson.getLong("id" ))) );
            } catch (JSONException e)
            {
                // An entry that fails, for instance one missing id or parentFacebookPage, is
                // dropped and the loop goes on with the rest.
                e.printStackTrace();
            }
        }
        return newFacebookPagePosts;
    }

    /**
     * Each log message is tagged with this class's simple name.
     */
    @Override
    public void log( String message )
    {
        FbbUtils.log( getClass().getSimpleName() , message );
    }

    @Override
    public void logError( String message )
    {
        FbbUtils.logError( getClass().getSimpleName() , message );
    }

    @Override
    public void logWarning( String message )
    {
        FbbUtils.logWarning( getClass().getSimpleName() , message );
    }
}

// Endpoint logic of the web API stand-in (see ApiServer): catalogues answered from the data folder's
// JSON files, and in-memory state for devices, uploads, favourites, follows, watermark claims, ERP
// action counts and learned transliterations.
package com.alvolor.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiState {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /** Versioned catalogues: endpoint, data file, then the keys emptied when the client's currentVersion is current. */
    private static final String[][] CATALOGUES = {
            {"getAllBackgroundFramesData", "backgroundFrames.json", "backgroundFrameCategories"},
            {"getAllClipArtsData", "clipArts.json", "clipArtCategories"},
            {"getAllTemplatesData", "templates.json", "templateCategories"},
            {"getAllPatternsData", "patterns.json", "data"},
            {"getAllQuotesData", "quotes.json", "data"},
            {"getWatermarks", "watermarks.json", "watermarks"},
            {"getAllTaggedImageTags", "taggedImageTags.json", "categories", "persons", "keywords"},
            {"getAllCustomFontsData", "customFonts.json"},
    };

    /** Keys whose numbers (alone or in arrays) are ids into another list: key, data file, list key. */
    private static final String[][] REFERENCES = {
            {"category", "taggedImageTags.json", "categories"},
            {"person", "taggedImageTags.json", "persons"},
            {"clipArtCategories", "clipArts.json", "clipArtCategories"},
            {"backgroundFrameCategories", "backgroundFrames.json", "backgroundFrameCategories"},
            {"taggedImages", "taggedImages.json", "taggedImages"},
            {"linkedErpUpdate", "erpUpdates.json", "erpUpdates"},
    };

    private static final List<String> WATERMARK_TYPES = Arrays.asList("INVITE_FRIENDS_IN_CONTACTS", "WATCH_REWARDED_VIDEO",
            "SHARE_ABOUT_MTM_ON_FACEBOOK", "ADS_ONLY_FOR_ONE_YEAR", "BUY_PREMIUM_FOR_ONE_MONTH", "BUY_PREMIUM_FOR_ONE_YEAR",
            "BUY_PREMIUM_FOR_LIFE_TIME");
    private static final String[] SKUS = {null, null, null, "rdwt.ads_only_for_one_year", "rdwt.month", "rdwt.year", "rdwt.life"};

    private final ApiServer server;
    private final Random random = new SecureRandom();
    private final long loadedAt = System.currentTimeMillis();
    private final Map<String, JSONObject> docs = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONArray> records = new LinkedHashMap<String, JSONArray>();
    private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> followers = new HashMap<String, Set<String>>();
    private final List<JSONObject> claims = new ArrayList<JSONObject>();
    private final Map<String, String> learnedWords = new HashMap<String, String>();
    private final Map<String, JSONObject> unicodeMaps = new HashMap<String, JSONObject>();
    private long nextId = 1000;

    ApiState(ApiServer server, File dataFolder) throws IOException {
        this.server = server;
        File[] files = dataFolder.listFiles();
        if (files == null) {
            throw new IOException("data folder not found: " + dataFolder);
        }
        try {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    docs.put(file.getName(), (JSONObject) normalise(readJson(file), loadedAt));
                }
            }
            File saved = server.getWorkFile("devices.json");
            JSONArray known = saved.isFile() ? readJson(saved).getJSONArray("devices") : new JSONArray();
            for (int i = 0; i < known.length(); i++) {
                devices.put(known.getJSONObject(i).getString("uniqueId"), known.getJSONObject(i));
                nextId = Math.max(nextId, known.getJSONObject(i).optLong("rowId") + 1);
            }
        } catch (Exception ex) {
            throw new IOException("bad data in " + dataFolder + ": " + ex.getMessage(), ex);
        }
    }

    private static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Turns relative times (expiresInDays, postedHoursAgo) into absolute ones; keeps new ids above the data's. */
    private Object normalise(Object value, long now) throws Exception {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                normalise(((JSONArray) value).get(i), now);
            }
        } else if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.has("expiresInDays")) {
                o.put("maxDateInUtcMilliseconds", now + (long) (o.getDouble("expiresInDays") * DAY));
            }
            if (o.has("postedHoursAgo")) {
                o.put("_createdAt", now - (long) (o.getDouble("postedHoursAgo") * HOUR));
            }
            nextId = Math.max(nextId, Math.max(o.optLong("id"), o.optLong("rowId")) + 1);
            for (String key : keys(o)) {
                normalise(o.get(key), now);
            }
        }
        return value;
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Object call(String endpoint, JSONObject c, Map<String, byte[]> files) throws Exception {
        if (!endpoint.equals("registerDevice")) {
            checkDevice(c);
        }
        for (String[] catalogue : CATALOGUES) {
            if (catalogue[0].equals(endpoint) && !c.has("apiCallType")) {
                return catalogue(catalogue, c);
            }
        }
        switch (endpoint) {
            case "registerDevice": return register(c);
            case "updateCurrentAppVersionInErp":
                device(c).put("currentAppVersion", c.optString("currentAppVersion"));
                saveDevices();
                return record(endpoint, c);
            case "updateFacebookLoginInformation":
                device(c).put("isConnectedToFacebook", c.optBoolean("isConnectedToFacebook")).put("facebookUserDetails", c.opt("facebookUserDetails"));
                return record(endpoint, c);
            case "uploadCurrentMyWorksInfoToServer": return myWorksInfo(c);
            case "uploadCurrentTranliterationCacheToServer": return learnWords(c);
            case "submitFeedback":
                check(!c.optString("message").trim().isEmpty(), "Please type a message");
                return record(endpoint, c);
            case "reportAppCrash": return record(endpoint, c);
            case "getTrendingWorks": return trendingWorks(c);
            case "getFacebookPagePosts": return pagePosts(c);
            case "getTaggedImages": return taggedImages(c);
            case "toggleFavoriteStatusOfTrendingWork": return toggleFavourite(c);
            case "addExportedImageAsTrending": return addTrending(c, files);
            case "removeExportedImageFromTrending":
                return new JSONObject().put("removed", removeTrending(device(c).getString("uniqueId"), required(c, "exportedEditorImageUniqueId")) != null);
            case "getAllTemplatesData": return communityAuthor(c);
            case "uploadTemplate":
                return "1".equals(c.optString("isCommunityTemplate")) ? uploadCommunityTemplate(c, files) : uploadTemplate(c, files);
            case "insertUserSubmittedTaggedImage": return submitTaggedImage(c, files);
            case "insertWatermarkRemovalHistory":
                return c.optInt("isRestoringPurchase") == 1 ? restorePurchase(c) : claimWatermarkRemoval(c);
            case "getLatestErpUpdate": return latestErpUpdate(c, "DEFAULT", c.optLong("localVersion", 0));
            case "getLatestErpUpdateForDailyNotification": return latestErpUpdate(c, c.optString("timingMethod", "DEFAULT"), 0);
            case "trackErpUpdateActionStatus": return trackErpAction(c);
            case "doUnicodeConversion": return convert(c);
            default:
                throw new ApiServer.ApiError("Unknown endpoint " + endpoint);
        }
    }

    /** Recorded uploads (config or form fields) of one endpoint, oldest first; also at GET /_stub/records/NAME. */
    public synchronized JSONArray getRecords(String endpoint) throws Exception {
        return new JSONArray(records.containsKey(endpoint) ? records.get(endpoint).toString() : "[]");
    }

    private JSONObject record(String endpoint, JSONObject data) throws Exception {
        JSONArray list = records.computeIfAbsent(endpoint, k -> new JSONArray());
        list.put(new JSONObject(data.toString()).put("_receivedAt", System.currentTimeMillis()));
        return new JSONObject().put("recordId", list.length());
    }

    // ------------------------------------------------------------------ devices

    private JSONObject register(JSONObject c) throws Exception {
        JSONObject reply = new JSONObject().put("rowId", nextId++).put("secret", hex(16)).put("uniqueId", "d" + hex(12));
        devices.put(reply.getString("uniqueId"), new JSONObject(reply.toString())
                .put("registeredAt", System.currentTimeMillis()).put("details", new JSONObject(c.toString())));
        saveDevices();
        return reply;
    }

    private void saveDevices() throws Exception {
        Files.write(server.getWorkFile("devices.json").toPath(),
                new JSONObject().put("devices", new JSONArray(devices.values())).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every device credential a request carries must belong to one registered device. */
    private void checkDevice(JSONObject c) throws Exception {
        for (String key : new String[]{"deviceUniqueId", "_deviceUniqueId", "newDeviceUniqueId"}) {
            check(text(c, key) == null || devices.containsKey(text(c, key)), "Unknown device " + text(c, key) + ", please register again");
        }
        String uid = deviceId(c);
        String secret = text(c, "deviceSecret");
        check(secret == null || (uid != null && secret.equals(devices.get(uid).optString("secret"))), "Device secret does not match");
        for (String key : new String[]{"deviceRegistrationCode", "deviceOwner", "newDeviceOwner"}) {
            long code = c.optLong(key, -1);
            JSONObject owner = null;
            for (JSONObject device : devices.values()) {
                owner = device.optLong("rowId") == code ? device : owner;
            }
            check(code <= 0 || (owner != null && (uid == null || uid.equals(owner.optString("uniqueId")))),
                    "Unknown device registration code " + code);
        }
    }

    private static String deviceId(JSONObject c) {
        for (String key : new String[]{"deviceUniqueId", "newDeviceUniqueId", "_deviceUniqueId"}) {
            if (text(c, key) != null) {
                return text(c, key);
            }
        }
        return null;
    }

    /** The registered device that sent the request; an error for unregistered ones. */
    private JSONObject device(JSONObject c) {
        check(deviceId(c) != null, "This request needs a registered device");
        return devices.get(deviceId(c));
    }

    // ------------------------------------------------------------------ catalogues and enrichment

    private JSONObject doc(String name) {
        return docs.computeIfAbsent(name, k -> new JSONObject());
    }

    private JSONArray list(String docName, String key) throws Exception {
        if (doc(docName).optJSONArray(key) == null) {
            doc(docName).put(key, new JSONArray());
        }
        return doc(docName).getJSONArray(key);
    }

    private static JSONObject find(JSONArray list, String key, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) != null && String.valueOf(value).equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject catalogue(String[] catalogue, JSONObject c) throws Exception {
        JSONObject reply = (JSONObject) enrich(null, doc(catalogue[1]));
        if (c.has("currentVersion") && reply.has("version") && c.optLong("currentVersion") == reply.optLong("version")) {
            for (int i = 2; i < catalogue.length; i++) {
                reply.put(catalogue[i], reply.opt(catalogue[i]) instanceof String ? "" : new JSONArray());
            }
        }
        return reply;
    }

    /**
     * Copy for a reply: drops "_" keys, expands id references, fills {ROOT}, adds size / width /
     * height / orientation of served images, sizeInBytes / numberOfItems of downloads, and the
     * ASCII form of texts that lack it.
     */
    private Object enrich(String key, Object value) throws Exception {
        String[] reference = null;
        for (String[] candidate : REFERENCES) {
            reference = candidate[0].equals(key) ? candidate : reference;
        }
        if (reference != null && value instanceof Number) {
            JSONObject target = find(list(reference[1], reference[2]), "id", ((Number) value).longValue());
            return target == null ? JSONObject.NULL : enrich(null, target);
        } else if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                out.put(enrich(key, ((JSONArray) value).get(i)));
            }
            return out;
        } else if (value instanceof String) {
            return ((String) value).replace("{ROOT}", server.getRoot());
        } else if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject out = new JSONObject();
        for (String name : keys((JSONObject) value)) {
            if (!name.startsWith("_")) {
                out.put(name, enrich(name, ((JSONObject) value).get(name)));
            }
        }
        File image = out.optString("url").startsWith("/") ? server.resolve(out.optString("url")) : null;
        int[] size = image == null ? null : server.imageSize(image);
        if (image != null) {
            putIfAbsent(out, "size", image.length());
        }
        if (size != null) {
            putIfAbsent(out, "width", size[0]);
            putIfAbsent(out, "height", size[1]);
            putIfAbsent(out, "orientation", size[0] > size[1] ? "landscape" : "portrait");
        }
        for (String urlKey : new String[]{"archiveToDownloadUrl", "fileToDownloadUrl"}) {
            String url = out.optString(urlKey);
            File file = url.startsWith("/") ? server.resolve(url) : null;
            byte[] zip = file == null && url.startsWith("/") && url.endsWith(".zip") ? server.zipOfFolder(url.substring(0, url.length() - 4)) : null;
            if (file != null || zip != null) {
                putIfAbsent(out, "sizeInBytes", file != null ? file.length() : zip.length);
            }
            if (zip != null) {
                putIfAbsent(out, "numberOfItems", countItems(zip));
            }
        }
        if (out.has("textContentInUnicode") && !out.has("textContentInAscii")) {
            JSONObject map = unicodeMap("MALAYALAM");
            String unicode = out.getString("textContentInUnicode");
            out.put("textContentInAscii", map == null ? unicode : toAscii(unicode, map.getJSONObject("map")));
        }
        return out;
    }

    private static void putIfAbsent(JSONObject o, String key, Object value) throws Exception {
        if (!o.has(key)) {
            o.put(key, value);
        }
    }

    /** Items in a category archive: the templates in configuration.json, or every entry but icon.png. */
    private static int countItems(byte[] zip) throws Exception {
        int items = 0;
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals("configuration.json")) {
                return new JSONObject(new String(ApiServer.readAll(in), StandardCharsets.UTF_8)).length();
            }
            items += entry.getName().equals("icon.png") ? 0 : 1;
        }
        return items;
    }

    // ------------------------------------------------------------------ feeds: trending, page posts, tagged images

    private JSONObject page(List<JSONObject> items, JSONObject c, String listKey) throws Exception {
        int size = Math.max(1, c.optInt("pageSize", 20));
        int index = Math.max(1, c.optInt("pageIndex", c.optInt("pageNumber", 1)));
        JSONArray pageItems = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(items.size(), index * size); i++) {
            pageItems.put(enrich(null, items.get(i)));
        }
        return new JSONObject().put(listKey, pageItems).put("pager", new JSONObject().put("pageIndex", index)
                .put("pageNumber", index).put("pageSize", size).put("totalNumberOfRows", items.size())
                .put("numberOfRows", items.size()).put("totalNumberOfPages", (items.size() + size - 1) / size));
    }

    /** Posts after the request's filters, pinned first, then by favourites (if asked), then newest. */
    private List<JSONObject> feed(JSONArray items, JSONObject c) throws Exception {
        Set<String> hashtags = csv(c.optString("hashtags"));
        int range = Arrays.asList("TODAY", "WEEK", "MONTH").indexOf(c.optString("filterDateRange").toUpperCase());
        long since = range < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - new int[]{1, 7, 30}[range] * DAY;
        long parentPage = c.optLong("parentFacebookPage", -1);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject post = items.getJSONObject(i);
            if ((!c.optBoolean("showOnlyVerifiedPosts") || post.optBoolean("isVerified"))
                    && (parentPage <= 0 || post.optLong("parentFacebookPage") == parentPage) && post.optLong("_createdAt", loadedAt) >= since
                    && (hashtags.isEmpty() || !Collections.disjoint(hashtags, csv(post.optString("hashtags"))))) {
                out.add(post);
            }
        }
        boolean byFavourites = "FAVORITES_FIRST".equals(c.optString("orderByType"));
        Comparator<JSONObject> order = Comparator.comparing((JSONObject o) -> !o.optBoolean("isPinnedPost"))
                .thenComparing(o -> byFavourites ? -o.optInt("numberOfFavorites") : 0)
                .thenComparing(o -> -o.optLong("_createdAt", loadedAt)).thenComparing(o -> -o.optLong("id"));
        out.sort(order);
        return out;
    }

    private JSONObject trendingWorks(JSONObject c) throws Exception {
        JSONObject reply = page(feed(list("trendingWorks.json", "trendingWorks"), c), c, "trendingWorks");
        JSONObject profile = doc("profile.json");
        String uid = text(c, "deviceUniqueId");
        if (uid != null && c.optBoolean("getLatestProfileData")) {
            for (String key : new String[]{"firebaseToken", "facebookUserId", "deviceScreenWidthInPixels", "deviceScreenHeightInPixels"}) {
                devices.get(uid).putOpt(key, c.opt(key));
            }
            reply.put("profileData", profileData(uid, profile));
            if (profile.has("taggedImagesToShowInShortcut")) {
                reply.put("taggedImagesToShowInShortcut", enrich("taggedImages", profile.get("taggedImagesToShowInShortcut")).toString());
            }
            JSONObject latest = profile.optJSONObject("latestAppVersionDetails");
            if (latest != null && latest.optInt("versionCode") > c.optInt("_appVersionCode", Integer.MAX_VALUE)) {
                reply.put("latestAppVersionDetails", enrich(null, latest));
            }
        }
        JSONObject hashtags = profile.optJSONObject("hashtags");
        if (hashtags != null && c.has("hashtagsVersion") && c.optLong("hashtagsVersion") != hashtags.optLong("latestVersion")) {
            reply.put("hashtags", enrich(null, hashtags));
        }
        return reply;
    }

    /** The data folder's profileData plus what this server knows of the device: its works, favourites, entitlements. */
    private JSONObject profileData(String uid, JSONObject profile) throws Exception {
        JSONObject data = (JSONObject) enrich(null, profile.has("profileData") ? profile.getJSONObject("profileData") : new JSONObject());
        JSONArray own = new JSONArray();
        JSONArray trending = list("trendingWorks.json", "trendingWorks");
        for (int i = 0; i < trending.length(); i++) {
            if (uid.equals(trending.getJSONObject(i).optString("_ownerDeviceUniqueId"))) {
                own.put(new JSONObject().put("uniqueIdInDevice", trending.getJSONObject(i).getString("_uniqueIdInDevice"))
                        .put("numberOfFavorites", trending.getJSONObject(i).optInt("numberOfFavorites")));
            }
        }
        JSONArray favourite = new JSONArray();
        for (String workId : favouritesOf(uid)) {
            if (findWork(workId) != null) {
                favourite.put(new JSONObject().put("uniqueId", workId).put("numberOfFavorites", findWork(workId).optInt("numberOfFavorites")));
            }
        }
        data.put("trendingWorksInfo", own).put("favoriteWorksInfo", favourite);
        long[] until = {-1, -1}; // watermark, interstitial; -1 = never claimed
        for (JSONObject claim : claims) {
            if (uid.equals(claim.optString("deviceUniqueId")) && !claim.optBoolean("isConsideredAsFakePurchase")) {
                int kind = claim.optString("type").equals("ADS_ONLY_FOR_ONE_YEAR") ? 1 : 0;
                until[kind] = Math.max(until[kind], claim.optLong("expiresAt"));
                if (claim.optString("type").equals("SHARE_ABOUT_MTM_ON_FACEBOOK")) {
                    data.put("isConnectWithFacebookToRemoveWatermarkUsedAlready", true);
                }
            }
        }
        if (until[0] >= 0) {
            data.put("isWatermarkRemoved", until[0] > System.currentTimeMillis())
                    .put("watermarkRestoreAtTimestampInUtc", until[0] == Long.MAX_VALUE ? 0 : until[0]);
        }
        if (until[1] >= 0) {
            data.put("isInterstitialRemoved", until[1] > System.currentTimeMillis()).put("interstitialRestoreAtTimestampInUtc", until[1]);
        }
        return data;
    }

    private JSONObject pagePosts(JSONObject c) throws Exception {
        JSONObject reply = page(feed(list("facebookPagePosts.json", "facebookPagePosts"), c), c, "facebookPagePosts");
        long version = doc("facebookPagePosts.json").optLong("facebookPagesVersion");
        if (c.optBoolean("getLatestFacebookPages") && c.optLong("facebookPagesVersion") != version) {
            reply.put("facebookPages", enrich(null, list("facebookPagePosts.json", "facebookPages"))).put("facebookPagesVersion", version);
        }
        return reply;
    }

    /** Newest first; persons and categories are id lists, keywords match the image's keywords or tag names. */
    private JSONObject taggedImages(JSONObject c) throws Exception {
        Set<String> persons = csv(c.optString("persons"));
        Set<String> categories = csv(c.optString("categories"));
        Set<String> keywords = csv(c.optString("keywords"));
        JSONArray all = list("taggedImages.json", "taggedImages");
        List<JSONObject> matches = new ArrayList<JSONObject>();
        Set<Long> related = new LinkedHashSet<Long>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject image = (JSONObject) enrich(null, all.getJSONObject(i));
            JSONObject category = image.optJSONObject("category") != null ? image.getJSONObject("category") : new JSONObject();
            JSONObject person = image.optJSONObject("person") != null ? image.getJSONObject("person") : new JSONObject();
            String words = (image.optString("keywords") + "," + category + "," + person).toLowerCase();
            boolean keywordFound = keywords.isEmpty();
            for (String keyword : keywords) {
                keywordFound |= words.contains(keyword);
            }
            if ((persons.isEmpty() || persons.contains(person.optString("id"))) && keywordFound
                    && (categories.isEmpty() || categories.contains(category.optString("id")))) {
                matches.add(all.getJSONObject(i));
                related.add(category.optLong("id"));
            }
        }
        JSONObject reply = page(matches, c, "taggedImages");
        return "1".equals(c.optString("getRelatedCategories")) ? reply.put("relatedCategories", new JSONArray(related)) : reply;
    }

    private JSONObject findWork(String uniqueId) throws Exception {
        JSONObject work = find(list("trendingWorks.json", "trendingWorks"), "uniqueId", uniqueId);
        return work != null ? work : find(list("facebookPagePosts.json", "facebookPagePosts"), "uniqueId", uniqueId);
    }

    /** File behind /apiV1/getTrendingWorkImage/UNIQUE_ID/full|thumb, or null. */
    synchronized File workImageFile(String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject work = parts.length == 5 ? findWork(parts[3]) : null;
        JSONObject image = work == null ? null : work.optJSONObject(parts[4].equals("thumb") ? "thumbnailImage" : "originalImage");
        return image != null && image.optString("url").startsWith("/") ? server.resolve(image.optString("url")) : null;
    }

    private Set<String> favouritesOf(String uid) {
        return favourites.computeIfAbsent(uid, k -> new LinkedHashSet<String>());
    }

    private JSONObject toggleFavourite(JSONObject c) throws Exception {
        String uid = device(c).getString("uniqueId");
        String workId = required(c, "trendingWorkUniqueId");
        JSONObject work = findWork(workId);
        check(work != null, "Unknown trending work " + workId);
        boolean favourite = c.optBoolean("setAsFavorite");
        if (favourite ? favouritesOf(uid).add(workId) : favouritesOf(uid).remove(workId)) {
            work.put("numberOfFavorites", Math.max(0, work.optInt("numberOfFavorites") + (favourite ? 1 : -1)));
        }
        return new JSONObject().put("numberOfFavorites", work.optInt("numberOfFavorites")).put("isFavorite", favourite);
    }

    // ------------------------------------------------------------------ uploads

    private JSONObject addTrending(JSONObject c, Map<String, byte[]> files) throws Exception {
        String uid = device(c).getString("uniqueId");
        String inDevice = required(c, "exportedEditorImageUniqueId");
        byte[] image = requiredFile(files, "file");
        JSONObject previous = removeTrending(uid, inDevice);
        String uniqueId = "tw" + hex(8);
        String url = server.saveFile("/uploads/trending/" + uniqueId + extension(image), image);
        JSONObject original = new JSONObject().put("url", url).putOpt("orientation", text(c, "orientation"));
        for (String key : new String[]{"width", "height"}) {
            original.putOpt(key, c.has(key) ? c.optInt(key) : null);
        }
        JSONObject work = new JSONObject().put("id", nextId++).put("uniqueId", uniqueId)
                .put("caption", c.optString("caption")).put("captionLanguage", c.optString("captionLanguage", "MALAYALAM"))
                .put("hashtags", c.optString("hashtags")).put("isPinnedPost", false).put("isVerified", false)
                .put("numberOfFavorites", previous == null ? 0 : previous.optInt("numberOfFavorites"))
                .put("hasTransparency", "1".equals(c.optString("hasTransparency"))).put("showInGifFeedOnly", false)
                .put("originalImage", original).put("thumbnailImage", new JSONObject().put("url", url))
                .put("_createdAt", System.currentTimeMillis()).put("_ownerDeviceUniqueId", uid).put("_uniqueIdInDevice", inDevice);
        list("trendingWorks.json", "trendingWorks").put(work);
        addHashtags(c.optString("hashtagsToInsert"));
        return new JSONObject().put("trendingWork", enrich(null, work));
    }

    /** Takes a device's own trending work off the list; returns it, or null if there was none. */
    private JSONObject removeTrending(String uid, String inDevice) throws Exception {
        JSONArray works = list("trendingWorks.json", "trendingWorks");
        for (int i = works.length() - 1; i >= 0; i--) {
            JSONObject work = works.getJSONObject(i);
            if (uid.equals(work.optString("_ownerDeviceUniqueId")) && inDevice.equals(work.optString("_uniqueIdInDevice"))) {
                works.remove(i);
                return work;
            }
        }
        return null;
    }

    /** New hashtags join the list sent with getTrendingWorks, under a new version. */
    private void addHashtags(String csvText) throws Exception {
        if (!doc("profile.json").has("hashtags")) {
            doc("profile.json").put("hashtags", new JSONObject().put("latestVersion", 1000001).put("keywords", ""));
        }
        JSONObject hashtags = doc("profile.json").getJSONObject("hashtags");
        Set<String> all = csv(hashtags.optString("keywords"));
        if (all.addAll(csv(csvText))) {
            hashtags.put("keywords", String.join(",", all)).put("latestVersion", hashtags.optLong("latestVersion") + 1);
        }
    }

    /** Admin upload: the template joins its category's archive folder, and the catalogue version goes up. */
    private JSONObject uploadTemplate(JSONObject c, Map<String, byte[]> files) throws Exception {
        device(c);
        JSONObject category = find(list("templates.json", "templateCategories"), "id", c.optLong("templateCategoryId", -1));
        String name = c.optString("templateDisplayName").trim();
        check(category != null, "Unknown template category");
        check(name.length() > 3, "display name must be more than 3 letters");
        JSONObject configuration = new JSONObject(required(c, "templateConfiguration"));
        String archive = category.optString("archiveToDownloadUrl");
        check(archive.startsWith("/") && archive.endsWith(".zip") && server.resolve(archive) == null,
                "The archive of this category cannot take new templates");
        String folder = archive.substring(0, archive.length() - 4);
        String key = name.replaceAll("[^A-Za-z0-9]+", "_");
        File existing = server.resolve(folder + "/configuration.json");
        JSONObject all = (existing == null ? new JSONObject() : readJson(existing)).put(key, configuration);
        server.saveFile(folder + "/configuration.json", all.toString().getBytes(StandardCharsets.UTF_8));
        byte[] thumbnail = requiredFile(files, "file");
        server.saveFile(folder + "/" + key + extension(thumbnail), thumbnail);
        JSONArray layers = new JSONArray(c.optString("imageLayersAsBitmapBase64", "[]"));
        for (int i = 0; i < layers.length(); i++) {
            byte[] layer = Base64.getMimeDecoder().decode(layers.getJSONObject(i).optString("bitmapImage"));
            server.saveFile(folder + "/" + key + "_layer_" + layers.getJSONObject(i).optInt("layerId") + extension(layer), layer);
        }
        doc("templates.json").put("version", doc("templates.json").optLong("version", 1) + 1);
        JSONObject reply = new JSONObject().put("templateCategoryId", category.optLong("id")).put("filename", key)
                .put("version", doc("templates.json").optLong("version"));
        record("uploadTemplate", reply);
        return reply;
    }

    private JSONObject uploadCommunityTemplate(JSONObject c, Map<String, byte[]> files) throws Exception {
        String uid = device(c).getString("uniqueId");
        byte[] archive = requiredFile(files, "file");
        String uniqueId = "ct" + hex(8);
        String zipUrl = server.saveFile("/uploads/community_templates/" + uniqueId + ".zip", archive);
        byte[] image = files.containsKey("image") ? files.get("image") : null;
        String imageUrl = image == null ? "" : "{ROOT}" + server.saveFile("/uploads/community_templates/" + uniqueId + extension(image), image);
        JSONObject template = new JSONObject().put("rowId", nextId++).put("draftTemplateId", c.optLong("draftTemplateId"))
                .put("draftTemplateUniqueId", uniqueId).put("createdAtTimestampInUtc", System.currentTimeMillis())
                .put("authorInfo", new JSONObject(c.optString("authorInfoJson", "{}")))
                .put("originalImageInfo", new JSONObject(c.optString("originalImageInfoJson", "{}")))
                .put("numberOfDownloads", 0).put("hashtags", new JSONArray(csv(c.optString("hashtags"))))
                .put("downloadUrl", "{ROOT}" + zipUrl).put("authorProfilePictureUrl", "").put("thumbnailImageUrl", imageUrl)
                .put("_authorId", c.optString("ownerRegisteredFbId", uid)).put("_ownerDeviceUniqueId", uid);
        list("communityTemplates.json", "communityTemplates").put(template);
        addHashtags(c.optString("hashtags"));
        return (JSONObject) enrich(null, template);
    }

    /** getAllTemplatesData with apiCallType: author info, follow and unfollow of a community template's author. */
    private JSONObject communityAuthor(JSONObject c) throws Exception {
        String type = c.optString("apiCallType");
        check(Arrays.asList("getAuthorInfo", "doFollowAuthor", "doUnfollowAuthor").contains(type), "Unknown apiCallType " + type);
        JSONArray templates = list("communityTemplates.json", "communityTemplates");
        JSONObject template = find(templates, "draftTemplateUniqueId", c.optString("authorOfCommunityTemplateDraftTemplateUniqueId"));
        String userId = c.optJSONObject("loggedInUserInfo") == null ? null : text(c.getJSONObject("loggedInUserInfo"), "id");
        JSONObject reply = new JSONObject();
        if (template == null && type.equals("getAuthorInfo")) {
            return reply;
        }
        check(template != null, "Unknown community template");
        String author = template.optString("_authorId");
        Set<String> fans = followers.computeIfAbsent(author, k -> new LinkedHashSet<String>());
        if (!type.equals("getAuthorInfo")) {
            check(userId != null, "Please login via Facebook to follow authors");
            check(!author.equals(userId), "You cannot follow yourself");
            if (type.equals("doFollowAuthor")) {
                reply.put(fans.add(userId) ? "followingCreated" : "alreadyFollowed", 1);
            } else {
                reply.put(fans.remove(userId) ? "unfollowed" : "alreadyUnfollowed", 1);
            }
        }
        JSONObject info = template.optJSONObject("authorInfo") != null ? template.getJSONObject("authorInfo") : new JSONObject();
        int count = 0;
        for (int i = 0; i < templates.length(); i++) {
            count += author.equals(templates.getJSONObject(i).optString("_authorId")) ? 1 : 0;
        }
        return reply.put("authorInfo", new JSONObject().put("authorName", info.optString("authorName"))
                .put("aboutMe", info.optString("aboutMe", info.optString("description")))
                .put("shallHidePhoneNumber", info.optBoolean("shallHidePhoneNumber")).put("numberOfFollowers", fans.size())
                .put("numberOfTemplates", count).put("isSameUser", author.equals(userId)).put("isFollowedByUser", fans.contains(userId) ? 1 : 0));
    }

    private JSONObject submitTaggedImage(JSONObject c, Map<String, byte[]> files) throws Exception {
        byte[] image = requiredFile(files, "file");
        check(find(list("taggedImageTags.json", "categories"), "id", c.optLong("category", -1)) != null
                && find(list("taggedImageTags.json", "persons"), "id", c.optLong("person", -1)) != null, "Unknown person or category");
        String uniqueId = "ti" + hex(8);
        String url = server.saveFile("/uploads/tagged_images/" + uniqueId + extension(image), image);
        JSONObject tagged = new JSONObject().put("id", nextId++).put("uniqueId", uniqueId).put("keywords", c.optString("remarks"))
                .put("category", c.optLong("category")).put("person", c.optLong("person"))
                .put("originalImage", new JSONObject().put("url", url)).put("thumbnailImage", new JSONObject().put("url", url));
        list("taggedImages.json", "taggedImages").put(tagged);
        record("insertUserSubmittedTaggedImage", new JSONObject(c.toString()).put("url", url));
        return (JSONObject) enrich(null, tagged);
    }

    private JSONObject myWorksInfo(JSONObject c) throws Exception {
        JSONObject device = device(c);
        JSONObject works = device.optJSONObject("myWorksInfo") != null ? device.getJSONObject("myWorksInfo") : new JSONObject();
        JSONObject received = c.optJSONObject("myWorksInfo") != null ? c.getJSONObject("myWorksInfo") : new JSONObject();
        for (String key : keys(received)) {
            works.put(key, received.get(key));
        }
        device.put("myWorksInfo", works).put("myWorksCount", c.optInt("myWorksCount"));
        record("uploadCurrentMyWorksInfoToServer", c);
        return new JSONObject().put("numberOfWorksKnown", works.length());
    }

    // ------------------------------------------------------------------ watermark removal and purchases

    private JSONObject claimWatermarkRemoval(JSONObject c) throws Exception {
        String uid = device(c).getString("uniqueId");
        String type = c.optString("type");
        check(WATERMARK_TYPES.contains(type), "Unknown watermark removal type " + type);
        String sku = SKUS[WATERMARK_TYPES.indexOf(type)];
        JSONObject remarks = c.optString("remarks").trim().startsWith("{") ? new JSONObject(c.optString("remarks")) : new JSONObject();
        String orderId = remarks.optString("orderId");
        boolean fake = type.equals("SHARE_ABOUT_MTM_ON_FACEBOOK") && text(remarks, "id") == null;
        if (sku != null) {
            fake = !orderId.startsWith("GPA.") || !sku.equals(remarks.optString("productId"));
            for (JSONObject claim : claims) {
                fake |= orderId.equalsIgnoreCase(claim.optString("orderId")) && !uid.equals(claim.optString("deviceUniqueId"));
            }
        }
        long from = remarks.optLong("purchaseTime", System.currentTimeMillis());
        long expiresAt = type.endsWith("ONE_MONTH") ? from + 30 * DAY : type.endsWith("ONE_YEAR") ? from + 365 * DAY : Long.MAX_VALUE;
        JSONObject claim = new JSONObject().put("deviceUniqueId", uid).put("type", type).put("orderId", orderId)
                .put("remarks", c.optString("remarks")).put("isConsideredAsFakePurchase", fake).put("expiresAt", expiresAt);
        claims.add(claim);
        record("insertWatermarkRemovalHistory", claim);
        return new JSONObject().put("isConsideredAsFakePurchase", fake).put("claimId", claims.size());
    }

    /** Restore by order id: only a purchase recorded here before, and still valid, moves to the asking device. */
    private JSONObject restorePurchase(JSONObject c) throws Exception {
        String uid = device(c).getString("uniqueId");
        String purchaseId = c.optString("purchaseId").trim().toUpperCase();
        JSONObject found = null;
        for (JSONObject claim : claims) {
            found = !claim.optBoolean("isConsideredAsFakePurchase") && purchaseId.equalsIgnoreCase(claim.optString("orderId")) ? claim : found;
        }
        JSONObject reply = new JSONObject();
        if (found == null || found.optLong("expiresAt") < System.currentTimeMillis()) {
            return reply.put("isUpdated", 0).put("restoreFailedMessage",
                    found == null ? "No purchase with id " + purchaseId + " was found" : "Purchase " + purchaseId + " has expired");
        }
        record("restorePurchase", new JSONObject().put("purchaseId", purchaseId).put("from", found.optString("deviceUniqueId")).put("to", uid));
        found.put("deviceUniqueId", uid);
        boolean ads = found.optString("type").equals("ADS_ONLY_FOR_ONE_YEAR");
        return reply.put("isUpdated", 1).put("isInterstitialRemoved", ads).put("isWatermarkRemoved", !ads)
                .put("restoreSuccessMessage", "Purchase " + purchaseId + " restored to this device. Please restart the app to take effect.");
    }

    // ------------------------------------------------------------------ ERP updates

    /** Newest update of the timing method, newer than the client's, valid for its app version and not expired. */
    private JSONObject latestErpUpdate(JSONObject c, String timingMethod, long newerThan) throws Exception {
        int appVersion = c.optInt("appVersionCode", c.optInt("_appVersionCode", 0));
        JSONArray updates = list("erpUpdates.json", "erpUpdates");
        JSONObject best = null;
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            if (update.optString("timingMethod", "DEFAULT").equalsIgnoreCase(timingMethod) && update.optLong("id") > newerThan
                    && (appVersion == 0 || (appVersion >= update.optInt("minimumAppVersionCode", 0)
                    && appVersion <= update.optInt("maximumAppVersionCode", Integer.MAX_VALUE)))
                    && update.optLong("maxDateInUtcMilliseconds", Long.MAX_VALUE) >= System.currentTimeMillis()
                    && (best == null || update.optLong("id") > best.optLong("id"))) {
                best = update;
            }
        }
        return best == null ? new JSONObject() : new JSONObject().put("erpUpdate", enrich(null, best));
    }

    private JSONObject trackErpAction(JSONObject c) throws Exception {
        JSONObject update = find(list("erpUpdates.json", "erpUpdates"), "id", c.optLong("erpUpdateId", -1));
        check(update != null, "Unknown ERP update " + c.opt("erpUpdateId"));
        update.put("_numberOfActions", update.optInt("_numberOfActions") + 1);
        record("trackErpUpdateActionStatus", c);
        return new JSONObject().put("erpUpdateId", update.optLong("id")).put("numberOfActions", update.optInt("_numberOfActions"));
    }

    // ------------------------------------------------------------------ text services

    private JSONObject unicodeMap(String language) throws Exception {
        File file = unicodeMaps.containsKey(language) ? null : server.getUnicodeMapFile(language);
        if (file != null) {
            unicodeMaps.put(language, readJson(file));
        }
        return unicodeMaps.get(language);
    }

    private JSONObject convert(JSONObject c) throws Exception {
        String text = required(c, "text");
        String language = c.optString("localeLanguage", "MALAYALAM").toUpperCase();
        JSONObject map = unicodeMap(language);
        check(map != null, "No unicode to ASCII map for " + language);
        return new JSONObject().put("textInAscii", toAscii(text, map.getJSONObject("map"))).put("font", map.optString("font"));
    }

    /**
     * UnicodeToAsciiConverter's rule: greedy 3/2/1-character keys; pre-base signs go before their
     * consonant, or before the consonant and a pending ra-sign ("flag" in the app).
     */
    static String toAscii(String text, JSONObject map) {
        StringBuilder out = new StringBuilder();
        boolean raPending = false;
        int i = 0;
        while (i < text.length()) {
            int length = 3;
            while (length > 1 && (i + length > text.length() || !map.has(text.substring(i, i + length)))) {
                length--;
            }
            String key = text.substring(i, i + length);
            String value = map.optString(key, null);
            i += length;
            int back = raPending ? 2 : 1;
            raPending = false;
            if (value == null || value.isEmpty()) {
                out.append(value == null ? key : "");
            } else if (key.equals("\u0d48")) {
                insertBefore(out, back, value, "");
            } else if (key.equals("\u0d4a") || key.equals("\u0d4b") || key.equals("\u0d4c")) {
                insertBefore(out, back, value.substring(0, 1), value.length() > 1 ? value.substring(1, 2) : "");
            } else if (key.equals("\u0d4d\u0d2f\u0d47") || key.equals("\u0d4d\u0d2f\u0d46")) {
                insertBefore(out, 1, value.substring(0, 1), value.length() > 1 ? value.substring(1, 2) : "");
            } else if (key.equals("\u0d46") || key.equals("\u0d47") || key.equals("\u0d4d\u0d30")) {
                insertBefore(out, back, value.substring(0, 1), "");
                raPending = key.equals("\u0d4d\u0d30");
            } else {
                out.append(value);
            }
        }
        return out.toString();
    }

    private static void insertBefore(StringBuilder out, int back, String before, String after) {
        out.insert(Math.max(0, out.length() - back), before).append(after);
    }

    private JSONObject learnWords(JSONObject c) throws Exception {
        JSONObject words = c.optJSONObject("words") != null ? c.getJSONObject("words") : new JSONObject();
        for (String key : keys(words)) {
            learnedWords.put(key, words.optString(key));
        }
        record("uploadCurrentTranliterationCacheToServer", c);
        return new JSONObject().put("numberOfWords", words.length()).put("numberOfWordsKnown", learnedWords.size());
    }

    /** Input-tools reply ["SUCCESS",[[text,[candidates],[],{}]]]: learned candidates, else the word itself. */
    synchronized JSONArray transliterate(Map<String, String> form) throws Exception {
        String text = form.containsKey("text") ? form.get("text") : "";
        int max = form.containsKey("num") && form.get("num").matches("\\d+") ? Math.max(1, Integer.parseInt(form.get("num"))) : 3;
        List<String> candidates = new ArrayList<String>(csvExact(learnedWords.containsKey(text) ? learnedWords.get(text) : ""));
        if (candidates.isEmpty()) {
            candidates.add(text);
        }
        JSONArray entry = new JSONArray().put(text).put(new JSONArray(candidates.subList(0, Math.min(max, candidates.size()))))
                .put(new JSONArray()).put(new JSONObject());
        return new JSONArray().put("SUCCESS").put(new JSONArray().put(entry));
    }

    // ------------------------------------------------------------------ helpers

    private static Iterable<String> keys(JSONObject o) {
        List<String> names = new ArrayList<String>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new ApiServer.ApiError(message);
        }
    }

    private static String text(JSONObject o, String key) {
        Object value = o.opt(key);
        String s = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    private static String required(JSONObject c, String key) {
        check(text(c, key) != null, "Missing " + key);
        return text(c, key);
    }

    private static byte[] requiredFile(Map<String, byte[]> files, String name) {
        check(files.containsKey(name) && files.get(name).length > 0, "No file received in field " + name);
        return files.get(name);
    }

    /** Lower-case, '#'-less, trimmed, non-empty items of a comma-separated list. */
    private static Set<String> csv(String text) {
        return csvExact(text.replace("#", "").toLowerCase());
    }

    private static Set<String> csvExact(String text) {
        Set<String> items = new LinkedHashSet<String>();
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String extension(byte[] data) {
        return data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? ".png"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? ".gif" : ".jpg";
    }

    private String hex(int bytes) {
        return String.format("%0" + (2 * bytes) + "x", new java.math.BigInteger(8 * bytes, random));
    }
}

/*
 * Fetches video lists from the YouTube Data API and inserts each video as a row through a
 * ContentResolver, tagged with a local channel id. loadSearchResults and loadPlaylistItems read
 * their parameters from a source Uri, page through the API and insert rows. loadUploadsFromChannel
 * finds a channel's uploads playlist and hands it to loadPlaylistItems. For each channel, two
 * SharedPreferences files keep the item limit and the next page token between calls; update mode
 * uses them to fetch one more page. Failures set errorMessage and errorCode through setError
 * instead of throwing.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;

public final class YouTubeLoader
{
    private Context context;
    /**
     * Built once in the constructor; every load method sends its requests through it.
     */
    com.google.api.services.youtube.YouTube youtubeService;
    private long channelId = -1;
    /**
     * Empty until setError runs; it then holds the localized error text, with the numeric code
     * added when the code is positive.
     */
    String errorMessage = "";
    private int errorCode = 0;

    /**
     * Item limit used when no value is stored for a channel.
     */
    private static int defaultMaxItems = 50;

    /**
     * Chooses the page size for the next request. A null or empty token means a first page, which
     * is always 50. In update mode a follow-up page is 10. Otherwise the size is what is left of
     * maxItems, capped at 50. For example, maxItems 120 with 100 loaded gives 20, and with 120 or
     * more loaded it falls back to 10.
     */
    private static long computeMaxResults(boolean updateMode,
                                          String pageToken,
                                          int itemCount,
                                          int maxItems) {
        if (pageToken == null) return 50L;
        if (pageToken.isEmpty()) return 50L;

        if (updateMode) return 10L;

        final long maxItemsLeft = maxItems - itemCount;
        if (maxItemsLeft >= 50) return 50L;
        if (maxItems > itemCount) return maxItemsLeft;

        return 10L;
    }

    static void saveMaxItems(Context context, long channelId, int maxItems) {

        // String.valueOf of a long is never null or empty, so only a null context skips the write.
        final String channelIdStr = String.valueOf(channelId);
        if (context != null &&
                channelIdStr != null &&
                channelIdStr.length() > 0) {
            // Keyed by the decimal channel id; getMaxItems reads the same file and key.
            SharedPreferences prefs = context.getSharedPreferences(
                    "com.mivorio.dev729177.app802314.YouTubeConnector.maxItems",
                    0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt(channelIdStr, maxItems);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns the stored limit for the channel, or defaultMaxItems (50) when nothing is stored or
     * context is null.
     */
    static int getMaxItems(Context context, long channelId) {
        final String channelIdStr = String.valueOf(channelId);
        int maxItems = defaultMaxItems;

        if (context != null &&
                channelIdStr != null &&
                channelIdStr.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "com.mivorio.dev729177.app802314.YouTubeConnector.maxItems",
                    0);
            if (prefs != null) {
                maxItems = prefs.getInt(channelIdStr, maxItems);
            }
        }

        return maxItems;
    }

    /**
     * Runs after an update-mode page and raises the stored limit by one page, so the next full
     * load keeps the extra items. Nothing is stored when the page added no items.
     */
    private void updateMaxItems(int itemCount, int maxItems,
                                int resultsPerPage, int totalResults,
                                long channelId) {
        if (itemCount > 0) {
            int itemsLeft = maxItems + resultsPerPage;
            // round up to a whole number of pages of the total result count
            if (itemsLeft > totalResults && totalResults > 0 && resultsPerPage > 0) {
                // Example: maxItems 100, resultsPerPage 20 and totalResults 90 give 120, which is
                // more than 90. So pageNumber is 4 and itemsLeft is 4*20+20 = 100.
                final int pageNumber = totalResults / resultsPerPage;
                itemsLeft = pageNumber * resultsPerPage + resultsPerPage;
            }
            saveMaxItems(context, channelId, itemsLeft);
        }
    }

    /**
     * Stores the token for the channel. SharedPreferences treats a null value as removing the key,
     * so after the last page a later update-mode load finds no token and returns early.
     */
    private static void saveNextPageToken(Context context, long channelId,
                                          String nextPageToken) {
        final String channelIdStr = String.valueOf(channelId);

        if (context != null &&
                channelIdStr != null &&
                channelIdStr.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev729177.app802314.YouTubeConnector.nextPageTokens",
                0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putString(channelIdStr, nextPageToken);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns null when no token is stored or context is null; update mode treats null as nothing
     * left to load.
     */
    private static String getNextPageToken(Context context, long channelId)
    {
        final String channelIdStr = String.valueOf(channelId);
        String pageToken = null;

        if (context != null &&
                channelIdStr != null &&
                channelIdStr.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev729177.app802314.YouTubeConnector.nextPageTokens",
                0);
            if (prefs != null)
                pageToken = prefs.getString(channelIdStr, null);
        }

        return pageToken;
    }

    /**
     * Always replaces errorMessage, but errorCode changes only for a positive code. Example: code
     * 54 gives the resource text followed by " (54)".
     */
    final void setError(int code) {
        errorMessage =
            context.getResources().getString(R.string.youtube_data_error);
        if (code > 0) {
            errorMessage = errorMessage + " (" + code + ")";
            errorCode = code;
        }
    }

    /**
     * Tries the maxres thumbnail, then high, then default. Returns null when none is set, and
     * insertVideo stores that as "".
     */
    private static String pickThumbnailUrl(com.google.api.services.youtube.model.ThumbnailDetails thumbs) {
        if (thumbs != null) {
            com.google.api.services.youtube.model.Thumbnail maxResThumb = thumbs.getMaxres();
            if (maxResThumb == null)
                maxResThumb = thumbs.getHigh();
            if (maxResThumb == null)
                maxResThumb = thumbs.getDefault();

            if (maxResThumb != null) {
                return maxResThumb.getUrl();
            }
        }
        return null;
    }

    private static void insertVideo(ContentResolver cr, long channelId,
                                    String videoId, String videoTitle,
                                    String videoDescription,
                                    String videoPubDate,
                                    String thumbnailUrl) {
        // Every column is filled, with null values turned into "", so each inserted row has the
        // same set of keys.
        final ContentValues values = new ContentValues();
        values.put("channel_id", Long.valueOf(channelId));

        if (videoId != null) {
            values.put("video_id", videoId);
        } else {
            values.put("video_id", "");
        }

        if (videoTitle != null) {
            values.put("title", videoTitle);
        } else {
            values.put("title", "");
        }

        if (videoDescription != null) {
            values.put("description", videoDescription);
        } else {
            values.put("description", "");
        }

        if (videoPubDate != null) {
            values.put("pubdate", videoPubDate);
        } else {
            values.put("pubdate", "");
        }

        if (thumbnailUrl != null) {
            values.put("thumb", thumbnailUrl);
        } else {
            values.put("thumb", "");
        }

        cr.insert(YouTubeContract.Videos.CONTENT_URI, values);
    }

    private void handleApiError(com.google.api.client.googleapis.json.GoogleJsonResponseException apiException) {
        // Stays 99 when the response has no error details or no reason listed here. The loop stops
        // at the first reason it knows, so "quotaExceeded" followed by "keyInvalid" gives 58.
        int errorCode = 99;
        if (apiException.getDetails() != null && apiException.getDetails().getErrors() != null)
        for (com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo rule :
                apiException.getDetails().getErrors()) {
            String errMsg = rule.getReason();
            if (errMsg.equals("keyInvalid")) {
                errorCode = 53;
                break;
            }
            if (errMsg.equals("playlistNotFound")) {
                errorCode = 54;
                break;
            }
            if (errMsg.equals("playlistItemsNotAccessible")) {
                errorCode = 57;
                break;
            }
            if (errMsg.equals("quotaExceeded")) {
                errorCode = 58;
                break;
            }
            if (errMsg.equals("accessNotConfigured")) {
                errorCode = 59;
                break;
            }
        }

        setError(errorCode);
    }

    /**
     * Returns true if at least one response came back, even one with no items, or if update mode
     * finds no stored token. Returns false for a null Uri, a missing q or key (error 52), or any
     * exception.
     */
    final boolean loadSearchResults(Uri sourceUri, long channelId,
                                    ContentResolver cr,
                                    boolean updateMode) {
        if (sourceUri == null) return false;

        String encodedQuery;

        // part and fields fall back to defaults when missing or empty. The default fields ask only
        // for what insertVideo and the paging code read.
        encodedQuery = sourceUri.getQueryParameter("part");
        String part = encodedQuery;
        if (part == null || "".equals(encodedQuery)) {
            part = "snippet";
        }

        encodedQuery = sourceUri.getQueryParameter("fields");
        String fields = encodedQuery;
        if (fields == null || "".equals(fields)) {
            fields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
        }

        encodedQuery = sourceUri.getQueryParameter("q");
        String query = encodedQuery;
        if (query == null || "".equals(encodedQuery)) {
            setError(52);
            return false;
        }

        encodedQuery = sourceUri.getQueryParameter("key");
        String apiKey = encodedQuery;
        if (apiKey == null || "".equals(encodedQuery)) {
            setError(52);
            return false;
        }

        // Read before the loop, so the limit stays fixed while paging.
        final int maxItems = YouTubeLoader.getMaxItems(context, channelId);

        try {

            final com.google.api.services.youtube.YouTube.Search.List request =
                    youtubeService.search().list(java.util.Collections.singletonList(part));


            request.setKey(apiKey);
            request.setQ(query);

            request.setType(java.util.Collections.singletonList("video"));
            request.setFields(fields);

            // A full load starts at the first page with no token. Update mode continues from the
            // token saved by the previous load.
            String pageToken = (updateMode) ? getNextPageToken(context, channelId) : null;
            // Records whether update mode started from a stored token; the check below uses it to
            // detect that the stored page turned out empty.
            final boolean canLoadMore = pageToken != null;
            // nothing stored to continue from
            if (updateMode && pageToken == null) {
                return true;
            }
            int pageCount = 0;
            int totalResults = 0;
            int resultsPerPage = 0;
            boolean loadedAtLeastOnePage = false;

            // In update mode the loop condition fails after one pass unless updateMode is switched
            // off below, so only one page of 10 is fetched. In full mode it keeps paging until
            // there is no next token or maxItems items have been counted.
            do {
                request.setPageToken(pageToken);
                request.setMaxResults(computeMaxResults(updateMode,
                    pageToken, pageCount, maxItems));

                final com.google.api.services.youtube.model.SearchListResponse result = request.execute();
                if (result != null) {
                    List<com.google.api.services.youtube.model.SearchResult> items = result.getItems();
                    int pageSize;

                    if (items != null && !items.isEmpty()) {
                        loadedAtLeastOnePage = true;

                        for (com.google.api.services.youtube.model.SearchResult item :
                                items) {
                            // A null id, snippet or publish date throws here and ends in the
                            // generic catch with code 99.
                            insertVideo(cr, channelId,
                                item.getId().getVideoId(),
                                item.getSnippet().getTitle(),
                                item.getSnippet().getDescription(),
                                item.getSnippet().getPublishedAt().toStringRfc3339(),
                                pickThumbnailUrl(item.getSnippet().getThumbnails()));
                        }

                        // pageCount counts items, not pages. It is capped at totalResults below,
                        // so a page that reports more items cannot push it past the total.
                        pageCount += items.size();
                        pageSize = items.size();
                    } else {
                        pageSize = 0;
                        loadedAtLeastOnePage = true;
                    }

                    final com.google.api.services.youtube.model.PageInfo pageInfo = result.getPageInfo();
                    if (pageInfo != null) {
                        // These keep the last page's values, which updateMaxItems uses after the
                        // loop.
                        totalResults = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();

                        if (pageCount > totalResults && totalResults > 0) {
                            pageCount = totalResults;
                        }
                    }

                    pageToken = result.getNextPageToken();

                    // If the stored token led to an empty last page, update mode is dropped and
                    // the token is set to "". The loop then runs again as a full load from the
                    // first page, with a page size of 50.
                    if (updateMode && canLoadMore && pageSize == 0 &&
                            pageToken == null) {
                        updateMode = false;
                        pageToken = "";
                    }
                }
            } while (pageToken != null && pageCount < maxItems && !updateMode);

            // updateMode is still true here only after a finished update-mode pass; a load that
            // fell back to a full load skips this.
            if (updateMode) {
                updateMaxItems(pageCount, maxItems, resultsPerPage,
                    totalResults, channelId);
            }
            // Saves the last token seen, or null at the end of the list, so the next update-mode
            // call continues from here.
            saveNextPageToken(context, channelId, pageToken);

            return loadedAtLeastOnePage;
        }
        catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            // Known API reasons map to their own codes; every other failure becomes 99.
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

    /**
     * Follows the same flow as loadSearchResults but lists playlist items, requiring playlistId
     * instead of q. The video id comes from the snippet's resourceId.
     */
    final boolean loadPlaylistItems(Uri sourceUri, long channelId,
                                    ContentResolver cr,
                                    boolean updateMode) {
        if (sourceUri == null) return false;

        String encodedQuery;

        encodedQuery = sourceUri.getQueryParameter("part");
        String part = encodedQuery;
        if (part == null || "".equals(encodedQuery)) {
            part = "snippet";
        }

        encodedQuery = sourceUri.getQueryParameter("fields");
        String fields = encodedQuery;
        if (fields == null || "".equals(fields)) {
            fields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
        }

        encodedQuery = sourceUri.getQueryParameter("playlistId");
        String playlistId = encodedQuery;
        if (playlistId == null || "".equals(encodedQuery)) {
            setError(52);
            return false;
        }

        encodedQuery = sourceUri.getQueryParameter("key");
        String apiKey = encodedQuery;
        if (apiKey == null || "".equals(encodedQuery)) {
            setError(52);
            return false;
        }

        final int maxItems = YouTubeLoader.getMaxItems(context, channelId);

        try {

            final com.google.api.services.youtube.YouTube.PlaylistItems.List request =
                youtubeService.playlistItems().list(java.util.Collections.singletonList(part));

            request.setPlaylistId(playlistId);
            request.setKey(apiKey);
            request.setFields(fields);

            String pageToken = (updateMode) ? getNextPageToken(context, channelId) : null;
            final boolean canLoadMore = pageToken != null;
            // nothing stored to continue from
            if (updateMode && pageToken == null) {
                return true;
            }
            int pageCount = 0;
            int totalResults = 0;
            int resultsPerPage = 0;

            boolean loadedAtLeastOnePage = false;
            do {
                request.setPageToken(pageToken);
                request.setMaxResults(computeMaxResults(updateMode,
                    pageToken, pageCount, maxItems));

                final com.google.api.services.youtube.model.PlaylistItemListResponse result = request.execute();
                if (result != null) {
                    List<com.google.api.services.youtube.model.PlaylistItem> items = result.getItems();
                    int pageSize;

                    if (items != null && !items.isEmpty()) {
                        loadedAtLeastOnePage = true;

                        for (com.google.api.services.youtube.model.PlaylistItem item :
                                items) {
                            insertVideo(cr, channelId,
                                item.getSnippet().getResourceId().getVideoId(),
                                item.getSnippet().getTitle(),
                                item.getSnippet().getDescription(),
                                item.getSnippet().getPublishedAt().toStringRfc3339(),
                                pickThumbnailUrl(item.getSnippet().getThumbnails()));
                        }

                        pageCount += items.size();
                        pageSize = items.size();
                    } else {
                        pageSize = 0;
                        loadedAtLeastOnePage = true;
                    }

                    final com.google.api.services.youtube.model.PageInfo pageInfo = result.getPageInfo();
                    if (pageInfo != null) {
                        totalResults = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();

                        if (pageCount > totalResults && totalResults > 0) {
                            pageCount = totalResults;
                        }
                    }

                    pageToken = result.getNextPageToken();

                    // Same fallback as in loadSearchResults: an empty page at the stored token
                    // restarts a full load from the first page.
                    if (updateMode && canLoadMore && pageSize == 0 &&
                            pageToken == null) {
                        updateMode = false;
                        pageToken = "";
                    }
                }
            }
            while (pageToken != null && pageCount < maxItems && !updateMode);

            if (updateMode) {
                updateMaxItems(pageCount, maxItems, resultsPerPage,
                        totalResults, channelId);
            }
            saveNextPageToken(context, channelId, pageToken);

            return loadedAtLeastOnePage;
        }
        catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

    /**
     * Finds a channel by forUsername or id; at least one is required, else error 52. It reads the
     * uploads playlist id of the first result and loads that playlist through loadPlaylistItems,
     * returning its result. Error 55 means no channel came back, and 56 means the uploads id is
     * empty.
     */
    final boolean loadUploadsFromChannel(Uri sourceUri, long channelId,
                                         ContentResolver cr,
                                         boolean updateMode) {

        if (sourceUri == null) return false;

        String encodedQuery;

        encodedQuery = sourceUri.getQueryParameter("part");
        String part = encodedQuery;
        if (part == null || "".equals(encodedQuery)) {
            part = "contentDetails";
        }

        encodedQuery = sourceUri.getQueryParameter("fields");
        String fields = encodedQuery;
        if (fields == null || "".equals(fields)) {
            fields = "items/contentDetails/relatedPlaylists/uploads";
        }

        encodedQuery = sourceUri.getQueryParameter("forUsername");
        String channelName = encodedQuery;
        if (channelName == null || "".equals(encodedQuery)) {
            channelName = null;
        }

        encodedQuery = sourceUri.getQueryParameter("id");
        String encodedChannelId = encodedQuery;
        if (encodedChannelId == null || "".equals(encodedQuery)) {
            encodedChannelId = null;
        }

        if (channelName == null && encodedChannelId == null) {
            setError(52);
            return false;
        }

        encodedQuery = sourceUri.getQueryParameter("key");
        String apiKey = encodedQuery;
        if (apiKey == null || "".equals(encodedQuery)) {
            setError(52);
            return false;
        }

        try {
            final com.google.api.services.youtube.YouTube.Channels.List request =
                youtubeService.channels().list(java.util.Collections.singletonList(part));

            // When both forUsername and id are given, both are set on the request.
            if (channelName != null && !"".equals(channelName)) {
                request.setForUsername(channelName);
            }
            if (encodedChannelId != null && !"".equals(encodedChannelId)) {
                request.setId(java.util.Collections.singletonList(encodedChannelId));
            }
            request.setKey(apiKey);

            request.setFields(fields);

            final com.google.api.services.youtube.model.ChannelListResponse result = request.execute();
            if (result != null) {
                List<com.google.api.services.youtube.model.Channel> items = result.getItems();

                if (items == null || items.isEmpty()) {
                    setError(55);
                    return false;
                }

                final String uploadsPlaylistId =
                    items.get(0).getContentDetails().getRelatedPlaylists().getUploads();
                if (uploadsPlaylistId == null || "".equals(uploadsPlaylistId)) {
                    setError(56);
                    return false;
                }

                // The built Uri carries only playlistId and key, so loadPlaylistItems uses its
                // default part and fields.
                encodedQuery = "https://www.googleapis.com/youtube/v3/" +
                        "playlistItems?" +
                        "&playlistId=" + uploadsPlaylistId +
                        "&key=" + apiKey;
                Uri uriPlaylist = Uri.parse(encodedQuery);
                if (uriPlaylist != null) {
                    return loadPlaylistItems(uriPlaylist, channelId,
                        cr, updateMode);
                }
            }
        }
        catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

    /**
     * Builds the API client with a request initializer that does nothing and with the root URL
     * from resources. errorMessage and errorCode start cleared.
     */
    public YouTubeLoader(Context context_) {
        context = context_;

        errorMessage = "";
        errorCode = 0;

        // blank request initializer
        final com.google.api.services.youtube.YouTube.Builder googleService =
            new com.google.api.services.youtube.YouTube.Builder(
                new com.google.api.client.http.javanet.NetHttpTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                new com.google.api.client.http.HttpRequestInitializer() {
                    @Override
                    public final void initialize(com.google.api.client.http.HttpRequest httpRequest) { }
                }).setApplicationName("com.mivorio.dev729177.app802314")
                .setRootUrl(context.getString(R.string.youtube_api_root_url));

        youtubeService = googleService.build();
        // With a null client, a later load call throws when it uses youtubeService and reports 99.
        if (youtubeService == null) {
            setError(50);
        }
    }
}

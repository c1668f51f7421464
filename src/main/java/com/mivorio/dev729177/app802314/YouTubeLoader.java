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
    com.google.a.b.a.a_2 youtubeService;
    private long channelId = -1;
    String errorMessage = "";
    private int errorCode = 0;

    private static int defaultMaxItems = 50;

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

        final String channelIdStr = String.valueOf(channelId);
        if (context != null &&
                channelIdStr != null &&
                channelIdStr.length() > 0) {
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

    private void updateMaxItems(int itemCount, int maxItems,
                                int resultsPerPage, int totalResults,
                                long channelId) {
        if (itemCount > 0) {
            int itemsLeft = maxItems + resultsPerPage;
            // round up to a whole number of pages of the total result count
            if (itemsLeft > totalResults && totalResults > 0 && resultsPerPage > 0) {
                final int pageNumber = totalResults / resultsPerPage;
                itemsLeft = pageNumber * resultsPerPage + resultsPerPage;
            }
            saveMaxItems(context, channelId, itemsLeft);
        }
    }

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

    final void setError(int code) {
        errorMessage =
            context.getResources().getString(R.string.youtube_data_error);
        if (code > 0) {
            errorMessage = errorMessage + " (" + code + ")";
            errorCode = code;
        }
    }

    private static String pickThumbnailUrl(com.google.a.b.a.a.af thumbs) {
        if (thumbs != null) {
            com.google.a.b.a.a.ae maxResThumb = thumbs.maxres;
            if (maxResThumb == null)
                maxResThumb = thumbs.high;
            if (maxResThumb == null)
                maxResThumb = thumbs.default__;

            if (maxResThumb != null) {
                return maxResThumb.url;
            }
        }
        return null;
    }

    private static void insertVideo(ContentResolver cr, long channelId,
                                    String videoId, String videoTitle,
                                    String videoDescription,
                                    String videoPubDate,
                                    String thumbnailUrl) {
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

    private void handleApiError(com.google.a.a.a.a.b apiException) {
        int errorCode = 99;
        for (com.google.a.a.a.a.a.a_2 rule :
                apiException.a.errors) {
            String errMsg = rule.reason;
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

    final boolean loadSearchResults(Uri sourceUri, long channelId,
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

        final int maxItems = YouTubeLoader.getMaxItems(context, channelId);

        try {

            final com.google.a.b.a.a_2.d.a request =
                    youtubeService.new d().a(part);


            request.b(apiKey);
            request.q = query;

            request.type = "video";
            request.a(fields);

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
                request.pageToken = pageToken;
                request.maxResults = computeMaxResults(updateMode,
                    pageToken, pageCount, maxItems);

                final com.google.a.b.a.a.ab result = request.c();
                if (result != null) {
                    List<com.google.a.b.a.a.ac> items = result.items;
                    int pageSize;

                    if (items != null && !items.isEmpty()) {
                        loadedAtLeastOnePage = true;

                        for (com.google.a.b.a.a.ac item :
                                items) {
                            insertVideo(cr, channelId,
                                item.id.videoId,
                                item.snippet.title,
                                item.snippet.description,
                                item.snippet.publishedAt.a(),
                                pickThumbnailUrl(item.snippet.thumbnails));
                        }

                        pageCount += items.size();
                        pageSize = items.size();
                    } else {
                        pageSize = 0;
                        loadedAtLeastOnePage = true;
                    }

                    final com.google.a.b.a.a.u pageInfo = result.pageInfo;
                    if (pageInfo != null) {
                        totalResults = pageInfo.totalResults;
                        resultsPerPage = pageInfo.resultsPerPage;

                        if (pageCount > totalResults && totalResults > 0) {
                            pageCount = totalResults;
                        }
                    }

                    pageToken = result.nextPageToken;

                    if (updateMode && canLoadMore && pageSize == 0 &&
                            pageToken == null) {
                        updateMode = false;
                        pageToken = "";
                    }
                }
            } while (pageToken != null && pageCount < maxItems && !updateMode);

            if (updateMode) {
                updateMaxItems(pageCount, maxItems, resultsPerPage,
                    totalResults, channelId);
            }
            saveNextPageToken(context, channelId, pageToken);

            return loadedAtLeastOnePage;
        }
        catch (com.google.a.a.a.a.b e) {
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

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

            final com.google.a.b.a.a_2.c.a request =
                youtubeService.new c().a(part);

            request.playlistId = playlistId;
            request.b(apiKey);
            request.a(fields);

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
                request.pageToken = pageToken;
                request.maxResults = computeMaxResults(updateMode,
                    pageToken, pageCount, maxItems);

                final com.google.a.b.a.a.x result = request.c();
                if (result != null) {
                    List<com.google.a.b.a.a.v> items = result.items;
                    int pageSize;

                    if (items != null && !items.isEmpty()) {
                        loadedAtLeastOnePage = true;

                        for (com.google.a.b.a.a.v item :
                                items) {
                            insertVideo(cr, channelId,
                                item.snippet.resourceId.videoId,
                                item.snippet.title,
                                item.snippet.description,
                                item.snippet.publishedAt.a(),
                                pickThumbnailUrl(item.snippet.thumbnails));
                        }

                        pageCount += items.size();
                        pageSize = items.size();
                    } else {
                        pageSize = 0;
                        loadedAtLeastOnePage = true;
                    }

                    final com.google.a.b.a.a.u pageInfo = result.pageInfo;
                    if (pageInfo != null) {
                        totalResults = pageInfo.totalResults;
                        resultsPerPage = pageInfo.resultsPerPage;

                        if (pageCount > totalResults && totalResults > 0) {
                            pageCount = totalResults;
                        }
                    }

                    pageToken = result.nextPageToken;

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
        catch (com.google.a.a.a.a.b e) {
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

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
            final com.google.a.b.a.a_2.b.a request =
                youtubeService.new b().a(part);

            if (channelName != null && !"".equals(channelName)) {
                request.forUsername = channelName;
            }
            if (encodedChannelId != null && !"".equals(encodedChannelId)) {
                request.id = encodedChannelId;
            }
            request.b(apiKey);

            request.a(fields);

            final com.google.a.b.a.a.h result = request.c();
            if (result != null) {
                List<com.google.a.b.a.a.a> items = result.items;

                if (items == null || items.isEmpty()) {
                    setError(55);
                    return false;
                }

                final String uploadsPlaylistId =
                    items.get(0).contentDetails.relatedPlaylists.uploads;
                if (uploadsPlaylistId == null || "".equals(uploadsPlaylistId)) {
                    setError(56);
                    return false;
                }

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
        catch (com.google.a.a.a.a.b e) {
            handleApiError(e);
        }
        catch (Throwable e) {
            setError(99);
        }
        return false;
    }

    public YouTubeLoader(Context context_) {
        context = context_;

        errorMessage = "";
        errorCode = 0;

        // blank request initializer
        final com.google.a.b.a.a_2.a googleService =
            new com.google.a.b.a.a_2.a(
                new com.google.a.a.b.a.e(),
                new com.google.a.a.c.a.a(),
                new com.google.a.a.b.q() {
                    @Override
                    public final void a(com.google.a.a.b.o httpRequest) { }
                }).h("com.mivorio.dev729177.app802314");

        youtubeService = new com.google.a.b.a.a_2(googleService);
        if (youtubeService == null) {
            setError(50);
        }
    }
}

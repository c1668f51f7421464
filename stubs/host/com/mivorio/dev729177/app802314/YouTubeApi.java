/*
 * Loads the key, channel, video and playlist lines of the data file once, then appends each
 * channel's videos, newest first, to that channel's uploads playlist. Search, playlistItems and
 * channels calls are answered from those maps, and pages are cut by offset.
 */
package com.mivorio.dev729177.app802314;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the YouTube Data API v3 (README): search.list, playlistItems.list and channels.list
 * under /youtube/v3/, with maxResults/pageToken paging and the API's JSON error replies, answered
 * from stubs/host/data/youtube/youtube.txt; /youtube/thumbs/<videoId>.png draws a small
 * placeholder thumbnail in the video's own colour.
 */
final class YouTubeApi {
	private static final String DATA = "stubs/host/data/youtube/youtube.txt";

	private static final class Video {
		String id, channelId, publishedAt, title, description;
	}

	private final Set<String> keys = new HashSet<>();
	private final Map<String, Video> videos = new LinkedHashMap<>();
	/** channel id → {user name, uploads playlist id, title} */
	private final Map<String, String[]> channels = new LinkedHashMap<>();
	private final Map<String, List<String>> playlists = new HashMap<>();

	private YouTubeApi() throws IOException {
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			switch (line.startsWith("#") ? "" : f[0]) {
			case "key":
				keys.add(f[1]);
				break;
			case "channel":
				channels.put(f[1], new String[] {f[2], f[3], f[4]});
				playlists.put(f[3], new ArrayList<>());
				break;
			case "video":
				Video v = new Video();
				v.id = f[1];
				v.channelId = f[2];
				v.publishedAt = f[3];
				v.title = f[4];
				v.description = f[5];
				videos.put(v.id, v);
				break;
			case "playlist":
				playlists.put(f[1], new ArrayList<>(java.util.Arrays.asList(f[3].split(","))));
				break;
			default:
			}
		}
		List<Video> newestFirst = newestFirst(videos.values());
		for (Map.Entry<String, String[]> channel : channels.entrySet()) {
			for (Video v : newestFirst) {
				if (v.channelId.equals(channel.getKey())) {
					playlists.get(channel.getValue()[1]).add(v.id);
				}
			}
		}
	}

	static void register(HttpServer server) throws IOException {
		YouTubeApi api = new YouTubeApi();
		server.createContext("/youtube/v3/", api::handle);
		server.createContext("/youtube/thumbs/", api::thumbnail);
	}

	private static List<Video> newestFirst(java.util.Collection<Video> all) {
		List<Video> list = new ArrayList<>(all);
		list.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
		String key = query.get("key");
		if (key == null) {
			error(exchange, 403, "forbidden", "The request is missing a valid API key.");
		} else if (!keys.contains(key)) {
			error(exchange, 400, "keyInvalid", "API key not valid. Please pass a valid API key.");
		} else if (method.equals("search")) {
			List<Video> found = new ArrayList<>();
			// Results come newest first and contain only videos whose title and description hold
			// every word of q, unlike the real search.list, which orders by relevance by default.
			for (Video v : newestFirst(videos.values())) {
				if (matches(v, query.getOrDefault("q", ""))) {
					found.add(v);
				}
			}
			page(exchange, query, "youtube#searchListResponse", found, null);
		} else if (method.equals("playlistItems")) {
			List<String> ids = playlists.get(query.getOrDefault("playlistId", ""));
			if (ids == null) {
				error(exchange, 404, "playlistNotFound",
						"The playlist identified with the request's playlistId parameter cannot be found.");
				return;
			}
			List<Video> items = new ArrayList<>();
			for (String id : ids) {
				items.add(videos.get(id));
			}
			page(exchange, query, "youtube#playlistItemListResponse", items, query.get("playlistId"));
		} else if (method.equals("channels")) {
			channels(exchange, query);
		} else {
			error(exchange, 404, "notFound", "Not Found");
		}
	}

	private static boolean matches(Video v, String q) {
		String text = (v.title + " " + v.description).toLowerCase(Locale.ROOT);
		for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** One page of items; playlistId null means search results. */
	private void page(HttpExchange exchange, Map<String, String> query, String kind, List<Video> all, String playlistId)
			throws IOException {
		// maxResults has no range check here, unlike the real API, which accepts only 0 to 50 and
		// answers other values with an error.
		int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
		int offset = 0;
		String token = query.get("pageToken");
		if (token != null && !token.isEmpty()) {
			offset = token.matches("CP\\d+") ? Integer.parseInt(token.substring(2)) : -1;
			if (offset < 0 || offset >= all.size()) {
				error(exchange, 400, "invalidPageToken", "The request specifies an invalid page token.");
				return;
			}
		}
		// A missing part is taken as empty here and only drops the snippet, while the real API
		// rejects a request without its required part parameter.
		String part = query.getOrDefault("part", "");
		JsonObject body = new JsonObject();
		body.addProperty("kind", kind);
		JsonArray items = new JsonArray();
		int end = Math.min(all.size(), offset + max);
		for (int i = offset; i < end; i++) {
			Video v = all.get(i);
			JsonObject item = new JsonObject();
			JsonObject resourceId = new JsonObject();
			resourceId.addProperty("kind", "youtube#video");
			resourceId.addProperty("videoId", v.id);
			if (playlistId == null) {
				item.addProperty("kind", "youtube#searchResult");
				item.add("id", resourceId);
			} else {
				item.addProperty("kind", "youtube#playlistItem");
				item.addProperty("id", playlistId + "." + i);
			}
			if (part.contains("snippet")) {
				item.add("snippet", snippet(exchange, v, playlistId, i, resourceId));
			}
			items.add(item);
		}
		if (end < all.size()) {
			body.addProperty("nextPageToken", "CP" + end);
		}
		if (offset > 0) {
			body.addProperty("prevPageToken", "CP" + Math.max(0, offset - max));
		}
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", all.size());
		pageInfo.addProperty("resultsPerPage", max);
		body.add("pageInfo", pageInfo);
		body.add("items", items);
		send(exchange, 200, body);
	}

	private JsonObject snippet(HttpExchange exchange, Video v, String playlistId, int position, JsonObject resourceId) {
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", v.publishedAt);
		snippet.addProperty("channelId", v.channelId);
		snippet.addProperty("title", v.title);
		snippet.addProperty("description", v.description);
		JsonObject thumbnails = new JsonObject();
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/youtube/thumbs/" + v.id + ".png";
		String[][] sizes = {{"default", "120", "90"}, {"medium", "320", "180"}, {"high", "480", "360"}};
		for (String[] size : sizes) {
			JsonObject thumbnail = new JsonObject();
			thumbnail.addProperty("url", url);
			thumbnail.addProperty("width", Integer.parseInt(size[1]));
			thumbnail.addProperty("height", Integer.parseInt(size[2]));
			thumbnails.add(size[0], thumbnail);
		}
		snippet.add("thumbnails", thumbnails);
		snippet.addProperty("channelTitle", channels.get(v.channelId)[2]);
		if (playlistId != null) {
			snippet.addProperty("playlistId", playlistId);
			snippet.addProperty("position", position);
			snippet.add("resourceId", resourceId);
		}
		return snippet;
	}

	private void channels(HttpExchange exchange, Map<String, String> query) throws IOException {
		JsonArray items = new JsonArray();
		for (Map.Entry<String, String[]> channel : channels.entrySet()) {
			// id is matched as one whole value, unlike the real channels.list, which takes a
			// comma-separated list of ids.
			if (channel.getKey().equals(query.get("id")) || channel.getValue()[0].equals(query.get("forUsername"))) {
				JsonObject item = new JsonObject();
				item.addProperty("kind", "youtube#channel");
				item.addProperty("id", channel.getKey());
				if (query.getOrDefault("part", "").contains("contentDetails")) {
					JsonObject related = new JsonObject();
					related.addProperty("uploads", channel.getValue()[1]);
					JsonObject details = new JsonObject();
					details.add("relatedPlaylists", related);
					item.add("contentDetails", details);
				}
				items.add(item);
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty("kind", "youtube#channelListResponse");
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", items.size());
		pageInfo.addProperty("resultsPerPage", 5);
		body.add("pageInfo", pageInfo);
		if (items.size() > 0) {
			body.add("items", items);
		}
		send(exchange, 200, body);
	}

	private void thumbnail(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/youtube/thumbs/".length());
		Video v = videos.get(name.replaceFirst("\\.png$", ""));
		if (v == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// The picture is always 64 by 36, whatever width and height the snippet lists for it.
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor(((v.id.hashCode() * 0x9E3779B9) >>> 24) / 255f, 0.5f, 0.8f);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}

	private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
		JsonObject detail = new JsonObject();
		detail.addProperty("message", message);
		detail.addProperty("domain", reason.equals("keyInvalid") ? "usageLimits" : "youtube.api");
		detail.addProperty("reason", reason);
		JsonArray errors = new JsonArray();
		errors.add(detail);
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		error.add("errors", errors);
		JsonObject body = new JsonObject();
		body.add("error", error);
		send(exchange, code, body);
	}

	private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (java.io.UnsupportedEncodingException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
		}
		return query;
	}
}

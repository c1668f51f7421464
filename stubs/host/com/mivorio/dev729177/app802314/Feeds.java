package com.mivorio.dev729177.app802314;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RSS and Atom feed hosts (README): serves /rss/&lt;file&gt; from
 * stubs/host/data/rss/, feeds and their thumbnails alike. A test can make a feed change by serving
 * another file under its name (serve), e.g. news.v2.xml for news.xml; a name served as a file that
 * does not exist answers 404.
 */
public final class Feeds {
	private static final Path DATA = Paths.get("stubs/host/data/rss");
	private static final Map<String, String> served = new ConcurrentHashMap<>();

	private Feeds() {
	}

	public static void register(HttpServer server) {
		server.createContext("/rss/", Feeds::handle);
	}

	/** From now on, requests for name get the data file file. */
	public static void serve(String name, String file) {
		served.put(name, file);
	}

	/** Every name gets its own file again. */
	public static void reset() {
		served.clear();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/rss/".length());
		Path file = DATA.resolve(served.getOrDefault(name, name));
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml";
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

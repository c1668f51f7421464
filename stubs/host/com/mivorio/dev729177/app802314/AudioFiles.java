package com.mivorio.dev729177.app802314;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in (README) for the web servers that hold remote audio files and podcast feeds. On the
 * stand-in port: /audio/NAME sends the file data/audio/NAME, and /podcast/NAME.xml writes an RSS
 * 2.0 feed from data/audio/NAME.txt (the feed's title, then "file | title | description" per
 * episode), each episode with an enclosure that points at its file under /audio/ with its size.
 */
public class AudioFiles {
	private static final Path DATA = Paths.get("stubs/host/data/audio");

	public static void register(HttpServer server) {
		server.createContext("/audio/", AudioFiles::file);
		server.createContext("/podcast/", AudioFiles::feed);
	}

	private static void file(HttpExchange exchange) throws IOException {
		Path file = DATA.resolve(exchange.getRequestURI().getPath().substring("/audio/".length())).normalize();
		if (!file.startsWith(DATA) || !file.toString().endsWith(".wav") || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "audio/wav", Files.readAllBytes(file));
	}

	private static void feed(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
		Path list = DATA.resolve(name.replaceFirst("\\.xml$", ".txt")).normalize();
		if (!name.endsWith(".xml") || !list.startsWith(DATA) || !Files.isRegularFile(list)) {
			send(exchange, 404, "text/plain", "No such feed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String base = "http://localhost:" + StandInServer.PORT + "/audio/";
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
		boolean first = true;
		for (String line : lines(list)) {
			if (first) {
				rss.append("<title>").append(escape(line)).append("</title>\n");
				first = false;
				continue;
			}
			String[] parts = line.split(" \\| ", 3);
			rss.append("<item><title>").append(escape(parts[1])).append("</title><description>")
					.append(escape(parts[2])).append("</description><enclosure url=\"").append(escape(base + parts[0]))
					.append("\" length=\"").append(Files.size(DATA.resolve(parts[0])))
					.append("\" type=\"audio/wav\"/></item>\n");
		}
		rss.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The lines of a data file without its # comments and empty lines. */
	private static List<String> lines(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
		return lines;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

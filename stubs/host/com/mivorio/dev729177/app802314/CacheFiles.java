package com.mivorio.dev729177.app802314;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in part (README): serves the files of stubs/host/data/cache/ under /cache/ for the audio
 * cache downloads, typed by extension: .wav as audio/wav, .html as text/html.
 */
public class CacheFiles {
	public static void register(HttpServer server) {
		server.createContext("/cache/", exchange -> {
			File file = new File("stubs/host/data/cache", exchange.getRequestURI().getPath().substring("/cache/".length()));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
	}
}

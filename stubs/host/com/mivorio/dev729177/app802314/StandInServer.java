package com.mivorio.dev729177.app802314;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The local stand-in server (README): plain JDK HttpServer on localhost, port from -Dstandin.port
 * (8089, the port the sample resources name). Each part registers its own contexts.
 */
public class StandInServer {
	public static final int PORT = Integer.getInteger("standin.port", 8089);
	private static HttpServer server;

	public static synchronized void ensureStarted() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		// parts
		Shoutcast.register(server);
		CacheFiles.register(server);
		Feeds.register(server);
		YouTubeApi.register(server);
		AudioFiles.register(server);
		server.start();
	}
}

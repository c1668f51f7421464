package com.mivorio.dev729177.app802314;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in (README) for a SHOUTcast v1 stream host. On the stand-in port: /stream plays
 * data/shoutcast/stream.mp3 in a loop while the listener stays, and /7.html gives the status line
 * "current,status,peak,max,unique,bitrate,song" (listeners counted from the open streams, the song
 * from data/shoutcast/station.txt by the time since start; browsers only, as v1 servers do). On the
 * next port a second host streams the same file but has no status page (404).
 */
public class Shoutcast {
	private static final Path DATA = Paths.get("stubs/host/data/shoutcast");
	private static final long START = System.currentTimeMillis();

	private static byte[] audio;
	private static int max;
	private static int bitrate;
	private static final List<Integer> seconds = new ArrayList<>();
	private static final List<String> songs = new ArrayList<>();

	private static int current;
	private static int peak;
	private static final Set<String> listeners = new HashSet<>();

	public static void register(HttpServer server) throws IOException {
		audio = Files.readAllBytes(DATA.resolve("stream.mp3"));
		for (String line : Files.readAllLines(DATA.resolve("station.txt"), StandardCharsets.UTF_8)) {
			String[] parts = line.split(" ", 3);
			if (parts[0].equals("max")) {
				max = Integer.parseInt(parts[1]);
			} else if (parts[0].equals("bitrate")) {
				bitrate = Integer.parseInt(parts[1]);
			} else if (parts[0].equals("song")) {
				seconds.add(Integer.parseInt(parts[1]));
				songs.add(parts[2]);
			}
		}
		server.createContext("/stream", Shoutcast::stream);
		server.createContext("/7.html", Shoutcast::status);
		HttpServer noStatus = HttpServer.create(new InetSocketAddress("localhost", StandInServer.PORT + 1), 0);
		noStatus.setExecutor(server.getExecutor());
		noStatus.createContext("/stream", Shoutcast::stream);
		noStatus.start();
	}

	private static void status(HttpExchange exchange) throws IOException {
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		String body;
		synchronized (Shoutcast.class) {
			body = agent != null && agent.startsWith("Mozilla")
					? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + ",1," + peak + ","
							+ max + "," + listeners.size() + "," + bitrate + "," + song() + "</body></html>"
					: "<html><head><title>SHOUTcast Administrator</title></head><body>Stand-in station</body></html>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The song on air: the songs play in turn from the server's start. */
	private static String song() {
		long total = 0;
		for (int s : seconds) {
			total += s;
		}
		long at = (System.currentTimeMillis() - START) / 1000 % total;
		int i = 0;
		while (at >= seconds.get(i)) {
			at -= seconds.get(i++);
		}
		return songs.get(i);
	}

	private static void stream(HttpExchange exchange) throws IOException {
		synchronized (Shoutcast.class) {
			current++;
			peak = Math.max(peak, current);
			listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in station");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		exchange.sendResponseHeaders(200, 0);
		// One loop of the file lasts audio.length * 8 / bitrate ms; sent at that pace.
		long loopMillis = audio.length * 8L / bitrate;
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(audio);
				out.flush();
				Thread.sleep(loopMillis);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized (Shoutcast.class) {
				current--;
			}
		}
	}
}

package com.mivorio.dev729177.app802314;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the start command and of the tests (README). Under Robolectric
 * startService and bindService are only recorded and MediaPlayer plays nothing; Host does what the
 * device would: install() has binds reach the real services (Robolectric creates and binds them
 * itself) and gives ShadowMediaPlayer media info for any data source that answers; runServices() hands each
 * recorded start to its service (the bound instance, or one it creates with a ServiceController),
 * waits for the services' worker threads, runs the main looper, and goes on until nothing is left.
 * A service that stopped itself is destroyed. MediaMetadataRetriever reports the tags (the RIFF
 * INFO list) of the WAV files it is pointed at: assets through their file descriptors, and the
 * stand-in's /audio/ files by their URLs. Each install() starts as a new process would, with no
 * local broadcast receivers and no audio cache index in memory.
 */
public final class Host {
	/** What MediaPlayer reports for any track: one second long, prepared at once. */
	public static final int TRACK_MS = 1000;
	private static final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
	/** The tags of a WAV file's INFO list and the keys MediaMetadataRetriever reports them under. */
	private static final Map<String, Integer> TAGS = new HashMap<>();
	static {
		TAGS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
		TAGS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
		TAGS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
		TAGS.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
	/** Host's own binding of each bound service in the foreground (holdInForeground), and its action. */
	private static final Map<ComponentName, ServiceConnection> held = new HashMap<>();
	private static final String HOLD = "Host.HOLD";
	private static int startId;

	private Host() {
	}

	public static void install() throws ReflectiveOperationException {
		System.setProperty("robolectric.bindRealServices", "true");
		// Each run is a new process: no local broadcast receivers are left from an earlier one.
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		field(AudioCacheService.class, "cacheMaps").set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> answers(source) ? new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0) : null);
		// A file descriptor's data source is the file it has open and the offset, with its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			File file = openFile(fd);
			addTags(file + "@" + offset, file, offset);
			return file + "@" + offset;
		});
		for (File file : new File("stubs/host/data/audio").listFiles()) {
			addTags("http://localhost:" + StandInServer.PORT + "/audio/" + file.getName(), file, 0);
		}
		started.clear();
		held.clear();
	}

	private static File openFile(FileDescriptor fd) {
		try {
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field(FileDescriptor.class, "fd").getInt(fd))).toFile();
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The tags of the WAV file that starts at offset in file, as MediaMetadataRetriever's for source. */
	private static void addTags(String source, File file, long offset) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			if (!id(in).equals("RIFF")) {
				return;
			}
			long end = offset + 8 + size(in);
			long chunk = offset + 12;
			while (chunk + 8 <= end) {
				in.seek(chunk);
				String id = id(in);
				long next = chunk + 8 + ((size(in) + 1) & ~1);
				if (id.equals("LIST") && id(in).equals("INFO")) {
					while (in.getFilePointer() + 8 <= next) {
						String tag = id(in);
						byte[] text = new byte[(int) size(in)];
						in.readFully(text);
						in.skipBytes(text.length % 2);
						if (TAGS.containsKey(tag)) {
							ShadowMediaMetadataRetriever.addMetadata(source, TAGS.get(tag),
									new String(text, StandardCharsets.UTF_8).replace("\0", ""));
						}
					}
				}
				chunk = next;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String id(RandomAccessFile in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, StandardCharsets.US_ASCII);
	}

	/** A chunk's size: four bytes, little-endian. */
	private static long size(RandomAccessFile in) throws IOException {
		return Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
	}

	public static void runServices() throws ReflectiveOperationException {
		while (true) {
			idleLoopers();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (HOLD.equals(intent.getAction())) {
				continue;
			}
			Service service = boundService(intent.getComponent());
			boolean bound = service != null;
			ServiceController<? extends Service> controller = started.get(intent.getComponent());
			if (service == null && controller == null) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				controller = Robolectric.buildService(type, intent).create();
				started.put(intent.getComponent(), controller);
			}
			if (service == null) {
				service = controller.get();
			}
			service.onStartCommand(intent, 0, ++startId);
			idleLoopers();
			if (bound) {
				holdInForeground(intent.getComponent(), service);
			} else if (shadowOf(service).isStoppedBySelf()) {
				started.remove(intent.getComponent());
				controller.destroy();
			}
		}
	}

	/**
	 * A bound service that a start left with its foreground notification up (a player that plays or
	 * is paused) runs on when its clients unbind, as on a device; Robolectric would destroy it with
	 * the last unbind, so Host binds it too while the notification is up. (Robolectric records binds
	 * as starts too, so the notification tells a started service from a merely bound one.)
	 */
	private static void holdInForeground(ComponentName component, Service service) {
		if (shadowOf(service).getLastForegroundNotification() == null) {
			if (held.containsKey(component)) {
				RuntimeEnvironment.getApplication().unbindService(held.remove(component));
			}
		} else if (!held.containsKey(component)) {
			ServiceConnection hold = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			RuntimeEnvironment.getApplication().bindService(new Intent(HOLD).setComponent(component), hold, 0);
			held.put(component, hold);
		}
	}

	/** The running instance of a service: the bound one, or the one runServices started. */
	public static <T extends Service> T service(Class<T> type) throws ReflectiveOperationException {
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), type);
		Service service = boundService(component);
		if (service == null && started.containsKey(component)) {
			service = started.get(component).get();
		}
		return type.cast(service);
	}

	/** Runs what the services' worker threads and the main thread have queued, until all are idle. */
	public static void idleLoopers() {
		do {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (!allIdle());
	}

	private static boolean allIdle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A web source plays only if its server takes the connection, as on a device; for one that does
	 * not, ShadowMediaPlayer has no media info and setDataSource fails.
	 */
	private static boolean answers(DataSource source) {
		try {
			String address = (String) field(DataSource.class, "dataSource").get(source);
			if (!address.startsWith("http://") && !address.startsWith("https://")) {
				return true;
			}
			URL url = new URL(address);
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), 1000);
				return true;
			}
		} catch (IOException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The instance Robolectric created for a bind to the component, if one is bound now. */
	private static Service boundService(ComponentName component) throws ReflectiveOperationException {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Object realBoundServices = field(ShadowInstrumentation.class, "realBoundServices").get(instrumentation);
		Object record = ((Map<?, ?>) field(realBoundServices.getClass(), "records").get(realBoundServices)).get(component);
		return record == null ? null : (Service) field(record.getClass(), "service").get(record);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

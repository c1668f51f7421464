package com.mivorio.dev729177.app802314;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
 * itself) and gives ShadowMediaPlayer media info for any data source; runServices() hands each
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
	private static int startId;

	private Host() {
	}

	public static void install() throws ReflectiveOperationException {
		System.setProperty("robolectric.bindRealServices", "true");
		// Each run is a new process: no local broadcast receivers are left from an earlier one.
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		field(AudioCacheService.class, "cacheMaps").set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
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
			Service service = boundService(intent.getComponent());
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
			if (controller != null && shadowOf(service).isStoppedBySelf()) {
				started.remove(intent.getComponent());
				controller.destroy();
			}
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

package com.mivorio.dev729177.app802314;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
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
 * A service that stopped itself is destroyed. Each install() starts as a new process would, with no
 * local broadcast receivers.
 */
public final class Host {
	/** What MediaPlayer reports for any track: one second long, prepared at once. */
	public static final int TRACK_MS = 1000;
	private static final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
	private static int startId;

	private Host() {
	}

	public static void install() throws ReflectiveOperationException {
		System.setProperty("robolectric.bindRealServices", "true");
		// Each run is a new process: no local broadcast receivers are left from an earlier one.
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		started.clear();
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

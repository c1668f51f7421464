package com.mivorio.dev729177.app802314;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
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
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the start command and of the tests (README). Under Robolectric
 * startService and bindService are only recorded and MediaPlayer plays nothing; Host does what the
 * device would: install() has binds reach the real services (Robolectric creates and binds them
 * itself) and gives ShadowMediaPlayer media info for any data source; runServices() hands each
 * recorded start to its service (the bound instance, or one it creates with a ServiceController),
 * waits for the services' worker threads, runs the main looper, and goes on until nothing is left.
 * A service that stopped itself is destroyed; a bound one that was started stays when its clients
 * unbind, as a started service does. Each install() starts as a new process would, with no local
 * broadcast receivers and none of those services.
 */
public final class Host {
	/** What MediaPlayer reports for any track: one second long, prepared at once. */
	public static final int TRACK_MS = 1000;
	private static final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
	/** Host's own bindings, which keep the bound services that were started. */
	private static final Map<ComponentName, ServiceConnection> keepers = new HashMap<>();
	private static int startId;

	private Host() {
	}

	public static void install() throws ReflectiveOperationException {
		System.setProperty("robolectric.bindRealServices", "true");
		// Each run is a new process: no local broadcast receivers are left from an earlier one.
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		started.clear();
		for (ServiceConnection keeper : keepers.values()) {
			RuntimeEnvironment.getApplication().unbindService(keeper);
		}
		keepers.clear();
		idleLoopers();
	}

	public static void runServices() throws ReflectiveOperationException {
		while (true) {
			idleLoopers();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return;
			}
			Service service = boundService(intent.getComponent());
			if (service != null && !keepers.containsKey(intent.getComponent()) && !isBind(intent)) {
				keepStarted(intent.getComponent());
			}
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

	/**
	 * Robolectric destroys a bound service when its last client unbinds, started or not; a binding of
	 * Host's own keeps it. Robolectric records that bind as a start too, which it is not.
	 */
	private static void keepStarted(ComponentName component) throws ReflectiveOperationException {
		ServiceConnection keeper = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		RuntimeEnvironment.getApplication().bindService(new Intent().setComponent(component), keeper, 0);
		keepers.put(component, keeper);
		List<?> starts = (List<?>) field(ShadowInstrumentation.class, "startedServices").get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
		starts.remove(starts.size() - 1);
	}

	/** Robolectric records each bind as a start as well: a recorded intent that bound the service is none. */
	private static boolean isBind(Intent intent) throws ReflectiveOperationException {
		Object record = boundRecord(intent.getComponent());
		return ((Map<?, ?>) field(record.getClass(), "binders").get(record)).containsKey(new Intent.FilterComparison(intent));
	}

	/** The instance Robolectric created for a bind to the component, if one is bound now. */
	private static Service boundService(ComponentName component) throws ReflectiveOperationException {
		Object record = boundRecord(component);
		return record == null ? null : (Service) field(record.getClass(), "service").get(record);
	}

	private static Object boundRecord(ComponentName component) throws ReflectiveOperationException {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Object realBoundServices = field(ShadowInstrumentation.class, "realBoundServices").get(instrumentation);
		return ((Map<?, ?>) field(realBoundServices.getClass(), "records").get(realBoundServices)).get(component);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

package com.evnevio.cakmadae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which records but does not run what the app
 * asks of the system: it hands the app's own binder to bindService, passes each service start to
 * onStartCommand of that service's one running instance (an IntentService then works on its own
 * thread, as on a device) and runs the main looper.
 */
public final class AppHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/**
	 * Lets bindService reach the service named, creating its one instance: every bind, or with
	 * actions only the binds of an intent of one of those actions for that service, so that an
	 * app can bind two services.
	 */
	public Service bindable(String className, String... actions) throws ReflectiveOperationException {
		Service service = running(Class.forName(className).asSubclass(Service.class)).get();
		Intent bind = new Intent().setClassName(app, className);
		ComponentName name = new ComponentName(app, className);
		if (actions.length == 0) {
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind));
		}
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setAction(action), name, service.onBind(bind));
		}
		return service;
	}

	public <S extends Service> S bindable(Class<S> cls, String... actions) throws ReflectiveOperationException {
		return cls.cast(bindable(cls.getName(), actions));
	}

	private ServiceController<? extends Service> running(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = running.get(cls.getName());
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			running.put(cls.getName(), controller);
		}
		return controller;
	}

	/**
	 * Destroys the service instances, as the end of the app's process does, so that their local
	 * broadcast receivers (LocalBroadcastManager outlives a test) hear no later test.
	 */
	public void destroyServices() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
	}

	/** Runs every service start the app has asked for so far, and the main looper after each. */
	public boolean runStartedServices() throws ReflectiveOperationException {
		boolean ran = false;
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ran = true;
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			running(cls).withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}

	/** Runs services and the main looper until the condition holds; false after the timeout. */
	public boolean until(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			runStartedServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/** Runs services and the main looper until nothing more is asked for a short while. */
	public void settle() throws Exception {
		int quiet = 0;
		while (quiet < 5) {
			quiet = runStartedServices() ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}
}

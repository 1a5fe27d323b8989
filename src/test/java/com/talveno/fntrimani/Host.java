/*
 * Test rule that plays the system around the app. A test calls launch to open the launcher screen
 * with its services already bound, then calls runServices after each action to drain
 * started-service intents, IntentService workers and main-looper work until a pass starts nothing
 * new. Bound and started services share the running map, so a bind and a later start of the same
 * class reach one instance. serve lazily opens one loopback HttpServer that every path of the test
 * shares, and after stops it.
 */
package com.talveno.fntrimani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in a test, as Android and the network would play it: it answers binds with the
 * app's service objects, runs the services the app starts (one object a service class, as a
 * device keeps a running service), launches the app's screen from the launcher intent, and serves
 * files over HTTP on 127.0.0.1.
 */
final class Host extends ExternalResource {

	/**
	 * The Robolectric application of the current test; tests use it to start services and to read
	 * files and preferences.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by exact class: bind, service and the start loop all look up the same entry, so state
	 * set on a bound service is seen by later start commands.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/** Robolectric lists binds among the started services; the host starts nothing for them. */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Null until the first serve call; after stops it only if it was created.
	 */
	private HttpServer server;

	/**
	 * Makes the service object answer binds to its class with each of the given actions (or with
	 * none), as the system would.
	 */
	<T extends Service> T bind(Class<T> serviceClass, String... actions) {
		// Getting the service first means the binder handed out belongs to the same object that
		// will later receive start commands.
		T service = service(serviceClass);
		// onBind runs once with a plain class intent, and that one binder is registered for every
		// action below.
		IBinder binder = service.onBind(new Intent(app, serviceClass));
		// With no actions the loop runs once with a null action, which registers the bare
		// component intent.
		for (String action : actions.length == 0 ? new String[] { null } : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			// FilterComparison compares action, data, type, component and categories, so
			// runServices skips exactly the intents registered here.
			bindIntents.add(new Intent.FilterComparison(intent));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, 
				new ComponentName(app, serviceClass), binder);
		}
		return service;
	}

	/** The running object of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// The unchecked cast holds because only this method puts into the map, always an object
		// built from the key class.
		T service = (T) running.get(serviceClass);
		if (service == null) {
			// create() runs onCreate once, at first use; later calls return the stored object
			// without creating it again.
			service = Robolectric.buildService(serviceClass).create().get();
			running.put(serviceClass, service);
		}
		return service;
	}

	/** The launched screen's lifecycle, for a test that leaves and comes back to it. */
	ActivityController<? extends Activity> controller;

	/** The screen the launcher opens, with AudioService and AudioCacheService bound to it. */
	Audio466822 launch() throws Exception {
		// Binds are registered before the activity is built, so any bindService call made while
		// the screen starts finds its binder.
		bind(AudioService.class, "com.talveno.fntrimani.audio.action.START");
		bind(AudioCacheService.class);
		// The screen class comes from the manifest's launcher intent, so this follows whatever
		// activity the launcher opens; the cast below then requires it to be Audio466822.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = 
			Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(screen, launcher).setup();
		Audio466822 activity = (Audio466822) controller.get();
		// Drains what the screen started while coming up, so the returned activity already shows
		// the loaded state.
		runServices();
		return activity;
	}

	/**
	 * Delivers every start command the app has sent, and what those send in turn, until nothing
	 * is left: main-thread messages, each IntentService's worker, AsyncTasks.
	 */
	void runServices() throws Exception {
		boolean started;
		// Repeats until a full pass delivers no new start, because a service or task may start
		// another service in turn.
		do {
			started = false;
			// Idling first lets main-thread work queued by the last action make its startService
			// calls before the queue is read.
			idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (bindIntents.contains(new Intent.FilterComparison(intent))) {
					// Skipped without setting started, so a bind intent never keeps the loop
					// going.
					continue;
				}
				started = true;
				@SuppressWarnings("unchecked")
				Class<? extends Service> serviceClass = 
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Flags 0 and start id 1 are passed on every delivery, so a service comparing
				// start ids sees 1 each time.
				service(serviceClass).onStartCommand(intent, 0, 1);
			}
			for (Service service : running.values()) {
				if (service instanceof IntentService) {
					// The worker has done all it was given once a message posted after it runs.
					Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
					CountDownLatch done = new CountDownLatch(1);
					// post returns false once the looper has quit, so a stopped service is not
					// waited on; the 20-second await's result is ignored.
					if (new Handler(worker).post(done::countDown)) {
						done.await(20, TimeUnit.SECONDS);
					}
				}
			}
			// A second idle runs what the workers posted back to the main thread before the loop
			// decides whether to go again.
			idle();
		} while (started);
	}

	/** Runs what the main thread has queued, waiting for AsyncTasks to hand back their results. */
	void idle() throws InterruptedException {
		// Three idle-and-sleep rounds give background threads about 60 ms to post results; the
		// last idle runs what arrived during the final sleep.
		for (int n = 0; n < 3; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves body at path, with the given content type, and returns its http://127.0.0.1 URL. */
	String serve(String path, String contentType, byte[] body) throws IOException {
		return serve(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** Answers requests for path with handler, and returns its http://127.0.0.1 URL. */
	String serve(String path, HttpHandler handler) throws IOException {
		if (server == null) {
			// Port 0 lets the system choose a free port on the loopback interface; backlog 0 takes
			// the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
		}
		// createContext rejects a path that is already registered, so each path can be served once
		// per test.
		server.createContext(path, handler);
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Each test is a new process: screens of earlier tests must not hear this one's broadcasts.
	 */
	@Override
	protected void before() {
		// Nulling the static instance makes the next getInstance build a new manager with no
		// receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Override
	protected void after() {
		// stop(0) closes at once without waiting for open exchanges.
		if (server != null) {
			server.stop(0);
		}
	}
}

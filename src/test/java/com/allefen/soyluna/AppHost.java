package com.allefen.soyluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of the Android host that Robolectric leaves out, for the start class and the
 * screens' job tests: mounts external storage, binds the screens to a real AudioService, delivers
 * the intents that the app starts its services with (an IntentService's on a new instance,
 * AudioService's to the bound one, another service's to its one running instance), gives the
 * shadowed media player one second of media for every source, and serves the
 * data's localhost:8089 URLs with the StreamServer stand-in. It also opens and closes the
 * screens and records their playlist managers' broadcasts.
 */
final class AppHost
{
	private static StreamServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	/** The screens opened through open(), for close(). */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/** The started plain services, one running instance each. */
	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

	AppHost() throws Exception {
		// The support library keeps one LocalBroadcastManager per process; a new test's app gets a
		// new one, so screens left open by an earlier test receive nothing.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		this.audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), this.audioService.onBind(null));
		synchronized (AppHost.class) {
			if (AppHost.server == null) {
				try {
					AppHost.server = new StreamServer(8089, new File("stubs/www"));
					AppHost.server.start();
				}
				catch (final BindException e) {
					// Another run on this machine serves the same folder there already.
				}
			}
		}
	}

	/**
	 * Runs the main looper and the started services until neither has work left; a background
	 * task's result is waited for up to a few seconds.
	 */
	void run() throws Exception {
		for (int quiet = 0; quiet < 20; ) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(this.app).getNextStartedService();
			if (intent == null) {
				quiet++;
				Thread.sleep(quiet < 5 ? 20 : 100);
				continue;
			}
			quiet = 0;
			this.deliver(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a screen as the launcher does (intent may be null) and runs the app until idle. */
	<A extends Activity> ActivityController<A> open(final Class<A> screen, final Intent intent) throws Exception {
		final ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		this.opened.add(controller);
		this.run();
		return controller;
	}

	/** Closes the screens left open, whose receivers and service bindings would outlive the test. */
	void close() {
		for (final ActivityController<?> controller : this.opened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/**
	 * Records the broadcasts of a screen's playlist manager (screen "Audio375911" and so on) by
	 * name, an ERROR by its status.
	 */
	List<String> recordManager(final String screen) {
		final String prefix = "com.allefen.soyluna." + screen + ".PlaylistManager.broadcast.";
		final List<String> reports = new ArrayList<String>();
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String name = intent.getAction().substring(prefix.length());
				reports.add("ERROR".equals(name) ? intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS") : name);
			}
		}, filter);
		return reports;
	}

	private void deliver(final Intent intent) throws Exception {
		final Class<?> cls = Class.forName(intent.getComponent().getClassName());
		if (cls == AudioService.class) {
			this.audioService.onStartCommand(intent, 0, 1);
		}
		else if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		}
		else {
			if (!this.running.containsKey(cls)) {
				this.running.put(cls, Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get());
			}
			this.running.get(cls).onStartCommand(intent, 0, 1);
		}
	}
}

/*
 * A test builds this once, launches playlist screens through it, drives them with the static row
 * and menu helpers, and ends it with close. The constructor sets JVM-wide Robolectric state first
 * (media info for every data source, mounted storage), then starts the stub host and binds the two
 * services, so the services see that state from their first call. Every controller that launch
 * creates is kept, so close can destroy whatever is still open. Time and service starts move only
 * when a caller runs launch or advance, or a helper that idles the main looper.
 */
package com.evnevio.cakmadae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubhost.StubHost;

/**
 * Opens a playlist screen as the launcher does, under Robolectric: AppHost plays the host's part
 * (the app's audio and cache services are bound and its service starts run), the stub host on its
 * default port (the one the track arrays name) stands in for the remote hosts, external storage is
 * mounted, and Robolectric's MediaPlayer plays any data source as a one-second track.
 */
final class ScreenHost {

	/**
	 * Duration in milliseconds that the provider set in the constructor gives to every data
	 * source.
	 */
	static final int TRACK_MILLIS = 1000;

	final Application app = RuntimeEnvironment.getApplication();
	final AppHost host = new AppHost();
	final StubHost remote;
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * Every controller launch created, in launch order, destroyed ones included; close skips those
	 * already destroyed.
	 */
	private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

	ScreenHost() throws Exception {
		// The provider ignores the data source, so local files, stub-host urls and the stream all
		// report 1000 ms, with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		remote = startRemote();
		audioService = host.bindable(AudioService.class);
		cacheService = host.bindable(AudioCacheService.class, "com.evnevio.cakmadae.AudioCache.action.START");
	}

	/** The stub host on its default port; another build's host may hold the port for a moment. */
	static StubHost startRemote() throws Exception {
		// A BindException is retried every 100 ms; when the 101st try fails, after about ten
		// seconds of sleeping, it is thrown. Other IOExceptions are not retried.
		for (int tries = 0; ; tries++) {
			try {
				return StubHost.start(StubHost.DEFAULT_PORT);
			} catch (BindException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** The launcher intent of the screen, null when the manifest has no such launcher entry. */
	Intent launcherIntent(String className) {
		// Resolving through the package manager, rather than aiming the intent at the class
		// directly, makes a screen that the manifest doesn't list as MAIN/LAUNCHER give null.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (info.activityInfo.name.equals(className)) {
				// The same MAIN/LAUNCHER intent, now aimed at the one class, so launch starts it
				// as the launcher would.
				return launch.setClassName(app, className);
			}
		}
		return null;
	}

	/** Launches the screen from its launcher entry and lets it settle (lists loaded, services run). */
	<A extends Activity> ActivityController<A> launch(Class<A> screen) throws Exception {
		Intent launch = launcherIntent(screen.getName());
		if (launch == null) {
			throw new AssertionError(screen.getName() + " is no launcher entry of the manifest");
		}
		// setup runs create, start, postCreate, resume and visible, so the screen is fully shown
		// before settle runs.
		ActivityController<A> controller = Robolectric.buildActivity(screen, launch).setup();
		// Recorded before settle, so close still destroys the screen if settle throws.
		launched.add(controller);
		host.settle();
		return controller;
	}

	/** The screen's rows as it shows them: each row's title and description text. */
	static List<String> rows(Activity screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			// RecyclerView binds only rows near the visible range; scrolling to i and idling the
			// main looper runs the layout pass that binds that row, and without it
			// findViewHolderForAdapterPosition could give null.
			recycler.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = recycler.findViewHolderForAdapterPosition(i).itemView;
			// Example: the title "Intro" and the description "Episode Intro" give the entry "Intro
			// / Episode Intro".
			rows.add(((TextView) row.findViewById(R.id.track_title_row)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.track_description_row)).getText());
		}
		return rows;
	}

	/** Taps the row of a track. */
	static void tapRow(Activity screen, int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Idles again, so whatever the click handler posted to the main looper has run before the
		// caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The context menu that a long press on the row opens, as the screen fills it. Picking one of
	 * its items is screen.onContextItemSelected(item).
	 */
	static ContextMenu contextMenu(Activity screen, int position) throws ReflectiveOperationException {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		// The builder is a hidden framework class, so it is made by reflection; createContextMenu
		// then runs the callbacks that fill the menu, as a long press would, but shows nothing, so
		// the menu can be inspected directly.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** The item of a menu in that group, or null. */
	static MenuItem item(Menu menu, int groupId) {
		// Gives the first item of that group in menu order; items inside submenus are not
		// searched.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == groupId) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Makes the remote track of a row come slowly from the stub host (1 KiB every 100 ms), so that
	 * its download still runs when it is cancelled; returns its new uri.
	 */
	static String slowDown(Activity screen, int position) {
		// Changes the AudioItem held by the adapter in place, so the screen uses the new uri on
		// its next tap or menu pick. The uri should have no query yet, since StubHost reads slow=
		// only at the start of the query.
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
		item.uri += "?slow=100";
		return item.uri;
	}

	/** Records the local broadcasts of these actions. */
	List<Intent> broadcasts(String... actions) {
		// LocalBroadcastManager.sendBroadcast queues delivery on the main looper, so this list
		// grows only once the looper is idled; sendBroadcastSync would deliver at once.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent that has categories matches only if the filter holds all of them; adding
		// DEFAULT admits intents that carry it, and intents with no categories match in any case.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Lets time pass on the main looper, running the service starts it brings. */
	void advance(long millis) throws Exception {
		// The main looper's clock moves forward by millis, running the messages that fall due in
		// that time; the service starts that this work requested are then run through host.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		host.runStartedServices();
	}

	/**
	 * Ends the screen's process for the next test in this JVM: the screens still open are closed
	 * (LocalBroadcastManager is one instance per JVM and would keep their receivers), the services
	 * go (AudioService keeps its running instance in a static) and so does the index the cache
	 * service registered.
	 */
	void close() {
		for (ActivityController<? extends Activity> controller : launched) {
			// Only screens not yet destroyed go through pause, stop and destroy, in the
			// lifecycle's order.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		host.stopServices();
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The remote stops last, after the screens and services that fetch from it.
		remote.stop();
	}
}

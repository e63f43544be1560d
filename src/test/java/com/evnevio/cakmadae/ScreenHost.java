package com.evnevio.cakmadae;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;

import stubhost.StubHost;

/**
 * Opens a playlist screen as the launcher does, under Robolectric: AppHost plays the host's part
 * (the app's audio and cache services are bound and its service starts run), the stub host on its
 * default port (the one the track arrays name) stands in for the remote hosts, external storage is
 * mounted, and Robolectric's MediaPlayer plays any data source as a one-second track.
 */
final class ScreenHost {

	static final int TRACK_MILLIS = 1000;

	final Application app = RuntimeEnvironment.getApplication();
	final AppHost host = new AppHost();
	final StubHost remote;
	final AudioService audioService;
	final AudioCacheService cacheService;

	ScreenHost() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		remote = startRemote();
		audioService = host.bindable(AudioService.class);
		cacheService = host.bindable(AudioCacheService.class);
	}

	/** The stub host on its default port; another build's host may hold the port for a moment. */
	static StubHost startRemote() throws Exception {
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
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (info.activityInfo.name.equals(className)) {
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
		ActivityController<A> controller = Robolectric.buildActivity(screen, launch).setup();
		host.settle();
		return controller;
	}

	void close() {
		remote.stop();
	}
}

/*
 * Offers only a static init that does nothing; the class cannot be instantiated.
 */
package com.evnevio.cakmadae;

/**
 * Start-up hook run once from AndromoApplication.onCreate; the app has no start-up work.
 */
final class StartupTasks {

	private StartupTasks() {
	}

	static void init() {
	}
}

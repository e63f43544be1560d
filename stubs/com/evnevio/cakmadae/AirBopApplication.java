package com.evnevio.cakmadae;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's application base class: a plain Application, since the app
 * uses nothing of the push SDK beyond extending it.
 */
public class AirBopApplication extends Application {
}

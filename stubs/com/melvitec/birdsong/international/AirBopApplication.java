package com.melvitec.birdsong.international;

import android.app.Application;

/**
 * Stand-in for the push-message service's application base (not rebuilt): a plain Application
 * that registers for no messages.
 */
public class AirBopApplication extends Application {
}

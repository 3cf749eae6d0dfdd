package com.mivorio.dev640283.app689867;

import android.app.Application;

/**
 * Stand-in for the push-service library's application base class, which is not rebuilt here: a
 * plain Application.
 */
public class AirBopApplication extends Application {
}

/*
 * Application subclass that installs multidex first and keeps static Resources and an application
 * Context. In onCreate it then creates startup singletons and runs startup tasks in a fixed order.
 */
package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	private a libraryInstance;
  private static Resources resources;
  private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run here, before any class from a secondary dex file is loaded.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
  public void onCreate() {
		super.onCreate();
		libraryInstance = a.a;
    resources = getResources();
    appContext = getApplicationContext();
		// Touch the singletons so they are created at startup.
		EagerSingleton eagerSingleton = EagerSingleton.Holder.INSTANCE;
		StartupTasks.run();
		StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
	}
}

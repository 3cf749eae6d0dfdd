package com.mivorio.dev640283.app689867;

/**
 * Work the application runs at startup between its two singleton groups; this build has none.
 */
public class StartupTasks {

    /**
     * Any work added here runs before StartupSingleton is created.
     */
    public static void run() {
    }
}

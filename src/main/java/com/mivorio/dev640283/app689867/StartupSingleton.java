package com.mivorio.dev640283.app689867;

/**
 * Created at startup after StartupTasks has run.
 */
public class StartupSingleton {

    /**
     * INSTANCE is built on first use of Holder, not when the outer class loads.
     */
    public static class Holder {
        public static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}

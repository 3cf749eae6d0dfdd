package com.mivorio.dev640283.app689867;

/**
 * Created when the application starts (MivorioApplication touches its holder).
 */
public class EagerSingleton {

    /**
     * The JVM creates INSTANCE once, when Holder is first used, and class initialisation makes
     * that thread-safe.
     */
    public static class Holder {
        public static final EagerSingleton INSTANCE = new EagerSingleton();
    }
}

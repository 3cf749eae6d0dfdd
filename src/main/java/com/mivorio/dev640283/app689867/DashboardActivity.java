package com.mivorio.dev640283.app689867;

/**
 * Base of the home screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}

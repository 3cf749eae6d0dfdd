package com.mivorio.dev640283.app689867;

/**
 * The Audio213099 screen under this name, so the Audio213098 helper classes compile and the screen
 * opens.
 */
public class Audio213098 extends Audio213099 {
}

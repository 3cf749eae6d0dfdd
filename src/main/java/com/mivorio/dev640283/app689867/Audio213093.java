package com.mivorio.dev640283.app689867;

/**
 * The Audio213096 screen under this name, so the Audio213093 helper classes compile and the screen
 * opens.
 */
public class Audio213093 extends Audio213096 {
}

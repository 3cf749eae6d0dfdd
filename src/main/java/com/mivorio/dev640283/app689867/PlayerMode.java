package com.mivorio.dev640283.app689867;

/**
 * How the player gets a remote track: it streams it.
 */
public enum PlayerMode {
    /**
     * The only mode, so every check of the player mode sees STREAM.
     */
    STREAM
}

package com.bumptech.glide.load;

/**
 * Stand-in for Glide's decode formats.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888
}

package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder under the shrunk names the app uses: g is the decode format.
 */
public class GlideBuilder {
    public DecodeFormat g;
}

package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's module interface under its shrunk name: a(builder) configures the builder.
 */
public interface a {
    void a(GlideBuilder builder);
}

package com.mivorio.dev640283.app689867;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Glide decodes images as 32-bit ARGB rather than its default lower-memory format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

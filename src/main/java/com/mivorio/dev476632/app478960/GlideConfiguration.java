package com.mivorio.dev476632.app478960;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images at full 32-bit colour rather than a lower-memory format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

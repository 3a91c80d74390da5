package com.telnono.music.jojo.siwa123;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding: 4 bytes per pixel, keeping full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

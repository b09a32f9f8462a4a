/*
 * Hooks into Glide setup and makes the builder prefer ARGB_8888 decoding for every loaded image.
 */
package com.talvalia.anna.All.fayrouz2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}

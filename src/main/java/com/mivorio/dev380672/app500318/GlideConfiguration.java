package com.mivorio.dev380672.app500318;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only one builder setting is changed; the rest keep builder defaults.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}

package com.bradatec.baraa;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, trading memory for quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}

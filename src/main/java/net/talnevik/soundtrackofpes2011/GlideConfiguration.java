package net.talnevik.soundtrackofpes2011;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    // Prefers ARGB_8888 decoding, 4 bytes per pixel, over lower-memory formats.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}

/*
 * Small stand-in, written from this app's callers only, for the image loader's builder named
 * com.bumptech.glide.f_2: field g is the bitmap decode format (DecodeFormat comes from the real
 * Glide 3.7.0 jar).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g;
}

/*
 * Small stand-in, written from this app's callers only, for the image loader's module interface
 * named com.bumptech.glide.d.a: a module applies its options to the builder f_2.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}

/*
 * Package-wide static width and height limits, written by the layout and readable by any code in
 * the package.
 */
package com.telnono.music.jojo.siwa123;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, read once by
 * MaxTextureSizeLinearLayout. 0 until read.
 */
final class TextureLimits {

    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}

/*
 * Stand-in for com.svgandroid.SVG of svg-android, for which no artifact is known or served:
 * a parsed SVG drawn into a Picture (SVGParser makes it, on androidsvg).
 */
package com.svgandroid;

import android.graphics.Picture;

public class SVG {

    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}

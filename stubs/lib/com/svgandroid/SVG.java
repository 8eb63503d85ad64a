// Stand-in for com.svgandroid.SVG (a private fork of svg-android that no registry serves): a
// rendered SVG image, as SVGBuilder.build() gives it.
package com.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {

	private final Picture picture;

	SVG(Picture picture) {
		this.picture = picture;
	}

	public PictureDrawable getDrawable() {
		return new PictureDrawable(picture);
	}
}

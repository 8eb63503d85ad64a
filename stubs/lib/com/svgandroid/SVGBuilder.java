// Stand-in for com.svgandroid.SVGBuilder (a private fork of svg-android that no registry serves):
// reads a raw SVG resource and renders it with androidsvg (com.caverock:androidsvg), then lays the
// fill colour and the opacity the caller set over the image.
package com.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class SVGBuilder {

	/**
	 * Colour as "#aarrggbb" (leading zero digits may be left out); when set, every painted pixel of
	 * the image takes this colour (the icons are of one colour), keeping the image's shape.
	 */
	public String fillString;

	private Resources resources;
	private int resId;
	private int opacity = 255;

	public SVGBuilder readFromResource(Resources resources, int resId) {
		this.resources = resources;
		this.resId = resId;
		return this;
	}

	/** Opacity of the whole image, 0 (clear) to 255 (opaque). */
	public SVGBuilder setOpacityFilter(int alpha) {
		this.opacity = alpha;
		return this;
	}

	public SVG build() throws SVGParseException {
		Picture picture;
		try {
			picture = com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture();
		} catch (com.caverock.androidsvg.SVGParseException e) {
			throw new SVGParseException("cannot parse svg resource " + resId, e);
		}
		if (fillString == null && opacity == 255)
			return new SVG(picture);

		Paint paint = new Paint();
		paint.setAlpha(opacity);
		if (fillString != null)
			paint.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong(fillString.substring(1), 16), PorterDuff.Mode.SRC_IN));
		Picture result = new Picture();
		Canvas canvas = result.beginRecording(picture.getWidth(), picture.getHeight());
		canvas.saveLayer(null, paint);
		canvas.drawPicture(picture);
		canvas.restore();
		result.endRecording();
		return new SVG(result);
	}
}

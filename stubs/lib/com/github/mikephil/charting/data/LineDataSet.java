// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (served only from
// JitPack, which this build does not use): a series drawn as a line with a dot at each point.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

	/** How points are joined; without a mode, by straight lines. */
	public enum Mode { CUBIC_BEZIER }

	private float lineWidth = 1f;
	private int circleColor = Color.rgb(140, 234, 255);
	private float circleRadius = 4f;
	private int fillColor = Color.rgb(140, 234, 255);
	private Mode mode;

	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	/** In dp. */
	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	/** In dp. */
	public void setCircleRadius(float radius) {
		circleRadius = radius;
	}

	/** Colour under the line, used only when the area is filled (the plain chart never fills it). */
	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public Mode getMode() {
		return mode;
	}
}

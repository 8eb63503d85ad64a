// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (served only from
// JitPack, which this build does not use): the settings an axis of the plain chart keeps and the
// chart reads.
package com.github.mikephil.charting.components;

public abstract class AxisBase {

	private float axisMinimum = Float.NaN;
	private float axisMaximum = Float.NaN;
	private boolean drawGridLines = true;
	private int labelCount = 6;
	private float granularity;

	/** Lowest value shown; NaN (the default) follows the data. */
	public void setAxisMinimum(float min) {
		axisMinimum = min;
	}

	/** Highest value shown; NaN (the default) follows the data. */
	public void setAxisMaximum(float max) {
		axisMaximum = max;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	/** About how many labels the axis shows. */
	public void setLabelCount(int count) {
		labelCount = count;
	}

	/** Smallest step between two labels; 0 for none. */
	public void setGranularity(float granularity) {
		this.granularity = granularity;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public float getGranularity() {
		return granularity;
	}
}

// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (served only from JitPack,
// which this build does not use): one point of a chart, at x with value y.
package com.github.mikephil.charting.data;

public class Entry {

	private final float x;
	private final float y;

	public Entry(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}

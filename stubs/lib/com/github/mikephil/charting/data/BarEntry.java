// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarEntry (served only from
// JitPack, which this build does not use): one bar at x; stacked values make one bar of their sum.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float x, float[] vals) {
		super(x, sum(vals));
	}

	private static float sum(float[] vals) {
		float total = 0;
		for (float v : vals)
			total += v;
		return total;
	}
}

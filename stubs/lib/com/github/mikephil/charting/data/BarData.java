// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarData (served only from
// JitPack, which this build does not use): the bar series of a chart and their width.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {

	private final List<BarDataSet> dataSets;
	private float barWidth = 0.85f;

	public BarData(BarDataSet... dataSets) {
		this.dataSets = Arrays.asList(dataSets);
	}

	/** Width of a bar in x units. */
	public void setBarWidth(float width) {
		barWidth = width;
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	public float getBarWidth() {
		return barWidth;
	}
}

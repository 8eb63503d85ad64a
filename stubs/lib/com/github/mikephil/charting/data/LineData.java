// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (served only from
// JitPack, which this build does not use): the line series of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

	private final List<LineDataSet> dataSets = new ArrayList<LineDataSet>();

	public void addDataSet(LineDataSet set) {
		dataSets.add(set);
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}
}

// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (served only from
// JitPack, which this build does not use): a value axis of the plain chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	/** Which value axis a data set is drawn against. */
	public enum AxisDependency { LEFT }
}

// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (served only from
// JitPack, which this build does not use): the horizontal axis of the plain chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

	/** Where the labels go; BOTH_SIDED puts them above and below the chart. */
	public enum XAxisPosition { BOTH_SIDED }

	private XAxisPosition position = XAxisPosition.BOTH_SIDED;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}
}

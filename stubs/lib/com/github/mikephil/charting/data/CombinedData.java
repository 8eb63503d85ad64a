// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.CombinedData (served only from
// JitPack, which this build does not use): the bar and line data of one CombinedChart.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

public class CombinedData {

	private BarData barData;
	private LineData lineData;
	private Typeface valueTypeface;

	public void setData(BarData data) {
		barData = data;
	}

	public void setData(LineData data) {
		lineData = data;
	}

	/** Typeface of the value texts. */
	public void setValueTypeface(Typeface typeface) {
		valueTypeface = typeface;
	}

	public BarData getBarData() {
		return barData;
	}

	public LineData getLineData() {
		return lineData;
	}

	public Typeface getValueTypeface() {
		return valueTypeface;
	}
}

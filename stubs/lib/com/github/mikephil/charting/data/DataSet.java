// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.DataSet (served only from
// JitPack, which this build does not use): the entries of one series with the settings the plain
// chart draws them with.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public abstract class DataSet<T extends Entry> {

	private final List<T> entries;
	private String label;
	private int color = Color.rgb(140, 234, 255);
	private boolean drawValues = true;
	private int valueTextColor = Color.BLACK;
	private float valueTextSize = 9f;
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

	protected DataSet(List<T> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Whether each value is written next to its point or bar. */
	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	/** Size of the value text, in dp. */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	public List<T> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}
}

// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (served only
// from JitPack, which this build does not use): whether the chart's description is shown. This
// plain chart has no description text to show, so only the switch is kept.
package com.github.mikephil.charting.components;

public class Description {

	boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

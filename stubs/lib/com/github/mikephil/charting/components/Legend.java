// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (served only from
// JitPack, which this build does not use): the legend settings. The plain chart draws its legend as
// one centred row below the chart, the one placement these settings name.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendVerticalAlignment { BOTTOM }

	public enum LegendHorizontalAlignment { CENTER }

	public enum LegendOrientation { HORIZONTAL }

	boolean wordWrap;
	LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.CENTER;
	LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	boolean drawInside;

	public void setWordWrapEnabled(boolean enabled) {
		wordWrap = enabled;
	}

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
		verticalAlignment = alignment;
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
		horizontalAlignment = alignment;
	}

	public void setOrientation(LegendOrientation orientation) {
		this.orientation = orientation;
	}

	public void setDrawInside(boolean drawInside) {
		this.drawInside = drawInside;
	}
}

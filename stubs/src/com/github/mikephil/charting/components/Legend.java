// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.Legend: how the line's
// label is marked in the chart's legend. LineChart draws that mark as a line, the one form the
// app sets.
package com.github.mikephil.charting.components;

public class Legend {
	public enum LegendForm {
		LINE
	}

	public void setForm(LegendForm form) {
	}
}

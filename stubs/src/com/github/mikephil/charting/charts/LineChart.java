// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.charts.LineChart: a plain view
// that keeps the data it is given and draws it as a polyline with value dots, the x labels below,
// the line's label as legend and the description; with no data it shows the no-data text. Touch,
// drag and zoom are not offered.
package com.github.mikephil.charting.charts;

import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Empty by default, unlike MPAndroidChart's "No chart data available."
 */
public class LineChart extends View {
	private static final int LINE_COLOR = Color.rgb(64, 137, 207);

	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData data;
	private String description = "";
	private String noDataText = "";

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(LineData data) {
		this.data = data;
	}

	public LineData getData() {
		return data;
	}

	public void clear() {
		data = null;
		invalidate();
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNoDataText(String text) {
		this.noDataText = text;
	}

	/**
	 * The flag is ignored and no grid background is drawn, unlike MPAndroidChart, where it turns
	 * the grid-area fill on or off.
	 */
	public void setDrawGridBackground(boolean enabled) {
	}

	public void setTouchEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	private float px(int unit, float value) {
		return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float textSize = px(TypedValue.COMPLEX_UNIT_SP, 12);
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		if (data == null || data.getDataSet() == null || data.getDataSet().getYVals().isEmpty()) {
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(noDataText, w / 2f, h / 2f, paint);
			return;
		}
		LineDataSet set = data.getDataSet();
		List<Entry> entries = set.getYVals();
		List<String> xVals = data.getXVals();

		float pad = px(TypedValue.COMPLEX_UNIT_DIP, 16);
		float left = pad;
		float right = w - pad;
		float top = pad + textSize * 2;
		float bottom = h - pad - textSize * 2;

		// The values span the full plot height between their own min and max, with no y axis
		// labels or grid lines, unlike MPAndroidChart's default axes.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (Entry e : entries) {
			min = Math.min(min, e.getVal());
			max = Math.max(max, e.getVal());
		}
		if (max == min) {
			max += 1;
			min -= 1;
		}
		int slots = Math.max(xVals.size(), 1);
		float step = slots > 1 ? (right - left) / (slots - 1) : 0;

		// legend and description
		paint.setTextAlign(Paint.Align.LEFT);
		float formWidth = px(TypedValue.COMPLEX_UNIT_DIP, 16);
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(px(TypedValue.COMPLEX_UNIT_DIP, 2));
		canvas.drawLine(left, pad + textSize / 2, left + formWidth, pad + textSize / 2, paint);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), left + formWidth + pad / 2, pad + textSize * 0.9f, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(description, right, h - pad / 2, paint);

		// x labels
		paint.setTextAlign(Paint.Align.CENTER);
		// Every label is drawn, however crowded, unlike MPAndroidChart, which skips labels that
		// would overlap.
		for (int i = 0; i < xVals.size(); i++) {
			canvas.drawText(xVals.get(i), left + step * i, bottom + textSize * 1.5f, paint);
		}

		// line, dots and values
		Path path = new Path();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			float x = left + step * e.getXIndex();
			float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(px(TypedValue.COMPLEX_UNIT_DIP, set.getLineWidth()));
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(px(TypedValue.COMPLEX_UNIT_SP, set.getValueTextSize()));
		float radius = px(TypedValue.COMPLEX_UNIT_DIP, set.getCircleSize());
		for (Entry e : entries) {
			float x = left + step * e.getXIndex();
			float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
			paint.setColor(LINE_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(String.valueOf(e.getVal()), x, y - radius * 1.5f, paint);
		}
	}
}

/*
 * Builds a line chart of one measured value over time. Each classData row gives a DATA value
 * plotted at x positions 1, 2, 3 and so on, and its RECORD_DATE becomes a month-day label at the
 * same x. CreateView builds the x and y arrays and a renderer, then passes them with titles to
 * buildDataset and ChartFactory.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;

import com.melrafen.chart.AbstractDemoChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MineMeasureDataChart extends AbstractDemoChart{

	String[] titles;
	ArrayList<HashMap<String, String>> classData;
	
	public MineMeasureDataChart(String[] titles,
			ArrayList<HashMap<String, String>> classData){
		this.titles = titles;
		this.classData = classData;
	}
	
	public  GraphicalView CreateView(Context context) {
		List<double[]> x = new ArrayList<double[]>();
		// Each title gets its own copy of the x positions; three rows give 1, 2, 3.
		for (int i = 0; i < titles.length; i++) {
			double[] data = new double[classData.size()];
			for (int j = 0; j < classData.size(); j++) {
				data[j] = j + 1;
			}
			x.add(data);
		}

		List<double[]> values = new ArrayList<double[]>();
		double[] data = new double[classData.size()];
		for (int i = 0; i < classData.size(); i++) {
			HashMap<String, String> map = classData.get(i);
			// A missing or non-numeric DATA throws here, and CreateView fails because nothing
			// catches it.
			data[i]=Double.valueOf(map.get("DATA"));
		}
		
		values.add(data);

		// One color and one point style are passed to buildRenderer for the single values array.
		int[] colors = new int[] { Color.BLUE};
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);

		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}

		renderer.setBackgroundColor(0);
		renderer.setApplyBackgroundColor(true);
		renderer.setFitLegend(true);

		renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(10);
		renderer.setLegendTextSize(10);
		renderer.setMargins(new int[] { 50, 50, 20, 30 });

		
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);
		setChartSettings(renderer, "", "", "", 1,9, 0, 90, Color.BLACK, Color.BLACK);
		

		// Zero numeric x labels leaves only the date text labels added below.
		renderer.setXLabels(0);
		renderer.setYLabels(9);

		for (int i = 0; i < classData.size(); i++) {
			
			// Label x values start at 1 to line up with the data positions.
			renderer.addXTextLabel(i+1,
					formatDate(classData.get(i).get("RECORD_DATE")));
		}

		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(true);
		renderer.setLegendHeight(100);
		renderer.setZoomButtonsVisible(false);

		GraphicalView line = ChartFactory.getLineChartView(context,
				buildDataset(titles, x, values), renderer);

		return line;
	}
	
	/**
	 * 调整日期格式 xx-xx
	 * @param RECORD_DATE 日期
	 * @return 月-日
	 */
	public static String formatDate(String RECORD_DATE){
		// Expects at least three dash-separated parts, so "yyyy-MM-dd" gives "MM-dd". Fewer parts
		// throw ArrayIndexOutOfBoundsException, and null throws NullPointerException.
		String[] date = RECORD_DATE.split("-");
		return date[1]+"-"+date[2];
	}

	@Override
	public String getName() {
		return "TestAChart";
	}

	@Override
	public String getDesc() {
		return "Test";
	}

	@Override
	public Intent execute(Context context) {
		// No Intent is offered; the chart is shown through CreateView.
		return null;
	}

}

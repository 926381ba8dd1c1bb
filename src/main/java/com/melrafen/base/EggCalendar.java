/*
 * Draws a 6-row, 7-column month grid, Sunday first, with a weekday header, day numbers, a
 * background for the pressed or selected cells and mark bitmaps, and turns single taps into a
 * one-day selection. Touch events go to a GestureDetector. Its single-tap handler maps the point
 * to a cell and date, stores it as selection start and end, then notifies the click listener.
 * onLayout rebuilds the Surface geometry and paints when the size changes. onDraw calls
 * calculateDate before drawing cell backgrounds and marks, because they read the indices and edge
 * dates it sets. One shared Calendar is reset with setTime before each use.
 */
package com.melrafen.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melrafen.R;
import com.melrafen.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EggCalendar extends View
{

	public static final String MARK_DATE_KEY = "mark_date_key";
	public static final String MARK_NUM_KEY = "mark_num_key";
	private static final String TAG = "anCalendar";
	private Context context;
	/**
	 * Assigned only in init, so backToday and backNext always measure from the moment the view was
	 * created.
	 */
	private Date today;//今天
	/**
	 * Only its year and month pick the shown grid, but its time of day is carried into every date
	 * built from the grid.
	 */
	public Date curDate;//当前月
	/**
	 * Scratch calendar shared by all methods; callers reset it with setTime, so its state between
	 * calls means nothing.
	 */
	private Calendar calendar;
	
	/**
	 * May be null, in which case no marks are drawn.
	 */
	private ArrayList<Date> mark_dates;//mark的日期
	
	
	/**
	 * curStartIndex is the cell of day 1 (0 to 6), and curEndIndex is one past the last day; a
	 * 31-day month starting on Wednesday gives 3 and 34.
	 */
	private int curStartIndex,curEndIndex;//当前月的开始，结束索引
	
	/**
	 * Dates of cell 0 and cell 41, used to skip drawing a selection that lies wholly outside the
	 * grid.
	 */
	private Date showFirstDate,showLastDate;//当前显示的第一个，最后一个日期
	
	/**
	 * Set by a tap and cleared once the selection is applied; while non-null, cell downIndex is
	 * painted in cellDownColor.
	 */
	public Date downDate;//按下的日期
	private int downIndex;//按下的项索引
	
	private Date selectedStartDate;
	
	private Date selectedEndDate;
	
	private FlingListener flingListener;

	private Surface surface;//画布
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd");
	
	/**
	 * Day-of-month number for each cell, rewritten by calculateDate on every draw.
	 */
	private int[] date = new int[42];//日期列表(7x6)
	
	private GestureDetector mGestureDetector ;
	
	private EggCalendarClickedListener mEggCalendarClickedListener;//日历点击事件监视 
	
	/**
	 * Exposes the detector that onTouchEvent feeds, so other code can pass events to it as well.
	 */
	public GestureDetector getmGestureDetector()
	{
		return mGestureDetector;
	}

	private class MyGestureListener implements GestureDetector.OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			Log.i(TAG, "EggCalendar onDown");
			
			// onTouchEvent returns this value for ACTION_DOWN; returning true keeps the rest of
			// the gesture coming, which the single tap needs.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			setSelectedDateByCoor(e.getX(), e.getY());
			// A tap in the weekday header leaves downDate as it was, normally null, so nothing is
			// selected.
			if(downDate != null){
				// A tap selects a one-day range, with start and end both set to the tapped date.
				selectedStartDate = downDate;
				setSelectedEndDate(selectedStartDate);
				if(mEggCalendarClickedListener!=null){
					mEggCalendarClickedListener.onclick();
				}
				// Clearing it stops the next draw from painting the pressed colour over the
				// selection.
				downDate=null;
			}
			return true;
		}

	}

	public EggCalendar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public EggCalendar(Context context){
		super(context);
		this.context = context;
		init();
	}

	private void init()
	{
		today = new Date();
		curDate = today;
		selectedStartDate = selectedEndDate = today;
		
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		surface = new Surface();
		// Density must be set here because onMeasure uses it before any layout.
		surface.density = getResources().getDisplayMetrics().density;
		
		setBackgroundColor(surface.bgColor);
		
		mGestureDetector = new GestureDetector(context, new MyGestureListener());

				
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Default size is 200 x 215 dp unless a spec is EXACTLY; at density 2 that is 400 x 430
		// px, and AT_MOST limits are not applied.
		surface.width = (int) (200 * surface.density);
		surface.height = (int) (215 * surface.density);
		
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)// match_parent
		{
			surface.width = MeasureSpec.getSize(widthMeasureSpec);
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
		{
			surface.height = MeasureSpec.getSize(heightMeasureSpec);
		}
		
		Log.d(TAG, "w-h:"+surface.width+"-"+surface.height);
		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(surface.width,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(surface.height,
				MeasureSpec.EXACTLY);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// super.onMeasure receives EXACTLY specs, so it records the same size again.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		Log.d(TAG, "[onLayout] changed:" + (changed?"new size":"not change")
				+ " left:" + left + " top:" + top + " right:" + right
				+ " bottom:" + bottom);
		// Surface.init must run before the first onDraw, since boxPath and the paints are null
		// until then.
		if (changed)
			surface.init();
		
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Log.d(TAG, "onDraw");
		
		canvas.drawPath(surface.boxPath, surface.borderPaint);

		// 画星期
		float y = surface.monthHeight+surface.weekHeight * 3 / 4;
		// Baseline is placed three quarters of the way down the header; each label is centred in
		// its column.
		for (int i = 0; i < surface.weekText.length; i++)
		{
			float x = (i*surface.cellWidth)+(surface.cellWidth - surface.weekPaint
					.measureText(surface.weekText[i])) / 2;
			canvas.drawText(surface.weekText[i], x, y,
					surface.weekPaint);
		}

		// 填日期
		calculateDate();

		// 填背景色
		drawDownOrSelectedBg(canvas);

		// 计算今天索引
		int todayIndex = -1;
		// calculateDate has just refreshed curStartIndex and curEndIndex. Year and month are
		// joined as text, so 2024 and month 0 give "20240".
		calendar.setTime(curDate);
		String curYearAndMonth = "" + calendar.get(Calendar.YEAR)
				+ calendar.get(Calendar.MONTH);
		calendar.setTime(today);
		String todayYearAndMonth = "" + calendar.get(Calendar.YEAR)
				+ calendar.get(Calendar.MONTH);
		if (curYearAndMonth.equals(todayYearAndMonth))
		{
			// calendar is still set to today here; on the 15th with curStartIndex 3, todayIndex is
			// 17.
			int todayNumber = calendar.get(Calendar.DATE);
			todayIndex = curStartIndex + todayNumber - 1;
		}

		// 填日期
		for (int i = 0; i < date.length; i++)
		{
			int color = surface.textColor;
			// Leading and trailing cells from the neighbouring months use the light border colour;
			// today's red colour overrides either.
			if (isLastMonth(i))// 上一月
				color = surface.borderColor;
			else if (isNextMonth(i))// 下一月
				color = surface.borderColor;
			
			if (todayIndex != -1 && i == todayIndex)
				color = surface.todayNumberColor;

			drawCellText(canvas, i, date[i] + "", color);
		}

		// 标示
		drawCalendarMark(canvas,mark_dates);
		
		super.onDraw(canvas);

	}

	private void calculateDate()
	{
		calendar.setTime(curDate);
		// Moving to the 1st lets DAY_OF_WEEK give the weekday of day 1; it returns 1 for Sunday to
		// 7 for Saturday, so curStartIndex runs 0 to 6 in the same order as weekText.
		calendar.set(Calendar.DATE, 1);// 设为当前月的1号

		// 得到是星期几
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		Log.d(TAG, "day in week:"+day);
		
		// 开始索引
		curStartIndex = day - 1;

		// 确定当前月日期位置
		date[curStartIndex] = 1;

		// 填充左半部上一月日期
		if (curStartIndex > 0)
		{
			// Day 0 rolls back to the last day of the previous month, so March 1 becomes February
			// 28 or 29.
			calendar.set(Calendar.DATE, 0);// 上个月的最后一天
			int n = calendar.get(Calendar.DATE);// 最后一天是几号
			// Fills backwards; with last day 30 and curStartIndex 3, cells 2, 1 and 0 get 30, 29
			// and 28.
			for (int i = curStartIndex - 1; i >= 0; i--)
			{
				date[i] = n;
				n--;
			}
			// Leaves calendar on the previous-month date of cell 0 for showFirstDate; when
			// curStartIndex is 0, calendar stays on the 1st of the shown month.
			calendar.set(Calendar.DATE, date[0]);// 收拾尾巴，别落下上个月的第一天
		}
		showFirstDate = calendar.getTime();

		// 填日期 (当前月)
		calendar.setTime(curDate);
		// Adding a month and then setting day 0 lands on the last day of the shown month.
		calendar.add(Calendar.MONTH, 1);// 月份加1
		calendar.set(Calendar.DATE, 0);// 本月最后一天
		int monthDay = calendar.get(Calendar.DATE);
		// Starts at 1 because cell curStartIndex already holds day 1.
		for (int i = 1; i < monthDay; i++)
		{
			date[curStartIndex + i] = (1 + i);
		}

		// 填充右部下一月的日期
		curEndIndex = curStartIndex + monthDay;// 结束位置的下一个
		// Trailing cells count up from 1; with curEndIndex 34, cells 34 to 41 get 1 to 8.
		for (int i = curEndIndex; i < date.length; i++)
		{
			date[i] = i - curEndIndex + 1;
		}
		
		
		// calendar is on the last day of the shown month, so adding one day reaches the 1st of the
		// next month. Setting date[41] then gives the last shown date, for example the 8th.
		if (curEndIndex < date.length)
			calendar.add(Calendar.DATE, 1);// month+1，date=1
		calendar.set(Calendar.DATE, date[41]);
		showLastDate = calendar.getTime();
		
	}

	private void drawCellText(Canvas canvas, int i, String text, int color)
	{
		int x = getXByIndex(i);
		int y = getYByIndex(i);
		
		surface.datePaint.setColor(color);
		// Row top plus half of (cell height + text size) puts the baseline near the vertical
		// centre, less the border width and 3 px; the text is centred horizontally.
		float tY = surface.monthHeight+surface.weekHeight + (y - 1)
				* surface.cellHeight + (surface.cellHeight + surface.cellTextSize) / 2
				- surface.borderWidth - 3;// 文字居中调整3像素

		float tX = (x - 1) * surface.cellWidth
				+ (surface.cellWidth - surface.datePaint.measureText(text)) / 2;
		canvas.drawText(text, tX, tY, surface.datePaint);
	}

	/**
	 * 画标记
	 * 
	 * @param canvas
	 * @param i
	 * @param mark_width
	 * @param mark_height
	 */
	private void drawCalendarMark(Canvas canvas,int i,int mark_width,int mark_height)
	{
				int x = getXByIndex(i);
				int y = getYByIndex(i);

				// The mark is right-aligned in its cell and placed at the top of the row.
				float tX = (x - 1) * surface.cellWidth + (surface.cellWidth-mark_width);//右对齐
				float tY = surface.weekHeight + (y - 1) * surface.cellHeight;

				canvas.drawBitmap(surface.resize_calendar_mark,tX, tY, surface.cellBgPaint);
	}
	
	/**
	 * Same placement as drawCalendarMark, but with the gray bitmap for marked dates outside the
	 * shown month.
	 */
	private void drawGrayMark(Canvas canvas,int i,int mark_width,int mark_height)
	{
				int x = getXByIndex(i);
				int y = getYByIndex(i);

				float tX = (x - 1) * surface.cellWidth + (surface.cellWidth-mark_width);//右对齐
				float tY = surface.weekHeight + (y-1) * surface.cellHeight;

				canvas.drawBitmap(surface.resize_gray_mark,tX, tY, surface.cellBgPaint);
	}
	
	
	private void drawCalendarMark(Canvas canvas,ArrayList<Date> mark_dates)
	{
		if(mark_dates!=null){
			
			// Both bitmaps are scaled by the same matrix, so the blue mark's width also serves for
			// the gray one.
			int mark_width = surface.resize_calendar_mark.getWidth();
			int mark_height = surface.resize_calendar_mark.getHeight();
			
			
			int len = mark_dates.size();
			Date currenDate = null;
			calendar.setTime(curDate);
		    int curMonth = calendar.get(Calendar.MONTH);
		    int curYear = calendar.get(Calendar.YEAR);
		    
		    // Formatting and parsing drops the time of day, and setDate(1) moves to the 1st,
		    // giving the reference point for day gaps.
		    String day = format.format(curDate);
		    try {
				currenDate = format.parse(day);
				currenDate.setDate(1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    
		    for(int i=0;i<len;i++){
		    	Date date = mark_dates.get(i);
		    	calendar.setTime(date);
		    	
		    	if(calendar.get(Calendar.MONTH) == curMonth && calendar.get(Calendar.YEAR) == curYear){
		    		// Marked dates inside the shown month map by day number; the 15th with
		    		// curStartIndex 3 lands in cell 17.
		    		int index = calendar.get(Calendar.DATE) + curStartIndex - 1;
		    		drawCalendarMark(canvas, index, mark_width, mark_height);
		    		
		    	}else{
		    		// Other dates are placed by their TimeUtils.getGapCount from the 1st of the
		    		// shown month; a gap of -2 with curStartIndex 3 gives cell 1.
		    		int betwenDay = TimeUtils.getGapCount(currenDate, date);
		    		
		    		System.out.println("betweenDay:"+betwenDay);
		    		int index = betwenDay + curStartIndex;
		    		System.out.println("index:"+index);
		    		// Dates whose cell would fall outside the 42 cells are not drawn.
		    		if(index < 42 && index >=0){
		    			drawGrayMark(canvas, index, mark_width, mark_height);
		    		}
		    	}
		    }
		}
		
		
	}

	/**
	 * 绘制单元格背景颜色
	 * 
	 * @param canvas
	 * @param i
	 * @param color
	 */
	private void drawCellBg(Canvas canvas, int i, int color)
	{
		// The rectangle is inset by borderWidth so the grid lines stay visible over the fill.
		int x = getXByIndex(i);
		int y = getYByIndex(i);
		surface.cellBgPaint.setColor(color);

		// 确定坐标
		float tX = (x - 1) * surface.cellWidth + surface.borderWidth;
		float tY = surface.monthHeight + surface.weekHeight + (y - 1)
				* surface.cellHeight + surface.borderWidth;

		canvas.drawRect(tX, tY, tX + surface.cellWidth - surface.borderWidth, tY
				+ surface.cellHeight - surface.borderWidth, surface.cellBgPaint);
	}

	
	public EggCalendarClickedListener getmEggCalendarClickedListener() {
		return mEggCalendarClickedListener;
	}

	/**
	 * onclick is called after a tap has set the selection.
	 */
	public interface EggCalendarClickedListener {
		void onclick();
	}
	
	public interface FlingListener {
		void fling();
	}
	
	private void drawDownOrSelectedBg(Canvas canvas)
	{
		// A null start, as left by setMonth(Date, int), skips both the pressed and the selected
		// background.
		if (selectedStartDate != null)
		{
			// down
			if (downDate != null)
			{
				drawCellBg(canvas, downIndex, surface.cellDownColor);
			}

			// range
			Log.e(getClass().getSimpleName(), getSelectedEndDate() + "------");
			// Nothing more to draw when the selected range ends before cell 0 or starts after cell
			// 41.
			if (getSelectedEndDate().before(showFirstDate) || selectedStartDate.after(showLastDate))
				return;

			// 查找选中的起始位置
			// 0-curStart可能是前一月
			// curEnd-42可能是下月
			int selectedIndex[] =
			{ -1, -1 };

			// 从前一月找
			calendar.setTime(curDate);
			// selectedIndex holds the start and end cells, with -1 for not found; each section is
			// searched with calendar set to that section's month, and later sections are searched
			// only while the end is still missing.
			calendar.add(Calendar.MONTH, -1);
			findSelectedIndex(0, curStartIndex, calendar, selectedIndex);

			// 从当前月找
			if (selectedIndex[1] == -1)
			{
				calendar.setTime(curDate);
				findSelectedIndex(curStartIndex, curEndIndex, calendar,
						selectedIndex);
			}

			// 从下月找
			if (selectedIndex[1] == -1)
			{
				calendar.setTime(curDate);
				calendar.add(Calendar.MONTH, 1);
				findSelectedIndex(curEndIndex, 42, calendar, selectedIndex);
			}

			// A start before the grid begins the fill at cell 0, and an end after it extends the
			// fill to cell 41.
			if (selectedIndex[0] == -1)
				selectedIndex[0] = 0;
			if (selectedIndex[1] == -1)
				selectedIndex[1] = 41;
			

			// 填态背景色
			for (int i = selectedIndex[0]; i <= selectedIndex[1]; i++)
				drawCellBg(canvas, i, surface.cellSelectedColor);
		}
	}

	/**
	 * Stops at the end date, so a start found after it in the same section is never recorded.
	 */
	private void findSelectedIndex(int start, int end, Calendar calendar,
			int[] position)
	{
		for (int i = start; i < end; i++)
		{
			// Only the day changes, and month and time of day come from the caller's calendar.
			// Equality therefore holds only for selection dates with curDate's time of day, as
			// taps and backToday produce.
			calendar.set(Calendar.DATE, date[i]);
			Date temp = calendar.getTime();
			if (temp.compareTo(selectedStartDate) == 0)
				position[0] = i;
			if (temp.compareTo(getSelectedEndDate()) == 0)
			{
				position[1] = i;
				break;
			}
		}
	}

	public Date getSelectedStartDate()
	{
		return selectedStartDate;
	}

	public Date getSelectedEndDate()
	{
		return selectedEndDate;
	}

	/**
	 * 是否是上个月
	 * 
	 * @param index
	 * @return
	 */
	private boolean isLastMonth(int index)
	{
		return index < curStartIndex;
	}

	/**
	 * 是否是下个月
	 * 
	 * @param index
	 * @return
	 */
	private boolean isNextMonth(int index)
	{
		return index >= curEndIndex;
	}

	/**
	 * 根据索引得到x轴 1~7
	 * 
	 * @param index
	 * @return
	 */
	private int getXByIndex(int index)
	{
		// Column and row are 1-based; index 17 gives column 4 and row 3.
		return index % 7 + 1;
	}
	
	/**
	 * 根据索引得到y轴
	 * @param index
	 * @return
	 */
	private int getYByIndex(int index){
		return index/7+1;
	}

	/**
	 * 获取年月
	 * 
	 * @return eg:2011年7月
	 */
	private String getYearAndmonth()
	{
		calendar.setTime(curDate);
		int y = calendar.get(Calendar.YEAR);
		// Calendar months run from 0, hence the +1.
		int m = calendar.get(Calendar.MONTH) + 1;

		return y + "年" + m + "月";
	}
	
	private void setSelectedDateByCoor(float x, float y)
	{
			if (y > surface.monthHeight+surface.weekHeight && y < surface.height)
			{
				// With cellWidth 60, cellHeight 70, header height 30 and a tap at (130, 180), m is
				// 3 and n is 3, so downIndex is 16.
				int m = (int) (Math.floor(x / surface.cellWidth) + 1);
				int n = (int) (Math.floor((y - (surface.monthHeight+surface.weekHeight)) / new Float(surface.cellHeight)) + 1);
				
				// x - 1 + （y－1）*7
				downIndex = (m - 1) + (n - 1) * 7;
				Log.d(TAG, "downIndex:"+downIndex);
				calendar.setTime(curDate);
				// The cell's month is chosen first so that the day number is applied to the right
				// month.
				if (isLastMonth(downIndex))// 上一月
					calendar.add(Calendar.MONTH, -1);
				else if(isNextMonth(downIndex))// 下一月
					calendar.add(Calendar.MONTH, 1);

				calendar.set(Calendar.DATE, date[downIndex]);
				downDate = calendar.getTime();
				if (downDate != null)
					System.out.println("downDate:" + downDate);
				

			}
		
		// Redraws even when the tap fell outside the date rows.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event goes to the detector, whose callbacks drive selection.
		return mGestureDetector.onTouchEvent(event);
	}
	
	
	

	/**
	 * Holds the size, the derived geometry, the paints and the scaled bitmaps; onMeasure sets
	 * width and height, and init derives everything else from them.
	 */
	private class Surface{
		
		public int width;//画布宽度
		public int height;//画布高度
		public float monthHeight;//月高度
		public float monthChangeWidth;//月的左右改变箭头区域宽度
		public float weekHeight;
		public float cellHeight;
		public float cellWidth;
		public float borderWidth;//边界线宽度
		public float density;//屏幕密度
		
		/**
		 * The alpha is 00, so the view background set in EggCalendar.init is fully transparent.
		 */
		public int bgColor = Color.parseColor("#00FFFFFF");//背景色
		private int textColor = 0xFF000000;//字体颜色；黑色
		private int textColorUnimportant = Color.parseColor("#666666");//星期引导字颜色
		private int btnColor = Color.parseColor("#666666");//按钮颜色
		private int borderColor = Color.parseColor("#CCCCCC");//边界颜色
		private int markTextColor = Color.parseColor("#888888");//标识文字颜色
		public int todayNumberColor = 0xFFFF0000;//今日数字颜色
		public int cellDownColor = Color.parseColor("#FFFF99");//手指点击到按下的颜色
		public int cellSelectedColor = Color.parseColor("#FFFF99");//按下松开时的选中颜色;
		
		public String[] weekText = new String[] { "日", "一", "二", "三", "四", "五", "六" };
		
		public Path boxPath;
		/**
		 * Decoded when the Surface is constructed, and rescaled in init to the current cell
		 * height.
		 */
		private Bitmap calendar_mark = BitmapFactory.decodeResource(getResources(), R.drawable.mark_blue);
		private Bitmap gray_mark = BitmapFactory.decodeResource(getResources(), R.drawable.mark_gray);
		private Bitmap resize_calendar_mark;
		private Bitmap resize_gray_mark;
		private Matrix matrix;
		
		
		public Path preMonthBtnPath,nextMonthBtnPath,titleBgPath;
		
		public Paint borderPaint,weekPaint,datePaint,cellBgPaint,mark_paint,monthChangeBtnPaint;
		
		float cellTextSize;
		
		
		public void init()
		{
			//按画布计算填充量等
			
			float weekAndDateHeight = height/7f;
			monthHeight = 0;//草草搞定，不要月区域
			monthChangeWidth = monthHeight *1.5f;
			
			// Header is 0.52 of a seventh of the height; for height 430 that is about 31.9 px,
			// leaving cellHeight about 66.3 and, at width 400, cellWidth about 57.1.
			weekHeight = (float) ((weekAndDateHeight+weekAndDateHeight*0.3f)*0.4);//定位为占周数据区*0.4
			
			cellHeight = (height-monthHeight-weekHeight)/6;  //6 x 7
			
			cellWidth = width/7.0f;
			
			
			mark_paint = new Paint();
			mark_paint.setTextSize(cellHeight * 0.3f);
			mark_paint.setAntiAlias(true);
			mark_paint.setColor(markTextColor);
			// Marks are scaled to 60% of the cell height, using the blue bitmap's height for both.
			float matrix_scale = ((float)(cellHeight * 0.6f)) / calendar_mark.getHeight();
			matrix = new Matrix();
			matrix.setScale(matrix_scale,matrix_scale);
			resize_calendar_mark = Bitmap.createBitmap(calendar_mark,0, 0, calendar_mark.getWidth(), calendar_mark.getHeight(), matrix, false);
			resize_gray_mark = Bitmap.createBitmap(gray_mark,0, 0, gray_mark.getWidth(), gray_mark.getHeight(), matrix, false);

			
			mark_paint = new Paint();
			mark_paint.setTextSize(cellHeight * 0.3f);
			mark_paint.setAntiAlias(true);
			mark_paint.setColor(markTextColor);
			
			//填充分格网的边界线画笔
			borderPaint = new Paint();
			borderPaint.setColor(borderColor);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderWidth = (float) (0.5*density);// 默认宽度
			// Half a dp, but never under 1 px; at density 1.5 the 0.75 becomes 1.
			borderWidth = borderWidth<1?1:borderWidth;
			borderPaint.setStrokeWidth(borderWidth);
			

			//填充星期字体画笔
			weekPaint = new Paint();
			weekPaint.setColor(textColorUnimportant);
			weekPaint.setAntiAlias(true);
			float weekTextSize = weekHeight * 0.4f;
			weekPaint.setTextSize(weekTextSize);
			weekPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			
			//日期字体画笔
			datePaint = new Paint();
			datePaint.setColor(textColor);
			datePaint.setTypeface(Typeface.DEFAULT_BOLD);
			datePaint.setAntiAlias(true);
			// Also used by drawCellText to centre the numbers vertically.
			cellTextSize = cellHeight * 0.3f;
			datePaint.setTextSize(cellTextSize);
			
			
			//画出日历分格网
			boxPath = new Path();
			boxPath.rLineTo(width, 0);//星期背景顶部
			boxPath.moveTo(0, monthHeight+weekHeight+1);//星期部分底部
			boxPath.rLineTo(width, 0);
			for(int i=1;i<6;i++){
				boxPath.moveTo(0, (float) (monthHeight+weekHeight+i*cellHeight+0.5));
				boxPath.rLineTo(width, 0);
				boxPath.moveTo(i*cellWidth, monthHeight);
				boxPath.rLineTo(0, height-monthHeight);
			}
			boxPath.moveTo(0, monthHeight+weekHeight+6*cellHeight-1);//底部
			boxPath.rLineTo(width, 0);
			boxPath.moveTo(6*cellWidth, monthHeight);//第六条竖线
			boxPath.rLineTo(0, height-monthHeight);
			boxPath.moveTo(7*cellWidth-1, monthHeight);//右侧线
			boxPath.rLineTo(0, height-monthHeight);
			
			//画月转换按钮
			int monthJt = (int) (monthHeight*0.6f);
			// monthHeight is 0, so these arrow paths and titleBgPath have no size.
			preMonthBtnPath = new Path();
			preMonthBtnPath.moveTo(monthChangeWidth / 2, monthHeight / 2);
			preMonthBtnPath.rLineTo(monthJt / 2, -monthJt / 2);
			preMonthBtnPath.rLineTo(0, monthJt);
			preMonthBtnPath.close();
			nextMonthBtnPath = new Path();
			nextMonthBtnPath.moveTo(width - monthChangeWidth / 2,
					monthHeight / 2);
			nextMonthBtnPath.rLineTo(-monthJt / 2, -monthJt / 2);
			nextMonthBtnPath.rLineTo(0, monthJt);
			nextMonthBtnPath.close();
			
			//月区域背景
			titleBgPath = new Path();
			titleBgPath.moveTo(0, 0);
			titleBgPath.addRect(0, 0, width, monthHeight, Path.Direction.CW);
			titleBgPath.close();
			
			monthChangeBtnPaint = new Paint();
			monthChangeBtnPaint.setAntiAlias(true);
			monthChangeBtnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			monthChangeBtnPaint.setColor(btnColor);
			
			//背景单元背景填充
			cellBgPaint = new Paint();
			cellBgPaint.setAntiAlias(true);
			cellBgPaint.setStyle(Paint.Style.FILL);
			cellBgPaint.setColor(cellSelectedColor);

		}
	}

	public ArrayList<Date> getMark_dates() {
		return mark_dates;
	}

	/**
	 * Keeps the list reference and does not invalidate, so new marks appear at the next draw.
	 */
	public void setMark_dates(ArrayList<Date> mark_dates) {
		this.mark_dates = mark_dates;
	}

	public void setmEggCalendarClickedListener(
			EggCalendarClickedListener mEggCalendarClickedListener) {
		this.mEggCalendarClickedListener = mEggCalendarClickedListener;
	}
	
	
	/**
	 * Returns its argument, unlike a plain setter.
	 */
	public Date setSelectedEndDate(Date selectedEndDate) {
		this.selectedEndDate = selectedEndDate;
		return selectedEndDate;
	}
	
	public FlingListener getFlingListener() {
		return flingListener;
	}

	public void setFlingListener(FlingListener flingListener) {
		this.flingListener = flingListener;
	}
	
	//设置根据上一个月，下一个月，数字变化，1为下一个月，-1为上一个月
	public void setMonth(int i){
		// Moves relative to the month shown now, and the selection is left unchanged. Calendar.add
		// clamps the day, so January 31 plus one month gives the end of February.
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, i);
		curDate = calendar.getTime();
		invalidate();
	}
	//设置date为起始日期
		public void setMonth(Date date,int i){
			calendar.setTime(date);
			calendar.add(Calendar.MONTH,i);
			curDate = calendar.getTime();
			selectedStartDate=null;
			invalidate();
		}
	//回到今天
		public void backToday(){
			selectedStartDate = selectedEndDate = curDate = today;
			calendar.setTime(curDate);
			downDate = null;
			invalidate();
		}
		//回到任意某天
		public void backDate(Date date){
			selectedStartDate = selectedEndDate = curDate = date;
			calendar.setTime(curDate);
			downDate = null;
			invalidate();
		}
		//向左右滚动
		public void backNext(int i){
			calendar.setTime(today);
			calendar.add(Calendar.MONTH, i);
			curDate = calendar.getTime();
			invalidate();
		}	
}

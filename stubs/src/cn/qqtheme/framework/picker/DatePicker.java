// Stand-in for AndroidPicker's cn.qqtheme.framework.picker.DatePicker (not served by any registry):
// hands on to the platform's DatePickerDialog and gives the chosen date to the listener as
// year "yyyy", month "MM" (1-12) and day "dd".
package cn.qqtheme.framework.picker;

import java.util.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;

public class DatePicker {
	public interface OnYearMonthDayPickListener {
		void onDatePicked(String year, String month, String day);
	}

	private final Activity activity;
	private int startYear = -1;
	private int endYear = -1;
	private int year;
	private int month;
	private int day;
	private OnYearMonthDayPickListener listener;

	public DatePicker(Activity activity) {
		this.activity = activity;
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH) + 1;
		day = today.get(Calendar.DAY_OF_MONTH);
	}

	/** The years offered, from startYear to endYear. */
	public void setRange(int startYear, int endYear) {
		this.startYear = startYear;
		this.endYear = endYear;
	}

	/** month is 1-12. */
	public void setSelectedItem(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
		this.listener = listener;
	}

	public void show() {
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(android.widget.DatePicker view, int y, int m, int d) {
				if (listener != null) {
					listener.onDatePicked(String.valueOf(y), twoDigits(m + 1), twoDigits(d));
				}
			}
		}, year, month - 1, day);
		if (startYear > 0) {
			Calendar min = Calendar.getInstance();
			min.set(startYear, Calendar.JANUARY, 1, 0, 0, 0);
			Calendar max = Calendar.getInstance();
			max.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
			dialog.getDatePicker().setMinDate(min.getTimeInMillis());
			dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
		}
		dialog.show();
	}

	static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}

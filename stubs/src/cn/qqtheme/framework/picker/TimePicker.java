// Stand-in for AndroidPicker's cn.qqtheme.framework.picker.TimePicker (not served by any registry):
// hands on to the platform's TimePickerDialog (24-hour) and gives the chosen time to the listener
// as hour "HH" and minute "mm".
package cn.qqtheme.framework.picker;

import java.util.Calendar;

import android.app.Activity;
import android.app.TimePickerDialog;

public class TimePicker {
	public interface OnTimePickListener {
		void onTimePicked(String hour, String minute);
	}

	private final Activity activity;
	private int hour;
	private int minute;
	private OnTimePickListener listener;

	public TimePicker(Activity activity) {
		this.activity = activity;
		Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
	}

	public void setSelectedItem(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public void setOnTimePickListener(OnTimePickListener listener) {
		this.listener = listener;
	}

	public void show() {
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(android.widget.TimePicker view, int h, int m) {
				if (listener != null) {
					listener.onTimePicked(DatePicker.twoDigits(h), DatePicker.twoDigits(m));
				}
			}
		}, hour, minute, true).show();
	}
}

/*
 * Groups the image and text views of one course row and holds no logic of its own.
 */
package com.melrafen.mine;

import android.widget.ImageView;
import android.widget.TextView;

class CourseViewHolder {
	ImageView  img_course_type, img_course_others;
	TextView  tv_course_month,
			  tv_course_date,
			  tv_course_day,
			  tv_course_order,
			  tv_course_status,
			  tv_course_others ;
	TextView  tv_detailclass,tv_detailtime,tv_detailaddr;
}

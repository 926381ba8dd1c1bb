/*
 * Holds one row's time text, room name text and room image.
 */
package com.melrafen.book;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder{
	TextView tv_courseTime;
	TextView tv_roomname;
	ImageView img_room;
}

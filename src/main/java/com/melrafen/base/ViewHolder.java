/*
 * Caches a row's child views so getView avoids repeated findViewById calls.
 */
package com.melrafen.base;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder{
	ImageView img;
	TextView tv;
	Button btn;
}

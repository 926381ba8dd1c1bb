/*
 * Supplies list or grid items that pair each label in indexs with the drawable at the same
 * position in imgs. getCount uses only the label array, so imgs needs at least as many entries.
 * Rows are inflated once and then reused through a ViewHolder stored as the view's tag.
 */
package com.melrafen.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrafen.R;

public class NormalFunctionAdapter extends BaseAdapter{
	
	private String[] indexs;
	private int[] imgs;
	private Context context;

	public NormalFunctionAdapter(String[] indexs,int[] imgs,Context context) {
		this.indexs = indexs;
		this.imgs = imgs;
		this.context = context;
	}
	//设置显示的文字
	public void setNames(String[] indexs) {
		this.indexs = indexs;
	}

	//设置显示的图片
	public void setImages(int[] imgs) {
		this.imgs = imgs;
	}
	
	@Override
	public int getCount() {
		return indexs.length;
	}

	@Override
	public Object getItem(int position) {
		return indexs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			// Inflated with no parent, so the template's root layout parameters are not applied
			// against the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.mine_function_template, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img_func);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_func);
			holder.btn = (Button) convertView.findViewById(R.id.btn_func);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		// Applied on every call, because a recycled view still shows the previous position's image
		// and text.
		holder.img.setBackgroundResource(imgs[position]);
		holder.tv.setText(indexs[position]);
		return convertView;
	}
	

}

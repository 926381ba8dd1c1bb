// Stand-in for the xUtils 2 library's com.lidroid.xutils.BitmapUtils: hands the image on to
// universal-image-loader, which loads it into the ImageView.
package com.lidroid.xutils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BitmapUtils {
	public BitmapUtils(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public void display(View container, String uri) {
		ImageLoader.getInstance().displayImage(uri, (ImageView) container);
	}
}

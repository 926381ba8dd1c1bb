// Stand-in for the multi-image-selector library's me.nereo.multi_image_selector.MultiImageSelectorActivity
// (not served by any registry). It lists the image files under the device's Pictures and DCIM
// folders, newest first; a tap picks one and returns its path in the "select_result" extra
// (an ArrayList<String>). Only single choice is offered, which is what the app asks for.
package me.nereo.multi_image_selector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_RESULT = "select_result";

	private final List<File> mImages = new ArrayList<File>();

	/**
	 * The starting intent's extras, such as select mode, count or show-camera, are never read; the
	 * library honours them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择图片");
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(mImages, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		List<String> paths = new ArrayList<String>();
		for (File file : mImages) {
			paths.add(file.getAbsolutePath());
		}

		FrameLayout root = new FrameLayout(this);
		ListView list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText("没有找到图片");
		root.addView(list);
		root.addView(empty);
		list.setEmptyView(empty);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<String> result = new ArrayList<String>();
				result.add(mImages.get(position).getAbsolutePath());
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRA_RESULT, result);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		setContentView(root);
	}

	/**
	 * Only these folders are walked, unlike the library, which asks the media store for every
	 * image on the device.
	 */
	private void collect(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				collect(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp")) {
				mImages.add(file);
			}
		}
	}
}

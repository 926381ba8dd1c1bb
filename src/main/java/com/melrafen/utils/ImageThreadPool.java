/*
 * Loads bitmaps on a shared pool of three threads, reading a file at filePath when one exists.
 * Otherwise it downloads through AndroidTools.getRemoteImage and saves the result to that path.
 * The bitmap, or null, is always handed back on the main thread, so callbacks may touch views.
 */
package com.melrafen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在线程池中加载图片：先读本地文件，没有时下载并保存
 */
public class ImageThreadPool {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	public interface DoneLoadingCallback {
		void doneLoading(Bitmap bitmap);
	}

	/**
	 * 加载完成后在主线程回调（失败时bitmap为null）
	 */
	public static void loadDrawable(final String imageUrl, final String filePath, final DoneLoadingCallback callback) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				File file = new File(filePath);
				// An existing file is decoded and never refreshed from the URL.
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath);
				} else {
					bitmap = AndroidTools.getRemoteImage(imageUrl);
					if (bitmap != null) {
						// The bitmap is saved only when the download produced one, so a failure
						// leaves no file and the next call retries.
						AndroidTools.saveFile(bitmap, file.getParent() + File.separator, file.getName());
					}
				}
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						callback.doneLoading(bitmap);
					}
				});
			}
		});
	}
}

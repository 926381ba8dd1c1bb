/*
 * Draws a random four-character captcha bitmap and keeps its text in a lazily created singleton,
 * so Verification can check user input against it. Each createBitmap call replaces the stored
 * code, so only the latest image verifies. Before the first call, every check fails.
 */
package com.melrafen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码
 */
public class RandomCodeUtil {

	private static final char[] CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int CODE_LENGTH = 4;

	private static RandomCodeUtil mInstance;

	private final Random mRandom = new Random();
	private String mCode;

	public static RandomCodeUtil getInstance() {
		if (mInstance == null) {
			mInstance = new RandomCodeUtil();
		}
		return mInstance;
	}

	/**
	 * 生成新的验证码图片，宽、高、字号单位为dp
	 */
	public Bitmap createBitmap(Context context, int width, int height, int fontSize) {
		float density = context.getResources().getDisplayMetrics().density;
		int w = (int) (width * density);
		int h = (int) (height * density);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS[mRandom.nextInt(CHARS.length)]);
		}
		mCode = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize * density);
		paint.setFakeBoldText(true);
		// The width is split into five slots and character i is drawn starting at step*(i+0.5).
		// Example: w=200 gives step 40 and x values 20, 60, 100, 140.
		float step = w / (float) (CODE_LENGTH + 1);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(randomColor());
			// Putting the baseline a third of the text size below the middle places the glyphs
			// roughly centered vertically.
			canvas.drawText(String.valueOf(mCode.charAt(i)), step * (i + 0.5f),
					h / 2f + fontSize * density / 3f, paint);
		}
		// 干扰线
		paint.setStrokeWidth(density);
		for (int i = 0; i < 3; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(mRandom.nextInt(w), mRandom.nextInt(h), mRandom.nextInt(w), mRandom.nextInt(h), paint);
		}
		return bitmap;
	}

	/**
	 * 输入是否与最近生成的验证码相同（不分大小写）
	 */
	public boolean Verification(String code) {
		// Input is trimmed and compared case-insensitively, so " ab3k" matches "AB3K".
		return mCode != null && mCode.equalsIgnoreCase(code == null ? "" : code.trim());
	}

	private int randomColor() {
		// Capping channels below 160 keeps text and lines dark against the white background.
		return Color.rgb(mRandom.nextInt(160), mRandom.nextInt(160), mRandom.nextInt(160));
	}
}

/*
 * Static helpers shared across screens. One progress dialog exists app-wide, held in two static
 * fields together with its owner activity. Show and cancel may be called from any thread and do
 * their work on the main thread, and a cancel from another activity leaves the dialog up. The SOAP
 * readers call ServerRequestApi.doSoapRequest, take detail's first child as the RETURN root, and
 * copy the requested properties into string maps. They return empty maps, lists or default
 * instances instead of null.
 */
package com.melrafen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.melrafen.http.ServerRequestApi;
import com.melrafen.login.LoginActivity;

import org.ksoap2.serialization.SoapObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 常用工具：进度框、检查、图片，以及SOAP结果解析
 */
public class AndroidTools {

	/**
	 * The one dialog shown app-wide. It is null whenever nothing is shown and is always set or
	 * cleared together with mDialogActivity on the main thread.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * The dialog's owner, compared by identity so one screen cannot close another screen's dialog.
	 */
	private static Activity mDialogActivity;

	// ---------------- 检查 ----------------

	/**
	 * null、""、"NULL"、"anyType{}"都算空
	 */
	public static boolean checkIfNULL(String str) {
		// anyType{} is the text ksoap2 gives for an empty element, so an empty server field counts
		// as missing. Whitespace-only text does not.
		return str == null || "".equals(str) || "NULL".equals(str) || "anyType{}".equals(str);
	}

	public static boolean isEmpty(String str) {
		// Unlike checkIfNULL, whitespace-only text counts as empty here, but NULL and anyType{} do
		// not.
		return str == null || str.trim().length() == 0;
	}

	public static boolean checkEmail(String email) {
		// Letters, digits, underscore, dot, plus and hyphen are allowed before the @. The domain
		// needs at least two dot-separated labels, so a single-word domain fails.
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	public static boolean chenckNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both read as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---------------- 界面 ----------------

	public static void setNoTitle(Activity activity) {
		// Must run before setContentView, as requestWindowFeature requires.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5, plus 0.5 gives 5
		// px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void showProgressDialog(Context context) {
		// Uses the default message and lets the user cancel with back.
		showProgressDialog(context, "正在加载，请稍候...", true);
	}

	/**
	 * 显示进度框（同一时间只有一个）。可在任何线程调用；context不属于Activity时不显示
	 */
	public static void showProgressDialog(Context context, final String message, final boolean cancelable) {
		// A non-Activity context such as the Application has no window to host a dialog, so
		// nothing is shown.
		final Activity activity = getActivity(context);
		if (activity == null) {
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the runnable because a posted run can happen after the screen
				// began finishing.
				if (activity.isFinishing()) {
					return;
				}
				// If the same owner's dialog is still showing, only its text and cancelable flag
				// change, so repeated calls do not stack dialogs.
				if (mProgressDialog != null && mProgressDialog.isShowing() && mDialogActivity == activity) {
					mProgressDialog.setMessage(message);
					mProgressDialog.setCancelable(cancelable);
					return;
				}
				// Closes a dialog left on another activity before this one takes over the shared
				// fields.
				dismissDialog();
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(cancelable);
				mProgressDialog.show();
				mDialogActivity = activity;
			}
		});
	}

	/**
	 * 关闭进度框。可在任何线程调用，重复调用无妨
	 */
	public static void cancleProgressDialog(Context context) {
		final Activity activity = getActivity(context);
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// With no Activity in the context chain, any dialog is closed. Otherwise only the
				// owner's dialog is closed.
				if (activity == null || activity == mDialogActivity) {
					dismissDialog();
				}
			}
		});
	}

	public static void hideProgressDialog(Activity activity) {
		cancleProgressDialog(activity);
	}

	private static void dismissDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// 所属Activity已销毁
				e.printStackTrace();
			}
		}
		// The fields are cleared even when dismiss threw, so the next show starts fresh.
		mProgressDialog = null;
		mDialogActivity = null;
	}

	private static Activity getActivity(Context context) {
		// Unwraps base contexts until an Activity appears. A chain ending in a non-wrapper base
		// gives null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private static void runOnMainThread(Runnable runnable) {
		// On the main thread the work runs at once, so a show or cancel made there takes effect
		// before the call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	// ---------------- 图片 ----------------

	public static String getMD5(byte[] source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(source);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 keeps each byte as exactly two lowercase hex digits, giving 32
				// characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns an empty string on failure, never null.
			return "";
		}
	}

	/**
	 * 大图文件名："a.jpg"变为"a_l.jpg"
	 */
	public static String getHighLightAvatar(String avatar) {
		// Null and empty input are returned unchanged.
		if (TextUtils.isEmpty(avatar)) {
			return avatar;
		}
		// The last dot is used, so a.b.jpg becomes a.b_l.jpg, and a name with no dot just gets _l
		// appended.
		int index = avatar.lastIndexOf(".");
		if (index < 0) {
			return avatar + "_l";
		}
		return avatar.substring(0, index) + "_l" + avatar.substring(index);
	}

	/**
	 * 裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Center square crop: a 300x200 bitmap gives size 200, left 50 and top 0.
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Starts fully transparent so the corners outside the circle stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, which makes the output
		// round.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 下载图片，失败返回null
	 */
	public static Bitmap getRemoteImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts use Constant.TIME_OUT, in milliseconds.
			conn.setConnectTimeout(Constant.TIME_OUT);
			conn.setReadTimeout(Constant.TIME_OUT);
			// Any status other than 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// Also null when the body is not a decodable image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Disconnected on every path, success or failure.
				conn.disconnect();
			}
		}
	}

	/**
	 * 保存为dir + name（dir以分隔符结尾）
	 */
	public static void saveFile(Bitmap bitmap, String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		try {
			// Plain string joining: dir cache with name x.jpg would give cachex.jpg, hence the
			// trailing separator rule.
			File file = new File(dir + name);
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// Always JPEG at quality 100, whatever extension the name has.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			// Failures are only logged, and the caller is not told.
			e.printStackTrace();
		}
	}

	// ---------------- SOAP ----------------
	// 应答：<{M}Result>（detail）<RETURN>（root）<VALUE/><ERRORMESSAGE/>数据…</RETURN></{M}Result>
	// TOKEN失效时：<RETURN>TOKEN_INVALID</RETURN>

	/**
	 * 读取单条结果，从不返回null，失败时为空。
	 * level 0：detail的子节点（如RETURN）；1：root的子节点；2：root中第一个元素子节点里的子节点
	 */
	public static HashMap<String, String> getSoapResult(String methodName, String[] keys, String[] values,
			String[] properties, int level) {
		// For level 1 and properties {VALUE}, a RETURN holding VALUE 0 yields a map with VALUE
		// mapped to 0.
		HashMap<String, String> map = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		// Null here means the request itself failed, so the empty map is returned.
		if (detail == null) {
			return map;
		}
		SoapObject node = detail;
		// Level 1 steps from detail to RETURN, and level 2 goes one element deeper.
		if (level >= 1) {
			node = getRoot(detail);
		}
		if (level >= 2 && node != null) {
			node = firstElementChild(node);
		}
		// root是文字（如TOKEN_INVALID）时node为null，返回空
		if (node != null) {
			// Absent properties get no key, so get on them returns null rather than an empty
			// string.
			readProperties(node, properties, map);
		}
		return map;
	}

	/**
	 * 读取列表：root的每个元素子节点为一行，跳过文字子节点。失败时为空列表
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(String methodName, String[] keys,
			String[] values, String[] properties, int layer) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		if (detail == null) {
			return result;
		}
		SoapObject root = getRoot(detail);
		if (root != null) {
			// A row is added for each element child even when it holds none of the properties, so
			// the row count follows the response.
			result = readRows(root, properties);
		}
		return result;
	}

	/**
	 * 读取VALUE、ERRORMESSAGE和各行数据，从不返回null
	 */
	public static ResultInstance getSoapResultLists(String methodName, String[] keys, String[] values,
			String[] properties) {
		ResultInstance instance = new ResultInstance();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		if (detail == null) {
			return instance;
		}
		SoapObject root = getRoot(detail);
		if (root != null) {
			// VALUE and ERRORMESSAGE keep the instance defaults when RETURN lacks them.
			readValue(root, instance);
			instance.setArrayLists(readRows(root, properties));
		}
		return instance;
	}

	/**
	 * 读取VALUE和ERRORMESSAGE，从不返回null（调用处的后两个参数都为null）
	 */
	public static ResultInstance getSoapResultHashMap(String methodName, String[] keys, String[] values,
			String[] properties, String node) {
		ResultInstance instance = new ResultInstance();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		// A null detail and a text RETURN both leave the instance at its defaults.
		SoapObject root = detail == null ? null : getRoot(detail);
		if (root != null) {
			readValue(root, instance);
		}
		return instance;
	}

	/**
	 * 返回root中的VALUE，失败时为null
	 */
	public static String getRegisterAgent(String methodName, String[] keys, String[] values) {
		String[] properties = { "VALUE" };
		return getSoapResult(methodName, keys, values, properties, 1).get("VALUE");
	}

	public static HashMap<String, String> getRecommandAgent(String methodName, String[] keys, String[] values,
			String[] properties) {
		// Returns the level-1 map, keyed by those requested properties present under RETURN.
		return getSoapResult(methodName, keys, values, properties, 1);
	}

	/**
	 * 再次调用该方法，返回true表示TOKEN已失效（RETURN为TOKEN_INVALID）。
	 * 各level的TOKEN失效应答相同
	 */
	public static boolean checkIsTokenValid(String methodName, String[] keys, String[] values, int level) {
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		// No response, or one with no children, reads as a valid token.
		if (detail == null || detail.getPropertyCount() == 0) {
			return false;
		}
		Object root = detail.getProperty(0);
		// Only a text RETURN equal to TOKEN_INVALID returns true. An element RETURN never prints
		// as that bare word.
		return root != null && "TOKEN_INVALID".equals(root.toString());
	}

	/**
	 * TOKEN失效时提示用户，并转到登录页
	 */
	public static void tokenInvaidToOtherAct(boolean isTokenInvalid, Activity activity) {
		// A false flag or a null activity does nothing, so callers can pass the flag straight
		// through after any failure.
		if (!isTokenInvalid || activity == null) {
			return;
		}
		Toast.makeText(activity, "登录已过期，请重新登录!", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(activity, LoginActivity.class);
		// CLEAR_TOP reuses a LoginActivity already in the task and closes the screens above it,
		// and the current screen is finished as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * detail的第一个子节点（RETURN），是文字时为null
	 */
	private static SoapObject getRoot(SoapObject detail) {
		if (detail.getPropertyCount() == 0) {
			return null;
		}
		Object root = detail.getProperty(0);
		// A text RETURN such as TOKEN_INVALID is not an element, so it gives null and the readers
		// return empty results.
		return root instanceof SoapObject ? (SoapObject) root : null;
	}

	private static SoapObject firstElementChild(SoapObject parent) {
		// Skips leading text children and returns the first element, or null when there is none.
		for (int i = 0; i < parent.getPropertyCount(); i++) {
			Object child = parent.getProperty(i);
			if (child instanceof SoapObject) {
				return (SoapObject) child;
			}
		}
		return null;
	}

	private static void readProperties(SoapObject node, String[] properties, HashMap<String, String> map) {
		for (String property : properties) {
			// Missing properties are skipped, not stored as empty.
			if (node.hasProperty(property)) {
				Object value = node.getProperty(property);
				// Values are stored as their text, so an empty server field arrives as anyType{}
				// and needs checkIfNULL.
				map.put(property, value == null ? "" : value.toString());
			}
		}
	}

	private static ArrayList<HashMap<String, String>> readRows(SoapObject root, String[] properties) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < root.getPropertyCount(); i++) {
			Object child = root.getProperty(i);
			if (child instanceof SoapObject) {
				HashMap<String, String> map = new HashMap<String, String>();
				readProperties((SoapObject) child, properties, map);
				rows.add(map);
			}
		}
		return rows;
	}

	private static void readValue(SoapObject root, ResultInstance instance) {
		if (root.hasProperty("VALUE")) {
			// Stored as text, so an empty element gives anyType{} and not an empty string.
			instance.VALUE = root.getProperty("VALUE").toString();
		}
		if (root.hasProperty("ERRORMESSAGE")) {
			instance.ERRORMESSAGE = root.getProperty("ERRORMESSAGE").toString();
		}
	}
}

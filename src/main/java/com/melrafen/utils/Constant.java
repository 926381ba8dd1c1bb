/*
 * Holds app-wide constants and mutable static state: preference keys, intent extras, storage
 * paths, the logged-in user's fields, and server URLs built from servers.properties. Class loading
 * reads two server entries and builds every URL from the first one. initServerData later rebuilds
 * the same URLs from the server saved in SharedPreferences and restores GUID and UTOKEN, so code
 * that needs the saved server must call it first. The remaining static helpers turn dates and time
 * spans into display text. All fields are plain statics without locking, shared by every caller.
 */
package com.melrafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

/**
 * 全局常量与运行时数据
 */
public class Constant {

	/** 日志标签 */
	public static final String DEBUG = "melrafen";
	/** 调试开关：为true时显示调试提示 */
	public static boolean isDebug = false;

	// ---------------- 服务器 ----------------
	/** WebService命名空间，SOAPAction = NAMESPACE + 方法名 */
	public static final String NAMESPACE = "http://tempuri.org/";
	public static final String SOAP_HEADER_NAME = "melrafen";
	public static final String SOAP_HEADER_PWD = "melrafen";
	/** 联网超时（毫秒） */
	public static final int TIME_OUT = 30000;

	/** 服务器列表（name_cn, api, img），读自 servers.properties */
	public static ArrayList<HashMap<String, String>> serverDatas = loadServerDatas();

	/** 接口服务器地址 */
	public static String SERVICE_NS = serverDatas.get(0).get("api");
	/**
	 * Static fields initialize in textual order, so serverDatas must stay above these lines.
	 * loadServerDatas always yields two entries, so index 0 exists even when the properties file
	 * can't be read; in that case the base is an empty string.
	 */
	public static String SERVICEURL = SERVICE_NS + "/interface.asmx";
	/** 图片服务器地址 */
	public static String NAMESPACE_RES = serverDatas.get(0).get("img");
	/**
	 * These URLs are derived from the image base at class load. initServerData reassigns every one
	 * of them with the same suffixes, so a new derived URL must be added in both places.
	 */
	public static String IMAGEURL = NAMESPACE_RES + "/avatar/";
	public static String IMAGEURL2 = NAMESPACE_RES + "/sns_photo/";
	public static String SUB_IMG_URL = NAMESPACE_RES + "/subject/";
	public static String AD_DOWNLOAD = NAMESPACE_RES + "/club_show/";
	public static String CLUB_IMG_DETAIL = NAMESPACE_RES + "/club/";
	public static String CLUB_IMAGEURL = NAMESPACE_RES + "/club_logo/";
	/**
	 * String.replace swaps every occurrence of "img" in the base, so a base containing "img" twice
	 * is changed twice.
	 */
	public static String CLUB_DETAIL = NAMESPACE_RES.replace("img", "imgavatar") + "/club/";

	// ---------------- SharedPreferences ----------------
	public static final String SHAREDPREFERENCE = "melrafen_sp";
	/**
	 * These are keys within the SHAREDPREFERENCE file; initServerData reads SERVER_API,
	 * SERVER_IMG, GUID_SP and UTOKEN_SP from it.
	 */
	public static final String GUID_SP = "guid";
	public static final String UTOKEN_SP = "utoken";
	public static final String USER_NAME = "user_name";
	public static final String PASSWD = "passwd";
	public static final String SERVERID = "server_id";
	public static final String SERVER_API = "server_api";
	public static final String SERVER_IMG = "server_img";
	public static final String INFORM_SP = "inform";
	public static final String INFORM_TIME_SP = "inform_time";
	public static final String RECOMMAND_IS_SHOW = "recommand_is_show";
	public static final String RECOMMAND_REWARD = "recommand_reward";

	// ---------------- 本地目录 ----------------
	private static final String STORAGE = Environment.getExternalStorageDirectory().getPath() + "/melrafen/";
	/**
	 * Every directory sits under the external storage root, which is read once at class load.
	 */
	public static final String MEM_FILE_STORAGE = STORAGE + "member/";
	public static final String AD_STORE = STORAGE + "ad/";
	public static final String PICTURE_STORE = STORAGE + "picture/";

	// ---------------- Intent ----------------
	public static final String ACTIVITY_FROM = "activity_from";
	public static final String ACTIVITY_FROM_TYPE = "activity_from_type";
	public static final String ACTIVITY_BOOKPTACTIVITY = "BookPTActivity";
	public static final String ACTIVITY_MINEACTIVITY = "MineActivity";
	public static final String MEMBER_TYPE_STUDENT = "student";
	public static final String MEMBER_TYPE_COACH = "coach";
	public static final String COURSE_TYPE = "course_type";
	/** 团课 */
	public static final String COURSE_TYPE_G = "G";
	/** 私教课 */
	public static final String COURSE_TYPE_P = "P";
	/** 课程列表类型 */
	public static final int COURSES_MINE = 0;
	public static final int COURSES_MINE_BOOK = 1;
	public static final int COURSES_MINE_SIGN = 2;

	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	// ---------------- 登录用户 ----------------
	public static String GUID = "";
	/**
	 * This is runtime login state, empty until filled in. initServerData refills GUID and UTOKEN
	 * from preferences only when AndroidTools.checkIfNULL reports one of them.
	 */
	public static String UTOKEN = "";
	public static String ID = "";
	public static String UNIQUE_ID = "";
	public static String token = null;
	/** 1：教练 */
	public static int IsTrainer = 0;
	/** 当前是否以教练身份显示 */
	public static boolean mTrainerRole = false;
	public static boolean isGetAd = false;
	public static boolean BING_WEIBO = false;
	public static String activityName = "";

	public static int MEM_BEAN = 0;
	public static int MEM_HEIGHT = 0;
	public static String MEM_UNIQUE_ID = "";
	public static String MEM_MOBILE = "";
	public static String MEM_NICK_NAME = "";
	public static String MEM_AVATAR = "";
	public static String MEM_AVATAR_VERSION = "";

	/**
	 * Builds exactly two maps, from keys server0.* and server1.*, each holding name_cn, api and
	 * img. A missing key becomes "". If the resource can't be opened or read, the exception is
	 * printed and both maps hold only empty strings.
	 */
	private static ArrayList<HashMap<String, String>> loadServerDatas() {
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		Properties p = new Properties();
		try {
			// A relative name is resolved against this class's package on the classpath.
			InputStream in = Constant.class.getResourceAsStream("servers.properties");
			// Reading through a UTF-8 reader lets name_cn hold non-Latin text, where
			// Properties.load on a raw stream would assume ISO-8859-1.
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < 2; i++) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name_cn", p.getProperty("server" + i + ".name_cn", ""));
			data.put("api", p.getProperty("server" + i + ".api", ""));
			data.put("img", p.getProperty("server" + i + ".img", ""));
			datas.add(data);
		}
		return datas;
	}

	/**
	 * 按所选服务器（AboutActivity保存的SERVER_API/SERVER_IMG，缺省为第一个）设置地址，
	 * 并在登录信息为空时从SharedPreferences恢复GUID和TOKEN
	 */
	public static void initServerData(Context context) {
		// A saved value wins over the default; with nothing saved, the first server from
		// servers.properties is used.
		SharedPreferences sp = context.getSharedPreferences(SHAREDPREFERENCE, Context.MODE_PRIVATE);
		SERVICE_NS = sp.getString(SERVER_API, serverDatas.get(0).get("api"));
		SERVICEURL = SERVICE_NS + "/interface.asmx";

		NAMESPACE_RES = sp.getString(SERVER_IMG, serverDatas.get(0).get("img"));
		IMAGEURL = NAMESPACE_RES + "/avatar/";
		IMAGEURL2 = NAMESPACE_RES + "/sns_photo/";
		SUB_IMG_URL = NAMESPACE_RES + "/subject/";
		AD_DOWNLOAD = NAMESPACE_RES + "/club_show/";
		CLUB_IMG_DETAIL = NAMESPACE_RES + "/club/";
		CLUB_IMAGEURL = NAMESPACE_RES + "/club_logo/";
		// These are the same derivations as the field initializers, redone because those ran with
		// the default server.
		CLUB_DETAIL = NAMESPACE_RES.replace("img", "imgavatar") + "/club/";

		// The login fields are filled only when one of them is empty, so values already set in
		// memory aren't replaced by saved ones.
		if (AndroidTools.checkIfNULL(GUID) || AndroidTools.checkIfNULL(UTOKEN)) {
			GUID = sp.getString(GUID_SP, "");
			UTOKEN = sp.getString(UTOKEN_SP, "");
		}
	}

	/**
	 * 根据月、日得到星座
	 */
	public static String getXingzuoByDate(int month, int day) {
		// There are thirteen names. Index month-1 is the sign a month starts in, and index month
		// is the one it enters from the edge day on. The extra 摩羯座 at the end covers late
		// December.
		String[] names = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
				"射手座", "摩羯座" };
		// 每月中从该日起进入下一个星座
		int[] edges = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		// Months outside 1..12 return "" before any indexing; day is not range-checked.
		if (month < 1 || month > 12) {
			return "";
		}
		// Example: month 1, day 19 gives 19 < edges[0]=20, so names[0] 摩羯座. Day 20 gives names[1]
		// 水瓶座. Month 12, day 22 is not below 22, so it gives names[12].
		return day < edges[month - 1] ? names[month - 1] : names[month];
	}

	/**
	 * 由生日（yyyy-MM-dd）得到年龄，如"25岁"
	 */
	public static String getAge(String birthday) {
		try {
			Calendar birth = Calendar.getInstance();
			// A string that doesn't parse as yyyy-MM-dd lands in the catch and returns "".
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
			// Subtract one when this year's birthday hasn't come yet. Example: birth 5/10, today
			// 5/9, years 25 apart gives 25, then 24; on 5/10 itself it stays 25.
			if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
			return age + "岁";
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 由日期（yyyy-MM-dd）得到星期，如"周一"
	 */
	public static String getCurrentWeekOfMonth(String date) {
		String[] weeks = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes weeks
			// starting at 周日.
			return weeks[c.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 把时间间隔（毫秒）转为"N分钟前"一类的文字
	 */
	public static String transferTime(long time) {
		// Integer division truncates. 90 minutes (5,400,000 ms) gives "1小时前", and 1440 minutes
		// gives "1天前". Any span under a minute, including a negative one, gives "刚刚".
		long minute = time / (60 * 1000);
		if (minute < 1) {
			return "刚刚";
		} else if (minute < 60) {
			return minute + "分钟前";
		} else if (minute < 24 * 60) {
			return minute / 60 + "小时前";
		} else {
			return minute / (24 * 60) + "天前";
		}
	}
}

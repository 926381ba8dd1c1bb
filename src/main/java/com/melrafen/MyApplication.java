/*
 * Sets up app-wide state once per process and hands it out through static getters. onCreate stores
 * the instance, loads server data, creates two cache folders, and builds the default image options
 * and fade-in listener before it initializes the shared ImageLoader. Until onCreate runs, the
 * static getters yield null. The instance also keeps a list of open activities and an in-memory
 * contact map, which chat logout replaces with an empty one.
 */
package com.melrafen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.melrafen.base.AnimateFirstDisplayListener;
import com.melrafen.huanxin.User;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用：全局SharedPreferences、图片加载配置、打开的Activity和聊天联系人
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate; every static preference getter below reaches the context through it.
	 */
	private static MyApplication mInstance;
	private static DisplayImageOptions mDefImageOptions;
	private static ImageLoadingListener mLoadingListener;

	/** 本次运行中是否已进入过“更多” */
	public static boolean mHasInMoreActivity = false;
	/** 本次运行中是否已提示过填写邮箱 */
	public static boolean isEmailPrompt = false;

	private List<Activity> mActivities = new ArrayList<Activity>();
	private Map<String, User> mContactList = new HashMap<String, User>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// 登录页不调用initServerData，所以启动时先设好服务器地址
		Constant.initServerData(this);
		// 头像和广告图片缓存在这两个目录
		new File(Constant.MEM_FILE_STORAGE).mkdirs();
		new File(Constant.AD_STORE).mkdirs();

		// The same placeholder shows while loading, for an empty URI and on failure. RGB_565
		// stores 2 bytes per pixel instead of ARGB_8888's 4, so each cached bitmap takes half the
		// memory.
		mDefImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_class_no_photo)
				.showImageForEmptyUri(R.drawable.avatar_class_no_photo)
				.showImageOnFail(R.drawable.avatar_class_no_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		mLoadingListener = new AnimateFirstDisplayListener();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(mDefImageOptions)
				.build();
		// ImageLoader is a singleton, and it must be initialized before any displayImage call, so
		// this runs at application start.
		ImageLoader.getInstance().init(config);
	}

	public static MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * Opens the app's private preference file on each call, so it only works after onCreate has
	 * set mInstance.
	 */
	public static SharedPreferences getGoalSharedPreferences() {
		return mInstance.getSharedPreferences(Constant.SHAREDPREFERENCE, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a new editor, and its changes take effect only once that editor is
	 * committed or applied.
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor() {
		return getGoalSharedPreferences().edit();
	}

	public static DisplayImageOptions getDefImageOptions() {
		return mDefImageOptions;
	}

	public static ImageLoadingListener getLoadingListener() {
		return mLoadingListener;
	}

	/**
	 * Null and activities already listed are ignored, so the list holds each activity at most
	 * once.
	 */
	public void addActivity(Activity activity) {
		if (activity != null && !mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	/**
	 * 关闭并移除该Activity（可为null）
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			// Removes the activity before finishing it and skips finish if it is already
			// finishing, so a second call does nothing further.
			mActivities.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void setContactList(Map<String, User> contactList) {
		// Keeps the caller's map itself rather than a copy, so the caller's later changes show
		// here.
		mContactList = contactList;
	}

	/**
	 * 当前聊天用户名：GUID的MD5
	 */
	public String getUserName() {
		// Chat account names are the MD5 of the GUID bytes in the default charset; ChatActivity
		// derives the other side's name the same way.
		return AndroidTools.getMD5(Constant.GUID.getBytes());
	}

	/**
	 * 退出聊天：退出聊天服务器，清空内存中的联系人
	 */
	public void logout(EMCallBack callBack) {
		// onSuccess is called as soon as logout returns, and the callback's onError is never
		// called here.
		EMChatManager.getInstance().logout();
		mContactList = new HashMap<String, User>();
		if (callBack != null) {
			callBack.onSuccess();
		}
	}
}

/*
 * Looks up a resource id by name and type within the app's own package.
 */
package com.melrafen.utils;

import android.content.Context;

/**
 * 按名字查资源
 */
public class DifferentVersionConfig {

	/**
	 * 资源id，没有时为0
	 */
	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}

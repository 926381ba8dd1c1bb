/*
 * Pulls the first anchor tag out of a message and splits its href at "://" into a scheme and a
 * remainder, with the tag-stripped link text wrapped in 【】.
 */
package com.melrafen.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析消息中的链接
 */
public class HtmlParser {

	private static final Pattern LINK = Pattern.compile(
			"<a[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]*)[\"']?[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 由&lt;a href="scheme://guid"&gt;文字&lt;/a&gt;得到{scheme, guid, 【文字】}；不是链接时各项为""
	 */
	public static String[] getInfoFromHtml(String html) {
		String[] info = { "", "", "" };
		Matcher m = LINK.matcher(html);
		if (m.find()) {
			String href = m.group(1);
			int index = href.indexOf("://");
			// Without "://", the scheme stays "" and the whole href goes into the second slot.
			if (index >= 0) {
				info[0] = href.substring(0, index);
				info[1] = href.substring(index + 3);
			} else {
				info[1] = href;
			}
			info[2] = "【" + m.group(2).replaceAll("<[^>]*>", "").trim() + "】";
		}
		return info;
	}
}

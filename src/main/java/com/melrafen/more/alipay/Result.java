/*
 * Parses an Alipay result string into resultStatus and memo, and maps known status codes to text
 * for the user.
 */
package com.melrafen.more.alipay;

/**
 * 支付宝支付结果，如 resultStatus={9000};memo={...};result={...}
 */
public class Result {
	private String resultStatus;
	private String memo;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String item : rawResult.split(";")) {
			// A memo containing ';' is split, so its first piece has no closing brace and memo
			// becomes empty.
			if (item.startsWith("resultStatus")) {
				resultStatus = getValue(item);
			} else if (item.startsWith("memo")) {
				memo = getValue(item);
			}
		}
	}

	private String getValue(String item) {
		// For resultStatus={9000}, '={' is at 12 and the last '}' at 18, so substring(14, 18)
		// gives 9000.
		int start = item.indexOf("={");
		int end = item.lastIndexOf("}");
		if (start < 0 || end < start) {
			return "";
		}
		return item.substring(start + 2, end);
	}

	/**
	 * The text shown to the user for this result.
	 */
	public String getResult() {
		if ("9000".equals(resultStatus)) {
			return "支付成功";
		} else if ("8000".equals(resultStatus)) {
			return "支付结果确认中";
		} else if ("6001".equals(resultStatus)) {
			return "支付已取消";
		} else if ("6002".equals(resultStatus)) {
			return "网络连接出错";
		} else if ("4000".equals(resultStatus)) {
			return "支付失败";
		}
		// An unknown code shows the memo, or 支付失败 when the memo is empty.
		return memo == null || memo.length() == 0 ? "支付失败" : memo;
	}
}

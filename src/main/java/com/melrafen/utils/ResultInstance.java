/*
 * A plain holder for one SOAP reply: status value, error message, and rows of column-to-value
 * maps.
 */
package com.melrafen.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SOAP结果：VALUE（"0"为成功）、ERRORMESSAGE和数据行
 */
public class ResultInstance {

	public String VALUE;
	public String ERRORMESSAGE;
	public ArrayList<HashMap<String, String>> arrayLists;

	public void setArrayLists(ArrayList<HashMap<String, String>> arrayLists) {
		this.arrayLists = arrayLists;
	}
}

/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by any registry).
 * A request method with its parameters, or an element of a SOAP answer that has child elements
 * (or none at all): ordered named properties, looked up by index or by local name.
 * A parsed element carries the type name "anyType", so it prints as "anyType{NAME=value; }".
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	final String namespace;
	final String name;
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(i);
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	public int getPropertyCount() {
		return values.size();
	}

	public boolean hasProperty(String name) {
		return names.contains(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}

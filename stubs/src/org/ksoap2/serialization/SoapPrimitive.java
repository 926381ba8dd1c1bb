/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive (not served by any registry).
 * A text-only element of a SOAP answer; toString() gives its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String namespace;
	private final String name;
	private final Object value;

	public SoapPrimitive(String namespace, String name, Object value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}
}

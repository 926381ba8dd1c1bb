/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by
 * any registry). Writes bodyOut (a SoapObject) as the method element with one child per parameter
 * (dotNet: parameters in the method's namespace; xsi:type d:int for Integer, d:string otherwise)
 * and reads the answer's body element into SoapObject / SoapPrimitive trees:
 * an element with children -> SoapObject, text only -> SoapPrimitive, empty -> empty SoapObject.
 * A SOAP Fault is thrown as an IOException.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The single child of the answer's {M}Response element ({M}Result), or null. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0) {
			return null;
		}
		return ((SoapObject) bodyIn).getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject method = (SoapObject) bodyOut;
		if (dotNet) {
			writer.setPrefix("", method.namespace);
		}
		writer.startTag(method.namespace, method.name);
		String ns = dotNet ? method.namespace : "";
		for (int i = 0; i < method.getPropertyCount(); i++) {
			Object value = method.getProperty(i);
			writer.startTag(ns, method.names.get(i));
			if (value == null) {
				writer.attribute(XSI, "nil", "true");
			} else {
				writer.attribute(XSI, "type", value instanceof Integer ? "d:int" : "d:string");
				writer.text(value.toString());
			}
			writer.endTag(ns, method.names.get(i));
		}
		writer.endTag(method.namespace, method.name);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		boolean fault = "Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace());
		Object body = read(parser);
		if (fault) {
			SoapObject f = body instanceof SoapObject ? (SoapObject) body : new SoapObject(ENV, "Fault");
			throw new IOException("SOAP Fault: "
					+ (f.hasProperty("faultstring") ? f.getPropertyAsString("faultstring") : f.toString()));
		}
		bodyIn = body;
	}

	/** Reads the element at the parser's START_TAG up to and including its END_TAG. */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject obj = new SoapObject(parser.getNamespace(), "anyType");
		StringBuilder text = new StringBuilder();
		int ev;
		while ((ev = parser.next()) != XmlPullParser.END_TAG) {
			if (ev == XmlPullParser.START_TAG) {
				String name = parser.getName();
				obj.addProperty(name, read(parser));
			} else if (ev == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (obj.getPropertyCount() == 0 && text.length() > 0) {
			return new SoapPrimitive(XSD, "string", text.toString());
		}
		return obj;
	}
}

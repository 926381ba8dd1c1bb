/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Builds the content of {M}Result for XML methods: <RETURN><VALUE>..</VALUE><ERRORMESSAGE>..</ERRORMESSAGE>
 * payload</RETURN>. Empty or null text is written as NULL (an empty element would reach the app as
 * "anyType{}"); element lists use open/close, rows and entities use row().
 */
package clubserver;

public class Xml {

	/** {M}Result content when the token is refused. */
	public static final String TOKEN_INVALID = "<RETURN>TOKEN_INVALID</RETURN>";

	private final StringBuilder sb = new StringBuilder();

	/** VALUE 0, ERRORMESSAGE NULL. */
	public static Xml ok() {
		return new Xml().el("VALUE", "0").el("ERRORMESSAGE", null);
	}

	public static Xml error(int value, String message) {
		return new Xml().el("VALUE", value).el("ERRORMESSAGE", message);
	}

	/** <name>text</name>; null or "" is written as NULL. */
	public Xml el(String name, Object text) {
		String t = text == null ? "" : String.valueOf(text);
		sb.append('<').append(name).append('>').append(t.isEmpty() ? "NULL" : esc(t)).append("</").append(name).append('>');
		return this;
	}

	public Xml open(String name) {
		sb.append('<').append(name).append('>');
		return this;
	}

	public Xml close(String name) {
		sb.append("</").append(name).append('>');
		return this;
	}

	/** <name><F1>row.F1</F1>…</name> with the given fields in this order. */
	public Xml row(String name, Store.Row row, String... fields) {
		open(name);
		for (String f : fields) {
			el(f, row.get(f));
		}
		return close(name);
	}

	/** The whole RETURN element. */
	public String ret() {
		return "<RETURN>" + sb + "</RETURN>";
	}

	/** A text-only RETURN, e.g. "2" or "PASSWORD_INVALID" (read at level 0). */
	public static String ret(String text) {
		return "<RETURN>" + esc(text) + "</RETURN>";
	}

	/** {M}Result holding plain text (JSON for doSoapRequestToJson methods). */
	public static String text(String text) {
		return esc(text);
	}

	public static String esc(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}

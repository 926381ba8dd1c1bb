/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * One SOAP call as a handler sees it: method name, parameters by local name, the store, the token
 * check, and absolute image URLs for answers that carry them.
 */
package clubserver;

import java.util.Map;

public class Req {

	public final String method;
	public final Store store;
	private final Map<String, String> params;
	private final String host;

	Req(String method, Map<String, String> params, Store store, String host) {
		this.method = method;
		this.params = params;
		this.store = store;
		this.host = host;
	}

	/** The parameter's text, "" when absent. */
	public String p(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	/**
	 * The token check: the member that the call's "token" (or "memberToken") was issued to at
	 * login/register, or null when it was not issued (the handler then returns Xml.TOKEN_INVALID).
	 */
	public Store.Row auth() {
		String token = params.containsKey("token") ? params.get("token") : params.get("memberToken");
		return store.tokenOwner(token);
	}

	/** Absolute URL of a served image, e.g. img("avatar/a.png") -> http://host/img/avatar/a.png; "" for an empty name. */
	public String img(String path) {
		return path.isEmpty() || path.endsWith("/") ? "" : "http://" + host + "/img/" + path;
	}
}

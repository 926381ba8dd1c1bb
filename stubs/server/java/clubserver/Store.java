/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service for tests and local runs).
 * In-memory data: rows of named text fields grouped by type, seeded from clubserver/seed.txt,
 * plus the tokens issued at login/register.
 */
package clubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

	/** One record: field name -> text. s() gives "" for a missing field. */
	public static class Row extends LinkedHashMap<String, String> {
		public String s(String field) {
			String v = get(field);
			return v == null ? "" : v;
		}

		public int i(String field) {
			String v = s(field);
			return v.isEmpty() ? 0 : Integer.parseInt(v);
		}

		public Row set(String field, Object value) {
			put(field, value == null ? null : String.valueOf(value));
			return this;
		}
	}

	private static final Pattern DAY = Pattern.compile("\\{d([+-]\\d+)\\}");

	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private final Map<String, String> tokens = new HashMap<String, String>();

	/**
	 * Seed format, one record a line: {@code type|FIELD=value|FIELD=value}; '#' starts a comment line.
	 * {d+N} in a value becomes the date N days from today (yyyy-MM-dd). A member's PASSWORD is
	 * written in plain text and kept as its MD5 (lower-case hex).
	 */
	public static Store load(InputStream in) throws IOException {
		Store store = new Store();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			Row row = new Row();
			for (int k = 1; k < parts.length; k++) {
				int eq = parts[k].indexOf('=');
				row.put(parts[k].substring(0, eq).trim(), days(parts[k].substring(eq + 1).trim()));
			}
			if ("member".equals(parts[0]) && row.containsKey("PASSWORD")) {
				row.put("PASSWORD", md5(row.get("PASSWORD")));
			}
			store.add(parts[0].trim(), row);
		}
		reader.close();
		return store;
	}

	private static String days(String value) {
		Matcher m = DAY.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
			m.appendReplacement(sb, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		}
		return m.appendTail(sb).toString();
	}

	/** The live list of rows of a type (empty if none). */
	public List<Row> all(String type) {
		List<Row> rows = tables.get(type);
		if (rows == null) {
			rows = new ArrayList<Row>();
			tables.put(type, rows);
		}
		return rows;
	}

	public List<Row> where(String type, String field, String value) {
		List<Row> found = new ArrayList<Row>();
		for (Row r : all(type)) {
			if (value != null && value.equals(r.get(field))) {
				found.add(r);
			}
		}
		return found;
	}

	/** The first row of a type whose field equals value, or null. */
	public Row find(String type, String field, String value) {
		List<Row> found = where(type, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row add(String type, Row row) {
		all(type).add(row);
		return row;
	}

	/** True when some row holds this file name as a field value (an image that may be served). */
	public boolean hasImage(String file) {
		for (List<Row> rows : tables.values()) {
			for (Row r : rows) {
				for (String v : r.values()) {
					if (file.equals(v)) {
						return true;
					}
					if (v != null && v.indexOf(',') >= 0) {
						for (String part : v.split(",")) {
							if (file.equals(part.trim())) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/** A new token for this member; it stays valid for the life of the server. */
	public String issueToken(Row member) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, member.s("GUID"));
		return token;
	}

	/** The member that this token was issued to, or null when the token is unknown. */
	public Row tokenOwner(String token) {
		String guid = token == null ? null : tokens.get(token);
		return guid == null ? null : find("member", "GUID", guid);
	}

	/** The time now, as the app's records hold it. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

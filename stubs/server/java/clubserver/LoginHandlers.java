/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Login area: Loginv3 (JSON), LoginByIcCard (XML), Register (XML), MemberPasswordReset (JSON).
 * Passwords arrive in plain text here; members keep their MD5 (see Store).
 */
package clubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginHandlers {

	static void register(ClubServer s) {
		s.on("Loginv3", LoginHandlers::loginv3);
		s.on("LoginByIcCard", LoginHandlers::loginByIcCard);
		s.on("Register", LoginHandlers::register);
		s.on("MemberPasswordReset", LoginHandlers::passwordReset);
	}

	/** identifier = login name, e-mail, mobile or unique id; every account it names whose password matches. */
	static String loginv3(Req r) {
		String id = r.p("identifier");
		Set<Store.Row> accounts = new LinkedHashSet<Store.Row>();
		for (String field : new String[] { "NAME", "EMAIL", "MOBILE", "UNIQUE_ID" }) {
			accounts.addAll(r.store.where("member", field, id));
		}
		String pwd = Store.md5(r.p("password"));
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Store.Row m : accounts) {
			if (pwd.equalsIgnoreCase(m.s("PASSWORD"))) {
				result.add(Json.map("guid", m.s("GUID"), "token", r.store.issueToken(m),
						"istrainer", m.i("IS_TRAINER") + "", "isconsultant", m.i("IS_CONSULTANT") + "",
						"uniqueid", m.s("UNIQUE_ID"), "avatarurl", r.img("avatar/" + m.s("AVATAR")),
						"nickname", m.s("NICK_NAME"), "email", m.s("EMAIL"),
						"registertime", m.s("REGISTER_TIME")));
			}
		}
		if (result.isEmpty()) {
			return Xml.text(Json.of(Json.map("value", 1, "errormessage", "用户名或密码错误", "result", result)));
		}
		return Xml.text(Json.of(Json.map("value", 0, "errormessage", "", "result", result)));
	}

	/** RETURN{VALUE,ERRORMESSAGE,MEMBER{GUID,TOKEN,IS_TRAINER}}; an unbound card: VALUE 1, no MEMBER. */
	static String loginByIcCard(Req r) {
		String card = r.p("icCardNum");
		Store.Row m = card.isEmpty() ? null : r.store.find("member", "IC_CARD", card);
		if (m == null) {
			return Xml.error(1, "该卡片没有绑定").ret();
		}
		return Xml.ok().open("MEMBER").el("GUID", m.s("GUID")).el("TOKEN", r.store.issueToken(m))
				.el("IS_TRAINER", m.i("IS_TRAINER")).close("MEMBER").ret();
	}

	/**
	 * RETURN{VALUE,ERRORMESSAGE,GUID,TOKEN}. VALUE as RegisterActivity reads it: 1 name wrong or
	 * taken, 2 e-mail wrong, 3 mobile wrong, 4 password wrong, 5 e-mail taken.
	 */
	static String register(Req r) {
		String name = r.p("name").trim();
		String email = r.p("email").trim();
		String mobile = r.p("mobile").trim();
		String password = r.p("password");
		int value = 0;
		String message = null;
		if (name.isEmpty() || r.store.find("member", "NAME", name) != null) {
			value = 1;
			message = "用户名为空或已存在";
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			value = 2;
			message = "邮箱格式错误";
		} else if (!mobile.matches("\\d{11}")) {
			value = 3;
			message = "手机格式错误";
		} else if (password.length() < 6) {
			value = 4;
			message = "密码格式错误";
		} else if (r.store.find("member", "EMAIL", email) != null) {
			value = 5;
			message = "邮箱已存在";
		}
		if (value != 0) {
			return Xml.error(value, message).el("GUID", null).el("TOKEN", null).ret();
		}
		int uniqueId = 100001;
		while (r.store.find("member", "UNIQUE_ID", uniqueId + "") != null) {
			uniqueId++;
		}
		Store.Row m = new Store.Row();
		m.set("GUID", Store.newGuid()).set("UNIQUE_ID", uniqueId)
				.set("NAME", name).set("PASSWORD", Store.md5(password))
				.set("NICK_NAME", name).set("REAL_NAME", r.p("realName").trim())
				.set("EMAIL", email).set("MOBILE", mobile).set("IS_TRAINER", 0).set("IS_CONSULTANT", 0)
				.set("BEAN", 0).set("HIGH", 0)
				.set("REGISTER_TIME", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		r.store.add("member", m);
		return Xml.ok().el("GUID", m.s("GUID")).el("TOKEN", r.store.issueToken(m)).ret();
	}

	/** NoDataBean {value, errormessage}: 0 for a known e-mail, 1 otherwise. */
	static String passwordReset(Req r) {
		if (r.p("email").trim().isEmpty() || r.store.find("member", "EMAIL", r.p("email").trim()) == null) {
			return Xml.text(Json.of(Json.map("value", 1, "errormessage", "该邮箱未注册")));
		}
		return Xml.text(Json.of(Json.map("value", 0, "errormessage", "重置密码的邮件已发送，请查收")));
	}
}

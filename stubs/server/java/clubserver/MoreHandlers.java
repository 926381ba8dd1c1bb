/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * More tab: the member's own account (GetMemberInfo, UploadAvatar, UpdateMember…), password, class
 * reminders, pay code, agent programme, beans (sign-in, history, bean orders that stay unpaid) and
 * the IC card. Shapes as the app's parsers read them: level 1 = fields in RETURN, level 2 = fields
 * in RETURN's first element child.
 */
package clubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MoreHandlers {

	/** Beans given for the daily sign-in. */
	static final int SIGN_REWARD = 5;

	static void register(ClubServer s) {
		s.on("UploadAvatar", MoreHandlers::uploadAvatar);
		s.on("UpdateMemberRealName", r -> update(r, "REAL_NAME", r.p("realName").trim(), !r.p("realName").trim().isEmpty(), "姓名不能为空"));
		s.on("UpdateMemberMobile", r -> update(r, "MOBILE", r.p("mobile").trim(), r.p("mobile").trim().matches("\\d{11}"), "手机格式错误"));
		s.on("UpdateMemberEmail", r -> update(r, "EMAIL", r.p("email").trim(), r.p("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "邮箱格式错误"));
		s.on("UpdateMemberHigh", r -> update(r, "HIGH", r.p("high").trim(), r.p("high").trim().matches("\\d{2,3}"), "身高格式错误"));
		s.on("UpdateMemberSex", r -> update(r, "SEX", r.p("sex"), r.p("sex").matches("[012]"), "性别错误"));
		s.on("UpdateMemberIntro", r -> update(r, "INTRO", r.p("intro"), true, null));
		s.on("UpdateMemberBirthday", MoreHandlers::updateBirthday);
		s.on("UpdateMemberPassword", MoreHandlers::updatePassword);
		s.on("GetMemberNoticeAndRemind", MoreHandlers::noticeAndRemind);
		s.on("UpdateMemberNoticeSend", r -> update(r, "IS_NOTICE_SEND", r.p("isNoticeSend"), r.p("isNoticeSend").matches("[01]"), "参数错误"));
		s.on("UpdateMemberRemindTime", r -> update(r, "REMIND_TIME", r.p("remindTime"), r.p("remindTime").matches("\\d{1,3}") && Integer.parseInt(r.p("remindTime")) <= 100, "提醒时间错误"));
		s.on("GetPayCode", MoreHandlers::payCode);
		s.on("UpdatePayCode", MoreHandlers::updatePayCode);
		s.on("IsAllowRegisterAgent", MoreHandlers::allowAgent);
		s.on("AgentInviteCode", MoreHandlers::agentInviteCode);
		s.on("RegisterAgentNew", MoreHandlers::registerAgent);
		s.on("IsSignToday", MoreHandlers::isSignToday);
		s.on("SignDaily", MoreHandlers::signDaily);
		s.on("GetMemberBeanRecordNew", MoreHandlers::beanRecords);
		s.on("PayBeanOrder", MoreHandlers::payBeanOrder);
		s.on("UFPay", MoreHandlers::ufPay);
		s.on("GetIcCardBindTime", MoreHandlers::icCardBindTime);
		s.on("BindIcCard", MoreHandlers::bindIcCard);
		s.on("CancelBindIcCard", MoreHandlers::cancelBindIcCard);
	}

	/** Sets one field of the caller after the check; level 1 VALUE 0, or VALUE 1 with the message. */
	static String update(Req r, String field, String value, boolean valid, String error) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		if (!valid) {
			return Xml.error(1, error).ret();
		}
		m.set(field, value);
		return Xml.ok().ret();
	}

	/** birthday as y-m-d (zero padding not guaranteed), kept as yyyy-MM-dd. */
	static String updateBirthday(Req r) {
		String[] parts = r.p("birthday").trim().split("-");
		boolean valid = parts.length == 3;
		String day = null;
		if (valid) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
				f.setLenient(false);
				Date d = f.parse(r.p("birthday").trim());
				valid = !d.after(new Date());
				day = new SimpleDateFormat("yyyy-MM-dd").format(d);
			} catch (Exception e) {
				valid = false;
			}
		}
		return update(r, "BIRTHDAY", day, valid, "生日格式错误");
	}

	/** fileName and the picture as hex; stored under the member's name, AVATAR_VERSION goes up. */
	static String uploadAvatar(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String hex = r.p("strHexByte");
		String name = r.p("fileName").trim();
		if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+") || name.isEmpty() || name.contains("/")) {
			return Xml.error(1, "头像上传失败").ret();
		}
		m.set("AVATAR", name).set("AVATAR_VERSION", m.i("AVATAR_VERSION") + 1);
		return Xml.ok().ret();
	}

	/**
	 * MD5s of the old and new password. Success: level 2 GUID, TOKEN (the same token stays valid).
	 * A wrong old password: RETURN holds PASSWORD_INVALID (read at level 0).
	 */
	static String updatePassword(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String pwd = r.p("pwdMD5").trim();
		if (!r.p("oldPwdMD5").trim().equalsIgnoreCase(m.s("PASSWORD"))) {
			return Xml.ret("PASSWORD_INVALID");
		}
		if (!pwd.matches("[0-9a-fA-F]{32}")) {
			return Xml.ret("NULL");
		}
		m.set("PASSWORD", pwd.toLowerCase());
		String token = r.p("token").isEmpty() ? r.p("memberToken") : r.p("token");
		return Xml.ok().open("MEMBER").el("GUID", m.s("GUID")).el("TOKEN", token).close("MEMBER").ret();
	}

	/** Level 1 IS_NOTICE_SEND ("1" on), REMIND_TIME (minutes); a new member has reminders on, 30 minutes ahead. */
	static String noticeAndRemind(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().el("IS_NOTICE_SEND", m.containsKey("IS_NOTICE_SEND") ? m.s("IS_NOTICE_SEND") : "1")
				.el("REMIND_TIME", m.containsKey("REMIND_TIME") ? m.s("REMIND_TIME") : "30").ret();
	}

	/** Level 1 PAY_CODE (NULL when none is set). */
	static String payCode(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().el("PAY_CODE", m.s("PAY_CODE")).ret();
	}

	/** VALUE 0 ok, 2 old code does not match, 3 new code not 6-16 letters or digits. */
	static String updatePayCode(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String old = r.p("oldCode").trim();
		if ("NULL".equals(old)) {
			old = "";
		}
		if (!old.equals(m.s("PAY_CODE"))) {
			return Xml.error(2, "旧验证码不匹配").ret();
		}
		String code = r.p("newCode").trim();
		if (!code.matches("[0-9A-Za-z]{6,16}")) {
			return Xml.error(3, "新验证码格式错误").ret();
		}
		m.set("PAY_CODE", code);
		return Xml.ok().ret();
	}

	/** The programme's setting (row agentprogramme): RETURN{VALUE,ERRORMESSAGE,ISALLOW,REWARD}. */
	static String allowAgent(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row p = programme(r);
		return Xml.ok().el("ISALLOW", p == null ? "false" : p.s("ISALLOW")).el("REWARD", p == null ? null : p.s("REWARD")).ret();
	}

	static Store.Row programme(Req r) {
		List<Store.Row> rows = r.store.all("agentprogramme");
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Level 1, flat: ISAGENT TRUE/FALSE and, for an agent, its code, level, takings and share texts. */
	static String agentInviteCode(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row p = programme(r);
		Store.Row a = r.store.find("agent", "MEMBER", m.s("GUID"));
		Xml x = Xml.ok().el("ISAGENT", a == null ? "FALSE" : "TRUE").el("HELPURL", p == null ? null : p.s("HELPURL"))
				.el("AGENTINFO", p == null ? null : p.s("AGENTINFO"));
		if (a == null) {
			return x.ret();
		}
		int customers = r.store.where("agent", "INVITED_BY", a.s("INVITECODE")).size();
		return x.el("INVITECODE", a.s("INVITECODE")).el("SHARE_URL", p.s("SHARE_URL") + "?code=" + a.s("INVITECODE"))
				.el("SHARE_TITLE", p.s("SHARE_TITLE")).el("SHARE_DESCRIPTION", p.s("SHARE_DESCRIPTION"))
				.el("SHARE_PHOTO", r.img("club_logo/" + p.s("SHARE_PHOTO"))).el("CPS", p.s("CPS")).el("CPA", p.s("CPA"))
				.el("TOBEPAIDINCOME", a.s("TOBEPAIDINCOME").isEmpty() ? "0" : a.s("TOBEPAIDINCOME"))
				.el("CUSTOMERNUM", customers).el("VIEWURL", p.s("VIEWURL") + "?code=" + a.s("INVITECODE"))
				.el("LEVEL_NAME", a.s("LEVEL_NAME")).ret();
	}

	/** inviteCode of an existing agent makes the caller an agent with a code of its own; VALUE 1 otherwise. */
	static String registerAgent(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String code = r.p("inviteCode").trim();
		if (code.isEmpty() || r.store.find("agent", "INVITECODE", code) == null) {
			return Xml.error(1, "邀请码无效").ret();
		}
		if (r.store.find("agent", "MEMBER", m.s("GUID")) != null) {
			return Xml.error(2, "已经是经纪人").ret();
		}
		Store.Row a = new Store.Row().set("MEMBER", m.s("GUID")).set("INVITECODE", "A" + m.s("UNIQUE_ID"))
				.set("INVITED_BY", code).set("LEVEL_NAME", "一星经纪人").set("TOBEPAIDINCOME", 0);
		r.store.add("agent", a);
		return Xml.ok().ret();
	}

	/** Level 1 RESULT TRUE when the caller signed in today. */
	static String isSignToday(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().el("RESULT", Store.today().equals(m.s("SIGN_DAY")) ? "TRUE" : "FALSE").ret();
	}

	/** Once a day: RESULT = the beans given, added to BEAN and to the history. A second call: VALUE 1, no RESULT. */
	static String signDaily(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		if (Store.today().equals(m.s("SIGN_DAY"))) {
			return Xml.error(1, "今天已经签到过了").el("RESULT", null).ret();
		}
		m.set("SIGN_DAY", Store.today()).set("BEAN", m.i("BEAN") + SIGN_REWARD);
		r.store.add("beanrecord", new Store.Row().set("MEMBER", m.s("GUID")).set("TIP", "签到奖励")
				.set("VALUE", SIGN_REWARD).set("TIME", Store.now()));
		return Xml.ok().el("RESULT", SIGN_REWARD).ret();
	}

	/**
	 * Level 2 list, newest first, page pageNum (from 0) of rowNum: RECORD{TIP,VALUE,TIME,CURRENTBEAN},
	 * CURRENTBEAN being the balance after that change (worked back from BEAN).
	 */
	static String beanRecords(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> rows = new ArrayList<Store.Row>(r.store.where("beanrecord", "MEMBER", m.s("GUID")));
		Collections.sort(rows, (a, b) -> b.s("TIME").compareTo(a.s("TIME")));
		int page = Integer.parseInt(r.p("pageNum"));
		int size = Integer.parseInt(r.p("rowNum"));
		Xml x = Xml.ok();
		int balance = m.i("BEAN");
		for (int i = 0; i < rows.size() && i < (page + 1) * size; i++) {
			Store.Row row = rows.get(i);
			if (i >= page * size) {
				x.open("RECORD").el("TIP", row.s("TIP")).el("VALUE", row.s("VALUE")).el("TIME", row.s("TIME"))
						.el("CURRENTBEAN", balance).close("RECORD");
			}
			balance -= row.i("VALUE");
		}
		return x.ret();
	}

	/** Records an unpaid order for beanNum beans; level 1 VALUE 0 and PAY_URL (the order for the Alipay SDK). */
	static String payBeanOrder(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		if (!r.p("beanNum").matches("[1-9]\\d{0,5}")) {
			return Xml.error(1, "购买数量错误").el("PAY_URL", null).ret();
		}
		Store.Row order = newBeanOrder(r, m, "alipay");
		return Xml.ok().el("PAY_URL", "out_trade_no=\"" + order.s("ORDER_NO") + "\"&subject=\"健身豆\"&body=\""
				+ order.s("BEANS") + "颗健身豆\"").ret();
	}

	static Store.Row newBeanOrder(Req r, Store.Row m, String way) {
		Store.Row order = new Store.Row().set("ORDER_NO", "B" + System.currentTimeMillis() + r.store.all("beanorder").size())
				.set("MEMBER", m.s("GUID")).set("BEANS", r.p("beanNum").isEmpty() ? r.p("goodsNum") : r.p("beanNum"))
				.set("PAY_WAY", way).set("STATE", "WAIT_BUYER_PAY").set("TIME", Store.now());
		return r.store.add("beanorder", order);
	}

	/** WeChat order (JSON read into bean.WXPay); recorded unpaid. */
	static String ufPay(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row order = newBeanOrder(r, m, "weixin");
		return Xml.text(Json.of(Json.map("return_code", "SUCCESS", "appid", "wx_club_app", "mch_id", "1000000001",
				"prepay_id", "wx" + order.s("ORDER_NO"), "nonce_str", Store.newGuid().replace("-", ""))));
	}

	/** Level 1 IC_BIND_TIME, NULL when no card is bound. */
	static String icCardBindTime(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().el("IC_BIND_TIME", m.s("IC_CARD").isEmpty() ? null : m.s("IC_BIND_TIME")).ret();
	}

	/** VALUE 0 bound (replacing the caller's card), 2 the card is bound already, 3 no card number. */
	static String bindIcCard(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String card = r.p("icCardNum").trim();
		if (card.isEmpty()) {
			return Xml.error(3, "卡号为空").ret();
		}
		if (r.store.find("member", "IC_CARD", card) != null) {
			return Xml.error(2, "IC卡已经绑定过").ret();
		}
		m.set("IC_CARD", card).set("IC_BIND_TIME", Store.now());
		return Xml.ok().ret();
	}

	static String cancelBindIcCard(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		if (m.s("IC_CARD").isEmpty()) {
			return Xml.error(1, "没有绑定卡片").ret();
		}
		m.remove("IC_CARD");
		m.remove("IC_BIND_TIME");
		return Xml.ok().ret();
	}
}

/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Member area (mine/): club cards and their stops, course cards, subjects and stored value,
 * payment orders (never paid here: no payer exists, so a query answers WAIT_SCAN / WAIT_BUYER_PAY),
 * club detail, class detail, rating, sign-in QR codes, scanning and the order records.
 * Records: clubcard, coursecard, subject (GUID, UNIQUEID, PASSWORD, NAME, PHOTOURL, CLUB, MEMBER = the
 * app member it is bound to, BALANCE, ADDTIME, SCAN_CODE), balance, entry (club card use), stop,
 * consultant, order (a booking: CLASS, MEMBER, CARD, ORDER_TIME, SIGN_STATE, SCORE_STATE ...),
 * payorder, snsrelation (a follow). A member owns a card when its MEMBER is the member or its
 * SUBJECT is bound to the member.
 */
package clubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MemberHandlers {

	static void register(ClubServer s) {
		s.on("GetClubCardListForMember", MemberHandlers::clubCardList);
		s.on("GetClubCardDetail", MemberHandlers::clubCardDetail);
		s.on("GetClubCardUseRecord", MemberHandlers::clubCardUseRecord);
		s.on("GetClubCardConsultant", MemberHandlers::clubCardConsultant);
		s.on("GetClubCardStopRecord", MemberHandlers::clubCardStopRecord);
		s.on("StopClubCardForMember", MemberHandlers::stopClubCard);
		s.on("CancelStopClubCard", MemberHandlers::cancelStopClubCard);
		s.on("GetMyCards", MemberHandlers::myCards);
		s.on("GetCardDetail", MemberHandlers::cardDetail);
		s.on("GetCardRecords", MemberHandlers::cardRecords);
		s.on("CreateOrderForObject", MemberHandlers::createOrder);
		s.on("GetOrderQRCode", MemberHandlers::orderQrCode);
		s.on("OrderQuery", MemberHandlers::orderQuery);
		s.on("BindSubjectNew", MemberHandlers::bindSubject);
		s.on("BindSubjectByScanNew", MemberHandlers::bindSubjectByScan);
		s.on("GetSubjectListForMember", MemberHandlers::subjectList);
		s.on("GetBalanceRecordForMemberNew", MemberHandlers::balanceRecords);
		s.on("GetClubDetails", MemberHandlers::clubDetails);
		s.on("GetMemberOrderRecords", MemberHandlers::orderRecords);
		s.on("GetGroupClassDetailAndVideoNew", MemberHandlers::groupClassDetail);
		s.on("GetPrivateClassDetailNew", MemberHandlers::privateClassDetail);
		s.on("UpdateGroupServiceScore", MemberHandlers::score);
		s.on("UpdatePrivateServiceScore", MemberHandlers::score);
		s.on("GetGroupClassSignQrCode", MemberHandlers::signQrCode);
		s.on("GetPrivateClassSignQrCode", MemberHandlers::signQrCode);
		s.on("SnsRelationByScan", MemberHandlers::followByScan);
		s.on("TrainerUpdatePrivateServiceScoreByScan", MemberHandlers::scoreByScan);
	}

	// ---------------- ownership ----------------

	static boolean owns(Req r, Store.Row me, Store.Row card) {
		if (card == null) {
			return false;
		}
		if (me.s("GUID").equals(card.s("MEMBER"))) {
			return true;
		}
		Store.Row subject = r.store.find("subject", "GUID", card.s("SUBJECT"));
		return subject != null && me.s("GUID").equals(subject.s("MEMBER"));
	}

	static List<Store.Row> owned(Req r, Store.Row me, String type) {
		List<Store.Row> rows = new ArrayList<Store.Row>();
		for (Store.Row card : r.store.all(type)) {
			if (owns(r, me, card)) {
				rows.add(card);
			}
		}
		return rows;
	}

	static String clubName(Req r, String clubGuid) {
		Store.Row club = r.store.find("club", "GUID", clubGuid);
		return club == null ? "" : club.s("NAME");
	}

	// ---------------- club cards ----------------

	/** VE: RETURN{VALUE,ERRORMESSAGE,CLUBCARD*}. */
	static String clubCardList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		for (Store.Row c : owned(r, me, "clubcard")) {
			x.open("CLUBCARD").el("CARDKIND_NAME", c.s("CARDKIND_NAME")).el("CLUBCARD_DAYS", c.s("CLUBCARD_DAYS"))
					.el("CLUBCARD_TIMES", c.s("CLUBCARD_TIMES")).el("TOTAL_CLUBCARD_TIMES", c.s("TOTAL_CLUBCARD_TIMES"))
					.el("LAST_USE_TIME", c.s("LAST_USE_TIME")).el("CLUBCARD_STATE", c.s("CLUBCARD_STATE"))
					.el("STARTDATE", c.s("CLUBCARD_STARTDATE")).el("EXPIRATION_TIME", c.s("EXPIRATION_TIME"))
					.el("CLUB_ID", c.s("CLUB_ID")).el("CLUB_NAME", clubName(r, c.s("CLUB_ID")))
					.el("CLUBCARD_GUID", c.s("CLUBCARD_GUID")).close("CLUBCARD");
		}
		return x.ret();
	}

	static Store.Row myClubCard(Req r, Store.Row me) {
		Store.Row card = r.store.find("clubcard", "CLUBCARD_GUID", r.p("clubcardGuid"));
		return owns(r, me, card) ? card : null;
	}

	/** RETURN{VALUE,ERRORMESSAGE,CLUBCARD{…}}. */
	static String clubCardDetail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = myClubCard(r, me);
		if (c == null) {
			return Xml.error(1, "会员卡不存在").ret();
		}
		int subjects = c.s("SUBJECT").isEmpty() ? 0 : 1;
		return Xml.ok().open("CLUBCARD").el("CLUBCARD_GUID", c.s("CLUBCARD_GUID"))
				.el("CARDKIND_NAME", c.s("CARDKIND_NAME")).el("CLUBCARD_UNIQUEID", c.s("CLUBCARD_UNIQUEID"))
				.el("CLUBCARD_REMAININGDAYS", c.s("CLUBCARD_DAYS")).el("CLUBCARD_REMAININGTIMES", c.s("CLUBCARD_TIMES"))
				.el("CLUBCARD_SUBJECTNUM", subjects).el("CLUBCARD_STOPDAYS", c.s("CLUBCARD_STOPDAYS"))
				.el("CLUBCARD_STOPTIMES", c.s("CLUBCARD_STOPTIMES")).el("CLUBCARD_STARTDATE", c.s("CLUBCARD_STARTDATE"))
				.el("CLUBCARD_INTROID", c.s("CLUBCARD_INTROID")).el("CLUBCARD_DISCOUNT", c.s("CLUBCARD_DISCOUNT"))
				.el("CLUBCARD_MONEY", c.s("CLUBCARD_MONEY")).el("CLUBCARD_FINALMONEY", c.s("CLUBCARD_FINALMONEY"))
				.el("CLUBCARD_STATE", c.s("CLUBCARD_STATE")).el("LAST_USE_TIME", c.s("LAST_USE_TIME"))
				.el("CLUBCARD_COMMENT", c.s("CLUBCARD_COMMENT")).el("CLUBCARD_SEARCHID", c.s("CLUBCARD_SEARCHID"))
				.el("CLUBCARD_DISCNT", c.s("CLUBCARD_DISCNT")).el("CLUBCARD_APPROVESTATUS", c.s("CLUBCARD_APPROVESTATUS"))
				.el("CLUBCARD_AMOUNT", c.s("CLUBCARD_AMOUNT")).el("CLUBCARD_BALANCE", c.s("CLUBCARD_BALANCE"))
				.close("CLUBCARD").ret();
	}

	/** Rows of one page (pageNum from 1, rowNum rows a page). */
	static <T> List<T> page(List<T> rows, String pageNum, String rowNum) {
		int num = pageNum.isEmpty() ? 1 : Integer.parseInt(pageNum);
		int size = rowNum.isEmpty() ? rows.size() : Integer.parseInt(rowNum);
		int from = Math.min(rows.size(), Math.max(0, (num - 1) * size));
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	/** RI: RETURN{VALUE,ERRORMESSAGE,RECORD*}, newest first. */
	static String clubCardUseRecord(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = myClubCard(r, me);
		if (c == null) {
			return Xml.error(1, "会员卡不存在").ret();
		}
		List<Store.Row> entries = new ArrayList<Store.Row>(r.store.where("entry", "CLUBCARD", c.s("CLUBCARD_GUID")));
		Collections.reverse(entries);
		Xml x = Xml.ok();
		for (Store.Row e : page(entries, r.p("pageNum"), r.p("rowNum"))) {
			Store.Row sub = r.store.find("subject", "GUID", e.s("SUB"));
			x.open("RECORD").el("SUBGUID", e.s("SUB")).el("SUBNAME", sub == null ? "" : sub.s("NAME"))
					.el("SUBPHOTOURL", sub == null ? "" : sub.s("PHOTOURL"))
					.el("SUBSEARCHID", sub == null ? "" : sub.s("SEARCHID"))
					.el("ARRIVALTIME", e.s("ARRIVALTIME")).el("LEAVETIME", e.s("LEAVETIME")).el("COUNT", e.s("COUNT"))
					.el("LOCKERNUM", e.s("LOCKERNUM")).el("CLUBGUID", e.s("CLUB"))
					.el("CLUBNAME", clubName(r, e.s("CLUB"))).close("RECORD");
		}
		return x.ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,CONSULTANTGROUPNAME,CONSULTANTCOUNT,CONSULTANT*}: AdvisorActivity reads rows from index 4. */
	static String clubCardConsultant(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = myClubCard(r, me);
		if (c == null) {
			return Xml.error(1, "会员卡不存在").el("CONSULTANTGROUPNAME", null).el("CONSULTANTCOUNT", 0).ret();
		}
		List<Store.Row> rows = r.store.where("consultant", "CLUBCARD", c.s("CLUBCARD_GUID"));
		Xml x = Xml.ok().el("CONSULTANTGROUPNAME", c.s("CONSULTANTGROUPNAME")).el("CONSULTANTCOUNT", rows.size());
		for (Store.Row a : rows) {
			x.row("CONSULTANT", a, "CONSULTANTGUID", "CONSULTANTNAME", "CONSULTANTJOBNUM", "CONSULTANTID");
		}
		return x.ret();
	}

	/** RI: RETURN{VALUE,ERRORMESSAGE,STOP*}. */
	static String clubCardStopRecord(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = myClubCard(r, me);
		if (c == null) {
			return Xml.error(1, "会员卡不存在").ret();
		}
		Xml x = Xml.ok();
		for (Store.Row s : r.store.where("stop", "CLUBCARD", c.s("CLUBCARD_GUID"))) {
			x.row("STOP", s, "STOPGUID", "STOPID", "APPLYDATE", "BEGINDATE", "ENDDATE", "CANCELDATE", "ALLOWCANCEL");
		}
		return x.ret();
	}

	static Date day(String text) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
		f.setLenient(false);
		return f.parse(text.trim());
	}

	static int days(String begin, String end) throws ParseException {
		return (int) Math.round((day(end).getTime() - day(begin).getTime()) / 86400000.0) + 1;
	}

	/**
	 * A stop takes one of the card's stop times and its days (end - begin + 1) from its stop days.
	 * VALUE 1 no such card, 2 bad dates, 3 no stop times left, 4 not enough stop days.
	 */
	static String stopClubCard(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = myClubCard(r, me);
		if (c == null) {
			return Xml.error(1, "会员卡不存在").ret();
		}
		int days;
		try {
			days = days(r.p("beginTime"), r.p("endTime"));
		} catch (ParseException e) {
			return Xml.error(2, "停卡日期有误").ret();
		}
		if (days < 1) {
			return Xml.error(2, "结束日期不能早于开始日期").ret();
		}
		if (c.i("CLUBCARD_STOPTIMES") <= 0) {
			return Xml.error(3, "停卡次数已用完").ret();
		}
		if (days > c.i("CLUBCARD_STOPDAYS")) {
			return Xml.error(4, "剩余停卡天数不足").ret();
		}
		c.set("CLUBCARD_STOPTIMES", c.i("CLUBCARD_STOPTIMES") - 1).set("CLUBCARD_STOPDAYS", c.i("CLUBCARD_STOPDAYS") - days);
		Store.Row s = new Store.Row();
		s.set("STOPGUID", Store.newGuid()).set("CLUBCARD", c.s("CLUBCARD_GUID"))
				.set("STOPID", 1001 + r.store.all("stop").size()).set("APPLYDATE", Store.now().substring(0, 10))
				.set("BEGINDATE", r.p("beginTime")).set("ENDDATE", r.p("endTime")).set("DAYS", days)
				.set("REASON", r.p("reason")).set("CANCELDATE", "").set("ALLOWCANCEL", "0");
		r.store.add("stop", s);
		return Xml.ok().ret();
	}

	/** Cancelling gives the stop time and days back; VALUE 1 when the stop is unknown or may not be cancelled. */
	static String cancelStopClubCard(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row s = r.store.find("stop", "STOPGUID", r.p("stopGuid"));
		Store.Row c = s == null ? null : r.store.find("clubcard", "CLUBCARD_GUID", s.s("CLUBCARD"));
		if (!owns(r, me, c) || !"0".equals(s.s("ALLOWCANCEL")) || !s.s("CANCELDATE").isEmpty()) {
			return Xml.error(1, "该停卡记录不能撤销").ret();
		}
		s.set("CANCELDATE", Store.now()).set("ALLOWCANCEL", "1");
		c.set("CLUBCARD_STOPTIMES", c.i("CLUBCARD_STOPTIMES") + 1).set("CLUBCARD_STOPDAYS", c.i("CLUBCARD_STOPDAYS") + s.i("DAYS"));
		return Xml.ok().ret();
	}

	// ---------------- course cards ----------------

	/** RETURN{VALUE,ERRORMESSAGE,CARD*} read at level 2. */
	static String myCards(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		for (Store.Row c : owned(r, me, "coursecard")) {
			x.row("CARD", c, "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM", "CLUB_GUID");
		}
		return x.ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,CARD{…}} read at level 2. */
	static String cardDetail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("coursecard", "GUID", r.p("cardGuid"));
		if (!owns(r, me, c)) {
			return Xml.error(1, "课程卡不存在").ret();
		}
		return Xml.ok().open("CARD").el("NAME", c.s("NAME")).el("UNIQUE_ID", c.s("UNIQUE_ID"))
				.el("CLASS_NUM", c.s("CLASS_NUM")).el("CLASS_REMAIN_NUM", c.s("CLASS_REMAIN_NUM"))
				.el("ORDER_NUM", c.s("ORDER_NUM")).el("ORDER_REMAIN_NUM", c.s("ORDER_REMAIN_NUM"))
				.el("MADE_CLUB_NAME", clubName(r, c.s("CLUB_GUID"))).el("EXPIRATION_TIME", c.s("EXPIRATION_TIME"))
				.el("STATE", c.s("STATE")).el("MONEY", c.s("MONEY")).el("FINALMONEY", c.s("FINALMONEY"))
				.el("PRICE", c.s("PRICE")).el("CLASSCARD_DISCNT", c.s("CLASSCARD_DISCNT"))
				.el("CLASSCARD_APPROVESTATUS", c.s("CLASSCARD_APPROVESTATUS")).el("CLASSCARD_AMOUNT", c.s("CLASSCARD_AMOUNT"))
				.el("CLASSCARD_BALANCE", c.s("CLASSCARD_BALANCE")).el("CLASSCARD_SEARCHID", c.s("CLASSCARD_SEARCHID"))
				.close("CARD").ret();
	}

	/** CLASS_STATE as the history row reads it: 1 to sign, 2 to rate, 3 done. */
	static String cardRecords(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("coursecard", "GUID", r.p("cardGuid"));
		if (!owns(r, me, c)) {
			return Xml.error(1, "课程卡不存在").ret();
		}
		Xml x = Xml.ok();
		for (Store.Row o : r.store.where("order", "CARD", c.s("GUID"))) {
			Store.Row pc = r.store.find("privateclass", "GUID", o.s("CLASS"));
			if (pc == null) {
				continue;
			}
			Store.Row trainer = r.store.find("member", "GUID", pc.s("TRAINER"));
			int state = "1".equals(o.s("SCORE_STATE")) ? 3 : "1".equals(o.s("SIGN_STATE")) ? 2 : 1;
			x.open("RECORD").el("UNIQUE_ID", o.s("GUID")).el("CLASS_GUID", pc.s("GUID")).el("CLASS_NAME", pc.s("NAME"))
					.el("CLASS_START_TIME", pc.s("START_TIME")).el("CLASS_END_TIME", pc.s("END_TIME"))
					.el("TRAINER_NAME", trainer == null ? "" : trainer.s("REAL_NAME")).el("CLASS_STATE", state)
					.close("RECORD");
		}
		return x.ret();
	}

	// ---------------- payment orders (JSON) ----------------

	static String json(int value, String message, Object result) {
		return Xml.text(Json.of(Json.map("value", value, "errormessage", message, "result", result)));
	}

	/** orderType 1 club card, 2 course card, 3 subject (top up); the object must be the member's and the amount positive. */
	static String createOrder(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String type = r.p("orderType");
		String object = r.p("objectGuid");
		boolean mine;
		if ("1".equals(type)) {
			mine = owns(r, me, r.store.find("clubcard", "CLUBCARD_GUID", object));
		} else if ("2".equals(type)) {
			mine = owns(r, me, r.store.find("coursecard", "GUID", object));
		} else if ("3".equals(type)) {
			Store.Row sub = r.store.find("subject", "GUID", object);
			mine = sub != null && me.s("GUID").equals(sub.s("MEMBER"));
		} else {
			mine = false;
		}
		if (!mine) {
			return json(1, "订单对象不存在", null);
		}
		double value;
		try {
			value = Double.parseDouble(r.p("orderValue"));
		} catch (NumberFormatException e) {
			value = 0;
		}
		if (value <= 0) {
			return json(2, "金额错误", null);
		}
		String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + r.store.all("payorder").size());
		String amount = String.format("%.2f", value);
		Store.Row o = new Store.Row();
		o.set("OUTTRADENO", no).set("TYPE", type).set("OBJECT", object).set("VALUE", amount)
				.set("CLUB", r.p("clubGuid")).set("MEMBER", me.s("GUID")).set("STATUS", "WAIT_BUYER_PAY");
		r.store.add("payorder", o);
		List<String> ways = new ArrayList<String>();
		ways.add("7");
		return json(0, "", Json.map("outtradeno", no, "ordervalue", amount, "paywaylist", ways));
	}

	static Store.Row myPayOrder(Req r, Store.Row me) {
		Store.Row o = r.store.find("payorder", "OUTTRADENO", r.p("outTradeNo"));
		return o != null && o.s("MEMBER").equals(me.s("GUID")) && o.s("TYPE").equals(r.p("orderType")) ? o : null;
	}

	/** The QR code the payer would scan; from now on the order waits for that scan. */
	static String orderQrCode(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row o = myPayOrder(r, me);
		if (o == null) {
			return json(1, "订单不存在", null);
		}
		if ("WAIT_BUYER_PAY".equals(o.s("STATUS"))) {
			o.set("STATUS", "WAIT_SCAN");
		}
		return json(0, "", Json.map("qrcode", "melrafen-pay:" + o.s("OUTTRADENO") + ":" + o.s("VALUE")));
	}

	/** The order's state; nobody can pay here, so it stays unpaid. */
	static String orderQuery(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row o = myPayOrder(r, me);
		if (o == null) {
			return json(1, "订单不存在", null);
		}
		return json(0, "", Json.map("tradeStatus", o.s("STATUS")));
	}

	// ---------------- subjects ----------------

	static Xml subjectRow(Req r, Xml x, Store.Row s) {
		return x.open("SUBJECT").el("SUB_NAME", s.s("NAME")).el("SUB_GUID", s.s("GUID"))
				.el("SUB_AVATARURL", s.s("PHOTOURL")).el("CLUB_NAME", clubName(r, s.s("CLUB")))
				.el("CLUB_GUID", s.s("CLUB")).el("CLUB_LOGOURL", logo(r, s.s("CLUB"))).close("SUBJECT");
	}

	static String logo(Req r, String clubGuid) {
		Store.Row club = r.store.find("club", "GUID", clubGuid);
		return club == null ? "" : club.s("LOGO");
	}

	/**
	 * Binds every subject with this id and password to the member. VALUE as the result screen reads
	 * it: 1 no such subject, 2 wrong password, 4 bound to another member.
	 */
	static String bindSubject(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> subjects = r.store.where("subject", "UNIQUEID", r.p("subjectUnique_Id").trim());
		if (subjects.isEmpty()) {
			return Xml.error(1, "主体不存在").ret();
		}
		for (Store.Row s : subjects) {
			if (!s.s("PASSWORD").equals(r.p("subjectPsw"))) {
				return Xml.error(2, "主体密码错误").ret();
			}
			if (!s.s("MEMBER").isEmpty() && !s.s("MEMBER").equals(me.s("GUID"))) {
				return Xml.error(4, "该主体已经绑定其他用户").ret();
			}
		}
		return bind(r, me, subjects);
	}

	static String bind(Req r, Store.Row me, List<Store.Row> subjects) {
		Xml x = Xml.ok();
		for (Store.Row s : subjects) {
			if (s.s("MEMBER").isEmpty()) {
				s.set("MEMBER", me.s("GUID")).set("ADDTIME", Store.now());
			}
			subjectRow(r, x, s);
		}
		return x.ret();
	}

	/** scanResult = a subject's SCAN_CODE; VALUE 1 bound to another member, 2 no such subject. */
	static String bindSubjectByScan(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> subjects = r.store.where("subject", "SCAN_CODE", r.p("scanResult"));
		if (subjects.isEmpty()) {
			return Xml.error(2, "主体不存在").ret();
		}
		for (Store.Row s : subjects) {
			if (!s.s("MEMBER").isEmpty() && !s.s("MEMBER").equals(me.s("GUID"))) {
				return Xml.error(1, "该主体已经绑定其他用户").ret();
			}
		}
		return bind(r, me, subjects);
	}

	/** RI: the member's bound subjects with their balance. */
	static String subjectList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		for (Store.Row s : r.store.where("subject", "MEMBER", me.s("GUID"))) {
			x.open("SUBJECT").el("SUB_NAME", s.s("NAME")).el("SUB_GUID", s.s("GUID"))
					.el("SUB_UNIQUE_ID", s.s("UNIQUEID")).el("SUB_PHOTOURL", s.s("PHOTOURL"))
					.el("BALANCE", s.s("BALANCE")).el("CLUB_NAME", clubName(r, s.s("CLUB"))).el("CLUB_ID", s.s("CLUB"))
					.el("SUB_ADDTIME", s.s("ADDTIME")).close("SUBJECT");
		}
		return x.ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,LIST{RECORD*}}, newest first, paged. */
	static String balanceRecords(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row s = r.store.find("subject", "GUID", r.p("subGuid"));
		if (s == null || !me.s("GUID").equals(s.s("MEMBER"))) {
			return Xml.error(1, "主体不存在").open("LIST").close("LIST").ret();
		}
		List<Store.Row> rows = new ArrayList<Store.Row>(r.store.where("balance", "SUB", s.s("GUID")));
		Collections.reverse(rows);
		Xml x = Xml.ok().open("LIST");
		for (Store.Row b : page(rows, r.p("pageNum"), r.p("rowNum"))) {
			x.row("RECORD", b, "MONEY", "CURRENTBALANCE", "DEALTIME", "COMMENT", "TYPENAME", "TYPEID");
		}
		return x.close("LIST").ret();
	}

	// ---------------- club ----------------

	/**
	 * RETURN{CLUB{NAME … COUNTLIMIT (13), PHOTOS{PHOTO*}}}: ClubDetailActivity reads exactly 14
	 * children. COUNTNOW = members in the club now (entries without a leave time).
	 */
	static String clubDetails(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("club", "GUID", r.p("clubGuid"));
		if (c == null) {
			return Xml.ret("NULL");
		}
		int now = 0;
		for (Store.Row e : r.store.where("entry", "CLUB", c.s("GUID"))) {
			if (e.s("LEAVETIME").isEmpty()) {
				now++;
			}
		}
		Xml x = new Xml().open("CLUB").el("NAME", c.s("NAME")).el("LOGO", c.s("LOGO")).el("LOGO_VERSION", c.s("LOGO_VERSION"))
				.el("PROVINCE", c.s("PROVINCE")).el("CITY", c.s("CITY")).el("ADDRESS", c.s("ADDRESS"))
				.el("SITE_URL", c.s("SITE_URL")).el("WEIBO", c.s("WEIBO")).el("PHONE", c.s("PHONE"))
				.el("INTRO", c.s("INTRO")).el("COUNT", r.store.where("clubmember", "CLUB", c.s("GUID")).size())
				.el("COUNTNOW", now).el("COUNTLIMIT", c.s("COUNTLIMIT")).open("PHOTOS");
		for (String photo : c.s("PHOTOS").split(",")) {
			if (!photo.trim().isEmpty()) {
				x.el("PHOTO", photo.trim());
			}
		}
		return x.close("PHOTOS").close("CLUB").ret();
	}

	// ---------------- classes and their orders ----------------

	static Store.Row classOf(Req r, String guid) {
		Store.Row c = r.store.find("groupclass", "GUID", guid);
		return c != null ? c : r.store.find("privateclass", "GUID", guid);
	}

	static Store.Row orderOf(Req r, String classGuid, String memberGuid) {
		for (Store.Row o : r.store.where("order", "CLASS", classGuid)) {
			if (o.s("MEMBER").equals(memberGuid)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * GetMemberOrderRecords (JSON): the member's orders whose class starts within beginTime..endTime
	 * (yyyy-M-d, both days included), latest first, pageSize a page. isconfirm carries the class's
	 * booked count (the record row shows it as "已预约 n"). A page without rows has no ordrerecords
	 * list (null), which the screen shows as no records.
	 */
	static String orderRecords(Req r) throws ParseException {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Date begin = day(r.p("beginTime"));
		Date end = new Date(day(r.p("endTime")).getTime() + 86400000L);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Store.Row> orders = new ArrayList<Store.Row>();
		for (Store.Row o : r.store.where("order", "MEMBER", me.s("GUID"))) {
			Store.Row c = classOf(r, o.s("CLASS"));
			Date start = c == null ? null : f.parse(c.s("START_TIME"));
			if (start != null && !start.before(begin) && start.before(end)) {
				orders.add(o);
			}
		}
		Collections.sort(orders, (a, b) -> classOf(r, b.s("CLASS")).s("START_TIME").compareTo(classOf(r, a.s("CLASS")).s("START_TIME")));
		List<Object> rows = new ArrayList<Object>();
		for (Store.Row o : page(orders, r.p("pageNum"), r.p("pageSize"))) {
			Store.Row c = classOf(r, o.s("CLASS"));
			boolean group = r.store.find("groupclass", "GUID", c.s("GUID")) != null;
			rows.add(Json.map("orderid", o.s("GUID"), "classid", c.s("GUID"), "classtype", group ? "GROUP" : "PRIVATE",
					"starttime", c.s("START_TIME"), "endtime", c.s("END_TIME"), "classname", c.s("NAME"),
					"clubname", clubName(r, c.s("CLUB")), "limitnum", c.i("LIMIT_NUM"), "issign", o.i("SIGN_STATE"),
					"isconfirm", r.store.where("order", "CLASS", c.s("GUID")).size()));
		}
		return Xml.text(Json.of(Json.map("value", "0", "errormessage", "", "result", Json.map("ordrerecords", rows.isEmpty() ? null : rows))));
	}

	static Xml orderState(Xml x, Store.Row o) {
		return x.el("ORDER_STATE", o == null ? "0" : "1").el("ORDER_TIME", o == null ? "" : o.s("ORDER_TIME"))
				.el("SIGN_STATE", o == null ? "0" : o.s("SIGN_STATE")).el("SIGN_TIME", o == null ? "" : o.s("SIGN_TIME"))
				.el("SCORE_STATE", o == null ? "0" : o.s("SCORE_STATE")).el("SCORE_TIME", o == null ? "" : o.s("SCORE_TIME"));
	}

	/** RETURN{CLASS{23 scalars, TRAINERS{TRAINER*}, MEMBERS{MEMBER*}, PHOTOS}} in the order both detail screens (member, coach) read; PHOTOS is NULL, as no class has photos. */
	static String groupClassDetail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("groupclass", "GUID", r.p("classGuid"));
		if (c == null) {
			return Xml.ret("NULL");
		}
		List<Store.Row> orders = r.store.where("order", "CLASS", c.s("GUID"));
		Store.Row mine = orderOf(r, c.s("GUID"), me.s("GUID"));
		Store.Row place = r.store.find("place", "GUID", c.s("PLACE"));
		Xml x = new Xml().open("CLASS").el("NAME", c.s("NAME")).el("START_TIME", c.s("START_TIME"))
				.el("END_TIME", c.s("END_TIME")).el("LIMIT_NUM", c.s("LIMIT_NUM")).el("ORDERED_NUM", orders.size())
				.el("DETAIL", c.s("DETAIL")).el("CLUB_ID", c.s("CLUB")).el("VIDEO_URL", c.s("VIDEO_URL"))
				.el("CLUB_LOGO", logo(r, c.s("CLUB"))).el("CLUB_NAME", clubName(r, c.s("CLUB")))
				.el("PLACE_NAME", place == null ? "" : place.s("NAME"));
		orderState(x, mine).el("BEAN_ORDER", c.s("BEAN_ORDER")).el("BEAN_CANCELORDER", c.s("BEAN_CANCELORDER"))
				.el("BEAN_SIGN", c.s("BEAN_SIGN")).el("PRICE", c.s("PRICE")).el("CANCELLIMIT", c.s("CANCELLIMIT"))
				.el("ORDER_GUID", mine == null ? "" : mine.s("GUID")).open("TRAINERS");
		Store.Row trainer = r.store.find("member", "GUID", c.s("TRAINER"));
		if (trainer != null) {
			x.open("TRAINER").el("GUID", trainer.s("GUID")).el("NAME", trainer.s("REAL_NAME")).close("TRAINER");
		}
		x.close("TRAINERS").open("MEMBERS");
		for (Store.Row o : orders) {
			Store.Row m = r.store.find("member", "GUID", o.s("MEMBER"));
			x.open("MEMBER").el("GUID", m.s("GUID")).el("AVATAR", m.s("AVATAR")).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("AVATAR_SHOW_STATE", "1");
			// no locker: an empty element, which the coach's member list shows as "N/A"
			(o.s("LOCKERNUM").isEmpty() ? x.open("LOCKERNUM").close("LOCKERNUM") : x.el("LOCKERNUM", o.s("LOCKERNUM")))
					.el("SIGN_STATUS", o.i("SIGN_STATE")).el("SCORE_STATUS", o.i("SCORE_STATE")).el("REALNAME", m.s("REAL_NAME"))
					.el("ORDERGUID", o.s("GUID")).close("MEMBER");
		}
		return x.close("MEMBERS").el("PHOTOS", null).close("CLASS").ret();
	}

	/** RETURN{CLASS{19 scalars, MEMBERS{MEMBER*}, PHOTOS}}. */
	static String privateClassDetail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("privateclass", "GUID", r.p("classGuid"));
		if (c == null) {
			return Xml.ret("NULL");
		}
		List<Store.Row> orders = r.store.where("order", "CLASS", c.s("GUID"));
		Store.Row mine = orderOf(r, c.s("GUID"), me.s("GUID"));
		Store.Row trainer = r.store.find("member", "GUID", c.s("TRAINER"));
		Xml x = new Xml().open("CLASS").el("NAME", c.s("NAME")).el("START_TIME", c.s("START_TIME"))
				.el("END_TIME", c.s("END_TIME")).el("LIMIT_NUM", c.s("LIMIT_NUM")).el("ORDERED_NUM", orders.size())
				.el("CLUB_ID", c.s("CLUB")).el("CLUB_NAME", clubName(r, c.s("CLUB")))
				.el("TRAINER_NAME", trainer == null ? "" : trainer.s("REAL_NAME"));
		orderState(x, mine).el("CLUB_LOGO", logo(r, c.s("CLUB"))).el("TRAINER_GUID", c.s("TRAINER"))
				.el("CANCELLIMIT", c.s("CANCELLIMIT")).el("ORDER_GUID", mine == null ? "" : mine.s("GUID"))
				.el("CARD_GUID", mine == null ? "" : mine.s("CARD")).open("MEMBERS");
		for (Store.Row o : orders) {
			Store.Row m = r.store.find("member", "GUID", o.s("MEMBER"));
			x.open("MEMBER").el("GUID", m.s("GUID")).el("AVATAR", m.s("AVATAR")).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("AVATAR_SHOW_STATE", "1").el("ORDER_GUID", o.s("GUID")).close("MEMBER");
		}
		return x.close("MEMBERS").open("PHOTOS").close("PHOTOS").close("CLASS").ret();
	}

	/**
	 * UpdateGroupServiceScore / UpdatePrivateServiceScore: the member rates a class booked; VALUE 1 not
	 * booked, 4 already rated. A group class must be signed in first (2); rating a private class that
	 * is not signed in signs it in and uses one class of its card (3 none left), as the coach's scan does.
	 */
	static String score(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row o = orderOf(r, r.p("classGuid"), me.s("GUID"));
		if (o == null) {
			return Xml.error(1, "没有预约该课程").ret();
		}
		if ("1".equals(o.s("SCORE_STATE"))) {
			return Xml.error(4, "已评价过该课程").ret();
		}
		if (!"1".equals(o.s("SIGN_STATE"))) {
			if (!r.method.equals("UpdatePrivateServiceScore")) {
				return Xml.error(2, "尚未签到").ret();
			}
			Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
			if (card == null || card.i("CLASS_REMAIN_NUM") <= 0) {
				return Xml.error(3, "课程卡剩余次数不足").ret();
			}
			card.set("CLASS_REMAIN_NUM", card.i("CLASS_REMAIN_NUM") - 1);
			o.set("SIGN_STATE", "1").set("SIGN_TIME", Store.now());
		}
		o.set("SCORE_STATE", "1").set("SCORE_TIME", Store.now()).set("SCORE", r.p("score")).set("EVALUATION", r.p("evaluation"));
		return Xml.ok().ret();
	}

	/**
	 * Sign-in QR code of the member's order (JSON). The detail screen sends the class GUID under
	 * the order key, so either is accepted. The code is the member's order GUID in the markers
	 * that CaptureActivity accepts.
	 */
	static String signQrCode(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String key = r.method.startsWith("GetGroup") ? "groupClassOrderGuid" : "privateClassOrderGuid";
		Store.Row o = r.store.find("order", "GUID", r.p(key));
		if (o == null || !o.s("MEMBER").equals(me.s("GUID"))) {
			o = orderOf(r, r.p(key), me.s("GUID"));
		}
		if (o == null) {
			return json(1, "没有预约该课程", null);
		}
		return json(0, "", Json.map("qrcode", "UFBEGIN" + o.s("GUID") + "UFEND"));
	}

	/**
	 * Follow (like, snsrelation TYPE 0) the member whose QR code (their GUID or unique id, markers
	 * removed) was scanned; VALUE 3 for an unknown code.
	 */
	static String followByScan(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row target = r.store.find("member", "GUID", r.p("scanResult"));
		if (target == null) {
			target = r.store.find("member", "UNIQUE_ID", r.p("scanResult"));
		}
		if (target == null || target == me) {
			return Xml.error(3, "二维码无效").ret();
		}
		Store.Row relation = null;
		for (Store.Row rel : r.store.where("snsrelation", "MEMBER", me.s("GUID"))) {
			if (rel.s("TARGET").equals(target.s("GUID"))) {
				relation = rel;
			}
		}
		if (relation == null) {
			relation = r.store.add("snsrelation", new Store.Row().set("MEMBER", me.s("GUID")).set("TARGET", target.s("GUID")));
		}
		relation.set("TYPE", "0");
		return Xml.ok().ret();
	}

	static long minutesTo(String time) throws ParseException {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() - System.currentTimeMillis()) / 60000;
	}

	/**
	 * The coach rates a member's private class by scanning the member's code (GUID or unique id);
	 * the class is taken from the member's course card. VALUE as CaptureActivity reads it: 1 not a
	 * coach of the class, 2 rated already, 3 unknown code, 4 the member did not book it, 5 no classes left on the card.
	 */
	static String scoreByScan(Req r) {
		Store.Row coach = r.auth();
		if (coach == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("privateclass", "GUID", r.p("classGuid"));
		if (c == null || !c.s("TRAINER").equals(coach.s("GUID"))) {
			return Xml.error(1, "教练不存在").ret();
		}
		Store.Row member = r.store.find("member", "GUID", r.p("scanResult"));
		if (member == null) {
			member = r.store.find("member", "UNIQUE_ID", r.p("scanResult"));
		}
		if (member == null) {
			return Xml.error(3, "用户二维码已过期").ret();
		}
		Store.Row o = orderOf(r, c.s("GUID"), member.s("GUID"));
		if (o == null) {
			return Xml.error(4, "该用户没有预约这节私教课").ret();
		}
		if ("1".equals(o.s("SCORE_STATE"))) {
			return Xml.error(2, "已评价过该课程").ret();
		}
		Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
		if (card == null || card.i("CLASS_REMAIN_NUM") <= 0) {
			return Xml.error(5, "课程卡剩余次数不足").ret();
		}
		card.set("CLASS_REMAIN_NUM", card.i("CLASS_REMAIN_NUM") - 1);
		o.set("SIGN_STATE", "1").set("SCORE_STATE", "1").set("SCORE_TIME", Store.now()).set("SCORE", r.p("score"))
				.set("EVALUATION", r.p("evaluation"));
		return Xml.ok().ret();
	}
}

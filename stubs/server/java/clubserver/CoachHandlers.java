/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Coach area: the coach's private classes (schedule, add, edit, cancel, seats, remarks), the members
 * on them (sign in, cancel, book with a course card), clients (subjects), care notes, work places,
 * work flow, performance and the coach profile that members see.
 * Records used: privateclass (+ LOCKED_NUM, REMARKS), order (private-class bookings: GUID, CLASS,
 * MEMBER, CARD, ORDER_TIME, SIGN_STATE, SIGN_TIME, SCORE_STATE, SCORE_TIME), coursecard (+ CARD_TYPE),
 * cardtype, subject, care, invite; a coach's clubs are the member row's CLUB (comma-separated).
 * Group classes (groupclass) of the coach: month days, day list, detail with members, sign-in by the
 * coach (from the list or by a scanned member code), and booking / cancelling by the viewer; their
 * bookings are order rows too (+ LOCKERNUM).
 */
package clubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CoachHandlers {

	static void register(ClubServer s) {
		s.on("GetAllTrainerPrivateClassDate", CoachHandlers::classDates);
		s.on("GetTrainerPrivateClass", CoachHandlers::classesOfDay);
		s.on("GetTrainerSchedule", CoachHandlers::schedule);
		s.on("GetAllTrainerClub", CoachHandlers::trainerClubs);
		s.on("AddPrivateClass", CoachHandlers::addClasses);
		s.on("UpdatePrivateClass", CoachHandlers::updateClass);
		s.on("DeletePrivateClass", CoachHandlers::deleteClass);
		s.on("GetTrainerPrivateClassDetail", CoachHandlers::classDetail);
		s.on("UpdatePrivateClassLockedNum", CoachHandlers::lockedNum);
		s.on("UpdatePrivateClassRemarks", CoachHandlers::remarks);
		s.on("TrainerSign", CoachHandlers::sign);
		s.on("TrainerCancelPrivateClassOrder", CoachHandlers::cancelOrder);
		s.on("GetMemberGuidByUniqueId", CoachHandlers::memberByUniqueId);
		s.on("TrainerGetPayCardsByClub", CoachHandlers::payCards);
		s.on("TrainerOrderPrivateClass", CoachHandlers::order);
		s.on("GetSubjectsOfTrainer", CoachHandlers::subjects);
		s.on("GetCardTypesOfTrainer", CoachHandlers::cardTypes);
		s.on("SubjectDetailForTrainer", CoachHandlers::subjectDetail);
		s.on("GetTrainerMemberDetail", CoachHandlers::memberDetail);
		s.on("SendInvitedMessage", CoachHandlers::invite);
		s.on("GetCare", CoachHandlers::cares);
		s.on("GetCareClub", CoachHandlers::careClubs);
		s.on("AddCare", CoachHandlers::addCare);
		s.on("DeleteCare", CoachHandlers::deleteCare);
		s.on("GetTrainerPerformance", CoachHandlers::performance);
		s.on("GetTrainerPerformanceDetail", CoachHandlers::performanceDetail);
		s.on("GetTrainerDetail", CoachHandlers::trainerDetail);
		s.on("GetDateOfGroupClass", CoachHandlers::groupDates);
		s.on("GetGroupClassOfDate", CoachHandlers::groupClassesOfDay);
		s.on("TrainerSignforMember", CoachHandlers::groupSign);
		s.on("TrainerSignforMemberScan", CoachHandlers::groupSignByScan);
	}

	// ---------------- helpers ----------------

	/** "yyyy-M-d H:mm[:ss]" (padded or not) as a time; null when it does not parse. */
	static Date time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** "yyyy-M-d[ …]" as the day "yyyy-MM-dd"; "" when it does not parse. */
	static String day(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			return f.format(f.parse(s.trim()));
		} catch (ParseException e) {
			return "";
		}
	}

	/** A stored time as "yyyy-MM-dd HH:mm:ss". */
	static String full(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** "yyyy-MM-dd HH:mm" (seconds dropped) for screens that edit the time. */
	static String minutes(String s) {
		Date d = time(s);
		return d == null ? s : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}

	static List<String> clubsOf(Store.Row trainer) {
		List<String> clubs = new ArrayList<String>();
		for (String c : trainer.s("CLUB").split(",")) {
			if (!c.trim().isEmpty()) {
				clubs.add(c.trim());
			}
		}
		return clubs;
	}

	static String clubName(Req r, String guid) {
		Store.Row club = r.store.find("club", "GUID", guid);
		return club == null ? "" : club.s("NAME");
	}

	static List<Store.Row> ordersOf(Req r, String classGuid) {
		return r.store.where("order", "CLASS", classGuid);
	}

	/** A private class of this trainer, or null. */
	static Store.Row ownClass(Req r, Store.Row trainer, String classGuid) {
		Store.Row c = r.store.find("privateclass", "GUID", classGuid);
		return c != null && trainer.s("GUID").equals(c.s("TRAINER")) ? c : null;
	}

	/** The class as the list screens read it (GetTrainerPrivateClass, GetTrainerSchedule). */
	static Store.Row listRow(Req r, Store.Row c) {
		Store.Row row = new Store.Row();
		Store.Row club = r.store.find("club", "GUID", c.s("CLUB"));
		row.set("GUID", c.s("GUID")).set("NAME", c.s("NAME")).set("START_TIME", c.s("START_TIME"))
				.set("END_TIME", c.s("END_TIME")).set("CLUB", clubName(r, c.s("CLUB")))
				.set("CLUB_LOGO", club == null ? "" : club.s("LOGO")).set("LIMIT_NUM", c.i("LIMIT_NUM"))
				.set("ORDERED_NUM", ordersOf(r, c.s("GUID")).size()).set("LOCKED_NUM", c.i("LOCKED_NUM"))
				.set("RECYCLE_STATE", c.i("RECYCLE_STATE"));
		return row;
	}

	static List<Store.Row> classesOf(Req r, Store.Row trainer) {
		List<Store.Row> list = new ArrayList<Store.Row>(r.store.where("privateclass", "TRAINER", trainer.s("GUID")));
		Collections.sort(list, (a, b) -> time(a.s("START_TIME")).compareTo(time(b.s("START_TIME"))));
		return list;
	}

	static Map<String, String> xmlFields(Element e) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				m.put(n.getNodeName(), n.getTextContent());
			}
		}
		return m;
	}

	/** The CLASS elements of an uploaded XML text, or null when it is not well-formed. */
	static List<Map<String, String>> xmlClasses(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			if ("CLASS".equals(root.getNodeName())) {
				list.add(xmlFields(root));
			} else {
				NodeList nodes = root.getElementsByTagName("CLASS");
				for (int i = 0; i < nodes.getLength(); i++) {
					list.add(xmlFields((Element) nodes.item(i)));
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** Start, end, club and limits of an uploaded class; null when any is refused. */
	static Store.Row checkedClass(Store.Row trainer, Map<String, String> f) {
		Date start = time(f.containsKey("START_TIME") ? f.get("START_TIME") : "");
		Date end = time(f.containsKey("END_TIME") ? f.get("END_TIME") : "");
		if (start == null || end == null || !end.after(start) || start.before(new Date())
				|| !clubsOf(trainer).contains(f.get("CLUB_GUID"))) {
			return null;
		}
		try {
			int limit = Integer.parseInt(f.get("LIMIT_NUM").trim());
			int locked = f.containsKey("LOCKED_NUM") ? Integer.parseInt(f.get("LOCKED_NUM").trim()) : 0;
			if (limit < 1 || locked < 0 || locked > limit) {
				return null;
			}
			String name = f.get("NAME") == null ? "" : f.get("NAME").trim();
			return new Store.Row().set("NAME", name.isEmpty() ? "私教课" : name).set("START_TIME", full(start))
					.set("END_TIME", full(end)).set("CLUB", f.get("CLUB_GUID")).set("LIMIT_NUM", limit)
					.set("LOCKED_NUM", locked);
		} catch (Exception e) {
			return null;
		}
	}

	static int daysSince(String time) {
		Date d = time(time);
		return d == null ? -1 : (int) ((System.currentTimeMillis() - d.getTime()) / (24L * 3600 * 1000));
	}

	// ---------------- schedule ----------------

	/** RETURN{CLASS_DATE*}: every day with a class of this trainer (text children only). */
	static String classDates(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		TreeSet<String> days = new TreeSet<String>();
		for (Store.Row c : classesOf(r, t)) {
			days.add(day(c.s("START_TIME")));
		}
		Xml x = new Xml();
		for (String d : days) {
			x.el("CLASS_DATE", d);
		}
		return x.ret();
	}

	/** VALUE, ERRORMESSAGE, CLASS*: the trainer's classes of one day, cancelled ones included. */
	static String classesOfDay(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		String date = day(r.p("date"));
		Xml x = Xml.ok();
		for (Store.Row c : classesOf(r, t)) {
			if (date.equals(day(c.s("START_TIME")))) {
				x.row("CLASS", listRow(r, c), "GUID", "NAME", "START_TIME", "END_TIME", "CLUB", "CLUB_LOGO",
						"LIMIT_NUM", "ORDERED_NUM", "LOCKED_NUM", "RECYCLE_STATE");
			}
		}
		return x.ret();
	}

	/** The trainer's classes that have not ended yet. */
	static String schedule(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		Date now = new Date();
		for (Store.Row c : classesOf(r, t)) {
			if (time(c.s("END_TIME")).after(now)) {
				x.row("CLASS", listRow(r, c), "GUID", "NAME", "START_TIME", "END_TIME", "CLUB", "LIMIT_NUM",
						"ORDERED_NUM", "LOCKED_NUM", "RECYCLE_STATE");
			}
		}
		return x.ret();
	}

	/** RETURN{CLUB*} only (also read by a parser that takes every child as a club). */
	static String trainerClubs(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (String guid : clubsOf(t)) {
			Store.Row club = r.store.find("club", "GUID", guid);
			if (club != null) {
				x.open("CLUB").el("GUID", guid).el("NAME", club.s("NAME")).el("LOGO", club.s("LOGO"))
						.el("LOGO_VERSION", club.s("LOGO_VERSION")).el("TRAINER_VIP_ID", t.s("UNIQUE_ID")).close("CLUB");
			}
		}
		return x.ret();
	}

	/** Adds every CLASS of the upload, or none: VALUE 1 when one starts in the past or is malformed. */
	static String addClasses(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Map<String, String>> classes = xmlClasses(r.p("xmlPrivateClasses"));
		List<Store.Row> rows = new ArrayList<Store.Row>();
		for (Map<String, String> f : classes == null ? Collections.<Map<String, String>>emptyList() : classes) {
			Store.Row c = checkedClass(t, f);
			if (c == null) {
				return Xml.error(1, "档期时间不得早于当前时间").ret();
			}
			rows.add(c.set("GUID", Store.newGuid()).set("TRAINER", t.s("GUID")).set("RECYCLE_STATE", 0)
					.set("CANCELLIMIT", 60).set("REMARKS", ""));
		}
		if (rows.isEmpty()) {
			return Xml.error(1, "没有档期").ret();
		}
		for (Store.Row c : rows) {
			r.store.add("privateclass", c);
		}
		return Xml.ok().ret();
	}

	/** Overwrites name, times, club and limit (and a non-blank remark); VALUE 1 when refused. */
	static String updateClass(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		List<Map<String, String>> list = xmlClasses(r.p("xmlPrivateClass"));
		Store.Row n = list == null || list.size() != 1 ? null : checkedClass(t, list.get(0));
		if (c == null || n == null || c.i("RECYCLE_STATE") == 1 || n.i("LIMIT_NUM") < ordersOf(r, c.s("GUID")).size()) {
			return Xml.error(1, "档期时间过早或不得编辑").ret();
		}
		c.set("NAME", n.s("NAME")).set("START_TIME", n.s("START_TIME")).set("END_TIME", n.s("END_TIME"))
				.set("CLUB", n.s("CLUB")).set("LIMIT_NUM", n.s("LIMIT_NUM"));
		c.set("LOCKED_NUM", Math.min(c.i("LOCKED_NUM"), c.i("LIMIT_NUM") - ordersOf(r, c.s("GUID")).size()));
		String remarks = list.get(0).get("REMARKS");
		if (remarks != null && !remarks.trim().isEmpty()) {
			c.set("REMARKS", remarks.trim());
		}
		return Xml.ok().ret();
	}

	/** Moves the class to the recycle bin (RECYCLE_STATE 1, shown as cancelled). */
	static String deleteClass(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		if (c == null || c.i("RECYCLE_STATE") == 1) {
			return Xml.error(1, "档期删除失败").ret();
		}
		c.set("RECYCLE_STATE", 1);
		return Xml.ok().ret();
	}

	// ---------------- one class ----------------

	/** RETURN{CLASS{10 fields, MEMBERS{MEMBER*}}} with no VALUE (each child of RETURN is a record). */
	static String classDetail(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		if (c == null) {
			return "<RETURN></RETURN>";
		}
		List<Store.Row> orders = ordersOf(r, c.s("GUID"));
		int free = Math.max(0, c.i("LIMIT_NUM") - orders.size() - c.i("LOCKED_NUM"));
		Xml x = new Xml().open("CLASS").el("NAME", c.s("NAME")).el("START_TIME", minutes(c.s("START_TIME")))
				.el("END_TIME", minutes(c.s("END_TIME"))).el("LIMIT_NUM", c.i("LIMIT_NUM"))
				.el("ORDERED_NUM", orders.size()).el("CLUB_GUID", c.s("CLUB")).el("CLUB_NAME", clubName(r, c.s("CLUB")))
				.el("REMARKS", c.s("REMARKS")).el("LOCKED_NUM", c.i("LOCKED_NUM")).el("UNLOCKED_NUM", free)
				.open("MEMBERS");
		for (Store.Row o : orders) {
			Store.Row m = r.store.find("member", "GUID", o.s("MEMBER"));
			Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
			if (m == null) {
				continue;
			}
			x.open("MEMBER").el("GUID", m.s("GUID")).el("NAME", m.s("REAL_NAME")).el("SEX", m.s("SEX"))
					.el("BIRTHDAY", m.s("BIRTHDAY")).el("LAST_CLASS_TIME", lastClass(r, m.s("GUID")))
					.el("AVATAR", m.s("AVATAR")).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("AVATAR_SHOW_STATE", m.s("AVATAR").isEmpty() ? 0 : 1)
					.el("SIGN_STATE", o.i("SIGN_STATE")).el("SIGN_TIME", o.s("SIGN_TIME"))
					.el("SCORE_STATE", o.i("SCORE_STATE")).el("SCORE_TIME", o.s("SCORE_TIME"))
					.el("CARD_GUID", o.s("CARD")).el("CARD_NAME", card == null ? "" : card.s("NAME"))
					.el("ORDER_TIME", o.s("ORDER_TIME")).el("ORDER_GUID", o.s("GUID")).close("MEMBER");
		}
		return x.close("MEMBERS").close("CLASS").ret();
	}

	/** The day of the member's last signed private class ("" when none). */
	static String lastClass(Req r, String memberGuid) {
		String last = "";
		for (Store.Row o : r.store.where("order", "MEMBER", memberGuid)) {
			Store.Row c = r.store.find("privateclass", "GUID", o.s("CLASS"));
			if (o.i("SIGN_STATE") == 1 && c != null && day(c.s("START_TIME")).compareTo(last) > 0) {
				last = day(c.s("START_TIME"));
			}
		}
		return last;
	}

	/** lockedNum = the new total; 0 to LIMIT_NUM − ORDERED_NUM, else VALUE 1. */
	static String lockedNum(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		int n;
		try {
			n = Integer.parseInt(r.p("lockedNum").trim());
		} catch (NumberFormatException e) {
			n = -1;
		}
		if (c == null || n < 0 || n > c.i("LIMIT_NUM") - ordersOf(r, c.s("GUID")).size()) {
			return Xml.error(1, "锁定数目超出范围").ret();
		}
		c.set("LOCKED_NUM", n);
		return Xml.ok().ret();
	}

	static String remarks(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		if (c == null) {
			return Xml.error(1, "没有该课程").ret();
		}
		c.set("REMARKS", r.p("remarks").trim());
		return Xml.ok().ret();
	}

	/** Signs the order in (SIGN_TIME now) and uses one class of its card; VALUE 1 if signed or not own. */
	static String sign(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row o = r.store.find("order", "GUID", r.p("orderGuid"));
		if (o == null || ownClass(r, t, o.s("CLASS")) == null || o.i("SIGN_STATE") == 1) {
			return Xml.error(1, "签到失败").ret();
		}
		o.set("SIGN_STATE", 1).set("SIGN_TIME", Store.now());
		Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
		if (card != null) {
			card.set("CLASS_REMAIN_NUM", card.i("CLASS_REMAIN_NUM") - 1);
		}
		return Xml.ok().ret();
	}

	/** Deletes the member's booking and gives the card its booking back; VALUE 1 if none or signed. */
	static String cancelOrder(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		for (Iterator<Store.Row> it = r.store.all("order").iterator(); c != null && it.hasNext();) {
			Store.Row o = it.next();
			if (c.s("GUID").equals(o.s("CLASS")) && r.p("memberGuid").equals(o.s("MEMBER")) && o.i("SIGN_STATE") == 0) {
				it.remove();
				Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
				if (card != null) {
					card.set("ORDER_REMAIN_NUM", card.i("ORDER_REMAIN_NUM") + 1);
				}
				return Xml.ok().ret();
			}
		}
		return Xml.error(1, "取消预约失败").ret();
	}

	// ---------------- booking a member ----------------

	/** MEMBER_GUID of the account with this unique id; no MEMBER_GUID when unknown. */
	static String memberByUniqueId(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row m = r.store.find("member", "UNIQUE_ID", r.p("uniqueId").trim());
		if (m == null) {
			return Xml.error(1, "没有该会员").ret();
		}
		return Xml.ok().el("MEMBER_GUID", m.s("GUID")).ret();
	}

	/** The member's valid course cards of the class's club that name the class's trainer. */
	static List<Store.Row> cardsFor(Req r, String memberGuid, Store.Row c) {
		List<Store.Row> cards = new ArrayList<Store.Row>();
		for (Store.Row k : r.store.where("coursecard", "MEMBER", memberGuid)) {
			if (k.s("CLUB_GUID").equals(c.s("CLUB")) && Arrays.asList(k.s("TRAINERS").split(",")).contains(c.s("TRAINER"))
					&& k.i("STATE") == 0 && day(k.s("EXPIRATION_TIME")).compareTo(day(Store.now())) >= 0) {
				cards.add(k);
			}
		}
		return cards;
	}

	static String payCards(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		Xml x = Xml.ok();
		for (Store.Row k : c == null ? Collections.<Store.Row>emptyList() : cardsFor(r, r.p("memberGuid"), c)) {
			x.row("CARD", k, "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM");
		}
		return x.ret();
	}

	/** VALUE 1 full, 2 too late, 3 already booked, 4 card used up; 0 books and uses one booking of the card. */
	static String order(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = ownClass(r, t, r.p("classGuid"));
		Store.Row card = r.store.find("coursecard", "GUID", r.p("cardGuid"));
		String member = r.p("memberGuid");
		int value = 0;
		if (c == null || c.i("RECYCLE_STATE") == 1 || card == null || !cardsFor(r, member, c).contains(card)) {
			value = 5;
		} else if (!r.store.where("order", "CLASS", c.s("GUID")).stream().noneMatch(o -> member.equals(o.s("MEMBER")))) {
			value = 3;
		} else if (time(c.s("START_TIME")).before(new Date())) {
			value = 2;
		} else if (ordersOf(r, c.s("GUID")).size() >= c.i("LIMIT_NUM") - c.i("LOCKED_NUM")) {
			value = 1;
		} else if (card.i("ORDER_REMAIN_NUM") <= 0 || card.i("CLASS_REMAIN_NUM") <= 0) {
			value = 4;
		}
		if (value != 0) {
			return Xml.error(value, "预约失败").el("PRIZE_KEY", null).el("ORDER_GUID", null).ret();
		}
		Store.Row o = new Store.Row().set("GUID", Store.newGuid()).set("CLASS", c.s("GUID")).set("MEMBER", member)
				.set("CARD", card.s("GUID")).set("ORDER_TIME", Store.now()).set("SIGN_STATE", 0).set("SIGN_TIME", "")
				.set("SCORE_STATE", 0).set("SCORE_TIME", "");
		r.store.add("order", o);
		card.set("ORDER_REMAIN_NUM", card.i("ORDER_REMAIN_NUM") - 1);
		return Xml.ok().el("PRIZE_KEY", null).el("ORDER_GUID", o.s("GUID")).ret();
	}

	// ---------------- clients ----------------

	/** VALUE, ERRORMESSAGE, SUBJECTS{SUBJECT*}: one page of the trainer's clients in a club. */
	static String subjects(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		List<String> sexes = r.p("sex").trim().isEmpty() ? null : Arrays.asList(r.p("sex").split(","));
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row s : r.store.where("subject", "BELONGTO_PT", t.s("GUID"))) {
			int days = daysSince(s.s("LATESTSIGNTIME"));
			if (s.s("CLUB").equals(r.p("clubGuid")) && s.s("NAME").contains(r.p("name").trim())
					&& s.s("MOBILE").contains(r.p("mobile").trim()) && (sexes == null || sexes.contains(s.s("SEX")))
					&& (r.p("cardTypeId").isEmpty() || r.p("cardTypeId").equals(s.s("CARD_TYPE")))
					&& (r.p("minDays").trim().isEmpty() || (days >= 0 && days >= Integer.parseInt(r.p("minDays").trim())))
					&& (r.p("maxDays").trim().isEmpty() || (days >= 0 && days <= Integer.parseInt(r.p("maxDays").trim())))) {
				found.add(s);
			}
		}
		int rows = Math.max(1, Integer.parseInt(r.p("rowNum")));
		int from = (Math.max(1, Integer.parseInt(r.p("pageNum"))) - 1) * rows;
		Xml x = Xml.ok().open("SUBJECTS");
		for (Store.Row s : found.subList(Math.min(from, found.size()), Math.min(from + rows, found.size()))) {
			Store.Row m = r.store.find("member", "GUID", s.s("MEMBER"));
			x.open("SUBJECT").el("GUID", s.s("GUID")).el("NAME", s.s("NAME")).el("AVATARURL", s.s("PHOTOURL"))
					.el("UNIQUEID", s.s("UNIQUEID")).el("LATESTSIGNTIME", s.s("LATESTSIGNTIME")).open("MEMBER")
					.el("MEMBERGUID", m == null ? "" : m.s("GUID")).el("MEMBERNAME", m == null ? "" : m.s("REAL_NAME"))
					.el("MEMBERUNIQUEID", m == null ? "" : m.s("UNIQUE_ID")).el("MEMBERAVATAR", m == null ? "" : m.s("AVATAR"))
					.close("MEMBER").close("SUBJECT");
		}
		return x.close("SUBJECTS").ret();
	}

	/** VALUE, ERRORMESSAGE, CARDTYPES{CARDTYPE{GUID,NAME}*}: the course-card types of the club. */
	static String cardTypes(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok().open("CARDTYPES");
		for (Store.Row k : r.store.where("cardtype", "CLUB", r.p("clubGuid"))) {
			x.row("CARDTYPE", k, "GUID", "NAME");
		}
		return x.close("CARDTYPES").ret();
	}

	static final String[] SUBJECT_FIELDS = { "GUID", "UNIQUEID", "SEARCHID", "TYPE", "NAME", "MOBILE", "SEX",
			"PASSPORT", "PASSPORTNUM", "BIRTHDAY", "QQ", "EMAIL", "BELONGTO_MC", "BELONGTO_NAME_MC", "BELONG_START_MC",
			"BELONG_END_MC", "BELONGTO_PT", "BELONGTO_NAME_PT", "BELONG_START_PT", "BELONG_END_PT", "SOURCE", "COMMENT",
			"PHOTOURL", "MEMBERNAME", "MEMBERID" };

	/** VALUE, ERRORMESSAGE, SUBJECT{SUB_*}; VALUE 1 and the message when the client is not of that club. */
	static String subjectDetail(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row s = r.store.find("subject", "GUID", r.p("subGuid"));
		if (s == null || !s.s("CLUB").equals(r.p("clubGuid"))) {
			return Xml.error(1, "没有找到该客户").ret();
		}
		Store.Row m = r.store.find("member", "GUID", s.s("MEMBER"));
		Store.Row pt = r.store.find("member", "GUID", s.s("BELONGTO_PT"));
		Store.Row out = new Store.Row();
		out.putAll(s);
		out.set("BELONGTO_NAME_PT", pt == null ? "" : pt.s("REAL_NAME"))
				.set("MEMBERNAME", m == null ? "" : m.s("REAL_NAME")).set("MEMBERID", m == null ? "" : m.s("UNIQUE_ID"));
		Xml x = Xml.ok().open("SUBJECT");
		for (String f : SUBJECT_FIELDS) {
			x.el("SUB_" + f, out.s(f));
		}
		return x.close("SUBJECT").ret();
	}

	/** RETURN{MEMBER{13 fields, CARDS{CARD{GUID,NAME,CLASS_REMAIN_NUM,ORDER_REMAIN_NUM}*}}}, no VALUE. */
	static String memberDetail(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row m = r.store.find("member", "GUID", r.p("memberGuid"));
		if (m == null) {
			return "<RETURN></RETURN>";
		}
		Store.Row inv = null;
		for (Store.Row i : r.store.where("invite", "MEMBER", m.s("GUID"))) {
			if (t.s("GUID").equals(i.s("TRAINER"))) {
				inv = i;
			}
		}
		Xml x = new Xml().open("MEMBER");
		for (String f : new String[] { "UNIQUE_ID", "NICK_NAME", "REAL_NAME", "BIRTHDAY", "EMAIL", "MOBILE", "SEX",
				"AVATAR", "AVATAR_VERSION", "BEAN", "INTRO" }) {
			x.el(f, m.s(f));
		}
		x.el("MESSAGE_SEND_TIME", inv == null ? "" : inv.s("TIME")).el("MESSAGE_READ_STATE", inv == null ? "" : inv.s("READ_STATE"))
				.open("CARDS");
		for (Store.Row k : r.store.where("coursecard", "MEMBER", m.s("GUID"))) {
			if (Arrays.asList(k.s("TRAINERS").split(",")).contains(t.s("GUID"))) {
				x.row("CARD", k, "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM");
			}
		}
		return x.close("CARDS").close("MEMBER").ret();
	}

	/** Records an invitation to book (unread) from this trainer to the member. */
	static String invite(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		if (r.store.find("member", "GUID", r.p("memberGuid")) == null) {
			return Xml.error(1, "没有该会员").ret();
		}
		r.store.add("invite", new Store.Row().set("MEMBER", r.p("memberGuid")).set("TRAINER", t.s("GUID"))
				.set("TIME", Store.now()).set("READ_STATE", 0));
		return Xml.ok().ret();
	}

	// ---------------- care notes ----------------

	/** Every care note on the member, newest first, with its recorder. */
	static String cares(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> list = new ArrayList<Store.Row>(r.store.where("care", "MEMBER", r.p("memberGuid")));
		Collections.sort(list, (a, b) -> b.s("ADD_TIME").compareTo(a.s("ADD_TIME")));
		Xml x = Xml.ok();
		for (Store.Row c : list) {
			Store.Row tr = r.store.find("member", "GUID", c.s("TRAINER"));
			x.open("CARE").el("GUID", c.s("GUID")).el("CONTENT", c.s("CONTENT"))
					.el("TRAINER_NAME", tr == null ? "" : tr.s("REAL_NAME")).el("TRAINER_UNIQUE_ID", tr == null ? "" : tr.s("UNIQUE_ID"))
					.el("ADD_TIME", c.s("ADD_TIME")).close("CARE");
		}
		return x.ret();
	}

	/** The trainer's clubs that the member belongs to. */
	static String careClubs(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		for (Store.Row cm : r.store.where("clubmember", "MEMBER", r.p("memberGuid"))) {
			if (clubsOf(t).contains(cm.s("CLUB"))) {
				x.open("CLUB").el("GUID", cm.s("CLUB")).el("NAME", clubName(r, cm.s("CLUB"))).close("CLUB");
			}
		}
		return x.ret();
	}

	/** VALUE 1 for empty content, an unknown member or a club that is not the trainer's. */
	static String addCare(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		if (r.p("content").trim().isEmpty() || r.store.find("member", "GUID", r.p("memberGuid")) == null
				|| !clubsOf(t).contains(r.p("clubGuid"))) {
			return Xml.error(1, "关怀添加失败").ret();
		}
		r.store.add("care", new Store.Row().set("GUID", Store.newGuid()).set("MEMBER", r.p("memberGuid"))
				.set("TRAINER", t.s("GUID")).set("CLUB", r.p("clubGuid")).set("CONTENT", r.p("content").trim())
				.set("ADD_TIME", Store.now()));
		return Xml.ok().ret();
	}

	/** VALUE 2 when another trainer wrote the note, 3 when there is none. */
	static String deleteCare(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("care", "GUID", r.p("careGuid"));
		if (c == null) {
			return Xml.error(3, "没有该关怀记录").ret();
		}
		if (!t.s("GUID").equals(c.s("TRAINER"))) {
			return Xml.error(2, "无权删除").ret();
		}
		r.store.all("care").remove(c);
		return Xml.ok().ret();
	}

	// ---------------- performance ----------------

	/**
	 * The bookings on the trainer's classes in the club whose day is in [startTime, endTime], with
	 * their kind: 1 not confirmed (not signed, class not ended), 2 invalid (ended unsigned), 3 valid (signed).
	 */
	static List<Store.Row[]> bookings(Req r, Store.Row t) {
		String from = day(r.p("startTime"));
		String to = day(r.p("endTime"));
		List<Store.Row[]> list = new ArrayList<Store.Row[]>();
		for (Store.Row c : classesOf(r, t)) {
			String d = day(c.s("START_TIME"));
			if (c.s("CLUB").equals(r.p("clubGuid")) && d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
				for (Store.Row o : ordersOf(r, c.s("GUID"))) {
					list.add(new Store.Row[] { c, o });
				}
			}
		}
		return list;
	}

	static int kind(Store.Row[] b) {
		if (b[1].i("SIGN_STATE") == 1) {
			return 3;
		}
		return time(b[0].s("END_TIME")).before(new Date()) ? 2 : 1;
	}

	static String cardType(Req r, Store.Row order) {
		Store.Row card = r.store.find("coursecard", "GUID", order.s("CARD"));
		return card == null ? "" : card.s("CARD_TYPE");
	}

	/** One row per card type: ORDERED_NUM, NO_CONFIRM_NUM, INVALID_NUM, VALID_NUM. */
	static String performance(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
		for (Store.Row[] b : bookings(r, t)) {
			String type = cardType(r, b[1]);
			if (!counts.containsKey(type)) {
				counts.put(type, new int[4]);
			}
			counts.get(type)[0]++;
			counts.get(type)[kind(b)]++;
		}
		Xml x = Xml.ok();
		for (Map.Entry<String, int[]> e : counts.entrySet()) {
			Store.Row type = r.store.find("cardtype", "GUID", e.getKey());
			int[] n = e.getValue();
			x.open("PERFORMANCE").el("CARD_TYPE_GUID", e.getKey()).el("CARD_TYPE_NAME", type == null ? "其他" : type.s("NAME"))
					.el("ORDERED_NUM", n[0]).el("NO_CONFIRM_NUM", n[1]).el("INVALID_NUM", n[2]).el("VALID_NUM", n[3])
					.close("PERFORMANCE");
		}
		return x.ret();
	}

	/** The bookings behind one count: performType 0 all, 1 not confirmed, 2 invalid, 3 valid. */
	static String performanceDetail(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		int type = Integer.parseInt(r.p("performType").trim());
		// the list writes "no card type" as NULL, and the app sends that back
		String cardType = "NULL".equals(r.p("cardTypeId")) ? "" : r.p("cardTypeId");
		Xml x = Xml.ok();
		for (Store.Row[] b : bookings(r, t)) {
			if (cardType(r, b[1]).equals(cardType) && (type == 0 || kind(b) == type)) {
				Store.Row m = r.store.find("member", "GUID", b[1].s("MEMBER"));
				x.open("CLASS").el("CLASS_GUID", b[0].s("GUID")).el("CLASS_NAME", b[0].s("NAME"))
						.el("CLASS_START_TIME", minutes(b[0].s("START_TIME"))).el("CLASS_END_TIME", minutes(b[0].s("END_TIME")))
						.el("MEMBER_NAME", m == null ? "" : m.s("REAL_NAME")).close("CLASS");
			}
		}
		return x.ret();
	}

	// ---------------- coach profile ----------------

	/** RETURN{TRAINER{11 fields, CARD_TYPES{CARD_TYPE*}, CLUBS{CLUB{GUID,NAME,MEMBER_NUM,ALL_CLASS_NUM}*}}}. */
	static String trainerDetail(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row t = r.store.find("member", "GUID", r.p("trainerId"));
		if (t == null || t.i("IS_TRAINER") != 1) {
			return "<RETURN></RETURN>";
		}
		Xml x = new Xml().open("TRAINER").el("NAME", t.s("REAL_NAME"));
		for (String f : new String[] { "NICK_NAME", "AVATAR", "AVATAR_VERSION", "UNIQUE_ID", "BEAN", "SEX", "BIRTHDAY",
				"MOBILE", "INTRO", "SINA_TOKEN" }) {
			x.el(f, t.s(f));
		}
		x.open("CARD_TYPES");
		for (String club : clubsOf(t)) {
			for (Store.Row k : r.store.where("cardtype", "CLUB", club)) {
				x.row("CARD_TYPE", k, "GUID", "NAME");
			}
		}
		x.close("CARD_TYPES").open("CLUBS");
		for (String club : clubsOf(t)) {
			TreeSet<String> members = new TreeSet<String>();
			int classes = 0;
			for (Store.Row c : classesOf(r, t)) {
				if (club.equals(c.s("CLUB")) && c.i("RECYCLE_STATE") == 0) {
					classes++;
					for (Store.Row o : ordersOf(r, c.s("GUID"))) {
						members.add(o.s("MEMBER"));
					}
				}
			}
			x.open("CLUB").el("GUID", club).el("NAME", clubName(r, club)).el("MEMBER_NUM", members.size())
					.el("ALL_CLASS_NUM", classes).close("CLUB");
		}
		return x.close("CLUBS").close("TRAINER").ret();
	}

	// ---------------- group classes ----------------

	/** "yyyy-M[-d]" as "yyyy-MM"; "" when it does not parse. */
	static String month(String s) {
		String[] p = s.trim().split("[- ]");
		try {
			return String.format("%04d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]));
		} catch (Exception e) {
			return "";
		}
	}

	static List<Store.Row> groupClassesOf(Req r, Store.Row trainer) {
		List<Store.Row> list = new ArrayList<Store.Row>(r.store.where("groupclass", "TRAINER", trainer.s("GUID")));
		Collections.sort(list, (a, b) -> time(a.s("START_TIME")).compareTo(time(b.s("START_TIME"))));
		return list;
	}

	static String placeName(Req r, String guid) {
		Store.Row place = r.store.find("place", "GUID", guid);
		return place == null ? "" : place.s("NAME");
	}

	/** RETURN{VALUE, ERRORMESSAGE, DATELIST{DATE*}}: the days of the coach's group classes in that month. */
	static String groupDates(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		TreeSet<String> days = new TreeSet<String>();
		for (Store.Row c : groupClassesOf(r, t)) {
			if (day(c.s("START_TIME")).startsWith(month(r.p("date")))) {
				days.add(day(c.s("START_TIME")));
			}
		}
		Xml x = Xml.ok().open("DATELIST");
		for (String d : days) {
			x.el("DATE", d);
		}
		return x.close("DATELIST").ret();
	}

	/** RETURN{VALUE, ERRORMESSAGE, CLASSLIST{CLASS*}}: the coach's group classes of one day. */
	static String groupClassesOfDay(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok().open("CLASSLIST");
		for (Store.Row c : groupClassesOf(r, t)) {
			if (day(c.s("START_TIME")).equals(day(r.p("date")))) {
				x.open("CLASS").el("CLASS_GUID", c.s("GUID")).el("CLASS_NAME", c.s("NAME"))
						.el("CLASS_BEGINTIME", c.s("START_TIME")).el("CLASS_ENDTIME", c.s("END_TIME"))
						.el("CLUB_NAME", clubName(r, c.s("CLUB"))).el("CLUB_GUID", c.s("CLUB"))
						.el("PLACENAME", placeName(r, c.s("PLACE"))).el("LIMIT_NUM", c.i("LIMIT_NUM"))
						.el("ORDERED_NUM", ordersOf(r, c.s("GUID")).size()).el("RECYCLE_STATE", c.i("RECYCLE_STATE"))
						.el("HAS_VIDEO", c.i("HASVIDEO"))
						.el("ORDER_STATE", groupOrder(r, c.s("GUID"), r.p("memberGuid")) == null ? 0 : 1).close("CLASS");
			}
		}
		return x.close("CLASSLIST").ret();
	}

	static Store.Row groupOrder(Req r, String classGuid, String memberGuid) {
		for (Store.Row o : ordersOf(r, classGuid)) {
			if (memberGuid.equals(o.s("MEMBER"))) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Signs a booking of the coach's group class in, from an hour before the start to an hour after
	 * the end: VALUE 0 and MEMBER{MEMBER_REALNAME, MEMBER_AVATAR}; else VALUE 1 and the reason.
	 */
	static String signGroupOrder(Req r, Store.Row t, Store.Row o) {
		Store.Row c = o == null ? null : r.store.find("groupclass", "GUID", o.s("CLASS"));
		if (c == null || !t.s("GUID").equals(c.s("TRAINER"))) {
			return Xml.error(1, "没有该会员的预约").ret();
		}
		if (o.i("SIGN_STATE") == 1) {
			return Xml.error(1, "该会员已签到").ret();
		}
		long now = System.currentTimeMillis();
		if (now < time(c.s("START_TIME")).getTime() - 3600000L || now > time(c.s("END_TIME")).getTime() + 3600000L) {
			return Xml.error(1, "不在签到时间内（开课前后1小时）").ret();
		}
		o.set("SIGN_STATE", 1).set("SIGN_TIME", Store.now());
		Store.Row m = r.store.find("member", "GUID", o.s("MEMBER"));
		return Xml.ok().open("MEMBER").el("MEMBER_REALNAME", m.s("REAL_NAME")).el("MEMBER_AVATAR", m.s("AVATAR"))
				.close("MEMBER").ret();
	}

	static String groupSign(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		return signGroupOrder(r, t, r.store.find("order", "GUID", r.p("groupClassMemberGuid")));
	}

	/** scanResult = the member's GUID or unique id, read from the member's code. */
	static String groupSignByScan(Req r) {
		Store.Row t = r.auth();
		if (t == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row m = r.store.find("member", "GUID", r.p("scanResult"));
		if (m == null) {
			m = r.store.find("member", "UNIQUE_ID", r.p("scanResult"));
		}
		return signGroupOrder(r, t, m == null ? null : groupOrder(r, r.p("groupClassGuid"), m.s("GUID")));
	}

}

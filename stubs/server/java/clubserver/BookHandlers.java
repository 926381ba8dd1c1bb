/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Booking area (book/): clubs, places, trainers, group and private classes by day, dates with
 * classes, payable course cards, book / cancel, share content and prize keys.
 *
 * Bookings are "order" rows: GUID, MEMBER (member GUID), CLASS (groupclass or privateclass GUID),
 * CLASS_TYPE (1 group, 0 private), CARD (course card GUID, private only), PRIZE_KEY, ORDER_TIME,
 * SIGN_STATE and SCORE_STATE (1 = signed in / rated, set by the coach screens). A cancel removes
 * the row. ORDERED_NUM is the count of a class's orders, ORDER_STATE "1" when the caller has one.
 * A group booking costs the class's BEAN_ORDER beans (BEAN_CANCELORDER come back on a cancel more
 * than CANCELLIMIT minutes before the start), a private one takes one ORDER_REMAIN_NUM of the
 * chosen card (given back on cancel).
 * List answers hold only the rows (several screens parse every child of RETURN as a row).
 */
package clubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BookHandlers {

	static void register(ClubServer s) {
		s.on("GetMyClubs", BookHandlers::myClubs);
		s.on("GetClubPlaces", BookHandlers::clubPlaces);
		s.on("GetMyTrainers", BookHandlers::myTrainers);
		s.on("GetClubTrainers", BookHandlers::clubTrainers);
		s.on("GetCardTrainers", BookHandlers::cardTrainers);
		s.on("GetAllGroupClassNew", BookHandlers::allGroupClass);
		s.on("GetGroupClassNew", BookHandlers::groupClass);
		s.on("GetPrivateClass", BookHandlers::privateClass);
		s.on("GetAllGroupClassDate", r -> classDates(r, "groupclass", "PLACE", r.p("placeGuid")));
		s.on("GetAllPrivateClassDate", r -> classDates(r, "privateclass", "TRAINER", r.p("trainerGuid")));
		s.on("GetPayCardsByClub", BookHandlers::payCards);
		s.on("OrderGroupClass", BookHandlers::orderGroup);
		s.on("OrderPrivateClass", BookHandlers::orderPrivate);
		s.on("CancelGroupClassOrder", r -> cancel(r, "groupclass"));
		s.on("CancelPrivateClassOrder", r -> cancel(r, "privateclass"));
		s.on("GetWeixinContent", BookHandlers::weixinContent);
		s.on("AddPrizeKey", BookHandlers::addPrizeKey);
	}

	/** The member's clubs: GUID, NAME, LOGO, LOGO_VERSION, PROVINCE, CITY. */
	static String myClubs(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (Store.Row c : clubsOf(r.store, m)) {
			x.row("CLUB", c, "GUID", "NAME", "LOGO", "LOGO_VERSION", "PROVINCE", "CITY");
		}
		return x.ret();
	}

	/** The club's places: GUID, NAME, UNIQUE_ID, RECENT_CLASS_TIME (the next class there). */
	static String clubPlaces(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (Store.Row p : r.store.where("place", "CLUB", r.p("clubGuid"))) {
			x.open("PLACE").el("GUID", p.s("GUID")).el("NAME", p.s("NAME")).el("UNIQUE_ID", p.s("UNIQUE_ID"))
					.el("RECENT_CLASS_TIME", nextStart(r.store, "groupclass", "PLACE", p.s("GUID"))).close("PLACE");
		}
		return x.ret();
	}

	/** Trainers on the member's course cards, then the coaches of the member's clubs. */
	static String myTrainers(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Set<String> guids = new LinkedHashSet<String>();
		for (Store.Row card : r.store.where("coursecard", "MEMBER", m.s("GUID"))) {
			guids.addAll(Arrays.asList(card.s("TRAINERS").split(",")));
		}
		for (Store.Row c : clubsOf(r.store, m)) {
			for (Store.Row t : r.store.where("member", "CLUB", c.s("GUID"))) {
				guids.add(t.s("GUID"));
			}
		}
		return trainers(r, guids, false);
	}

	static String clubTrainers(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Set<String> guids = new LinkedHashSet<String>();
		for (Store.Row t : r.store.where("member", "CLUB", r.p("clubGuid"))) {
			guids.add(t.s("GUID"));
		}
		return trainers(r, guids, true);
	}

	static String cardTrainers(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row card = r.store.find("coursecard", "GUID", r.p("cardGuid"));
		Set<String> guids = new LinkedHashSet<String>();
		if (card != null) {
			guids.addAll(Arrays.asList(card.s("TRAINERS").split(",")));
		}
		return trainers(r, guids, false);
	}

	/** Rows as BookPTActivity reads them; club trainers carry VIP_ID, the others UNIQUE_ID and RECENT_CLASS_TIME. */
	private static String trainers(Req r, Set<String> guids, boolean club) {
		Xml x = new Xml();
		for (String guid : guids) {
			Store.Row t = r.store.find("member", "GUID", guid.trim());
			if (t == null || t.i("IS_TRAINER") != 1) {
				continue;
			}
			x.open("TRAINER").el("GUID", t.s("GUID")).el("NAME", t.s("NICK_NAME"));
			if (!club) {
				x.el("UNIQUE_ID", t.s("UNIQUE_ID"));
			}
			x.el("AVATAR", t.s("AVATAR")).el("AVATAR_VERSION", t.s("AVATAR_VERSION"));
			if (club) {
				x.el("VIP_ID", t.s("UNIQUE_ID"));
			} else {
				x.el("RECENT_CLASS_TIME", lastStart(r.store, t.s("GUID")));
			}
			x.el("SERVICE_AVERAGE_SCORE", t.s("SERVICE_AVERAGE_SCORE")).close("TRAINER");
		}
		return x.ret();
	}

	/** A club's group classes of one day; 13 fields then TRAINERS, as BookGroupActivity2 parses them. */
	static String allGroupClass(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (Store.Row c : onDay(r.store.where("groupclass", "CLUB", r.p("clubGuid")), r.p("date"))) {
			Store.Row place = r.store.find("place", "GUID", c.s("PLACE"));
			x.open("CLASS").el("GUID", c.s("GUID")).el("NAME", c.s("NAME")).el("PLACE_GUID", c.s("PLACE"))
					.el("PLACE_NAME", place == null ? null : place.s("NAME"));
			classState(r.store, m, c, x.el("START_TIME", c.s("START_TIME")).el("END_TIME", c.s("END_TIME")));
			x.el("HASVIDEO", c.s("HASVIDEO")).open("TRAINERS");
			Store.Row t = r.store.find("member", "GUID", c.s("TRAINER"));
			if (t != null) {
				x.open("TRAINER").el("GUID", t.s("GUID")).el("NAME", t.s("NICK_NAME")).close("TRAINER");
			}
			x.close("TRAINERS").close("CLASS");
		}
		return x.ret();
	}

	/** A place's group classes of one day (the 10 private fields + HASVIDEO). */
	static String groupClass(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (Store.Row c : onDay(r.store.where("groupclass", "PLACE", r.p("placeGuid")), r.p("date"))) {
			classRow(r.store, m, c, x.open("CLASS")).el("HASVIDEO", c.s("HASVIDEO")).close("CLASS");
		}
		return x.ret();
	}

	/** A trainer's private classes of one day. */
	static String privateClass(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml();
		for (Store.Row c : onDay(r.store.where("privateclass", "TRAINER", r.p("trainerGuid")), r.p("date"))) {
			classRow(r.store, m, c, x.open("CLASS")).close("CLASS");
		}
		return x.ret();
	}

	/** The distinct days (yyyy-MM-dd) that have classes, one CLASS_DATE element each. */
	static String classDates(Req r, String type, String field, String value) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Set<String> days = new TreeSet<String>();
		for (Store.Row c : r.store.where(type, field, value)) {
			days.add(c.s("START_TIME").split(" ")[0]);
		}
		Xml x = new Xml();
		for (String day : days) {
			x.el("CLASS_DATE", day);
		}
		return x.ret();
	}

	/** The member's valid course cards at the class's club that name the trainer (counters may be 0). */
	static String payCards(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = classOf(r.store, r.p("classGuid"));
		Xml x = new Xml();
		for (Store.Row card : r.store.where("coursecard", "MEMBER", m.s("GUID"))) {
			if (c != null && card.s("CLUB_GUID").equals(c.s("CLUB")) && usable(card, r.p("trainerGuid"))) {
				x.row("CARD", card, "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM");
			}
		}
		return x.ret();
	}

	/** VALUE 0 booked, 1 not enough beans, 2 too late, 3 already booked, 4 not a member of the club, 5 full. */
	static String orderGroup(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("groupclass", "GUID", r.p("classGuid"));
		if (c == null || started(c) || "1".equals(c.s("RECYCLE_STATE"))) {
			return refused(2, "已超过预约时间");
		}
		if (orderOf(r.store, m, c) != null) {
			return refused(3, "已经预约过该团体课");
		}
		if (!clubsOf(r.store, m).contains(r.store.find("club", "GUID", c.s("CLUB")))) {
			return refused(4, "会员不属于该俱乐部");
		}
		if (m.i("BEAN") < c.i("BEAN_ORDER")) {
			return refused(1, "健身豆不足");
		}
		if (r.store.where("order", "CLASS", c.s("GUID")).size() >= c.i("LIMIT_NUM")) {
			return refused(5, "该团体课已约满");
		}
		m.set("BEAN", m.i("BEAN") - c.i("BEAN_ORDER"));
		return booked(r.store, m, c, 1, null);
	}

	/** VALUE 0 booked, 1 full, 2 too late, 3 already booked, 4 card not usable or without classes / bookings left. */
	static String orderPrivate(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find("privateclass", "GUID", r.p("classGuid"));
		if (c == null || started(c) || "1".equals(c.s("RECYCLE_STATE"))) {
			return refused(2, "已超过预约时间");
		}
		if (orderOf(r.store, m, c) != null) {
			return refused(3, "已经预约过该私教课");
		}
		if (r.store.where("order", "CLASS", c.s("GUID")).size() >= c.i("LIMIT_NUM")) {
			return refused(1, "该私教课已约满");
		}
		Store.Row card = r.store.find("coursecard", "GUID", r.p("cardGuid"));
		if (card == null || !card.s("MEMBER").equals(m.s("GUID")) || !card.s("CLUB_GUID").equals(c.s("CLUB"))
				|| !usable(card, c.s("TRAINER")) || card.i("CLASS_REMAIN_NUM") <= 0 || card.i("ORDER_REMAIN_NUM") <= 0) {
			return refused(4, "剩余课时或剩余预约数不足");
		}
		card.set("ORDER_REMAIN_NUM", card.i("ORDER_REMAIN_NUM") - 1);
		return booked(r.store, m, c, 0, card.s("GUID"));
	}

	/** VALUE 0 cancelled, 1 class started, 3 no such booking, 4 signed in or rated. */
	static String cancel(Req r, String type) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = r.store.find(type, "GUID", r.p("classGuid"));
		Store.Row o = c == null ? null : orderOf(r.store, m, c);
		if (o == null) {
			return refused(3, "没有预约该课程");
		}
		if ("1".equals(o.s("SIGN_STATE")) || "1".equals(o.s("SCORE_STATE"))) {
			return refused(4, "该课程已签到或已评分");
		}
		if (started(c)) {
			return refused(1, "该课程已开始或已过期");
		}
		r.store.all("order").remove(o);
		if ("groupclass".equals(type)) {
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.MINUTE, c.i("CANCELLIMIT"));
			if (c.s("START_TIME").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(limit.getTime())) > 0) {
				m.set("BEAN", m.i("BEAN") + c.i("BEAN_CANCELORDER"));
			}
		} else {
			Store.Row card = r.store.find("coursecard", "GUID", o.s("CARD"));
			if (card != null) {
				card.set("ORDER_REMAIN_NUM", card.i("ORDER_REMAIN_NUM") + 1);
			}
		}
		return Xml.ok().ret();
	}

	/** One row: 11 fields in the parsers' order, then TRAINERS{TRAINER{TRAINER_NAME,TRAINER_WEIBO}} last. */
	static String weixinContent(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = classOf(r.store, r.p("classGuid"));
		if (c == null) {
			return new Xml().ret();
		}
		Store.Row club = r.store.find("club", "GUID", c.s("CLUB"));
		Store.Row place = r.store.find("place", "GUID", c.s("PLACE"));
		Store.Row t = r.store.find("member", "GUID", c.s("TRAINER"));
		String title = club.s("NAME") + " " + c.s("NAME");
		Xml x = new Xml().open("CONTENT").el("CLASS_NAME", c.s("NAME"))
				.el("CLASS_PLACE", place == null ? club.s("ADDRESS") : place.s("NAME"))
				.el("CLASS_START_TIME", c.s("START_TIME")).el("CLASS_END_TIME", c.s("END_TIME"))
				.el("CLUB_NAME", club.s("NAME")).el("CLUB_SITE", club.s("SITE_URL")).el("CLUB_WEIBO", null)
				.el("SHAREURL", club.s("SITE_URL")).el("SHARE_TITLE", "我预约了" + title)
				.el("SHARE_DESCRIPTION", c.s("START_TIME") + " " + title)
				.el("SHARE_PHOTO", r.img("club_logo/" + club.s("LOGO"))).open("TRAINERS");
		if (t != null) {
			x.open("TRAINER").el("TRAINER_NAME", t.s("NICK_NAME")).el("TRAINER_WEIBO", null).close("TRAINER");
		}
		return x.close("TRAINERS").close("CONTENT").ret();
	}

	/** Enters the draw with the key that booking the class gave this member; VALUE 1 for another key. */
	static String addPrizeKey(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = classOf(r.store, r.p("classGuid"));
		Store.Row o = c == null ? null : orderOf(r.store, m, c);
		if (o == null || !o.s("PRIZE_KEY").equals(r.p("prizeKey"))) {
			return refused(1, "抽奖码无效");
		}
		if (r.store.find("prizekey", "PRIZE_KEY", o.s("PRIZE_KEY")) == null) {
			r.store.add("prizekey", new Store.Row().set("MEMBER", m.s("GUID")).set("CLASS", c.s("GUID"))
					.set("PRIZE_KEY", o.s("PRIZE_KEY")));
		}
		return Xml.ok().ret();
	}

	private static String booked(Store store, Store.Row m, Store.Row c, int classType, String card) {
		Store.Row o = new Store.Row().set("GUID", Store.newGuid()).set("MEMBER", m.s("GUID"))
				.set("CLASS", c.s("GUID")).set("CLASS_TYPE", classType).set("CARD", card)
				.set("PRIZE_KEY", Store.newGuid().substring(0, 8).toUpperCase())
				.set("ORDER_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.set("SIGN_STATE", 0).set("SCORE_STATE", 0);
		store.add("order", o);
		return Xml.ok().el("PRIZE_KEY", o.s("PRIZE_KEY")).el("ORDER_GUID", o.s("GUID")).ret();
	}

	private static String refused(int value, String message) {
		return Xml.error(value, message).el("PRIZE_KEY", null).el("ORDER_GUID", null).ret();
	}

	/** GUID, NAME, START_TIME, END_TIME, CLUB_NAME, CLUB_LOGO, LIMIT_NUM, ORDERED_NUM, ORDER_STATE, RECYCLE_STATE. */
	private static Xml classRow(Store store, Store.Row m, Store.Row c, Xml x) {
		return classState(store, m, c, x.el("GUID", c.s("GUID")).el("NAME", c.s("NAME"))
				.el("START_TIME", c.s("START_TIME")).el("END_TIME", c.s("END_TIME")));
	}

	/** CLUB_NAME, CLUB_LOGO, LIMIT_NUM, ORDERED_NUM, ORDER_STATE, RECYCLE_STATE. */
	private static Xml classState(Store store, Store.Row m, Store.Row c, Xml x) {
		Store.Row club = store.find("club", "GUID", c.s("CLUB"));
		return x.el("CLUB_NAME", club.s("NAME")).el("CLUB_LOGO", club.s("LOGO")).el("LIMIT_NUM", c.s("LIMIT_NUM"))
				.el("ORDERED_NUM", store.where("order", "CLASS", c.s("GUID")).size())
				.el("ORDER_STATE", orderOf(store, m, c) == null ? 0 : 1).el("RECYCLE_STATE", c.i("RECYCLE_STATE"));
	}

	private static List<Store.Row> clubsOf(Store store, Store.Row m) {
		List<Store.Row> clubs = new ArrayList<Store.Row>();
		for (Store.Row cm : store.where("clubmember", "MEMBER", m.s("GUID"))) {
			Store.Row c = store.find("club", "GUID", cm.s("CLUB"));
			if (c != null) {
				clubs.add(c);
			}
		}
		return clubs;
	}

	private static Store.Row classOf(Store store, String guid) {
		Store.Row c = store.find("groupclass", "GUID", guid);
		return c != null ? c : store.find("privateclass", "GUID", guid);
	}

	private static Store.Row orderOf(Store store, Store.Row m, Store.Row c) {
		for (Store.Row o : store.where("order", "CLASS", c.s("GUID"))) {
			if (o.s("MEMBER").equals(m.s("GUID"))) {
				return o;
			}
		}
		return null;
	}

	/** The card is in force, not expired, and names this trainer. */
	private static boolean usable(Store.Row card, String trainer) {
		return card.i("STATE") == 0 && card.s("EXPIRATION_TIME").compareTo(Store.today()) >= 0
				&& Arrays.asList(card.s("TRAINERS").split(",")).contains(trainer);
	}

	private static List<Store.Row> onDay(List<Store.Row> classes, String day) {
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row c : classes) {
			if (!day.isEmpty() && c.s("START_TIME").startsWith(day)) {
				found.add(c);
			}
		}
		found.sort(Comparator.comparing((Store.Row c) -> c.s("START_TIME")));
		return found;
	}

	private static boolean started(Store.Row c) {
		return c.s("START_TIME").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) <= 0;
	}

	/** The first start time still to come among the rows of type whose field is value, or null. */
	private static String nextStart(Store store, String type, String field, String value) {
		String next = null;
		for (Store.Row c : store.where(type, field, value)) {
			if (!started(c) && (next == null || c.s("START_TIME").compareTo(next) < 0)) {
				next = c.s("START_TIME");
			}
		}
		return next;
	}

	/** The trainer's last scheduled private class start ("档期排至"), or null. */
	private static String lastStart(Store store, String trainer) {
		String last = null;
		for (Store.Row c : store.where("privateclass", "TRAINER", trainer)) {
			if (last == null || c.s("START_TIME").compareTo(last) > 0) {
				last = c.s("START_TIME");
			}
		}
		return last;
	}
}

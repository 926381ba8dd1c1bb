/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Home tab (Mine2Activity) and own QR code: GetMemberInfo, GetOrderedClasses, GetTrainerLatelyClass,
 * GetAllUnreadMessageNum, GetAdInfo, HighQualityPictures (JSON), GetMemberQRCode.
 * Data: member, club, clubmember, groupclass, privateclass; order (a booking: MEMBER, CLASS, SIGN_STATE,
 * SCORE_STATE; a cancel removes it), chatmsg (TO, IS_READ), ad (CLUB_GUID), snsphoto (MEMBER = owner,
 * NAME = file, TIME, IS_HIDE), snsgood and snscomment (PHOTO).
 */
package clubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeHandlers {

	static void register(ClubServer s) {
		s.on("GetMemberInfo", HomeHandlers::memberInfo);
		s.on("GetOrderedClasses", HomeHandlers::orderedClasses);
		s.on("GetTrainerLatelyClass", HomeHandlers::trainerLatelyClass);
		s.on("GetAllUnreadMessageNum", HomeHandlers::unreadMessageNum);
		s.on("GetAdInfo", HomeHandlers::adInfo);
		s.on("HighQualityPictures", HomeHandlers::highQualityPictures);
		s.on("GetMemberQRCode", HomeHandlers::memberQRCode);
	}

	/** RETURN{VALUE,ERRORMESSAGE,MEMBER{…}}: the token owner's profile. */
	static String memberInfo(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().row("MEMBER", m, "UNIQUE_ID", "NICK_NAME", "REAL_NAME", "BIRTHDAY", "EMAIL", "MOBILE",
				"SEX", "HIGH", "AVATAR", "AVATAR_VERSION", "BEAN", "SINA_TOKEN", "IS_TRAINER", "INTRO").ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,CLASS*}: the member's booked classes, by start time. */
	static String orderedClasses(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String now = Store.now();
		List<Store.Row[]> booked = new ArrayList<Store.Row[]>();
		for (Store.Row order : r.store.where("order", "MEMBER", m.s("GUID"))) {
			Store.Row c = classOf(r.store, order.s("CLASS"));
			if (c != null) {
				booked.add(new Store.Row[] { c, order });
			}
		}
		Collections.sort(booked, new Comparator<Store.Row[]>() {
			public int compare(Store.Row[] a, Store.Row[] b) {
				return a[0].s("START_TIME").compareTo(b[0].s("START_TIME"));
			}
		});
		Xml x = Xml.ok();
		for (Store.Row[] b : booked) {
			Store.Row c = b[0];
			Store.Row order = b[1];
			// 1 to sign in, 2 to rate, 3 done, 4 missed
			int state = c.s("START_TIME").compareTo(now) > 0 ? 1
					: "1".equals(order.s("SIGN_STATE")) ? ("1".equals(order.s("SCORE_STATE")) ? 3 : 2) : 4;
			x.open("CLASS").el("GUID", c.s("GUID")).el("NAME", c.s("NAME")).el("START_TIME", c.s("START_TIME"))
					.el("END_TIME", c.s("END_TIME")).el("CLUB_NAME", clubName(r.store, c.s("CLUB")))
					.el("LIMIT_NUM", c.s("LIMIT_NUM")).el("ORDERED_NUM", orderedNum(r.store, c.s("GUID")))
					.el("RECYCLE_STATE", c.i("RECYCLE_STATE")).el("CLASS_TYPE", isGroup(r.store, c) ? 1 : 0)
					.el("CLASS_STATE", state).close("CLASS");
		}
		return x.ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,CLASS*}: the coach's group and private classes not yet ended, by start time. */
	static String trainerLatelyClass(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		String now = Store.now();
		List<Store.Row> classes = new ArrayList<Store.Row>();
		for (String type : new String[] { "groupclass", "privateclass" }) {
			for (Store.Row c : r.store.where(type, "TRAINER", r.p("trainerGuid"))) {
				if (c.s("END_TIME").compareTo(now) > 0 && !"1".equals(c.s("RECYCLE_STATE"))) {
					classes.add(c);
				}
			}
		}
		Collections.sort(classes, new Comparator<Store.Row>() {
			public int compare(Store.Row a, Store.Row b) {
				return a.s("START_TIME").compareTo(b.s("START_TIME"));
			}
		});
		Xml x = Xml.ok();
		for (Store.Row c : classes) {
			x.open("CLASS").el("GUID", c.s("GUID")).el("NAME", c.s("NAME")).el("START_TIME", c.s("START_TIME"))
					.el("END_TIME", c.s("END_TIME")).el("CLUB", clubName(r.store, c.s("CLUB")))
					.el("LIMIT_NUM", c.s("LIMIT_NUM")).el("ORDERED_NUM", orderedNum(r.store, c.s("GUID")))
					.el("CLASS_TYPE", isGroup(r.store, c) ? 1 : 0).close("CLASS");
		}
		return x.ret();
	}

	/**
	 * RETURN{VALUE,ERRORMESSAGE,ALL_UNREAD_MESSAGE_NUM}: unread messages to the token owner from clubs and
	 * members (the partners MessageActivity lists; not the feedback channel).
	 */
	static String unreadMessageNum(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		int unread = 0;
		for (Store.Row msg : r.store.where("chatmsg", "TO", m.s("GUID"))) {
			String from = msg.s("FROM");
			if (!"1".equals(msg.s("IS_READ"))
					&& (r.store.find("club", "GUID", from) != null || r.store.find("member", "GUID", from) != null)) {
				unread++;
			}
		}
		return Xml.ok().el("ALL_UNREAD_MESSAGE_NUM", unread).ret();
	}

	/** RETURN{VALUE,ERRORMESSAGE,AD{CLUB_GUID,CLUB_NAME,AD,AD_VERSION,AD_LINK}}: the ad of the member's first club that has one. */
	static String adInfo(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		for (String club : clubsOf(r.store, m)) {
			Store.Row ad = r.store.find("ad", "CLUB_GUID", club);
			if (ad != null) {
				return Xml.ok().open("AD").el("CLUB_GUID", club).el("CLUB_NAME", clubName(r.store, club))
						.el("AD", ad.s("AD")).el("AD_VERSION", ad.s("AD_VERSION")).el("AD_LINK", ad.s("AD_LINK"))
						.close("AD").ret();
			}
		}
		return Xml.error(1, "没有广告").ret();
	}

	/**
	 * RecommendPhoto JSON: visible photos of members who share a club with the caller ("club"), or of
	 * everyone when there are none ("all"); newest first, one page (pageNum from 1).
	 */
	static String highQualityPictures(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		Set<String> mates = new HashSet<String>();
		for (String club : clubsOf(r.store, m)) {
			for (Store.Row cm : r.store.where("clubmember", "CLUB", club)) {
				mates.add(cm.s("MEMBER"));
			}
			for (Store.Row coach : r.store.where("member", "CLUB", club)) {
				mates.add(coach.s("GUID"));
			}
		}
		List<Store.Row> club = new ArrayList<Store.Row>();
		List<Store.Row> all = new ArrayList<Store.Row>();
		for (Store.Row p : r.store.all("snsphoto")) {
			if (!"1".equals(p.s("IS_HIDE"))) {
				all.add(p);
				if (mates.contains(p.s("MEMBER"))) {
					club.add(p);
				}
			}
		}
		String type = club.isEmpty() ? "all" : "club";
		List<Store.Row> photos = club.isEmpty() ? all : club;
		Collections.sort(photos, new Comparator<Store.Row>() {
			public int compare(Store.Row a, Store.Row b) {
				return b.s("TIME").compareTo(a.s("TIME"));
			}
		});
		int size = Math.max(1, Integer.parseInt(r.p("pageSize")));
		int from = Math.max(0, Integer.parseInt(r.p("pageNum")) - 1) * size;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = from; i < photos.size() && i < from + size; i++) {
			Store.Row p = photos.get(i);
			Store.Row owner = r.store.find("member", "GUID", p.s("MEMBER"));
			list.add(Json.map("guid", p.s("GUID"), "url", r.img("sns_photo/" + p.s("NAME")), "ishide", p.s("IS_HIDE"),
					"addtime", p.s("TIME"), "shotpart", p.s("SHOT_PART"),
					"commentnum", r.store.where("snscomment", "PHOTO", p.s("GUID")).size() + "",
					"goodsnum", r.store.where("snsgood", "PHOTO", p.s("GUID")).size() + "", "memberguidnode", p.s("MEMBER"),
					"membername", owner == null ? "" : owner.s("NICK_NAME"),
					"memberavatar", owner == null ? "" : r.img("avatar/" + owner.s("AVATAR")),
					"memberavatarversion", owner == null ? "" : owner.s("AVATAR_VERSION"), "comment", p.s("DESCRIBE")));
		}
		return Xml.text(Json.of(Json.map("value", 0, "errormessage", "",
				"result", Json.map("type", type, "photolist", list))));
	}

	/** RETURN{VALUE}: the text of the member's QR code, UFBEGIN<member GUID>UFEND (what CaptureActivity accepts). */
	static String memberQRCode(Req r) {
		Store.Row m = r.auth();
		if (m == null) {
			return Xml.TOKEN_INVALID;
		}
		return new Xml().el("VALUE", "UFBEGIN" + m.s("GUID") + "UFEND").ret();
	}

	static Store.Row classOf(Store store, String guid) {
		Store.Row c = store.find("groupclass", "GUID", guid);
		return c != null ? c : store.find("privateclass", "GUID", guid);
	}

	static boolean isGroup(Store store, Store.Row c) {
		return store.find("groupclass", "GUID", c.s("GUID")) == c;
	}

	static int orderedNum(Store store, String classGuid) {
		return store.where("order", "CLASS", classGuid).size();
	}

	static String clubName(Store store, String clubGuid) {
		Store.Row club = store.find("club", "GUID", clubGuid);
		return club == null ? "" : club.s("NAME");
	}

	/** The clubs a member belongs to (clubmember rows), or a coach's CLUB. */
	static List<String> clubsOf(Store store, Store.Row member) {
		List<String> clubs = new ArrayList<String>();
		for (Store.Row cm : store.where("clubmember", "MEMBER", member.s("GUID"))) {
			clubs.add(cm.s("CLUB"));
		}
		if (!member.s("CLUB").isEmpty() && !clubs.contains(member.s("CLUB"))) {
			clubs.add(member.s("CLUB"));
		}
		return clubs;
	}

}

/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Chats area: the peers of the chat tab (GetEaseMobUserInfo), and the messages kept on the server
 * between a member and a club, a coach or the feedback channel (the all-zero GUID):
 * GetAllMessageSenderNew, SetAllMessageRead, GetAllMessagesByTimeStampNew, SendMessage.
 * Messages are rows of type "chatmsg": GUID, FROM, TO, CONTENT, SEND_TIME (yyyy-MM-dd HH:mm:ss), IS_READ.
 */
package clubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatHandlers {

	/** The feedback conversation's partner (FeedBackActivity). */
	static final String FEEDBACK = "00000000-0000-0000-0000-000000000000";

	static void register(ClubServer s) {
		s.on("GetEaseMobUserInfo", ChatHandlers::easeMobUserInfo);
		s.on("GetAllMessageSenderNew", ChatHandlers::messageSenders);
		s.on("SetAllMessageRead", ChatHandlers::setAllRead);
		s.on("GetAllMessagesByTimeStampNew", ChatHandlers::messages);
		s.on("SendMessage", ChatHandlers::send);
	}

	/** A club or member by GUID, as a chat partner. */
	private static Store.Row club(Req r, String guid) {
		return r.store.find("club", "GUID", guid);
	}

	private static Store.Row member(Req r, String guid) {
		return r.store.find("member", "GUID", guid);
	}

	/** MD5 = comma-joined chat user names (MD5 of a GUID): RETURN{VALUE,ERRORMESSAGE,ITEM{GUID,NICKNAME,AVATAR,TYPE}…}; unknown names are left out. */
	static String easeMobUserInfo(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = Xml.ok();
		for (String name : r.p("MD5").split(",")) {
			for (Store.Row c : r.store.all("club")) {
				if (Store.md5(c.s("GUID")).equals(name)) {
					x.open("ITEM").el("GUID", c.s("GUID")).el("NICKNAME", c.s("NAME")).el("AVATAR", c.s("LOGO")).el("TYPE", 0).close("ITEM");
				}
			}
			for (Store.Row m : r.store.all("member")) {
				if (Store.md5(m.s("GUID")).equals(name)) {
					x.open("ITEM").el("GUID", m.s("GUID")).el("NICKNAME", m.s("NICK_NAME")).el("AVATAR", m.s("AVATAR")).el("TYPE", 1).close("ITEM");
				}
			}
		}
		return x.ret();
	}

	/** The messages between the member and the partner, newest first (later stored first on equal times). */
	private static List<Store.Row> conversation(Req r, String me, String partner) {
		List<Store.Row> list = new ArrayList<Store.Row>();
		for (Store.Row m : r.store.all("chatmsg")) {
			if ((me.equals(m.s("FROM")) && partner.equals(m.s("TO"))) || (partner.equals(m.s("FROM")) && me.equals(m.s("TO")))) {
				list.add(0, m);
			}
		}
		list.sort((a, b) -> b.s("SEND_TIME").compareTo(a.s("SEND_TIME")));
		return list;
	}

	/**
	 * pageNum (0-based), rowNum: the member's clubs and people with messages, latest conversation first.
	 * RETURN{VALUE,ERRORMESSAGE,LIST{ITEM…}}, each ITEM with exactly the 9 children MessageActivity reads.
	 */
	static String messageSenders(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Map<String, List<Store.Row>> partners = new LinkedHashMap<String, List<Store.Row>>();
		for (Store.Row m : r.store.all("chatmsg")) {
			String other = me.s("GUID").equals(m.s("FROM")) ? m.s("TO") : me.s("GUID").equals(m.s("TO")) ? m.s("FROM") : null;
			if (other != null && !partners.containsKey(other) && (club(r, other) != null || member(r, other) != null)) {
				partners.put(other, conversation(r, me.s("GUID"), other));
			}
		}
		List<String> order = new ArrayList<String>(partners.keySet());
		order.sort((a, b) -> partners.get(b).get(0).s("SEND_TIME").compareTo(partners.get(a).get(0).s("SEND_TIME")));
		int rows = Integer.parseInt(r.p("rowNum"));
		int from = Integer.parseInt(r.p("pageNum")) * rows;
		Xml x = Xml.ok().open("LIST");
		for (int i = from; i < order.size() && i < from + rows; i++) {
			String guid = order.get(i);
			int unread = 0;
			for (Store.Row m : partners.get(guid)) {
				if (guid.equals(m.s("FROM")) && m.i("IS_READ") == 0) {
					unread++;
				}
			}
			Store.Row c = club(r, guid);
			Store.Row p = c != null ? c : member(r, guid);
			Store.Row last = partners.get(guid).get(0);
			x.open("ITEM").el("GUID", guid)
					.el("NAME", c != null ? c.s("NAME") : p.s("NICK_NAME"))
					.el("TYPE", c != null ? 0 : 1)
					.el("AVATAR", c != null ? r.img("club_logo/" + c.s("LOGO")) : r.img("avatar/" + p.s("AVATAR")))
					.el("AVATAR_VERSION", c != null ? c.s("LOGO_VERSION") : p.s("AVATAR_VERSION"))
					.el("UNREAD_MESSAGE_NUM", unread)
					.el("REAL_NAME", c != null ? c.s("NAME") : p.s("REAL_NAME"))
					.el("IS_TRAINER", p.i("IS_TRAINER"))
					.row("LAST_MESSAGE", last, "CONTENT", "SEND_TIME", "IS_READ")
					.close("ITEM");
		}
		return x.close("LIST").ret();
	}

	/** chatMemberGuid: the partner's messages to the member become read. */
	static String setAllRead(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		for (Store.Row m : r.store.all("chatmsg")) {
			if (r.p("chatMemberGuid").equals(m.s("FROM")) && me.s("GUID").equals(m.s("TO"))) {
				m.set("IS_READ", 1);
			}
		}
		return Xml.ok().ret();
	}

	/** One message as the app's chat screens read it. */
	private static Xml message(Req r, Xml x, Store.Row m, Store.Row me) {
		boolean mine = me.s("GUID").equals(m.s("FROM"));
		Store.Row c = club(r, m.s("FROM"));
		Store.Row sender = c != null ? c : member(r, m.s("FROM"));
		return x.open("MESSAGE").el("GUID", m.s("GUID")).el("CONTENT", m.s("CONTENT")).el("SNED_TIME", m.s("SEND_TIME"))
				.el("READ_STATE", m.s("IS_READ")).el("IS_SENDER_SELF", mine ? 1 : 0)
				.el("AVATAR", sender == null ? null : c != null ? c.s("LOGO") : sender.s("AVATAR"))
				.el("AVATAR_VERSION", sender == null ? null : c != null ? c.s("LOGO_VERSION") : sender.s("AVATAR_VERSION"))
				.close("MESSAGE");
	}

	/** pageNum (1-based), rowNum, chatMemberGuid: RETURN{VALUE,ERRORMESSAGE,MESSAGES{MESSAGE…}}, newest first. */
	static String messages(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> list = conversation(r, me.s("GUID"), r.p("chatMemberGuid"));
		int rows = Integer.parseInt(r.p("rowNum"));
		int from = (Integer.parseInt(r.p("pageNum")) - 1) * rows;
		Xml x = Xml.ok().open("MESSAGES");
		for (int i = Math.max(from, 0); i < list.size() && i < from + rows; i++) {
			message(r, x, list.get(i), me);
		}
		return x.close("MESSAGES").ret();
	}

	/** content, chatMemberGuid: stores the message; RETURN{VALUE,ERRORMESSAGE,MESSAGE}. VALUE 1 blank text, 2 no such partner. */
	static String send(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String to = r.p("chatMemberGuid");
		if (r.p("content").trim().isEmpty()) {
			return Xml.error(1, "消息内容为空").ret();
		}
		if (!FEEDBACK.equals(to) && club(r, to) == null && member(r, to) == null) {
			return Xml.error(2, "聊天对象不存在").ret();
		}
		Store.Row m = new Store.Row().set("GUID", Store.newGuid()).set("FROM", me.s("GUID")).set("TO", to)
				.set("CONTENT", r.p("content")).set("SEND_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.set("IS_READ", 0);
		r.store.add("chatmsg", m);
		return message(r, Xml.ok(), m, me).ret();
	}
}

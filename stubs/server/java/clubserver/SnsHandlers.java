/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Progress tab (SNS): progress photos (upload, feeds, album, like, report, hide, delete), comments,
 * member SNS profiles (like, block, unlock with beans), people search by the saved filter, and the
 * social privacy settings. Also GetMemberInfo, which SocialPrivacyActivity reads the birthday from.
 *
 * Data: member rows (NICK_NAME, BIRTHDAY, BEAN …), snsset (a member's social settings and profile),
 * snsphoto (MEMBER = owner, NAME + THUMB = served files, TIME = yyyy-MM-dd HH:mm:ss), snsgood,
 * snsbad, snscomment, snsrelation (TYPE 0 like / 1 block, one per pair), snsunlock, snsfilter.
 */
package clubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsHandlers {

	/** Beans an unlock costs (the app tells the user "2颗"). */
	static final int UNLOCK_BEANS = 2;
	/** Reports after which a photo is hidden and may not be made public again. */
	static final int REPORT_LIMIT = 3;
	static final String NEVER = "1900-01-01 00:00:00";

	static void register(ClubServer s) {
		s.on("IsSnsPhotoUpdate", SnsHandlers::isSnsPhotoUpdate);
		s.on("GetSnsLikePhotoList", r -> feed(r, 1));
		s.on("GetSnsTogetherPhotoList", r -> feed(r, 2));
		s.on("GetSnsAllPhotoList", r -> feed(r, 3));
		s.on("GetSnsSomeOnePhotoList", SnsHandlers::someOnePhotoList);
		s.on("GetSnsPhotoList", SnsHandlers::photoList);
		s.on("GetSnsPhotoDetail", SnsHandlers::photoDetail);
		s.on("UploadSnsPhoto", SnsHandlers::upload);
		s.on("GoodSnsPhoto", SnsHandlers::good);
		s.on("BadSnsPhoto", SnsHandlers::bad);
		s.on("DeleteSnsPhoto", SnsHandlers::delete);
		s.on("HideSnsPhoto", r -> hide(r, true));
		s.on("NoHideSnsPhoto", r -> hide(r, false));
		s.on("GetSnsPhotoGoodList", SnsHandlers::goodList);
		s.on("GetSnsCommentList", SnsHandlers::commentList);
		s.on("SnsComment", SnsHandlers::comment);
		s.on("DeleteSnsComment", SnsHandlers::deleteComment);
		s.on("GetAllSnsPhotoComment", SnsHandlers::allComments);
		s.on("GetSnsDetail", SnsHandlers::detail);
		s.on("SnsMemberUnlock", SnsHandlers::unlock);
		s.on("SnsRelation", SnsHandlers::relation);
		s.on("CancelSnsRelation", SnsHandlers::cancelRelation);
		s.on("GetSnsListNew", SnsHandlers::people);
		s.on("GetSnsLikeList", r -> relationList(r, "0"));
		s.on("GetSnsHateList", r -> relationList(r, "1"));
		s.on("GetSnsFilter", SnsHandlers::getFilter);
		s.on("SaveSnsFilter", SnsHandlers::saveFilter);
		s.on("GetMemberSocialSet", SnsHandlers::socialSet);
		s.on("UpdateMemberNickName", SnsHandlers::updateNickName);
		s.on("UpdateMemberLocation", r -> setSns(r, "LOCATION", r.p("location"), false));
		s.on("UpdateMemberSelfIntro", r -> setSns(r, "SELF_INTRO", r.p("selfIntro"), false));
		s.on("UpdateMemberHobby", r -> setSns(r, "HOBBY", r.p("hobby"), false));
		s.on("UpdateMemberAvatarShowState", r -> setSns(r, "AVATAR_SHOW_STATE", r.p("avatarShowState"), true));
		s.on("UpdateMemberFriendVisibleState", r -> setSns(r, "FRIEND_VISIBLE_STATE", r.p("friendVisibleState"), true));
		s.on("UpdateMemberChangeVisibleState", r -> setSns(r, "CHANGE_VISIBLE_STATE", r.p("changeVisibleState"), true));
	}

	// ---------------- photos ----------------

	/** Newest times of: activity of others on my photos (MINE) and photos in the three feeds. */
	static String isSnsPhotoUpdate(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String guid = me.s("GUID");
		String mine = NEVER;
		for (Store.Row p : r.store.where("snsphoto", "MEMBER", guid)) {
			for (String type : new String[] { "snscomment", "snsgood" }) {
				for (Store.Row c : r.store.where(type, "PHOTO", p.s("GUID"))) {
					mine = later(mine, guid.equals(c.s("MEMBER")) ? NEVER : c.s("TIME"));
				}
			}
		}
		String[] feeds = new String[4];
		for (int type = 1; type <= 3; type++) {
			feeds[type] = NEVER;
			for (Store.Row p : feedPhotos(r.store, guid, type)) {
				feeds[type] = later(feeds[type], guid.equals(p.s("MEMBER")) ? NEVER : p.s("TIME"));
			}
		}
		return Xml.ok().el("MINE", mine).el("ALL", feeds[3]).el("NEARBY", feeds[2]).el("LIKE", feeds[1]).ret();
	}

	/** PHOTO_LIST of a feed: 1 members I like, 2 members of my clubs, 3 everybody; newest first. */
	static String feed(Req r, int type) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		return photoRows(r, me.s("GUID"), page(feedPhotos(r.store, me.s("GUID"), type), r));
	}

	static String someOnePhotoList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		return photoRows(r, me.s("GUID"), page(photosOf(r.store, me.s("GUID"), r.p("targetGuid")), r));
	}

	static String photoRows(Req r, String me, List<Store.Row> photos) {
		Xml x = Xml.ok().open("PHOTO_LIST");
		for (Store.Row p : photos) {
			Store.Row owner = member(r.store, p.s("MEMBER"));
			x.open("PHOTO").el("GUID", p.s("GUID")).el("NAME", p.s("NAME")).el("IS_HIDE", p.s("IS_HIDE"))
					.el("ADD_TIME", slash(p.s("TIME"))).el("SHOT_PART", p.s("SHOT_PART"))
					.el("COMMENT_NUM", r.store.where("snscomment", "PHOTO", p.s("GUID")).size())
					.el("GOOD_NUM", r.store.where("snsgood", "PHOTO", p.s("GUID")).size())
					.el("MEMBER_GUID", owner.s("GUID")).el("MEMBER_NAME", owner.s("NICK_NAME"))
					.el("MEMBER_PHOTO_URL", avatar(r.store, me, owner)).el("MEMBER_PHOTO_VERSION", owner.s("AVATAR_VERSION"))
					.el("COMMENT", p.s("DESCRIBE")).close("PHOTO");
		}
		return x.close("PHOTO_LIST").ret();
	}

	/** A member's album: the list is the first child of RETURN. */
	static String photoList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml().open("PHOTO_LIST");
		for (Store.Row p : page(photosOf(r.store, me.s("GUID"), r.p("targetGuid")), r)) {
			photoFields(x, r.store, me.s("GUID"), p);
		}
		return x.close("PHOTO_LIST").ret();
	}

	static String photoDetail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row p = visiblePhoto(r.store, me.s("GUID"), r.p("photoGuid"));
		if (p == null) {
			return Xml.error(1, "照片不存在").ret();
		}
		return photoFields(Xml.ok(), r.store, me.s("GUID"), p).ret();
	}

	static Xml photoFields(Xml x, Store store, String me, Store.Row p) {
		String guid = p.s("GUID");
		boolean liked = false;
		for (Store.Row g : store.where("snsgood", "PHOTO", guid)) {
			liked |= me.equals(g.s("MEMBER"));
		}
		return x.open("PHOTO").el("GUID", guid).el("NAME", p.s("NAME")).el("DESCRIBE", p.s("DESCRIBE"))
				.el("ADD_TIME", slash(p.s("TIME"))).el("SHOT_TIME", slash(p.s("SHOT_TIME"))).el("SHOT_PART", p.s("SHOT_PART"))
				.el("COMMENT_NUM", store.where("snscomment", "PHOTO", guid).size())
				.el("GOOD_NUM", store.where("snsgood", "PHOTO", guid).size())
				.el("BAD_NUM", store.where("snsbad", "PHOTO", guid).size())
				.el("IS_GOOD", liked ? 1 : 0).el("IS_HIDE", p.s("IS_HIDE")).close("PHOTO");
	}

	/**
	 * fileName (x.ext), strHexByte (the picture's bytes as hex), describe, shotPart. The photo is
	 * stored as MEMBER_x.ext with the thumbnail MEMBER_x_thumb.ext, both served under sns_photo/.
	 */
	static String upload(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String file = r.p("fileName").trim();
		String hex = r.p("strHexByte");
		int dot = file.lastIndexOf('.');
		if (dot <= 0 || dot == file.length() - 1 || hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
			return Xml.error(1, "照片数据有误").ret();
		}
		String base = me.s("GUID") + "_" + file.substring(0, dot).replaceAll("[^A-Za-z0-9_-]", "_");
		String ext = file.substring(dot);
		String name = base + ext;
		for (int n = 2; r.store.find("snsphoto", "NAME", name) != null; n++) {
			name = base + "_" + n + ext;
		}
		String now = Store.now();
		r.store.add("snsphoto", new Store.Row().set("GUID", Store.newGuid()).set("MEMBER", me.s("GUID"))
				.set("NAME", name).set("THUMB", name.substring(0, name.length() - ext.length()) + "_thumb" + ext)
				.set("DESCRIBE", r.p("describe").trim()).set("SHOT_PART", r.p("shotPart").trim())
				.set("TIME", now).set("SHOT_TIME", now).set("IS_HIDE", 0));
		return Xml.ok().ret();
	}

	/** VALUE 0 liked, 2 already liked, NULL no such photo. */
	static String good(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row p = visiblePhoto(r.store, me.s("GUID"), r.p("photoGuid"));
		if (p == null) {
			return new Xml().el("VALUE", "NULL").el("ERRORMESSAGE", "照片不存在").ret();
		}
		if (find(r.store, "snsgood", "PHOTO", p.s("GUID"), "MEMBER", me.s("GUID")) != null) {
			return Xml.error(2, "已赞过").ret();
		}
		r.store.add("snsgood", new Store.Row().set("PHOTO", p.s("GUID")).set("MEMBER", me.s("GUID")).set("TIME", Store.now()));
		return Xml.ok().ret();
	}

	/** A report: success is read inside RETURN's first element, refusals as RETURN's text (2 already, NULL). */
	static String bad(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row p = visiblePhoto(r.store, me.s("GUID"), r.p("photoGuid"));
		if (p == null) {
			return Xml.ret("NULL");
		}
		if (find(r.store, "snsbad", "PHOTO", p.s("GUID"), "MEMBER", me.s("GUID")) != null) {
			return Xml.ret("2");
		}
		r.store.add("snsbad", new Store.Row().set("PHOTO", p.s("GUID")).set("MEMBER", me.s("GUID")));
		if (r.store.where("snsbad", "PHOTO", p.s("GUID")).size() >= REPORT_LIMIT) {
			p.set("IS_HIDE", 1);
		}
		return "<RETURN><REPORT><VALUE>0</VALUE></REPORT></RETURN>";
	}

	/** The owner deletes: VALUE 0, 1 token refused, NULL not found or not the owner's. */
	static String delete(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.error(1, "TOKEN过期").ret();
		}
		Store.Row p = r.store.find("snsphoto", "GUID", r.p("photoGuid"));
		if (p == null || !me.s("GUID").equals(p.s("MEMBER"))) {
			return new Xml().el("VALUE", "NULL").el("ERRORMESSAGE", "没有该照片").ret();
		}
		r.store.all("snsphoto").remove(p);
		for (String type : new String[] { "snsgood", "snsbad", "snscomment" }) {
			r.store.all(type).removeAll(r.store.where(type, "PHOTO", p.s("GUID")));
		}
		return Xml.ok().ret();
	}

	/** The owner hides / shows a photo: VALUE 0, 1 token refused, 2 not the owner's, 3 too many reports to show. */
	static String hide(Req r, boolean hide) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.error(1, "TOKEN过期").ret();
		}
		Store.Row p = r.store.find("snsphoto", "GUID", r.p("photoGuid"));
		if (p == null || !me.s("GUID").equals(p.s("MEMBER"))) {
			return Xml.error(2, "没有权限").ret();
		}
		if (!hide && r.store.where("snsbad", "PHOTO", p.s("GUID")).size() >= REPORT_LIMIT) {
			return Xml.error(3, "举报数量过多").ret();
		}
		p.set("IS_HIDE", hide ? 1 : 0);
		return Xml.ok().ret();
	}

	/** LISTS of the members who liked a photo. */
	static String goodList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> likers = new ArrayList<Store.Row>();
		for (Store.Row g : r.store.where("snsgood", "PHOTO", r.p("photoGuid"))) {
			likers.add(member(r.store, g.s("MEMBER")));
		}
		Xml x = Xml.ok().open("LISTS");
		for (Store.Row m : page(likers, r)) {
			x.open("ITEM").el("MEMBER_GUID", m.s("GUID")).el("AVATAR_SHOW_STATE", sns(r.store, m.s("GUID")).s("AVATAR_SHOW_STATE"))
					.el("AVATAR", avatar(r.store, me.s("GUID"), m)).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("ONLINE_STATE", online(r.store, m)).close("ITEM");
		}
		return x.close("LISTS").ret();
	}

	// ---------------- comments ----------------

	/** The comments on a photo, oldest first; the list is the first child of RETURN. */
	static String commentList(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Xml x = new Xml().open("COMMENT_LIST");
		if (visiblePhoto(r.store, me.s("GUID"), r.p("photoGuid")) != null) {
			List<Store.Row> comments = r.store.where("snscomment", "PHOTO", r.p("photoGuid"));
			comments.sort((a, b) -> a.s("TIME").compareTo(b.s("TIME")));
			for (Store.Row c : comments) {
				Store.Row m = member(r.store, c.s("MEMBER"));
				x.open("ITEM").el("COMMENT_GUID", c.s("GUID")).el("MEMBER_GUID", m.s("GUID")).el("MEMBER_NAME", m.s("NICK_NAME"))
						.el("AVATAR_SHOW_STATE", sns(r.store, m.s("GUID")).s("AVATAR_SHOW_STATE"))
						.el("AVATAR", avatar(r.store, me.s("GUID"), m)).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
						.el("COMMENT", c.s("COMMENT")).el("COMMENT_TIME", c.s("TIME").substring(0, 16)).close("ITEM");
			}
		}
		return x.close("COMMENT_LIST").ret();
	}

	/** photoId, comment, replyCommentGuid: VALUE 0, 1 token refused, 2 empty comment or no such photo. */
	static String comment(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.error(1, "TOKEN过期").ret();
		}
		Store.Row p = visiblePhoto(r.store, me.s("GUID"), r.p("photoId"));
		String text = r.p("comment").trim();
		if (p == null || text.isEmpty()) {
			return Xml.error(2, "评论失败").ret();
		}
		r.store.add("snscomment", new Store.Row().set("GUID", Store.newGuid()).set("PHOTO", p.s("GUID"))
				.set("MEMBER", me.s("GUID")).set("COMMENT", text).set("REPLY", r.p("replyCommentGuid")).set("TIME", Store.now()));
		return Xml.ok().ret();
	}

	/** The comment's writer or the photo's owner deletes: VALUE 0, 1 token refused, 2 no permission. */
	static String deleteComment(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.error(1, "TOKEN过期").ret();
		}
		Store.Row c = find(r.store, "snscomment", "GUID", r.p("commentGuid"), "PHOTO", r.p("photoGuid"));
		Store.Row p = r.store.find("snsphoto", "GUID", r.p("photoGuid"));
		if (c == null || p == null || !(me.s("GUID").equals(c.s("MEMBER")) || me.s("GUID").equals(p.s("MEMBER")))) {
			return Xml.error(2, "没有删除权限").ret();
		}
		r.store.all("snscomment").remove(c);
		return Xml.ok().ret();
	}

	/** Others' comments on the caller's photos, newest first; the list is the first child of RETURN. */
	static String allComments(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> comments = new ArrayList<Store.Row>();
		for (Store.Row p : r.store.where("snsphoto", "MEMBER", me.s("GUID"))) {
			for (Store.Row c : r.store.where("snscomment", "PHOTO", p.s("GUID"))) {
				if (!me.s("GUID").equals(c.s("MEMBER"))) {
					comments.add(c);
				}
			}
		}
		comments.sort((a, b) -> b.s("TIME").compareTo(a.s("TIME")));
		Xml x = new Xml().open("LIST");
		for (Store.Row c : page(comments, r)) {
			Store.Row m = member(r.store, c.s("MEMBER"));
			Store.Row p = r.store.find("snsphoto", "GUID", c.s("PHOTO"));
			x.open("ITEM").el("GUID", c.s("GUID")).el("DETAIL", c.s("COMMENT")).el("MEMBER_GUID", m.s("GUID"))
					.el("MEMBER_NICK_NAME", m.s("NICK_NAME")).el("MEMBER_AVATAR_SHOW_STATE", sns(r.store, m.s("GUID")).s("AVATAR_SHOW_STATE"))
					.el("MEMBER_AVATAR_URL", avatar(r.store, me.s("GUID"), m)).el("MEMBER_AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("ADD_TIME", c.s("TIME").substring(0, 16)).el("PHOTO_GUID", p.s("GUID")).el("PHOTO_NAME", p.s("NAME"))
					.close("ITEM");
		}
		return x.close("LIST").ret();
	}

	// ---------------- members ----------------

	/** A member's SNS profile as the caller sees it; the record is the first child of RETURN. */
	static String detail(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row m = r.store.find("member", "GUID", r.p("targetGuid"));
		if (m == null) {
			return Xml.ret("NULL");
		}
		String guid = m.s("GUID");
		Store.Row set = sns(r.store, guid);
		String club = "";
		for (String c : clubs(r.store, guid)) {
			Store.Row row = r.store.find("club", "GUID", c);
			club = row == null ? club : row.s("NAME");
			break;
		}
		boolean self = guid.equals(me.s("GUID"));
		boolean unlocked = self || find(r.store, "snsunlock", "MEMBER", me.s("GUID"), "TARGET", guid) != null;
		return new Xml().open("MEMBER").el("MEMBER_GUID", guid).el("MEMBER_NAME", m.s("NICK_NAME"))
				.el("AVATAR_SHOW_STATE", set.s("AVATAR_SHOW_STATE")).el("AVATAR", avatar(r.store, me.s("GUID"), m))
				.el("AVATAR_VERSION", m.s("AVATAR_VERSION")).el("LATEST_ONLLINE_TIME", set.s("LAST_ONLINE"))
				.el("LATEST_SIGN_TIME", set.s("LAST_SIGN")).el("LASEST_CLUB_NAME", club).el("BIRTHDAY", m.s("BIRTHDAY"))
				.el("HEIGHT", m.s("HIGH")).el("WEIGHT", set.s("WEIGHT")).el("LOCATION", set.s("LOCATION"))
				.el("HOBBY", set.s("HOBBY")).el("SELF_INTRO", set.s("SELF_INTRO")).el("IS_UNLOCKED", unlocked ? 1 : 0)
				.el("IS_LIKE", "0".equals(relationType(r.store, me.s("GUID"), guid)) ? 1 : 0).el("DISTANCE", null)
				.el("SEX", m.s("SEX")).el("FRIEND_VISIBLE_STATE", set.s("FRIEND_VISIBLE_STATE")).close("MEMBER").ret();
	}

	/** Unlocks a member's photos for the caller for UNLOCK_BEANS beans: VALUE 0, 2 not enough beans. */
	static String unlock(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String target = r.p("targetGuid");
		if (r.store.find("member", "GUID", target) == null) {
			return Xml.error(1, "没有该会员").ret();
		}
		if (target.equals(me.s("GUID")) || find(r.store, "snsunlock", "MEMBER", me.s("GUID"), "TARGET", target) != null) {
			return Xml.ok().ret();
		}
		if (me.i("BEAN") < UNLOCK_BEANS) {
			return Xml.error(2, "健身豆不足").ret();
		}
		me.set("BEAN", me.i("BEAN") - UNLOCK_BEANS);
		r.store.add("snsunlock", new Store.Row().set("MEMBER", me.s("GUID")).set("TARGET", target));
		return Xml.ok().ret();
	}

	/** relationType 0 like, 1 block; one relation per pair, the new one replaces the old. */
	static String relation(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String target = r.p("targetGuid");
		String type = r.p("relationType");
		if (!("0".equals(type) || "1".equals(type)) || target.equals(me.s("GUID")) || r.store.find("member", "GUID", target) == null) {
			return Xml.error(1, "标记失败").ret();
		}
		Store.Row rel = find(r.store, "snsrelation", "MEMBER", me.s("GUID"), "TARGET", target);
		if (rel == null) {
			rel = r.store.add("snsrelation", new Store.Row().set("MEMBER", me.s("GUID")).set("TARGET", target));
		}
		rel.set("TYPE", type);
		return Xml.ok().ret();
	}

	static String cancelRelation(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		r.store.all("snsrelation").remove(find(r.store, "snsrelation", "MEMBER", me.s("GUID"), "TARGET", r.p("targetGuid")));
		return Xml.ok().ret();
	}

	/** LISTS of members with social on, not blocked by the caller, matching the caller's saved filter. */
	static String people(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String guid = me.s("GUID");
		Store.Row f = filter(r.store, guid);
		boolean use = "1".equals(f.s("USE_STATE"));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row m : r.store.all("member")) {
			String g = m.s("GUID");
			if (g.equals(guid) || !social(r.store, g) || "1".equals(relationType(r.store, guid, g))) {
				continue;
			}
			if (use) {
				int age = m.s("BIRTHDAY").matches("\\d{4}-.*") ? year - Integer.parseInt(m.s("BIRTHDAY").substring(0, 4)) : -1;
				if ((f.i("SEX") != 0 && !f.s("SEX").equals(m.s("SEX")))
						|| (f.i("HAS_PHOTO") == 1 && photosOf(r.store, guid, g).isEmpty())
						|| (f.i("ONLINE") == 1 && !"1".equals(online(r.store, m)))
						|| (f.i("IN_CLUB") == 1 && !sameClub(r.store, guid, g))
						|| (f.i("AGE_MIN") > 0 && (age < 0 || age < f.i("AGE_MIN")))
						|| (f.i("AGE_MAX") > 0 && (age < 0 || age > f.i("AGE_MAX")))) {
					continue;
				}
			}
			found.add(m);
		}
		Xml x = Xml.ok().open("LISTS");
		for (Store.Row m : page(found, r)) {
			x.open("ITEM").el("MEMBER_GUID", m.s("GUID")).el("AVATAR_SHOW_STATE", sns(r.store, m.s("GUID")).s("AVATAR_SHOW_STATE"))
					.el("MEMBER_NAME", m.s("NICK_NAME")).el("AVATAR", avatar(r.store, guid, m)).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("ONLINE_STATE", online(r.store, m)).el("DISTANCE", null).close("ITEM");
		}
		return x.close("LISTS").ret();
	}

	/** LISTS of the members the caller likes (type 0) or blocked (type 1). */
	static String relationList(Req r, String type) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row rel : r.store.where("snsrelation", "MEMBER", me.s("GUID"))) {
			if (type.equals(rel.s("TYPE"))) {
				found.add(member(r.store, rel.s("TARGET")));
			}
		}
		Xml x = Xml.ok().open("LISTS");
		for (Store.Row m : page(found, r)) {
			x.open("ITEM").el("MEMBER_GUID", m.s("GUID")).el("AVATAR_SHOW_STATE", sns(r.store, m.s("GUID")).s("AVATAR_SHOW_STATE"))
					.el("AVATAR", avatar(r.store, me.s("GUID"), m)).el("AVATAR_VERSION", m.s("AVATAR_VERSION"))
					.el("ONLINE_STATE", online(r.store, m)).el("DISTANCE", null).close("ITEM");
		}
		return x.close("LISTS").ret();
	}

	// ---------------- filter and settings ----------------

	static String getFilter(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		return Xml.ok().row("FILTER", filter(r.store, me.s("GUID")), "USE_STATE", "SEX", "HAS_PHOTO", "ONLINE", "IN_CLUB", "AGE_MIN", "AGE_MAX").ret();
	}

	/** xmlFilter = <FILTER><USE_STATE/><SEX/>…<AGE_MAX/></FILTER>; an age of NULL means no bound (kept as 0). */
	static String saveFilter(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.error(1, "TOKEN过期").ret();
		}
		String xml = r.p("xmlFilter");
		String[][] fields = { { "USE_STATE", "[01]" }, { "SEX", "[012]" }, { "HAS_PHOTO", "[01]" }, { "ONLINE", "[01]" },
				{ "IN_CLUB", "[01]" }, { "AGE_MIN", "\\d{1,3}|NULL" }, { "AGE_MAX", "\\d{1,3}|NULL" } };
		Store.Row f = new Store.Row();
		for (String[] field : fields) {
			Matcher m = Pattern.compile("<" + field[0] + ">\\s*(.*?)\\s*</" + field[0] + ">").matcher(xml);
			if (!m.find() || !m.group(1).matches(field[1])) {
				return Xml.error(2, "筛选条件有误").ret();
			}
			f.set(field[0], "NULL".equals(m.group(1)) ? "0" : String.valueOf(Integer.parseInt(m.group(1))));
		}
		filter(r.store, me.s("GUID")).putAll(f);
		return Xml.ok().ret();
	}

	static String socialSet(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row set = sns(r.store, me.s("GUID"));
		return Xml.ok().el("FRIEND_VISIBLE_STATE", set.s("FRIEND_VISIBLE_STATE")).el("NICK_NAME", me.s("NICK_NAME"))
				.el("AVATAR_SHOW_STATE", set.s("AVATAR_SHOW_STATE")).el("CHANGE_VISIBLE_STATE", set.s("CHANGE_VISIBLE_STATE"))
				.el("SELF_INTRO", set.s("SELF_INTRO")).el("HOBBY", set.s("HOBBY")).el("LOCATION", set.s("LOCATION")).ret();
	}

	/** Sets one social field; a switch (0/1) refuses other values with VALUE 1. */
	static String setSns(Req r, String field, String value, boolean zeroOrOne) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		if (zeroOrOne && !value.matches("[01]")) {
			return Xml.error(1, "参数有误").ret();
		}
		sns(r.store, me.s("GUID")).set(field, value.trim());
		return Xml.ok().ret();
	}

	static String updateNickName(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		String name = r.p("nickName").trim();
		if (name.isEmpty() || name.length() > 20) {
			return Xml.error(1, "昵称不能为空或过长").ret();
		}
		me.set("NICK_NAME", name);
		return Xml.ok().ret();
	}

	// ---------------- helpers ----------------

	/** A member's social settings row; one is made (social off) on first use. */
	static Store.Row sns(Store store, String member) {
		Store.Row row = store.find("snsset", "MEMBER", member);
		if (row == null) {
			row = store.add("snsset", new Store.Row().set("MEMBER", member).set("FRIEND_VISIBLE_STATE", 0)
					.set("AVATAR_SHOW_STATE", 1).set("CHANGE_VISIBLE_STATE", 1));
		}
		return row;
	}

	static Store.Row filter(Store store, String member) {
		Store.Row row = store.find("snsfilter", "MEMBER", member);
		if (row == null) {
			row = store.add("snsfilter", new Store.Row().set("MEMBER", member).set("USE_STATE", 0).set("SEX", 0)
					.set("HAS_PHOTO", 0).set("ONLINE", 0).set("IN_CLUB", 0).set("AGE_MIN", 0).set("AGE_MAX", 0));
		}
		return row;
	}

	static boolean social(Store store, String member) {
		return "1".equals(sns(store, member).s("FRIEND_VISIBLE_STATE"));
	}

	static String online(Store store, Store.Row member) {
		return "1".equals(sns(store, member.s("GUID")).s("ONLINE")) ? "1" : "0";
	}

	static Store.Row member(Store store, String guid) {
		Store.Row m = store.find("member", "GUID", guid);
		return m == null ? new Store.Row().set("GUID", guid) : m;
	}

	/** The avatar file the viewer may see: none when its owner hides it from others. */
	static String avatar(Store store, String viewer, Store.Row member) {
		boolean shown = viewer.equals(member.s("GUID")) || !"0".equals(sns(store, member.s("GUID")).s("AVATAR_SHOW_STATE"));
		return shown ? member.s("AVATAR") : "";
	}

	static Store.Row find(Store store, String type, String f1, String v1, String f2, String v2) {
		for (Store.Row row : store.where(type, f1, v1)) {
			if (v2.equals(row.get(f2))) {
				return row;
			}
		}
		return null;
	}

	static String relationType(Store store, String member, String target) {
		Store.Row rel = find(store, "snsrelation", "MEMBER", member, "TARGET", target);
		return rel == null ? null : rel.s("TYPE");
	}

	static Set<String> clubs(Store store, String member) {
		Set<String> clubs = new LinkedHashSet<String>();
		for (Store.Row cm : store.where("clubmember", "MEMBER", member)) {
			clubs.add(cm.s("CLUB"));
		}
		Store.Row m = store.find("member", "GUID", member);
		if (m != null && !m.s("CLUB").isEmpty()) {
			clubs.add(m.s("CLUB"));
		}
		return clubs;
	}

	static boolean sameClub(Store store, String a, String b) {
		Set<String> shared = clubs(store, a);
		shared.retainAll(clubs(store, b));
		return !shared.isEmpty();
	}

	/** Others see a photo when it is not hidden, its owner has social on and they have not blocked the owner. */
	static boolean visible(Store store, String viewer, Store.Row photo) {
		String owner = photo.s("MEMBER");
		return viewer.equals(owner) || (!"1".equals(photo.s("IS_HIDE")) && social(store, owner) && !"1".equals(relationType(store, viewer, owner)));
	}

	static Store.Row visiblePhoto(Store store, String viewer, String guid) {
		Store.Row p = store.find("snsphoto", "GUID", guid);
		return p != null && visible(store, viewer, p) ? p : null;
	}

	static List<Store.Row> feedPhotos(Store store, String me, int type) {
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row p : store.all("snsphoto")) {
			String owner = p.s("MEMBER");
			if (visible(store, me, p) && (type == 3 || (type == 1 && "0".equals(relationType(store, me, owner)))
					|| (type == 2 && !owner.equals(me) && sameClub(store, me, owner)))) {
				found.add(p);
			}
		}
		return newestFirst(found);
	}

	static List<Store.Row> photosOf(Store store, String viewer, String owner) {
		List<Store.Row> found = new ArrayList<Store.Row>();
		for (Store.Row p : store.where("snsphoto", "MEMBER", owner)) {
			if (visible(store, viewer, p)) {
				found.add(p);
			}
		}
		return newestFirst(found);
	}

	static List<Store.Row> newestFirst(List<Store.Row> rows) {
		rows.sort((a, b) -> b.s("TIME").compareTo(a.s("TIME")));
		return rows;
	}

	/** pageNum (from 1) of rowNum rows. */
	static <T> List<T> page(List<T> rows, Req r) {
		int num = r.p("pageNum").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("pageNum"))) : 1;
		int size = r.p("rowNum").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("rowNum"))) : 30;
		int from = Math.min(rows.size(), (num - 1) * size);
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	static String later(String a, String b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	/** yyyy-MM-dd HH:mm:ss as yyyy/MM/dd HH:mm:ss, which the album's Date(String) parses. */
	static String slash(String time) {
		return time.replace('-', '/');
	}
}

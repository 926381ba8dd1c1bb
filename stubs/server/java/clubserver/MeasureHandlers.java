/*
 * Part of the club server stand-in (replaces the club's .NET SOAP web service).
 * Body tests: GetMemberBodyRecordNew, GetTrainerMemberBodyRecordNew, GetBodyRecord, AddMemberBodyRecord,
 * UpdateMemberBodyRecord, DeleteBodyRecord, GetBodyRecordForAnalysis (XML).
 * Fitness record of a class: GetClassCommentDiaries, MemberAddClassComment, TrainerAddClassComment (JSON).
 * A body record keeps the codes the app uploads (A1-A5, B1-B15, C1-C6, "0" = not measured); the list's
 * named fields are derived from them (WEIGHT A1, FAT A2/A1, BMI A1/(B15 m)^2, CHEST B3, WAIST B4,
 * BUTTOCKS B5, UPPER_ARM_LEFT/RIGHT B7/B8, THIGH B9; HEART_LUNG, UPPER_LIMB, ABDOMEN, FLEXIBILITY =
 * C1, C2, C3, C6 in the add screen's order, inferred).
 */
package clubserver;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MeasureHandlers {

	static final String[] CODES = { "A1", "A2", "A3", "A4", "A5", "B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8",
			"B9", "B10", "B11", "B12", "B13", "B14", "B15", "C1", "C2", "C3", "C4", "C5", "C6" };

	static void register(ClubServer s) {
		s.on("GetMemberBodyRecordNew", r -> list(r, false));
		s.on("GetTrainerMemberBodyRecordNew", r -> list(r, true));
		s.on("GetBodyRecord", MeasureHandlers::getBodyRecord);
		s.on("AddMemberBodyRecord", r -> save(r, null));
		s.on("UpdateMemberBodyRecord", r -> save(r, r.p("bodyRecordGuid")));
		s.on("DeleteBodyRecord", MeasureHandlers::delete);
		s.on("GetBodyRecordForAnalysis", MeasureHandlers::analysis);
		s.on("GetClassCommentDiaries", MeasureHandlers::getComment);
		s.on("MemberAddClassComment", r -> addComment(r, "content", "MEMBER_MESSAGE", "diary", "DIARY"));
		s.on("TrainerAddClassComment", r -> addComment(r, "message", "TRAINER_MESSAGE", "note", "NOTE"));
	}

	/** One page (pageNum 0-based, rowNum rows) of memberGuid's records, newest test date first. */
	static String list(Req r, boolean trainer) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		if (trainer && (me.i("IS_TRAINER") != 1 || !me.s("GUID").equals(r.p("trainerGuid")))) {
			return Xml.error(2, "没有权限").ret();
		}
		List<Store.Row> rows = r.store.where("bodyrecord", "MEMBER_GUID", r.p("memberGuid"));
		Collections.sort(rows, Comparator.comparing((Store.Row b) -> b.s("RECORD_DATE") + b.s("ADD_TIME")).reversed());
		int size = Integer.parseInt(r.p("rowNum"));
		int from = Integer.parseInt(r.p("pageNum")) * size;
		Xml x = Xml.ok();
		for (int i = from; i < rows.size() && i < from + size; i++) {
			Store.Row b = rows.get(i);
			double weight = num(b, "A1");
			double height = num(b, "B15") / 100;
			x.open("BODY_RECORD").el("GUID", b.s("GUID")).el("MEMBER_GUID", b.s("MEMBER_GUID"))
					.el("RECORDER_GUID", b.s("RECORDER_GUID")).el("RECORD_DATE", b.s("RECORD_DATE"))
					.el("ADD_TIME", b.s("ADD_TIME")).el("CHEST", val(b, "B3")).el("WAIST", val(b, "B4"))
					.el("BUTTOCKS", val(b, "B5")).el("UPPER_ARM_LEFT", val(b, "B7")).el("UPPER_ARM_RIGHT", val(b, "B8"))
					.el("THIGH", val(b, "B9")).el("HEART_LUNG", val(b, "C1")).el("UPPER_LIMB", val(b, "C2"))
					.el("ABDOMEN", val(b, "C3")).el("FLEXIBILITY", val(b, "C6")).el("WEIGHT", val(b, "A1"))
					.el("FAT", weight > 0 ? round(num(b, "A2") / weight) : "0")
					.el("BMI", weight > 0 && height > 0 ? round(weight / (height * height)) : null)
					.close("BODY_RECORD");
		}
		return x.ret();
	}

	static String getBodyRecord(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row b = r.store.find("bodyrecord", "GUID", r.p("bodyRecordGuid"));
		if (b == null) {
			return Xml.error(1, "体测记录不存在").ret();
		}
		Xml x = Xml.ok().open("BODY_RECORD").el("GUID", b.s("GUID")).el("MEMBER_GUID", b.s("MEMBER_GUID"))
				.el("RECORDER_GUID", b.s("RECORDER_GUID")).el("RECORD_DATE", b.s("RECORD_DATE"))
				.el("REMARKS", b.s("REMARKS"));
		for (String code : CODES) {
			x.el(code, val(b, code));
		}
		return x.close("BODY_RECORD").ret();
	}

	/**
	 * Adds (guid null) or overwrites a record from xmlBodyRecord. The recorder is the token's owner;
	 * only the recorder may overwrite. A bad date or a value that is not a number is refused.
	 */
	static String save(Req r, String guid) throws Exception {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row b;
		if (guid == null) {
			b = new Store.Row().set("GUID", Store.newGuid()).set("RECORDER_GUID", me.s("GUID"));
		} else {
			b = r.store.find("bodyrecord", "GUID", guid);
			if (b == null || !me.s("GUID").equals(b.s("RECORDER_GUID"))) {
				return Xml.error(2, "没有权限修改该记录").ret();
			}
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Element xml = f.newDocumentBuilder().parse(new InputSource(new StringReader(r.p("xmlBodyRecord"))))
				.getDocumentElement();
		Store.Row in = new Store.Row();
		for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				in.set(n.getNodeName(), n.getTextContent().trim());
			}
		}
		String date = day(in.s("RECORD_DATE"));
		if (date == null) {
			return Xml.error(1, "日期格式错误").ret();
		}
		for (String code : CODES) {
			if (!in.s(code).isEmpty() && !in.s(code).matches("-?\\d*\\.?\\d+")) {
				return Xml.error(1, "数据格式错误").ret();
			}
		}
		if (guid == null) {
			b.set("MEMBER_GUID", in.s("MEMBER_GUID").isEmpty() ? me.s("GUID") : in.s("MEMBER_GUID"));
			b.set("ADD_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			r.store.add("bodyrecord", b);
		}
		b.set("RECORD_DATE", date).set("REMARKS", in.s("REMARKS"));
		for (String code : CODES) {
			b.set(code, in.s(code).isEmpty() ? "0" : in.s(code));
		}
		return Xml.ok().ret();
	}

	/** Only the recorder (memberGuid) deletes a record. */
	static String delete(Req r) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row b = r.store.find("bodyrecord", "GUID", r.p("bodyRecordGuid"));
		if (b == null || !me.s("GUID").equals(b.s("RECORDER_GUID"))) {
			return Xml.error(2, "没有权限删除该记录").ret();
		}
		r.store.all("bodyrecord").remove(b);
		return Xml.ok().ret();
	}

	/** memberGuid's measured values (not 0) of keyWord between startTime and endTime (y-M-d), by date. */
	static String analysis(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		String from = day(r.p("startTime"));
		String to = day(r.p("endTime"));
		String code = r.p("keyWord");
		if (from == null || to == null || !Arrays.asList(CODES).contains(code)) {
			return Xml.error(1, "参数错误").ret();
		}
		List<Store.Row> rows = new ArrayList<Store.Row>();
		for (Store.Row b : r.store.where("bodyrecord", "MEMBER_GUID", r.p("memberGuid"))) {
			String d = b.s("RECORD_DATE");
			if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0 && num(b, code) != 0) {
				rows.add(b);
			}
		}
		Collections.sort(rows, Comparator.comparing((Store.Row b) -> b.s("RECORD_DATE") + b.s("ADD_TIME")));
		Xml x = Xml.ok();
		for (Store.Row b : rows) {
			x.open("BODY_RECORD").el("RECORD_DATE", b.s("RECORD_DATE")).el("ADD_TIME", b.s("ADD_TIME"))
					.el("DATA", b.s(code)).close("BODY_RECORD");
		}
		return x.ret();
	}

	/** The four texts of the class's record (orderGuid, orderType); "" where none was written. */
	static String getComment(Req r) {
		if (r.auth() == null) {
			return Xml.TOKEN_INVALID;
		}
		Store.Row c = comment(r, false);
		return Xml.text(Json.of(Json.map("value", 0, "errormessage", "", "result",
				Json.map("membermessage", c.s("MEMBER_MESSAGE"), "diary", c.s("DIARY"),
						"trainer_message", c.s("TRAINER_MESSAGE"), "note", c.s("NOTE")))));
	}

	/**
	 * Writes the member's (or the coach's) two texts; a text sent empty was not edited and is kept.
	 * A class without a booking (no orderGuid) is refused, and the coach's texts only by a coach.
	 */
	static String addComment(Req r, String key1, String field1, String key2, String field2) {
		Store.Row me = r.auth();
		if (me == null) {
			return Xml.TOKEN_INVALID;
		}
		if (noOrder(r.p("orderGuid"))) {
			return Xml.text(Json.of(Json.map("value", 1, "errormessage", "没有预约记录")));
		}
		if (field1.startsWith("TRAINER") && me.i("IS_TRAINER") != 1) {
			return Xml.text(Json.of(Json.map("value", 2, "errormessage", "没有权限")));
		}
		Store.Row c = comment(r, true);
		if (!r.p(key1).isEmpty()) {
			c.set(field1, r.p(key1));
		}
		if (!r.p(key2).isEmpty()) {
			c.set(field2, r.p(key2));
		}
		return Xml.text(Json.of(Json.map("value", 0, "errormessage", "")));
	}

	private static boolean noOrder(String s) {
		return s.isEmpty() || "NULL".equals(s) || "null".equals(s);
	}

	private static Store.Row comment(Req r, boolean create) {
		for (Store.Row c : r.store.where("classcomment", "ORDER_GUID", r.p("orderGuid"))) {
			if (c.s("ORDER_TYPE").equals(r.p("orderType"))) {
				return c;
			}
		}
		Store.Row c = new Store.Row().set("ORDER_GUID", r.p("orderGuid")).set("ORDER_TYPE", r.p("orderType"));
		return create ? r.store.add("classcomment", c) : c;
	}

	/** y-M-d (padded or not) as yyyy-MM-dd, or null. */
	private static String day(String text) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
		in.setLenient(false);
		try {
			return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(text.trim()));
		} catch (ParseException e) {
			return null;
		}
	}

	private static String val(Store.Row b, String code) {
		return b.s(code).isEmpty() ? "0" : b.s(code);
	}

	private static double num(Store.Row b, String code) {
		return Double.parseDouble(val(b, code));
	}

	private static String round(double v) {
		return String.valueOf(Math.round(v * 10000) / 10000.0);
	}
}

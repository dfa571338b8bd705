// Stand-in for the app's backend server (its state and rules), which can't be had: every answer
// the app reads, computed from the requests seen so far. Written from the app's callers.
// BackendServer carries the HTTP side.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	public static final int PAGE = 5;
	static final long DAY = 24L * 3600 * 1000;
	// the key of the captcha encoding (Md5Encryption.EncryptPwd3: DESede/ECB/PKCS5Padding, upper-case hex)
	static final String CAPTCHA_KEY = "ralrinex.sms.captcha.key";
	// picture names stay unique across reset(), so no cache in a test run mixes two pictures
	static final AtomicLong pictureNames = new AtomicLong(System.currentTimeMillis());
	// invented cities: the nearest of these to a user's last position
	static final String[] CITIES = { "北京", "上海", "广州", "深圳", "成都", "杭州", "武汉", "西安" };
	static final double[][] SPOTS = { { 39.90, 116.40 }, { 31.23, 121.47 }, { 23.13, 113.26 }, { 22.54, 114.06 },
			{ 30.66, 104.07 }, { 30.27, 120.15 }, { 30.59, 114.31 }, { 34.34, 108.94 } };

	public static class User {
		public int id;
		public String phone = "", password = "", nickname = "", birthday = "", role = "", signatureName = "",
				height = "", token = "";
		public boolean sex;
		public List<String> heads = new ArrayList<String>();
		public Double lat, lon;
		public int hideAway;
		public Set<Integer> hidden = new HashSet<Integer>();
		public long createdAt;
	}

	public static class Picture {
		public int id, uploaderId;
		public String kind, name;
		public byte[] bytes;
	}

	public static class Category {
		public int id;
		public String content, url, profile;
	}

	public static class Party {
		public int id, applicantssize;
		public String type, title, beginTime, endTime, content, location, url;
		public List<String> picUrl = new ArrayList<String>();
	}

	public static class Festival {
		public int id;
		public String name, image;
		public long time;

		public Festival(int id, String name, long time, String image) {
			this.id = id;
			this.name = name;
			this.time = time;
			this.image = image;
		}
	}

	public static class Activity {
		public int id, authorId;
		public String category, content, signatureLocation;
		public Double lat, lon;
		public List<String> images = new ArrayList<String>();
		public long createdAt;
		public boolean deleted;
	}

	public static class Comment {
		public int cid, activityId, userId, replyToUserId;
		public String content;
		public long time;
	}

	/** A praise (of a post or a party), a collection or a follow: userId marks targetId. */
	public static class Mark {
		public int userId, targetId;
		public long time;
	}

	/** A report (targetId = the post) or a feedback (targetId = 0). */
	public static class Note {
		public int userId, targetId;
		public String content;
		public long time;
	}

	public static class Appointment {
		public int id, userId, festivalId, classid;
		public String payStatus, title;
		public long updatedAt;
	}

	public static class SystemMessage {
		public int id, toUserId, ctype, actorId;
		public boolean delivered;
		public JSONObject body;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	public final Map<String, String> captchaTokens = new HashMap<String, String>();
	/** The SMS outbox: phone -> the captcha codes "sent" to it, oldest first. */
	public final Map<String, List<String>> sms = new HashMap<String, List<String>>();
	public final Map<String, Picture> pictures = new LinkedHashMap<String, Picture>();
	public final List<Festival> festivals = new ArrayList<Festival>();
	public final List<Category> categories = new ArrayList<Category>();
	public final List<Party> parties = new ArrayList<Party>();
	public final List<Activity> activities = new ArrayList<Activity>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Mark> praises = new ArrayList<Mark>();
	public final List<Mark> partyPraises = new ArrayList<Mark>();
	public final List<Mark> collections = new ArrayList<Mark>();
	public final List<Mark> follows = new ArrayList<Mark>();
	public final List<Note> reports = new ArrayList<Note>();
	public final List<Note> feedback = new ArrayList<Note>();
	public final List<Appointment> appointments = new ArrayList<Appointment>();
	public final List<SystemMessage> messages = new ArrayList<SystemMessage>();
	private final Map<String, Integer> seq = new HashMap<String, Integer>();

	/** Drops all state and loads the seed file. */
	public void load(String seedFile) throws Exception {
		users.clear();
		sessions.clear();
		captchaTokens.clear();
		sms.clear();
		pictures.clear();
		festivals.clear();
		categories.clear();
		parties.clear();
		activities.clear();
		comments.clear();
		praises.clear();
		partyPraises.clear();
		collections.clear();
		follows.clear();
		reports.clear();
		feedback.clear();
		appointments.clear();
		messages.clear();
		seq.clear();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		JSONArray a = seed.getJSONArray("festivals");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			festivals.add(new Festival(o.getInt("id"), o.getString("name"), festivalTime(o.getString("date")),
					o.getString("image")));
		}
		a = seed.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Category c = new Category();
			c.id = o.getInt("id");
			c.content = o.getString("content");
			c.url = o.getString("url");
			c.profile = o.getString("profile");
			categories.add(c);
		}
		a = seed.getJSONArray("parties");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Party p = new Party();
			p.id = o.getInt("id");
			p.type = o.getString("type");
			p.title = o.getString("title");
			p.applicantssize = o.getInt("applicantssize");
			p.beginTime = o.getString("beginTime");
			p.endTime = o.getString("endTime");
			p.content = o.getString("content");
			p.location = o.getString("location");
			p.url = o.getString("url");
			JSONArray pics = o.getJSONArray("picUrl");
			for (int j = 0; j < pics.length(); j++)
				p.picUrl.add(pics.getString(j));
			parties.add(p);
		}
	}

	/** "MM-dd": the next such day not yet passed (every year); "yyyy-MM-dd": that day. Local midnight. */
	static long festivalTime(String date) {
		LocalDate today = LocalDate.now();
		LocalDate day;
		if (date.length() == 5) {
			day = MonthDay.parse("--" + date).atYear(today.getYear());
			if (day.isBefore(today))
				day = day.plusYears(1);
		} else
			day = LocalDate.parse(date);
		return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** [current, next]: the first festival not yet over (today's counts) and the one after it. */
	Festival[] currentFestivals() {
		List<Festival> list = new ArrayList<Festival>(festivals);
		Collections.sort(list, (x, y) -> Long.compare(x.time, y.time));
		Festival none = new Festival(0, "", 0, "");
		long now = System.currentTimeMillis();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).time + DAY > now)
				return new Festival[] { list.get(i), i + 1 < list.size() ? list.get(i + 1) : none };
		return new Festival[] { none, none };
	}

	static class Denied extends Exception {
	}

	/**
	 * Answers the request `name` (the last path segment) with the params p; file is the uploaded
	 * picture of the two uploads. null: no such request.
	 */
	public JSONObject answer(String name, Map<String, String> p, byte[] file) throws Exception {
		try {
			switch (name) {
			case "sendCaptcha":
				return sendCaptcha(p);
			case "loginByPhone":
				return loginByPhone(p);
			case "autoLogin":
				return autoLogin(p);
			case "registration":
				return registration(p);
			case "modifyPhone":
				return modifyPhone(me(p), p);
			case "uploadheadPicture":
				if (file == null)
					return code(400);
				Picture head = picture("head", file, sessions.containsKey(p(p, "ssId")) ? me(p) : null);
				return obj("code", 200, "path", head.name);
			case "uploadActivityPicture":
				if (file == null)
					return code(400);
				return obj("code", 200, "pid", picture("activity", file, me(p)).id);
			case "getPersonaInfo":
				return personaInfo(me(p), p);
			case "updateMemberSomething":
				return updateMember(me(p), p);
			case "updateHead":
				me(p).heads.add(p(p, "pname"));
				return code(200);
			case "deleteHead":
				return deleteHead(me(p), p);

			case "getPartyList":
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Party party : parties)
					list.add(party(party));
				return page(list, p);
			case "inPraiseParty":
			case "cancelPraiseParty":
				return praiseParty(me(p), p, name.equals("inPraiseParty"));
			case "getPraiseListParty":
				return praisers(partyPraises, me(p), p);

			case "getAllActivityCategory":
				list = new ArrayList<JSONObject>();
				for (Category c : categories)
					list.add(category(c));
				return all(list);
			case "getOneActivityCategory":
				for (Category c : categories)
					if (c.content.equals(p(p, "category")))
						return category(c).put("code", 200);
				return code(204);
			case "getActivityList":
			case "getActivityListBySex":
				return activityList(me(p), p);
			case "getSomePeopleActivityList":
				return personalList(me(p), p, num(p, "id"), false);
			case "getMydynamicListOrMycollectionList":
				User me = me(p);
				return personalList(me, p, me.id, !p(p, "isMyActivity").equals("true"));
			case "releaseActivity":
				return release(me(p), p);
			case "getActivityDetails":
				return details(me(p), p);
			case "inPraise":
			case "cancelPraise":
				return praise(me(p), p, name.equals("inPraise"));
			case "getActivityPraises":
				return praisers(praises, me(p), p);
			case "inCommemt":
				return comment(me(p), p);
			case "cancelCommemt":
				return uncomment(me(p), p);
			case "inCollection":
			case "cancelCollection":
				return collect(me(p), p, name.equals("inCollection"));
			case "deleteActivity":
				return deleteActivity(me(p), p);
			case "inReport":
				reports.add(note(me(p), num(p, "id"), p(p, "content")));
				return code(200);
			case "feedback":
				feedback.add(note(me(p), 0, p(p, "content")));
				return code(200);

			case "inAttention":
			case "cancelAttention":
				return follow(me(p), p, name.equals("inAttention"));
			case "getAttentions":
			case "getFanses":
				return fans(me(p), p, name.equals("getFanses"));

			case "getNearPeople":
				me = me(p);
				list = new ArrayList<JSONObject>();
				for (User u : others(me, p))
					list.add(userCard(u, me));
				return page(list, p);
			case "inHideNums":
				me = me(p);
				JSONArray ids = new JSONArray(p(p, "json"));
				for (int i = 0; i < ids.length(); i++)
					me.hidden.add(ids.getInt(i));
				return code(200);
			case "setHideAway":
				me(p).hideAway = num(p, "id");
				return code(200);

			case "insertAppointment":
				return obj("code", 200, "id", appoint(me(p), p).id);
			case "updateAppointment":
				return updateAppointment(me(p), p);
			case "getKnockDoorPeople":
				return knockDoor(me(p), p);

			case "getSystemMessage":
				return systemMessages(me(p));
			default:
				return null;
			}
		} catch (Denied e) {
			return code(401);
		}
	}

	// ---------------------------------------------------------------- login and registration

	JSONObject sendCaptcha(Map<String, String> p) throws Exception {
		String phone = p(p, "phone");
		if (!phone.matches("1\\d{10}"))
			return code(40001);
		String code;
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(CAPTCHA_KEY.getBytes(StandardCharsets.US_ASCII), "DESede"));
			String hex = p(p, "code");
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			code = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return code(40000);
		}
		if (code.isEmpty())
			return code(40000);
		sms.computeIfAbsent(phone, k -> new ArrayList<String>()).add(code);
		String token = UUID.randomUUID().toString().replace("-", "");
		captchaTokens.put(phone, token);
		return obj("code", 200, "token", token);
	}

	/** Whether code is the last captcha the phone's SMS brought. */
	boolean sentCode(String phone, String code) {
		List<String> codes = sms.get(phone);
		return codes != null && codes.get(codes.size() - 1).equals(code);
	}

	JSONObject loginByPhone(Map<String, String> p) throws Exception {
		String phone = p(p, "phone");
		if (!p(p, "token").equals(captchaTokens.get(phone)) || !sentCode(phone, p(p, "code")))
			return code(401);
		for (User u : users.values())
			if (u.phone.equals(phone)) {
				captchaTokens.remove(phone);
				u.password = p(p, "password");
				return session(u);
			}
		return code(204);
	}

	JSONObject autoLogin(Map<String, String> p) throws Exception {
		User u = users.get(num(p, "id"));
		if (u == null || !u.password.equals(p(p, "password")))
			return code(401);
		return session(u);
	}

	JSONObject registration(Map<String, String> p) throws Exception {
		JSONObject json = new JSONObject(p(p, "json"));
		User u = new User();
		u.id = next("user");
		u.nickname = json.getString("name");
		u.password = json.getString("password");
		u.birthday = json.getString("birthday");
		u.sex = json.getString("sex").equals("男");
		u.role = json.getString("role");
		u.heads.add(json.getString("headFileName"));
		u.lat = json.getDouble("locationX");
		u.lon = json.getDouble("locationY");
		u.token = "rong" + UUID.randomUUID().toString().replace("-", "");
		u.createdAt = System.currentTimeMillis();
		users.put(u.id, u);
		return session(u);
	}

	/** The session object of login, auto-login and registration. */
	JSONObject session(User u) throws JSONException {
		String ssId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(ssId, u.id);
		Festival[] f = currentFestivals();
		return obj("code", 200, "id", u.id, "ssId", ssId, "token", u.token, "head", u.heads.get(0), "nickname",
				u.nickname, "role", u.role, "sex", u.sex, "currentFestivalId", f[0].id, "currentFestivalName",
				f[0].name, "currentFestivalTime", f[0].time, "currentFestivalImage", f[0].image, "nextFestivalId",
				f[1].id, "nextFestivalName", f[1].name, "nextFestivalTime", f[1].time);
	}

	/** The caller by ssId; its position is updated from locationX (latitude) / locationY (longitude). */
	User me(Map<String, String> p) throws Denied {
		Integer id = sessions.get(p(p, "ssId"));
		if (id == null)
			throw new Denied();
		User me = users.get(id);
		try {
			double lat = Double.parseDouble(p(p, "locationX")), lon = Double.parseDouble(p(p, "locationY"));
			me.lat = lat;
			me.lon = lon;
		} catch (NumberFormatException e) {
		}
		return me;
	}

	// ---------------------------------------------------------------- pictures and profile

	Picture picture(String kind, byte[] file, User uploader) {
		Picture pic = new Picture();
		pic.id = next("picture");
		pic.kind = kind;
		pic.name = kind.charAt(0) + "" + pictureNames.incrementAndGet() + ".jpg";
		pic.bytes = file;
		pic.uploaderId = uploader == null ? 0 : uploader.id;
		pictures.put(pic.name, pic);
		return pic;
	}

	/** The bytes uploaded under that folder and name, or null. */
	public byte[] pictureBytes(String folder, String name) {
		Picture pic = pictures.get(name);
		return pic != null && pic.kind.equals(folder) ? pic.bytes : null;
	}

	JSONObject personaInfo(User me, Map<String, String> p) throws JSONException {
		if (p(p, "isPc").equals("true"))
			return userCard(me, me).put("birthday", me.birthday).put("phone", me.phone).put("code", 200);
		User u = users.get(num(p, "id"));
		return u == null ? code(204) : userCard(u, me).put("code", 200);
	}

	JSONObject updateMember(User me, Map<String, String> p) throws JSONException {
		if (p.containsKey("nickName"))
			me.nickname = p.get("nickName");
		if (p.containsKey("role"))
			me.role = p.get("role");
		if (p.containsKey("birthday"))
			me.birthday = p.get("birthday");
		if (p.containsKey("signatureName"))
			me.signatureName = p.get("signatureName");
		if (p.containsKey("height"))
			me.height = p.get("height");
		return code(200);
	}

	JSONObject modifyPhone(User me, Map<String, String> p) throws JSONException {
		String phone = p(p, "phone");
		if (!captchaTokens.containsKey(phone) || !sentCode(phone, p(p, "code")))
			return code(401);
		for (User u : users.values())
			if (u != me && u.phone.equals(phone))
				return code(201);
		captchaTokens.remove(phone);
		me.phone = phone;
		return code(200);
	}

	JSONObject deleteHead(User me, Map<String, String> p) throws JSONException {
		if (me.heads.size() > 1) {
			if (p.containsKey("pname"))
				me.heads.remove(p.get("pname"));
			else
				me.heads.remove(0);
		}
		return code(200);
	}

	// ---------------------------------------------------------------- posts

	JSONObject activityList(User me, Map<String, String> p) throws JSONException {
		String sex = p(p, "sex");
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : activities)
			if (!a.deleted && a.category.equals(p(p, "role"))
					&& (sex.isEmpty() || users.get(a.authorId).sex == sex.equals("true")))
				list.add(a);
		return page(activityItems(list, me), p);
	}

	/** Posts of that user, or the posts the user collected (newest collection first). */
	JSONObject personalList(User me, Map<String, String> p, int userId, boolean collected)
			throws JSONException {
		List<Activity> list = new ArrayList<Activity>();
		if (collected) {
			for (int i = collections.size() - 1; i >= 0; i--) {
				Activity a = activity(collections.get(i).targetId);
				if (collections.get(i).userId == userId && a != null)
					list.add(a);
			}
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Activity a : list)
				items.add(activityItem(a, me));
			return page(items, p);
		}
		for (Activity a : activities)
			if (!a.deleted && a.authorId == userId)
				list.add(a);
		return page(activityItems(list, me), p);
	}

	/** Newest activity (post or last comment) first. */
	List<JSONObject> activityItems(List<Activity> list, User me) throws JSONException {
		Collections.sort(list, (x, y) -> x.id == y.id ? 0
				: lastTime(x) != lastTime(y) ? Long.compare(lastTime(y), lastTime(x)) : y.id - x.id);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Activity a : list)
			items.add(activityItem(a, me));
		return items;
	}

	JSONObject release(User me, Map<String, String> p) throws JSONException {
		Activity a = new Activity();
		a.id = next("activity");
		a.authorId = me.id;
		a.category = p(p, "category");
		a.content = p(p, "content");
		a.signatureLocation = p(p, "signatureLocation");
		a.lat = me.lat;
		a.lon = me.lon;
		JSONArray pids = new JSONArray(p.containsKey("pidList") ? p.get("pidList") : "[]");
		for (int i = 0; i < pids.length(); i++)
			for (Picture pic : pictures.values())
				if (pic.id == pids.getInt(i) && pic.kind.equals("activity"))
					a.images.add(pic.name);
		a.createdAt = System.currentTimeMillis();
		activities.add(a);
		return code(200);
	}

	JSONObject details(User me, Map<String, String> p) throws JSONException {
		Activity a = activity(num(p, "id"));
		if (a == null)
			return code(204);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Comment c : commentsOf(a.id))
			list.add(comment(c));
		JSONObject page = page(list, p);
		return obj("code", 200, "status", obj("praiseCount", markers(praises, a.id).size()), "totalPage",
				page.get("totalPage"), "commentList", page.get("jsons"));
	}

	JSONObject praise(User me, Map<String, String> p, boolean on) throws JSONException {
		Activity a = activity(num(p, "id"));
		if (a == null)
			return code(204);
		if (mark(praises, me, a.id, on) && a.authorId != me.id)
			notify(a.authorId, 1, me, "赞了你的动态", a);
		return code(200);
	}

	JSONObject comment(User me, Map<String, String> p) throws JSONException {
		Activity a = activity(num(p, "id"));
		if (a == null)
			return code(204);
		Comment c = new Comment();
		c.cid = next("comment");
		c.activityId = a.id;
		c.userId = me.id;
		User to = users.get(num(p, "pid"));
		c.replyToUserId = to == null ? 0 : to.id;
		c.content = p(p, "content");
		c.time = System.currentTimeMillis();
		comments.add(c);
		if (to != null && to != me)
			notify(to.id, 2, me, c.content, a);
		if (a.authorId != me.id && a.authorId != c.replyToUserId)
			notify(a.authorId, 0, me, c.content, a);
		return code(200);
	}

	JSONObject uncomment(User me, Map<String, String> p) throws JSONException {
		for (Comment c : comments)
			if (c.cid == num(p, "id")) {
				if (c.userId != me.id)
					return code(403);
				comments.remove(c);
				return code(200);
			}
		return code(204);
	}

	JSONObject collect(User me, Map<String, String> p, boolean on) throws JSONException {
		Activity a = activity(num(p, "id"));
		if (on && a == null)
			return code(204);
		if (on && markers(collections, a.id).contains(me))
			return code(201);
		mark(collections, me, num(p, "id"), on);
		return code(200);
	}

	JSONObject deleteActivity(User me, Map<String, String> p) throws JSONException {
		Activity a = activity(num(p, "id"));
		if (a == null)
			return code(204);
		if (a.authorId != me.id)
			return code(403);
		a.deleted = true;
		return code(200);
	}

	/** Everyone who praised the post (or the party), newest first, a page at a time. */
	JSONObject praisers(List<Mark> marks, User me, Map<String, String> p) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (User u : markers(marks, num(p, "id")))
			list.add(userCard(u, me));
		return page(list, p);
	}

	Activity activity(int id) {
		for (Activity a : activities)
			if (a.id == id && !a.deleted)
				return a;
		return null;
	}

	/** Comments of the post, newest first. */
	List<Comment> commentsOf(int activityId) {
		List<Comment> list = new ArrayList<Comment>();
		for (int i = comments.size() - 1; i >= 0; i--)
			if (comments.get(i).activityId == activityId)
				list.add(comments.get(i));
		return list;
	}

	long lastTime(Activity a) {
		List<Comment> list = commentsOf(a.id);
		return list.isEmpty() ? a.createdAt : list.get(0).time;
	}

	Note note(User me, int targetId, String content) {
		Note n = new Note();
		n.userId = me.id;
		n.targetId = targetId;
		n.content = content;
		n.time = System.currentTimeMillis();
		return n;
	}

	// ---------------------------------------------------------------- parties

	JSONObject praiseParty(User me, Map<String, String> p, boolean on) throws JSONException {
		for (Party party : parties)
			if (party.id == num(p, "id")) {
				mark(partyPraises, me, party.id, on);
				return code(200);
			}
		return code(204);
	}

	// ---------------------------------------------------------------- follows

	JSONObject follow(User me, Map<String, String> p, boolean on) throws JSONException {
		User u = users.get(num(p, "id"));
		if (u == null)
			return code(204);
		if (mark(follows, me, u.id, on) && u != me)
			notify(u.id, 4, me, "关注了你", null);
		return code(200);
	}

	/** The users the caller follows, or the caller's fans; newest first (fansStatus: the caller follows the user). */
	JSONObject fans(User me, Map<String, String> p, boolean fans) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			Mark m = follows.get(i);
			if (fans ? m.targetId == me.id : m.userId == me.id)
				list.add(userCard(users.get(fans ? m.userId : m.targetId), me));
		}
		return page(list, p);
	}

	boolean follows(User u, int targetId) {
		for (Mark m : follows)
			if (m.userId == u.id && m.targetId == targetId)
				return true;
		return false;
	}

	// ---------------------------------------------------------------- nearby people and appointments

	/**
	 * Other users the caller may see, nearest first: not skipped by the caller, not hidden by
	 * their own radius, of the asked sex.
	 */
	List<User> others(User me, Map<String, String> p) {
		String sex = p(p, "sex");
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
			if (u != me && !me.hidden.contains(u.id) && (sex.isEmpty() || u.sex == sex.equals("true"))
					&& !(u.hideAway > 0 && distance(me, u) <= u.hideAway))
				list.add(u);
		Collections.sort(list, (x, y) -> Double.compare(distance(me, x), distance(me, y)));
		return list;
	}

	Appointment appoint(User me, Map<String, String> p) {
		int festivalId = currentFestivals()[0].id, classid = num(p, "classid");
		Appointment a = null;
		for (Appointment b : appointments)
			if (b.userId == me.id && b.festivalId == festivalId && b.classid == classid)
				a = b;
		if (a == null) {
			a = new Appointment();
			a.id = next("appointment");
			a.userId = me.id;
			a.festivalId = festivalId;
			a.classid = classid;
			appointments.add(a);
		}
		a.payStatus = p(p, "payStatus");
		a.title = p(p, "title");
		a.updatedAt = System.currentTimeMillis();
		return a;
	}

	JSONObject updateAppointment(User me, Map<String, String> p) throws JSONException {
		for (Appointment a : appointments)
			if (a.id == num(p, "aid") && a.userId == me.id) {
				a.classid = num(p, "classid");
				a.payStatus = p(p, "payStatus");
				a.title = p(p, "title");
				a.updatedAt = System.currentTimeMillis();
				return code(200);
			}
		appoint(me, p);
		return code(200);
	}

	/** Users with an appointment of that class (7: of any class) for the current festival. */
	JSONObject knockDoor(User me, Map<String, String> p) throws JSONException {
		int festivalId = currentFestivals()[0].id, classid = num(p, "id");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (User u : others(me, p)) {
			Appointment a = null;
			for (Appointment b : appointments)
				if (b.userId == u.id && b.festivalId == festivalId && (classid == 7 || b.classid == classid)
						&& (a == null || b.updatedAt >= a.updatedAt))
					a = b;
			if (a != null)
				list.add(userCard(u, me).put("title", a.title).put("payStatus", payLabel(a.payStatus))
						.put("status", false));
		}
		return page(list, p);
	}

	/** The text a date card shows for payStatus 1..3. */
	static String payLabel(String payStatus) {
		switch (payStatus) {
		case "1":
			return "我请客";
		case "2":
			return "求请客";
		case "3":
			return "AA制";
		default:
			return payStatus;
		}
	}

	// ---------------------------------------------------------------- system messages

	void notify(int toUserId, int ctype, User actor, String content, Activity a) throws JSONException {
		User to = users.get(toUserId);
		SystemMessage m = new SystemMessage();
		m.id = next("message");
		m.toUserId = toUserId;
		m.ctype = ctype;
		m.actorId = actor.id;
		boolean pic = a != null && !a.images.isEmpty();
		m.body = obj("nickname", actor.nickname, "content", content, "ctype", ctype, "head", actor.heads.get(0),
				"role", actor.role, "sex", actor.sex, "dateTime", System.currentTimeMillis(), "isHavePic", pic,
				"picUrl", pic ? a.images.get(0) : a != null ? a.content : "", "aInfo",
				a != null ? activityItem(a, to) : userCard(actor, to));
		messages.add(m);
	}

	JSONObject systemMessages(User me) throws JSONException {
		JSONArray list = new JSONArray();
		for (SystemMessage m : messages)
			if (m.toUserId == me.id && !m.delivered) {
				m.delivered = true;
				list.put(m.body);
			}
		return obj("code", list.length() == 0 ? 204 : 200, "jsons", list);
	}

	// ---------------------------------------------------------------- shapes

	JSONObject activityItem(Activity a, User viewer) throws JSONException {
		User au = users.get(a.authorId);
		List<Comment> cs = commentsOf(a.id);
		boolean commented = false;
		for (Comment c : cs)
			commented |= c.userId == viewer.id;
		return obj("id", au.id, "activityId", a.id, "name", au.nickname, "role", au.role, "city", city(au),
				"signatureLocation", a.signatureLocation, "content", a.content, "sex", au.sex ? "男" : "女",
				"praiseCount", markers(praises, a.id).size(), "commmentCount", cs.size(), "isReply", !cs.isEmpty(),
				"dateTime", lastTime(a), "headImage", au.heads.get(0), "imageList", new JSONArray(a.images),
				"zanHeadList", heads(markers(praises, a.id)), "commentStatus", commented);
	}

	JSONObject userCard(User u, User viewer) throws JSONException {
		JSONArray pics = new JSONArray();
		for (int i = activities.size() - 1; i >= 0; i--)
			if (activities.get(i).authorId == u.id && !activities.get(i).deleted)
				for (String name : activities.get(i).images)
					pics.put(name);
		int fans = 0;
		for (Mark m : follows)
			if (m.targetId == u.id)
				fans++;
		return obj("id", u.id, "name", u.nickname, "head", new JSONArray(u.heads), "headCount", u.heads.size(),
				"role", u.role, "age", age(u), "city", city(u), "height", u.height, "activityImg", pics, "charm",
				Math.min(5, fans), "fansStatus", follows(viewer, u.id), "sex", u.sex, "signatureName",
				u.signatureName);
	}

	JSONObject comment(Comment c) throws JSONException {
		User u = users.get(c.userId), to = users.get(c.replyToUserId);
		return obj("id", u.id, "cid", c.cid, "content", c.content, "role", u.role, "city", city(u), "head",
				u.heads.get(0), "name", u.nickname, "dateTime", c.time, "pname", to == null ? "" : to.nickname,
				"sex", u.sex);
	}

	JSONObject party(Party p) throws JSONException {
		return obj("id", p.id, "picUrl", new JSONArray(p.picUrl), "type", p.type, "title", p.title,
				"applicantssize", p.applicantssize, "beginTime", p.beginTime, "endTime", p.endTime, "content",
				p.content, "location", p.location, "praiseHeadList", heads(markers(partyPraises, p.id)), "url",
				p.url);
	}

	JSONObject category(Category c) throws JSONException {
		int count = 0;
		Set<Integer> authors = new HashSet<Integer>();
		for (Activity a : activities)
			if (!a.deleted && a.category.equals(c.content)) {
				count++;
				authors.add(a.authorId);
			}
		return obj("id", c.id, "url", c.url, "content", c.content, "profile", c.profile, "count", count,
				"manCount", authors.size());
	}

	// ---------------------------------------------------------------- helpers

	/** Adds (on) or removes the caller's mark of targetId; true if a new mark was added. */
	boolean mark(List<Mark> marks, User me, int targetId, boolean on) {
		for (Mark m : marks)
			if (m.userId == me.id && m.targetId == targetId) {
				if (!on)
					marks.remove(m);
				return false;
			}
		if (on) {
			Mark m = new Mark();
			m.userId = me.id;
			m.targetId = targetId;
			m.time = System.currentTimeMillis();
			marks.add(m);
		}
		return on;
	}

	/** The users who marked targetId, newest first. */
	List<User> markers(List<Mark> marks, int targetId) {
		List<User> list = new ArrayList<User>();
		for (int i = marks.size() - 1; i >= 0; i--)
			if (marks.get(i).targetId == targetId)
				list.add(users.get(marks.get(i).userId));
		return list;
	}

	static JSONArray heads(List<User> list) {
		JSONArray a = new JSONArray();
		for (User u : list)
			a.put(u.heads.get(0));
		return a;
	}

	static int age(User u) {
		try {
			String[] ymd = u.birthday.split("-");
			return Period.between(LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
					Integer.parseInt(ymd[2])), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String city(User u) {
		if (u.lat == null)
			return "未知";
		int best = 0;
		for (int i = 1; i < SPOTS.length; i++)
			if (km(u.lat, u.lon, SPOTS[i][0], SPOTS[i][1]) < km(u.lat, u.lon, SPOTS[best][0], SPOTS[best][1]))
				best = i;
		return CITIES[best];
	}

	/** Haversine km between two users' last positions; unknown positions are infinitely far. */
	static double distance(User a, User b) {
		if (a.lat == null || b.lat == null)
			return Double.MAX_VALUE;
		return km(a.lat, a.lon, b.lat, b.lon);
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** One page of PAGE items: 204 when there is nothing at all. */
	static JSONObject page(List<JSONObject> list, Map<String, String> p) throws JSONException {
		int page = Math.max(1, num(p, "page"));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, list.size()); i++)
			a.put(list.get(i));
		return obj("code", list.isEmpty() ? 204 : 200, "totalPage", (list.size() + PAGE - 1) / PAGE, "jsons", a);
	}

	/** Everything on page 1. */
	static JSONObject all(List<JSONObject> list) throws JSONException {
		return obj("code", list.isEmpty() ? 204 : 200, "totalPage", list.isEmpty() ? 0 : 1, "jsons",
				new JSONArray(list));
	}

	int next(String kind) {
		int id = seq.getOrDefault(kind, 0) + 1;
		seq.put(kind, id);
		return id;
	}

	static String p(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JSONObject code(int code) throws JSONException {
		return obj("code", code);
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}
}

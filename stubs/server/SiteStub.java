/*
 * Stand-in for the servers the app talks to and that cannot be had here: the video site's sign-in
 * (account.nicovideo.jp), its JSON API (nvapi.nicovideo.jp), its pages, media sessions and media
 * (www.nicovideo.jp), the pickup servers (www.pickup-host.example, www.video-pickup.example) and
 * the log upload server (logs.example). One program on the JDK's com.sun.net.httpserver, on
 * 127.0.0.1:80 (http) and :443 (https, certificate in site.p12), routing by the Host header. It
 * serves what the data folder beside it holds (each text file's header gives its format; a file
 * named "maintenance" there puts the sign-in into maintenance) and keeps its state in memory:
 * issued sessions and cookies, added and deleted mylist items, uploaded files.
 * The sign-in is a plain stand-in, not the real site's: accounts and passwords come from the data,
 * and a sign-in that carries a live session is let in again as that session's account.
 *
 * Start from the project root: java stubs/server/SiteStub.java [data folder]
 */

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteStub {
	static class Account { String mail, pass, code, id, nick; List<String> later; int sessionLimit = Integer.MAX_VALUE; }
	static class MyList { String id, owner, created, name, desc; boolean open; List<String> items; }
	static class Video { String id, thread, status, date, owner, title, desc; String[] tags; }

	static Path data;
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, MyList> mylists = new LinkedHashMap<>();
	static final Map<String, Video> videos = new LinkedHashMap<>();
	static final TreeMap<String, List<String>> pickupDays = new TreeMap<>(Comparator.reverseOrder());
	// State: user_session, two-step and trusted-device cookies; media sessions; uploaded files.
	static final Map<String, Account> sessions = new HashMap<>(), pending = new HashMap<>(), trusted = new HashMap<>();
	static final Map<String, String> mediaSessions = new HashMap<>();
	static final Map<String, Integer> opened = new HashMap<>();
	static final Map<String, String> uploads = new LinkedHashMap<>();
	static final List<String> logs = new ArrayList<>();
	static final Random random = new Random();
	static final long TOKEN_LIMIT = 600000;

	public static void main(String[] args) throws Exception {
		data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
		load();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(data.resolveSibling("site.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", SiteStub::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("SiteStub: serving " + data + " on 127.0.0.1:80 and :443");
	}

	/** Reads the data folder: lines of fields split at '|', '#' lines are comments. */
	static void load() throws IOException {
		for (String[] f : rows("accounts.txt")) {
			Account a = new Account();
			a.mail = f[0]; a.pass = f[1]; a.code = f[2]; a.id = f[3]; a.nick = f[4]; a.later = words(f[5]);
			accounts.put(a.mail, a);
		}
		for (String[] f : rows("session-limits.txt")) {
			accounts.get(f[0]).sessionLimit = Integer.parseInt(f[1]);
		}
		for (String[] f : rows("mylists.txt")) {
			MyList m = new MyList();
			m.id = f[0]; m.owner = f[1]; m.open = f[2].equals("public"); m.created = f[3]; m.name = f[4]; m.desc = f[5];
			m.items = words(f[6]);
			mylists.put(m.id, m);
		}
		for (String[] f : rows("videos.txt")) {
			Video v = new Video();
			v.id = f[0]; v.thread = f[1]; v.status = f[2]; v.date = f[3]; v.owner = f[4]; v.title = f[5]; v.desc = f[6];
			v.tags = f[7].split(",");
			videos.put(v.id, v);
		}
		for (String[] f : rows("pickup.txt")) {
			pickupDays.put(f[0], words(f[1]));
		}
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(file))) {
			if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\\|", -1));
		}
		return out;
	}

	static List<String> words(String s) {
		return new ArrayList<>(s.isBlank() ? List.of() : Arrays.asList(s.trim().split(" +")));
	}

	/**
	 * Because handle is synchronized, both servers answer one request at a time even with their
	 * thread pools, whereas the real services answer requests concurrently.
	 */
	static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
			switch (host) {
			case "account.nicovideo.jp": account(ex, path, form(new String(body, StandardCharsets.UTF_8))); break;
			case "nvapi.nicovideo.jp": nvapi(ex, path, q, form(new String(body, StandardCharsets.UTF_8))); break;
			case "www.nicovideo.jp": www(ex, path, new String(body, StandardCharsets.ISO_8859_1)); break;
			case "www.pickup-host.example": case "logs.example": upload(ex, host, multipart(ex, body)); break;
			case "www.video-pickup.example": pickup(ex, form(new String(body, StandardCharsets.UTF_8))); break;
			default: send(ex, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "");
		} finally {
			ex.close();
		}
	}

	// ---- account.nicovideo.jp: sign-in ----

	static void account(HttpExchange ex, String path, Map<String, String> f) throws IOException {
		if (Files.exists(data.resolve("maintenance"))) {
			page(ex, "<h1 class=\"title\">緊急メンテナンスのお知らせ</h1>", "<p>ただいまメンテナンス中です。</p>");
			return;
		}
		if (path.equals("/login/redirector")) {
			Account a = accounts.get(f.getOrDefault("mail_tel", ""));
			if (user(ex) != null) {
				loggedIn(ex, user(ex)); // a live session is let in again, whatever the form holds
			} else if (a == null || !a.pass.equals(f.get("password"))) {
				loginForm(ex, "<div class=\"formError\">メールアドレスまたはパスワードが間違っています</div>");
			} else if (!a.code.equals("-") && trusted.get(cookie(ex, "mfa_trusted_device_token")) != a) {
				String t = token();
				pending.put(t, a);
				ex.getResponseHeaders().add("Set-Cookie", "mfa_session=" + t + "; Path=/");
				page(ex, "<script src=\"https://account.nicovideo.jp/assets/public/js/mfa/mfa.js\"></script>",
						"<form action=\"/mfa?site=niconico\" method=\"POST\">",
						"<p>登録したアプリに表示された確認コードを入力してください</p>",
						"<input type=\"text\" name=\"otp\"><button name=\"loginBtn\">ログイン</button></form>");
			} else {
				loggedIn(ex, a);
			}
		} else if (path.equals("/mfa")) {
			Account a = pending.get(cookie(ex, "mfa_session"));
			if (a == null) {
				loginForm(ex, "");
			} else if (!a.code.equals(f.get("otp"))) {
				page(ex, "<div class=\"formError\">確認コードが間違っています</div>");
			} else {
				pending.remove(cookie(ex, "mfa_session"));
				if ("true".equals(f.get("is_mfa_trusted_device"))) {
					String t = token();
					trusted.put(t, a);
					ex.getResponseHeaders().add("Set-Cookie", "mfa_trusted_device_token=" + t + "; Path=/; Expires=" + expires());
				}
				loggedIn(ex, a);
			}
		} else {
			send(ex, 404, "");
		}
	}

	static void loginForm(HttpExchange ex, String error) throws IOException {
		page(ex, "<link rel=\"shortcut icon\" href=\"https://account.nicovideo.jp/assets/public/img/base/favicon.ico\">",
				"<form action=\"/login/redirector\" method=\"POST\">", error,
				"<input type=\"text\" name=\"mail_tel\"><input type=\"password\" name=\"password\"></form>");
	}

	static void loggedIn(HttpExchange ex, Account a) throws IOException {
		String t = token();
		sessions.put(t, a);
		ex.getResponseHeaders().add("Set-Cookie", "user_session=user_session_" + a.id + "_" + t
				+ "; Domain=.nicovideo.jp; Path=/; Expires=" + expires());
		page(ex, "<script>window.dataLayer = [{\"user\":{\"login_status\":\"login\",\"user_id\":\"" + a.id + "\"}}];</script>",
				"<p>ようこそ " + a.nick + " さん</p>");
	}

	// ---- nvapi.nicovideo.jp: the JSON API, for the signed-in user ----

	static void nvapi(HttpExchange ex, String path, Map<String, String> q, Map<String, String> f) throws IOException {
		Matcher m;
		String method = ex.getRequestMethod();
		if ((m = Pattern.compile("/v2/mylists/(\\d+)").matcher(path)).matches()) {
			MyList l = mylists.get(m.group(1));
			if (l == null || !l.open) json(ex, 404, "{\"meta\":{\"status\":404,\"errorCode\":\"NOT_FOUND\"}}");
			else json(ex, 200, "{\"meta\":{\"status\":200},\"data\":{\"mylist\":{\"items\":" + items(l.items) + "}}}");
			return;
		}
		Account a = user(ex);
		if (a == null) {
			json(ex, 401, "{\"meta\":{\"status\":401,\"errorCode\":\"UNAUTHORIZED\"}}");
			return;
		}
		List<String> list = null;
		if (path.equals("/v1/users/me/watch-later")) {
			list = a.later;
		} else if ((m = Pattern.compile("/v1/users/me/mylists/(\\d+)(/items)?").matcher(path)).matches()) {
			MyList l = mylists.get(m.group(1));
			if (l != null && l.owner.equals(a.id)) list = l.items;
		}
		if (path.equals("/v1/users/me/mylists") && method.equals("GET")) {
			StringBuilder s = new StringBuilder();
			for (MyList l : mylists.values()) {
				if (!l.owner.equals(a.id)) continue;
				s.append(s.length() > 0 ? "," : "").append("{\"id\":").append(l.id).append(",\"name\":").append(str(l.name))
						.append(",\"description\":").append(str(l.desc)).append(",\"createdAt\":").append(str(l.created)).append("}");
			}
			json(ex, 200, "{\"meta\":{\"status\":200},\"data\":{\"mylists\":[" + s + "]}}");
		} else if (list == null) {
			json(ex, 404, "{\"meta\":{\"status\":404,\"errorCode\":\"NOT_FOUND\"}}");
		} else if (method.equals("GET")) {
			String key = list == a.later ? "watchLater" : "mylist";
			json(ex, 200, "{\"meta\":{\"status\":200},\"data\":{\"" + key + "\":{\"items\":" + items(list) + "}}}");
		} else if (method.equals("POST")) {
			Video v = list == a.later ? videos.get(f.get("watchId")) : byThread(q.get("itemId"));
			if (v == null) json(ex, 404, "{\"meta\":{\"status\":404,\"errorCode\":\"NOT_FOUND\"}}");
			else if (list.contains(v.id)) json(ex, 409, "{\"meta\":{\"status\":409,\"errorCode\":\"ALREADY_EXISTS\"}}");
			else {
				list.add(0, v.id);
				json(ex, 201, "{\"meta\":{\"status\":201}}");
			}
		} else if (method.equals("DELETE")) {
			Video v = byThread(q.get("itemIds"));
			if (v == null || !list.remove(v.id)) json(ex, 404, "{\"meta\":{\"status\":404,\"errorCode\":\"NOT_FOUND\"}}");
			else json(ex, 200, "{\"meta\":{\"status\":200}}");
		} else {
			send(ex, 405, "");
		}
	}

	/** A list's items; the item id is the video's thread id, as the app sends it back. */
	static String items(List<String> ids) {
		StringBuilder s = new StringBuilder("[");
		for (String id : ids) {
			Video v = videos.get(id);
			if (v == null) continue;
			s.append(s.length() > 1 ? "," : "").append("{\"itemId\":").append(v.thread).append(",\"watchId\":").append(str(v.id))
					.append(",\"status\":").append(str(v.status)).append(",\"video\":{\"id\":").append(str(v.id))
					.append(",\"title\":").append(str(v.title)).append("}}");
		}
		return s + "]";
	}

	static Video byThread(String thread) {
		for (Video v : videos.values()) if (v.thread.equals(thread)) return v;
		return null;
	}

	// ---- www.nicovideo.jp: pages, media sessions, media ----

	static void www(HttpExchange ex, String path, String body) throws IOException {
		Matcher m;
		if ((m = Pattern.compile("/my/mylist/(\\d+)").matcher(path)).matches()) {
			MyList l = mylists.get(m.group(1));
			Account owner = null;
			for (Account a : accounts.values()) if (l != null && a.id.equals(l.owner)) owner = a;
			if (l == null || !l.open || owner == null) page(ex, "<title>マイリスト - ニコニコ</title>");
			else page(ex, "<title>「" + l.name + "」 " + owner.nick + "さんの公開マイリスト - ニコニコ</title>",
					l.desc.isEmpty() ? "" : "<meta name=\"description\" content=\"" + l.desc + "\">");
		} else if ((m = Pattern.compile("/watch/(\\w+)").matcher(path)).matches()) {
			watchPage(ex, videos.get(m.group(1)));
		} else if (path.equals("/api/sessions")) {
			session(ex, body);
		} else if ((m = Pattern.compile("/api/sessions/(\\w+)").matcher(path)).matches()) {
			if (mediaSessions.containsKey(m.group(1))) json(ex, 200, "{\"meta\":{\"status\":200,\"message\":\"ok\"},\"data\":" + body + "}");
			else json(ex, 404, "{\"meta\":{\"status\":404,\"message\":\"not_found\"}}");
		} else if ((m = Pattern.compile("/media/(\\w+)/(\\w+)\\.mp4").matcher(path)).matches()
				&& m.group(2).equals(mediaSessions.get(m.group(1)))) {
			media(ex, Files.readAllBytes(data.resolve("media/" + m.group(2) + ".mp4")));
		} else if ((m = Pattern.compile("/thumb/(\\w+)\\.jpg").matcher(path)).matches() && videos.containsKey(m.group(1))) {
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			send(ex, 200, Files.readAllBytes(data.resolve("media/" + m.group(1) + ".jpg")));
		} else {
			send(ex, 404, "");
		}
	}

	static void watchPage(HttpExchange ex, Video v) throws IOException {
		if (v == null) {
			page(ex, "<h1>お探しの動画は再生できません</h1>");
			return;
		}
		if (v.status.equals("deleted")) {
			page(ex, "<h1>お探しの動画は削除されました</h1>");
			return;
		}
		Account a = user(ex);
		String token = "{\"service_id\":\"nicovideo\",\"service_user_id\":" + str(a == null ? "guest" : a.id)
				+ ",\"content_ids\":[\"out1\"],\"heartbeat_lifetime\":120000,\"priority\":0,\"transfer_presets\":[]"
				+ ",\"recipe_id\":\"nicovideo-" + v.id + "\",\"content_key_timeout\":" + TOKEN_LIMIT
				+ ",\"created_time\":" + System.currentTimeMillis() + "}";
		StringBuilder tags = new StringBuilder();
		for (String t : v.tags) tags.append(tags.length() > 0 ? "," : "").append("{\"name\":").append(str(t)).append("}");
		String json = "{\"video\":{\"id\":" + str(v.id) + ",\"title\":" + str(v.title) + ",\"description\":" + str(v.desc)
				+ ",\"thumbnail\":{\"url\":\"https://www.nicovideo.jp/thumb/" + v.id + ".jpg\"},\"registeredAt\":" + str(v.date) + "}"
				+ ",\"owner\":{\"nickname\":" + str(v.owner) + "},\"channel\":null,\"tag\":{\"items\":[" + tags + "]}"
				+ ",\"media\":{\"delivery\":{\"encryption\":null,\"movie\":{\"session\":{\"playerId\":\"nicovideo-" + token().substring(0, 8)
				+ "\",\"authTypes\":{\"http\":\"ht2\"},\"signature\":\"" + Integer.toHexString(token.hashCode())
				+ "\",\"audios\":[\"archive_aac_64kbps\"],\"videos\":[\"archive_h264_360p_low\",\"archive_h264_720p\"]"
				+ ",\"urls\":[{\"url\":\"https://www.nicovideo.jp/api/sessions\"}],\"token\":" + str(token) + "}}}}"
				+ ",\"comment\":{\"threads\":[{\"id\":" + v.thread + "}]}}";
		String attr = json.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		page(ex, "<title>" + v.title + " - ニコニコ動画</title>",
				"<div id=\"js-initial-watch-data\" data-api-data=\"" + attr + "\" hidden></div>");
	}

	/**
	 * Opens a media session for the video named by the request's recipe, while its token is fresh
	 * and the sign-in has not opened as many as its account may (session-limits.txt).
	 */
	static void session(HttpExchange ex, String body) throws IOException {
		Account a = user(ex);
		Matcher recipe = Pattern.compile("\"recipe_id\":\"nicovideo-(\\w+)\"").matcher(body);
		Matcher created = Pattern.compile("created_time[\\\\\"]*:(\\d+)").matcher(body);
		if (!recipe.find() || !created.find() || !videos.containsKey(recipe.group(1))) {
			json(ex, 400, "{\"meta\":{\"status\":400,\"message\":\"bad_request\"}}");
		} else if (System.currentTimeMillis() - Long.parseLong(created.group(1)) > TOKEN_LIMIT) {
			json(ex, 403, "{\"meta\":{\"status\":403,\"message\":\"token_accept_time_limit\"}}");
		} else if (a != null && opened.merge(cookie(ex, "user_session"), 1, Integer::sum) > a.sessionLimit) {
			json(ex, 429, "{\"meta\":{\"status\":429,\"message\":\"too_many_sessions\"}}");
		} else {
			String id = token();
			mediaSessions.put(id, recipe.group(1));
			json(ex, 201, "{\"meta\":{\"status\":201,\"message\":\"created\"},\"data\":{\"session\":{\"id\":\"" + id
					+ "\",\"content_uri\":\"https://www.nicovideo.jp/media/" + id + "/" + recipe.group(1) + ".mp4\"}}}");
		}
	}

	/** Sends the file, or the part a "Range: bytes=a-[b]" header asks for. */
	static void media(HttpExchange ex, byte[] file) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (!m.matches()) {
			send(ex, 200, file);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(m.group(2)), file.length - 1);
		if (from > to) {
			send(ex, 416, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
		send(ex, 206, Arrays.copyOfRange(file, from, to + 1));
	}

	// ---- pickup and log servers ----

	/** Pickup uploads (favourites files, by id) and debug log uploads are kept; the answer starts "OK". */
	static void upload(HttpExchange ex, String host, Map<String, String> parts) throws IOException {
		String file = parts.get("uploaded_file");
		if (file == null) {
			send(ex, 400, "NG no file\n");
		} else if (host.equals("logs.example")) {
			logs.add(file);
			send(ex, 200, "OK log " + logs.size() + " (" + file.length() + " bytes)\n");
		} else {
			uploads.put(parts.get("id"), file);
			send(ex, 200, "OK " + parts.get("id") + " (" + file.length() + " bytes)\n");
		}
	}

	/**
	 * date=00000000 lists the pickup days, newest first; a day lists its videos as
	 * id,rank,uploaded favourites naming it,mylists holding it,watch-later lists holding it,"title".
	 */
	static void pickup(HttpExchange ex, Map<String, String> f) throws IOException {
		String date = f.getOrDefault("date", "");
		List<String> out = new ArrayList<>();
		if (date.equals("00000000")) {
			for (String d : pickupDays.keySet()) {
				out.add("<a href=" + d + ".html>" + d.substring(0, 4) + "年" + Integer.parseInt(d.substring(4, 6)) + "月"
						+ Integer.parseInt(d.substring(6)) + "日</a><br>");
			}
		} else if (pickupDays.containsKey(date)) {
			out.add("<!---------");
			int rank = 0;
			for (String id : pickupDays.get(date)) {
				Video v = videos.get(id);
				int favs = 0, lists = 0, later = 0;
				for (String u : uploads.values()) if (u.contains("\"" + id + "\"")) favs++;
				for (MyList l : mylists.values()) if (l.items.contains(id)) lists++;
				for (Account a : accounts.values()) if (a.later.contains(id)) later++;
				out.add(id + "," + ++rank + "," + favs + "," + lists + "," + later + ",\"" + v.title + "\"");
			}
			out.add("--------------->");
		}
		send(ex, 200, "<html><body>\n" + String.join("\n", out) + "\n</body></html>\n");
	}

	// ---- helpers ----

	static Account user(HttpExchange ex) {
		String s = cookie(ex, "user_session");
		return s == null ? null : sessions.get(s.replaceAll(".*_", ""));
	}

	static String cookie(HttpExchange ex, String name) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		}
		return null;
	}

	static Map<String, String> form(String s) {
		Map<String, String> out = new HashMap<>();
		if (s == null || s.isEmpty()) return out;
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			out.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return out;
	}

	/** The fields of a multipart/form-data body; values are kept as ISO-8859-1 text. */
	static Map<String, String> multipart(HttpExchange ex, byte[] body) {
		Map<String, String> out = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) return out;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(type.replaceAll(".*boundary=", "")))) {
			Matcher m = Pattern.compile("(?s)name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n$").matcher(part);
			if (m.find()) out.put(m.group(1), m.group(2));
		}
		return out;
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b + "\"";
	}

	static String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** A cookie expiry 30 days ahead, in the dashed form the app's cookie parser takes. */
	static String expires() {
		return ZonedDateTime.now(ZoneOffset.UTC).plusDays(30).format(DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US));
	}

	static void page(HttpExchange ex, String... lines) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		send(ex, 200, "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"></head><body>\n" + String.join("\n", lines) + "\n</body></html>\n");
	}

	static void json(HttpExchange ex, int status, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, status, body);
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}

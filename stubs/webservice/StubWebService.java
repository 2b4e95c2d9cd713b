package webservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's web service (a game's server, not rebuilt). It listens on a loopback
 * port, routes by the URL's file name, keeps its state in memory and answers in the JSON shapes
 * the app reads: login, prices, unlocking, earning coins, ranking, news and notifications. The
 * character ids are those of the app's seed data (DatabaseHelper).
 */
public class StubWebService implements HttpHandler {

	static final int DEVICE_LIMIT = 3;
	static final int START_COINS = 1000;
	static final int SHARE_COINS = 20;
	static final String LAST_APP_VERSION = "1.2.1";
	static final String[] RANK_FIELDS = { "daily_points", "weekly_points", "monthly_points", "total_points" };
	static final long HOUR = TimeUnit.HOURS.toMillis(1);
	static final long DAY = TimeUnit.DAYS.toMillis(1);

	static class User {
		String hash, name = "", country = "";
		Set<String> devices = new LinkedHashSet<String>();
		Set<Integer> unlocked = new LinkedHashSet<Integer>();
		int coins = START_COINS, earnedSinceGift, activeDays;
		long lastLoginDay = -1;
		Map<String, Integer> points = new HashMap<String, Integer>();
	}

	static class Price {
		int id, price, discount;
		long discountEnds;

		Price(int id, int price, int discount, long discountEnds) {
			this.id = id;
			this.price = price;
			this.discount = discount;
			this.discountEnds = discountEnds;
		}

		/** The discount while it runs, else 0. */
		int discountAt(long now) {
			return discountEnds > now ? discount : 0;
		}
	}

	static class News {
		int id;
		String type, title, content;
		long posted, ends;

		News(int id, String type, String title, String content, long posted, long ends) {
			this.id = id;
			this.type = type;
			this.title = title;
			this.content = content;
			this.posted = posted;
			this.ends = ends;
		}
	}

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Map<String, User> usersByEmail = new HashMap<String, User>();
	private final Map<String, User> usersByHash = new HashMap<String, User>();
	private final List<User> players = new ArrayList<User>();
	private final List<Price> prices = new ArrayList<Price>();
	private final List<News> news = new ArrayList<News>();

	private StubWebService(int port) throws IOException {
		long now = System.currentTimeMillis();
		prices.add(new Price(104, 1000, 0, 0));
		prices.add(new Price(105, 2000, 20, now + 2 * DAY + 5 * HOUR + 60000));
		prices.add(new Price(106, 500, 10, now + 5 * HOUR + 60000));
		news.add(new News(1, "other", "Welcome aboard", "Build your own caller and share it.", now - 9 * DAY, 0));
		news.add(new News(2, "daily_gifts", "Daily gifts", "Log in every day: the gift grows with each day in a row.", now - 7 * DAY, 0));
		news.add(new News(3, "weekly_gifts", "Weekly gifts", "The week's best sharers get a bonus.", now - 5 * DAY, 0));
		news.add(new News(4, "event", "Double coins weekend", "Every share earns twice.", now - 2 * DAY, now + DAY + 3 * HOUR + 60000));
		news.add(new News(5, "other", "New characters", "Three new characters wait in the unlock shop.", now - DAY, 0));
		String[][] seeded = { { "Red Hair", "jp", "120", "800", "2600", "9100" },
				{ "Straw Hat", "br", "90", "950", "3100", "8700" },
				{ "Fire Fist", "us", "60", "400", "1900", "5200" },
				{ "Pirate Hunter", "fr", "30", "300", "1200", "4800" } };
		for (String[] row : seeded) {
			User player = new User();
			player.name = row[0];
			player.country = row[1];
			for (int i = 0; i < RANK_FIELDS.length; i++) {
				player.points.put(RANK_FIELDS[i], Integer.parseInt(row[i + 2]));
			}
			players.add(player);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	/** Starts the stand-in on the given loopback port; 0 takes a free one. */
	public static StubWebService start(int port) throws IOException {
		StubWebService service = new StubWebService(port);
		service.server.start();
		return service;
	}

	/** The base URL to give the app as the system property stubs.server. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubWebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Web service stand-in on " + service.url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String file = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		Map<String, Object> answer;
		synchronized (this) {
			if (file.equals("login.php")) {
				answer = login(query);
			} else if (file.equals("prices.php")) {
				answer = prices();
			} else if (file.equals("unlocking_ddm.php")) {
				answer = unlock(query);
			} else if (file.equals("earning_coins.php")) {
				answer = earn(query);
			} else if (file.equals("ranking.php")) {
				answer = ranking(query);
			} else if (file.equals("news.php")) {
				answer = news(query);
			} else if (file.equals("notifications.php")) {
				answer = notifications();
			} else {
				answer = null;
			}
		}
		byte[] body = answer == null ? "Not found".getBytes("UTF-8") : gson.toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Map<String, Object> login(Map<String, String> query) {
		String email = value(query, "user_email");
		String device = value(query, "device_id");
		if (email.length() == 0) {
			return error("missing_email");
		}
		User user = usersByEmail.get(email);
		if (user == null) {
			user = new User();
			user.hash = UUID.randomUUID().toString().replace("-", "");
			usersByEmail.put(email, user);
			usersByHash.put(user.hash, user);
			players.add(user);
		}
		if (!user.devices.contains(device) && user.devices.size() >= DEVICE_LIMIT) {
			return error("exceed_limit");
		}
		user.devices.add(device);
		Map<String, Object> answer = success();
		long today = System.currentTimeMillis() / DAY;
		if (user.lastLoginDay != today) {
			user.activeDays = user.lastLoginDay == today - 1 ? user.activeDays + 1 : 1;
			user.lastLoginDay = today;
			int gift = 100 * Math.min(user.activeDays, 5);
			user.coins += gift;
			answer.put("coins_earned", user.earnedSinceGift + gift);
			answer.put("daily_gift_amount", gift);
			answer.put("stay_active_days", user.activeDays);
			user.earnedSinceGift = 0;
		}
		int lastRead = number(query, "last_msg_id");
		int newMessages = 0;
		for (News message : news) {
			if (message.id > lastRead) {
				newMessages++;
			}
		}
		answer.put("user_hash", user.hash);
		answer.put("total_coins", user.coins);
		answer.put("unlocked_ddms", joined(user.unlocked));
		answer.put("total_new_msgs", newMessages);
		return answer;
	}

	private Map<String, Object> prices() {
		List<Map<String, Object>> ddms = new ArrayList<Map<String, Object>>();
		long now = System.currentTimeMillis();
		for (Price price : prices) {
			long left = Math.max(0, price.discountEnds - now);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("ddm_id", price.id);
			row.put("ddm_price", price.price);
			row.put("ddm_discount", price.discountAt(now));
			row.put("ddm_discount_until", (left / DAY) + ":" + (left % DAY / HOUR));
			ddms.add(row);
		}
		Map<String, Object> answer = success();
		answer.put("ddms", ddms);
		return answer;
	}

	private Map<String, Object> unlock(Map<String, String> query) {
		User user = usersByHash.get(value(query, "user_hash"));
		if (user == null) {
			return error("unknown_user");
		}
		int ddmId = number(query, "ddm_id");
		for (Price price : prices) {
			if (price.id == ddmId) {
				if (user.unlocked.contains(ddmId)) {
					return error("already_unlocked");
				}
				int cost = price.price - (price.price * price.discountAt(System.currentTimeMillis()) / 100);
				if (user.coins < cost) {
					return error("not_enouph_beri");
				}
				user.coins -= cost;
				user.unlocked.add(ddmId);
				Map<String, Object> answer = success();
				answer.put("total_coins", user.coins);
				answer.put("unlocked_ddms", joined(user.unlocked));
				return answer;
			}
		}
		return error("unknown_ddm");
	}

	private Map<String, Object> earn(Map<String, String> query) {
		User user = usersByHash.get(value(query, "user_hash"));
		if (user == null) {
			return error("unknown_user");
		}
		if (!value(query, "earning_type").equals("daily_shares")) {
			return error("unknown_earning_type");
		}
		user.coins += SHARE_COINS;
		user.earnedSinceGift += SHARE_COINS;
		for (String field : RANK_FIELDS) {
			user.points.put(field, points(user, field) + SHARE_COINS);
		}
		return success();
	}

	private Map<String, Object> ranking(Map<String, String> query) {
		final User user = usersByHash.get(value(query, "user_hash"));
		if (user == null) {
			return error("unknown_user");
		}
		final String field = value(query, "rank_by");
		if (!Arrays.asList(RANK_FIELDS).contains(field)) {
			return error("unknown_rank_by");
		}
		if (value(query, "user_name").length() > 0) {
			user.name = value(query, "user_name");
		}
		List<User> ordered = new ArrayList<User>(players);
		Collections.sort(ordered, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return points(b, field) - points(a, field);
			}
		});
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (User player : ordered.subList(0, Math.min(10, ordered.size()))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("name", player.name);
			row.put("points", points(player, field));
			row.put("country", player.country);
			rows.add(row);
		}
		Map<String, Object> answer = success();
		answer.put("user_rank", ordered.indexOf(user) + 1);
		answer.put("user_bounty", points(user, field));
		answer.put("ranking_data", rows);
		return answer;
	}

	private Map<String, Object> news(Map<String, String> query) {
		String type = value(query, "new_type");
		if (!Arrays.asList("all", "events", "gifts", "other").contains(type)) {
			return error("unknown_new_type");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
		for (int i = news.size() - 1; i >= 0; i--) {
			News message = news.get(i);
			boolean event = message.type.equals("event");
			boolean gift = message.type.endsWith("_gifts");
			if (type.equals("all") || (type.equals("events") && event) || (type.equals("gifts") && gift)
					|| (type.equals("other") && !event && !gift)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("ID", message.id);
				row.put("post_date", format.format(new Date(message.posted)));
				row.put("post_title", message.title);
				row.put("post_content", message.content);
				row.put("new_type", message.type);
				messages.add(row);
			}
		}
		Map<String, Object> answer = success();
		answer.put("messages", messages);
		return answer;
	}

	private Map<String, Object> notifications() {
		News last = null;
		for (News message : news) {
			if (message.type.equals("event") && (last == null || message.id > last.id)) {
				last = message;
			}
		}
		long left = last == null ? 0 : Math.max(0, last.ends - System.currentTimeMillis());
		Map<String, Object> answer = success();
		answer.put("last_event_id", last == null ? 0 : last.id);
		answer.put("event_title", last == null ? "" : last.title);
		answer.put("event_until", (left / DAY) + "-" + (left % DAY / HOUR));
		answer.put("last_app_version", LAST_APP_VERSION);
		return answer;
	}

	private static int points(User user, String field) {
		Integer points = user.points.get(field);
		return points == null ? 0 : points;
	}

	private static String joined(Set<Integer> ids) {
		StringBuilder list = new StringBuilder();
		for (Integer id : ids) {
			list.append(list.length() > 0 ? "," : "").append(id);
		}
		return list.toString();
	}

	private static Map<String, Object> success() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "success");
		return answer;
	}

	private static Map<String, Object> error(String error) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "error");
		answer.put("error", error);
		return answer;
	}

	private static String value(Map<String, String> query, String name) {
		String value = query.get(name);
		return value == null ? "" : value;
	}

	private static int number(Map<String, String> query, String name) {
		try {
			return Integer.parseInt(value(query, name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}

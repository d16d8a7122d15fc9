/*
 * Stand-in for the CaldaZa platform server (the game's server, which is not part of this
 * project). It listens on 127.0.0.1 at free ports and answers from what each request carries,
 * with the accounts, tokens, unread counts and device ids it keeps in memory: the pages the SDK's
 * WebViews load and the pages its form posts return, the JSON calls under /Oauthv2, the banner
 * click log, and the notification socket. Every HTTP request and socket command is noted in
 * requests.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * An unknown user name posted to /users/login gets a new account with the password it was given,
 * and all accounts and tokens are held only in memory for the life of this object.
 */
public class PlatformServer implements HttpHandler {
	public static final String BASE = "/plfbase";

	public static class Account {
		public final String id, username;
		public String password, character, regId;
		public int unread;

		Account(String id, String username, String password) {
			this.id = id;
			this.username = username;
			this.password = password;
		}
	}

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<String, Account>());
	private final Map<String, Account> tokens = Collections.synchronizedMap(new HashMap<String, Account>());
	private final Map<WebSocket, Account> sockets = Collections.synchronizedMap(new HashMap<WebSocket, Account>());
	private final HttpServer http;
	private final Socket socket;
	private int orders;

	public PlatformServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		socket = new Socket();
		socket.start();
		socket.started.await();
	}

	/** The platform's domain as the SDK's Constants.DOMAIN_NAME names it: host, port and base path. */
	public String domain() {
		return "127.0.0.1:" + http.getAddress().getPort() + BASE;
	}

	public String socketUrl() {
		return "ws://127.0.0.1:" + socket.getPort() + "/ntf";
	}

	public void stop() throws Exception {
		http.stop(0);
		socket.stop();
	}

	/** Gives the user n unread notifications and tells the user's open sockets. */
	public void setUnread(String username, int n) {
		Account account = accounts.get(username);
		account.unread = n;
		synchronized (sockets) {
			for (Map.Entry<WebSocket, Account> entry : sockets.entrySet()) {
				if (entry.getValue() == account && entry.getKey().isOpen())
					entry.getKey().send(count("nft", account));
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
			requests.add(method + " " + path + " " + params);
			path = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
			answer(exchange, method, path, params, user(exchange, params));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void answer(HttpExchange exchange, String method, String path, Map<String, String> params, Account user)
			throws Exception {
		String base = "http://" + domain();
		if (path.startsWith("/Oauthv2/") || path.startsWith("/ads/") || path.startsWith("/oauthv2/")) {
			JSONObject json = new JSONObject();
			if (path.equals("/Oauthv2/getGame.json")) {
				json.put("app_gaid", "GA-" + http.getAddress().getPort());
			} else if (path.startsWith("/ads/campaigns/click/") || path.equals("/oauthv2/afterGPlusShare.json")) {
				json.put("code", 1);
			} else if (user == null) {
				send(exchange, 401, "application/json", "{\"error\":\"invalid access token\"}");
				return;
			} else if (path.equals("/Oauthv2/userInfo.json")) {
				json.put("user", new JSONObject().put("user_name", user.username).put("account_id", user.id));
			} else if (path.equals("/Oauthv2/getNft.json")) {
				json.put("nft", user.unread);
			} else if (path.equals("/Oauthv2/saveCharacter.json")) {
				user.character = header(exchange, "areaid") + "/" + header(exchange, "roleid") + " "
						+ header(exchange, "areaname") + "/" + header(exchange, "rolename");
				json.put("code", 1);
			} else if (path.equals("/Oauthv2/saveGCM.json")) {
				user.regId = params.get("regid");
				json.put("code", 1);
			} else {
				send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
				return;
			}
			send(exchange, 200, "application/json", json.toString());
			return;
		}

		String body;
		if (path.equals("/users")) {
			body = loginPage(base, "");
		} else if (path.equals("/users/login") && method.equals("POST")) {
			String name = params.get("username"), password = params.get("password");
			if (name == null || name.isEmpty()) {
				body = loginPage(base, "Enter a user name.");
			} else if (accounts.containsKey(name) && !accounts.get(name).password.equals(password)) {
				body = loginPage(base, "Wrong password.");
			} else {
				body = login(exchange, account(name, password));
			}
		} else if (path.equals("/users/reveiceMacAddress")) {
			String mac = params.get("mac_address");
			if (!sha(mac + "abc").equals(params.get("key"))) {
				send(exchange, 403, "text/html", page("Guest", "<p>Device not recognised.</p>"));
				return;
			}
			body = login(exchange, account("guest-" + sha(mac).substring(0, 8), ""));
		} else if (path.equals("/users/reveiceAccessToken")) {
			body = page("Facebook", "<form method='post' action='" + base + "/users/facebook_register'>"
					+ "<input type='hidden' name='fb_token' value='" + params.get("access_token") + "'>"
					+ "<input name='username'><input type='submit' value='Register'></form>");
		} else if (path.equals("/users/facebook_register")) {
			body = login(exchange, account(params.get("username"), ""));
		} else if (path.equals("/users/updateFromFacebook")) {
			if (user != null && params.containsKey("username")) {
				accounts.remove(user.username);
				Account updated = account(params.get("username"), user.password);
				updated.unread = user.unread;
				body = login(exchange, updated);
			} else {
				body = page("Facebook", "<form method='post' action='" + base + "/users/updateFromFacebook'>"
						+ "<input name='username'><input type='submit' value='Update'></form>");
			}
		} else if (user == null) {
			body = loginPage(base, "Log in first.");
		} else if (path.equals("/games/dashboard")) {
			body = page("Dashboard", "<p>" + user.username + "</p><a href='" + base + "/notifications/index'>"
					+ "Notifications (" + user.unread + ")</a> <a href='" + base + "/payments/pay'>Buy coins</a> "
					+ "<a href='" + base + "/categories/index'>News</a>"
					+ "<form method='post'><textarea name='message'></textarea><input type='submit' value='Report'></form>");
		} else if (path.equals("/notifications/index")) {
			body = page("Notifications", "<p>" + user.unread + " unread notifications</p>");
		} else if (path.equals("/categories/index")) {
			body = page("News", "<p>No news today.</p>");
		} else if (path.equals("/problems/report")) {
			body = page("Report", "<p>Thank you, " + user.username + ".</p>");
		} else if (path.equals("/payments/pay")) {
			body = page("Payment", "<form method='post' action='" + base + "/payments/thecaonl'>"
					+ "<input name='product' value='100 coins'><input name='card_serial'><input name='card_code'>"
					+ "<input type='submit' value='Pay'></form>");
		} else if (path.equals("/payments/thecaonl")) {
			if (empty(params.get("card_serial")) || empty(params.get("card_code"))) {
				body = page("Payment", "<p>The card was refused.</p>");
			} else {
				JSONObject order = new JSONObject().put("user_id", user.id).put("order_id", "OD" + (++orders))
						.put("order_product", params.get("product")).put("order_info", "card " + params.get("card_serial"))
						.put("order_time", String.valueOf(System.currentTimeMillis() / 1000));
				body = page("Payment", script("mobPaymentSuccess", order));
			}
		} else {
			send(exchange, 404, "text/html", page("Not found", "<p>" + path + "</p>"));
			return;
		}
		send(exchange, 200, "text/html", body);
	}

	private Account account(String name, String password) {
		synchronized (accounts) {
			Account account = accounts.get(name);
			if (account == null) {
				account = new Account(String.valueOf(1001 + accounts.size()), name, password);
				accounts.put(name, account);
			}
			return account;
		}
	}

	/** Issues a token and the CALDAZA cookie, and returns the page that reports the login. */
	private String login(HttpExchange exchange, Account account) throws Exception {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		exchange.getResponseHeaders().add("Set-Cookie", "CALDAZA_SESSION=" + token + "; Path=/");
		JSONObject login = new JSONObject()
				.put("User", new JSONObject().put("username", account.username).put("account_id", account.id))
				.put("maccess_token", token)
				.put("token_expire", String.valueOf(System.currentTimeMillis() / 1000 + 7 * 24 * 3600));
		return page("Welcome", script("mobLoginSuccess", login));
	}

	private Account user(HttpExchange exchange, Map<String, String> params) {
		String token = header(exchange, "maccess_token");
		if (empty(token))
			token = params.get("access_token");
		String cookies = header(exchange, "Cookie");
		if (empty(token) && cookies != null) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith("CALDAZA_SESSION="))
					token = cookie.trim().substring("CALDAZA_SESSION=".length());
			}
		}
		return token == null ? null : tokens.get(token);
	}

	private static String header(HttpExchange exchange, String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	private static boolean empty(String text) {
		return text == null || text.isEmpty();
	}

	private static String loginPage(String base, String message) {
		return page("Login", "<p>" + message + "</p><form method='post' action='" + base + "/users/login'>"
				+ "<input name='username'><input type='password' name='password'><input type='submit' value='Login'>"
				+ "</form>");
	}

	private static String script(String command, JSONObject params) {
		return "<script>JsHandler.mobAppSDKexecute('" + command + "', JSON.stringify(" + params + "));</script>";
	}

	private static String page(String title, String content) {
		return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + content + "</body></html>";
	}

	private static Map<String, String> form(String text) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String sha(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String count(String cmd, Account account) {
		try {
			return new JSONObject().put("cmd", cmd).put("data", "{\"nft\": " + account.unread + "}").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The notification socket: answers login and ping with the user's unread count. */
	private class Socket extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Socket() {
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				JSONObject json = new JSONObject(message);
				String cmd = json.getString("cmd");
				requests.add("WS " + cmd);
				if (cmd.equals("login")) {
					Account account = tokens.get(json.getJSONObject("data").getString("access_token"));
					if (account == null) {
						conn.close(4001, "invalid access token");
						return;
					}
					sockets.put(conn, account);
				}
				Account account = sockets.get(conn);
				if (account != null)
					conn.send(count(cmd, account));
			} catch (Exception e) {
				conn.close(4000, String.valueOf(e));
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			requests.add("WS close");
			sockets.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception error) {
			error.printStackTrace();
		}
	}
}

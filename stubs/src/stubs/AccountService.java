/*
 * Stand-in for the account (sign-in) service: a plain stand-in that lets the app's code run.
 * One user from the config file, plus users signed up while it runs (kept in memory only);
 * it hands out the stand-in home server's info and roots to the accounts it is set up for (the
 * config's user, and a new user once setUpHomeServer is called), push settings, and the update
 * info from the config. Answers http://127.0.0.1:<port>/api/<action> as /work/plan/PROTOCOL.md says.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AccountService implements HttpHandler {
	static class User {
		final String email, password, name, token, secret;
		/** Whether the home server is set up for this account; a new user has none. */
		volatile boolean hasHome;

		User(String email, String password, String name, String token, String secret) {
			this.email = email;
			this.password = password;
			this.name = name;
			this.token = token;
			this.secret = secret;
		}

		Map<String, Object> record() {
			return StandIns.map("token", token, "secret", secret, "email", email, "name", name);
		}
	}

	final HttpServer server;
	private final HomeServer home;
	private final PushServer push;
	private final Properties config;
	private final Map<String, User> byEmail = new ConcurrentHashMap<String, User>();
	private final Map<String, User> byToken = new ConcurrentHashMap<String, User>();
	private final SecureRandom random = new SecureRandom();

	AccountService(int port, HomeServer home, PushServer push, Properties config) throws IOException {
		this.home = home;
		this.push = push;
		this.config = config;
		add(new User(config.getProperty("email"), config.getProperty("password"), config.getProperty("name"),
				config.getProperty("token"), config.getProperty("secret")));
		byEmail.get(config.getProperty("email").toLowerCase()).hasHome = true;
		server = StandIns.listen(port, this);
	}

	private void add(User u) {
		byEmail.put(u.email.toLowerCase(), u);
		byToken.put(u.token, u);
	}

	/**
	 * The user sets up the home server for this account, as its installer would, and the account's
	 * phones are told on the push channel; false for an unknown email.
	 */
	boolean setUpHomeServer(String email) {
		User u = byEmail.get(email.toLowerCase());
		if (u != null) {
			u.hasHome = true;
			push.localServerRefresh(u.token);
		}
		return u != null;
	}

	/** The user whose token and signature (over token + timestamp) the request carries, or null. */
	User userBySignature(Map<String, String> p) {
		String token = p.get("token"), timestamp = p.get("timestamp"), signature = p.get("signature");
		User u = token == null ? null : byToken.get(token);
		if (u == null || timestamp == null || signature == null)
			return null;
		return StandIns.sign(u.secret, token, timestamp).equalsIgnoreCase(signature) ? u : null;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String action = StandIns.action(ex);
			Map<String, String> p = StandIns.query(ex);
			if (action.equals("signin")) {
				User u = p.get("email") == null ? null : byEmail.get(p.get("email").toLowerCase());
				if (u == null || !u.password.equals(p.get("password")))
					StandIns.error(ex, 401, "Incorrect email or password");
				else
					StandIns.reply(ex, 200, u.record());
			} else if (action.equals("signup")) {
				signup(ex, p);
			} else if (userBySignature(p) == null) {
				StandIns.error(ex, 401, "Invalid credentials");
			} else if (action.equals("verify")) {
				StandIns.reply(ex, 200, userBySignature(p).record());
			} else if (action.equals("get_local_server_info") && !userBySignature(p).hasHome) {
				StandIns.reply(ex, 200, StandIns.map("local_server_infos", Arrays.asList()));
			} else if (action.equals("get_roots") && !userBySignature(p).hasHome) {
				StandIns.reply(ex, 200, StandIns.map("roots", Arrays.asList()));
			} else if (action.equals("get_local_server_info")) {
				Map<String, Object> info = StandIns.map("server_id", home.serverId, "drive_name", home.driveName,
						"platform", "Linux", "app_version", "1.0", "os_version", System.getProperty("os.version"),
						"api_version", "1.0", "is_online", true,
						"wan_info", StandIns.map("hosts", Arrays.asList(StandIns.HOST), "port",
								(long) home.server.getAddress().getPort(), "ssl_port", 0L),
						"root_info", home.fileMap(home.index.root()), "deleted", false);
				StandIns.reply(ex, 200, StandIns.map("local_server_infos", Arrays.asList(info)));
			} else if (action.equals("get_roots")) {
				StandIns.reply(ex, 200, StandIns.map("roots", Arrays.asList(home.fileMap(home.index.root()))));
			} else if (action.equals("get_update_info")) {
				StandIns.reply(ex, 200, StandIns.map("update_type", config.getProperty("update_type", "none"),
						"version", nonEmpty(config.getProperty("update_version")), "update_url", nonEmpty(config.getProperty("update_url"))));
			} else if (action.equals("get_settings")) {
				StandIns.reply(ex, 200, StandIns.map("push_host", StandIns.HOST, "push_port", (long) push.port(),
						"push_secret_key", config.getProperty("push_secret")));
			} else {
				StandIns.error(ex, 404, "Unknown action " + action);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StandIns.error(ex, 500, String.valueOf(e));
		}
	}

	private static String nonEmpty(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private void signup(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = p.get("fullname"), email = p.get("email"), pw = p.get("password"), pw2 = p.get("password_verify");
		String refusal = null;
		for (String v : new String[] { name, email, pw, pw2 })
			if (v == null || v.trim().length() == 0)
				refusal = "Please fill in every field";
		if (refusal == null && !pw.equals(pw2))
			refusal = "Passwords do not match";
		if (refusal == null && byEmail.containsKey(email.toLowerCase()))
			refusal = "That email address is already taken";
		if (refusal != null) {
			StandIns.error(ex, 400, refusal);
			return;
		}
		User u = new User(email.trim(), pw, name.trim(), new BigInteger(128, random).toString(16),
				new BigInteger(128, random).toString(16));
		add(u);
		StandIns.reply(ex, 200, u.record());
	}
}

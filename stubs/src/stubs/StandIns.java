/*
 * Stand-in starter: runs, on this machine only, the stand-ins for the app's outside servers
 * (the account service, the home media server serving a real folder, and the push channel),
 * following /work/plan/PROTOCOL.md. Also holds the helpers they share: config, JSON, signature, replies.
 *
 * Usage: java stubs.StandIns <account port> <home port> <push port> <folder> <config .properties>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandIns {
	public static final String HOST = "127.0.0.1";
	/** Bytes per second that file bodies are sent at, as over a slow link; 0 = as fast as possible. */
	public static volatile int sendRate = 0;

	final AccountService account;
	final HomeServer home;
	final PushServer push;
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();

	private StandIns(AccountService account, HomeServer home, PushServer push) {
		this.account = account;
		this.home = home;
		this.push = push;
	}

	/** Starts the three stand-ins on 127.0.0.1 (port 0 = any free one); the folder is rescanned every 2 s. */
	public static StandIns start(int accountPort, int homePort, int pushPort, File folder, File config)
			throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(config);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		final MediaIndex index = new MediaIndex(folder);
		PushServer push = new PushServer(pushPort, props);
		index.setListener(push);
		index.scan();
		HomeServer home = new HomeServer(homePort, index, props);
		AccountService account = new AccountService(accountPort, home, push, props);
		home.setUsers(account);
		final StandIns s = new StandIns(account, home, push);
		s.poller.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					index.scan();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2, 2, TimeUnit.SECONDS);
		return s;
	}

	/** The account service's port, which the app's domain setting points at. */
	public int accountPort() {
		return account.server.getAddress().getPort();
	}

	/** The home server is set up for this account (a user signed up while the stand-ins run has none). */
	public boolean setUpHomeServer(String email) {
		return account.setUpHomeServer(email);
	}

	/** The home server's and the push channel's ports, to start the stand-ins again on them. */
	public int homePort() {
		return home.server.getAddress().getPort();
	}

	public int pushPort() {
		return push.port();
	}

	public void stop() {
		poller.shutdownNow();
		account.server.stop(0);
		home.server.stop(0);
		push.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: stubs.StandIns <account port> <home port> <push port> <folder> <config>");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				new File(args[3]), new File(args[4]));
		System.out.println("stand-ins up: account " + HOST + ":" + args[0] + ", home " + HOST + ":" + args[1]
				+ ", push " + HOST + ":" + args[2] + ", folder " + args[3]);
	}

	// ---- shared helpers ----

	/** An HTTP server on 127.0.0.1 whose /api/<action> calls go to the handler. */
	static HttpServer listen(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
		server.createContext("/api/", handler);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-http");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		return server;
	}

	static String action(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.indexOf("/api/") + 5);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null)
			return params;
		try {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return params;
	}

	static long longParam(Map<String, String> params, String key, long dflt) {
		try {
			return Long.parseLong(params.get(key));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Lowercase hex of HMAC-SHA1(key = secret, message = token + timestamp). */
	static String sign(String secret, String token, String timestamp) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			byte[] sig = mac.doFinal((token + timestamp).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : sig)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void reply(HttpExchange ex, int status, Object json) throws IOException {
		byte[] body = json(json).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void error(HttpExchange ex, int status, String message) throws IOException {
		reply(ex, status, map("error", message));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Sends bytes [data or file] with Accept-Ranges; a single "bytes=a-[b]" or "bytes=-n" range
	 * gets 206 and Content-Range, a range past the end 416.
	 */
	static void sendBytes(HttpExchange ex, String type, File file, byte[] data) throws IOException {
		long total = data != null ? data.length : file.length();
		long start = 0, end = total - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String spec = range.substring(6).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					start = Math.max(0, total - Long.parseLong(spec.substring(1)));
				} else if (dash > 0) {
					start = Long.parseLong(spec.substring(0, dash));
					if (dash < spec.length() - 1)
						end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
				}
				status = 206;
			} catch (NumberFormatException e) {
				// a malformed range is ignored: the whole body is sent
			}
			if (status == 206 && (start >= total || start > end)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
		}
		long length = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (status == 206)
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		OutputStream out = ex.getResponseBody();
		try {
			if (data != null) {
				out.write(data, (int) start, (int) length);
			} else {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					raf.seek(start);
					byte[] buf = new byte[65536];
					while (length > 0) {
						int n = raf.read(buf, 0, (int) Math.min(sendRate > 0 ? 16384 : buf.length, length));
						if (n < 0)
							break;
						out.write(buf, 0, n);
						length -= n;
						if (sendRate > 0) {
							out.flush();
							try {
								Thread.sleep(n * 1000L / sendRate);
							} catch (InterruptedException e) {
								throw new IOException(e);
							}
						}
					}
				} finally {
					raf.close();
				}
			}
		} finally {
			out.close();
		}
	}

	/** Writes maps, lists, strings, numbers, booleans and null as JSON. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, o);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void writeJson(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			// null values are left out: the app's parsers then use their defaults
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				if (e.getValue() == null)
					continue;
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				writeJson(sb, e.getKey());
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			Iterator<Object> it = ((Collection<Object>) o).iterator();
			while (it.hasNext()) {
				writeJson(sb, it.next());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}
}

/*
 * Stand-in for the push server: a plain TCP listener on 127.0.0.1 speaking the app's PushHandler
 * framing (JSON text, each frame ended by NUL). It takes "subscribe" (push secret checked) and
 * "heartbeat" frames; when a scan finds the served folder changed it sends subscribers
 * "metadata_updates" for the changed categories (songs, playlists, photos, videos resync) and
 * "local_server_refresh" (roots, folder views and combined nodes refresh); when the account service
 * sets the home server up for an account, that account's phones get "local_server_refresh".
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer implements MediaIndex.Listener {
	private final ServerSocket listener;
	private final String serverId, secret;
	private final List<Socket> clients = new ArrayList<Socket>();
	/** Subscribed sockets and the client id (the account's token) each subscribed with. */
	private final Map<Socket, String> subscribers = new HashMap<Socket, String>();

	PushServer(int port, Properties config) throws IOException {
		serverId = config.getProperty("server_id", "stub-1");
		secret = config.getProperty("push_secret");
		listener = new ServerSocket(port, 50, InetAddress.getByName(StandIns.HOST));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket s = listener.accept();
						synchronized (clients) {
							clients.add(s);
						}
						Thread reader = new Thread(new Runnable() {
							public void run() {
								read(s);
							}
						}, "push-client");
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "push-accept");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return listener.getLocalPort();
	}

	private static String field(String frame, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(frame);
		return m.find() ? m.group(1) : null;
	}

	/** Reads NUL-ended frames until the client goes; a subscribe with a wrong secret is dropped. */
	private void read(Socket s) {
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if (b != 0) {
					frame.write(b);
					continue;
				}
				String text = frame.toString();
				frame.reset();
				if ("subscribe".equals(field(text, "command"))) {
					if (secret == null || !secret.equals(field(text, "secret_key")))
						break;
					synchronized (subscribers) {
						subscribers.put(s, field(text, "client_id"));
					}
				}
				// heartbeats need no answer
			}
		} catch (IOException e) {
			// client gone
		}
		drop(s);
	}

	private void drop(Socket s) {
		synchronized (subscribers) {
			subscribers.remove(s);
		}
		synchronized (clients) {
			clients.remove(s);
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	public void changed(Set<String> categories) {
		List<String> frames = new ArrayList<String>();
		if (!categories.isEmpty())
			frames.add(StandIns.json(StandIns.map("body", StandIns.map("command", "metadata_updates",
					"server_id", serverId, "categories", new ArrayList<String>(new TreeSet<String>(categories))))));
		frames.add(refreshFrame());
		send(frames, null);
	}

	/** Tells the phones of the account with this token to refresh their home server info. */
	void localServerRefresh(String token) {
		send(Arrays.asList(refreshFrame()), token);
	}

	private String refreshFrame() {
		return StandIns.json(StandIns.map("body", StandIns.map("command", "local_server_refresh", "server_id", serverId)));
	}

	/** Sends the frames to the subscribers with this client id, or to all with null. */
	private void send(List<String> frames, String clientId) {
		List<Socket> targets = new ArrayList<Socket>();
		synchronized (subscribers) {
			for (Map.Entry<Socket, String> e : subscribers.entrySet())
				if (clientId == null || clientId.equals(e.getValue()))
					targets.add(e.getKey());
		}
		for (Socket s : targets) {
			try {
				synchronized (s) {
					OutputStream out = s.getOutputStream();
					for (String f : frames) {
						out.write(f.getBytes());
						out.write(0);
					}
					out.flush();
				}
			} catch (IOException e) {
				drop(s);
			}
		}
	}

	void close() {
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		List<Socket> all;
		synchronized (clients) {
			all = new ArrayList<Socket>(clients);
		}
		for (Socket s : all)
			drop(s);
	}
}

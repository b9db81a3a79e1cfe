package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the stand-in home server that the app's jobs rest on: file ids that cached files,
 * playlists and nodes refer to stay put across a rescan and a restart; resumed downloads get the
 * bytes and Content-Range they parse; the sync tasks' paging ends and later passes see only changes.
 */
public class HomeServerRulesTest {
	private static final String TOKEN = "tok", SECRET = "sec";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder, config;
	private StandIns servers;

	@Before
	public void setUp() throws IOException {
		folder = tmp.newFolder("media");
		config = tmp.newFile("stubs.properties");
		write(config, "email=a@b.c\npassword=pw\nname=A\ntoken=" + TOKEN + "\nsecret=" + SECRET
				+ "\nserver_id=s1\ndrive_name=Home\npush_secret=p\n");
		write(new File(folder, "Artist/Album/01 One.mp3"), "one");
		write(new File(folder, "Artist/Album/02 Two.mp3"), "two");
		write(new File(folder, "Artist/Album/03 Three.mp3"), "three");
		write(new File(folder, "notes.txt"), "0123456789");
		servers = StandIns.start(0, 0, 0, folder, config);
	}

	@After
	public void tearDown() {
		if (servers != null)
			servers.stop();
	}

	@Test
	public void idsStayAcrossRescanAndRestart() throws Exception {
		Map<String, Long> before = ids(get("list", "file_id=1").body);
		Map<String, Long> songs = songIds();

		// A file that sorts first arrives, then the server restarts on the same folder.
		servers.stop();
		write(new File(folder, "Artist/Album/00 Intro.mp3"), "intro");
		new File(folder, "Artist/Album/02 Two.mp3").delete();
		servers = StandIns.start(0, 0, 0, folder, config);

		Map<String, Long> after = ids(get("list", "file_id=1").body);
		assertEquals(before, after);
		Map<String, Long> songsAfter = songIds();
		assertEquals(songs.get("01 One.mp3"), songsAfter.get("01 One.mp3"));
		assertEquals(songs.get("03 Three.mp3"), songsAfter.get("03 Three.mp3"));
		assertFalse(songs.containsValue(songsAfter.get("00 Intro.mp3")));

		// A path that comes back gets its old id again.
		write(new File(folder, "Artist/Album/02 Two.mp3"), "two again");
		servers.home.index.scan();
		assertEquals(songs.get("02 Two.mp3"), songIds().get("02 Two.mp3"));
	}

	@Test
	public void rangesAnswerAsResumedDownloadsParse() throws Exception {
		long id = ids(get("list", "file_id=1").body).get("notes.txt");
		Reply full = get("download", "file_id=" + id);
		assertEquals(200, full.status);
		assertEquals("0123456789", full.body);
		assertEquals("bytes", full.headers.get("Accept-Ranges"));

		Reply tail = get("download", "file_id=" + id, "bytes=4-");
		assertEquals(206, tail.status);
		assertEquals("bytes 4-9/10", tail.headers.get("Content-Range"));
		assertEquals("10", tail.headers.get("Content-Range").substring(tail.headers.get("Content-Range").lastIndexOf('/') + 1));
		assertEquals("456789", tail.body);

		Reply middle = get("stream", "file_id=" + id, "bytes=2-4");
		assertEquals("bytes 2-4/10", middle.headers.get("Content-Range"));
		assertEquals("234", middle.body);
		assertEquals("3", middle.headers.get("Content-Length"));

		assertEquals("89", get("stream", "file_id=" + id, "bytes=-2").body);
		assertEquals(416, get("download", "file_id=" + id, "bytes=10-").status);
		assertEquals(404, get("download", "file_id=1").status);
	}

	@Test
	public void pagingEndsAndLaterPassesSeeOnlyChanges() throws Exception {
		Reply first = get("get_songs", "mtime=0&start_id=0&page_size=2");
		List<Long> page1 = itemIds(first.body);
		assertEquals(2, page1.size());
		assertTrue(page1.get(0) < page1.get(1));
		List<Long> page2 = itemIds(get("get_songs", "mtime=0&start_id=" + page1.get(1) + "&page_size=2").body);
		assertEquals(1, page2.size());
		assertTrue(page2.get(0) > page1.get(1));
		assertTrue(itemIds(get("get_songs", "mtime=0&start_id=" + page2.get(0) + "&page_size=2").body).isEmpty());

		long lastSynced = number(first.body, "last_synced");
		assertTrue(itemIds(get("get_songs", "mtime=" + lastSynced + "&start_id=0&page_size=200").body).isEmpty());

		write(new File(folder, "Artist/Album/04 Four.mp3"), "four");
		new File(folder, "Artist/Album/01 One.mp3").delete();
		servers.home.index.scan();
		String changes = get("get_songs", "mtime=" + lastSynced + "&start_id=0&page_size=200").body;
		List<Long> changed = itemIds(changes);
		assertEquals(2, changed.size());
		assertEquals(page1.get(0), changed.get(0));
		assertTrue(changes.contains("\"id\":" + page1.get(0) + ",\"deleted\":true"));
		// A first pass (mtime 1) gets no tombstones.
		assertFalse(get("get_songs", "mtime=1&start_id=0&page_size=200").body.contains("\"deleted\":true"));
	}

	// ---- helpers ----

	private static class Reply {
		int status;
		String body;
		Map<String, String> headers = new HashMap<String, String>();
	}

	private Map<String, Long> songIds() throws IOException {
		Map<String, Long> ids = new HashMap<String, Long>();
		Matcher m = Pattern.compile("\"local_server_file_id\":(\\d+),[^}]*?\"name\":\"([^\"]*)\"")
				.matcher(get("get_songs", "mtime=0&start_id=0&page_size=200").body);
		while (m.find())
			ids.put(m.group(2), Long.parseLong(m.group(1)));
		return ids;
	}

	private static Map<String, Long> ids(String files) {
		Map<String, Long> ids = new HashMap<String, Long>();
		Matcher m = Pattern.compile("\"local_server_file_id\":(\\d+),[^}]*?\"name\":\"([^\"]*)\"").matcher(files);
		while (m.find())
			ids.put(m.group(2), Long.parseLong(m.group(1)));
		return ids;
	}

	/** Top-level item ids of a sync page (the "id" right after each item's opening brace). */
	private static List<Long> itemIds(String page) {
		List<Long> ids = new ArrayList<Long>();
		Matcher m = Pattern.compile("\\{\"id\":(\\d+)").matcher(page);
		while (m.find())
			ids.add(Long.parseLong(m.group(1)));
		return ids;
	}

	private static long number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(json);
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	private Reply get(String action, String query) throws IOException {
		return get(action, query, null);
	}

	private Reply get(String action, String query, String range) throws IOException {
		String ts = Long.toString(System.currentTimeMillis());
		URL url = new URL("http://127.0.0.1:" + servers.home.server.getAddress().getPort() + "/api/" + action + "?"
				+ query + "&server_id=s1&token=" + TOKEN + "&timestamp=" + ts + "&signature=" + StandIns.sign(SECRET, TOKEN, ts));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (range != null)
			c.setRequestProperty("Range", range);
		Reply r = new Reply();
		r.status = c.getResponseCode();
		for (String h : new String[] { "Content-Range", "Accept-Ranges", "Content-Length" })
			r.headers.put(h, c.getHeaderField(h));
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
		}
		r.body = out.toString("UTF-8");
		assertNotNull(r.body);
		return r;
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}

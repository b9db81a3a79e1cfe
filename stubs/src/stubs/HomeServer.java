/*
 * Stand-in for the person's home media server (a small working replacement): serves a real folder
 * at http://127.0.0.1:<port>/api/<action> as /work/plan/PROTOCOL.md says. Everything is computed
 * from the files on disk: listings, songs (tags read with jaudiotagger, else from the file and
 * folder names), photos, videos, playlists from .m3u, folder nodes, byte ranges, JPEG thumbnails.
 * Left out: transcoding and video frames (a video without an image has no thumbnail: 404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import stubs.MediaIndex.Entry;

public class HomeServer implements HttpHandler {
	private static final List<String> CAN_OPEN = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "mp4", "m4v", "3gp", "3gpp");
	private static final Map<String, String> MIME = new HashMap<String, String>();
	static {
		String[] m = { "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
				"wav", "audio/x-wav", "flac", "audio/flac", "jpg", "image/jpeg", "jpeg", "image/jpeg",
				"png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "mp4", "video/mp4", "m4v",
				"video/mp4", "mov", "video/quicktime", "3gp", "video/3gpp", "flv", "video/x-flv",
				"pdf", "application/pdf", "txt", "text/plain", "m3u", "audio/x-mpegurl" };
		for (int i = 0; i < m.length; i += 2)
			MIME.put(m[i], m[i + 1]);
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	final HttpServer server;
	final MediaIndex index;
	final String serverId, driveName;
	private AccountService users;
	/** Song tags by "id:mtime", so a changed file is read again. */
	private final Map<String, Map<String, Object>> tagCache = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());

	HomeServer(int port, MediaIndex index, Properties config) throws IOException {
		this.index = index;
		serverId = config.getProperty("server_id", "stub-1");
		driveName = config.getProperty("drive_name", serverId);
		server = StandIns.listen(port, this);
	}

	void setUsers(AccountService users) {
		this.users = users;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String action = StandIns.action(ex);
			Map<String, String> p = StandIns.query(ex);
			if (action.equals("ping")) {
				ex.sendResponseHeaders(serverId.equals(p.get("server_id")) ? 200 : 404, -1);
				ex.close();
				return;
			}
			if (users.userBySignature(p) == null) {
				StandIns.error(ex, 401, "Invalid signature");
				return;
			}
			dispatch(ex, action, p);
		} catch (Exception e) {
			e.printStackTrace();
			StandIns.error(ex, 500, String.valueOf(e));
		}
	}

	private void dispatch(HttpExchange ex, String action, Map<String, String> p) throws IOException {
		Entry e = index.get(StandIns.longParam(p, "file_id", -1));
		if (action.equals("list")) {
			if (e == null || !e.dir) {
				StandIns.error(ex, 404, "No such folder");
				return;
			}
			List<Object> files = new ArrayList<Object>();
			for (Entry c : index.children(e))
				files.add(fileMap(c));
			StandIns.reply(ex, 200, StandIns.map("files", files));
		} else if (action.equals("info")) {
			if (e == null) {
				StandIns.error(ex, 404, "No such file");
				return;
			}
			Map<String, Object> m = fileMap(e);
			if ("true".equals(p.get("include_ancestors"))) {
				List<Object> ancestors = new ArrayList<Object>();
				for (Entry a = index.parent(e); a != null && a.id != 1; a = index.parent(a))
					ancestors.add(0, fileMap(a));
				m.put("ancestors", ancestors);
			}
			StandIns.reply(ex, 200, m);
		} else if (action.startsWith("get_") && SYNC_KEYS.contains(action.substring(4))) {
			StandIns.reply(ex, 200, changes(action.substring(4), p));
		} else if (action.equals("get_video_nodes") || action.equals("get_combined_aggregate_nodes")) {
			nodes(ex, action.equals("get_video_nodes"), p);
		} else if (action.equals("get_media_info")) {
			if (e == null || e.dir) {
				StandIns.error(ex, 404, "No such file");
				return;
			}
			Map<String, Object> m = StandIns.map("target_format", e.ext(), "target_extension", e.ext(),
					"needs_transcode", false, "can_open", CAN_OPEN.contains(e.ext()), "is_drm", false);
			if (e.category() == MediaIndex.VIDEO)
				m.put("video_info", video(e));
			StandIns.reply(ex, 200, m);
		} else if (action.equals("get_storage_info")) {
			StandIns.reply(ex, 200, StandIns.map("storage_left", index.root.getUsableSpace()));
		} else if (action.equals("upload")) {
			upload(ex, p);
		} else if (action.equals("download") || action.equals("stream")) {
			if (e == null || e.dir || !index.file(e).isFile()) { // gone from the folder since the last scan
				StandIns.error(ex, 404, "No such file");
				return;
			}
			String type = MIME.get(e.ext());
			StandIns.sendBytes(ex, type == null ? "application/octet-stream" : type, index.file(e), null);
		} else if (action.equals("thumbnail") || action.equals("preview")) {
			image(ex, action.equals("thumbnail"), p);
		} else {
			StandIns.error(ex, 404, "Unknown action " + action);
		}
	}

	/** The file map the app's ZumoFile reads; the root is named after the drive. */
	Map<String, Object> fileMap(Entry e) {
		Entry parent = index.parent(e);
		Map<String, Object> m = StandIns.map("server_id", serverId, "local_server_file_id", e.id,
				"local_server_parent_id", parent == null ? -1L : parent.id, "local_modified", e.mtime / 1000,
				"size", e.size, "name", e.id == 1 ? driveName : e.name(), "type", e.dir ? "folder" : "file",
				"category", e.category());
		if (e.deleted)
			m.put("deleted", true);
		return m;
	}

	// ---- "changed since" lists ----

	private static final List<String> SYNC_KEYS = Arrays.asList("songs", "photos", "videos", "playlists", "albums");

	/**
	 * Items whose change time is after mtime (all live ones when mtime <= 1, which never resets),
	 * with id > start_id, ascending, at most page_size; an empty page ends the client's paging.
	 */
	Map<String, Object> changes(String key, Map<String, String> p) throws IOException {
		long mtime = StandIns.longParam(p, "mtime", 0);
		long startId = StandIns.longParam(p, "start_id", 0);
		long pageSize = StandIns.longParam(p, "page_size", 200);
		if (pageSize <= 0)
			pageSize = 200;
		long now = index.stamp();
		List<Object> items = new ArrayList<Object>();
		for (Entry e : index.all()) {
			if (items.size() >= pageSize)
				break;
			if (e.id <= startId || !kind(key, e))
				continue;
			long changed = key.equals("albums") ? albumChanged(e) : e.ctime;
			if (mtime <= 1 ? e.deleted : changed <= mtime)
				continue;
			items.add(e.deleted ? StandIns.map("id", e.id, "deleted", true, "file_info", fileMap(e)) : item(key, e));
		}
		return StandIns.map("status", 200L, "last_synced", now, key, items);
	}

	private boolean kind(String key, Entry e) {
		if (key.equals("albums"))
			return e.dir && e.id != 1 && (e.deleted || album(e) != null);
		if (key.equals("playlists"))
			return e.isPlaylist();
		int c = e.dir ? -1 : e.category();
		return key.equals("songs") ? c == MediaIndex.MUSIC : key.equals("photos") ? c == MediaIndex.PHOTO : c == MediaIndex.VIDEO;
	}

	private Map<String, Object> item(String key, Entry e) throws IOException {
		if (key.equals("songs"))
			return song(e);
		if (key.equals("photos"))
			return photo(e);
		if (key.equals("videos"))
			return video(e);
		if (key.equals("albums"))
			return album(e);
		return StandIns.map("id", e.id, "name", e.name().replaceFirst("\\.[^.]*$", ""), "deleted", false,
				"tracks", tracks(e));
	}

	Map<String, Object> song(Entry e) {
		String cacheKey = e.id + ":" + e.mtime;
		Map<String, Object> m = tagCache.get(cacheKey);
		if (m != null)
			return m;
		String title = null, artist = null, album = null, albumArtist = null, genre = null;
		long track = 0, disk = 0, length = 0;
		try {
			AudioFile af = AudioFileIO.read(index.file(e));
			length = af.getAudioHeader().getTrackLength();
			Tag tag = af.getTag();
			if (tag != null) {
				title = tag.getFirst(FieldKey.TITLE);
				artist = tag.getFirst(FieldKey.ARTIST);
				album = tag.getFirst(FieldKey.ALBUM);
				albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
				genre = tag.getFirst(FieldKey.GENRE);
				track = number(tag.getFirst(FieldKey.TRACK));
				disk = number(tag.getFirst(FieldKey.DISC_NO));
			}
		} catch (Exception ignored) {
			// not a file jaudiotagger reads: the names below stand in
		}
		// Without tags: Artist/Album/Title.mp3
		Entry folder = index.parent(e);
		Entry upper = folder == null ? null : index.parent(folder);
		if (empty(title)) {
			// "01 Title.mp3": track 1, title "Title"
			title = e.name().replaceFirst("\\.[^.]*$", "");
			if (track == 0 && title.matches("\\d+[ ._-]+.*\\S.*")) {
				track = number(title);
				title = title.replaceFirst("^\\d+[ ._-]+", "");
			}
		}
		if (empty(album) && folder != null && folder.id != 1)
			album = folder.name();
		if (empty(artist) && upper != null && upper.id != 1)
			artist = upper.name();
		m = StandIns.map("id", e.id, "deleted", false, "title", title, "artist", artist, "album", album,
				"album_artist", empty(albumArtist) ? null : albumArtist, "genre", empty(genre) ? null : genre,
				"track", track, "disk", disk, "length", length, "drm", false, "file_info", fileMap(e));
		tagCache.put(cacheKey, m);
		return m;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Leading digits of "3" or "3/12"; 0 when there are none. */
	private static long number(String s) {
		String digits = s == null ? "" : s.trim().replaceFirst("^(\\d*).*$", "$1");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	Map<String, Object> photo(Entry e) {
		int[] size = imageSize(index.file(e));
		Entry folder = index.parent(e);
		return StandIns.map("id", e.id, "deleted", false, "date_taken", e.mtime / 1000, "width", (long) size[0],
				"height", (long) size[1], "mime_type", MIME.get(e.ext()), "album", folder.id == 1 ? null : folder.name(),
				"album_id", folder.id, "file_info", fileMap(e));
	}

	/** A video leaf (width and height 0: not probed) or, for a folder, a node (-1 x -1). */
	Map<String, Object> video(Entry e) {
		long side = e.dir ? -1 : 0;
		Entry folder = index.parent(e);
		return StandIns.map("id", e.id, "deleted", false, "length", 0L, "width", side, "height", side,
				"relative_path", e.path, "audio_streams", new ArrayList<String>(), "subtitle_streams",
				new ArrayList<String>(), "album", folder == null || folder.id == 1 ? null : folder.name(),
				"album_id", folder == null ? -1L : folder.id, "date_taken", e.mtime / 1000, "drm", false,
				"file_info", fileMap(e));
	}

	/** A folder with photos or videos directly in it, as a photo album; null for other folders. */
	private Map<String, Object> album(Entry dir) {
		List<Long> photos = new ArrayList<Long>(), videos = new ArrayList<Long>();
		long earliest = Long.MAX_VALUE, latest = 0;
		for (Entry c : index.children(dir)) {
			if (c.dir || (c.category() != MediaIndex.PHOTO && c.category() != MediaIndex.VIDEO))
				continue;
			(c.category() == MediaIndex.PHOTO ? photos : videos).add(c.id);
			earliest = Math.min(earliest, c.mtime / 1000);
			latest = Math.max(latest, c.mtime / 1000);
		}
		if (photos.isEmpty() && videos.isEmpty())
			return null;
		return StandIns.map("id", dir.id, "folder_id", dir.id, "name", dir.name(), "deleted", false, "photos", photos,
				"videos", videos, "cover_file_id", photos.isEmpty() ? videos.get(0) : photos.get(0),
				"earliest_timestamp", earliest, "latest_timestamp", latest);
	}

	/** An album changes with its folder and with any file directly in it (tombstones included). */
	private long albumChanged(Entry dir) {
		long changed = dir.ctime;
		for (Entry c : index.all())
			if (c.id != 1 && c.parentPath().equals(dir.path) && !c.dir)
				changed = Math.max(changed, c.ctime);
		return changed;
	}

	/** Ids of the songs a .m3u lists that exist here (paths relative to the list's folder or the root). */
	private List<Long> tracks(Entry playlist) throws IOException {
		List<Long> ids = new ArrayList<Long>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(index.file(playlist)), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim().replace('\\', '/');
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String dir = playlist.parentPath();
				Entry song = index.byPath(line.startsWith("/") ? line.substring(1) : normalize(dir.length() == 0 ? line : dir + "/" + line));
				if (song != null && !song.dir && song.category() == MediaIndex.MUSIC)
					ids.add(song.id);
			}
		} finally {
			in.close();
		}
		return ids;
	}

	/** Resolves "." and ".." segments; null when the path climbs out of the root. */
	private static String normalize(String path) {
		List<String> parts = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() == 0 || s.equals("."))
				continue;
			if (s.equals("..")) {
				if (parts.isEmpty())
					return null;
				parts.remove(parts.size() - 1);
			} else {
				parts.add(s);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
			sb.append(sb.length() == 0 ? "" : "/").append(s);
		return sb.toString();
	}

	// ---- folder trees ----

	/** Children of parent_id (-1 = the root): folders holding videos (or photos too) and such files. */
	private void nodes(HttpExchange ex, boolean videosOnly, Map<String, String> p) throws IOException {
		long parentId = StandIns.longParam(p, "parent_id", -1);
		Entry parent = parentId == -1 ? index.root() : index.get(parentId);
		if (parent == null || !parent.dir) {
			StandIns.error(ex, 404, "No such node");
			return;
		}
		int[] cats = videosOnly ? new int[] { MediaIndex.VIDEO } : new int[] { MediaIndex.VIDEO, MediaIndex.PHOTO };
		List<Object> children = new ArrayList<Object>();
		for (Entry c : index.children(parent)) {
			boolean wanted = c.dir ? index.holds(c, cats) : (c.category() == MediaIndex.VIDEO || (!videosOnly && c.category() == MediaIndex.PHOTO));
			if (!wanted)
				continue;
			children.add(videosOnly ? video(c) : StandIns.map("id", c.id, "parent_id", parentId,
					"relative_path", c.path, "deleted", false, "file_info", fileMap(c)));
		}
		StandIns.reply(ex, 200, StandIns.map("children", children));
	}

	// ---- upload ----

	private void upload(HttpExchange ex, Map<String, String> p) throws IOException {
		// The file's path under the root, name included; ".." and hidden names are refused.
		String raw = p.get("path") == null ? "" : p.get("path").replace('\\', '/');
		String path = normalize(raw);
		if (!"POST".equals(ex.getRequestMethod()) || ("/" + raw + "/").contains("/../") || path == null
				|| path.length() == 0 || path.contains("/.") || path.startsWith(".")) {
			StandIns.error(ex, 400, "Bad upload path");
			return;
		}
		File target = new File(index.root, path);
		if (target.isDirectory()) {
			StandIns.error(ex, 400, "A folder has that name");
			return;
		}
		target.getParentFile().mkdirs();
		File tmp = new File(target.getParentFile(), "." + target.getName() + ".part");
		InputStream in = ex.getRequestBody();
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(target)) {
			tmp.delete();
			StandIns.error(ex, 500, "Cannot write " + path);
			return;
		}
		index.scan();
		StandIns.reply(ex, 200, StandIns.map("file_info", fileMap(index.byPath(path))));
	}

	// ---- images ----

	private void image(HttpExchange ex, boolean thumbnail, Map<String, String> p) throws IOException {
		long id = StandIns.longParam(p, "file_id", StandIns.longParam(p, "video_node_id",
				StandIns.longParam(p, "combined_aggregate_node_id", -1)));
		Entry e = index.get(id);
		BufferedImage img = e == null ? null : sourceImage(e);
		if (img == null) {
			StandIns.error(ex, 404, "No image");
			return;
		}
		long maxW = StandIns.longParam(p, "max_width", -1), maxH = StandIns.longParam(p, "max_height", -1);
		if (maxW <= 0)
			maxW = thumbnail ? 160 : 640;
		if (maxH <= 0)
			maxH = thumbnail ? 160 : 784;
		double scale = Math.min(1.0, Math.min((double) maxW / img.getWidth(), (double) maxH / img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		StandIns.sendBytes(ex, "image/jpeg", null, bytes.toByteArray());
	}

	/** A photo itself; a song's embedded art or its folder's cover; a folder's first photo. */
	private BufferedImage sourceImage(Entry e) {
		try {
			if (e.dir) {
				for (Entry c : index.children(e))
					if (!c.dir && c.category() == MediaIndex.PHOTO)
						return sourceImage(c);
				for (Entry c : index.children(e))
					if (c.dir && index.holds(c, MediaIndex.PHOTO))
						return sourceImage(c);
				return null;
			}
			if (e.category() == MediaIndex.PHOTO)
				return ImageIO.read(index.file(e));
			if (e.category() == MediaIndex.MUSIC) {
				try {
					Tag tag = AudioFileIO.read(index.file(e)).getTag();
					Artwork art = tag == null ? null : tag.getFirstArtwork();
					if (art != null && art.getBinaryData() != null)
						return ImageIO.read(new ByteArrayInputStream(art.getBinaryData()));
				} catch (Exception ignored) {
					// no readable tag: try the folder's cover
				}
				for (Entry c : index.children(index.parent(e))) {
					String n = c.name().toLowerCase();
					if (c.category() == MediaIndex.PHOTO && (n.startsWith("cover.") || n.startsWith("folder.")))
						return ImageIO.read(index.file(c));
				}
			}
		} catch (IOException ignored) {
			// unreadable image: none
		}
		return null;
	}

	/** Pixel size from the image header, {-1, -1} when unreadable. */
	private static int[] imageSize(File f) {
		try {
			ImageInputStream in = ImageIO.createImageInputStream(f);
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (readers.hasNext()) {
					ImageReader r = readers.next();
					r.setInput(in);
					return new int[] { r.getWidth(0), r.getHeight(0) };
				}
			} finally {
				in.close();
			}
		} catch (Exception ignored) {
			// unreadable: unknown size
		}
		return new int[] { -1, -1 };
	}
}

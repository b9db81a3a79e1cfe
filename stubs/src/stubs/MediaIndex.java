/*
 * Part of the stand-in home media server: the index of the served folder. Gives each path a
 * stable file id (root = 1), kept in the folder's hidden ".stand-in-index" file so ids survive a
 * rescan and a restart, records when each entry last changed (scan clock, seconds) and keeps
 * deleted paths as tombstones, so the app's sync tasks can page "changed since".
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaIndex {
	/** FileCategory ordinals and names as the app has them. */
	static final int MUSIC = 0, OTHER = 1, PHOTO = 2, DOCUMENT = 3, VIDEO = 4;
	static final String[] CATEGORY_NAMES = { "Music", "Other", "Photo", "Document", "Video" };
	private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac", "wma");
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final List<String> MOVIE = Arrays.asList("mp4", "m4v", "mov", "3gp", "3gpp", "avi", "mkv", "flv", "wmv");
	private static final List<String> DOCS = Arrays.asList("pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "rtf");
	static final String INDEX_NAME = ".stand-in-index";

	interface Listener {
		/** Called after a scan that changed anything, with the category names that changed. */
		void changed(Set<String> categories);
	}

	static class Entry {
		final long id;
		final String path; // relative to the root, '/'-separated, "" for the root
		boolean dir, deleted;
		long mtime, size, ctime; // mtime ms, ctime = scan time of the last change, seconds

		Entry(long id, String path) {
			this.id = id;
			this.path = path;
		}

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		String parentPath() {
			int slash = path.lastIndexOf('/');
			return slash < 0 ? "" : path.substring(0, slash);
		}

		String ext() {
			String n = name();
			int dot = n.lastIndexOf('.');
			return dot < 0 ? "" : n.substring(dot + 1).toLowerCase();
		}

		int category() {
			if (dir)
				return OTHER;
			String e = ext();
			return AUDIO.contains(e) ? MUSIC : IMAGE.contains(e) ? PHOTO : MOVIE.contains(e) ? VIDEO
					: DOCS.contains(e) ? DOCUMENT : OTHER;
		}

		boolean isPlaylist() {
			return !dir && (ext().equals("m3u") || ext().equals("m3u8"));
		}
	}

	final File root;
	private final File indexFile;
	private final Map<String, Entry> byPath = new HashMap<String, Entry>();
	private final TreeMap<Long, Entry> byId = new TreeMap<Long, Entry>();
	private long nextId = 2, stamped;
	private Listener listener;

	public MediaIndex(File root) throws IOException {
		this.root = root.getCanonicalFile();
		indexFile = new File(this.root, INDEX_NAME);
		if (indexFile.exists())
			load();
		if (!byPath.containsKey(""))
			add(new Entry(1, ""));
		byPath.get("").dir = true;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	private void add(Entry e) {
		byPath.put(e.path, e);
		byId.put(e.id, e);
		nextId = Math.max(nextId, e.id + 1);
	}

	private void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t", 7);
				if (f.length < 7)
					continue;
				Entry e = new Entry(Long.parseLong(f[0]), f[6]);
				e.ctime = Long.parseLong(f[1]);
				e.mtime = Long.parseLong(f[2]);
				e.size = Long.parseLong(f[3]);
				e.deleted = f[4].equals("1");
				e.dir = f[5].equals("1");
				add(e);
			}
		} finally {
			in.close();
		}
	}

	private void save() throws IOException {
		File tmp = new File(root, INDEX_NAME + ".tmp");
		Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
		try {
			for (Entry e : byId.values())
				out.write(e.id + "\t" + e.ctime + "\t" + e.mtime + "\t" + e.size + "\t" + (e.deleted ? 1 : 0)
						+ "\t" + (e.dir ? 1 : 0) + "\t" + e.path + "\n");
		} finally {
			out.close();
		}
		if (!tmp.renameTo(indexFile))
			throw new IOException("cannot write " + indexFile);
	}

	/**
	 * Walks the folder: new paths get the next id, known paths keep theirs, changed or
	 * reappearing ones get a new change time, vanished ones become tombstones. Tells the listener
	 * what changed. Returns the changed category names (a .m3u counts as Music: playlists).
	 */
	public synchronized Set<String> scan() throws IOException {
		// Later than any last_synced handed out, so a pass never misses a change made after it.
		long now = Math.max(System.currentTimeMillis() / 1000, stamped + 1);
		Set<String> seen = new HashSet<String>();
		Set<String> categories = new HashSet<String>();
		byPath.get("").mtime = root.lastModified();
		boolean changed = walk(root, "", now, seen, categories);
		for (Entry e : byId.values()) {
			if (e.id != 1 && !e.deleted && !seen.contains(e.path)) {
				e.deleted = true;
				e.ctime = now;
				changed = true;
				note(e, categories);
			}
		}
		if (changed) {
			save();
			if (listener != null)
				listener.changed(categories);
		}
		return categories;
	}

	private boolean walk(File dir, String rel, long now, Set<String> seen, Set<String> categories) {
		boolean changed = false;
		File[] files = dir.listFiles();
		if (files == null)
			return false;
		for (File f : files) {
			if (f.getName().startsWith("."))
				continue;
			String path = rel.length() == 0 ? f.getName() : rel + "/" + f.getName();
			seen.add(path);
			Entry e = byPath.get(path);
			boolean isDir = f.isDirectory();
			long size = isDir ? 0 : f.length();
			if (e == null) {
				e = new Entry(nextId, path);
				add(e);
			} else if (!e.deleted && e.dir == isDir && e.mtime == f.lastModified() && e.size == size) {
				if (isDir)
					changed |= walk(f, path, now, seen, categories);
				continue;
			}
			e.dir = isDir;
			e.deleted = false;
			e.mtime = f.lastModified();
			e.size = size;
			e.ctime = now;
			changed = true;
			note(e, categories);
			if (isDir)
				walk(f, path, now, seen, categories);
		}
		return changed;
	}

	private static void note(Entry e, Set<String> categories) {
		if (!e.dir)
			categories.add(CATEGORY_NAMES[e.isPlaylist() ? MUSIC : e.category()]);
	}

	/** The server clock (seconds) for a sync reply's last_synced; later scans stamp changes after it. */
	synchronized long stamp() {
		stamped = Math.max(stamped, System.currentTimeMillis() / 1000);
		return stamped;
	}

	/** The live entry with this id, or null. */
	synchronized Entry get(long id) {
		Entry e = byId.get(id);
		return e == null || e.deleted ? null : e;
	}

	synchronized Entry byPath(String path) {
		Entry e = byPath.get(path);
		return e == null || e.deleted ? null : e;
	}

	Entry root() {
		return get(1);
	}

	Entry parent(Entry e) {
		return e.id == 1 ? null : byPath(e.parentPath());
	}

	File file(Entry e) {
		return new File(root, e.path);
	}

	/** Every entry, tombstones included, in ascending id. */
	synchronized List<Entry> all() {
		return new ArrayList<Entry>(byId.values());
	}

	/** Live children of a folder, sorted by name. */
	synchronized List<Entry> children(Entry dir) {
		TreeMap<String, Entry> sorted = new TreeMap<String, Entry>(String.CASE_INSENSITIVE_ORDER);
		for (Entry e : byId.values())
			if (!e.deleted && e.id != 1 && e.parentPath().equals(dir.path))
				sorted.put(e.name(), e);
		return new ArrayList<Entry>(sorted.values());
	}

	/** Whether a folder holds, at any depth, a live file of one of these categories. */
	synchronized boolean holds(Entry dir, int... categories) {
		String prefix = dir.path.length() == 0 ? "" : dir.path + "/";
		for (Entry e : byId.values())
			if (!e.deleted && !e.dir && e.path.startsWith(prefix))
				for (int c : categories)
					if (e.category() == c)
						return true;
		return false;
	}
}

/*
 * Builds a sample media tree under a given root folder: text files, three tagged MP3 songs, a
 * playlist, three solid-colour JPEG photos and a tiny MP4. write lays out the tree and hands each
 * file to a helper for its kind. Every helper ends in the byte-level write, or makes the parent
 * folders itself, so callers never have to create folders first. Tests can also call the helpers
 * directly to add files to a tree that already exists.
 */
package com.elrador.droid;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Test data: a folder of real files for the stand-in home server to serve (documents, tagged songs
 * in artist/album folders, an .m3u playlist, photos and a video).
 */
public class SampleMedia {

    /**
     * Each path is relative to the root's Music folder, and the playlist reuses these same paths.
     * Track numbers are kept as strings because they are stored as tag text.
     */
    public static final String[][] SONGS = {
        // path under Music, artist, album, title, track
        {"Artist One/First Album/01 Morning.mp3", "Artist One", "First Album", "Morning", "1"},
        {"Artist One/First Album/02 Evening.mp3", "Artist One", "First Album", "Evening", "2"},
        {"Artist Two/Second Album/01 Night.mp3", "Artist Two", "Second Album", "Night", "1"},
    };

    public static void write(File root) throws Exception {
        text(new File(root, "Documents/notes.txt"), "Shopping list: bread, milk\n");
        text(new File(root, "Documents/report.pdf"), "%PDF-1.1\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n");
        for (String[] s : SONGS) {
            song(new File(root, "Music/" + s[0]), s[1], s[2], s[3], s[4]);
        }
        // The playlist sits inside Music, so its entries are relative paths: the third song
        // (Night), then the first (Morning). Evening is left out.
        text(new File(root, "Music/Favorites.m3u"), "#EXTM3U\n" + SONGS[2][0] + "\n" + SONGS[0][0] + "\n");
        photo(new File(root, "Photos/Holiday/beach.jpg"), Color.YELLOW);
        photo(new File(root, "Photos/Holiday/forest.jpg"), Color.GREEN);
        photo(new File(root, "Photos/Holiday/sea.jpg"), Color.BLUE);
        mp4(new File(root, "Videos/clip.mp4"));
    }

    static void text(File f, String s) throws IOException {
        write(f, s.getBytes("UTF-8"));
    }

    static void song(File f, String artist, String album, String title, String track) throws Exception {
        song(f, artist, album, title, track, 5);
    }

    /** Seconds of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), then tags. */
    static void song(File f, String artist, String album, String title, String track, int seconds) throws Exception {
        // One 417-byte frame per step. For 5 seconds: 5*44100/1152 = 191 (integer division), plus
        // 1 gives 192 frames, or 80064 bytes.
        byte[] data = new byte[417 * (seconds * 44100 / 1152 + 1)];
        // Only the first four bytes of each frame are set; the rest stay zero.
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC0;
        }
        write(f, data);
        // The file must be on disk before it is read back, so the tagging library can parse it as
        // audio.
        AudioFile audio = AudioFileIO.read(f);
        // The fresh file has no tag yet, so a default tag is created and attached here.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.TRACK, track);
        // commit rewrites the same file, now carrying the tags.
        audio.commit();
    }

    static void photo(File f, Color color) throws IOException {
        // The solid colour is what tells the photos apart, and later checks can sample a pixel to
        // find it.
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        f.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", f);
    }

    /** An MP4 header box and an empty media data box. */
    static void mp4(File f) throws IOException {
        write(f, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'});
    }

    /**
     * Makes the missing parent folders and replaces any existing file. The stream is closed even
     * if the write throws.
     */
    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}

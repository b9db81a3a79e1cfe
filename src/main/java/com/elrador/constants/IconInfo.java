/*
 * Picks a drawable resource id for a file or server entry and lazily decodes icon bitmaps.
 * getIconForFile resolves an IconInfo in priority order: a set server platform first, then
 * directories, then the file category, and last the file-name extension. It then returns the
 * inflated id for cached files and the deflated id otherwise. Each constant holds two resource ids
 * and keeps each bitmap after its first decode, so later calls reuse the same Bitmap. The
 * extension table is a static map built on the first extension lookup.
 */
package com.elrador.constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;

import java.util.HashMap;
import java.util.Map;

public enum IconInfo {

	FOLDER(R.drawable.file_folder, R.drawable.file_folder),
	WORD(R.drawable.file_word, R.drawable.deflated_file_word),
	EXCEL(R.drawable.file_excel, R.drawable.deflated_file_excel),
	POWERPOINT(R.drawable.file_powerpoint, R.drawable.deflated_file_powerpoint),
	IMAGE(R.drawable.file_image, R.drawable.deflated_file_image),
	PDF(R.drawable.file_pdf, R.drawable.deflated_file_pdf),
	TEXT(R.drawable.file_text, R.drawable.deflated_file_text),
	MUSIC(R.drawable.file_music, R.drawable.deflated_file_music),
	VIDEO(R.drawable.file_video, R.drawable.deflated_file_video),
	
	MAC(R.drawable.server_mac, R.drawable.server_mac),
	LINUX(R.drawable.server_linux, R.drawable.server_linux),
	WINDOWS(R.drawable.server_windows, R.drawable.server_windows),
	ANDROID(R.drawable.server_android, R.drawable.server_android),
	DOWNLOADED(R.drawable.server_downloaded, R.drawable.server_downloaded),
	
	DEFAULT(R.drawable.file_unknown, R.drawable.deflated_file_unknown);
	
	private int deflated_icon_id;
	private int inflated_icon_id;
    private Bitmap deflated_icon_bitmap;
    private Bitmap inflated_icon_bitmap;

	/**
	 * Arguments are inflated id first, then deflated; the constants above rely on that order, and
	 * the folder and server entries pass the same id twice.
	 */
	private IconInfo(int inflated_id, int deflated_id) {
		deflated_icon_id = deflated_id;
		inflated_icon_id = inflated_id;
		deflated_icon_bitmap = null;
		inflated_icon_bitmap = null;
	}

    /**
     * Decodes on the first call with whichever Resources is passed and keeps the result; later
     * calls ignore res and return that same Bitmap.
     */
    public Bitmap getInflatedBitmap(Resources res) {
        if (null == inflated_icon_bitmap) {
                inflated_icon_bitmap = BitmapFactory.decodeResource(res, inflated_icon_id);
        }
        return inflated_icon_bitmap;
}

    public Bitmap getDeflatedBitmap(Resources res) {
        if (null == deflated_icon_bitmap) {
            deflated_icon_bitmap = BitmapFactory.decodeResource(res, deflated_icon_id);
        }
        return deflated_icon_bitmap;
}
	
	public static int getIconForFile(ZumoFile file) {
		IconInfo info = getForFile(file);
		// Returns 0 only for a null file, since getForFile otherwise always yields a constant; a
		// cached .pdf gets file_pdf, an uncached one deflated_file_pdf.
		return (null == info) ? 0 : (file.isFileCached()) ? info.getCachedIcon() : info.getUncachedIcon(); 
	}
	
	public int getCachedIcon() {
		return inflated_icon_id;
	}
	
	public int getUncachedIcon() {
		return deflated_icon_id;
	}
	
	private static IconInfo getForFile(ZumoFile file) {

		if (null == file) {
			return null;
		} else if (file.hasSetServerPlatform()) {
			return getForServerPlatform(file.getServerPlatform());
		} else if (file.isDirectory()) {
			return FOLDER;
		} else {
			switch (file.getCategory()) {
				case Music:
					return MUSIC;
					
				case Photo:
					return IMAGE;
					
				case Video:
					return VIDEO;
					
				// Document, Other and any other category fall through to the extension lookup.
				default:
					return getForFileName(file.getFileName());
			}
		}
	}
	
	private static IconInfo getForServerPlatform(String platform) {
		if (ZDConstants.SERVER_PLATFORM_MAC.equals(platform)) {
			return MAC;
		} else if (ZDConstants.SERVER_PLATFORM_LINUX.equals(platform)) {
			return LINUX;
		} else if (ZDConstants.SERVER_PLATFORM_ANDROID.equals(platform)) {
			return ANDROID;
		} else if (ZDConstants.SERVER_PLATFORM_DOWNLOADED.equals(platform)) {
			return DOWNLOADED;
		} else {
			// Any other string, including the Windows constant and null, maps to WINDOWS.
			return WINDOWS;
		}
	}
	
	/**
	 * Stays null until the first call to getForFileName fills it.
	 */
	private static Map<String, IconInfo> extMap = null;
	
	private static IconInfo getForFileName(String filename) {
		
		if (null == extMap) {
			initExtMap();
		}
		
		// The extension is the text after the last dot and is matched case-sensitively, so
		// "a.tar.gz" looks up "gz" and "Photo.JPG" gets DEFAULT; a name with no dot or ending in a
		// dot finds no entry and also gets DEFAULT.
		int offset = filename.lastIndexOf('.');
		
		String extension = "";
		if (offset >= 0) {
			extension = filename.substring(offset+1);
		}
		
		IconInfo info = extMap.get(extension);
		
		return (null == info) ? DEFAULT : info;
	}
	
	private static void initExtMap() {
		if (null == extMap) {
			extMap = new HashMap<String, IconInfo>();
		}
		
		extMap.put("doc", WORD);
		extMap.put("docx", WORD);
		extMap.put("pages", WORD);
		
		extMap.put("xls", EXCEL);
		extMap.put("xlsx", EXCEL);
		extMap.put("numbers", EXCEL);
		
		extMap.put("ppt", POWERPOINT);
		extMap.put("pps", POWERPOINT);
		extMap.put("pptx", POWERPOINT);
		extMap.put("ppsx", POWERPOINT);
		extMap.put("key", POWERPOINT);
		
		extMap.put("jpg", IMAGE);
		extMap.put("jpeg", IMAGE);
		extMap.put("png", IMAGE);
		extMap.put("gif", IMAGE);
		extMap.put("bmp", IMAGE);
		extMap.put("tiff", IMAGE);
		
		extMap.put("pdf", PDF);
		
		extMap.put("txt", TEXT);
		extMap.put("rtf", TEXT);
		
		extMap.put("mp3", MUSIC);
		extMap.put("m4a", MUSIC);
		
		extMap.put("mp4", VIDEO);
		extMap.put("m4v", VIDEO);
		extMap.put("mov", VIDEO);
		extMap.put("3gp", VIDEO);
	}
}

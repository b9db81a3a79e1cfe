/*
 * Holds constant strings: two intent action names and two extra keys under which a video player
 * intent carries its video and file.
 */
package com.elrador.constants;

public final class Intents {

    public static final String ZUMO_SERVICE_INTENT = "com.elrador.droid.services.IZumoService";
    public static final String ZUMO_VIDEO_PLAYER_INTENT = "com.elrador.droid.activities.video.PLAY";
    public static final String EXTRA_VIDEO_PLAYER_VIDEO_KEY = "com.elrador.droid.activities.video.zumo_video";
    public static final String EXTRA_VIDEO_PLAYER_FILE_KEY = "com.elrador.droid.activities.video.zumo_file";
	
}

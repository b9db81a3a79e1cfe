package com.elrador.droid.activities.videos;

/**
 * Listener interfaces of the video player controls (VideoViewController).
 */
public class PlayerUtils {

	/**
	 * The "display on TV" button was pressed.
	 */
	public interface OnDisplayOnTvListener {
		void onDisplayOnTv();
	}

	/**
	 * Playback was paused (true) or resumed (false) from the controls.
	 */
	public interface OnPauseResumeListener {
		void onPauseResume(boolean paused);
	}
}

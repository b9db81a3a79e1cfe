/*
 * Drives a custom video control bar found in a supplied layout, replacing the stock
 * MediaController's own view while reusing its player interface. The control bar is either left in
 * place and animated, or moved into a PopupWindow that is shown at the bottom of the anchor view
 * and hidden when the user touches outside it. A shared Handler runs two repeating tasks: one
 * refreshes the progress bar and time labels on each second boundary, the other hides the bar
 * after a timeout. Pause clicks, seek drags and the HDMI button are routed to optional listeners,
 * and a mode setting chooses whether the bar shows a duration, buffering and seeking.
 */
package com.elrador.droid.activities.videos;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.droid.services.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoViewController extends MediaController {
	private static final String TAG = "VideoViewController";

	private static final int MODE_NORMAL = 1;
	private static final int MODE_PD = 2;
	private static final int MODE_LIVE = 3;
	
	private Context mContext;
	private MediaPlayerControl mPlayer;
	private Handler mHandler = new Handler();
	private View mController;
	private View mAnchorView;
	private ProgressBar mProgress;
	private TextView mTimePosition;
	private TextView mTimeDuration;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private ImageView mPauseButton;
	private PlayerUtils.OnDisplayOnTvListener mDisplayOnTvListener;
	private PlayerUtils.OnPauseResumeListener mPauseResumeListener;
	private boolean mDragging = false;
	private boolean mShowing = true;
	private static final int sDefaultTimeout = 3000;
	/**
	 * Starts at 5, which matches none of the mode constants, so time labels take the default
	 * branch until setMode is called.
	 */
	private int mCurrentMode = 5;
	private boolean mIsHdmiSupported = false;
	private boolean mUseTabletSkin;
	
	private ImageView mHdmiButton;

	private PopupWindow mWindow = null;
	
	private boolean mHideSeekbar = false;

	/**
	 * Requires the view to contain the controller bar, the video controller container and the HDMI
	 * button, since each is dereferenced without a null check.
	 */
	public VideoViewController(Context context, View view, boolean usePopup, boolean useTabletSkin) {
		// The false argument asks the base MediaController for no fast-forward or rewind buttons.
		super(context, false);
		Log.d(TAG, "Enter the " + TAG + "\n");
		mContext = context;			
		mUseTabletSkin = useTabletSkin;
	
		mController = view.findViewById(R.id.controller_bar);
			view.findViewById(R.id.video_controller).setVisibility(View.VISIBLE);
			mHdmiButton = (ImageView) view.findViewById(R.id.hdmi_button);
			initControllerView(mController);
			initHdmiButton(mHdmiButton);
			
			// In popup mode the bar must be detached from its layout parent first, because a view
			// can only have one parent and PopupWindow needs to own it.
			if (usePopup) {
				((ViewGroup)mController.getParent()).removeView(mController);
				mWindow = new PopupWindow(mController);
				mWindow.setWidth(LayoutParams.FILL_PARENT);
				mWindow.setHeight(LayoutParams.WRAP_CONTENT);
				// Outside touches are delivered as ACTION_OUTSIDE to the interceptor below, which
				// hides the bar and consumes the event.
				mWindow.setOutsideTouchable(true);
				
				mWindow.setTouchInterceptor(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Log.i(TAG, "touch " + event.getAction());
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							Log.i(TAG, "touch outside");
							hide();
							return true;
						}
						return false;
					}
				});
				
				mController.requestLayout();
			}
	}

	private void initControllerView(View v) {
		Log.d(TAG, "Enter the initControllerView\n");
		mPauseButton = (ImageView) v.findViewById(R.id.pause);
		if (mPauseButton == null) {
			Log.e(TAG, "mPauseButton is null");
		} else {
			if (mUseTabletSkin) {
				mPauseButton.setImageResource(R.drawable.icn_media_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_pause);
			}
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		mProgress = (ProgressBar) v.findViewById(R.id.progressbar1);
		if (mProgress == null) {
			Log.e(TAG, "mProgress is null");
		} else {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			mProgress.setMax(1000);
		}
		// Consume touches on the controller bar so they don't reach the views below
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mTimePosition = (TextView) v.findViewById(R.id.time_position);
		mTimeDuration = (TextView) v.findViewById(R.id.time_duration);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	}
	
	private void initHdmiButton(View v) {
		v.setOnClickListener(mHdmiButtonListener);
	}
	
	/**
	 * Posts the first progress refresh after one second and an auto-hide after the default
	 * timeout; the bar starts in the showing state, so this hide is what first removes it.
	 */
	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		Log.d(TAG, "Enter the setMediaPlayer\n");
		mPlayer = player;
		mHandler.postDelayed(mUpdateProgressRunnable, 1000);
		mHandler.postDelayed(mHideRunnable, sDefaultTimeout);
		super.setMediaPlayer(player);
	}
	
	/**
	 * True also hides the bar at once, and while it stays true show() does nothing and hide() no
	 * longer keeps the bar up for a paused player.
	 */
	public void setHideSeekbar(boolean hideSeekbar) {
		mHideSeekbar = hideSeekbar;
		if (hideSeekbar) {
			hide();
		}
	}
	
	/**
	 * The button is only made visible if the bar is showing now; later show and hide calls toggle
	 * it only when support is set.
	 */
	public void setIsHdmiSupported(boolean isHdmiSupported) {
		mIsHdmiSupported = isHdmiSupported;
		if (mIsHdmiSupported && mShowing) {
			mHdmiButton.setVisibility(View.VISIBLE);
		} else {
			mHdmiButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean isShowing() {
		return mShowing;
	}

	private Runnable mHideRunnable = new Runnable() {
		public void run() {
			hide();
		}
	};

	@Override
	public void show() {
		show(sDefaultTimeout);
	}

	/**
	 * A timeout of 0 keeps the bar up until hide() is called explicitly; any earlier pending hide
	 * is cancelled first, so repeated calls restart the countdown.
	 */
	@Override
	public void show(int timeout) {
		
		if (!mHideSeekbar) {
			Log.d(TAG, "show: mCurrentMode = " + mCurrentMode);
			
			mHandler.removeCallbacks(mHideRunnable);
			
			int pos = setProgress();
			
			if (!mShowing) {
				Log.d(TAG, "showing video controller at y=" + (-(mController.getBottom() - mController.getTop())));
				
				try {
					if (mWindow != null) {
						mWindow.setAnimationStyle(R.anim.controller_show);
						// Uses mAnchorView, so setAnchorView must have been called before the
						// first show in popup mode; the negative y offset is the bar's height.
						mWindow.showAtLocation(mAnchorView, Gravity.BOTTOM, 0, -(mController.getBottom() - mController.getTop()));
					} else {
						Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.controller_show);
						mController.startAnimation(animation);
					}
					
					if (mIsHdmiSupported) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.hdmi_button_show);
						mHdmiButton.startAnimation(anim);
					}
				} catch (Resources.NotFoundException e) {
					Log.w(TAG, "Resources NotFoundException");
				}
				
				mController.setVisibility(View.VISIBLE);
				if (mIsHdmiSupported) {
					mHdmiButton.setVisibility(View.VISIBLE);
				}
	
				mShowing = true;
			}
	
			mHandler.removeCallbacks(mUpdateProgressRunnable);
			// Aligns the next refresh with the next whole second of playback, e.g. pos 12345 gives
			// a 655 ms delay.
			mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
	
			if (timeout != 0) {
				mHandler.postDelayed(mHideRunnable, timeout);
			}
	
			updatePausePlay();
		}
	}

	
	@Override
	public void hide() {
		mHandler.removeCallbacks(mHideRunnable);
		
		if (mShowing) {
			// While the player is paused the bar is not hidden; the hide is simply retried after
			// the default timeout, so it stays up until playback resumes. mPlayer must already be
			// set whenever the bar is showing.
			if (!mPlayer.isPlaying() && !mHideSeekbar) {
				mHandler.postDelayed(mHideRunnable, sDefaultTimeout);
			} else {
				// Stopping progress refreshes here matters because the refresh runnable only
				// reschedules itself while showing; show() restarts it.
				mHandler.removeCallbacks(mUpdateProgressRunnable);
				
				try {
					// Passing a new Exception makes the log entry include the call stack of
					// whoever hid the bar.
					Log.d(TAG, "hiding video controller", new Exception());
					if (mWindow != null) {
						mWindow.setAnimationStyle(R.anim.controller_hide);
						mWindow.dismiss();
					} else {
						Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.controller_hide);
						mController.startAnimation(animation);
					}
					
					if (mIsHdmiSupported) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.hdmi_button_hide);
						mHdmiButton.startAnimation(anim);
					}
					
				} catch (Resources.NotFoundException e) {
					Log.w(TAG, "Resources NotFoundException");
				}
				
				mController.setVisibility(View.GONE);
				if (mIsHdmiSupported) {
					mHdmiButton.setVisibility(View.GONE);
				}
				mShowing = false;
			}
		}
	}

	/**
	 * Stops both handler tasks without changing visibility; call it when the player goes away so
	 * no task touches a released player.
	 */
	public void cancelUpdates() {
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.removeCallbacks(mUpdateProgressRunnable);
	}

	/**
	 * Listener receives true on pause and false on resume. A paused player keeps the bar up
	 * indefinitely via show(0); resuming restores the normal auto-hide.
	 */
	private void doPauseResume() {
		if (mPlayer == null || mPauseButton == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			
			if (mPauseResumeListener != null) {
				mPauseResumeListener.onPauseResume(true);
			}
			
			if (mUseTabletSkin) {
				mPauseButton.setImageResource(R.drawable.icn_media_play);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_play);
			}
			show(0);
		} else {
			mPlayer.start();
			
			if (mPauseResumeListener != null) {
				mPauseResumeListener.onPauseResume(false);
			}
			
			if (mUseTabletSkin) {
				mPauseButton.setImageResource(R.drawable.icn_media_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_pause);
			}
			show(sDefaultTimeout);
		}
	}

	private void updatePausePlay() {
		if (mController == null || mPlayer == null || mPauseButton == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			if (mUseTabletSkin) {
				mPauseButton.setImageResource(R.drawable.icn_media_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_pause);
			}
		} else {
			if (mUseTabletSkin) {
				mPauseButton.setImageResource(R.drawable.icn_media_play);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_media_play);
			}
		}
	}
	
	/**
	 * True sets the pause icon and false the play icon, matching what updatePausePlay shows for a
	 * playing and a paused player respectively.
	 */
	public void setPausePlay(boolean pause) {
		if (mController == null || mPlayer == null || mPauseButton == null) {
			return;
		} else {
			if (pause) {
				if (mUseTabletSkin) {
					mPauseButton.setImageResource(R.drawable.icn_media_pause);
				} else {
					mPauseButton.setImageResource(R.drawable.ic_media_pause);
				}
			} else {
				if (mUseTabletSkin) {
					mPauseButton.setImageResource(R.drawable.icn_media_play);
				} else {
					mPauseButton.setImageResource(R.drawable.ic_media_play);
				}
			}
		}
	}
	
	public void setDisplayOnTvListener(PlayerUtils.OnDisplayOnTvListener listener) {
		mDisplayOnTvListener = listener;
	}

	public void setPauseResumeListener(PlayerUtils.OnPauseResumeListener listener) {
		mPauseResumeListener = listener;
	}
	
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Pause onClick");
			doPauseResume();
		}
	};
	
	private View.OnClickListener mHdmiButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "HDMI onClick");
			if (mDisplayOnTvListener != null) {
				mDisplayOnTvListener.onDisplayOnTv();
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		long duration;
		
		// The bar is pinned with show(0) and both handler tasks are cancelled so neither the
		// auto-hide nor a progress refresh fights the user's drag. The listener is told playback
		// is paused, though the player itself is not paused.
		public void onStartTrackingTouch(SeekBar bar) {
			Log.d(TAG, "onStartTrackingTouch");
			show(0);

			mDragging = true;

			mHandler.removeCallbacks(mHideRunnable);
			
			mHandler.removeCallbacks(mUpdateProgressRunnable);
			Log.d(TAG, "onStartTrackingTouch");
			if (mPlayer.isPlaying()) {
				if (mPauseResumeListener != null) {
					mPauseResumeListener.onPauseResume(true);
				}
			}
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				return;
			}

			// Seeks on every user move, not only on release. Progress runs 0 to 1000, so with a
			// 200000 ms duration a progress of 250 seeks to 50000 ms.
			if (mDragging && mPlayer != null && mPlayer.canSeekForward()) {
				Log.d(TAG, "onProgressChanged:from touch " + progress);
				duration = mPlayer.getDuration();
				long newposition = (duration * progress) / 1000L;
				Log.d(TAG, "seeking to " + newposition);
				mPlayer.seekTo((int) newposition);
				// The clamp only affects the displayed time; the seek has already been issued with
				// the unclamped value.
				if (newposition > duration) {
					newposition = duration;
				}
	
				updateCurrentTime(newposition, duration);
			}
			if (mProgress != null) {
				mProgress.setProgress(progress);
			}
		}

		// Clearing mDragging before setProgress lets it read the real position again, and show()
		// restarts the refresh and hide tasks cancelled when the drag began.
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			Log.d(TAG, "onStopTrackingTouch:stop tracking touch");
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);

			if (mPlayer.isPlaying()) {
				if (mPauseResumeListener != null) {
					mPauseResumeListener.onPauseResume(false);
				}
			}
		}
	};

	/**
	 * Shows hours only when nonzero: 3725000 ms gives 1:02:05, 65000 ms gives 01:05. The shared
	 * builder is cleared first because the Formatter appends to it.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private void updateCurrentTime(long position, long duration) {
		if (mTimePosition == null || mTimeDuration == null) {
			return;
		}
		// Live mode shows only the position. PD mode reapplies the PD control state on every
		// update.
		switch (mCurrentMode) {
		case MODE_PD:
			setModePd();
			mTimePosition.setText(stringForTime((int) position));
			mTimeDuration.setText(stringForTime((int) duration));
			break;
		case MODE_LIVE:
			mTimePosition.setText(stringForTime((int) position));
			break;
		case 0:
		case MODE_NORMAL:
		default:
			mTimePosition.setText(stringForTime((int) position));
			mTimeDuration.setText(stringForTime((int) duration));
		}
	}

	/**
	 * Returns 0 without touching any view while dragging or with no player, which callers then use
	 * to compute the next refresh delay.
	 */
	private int setProgress() {
		int position = 0;
		if (mPlayer != null && !mDragging) {
			position = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			// Outside live mode, a position within the last second snaps to the end, e.g. 59500 of
			// 60000 shows as 60000, so the bar reaches full at completion.
			if (mCurrentMode != MODE_LIVE && position + 1000 > duration) {
				position = duration;
			}
			if (mProgress != null) {
				// Scales to the 0 to 1000 range set in initControllerView, e.g. 30000 of 120000
				// gives 250; a zero duration leaves the bar untouched rather than dividing by
				// zero.
				if (duration > 0) {
					long pos = 1000L * position / duration;
					mProgress.setProgress((int) pos);
				}
			}
	
			updateCurrentTime(position, duration);
			
			if (mCurrentMode == MODE_PD) {
				int percent = mPlayer.getBufferPercentage();
				if (mProgress != null) {
					// Buffer percentage 0 to 100 is multiplied by 10 to fit the same 0 to 1000
					// scale; only PD mode shows buffering.
					mProgress.setSecondaryProgress(percent * 10);
				}
			}
		} else {
			Log.d(TAG, "setProgress: mPlayer == null || mDragging \n");
		}
		return position;
	}

	private Runnable mUpdateProgressRunnable = new Runnable() {
		public void run() {
			int pos = setProgress();
			updatePausePlay();
			// The chain stops itself when the bar is hidden, a drag starts or the player is gone;
			// show() and onStopTrackingTouch are what restart it.
			if (!mDragging && mShowing && mPlayer != null) {
				mHandler.postDelayed(mUpdateProgressRunnable, 1000 - (pos % 1000));
			}
		}
	};

	/**
	 * The mode is stored even when unrecognised; an unknown value only makes the duration label
	 * visible again and leaves the progress bar and pause button as they were.
	 */
	public void setMode(int mode) {
		Log.d(TAG, "setMode:mode=" + mode + " mCurrentMode=" + mCurrentMode);
		mCurrentMode = mode;
		switch(mode) {
		case MODE_LIVE:
			if (mTimeDuration != null && mTimeDuration.getVisibility() == View.VISIBLE) {
				mTimeDuration.setVisibility(View.GONE);
			}
			setModeLive();
			break;
		case MODE_PD:
			if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
				mTimeDuration.setVisibility(View.VISIBLE);
			}
			setModePd();
			break;
		case MODE_NORMAL:
		case 0:
			if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
				mTimeDuration.setVisibility(View.VISIBLE);
			}
			setModeNormal();
			break;
		default:
			Log.d(TAG, "invalid launch mode " + mode);
			if (mTimeDuration != null && mTimeDuration.getVisibility() == View.GONE) {
				mTimeDuration.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The seek bar becomes indeterminate and disabled, and the pause button is drawn at half alpha
	 * (127 of 255) and disabled, so live streams can be neither seeked nor paused. Nothing happens
	 * if either view is missing.
	 */
	public void setModeLive() {
		Log.d(TAG, "setModeLive");
		if (mProgress != null && mPauseButton != null) {
			mProgress.setIndeterminate(true);
			mProgress.setEnabled(false);
			mPauseButton.setAlpha(127);
			mPauseButton.setEnabled(false);
		}
	}

	/**
	 * Puts the bar and pause button into the same enabled, fully opaque state as setModeNormal; PD
	 * mode differs only in showing buffer progress and in updateCurrentTime reapplying this state.
	 */
	public void setModePd() {
		Log.d(TAG, "setModePd");
		if (mProgress != null && mPauseButton != null) {
			mProgress.setIndeterminate(false);
			mProgress.setEnabled(true);
			mPauseButton.setAlpha(255);
			mPauseButton.setEnabled(true);
		}
	}

	public void setModeNormal() {
		Log.d(TAG, "setModeNormal");
		if (mProgress != null && mPauseButton != null) {
			mProgress.setIndeterminate(false);
			mProgress.setEnabled(true);
			mPauseButton.setAlpha(255);
			mPauseButton.setEnabled(true);
		}
	}
	
	/**
	 * The anchor is kept locally because popup mode positions the window relative to it in show().
	 */
	@Override
	public void setAnchorView(View view) {
		mAnchorView = view;
		super.setAnchorView(view);
	}
	
}

package com.elrador.droid.activities.videos;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.app.RunnableManager;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.URIHelper;
import com.elrador.utils.FormatHelper;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Plays a ZumoFile either in a native VideoView or in a WebView-hosted JavaScript player, for
 * which this activity is the MediaPlayerControl. Positions are kept in seconds internally and
 * converted to milliseconds only at the MediaPlayerControl getters and at VideoView calls.
 */
public class VideoPlayerActivity extends ZumoActivity implements MediaController.MediaPlayerControl {
  // --- Static constants ---

  // Formats that are played in the native VideoView
  private static Set<String> NATIVE_FORMATS = new HashSet<String>(Arrays.asList("mp4", "m4v",
      "3gp", "3gpp", "m3u8"));
  /**
   * For this format startVideo requests a separate HLS stream URI, and realSeekTo never asks the
   * server for a new start point.
   */
  private static final String HTTP_LIVE_STREAMING_FORMAT = "m3u8";

  // A position is only saved for resuming if more than this many seconds remain in the video
  private static final int MIN_AMOUNT_REMAINING = 60;

  private static final String TAG = "VideoPlayerActivity";

  // The delay (after a seek) before movie playback will be seek. The rapid movement of the slider
  // should not cause the video to start and stutter while the user is trying to navigate to a
  // specific point.
  // This value should be long enough such that any new seeks coming in may reset the timer.
  private static final int SEEK_TIMER_DELAY = 700;

  // The delay before playback will be attempted after a user selects the resume position. We need
  // to give the video view a moment to open before trying to seek.
  private static final int RESUME_TIMER_DELAY = 100;

  // How long the position may stay unchanged while playing before we treat the video as paused
  private static final int EMPTY_BUFFER_DELAY = 8000;

  // --- Instance variables ---

  private MediaInfo mediaInfo;

  private WebView webView;

  private PopupWindow progressWindow;

  private MediaController controller;

  private VideoView videoView;

  // Indicates if this is a video we should play in native mode
  private boolean nativeMode;

  // True if we're experiencing HTTP Live Streaming
  private boolean httpLiveStreaming = false;

  private boolean videoStarted;

  /**
   * True for transcoded streams, native mode, or a web player reporting keyframes; gates saving
   * the position and stall detection.
   */
  private boolean canResume;

  private boolean isPlaying;

  /**
   * currentPosition, bufferedPosition and duration are all in seconds.
   */
  private int currentPosition;

  private int bufferedPosition;

  private int duration;

  private int resumePosition;

  private Timer timer;

  /**
   * Read when the seek task fires, so the latest seekTo call always wins.
   */
  private int targetPosition;

  /**
   * Non-null while a debounced seek is pending; updateStatus ignores player reports meanwhile so
   * the slider does not jump back.
   */
  private TimerTask seekTask;

  // True if video must seek after screen unlock
  private boolean seekAfterResume;

  // The last position the video reported
  private long lastPosition;

  // The time when the position last advanced to check for unintended pauses
  private long lastPlayTime;

  // If true then we should try to load the skinned controller
  private boolean useSkinnedController = false;

  // If true the tablet skin should be used
  private boolean useTabletSkin = false;

  private ZumoFile zumoFile;

  /**
   * Finishing on screen-off makes onPause store the resume position.
   */
  private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && !isFinishing()) {
        finish();
      }
    }
  };

  // --- Overrides ---

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    videoStarted = false;

    // Create timer
    timer = new Timer(true);

    // Building our progress indicator
    ProgressBar progressIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
    progressIndicator.setIndeterminate(true);
    progressWindow = new PopupWindow(progressIndicator);
    progressWindow.setBackgroundDrawable(new BitmapDrawable());
    progressWindow.setWidth(LayoutParams.WRAP_CONTENT);
    progressWindow.setHeight(LayoutParams.WRAP_CONTENT);
    progressWindow.setTouchable(true);

    // Configure the main window
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Hardware volume keys adjust media volume while the player is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set the content to a dummy view with a black background - the correct view will be set
    // based on whether we are using native or JavaScript mode
    View dummy = new View(this);
    dummy.setBackgroundColor(android.R.color.black);
    setContentView(dummy);

    // Read the skin options and set the tablet theme if needed
    Intent intent = getIntent();

    useSkinnedController = intent.getBooleanExtra("com.elrador.droid.activities.video.skin", false);
    useTabletSkin = intent.getBooleanExtra("com.elrador.droid.activities.video.tablet-skin", false);

    if (useTabletSkin) {
      // tablets must use the skinned player
      useSkinnedController = true;

      try {
        // Look up the Holo theme by reflection
        Class<?> styleClass = Class.forName("android.R$style");
        // Looked up by reflection; where the theme does not exist the default theme stays.
        int id = styleClass.getField("Theme_Holo_NoActionBar_Fullscreen").getInt(styleClass);
        setTheme(id);
      } catch (ClassNotFoundException e) {

      } catch (NoSuchFieldException e) {

      } catch (IllegalAccessException e) {

      }
    }
  }

  @Override
  public void onDestroy() {
    if (webView != null) {
      webView.destroy();
    }

    if (progressWindow != null && progressWindow.isShowing()) {
      progressWindow.dismiss();
    }

    // Drops pending seek and resume tasks that would otherwise touch released views.
    timer.cancel();

    // Clean up
    controller = null;
    if (videoView != null) {
      videoView.stopPlayback();
    }
    videoView = null;
    webView = null;
    progressWindow = null;

    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (nativeMode && videoView != null) {
      // The video view manages resuming on its own, but we do need to re-show the media controls
      if (!videoView.isPlaying()) {
        // show(0) keeps the controls up until hidden explicitly.
        controller.show(0);
      }
    } else if (webView != null) {
      // Invoked by reflection; if WebView lacks the method it is only logged.
      callPrivateWebViewMethod("onResume");

      // Re-show the controls shortly after resuming if the web player is paused
      if (!isPlaying) {
        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

          @Override
          public void safeRun() {
            controller.show(0);
          }
        }, 500, this);
      }
    }
  }

  @Override
  public void onPause() {
    // We need to grab the position now because we're going to release the video
    if (videoView != null) {
      // VideoView reports milliseconds; stored as seconds to match the web player.
      currentPosition = videoView.getCurrentPosition() / 1000;
      duration = videoView.getDuration() / 1000;
    }

    // Save off the position that we're at
    SharedPreferences.Editor editor = getPositionPreferences().edit();
    // Native playback can always seek, so its position is always eligible for saving.
    if (nativeMode) {
      canResume = true;
    }
    // Example: duration 600 s, position 500 s leaves 100 s, so 500 is saved. At 560 s only 40 s
    // remain, and if playing the old entry is removed so the next launch starts at the beginning.
    if (canResume && currentPosition > 0 && zumoFile != null && duration > 0
        && duration - currentPosition > MIN_AMOUNT_REMAINING) {
      editor.putInt(getVideoKey(zumoFile), currentPosition);
    }
    else if (isPlaying) {
      editor.remove(getVideoKey(zumoFile));
    }
    // Synchronous write, done before playback is stopped.
    editor.commit();

    // Stop playing videos
    if (nativeMode && videoView != null) {
      videoView.pause();
    }
    else {
      pause();
      callPrivateWebViewMethod("onPause");

      if (isFinishing() && webView != null) {
        // Unloads the player page when the activity is going away.
        webView.loadUrl("about:blank");
      }
    }
    super.onPause();
  }

  public void showProgressIndicator() {
    if (!progressWindow.isShowing()) {
      if (videoView != null) {
        progressWindow.showAtLocation(videoView, Gravity.CENTER, 0, 0);
      }
      else if (webView != null) {
        progressWindow.showAtLocation(webView, Gravity.CENTER, 0, 0);
      }
    }
  }

  public void hideProgressIndicator() {
    if (progressWindow.isShowing()) {
      progressWindow.dismiss();
    }
  }

  // --- MediaController.MediaPlayerControl overrides ---

  public boolean canPause() {
    return true;
  }

  public boolean canSeekBackward() {
    return true;
  }

  public boolean canSeekForward() {
    return true;
  }

  // The web player has no audio session of its own; 0 then.
  public int getAudioSessionId() {
    return (videoView == null) ? 0 : videoView.getAudioSessionId();
  }

  public int getBufferPercentage() {
    // Example: 120 s buffered of 600 s gives 20 percent; a zero duration yields 0 instead of
    // dividing by zero.
    return (duration == 0) ? 0 : (bufferedPosition * 100 / duration);
  }

  public int getCurrentPosition() {
    return currentPosition * 1000;
  }

  public int getDuration() {
    return duration * 1000;
  }

  public boolean isPlaying() {
    return isPlaying;
  }

  public void pause() {
    isPlaying = false;
    callJSMethod("pause()");
  }

  /**
   * Debounces seeks: each call cancels the pending task and restarts the SEEK_TIMER_DELAY
   * countdown, so only the last slider position reaches the player. pos is in milliseconds.
   */
  public void seekTo(int pos) {
    if (seekTask != null) {
      seekTask.cancel();
    }
    seekTask = new TimerTask() {
      @Override
      public void run() {
        // The timer fires on its own thread, and the WebView must be driven from the UI thread.
        runOnUiThread(new SafeRunnable() {
          public void safeRun() {
            Log.i(TAG, "Seeking to: " + targetPosition);
            VideoPlayerActivity.this.realSeekTo(targetPosition);
            seekTask = null;
          }
        });
      }
    };

    if (isPlaying) {
      // XXX:  this can stutter if the seek timer is still pending (and thus it is playing)
      // and then they seek
      Log.i(TAG, "Pausing video because of seek");
      pause();
    }

    // Updated at once so the controller shows the target while the seek waits; updateStatus leaves
    // it alone while seekTask is set.
    targetPosition = currentPosition = pos / 1000;
    timer.schedule(seekTask, SEEK_TIMER_DELAY);
  }

  private void realSeekTo(int posInSec) {
    boolean needsTranscode = false;
    isPlaying = true;

    MediaInfo mediaInfo = getMediaInfo();
    if (mediaInfo != null && mediaInfo.needsTranscode()) {
      needsTranscode = true;
    }

    if (!zumoFile.isFileCached()) {
      showProgressIndicator();
    }

    // Only request a resume point from the server if we're seeking and our
    // source is not present
    if (!zumoFile.isFileCached() && needsTranscode && !httpLiveStreaming) {
      // Disable playtime reset so we can resume after pause on resume seek
      lastPlayTime = 0;

      try {
        String videoURL = getZumoService().getVideoStreamURI(zumoFile, posInSec, false);
        callJSMethod(String.format("seekTo(%d, \"%s\")", posInSec, videoURL));
      }
      catch (RemoteException re) {
        Log.w(TAG, "Could not seek", re);
      }
    }
    else {
      callJSMethod(String.format("seekTo(%d)", posInSec));
      Log.i(TAG, String.format("Seeking to: %d", posInSec));
    }
  }

  public void start() {
    // Runs only when a stall was flagged and there is a
    // position to go to; the stream is re-requested there instead of resuming the stalled one.
    if (seekAfterResume && currentPosition > 0) {
      // Playback stalled, so seek to the current position to request a new resume point
      realSeekTo(currentPosition);
      return;
    }
    isPlaying = true;
    // Restarts stall timing from the next position change.
    lastPlayTime = 0;
    callJSMethod("play()");
    // Warning:  don't reset seekAfterResume here because these callbacks happen in many other
    // instances
  }

  // --- Private methods ---

  private boolean isDirectSeek(int position) {
    return (zumoFile.isFileCached());
  }

  private void callJSMethod(String method) {
    if (webView != null) {
      webView.loadUrl(String.format("javascript:%s", method));
    }
  }

  private void updateStatus(boolean playing, int current, int bufferredPosition, int duration) {
    // Don't do anything if we're in the process of seeking
    if (seekTask != null) {
      return;
    }

    // Stall example: the position moves to 42 and lastPlayTime is stamped; if reports keep saying
    // 42 for more than 8000 ms, playing is forced false and seekAfterResume set.
    lastPosition = currentPosition;
    currentPosition = current;
    this.bufferedPosition = bufferredPosition;
    this.duration = duration;
    if (playing) {
      if (lastPosition != currentPosition) {
        // Video progresses, so update the play-time timestamp
        lastPlayTime = System.currentTimeMillis();
      }
      else if (canResume && lastPlayTime > 0
          && System.currentTimeMillis() - lastPlayTime > EMPTY_BUFFER_DELAY) {
        // The position hasn't advanced for too long, so treat the video as paused and
        // seek when playback is started again
        playing = false;
        seekAfterResume = true;
      }
    }
    else {
      // Time spent paused must not count as a stall.
      lastPlayTime = 0;
    }
    isPlaying = playing;
  }

  private void callPrivateWebViewMethod(String method) {
    if (webView != null) {
      try {
        Method webViewMethod = WebView.class.getMethod(method);
        webViewMethod.invoke(webView);
      }
      catch (NoSuchMethodException e) {
        Log.e(TAG, "No such method: " + method, e);
      }
      catch (IllegalAccessException e) {
        Log.e(TAG, "Illegal access: " + method, e);
      }
      catch (InvocationTargetException e) {
        Log.e(TAG, "Invocation target exception: " + method, e);
      }
    }
  }

  // --- Non-UI Methods supporting Methods ---

  private MediaInfo getMediaInfo() {
    // Cached files never query the service. The result is memoized; on failure it stays null and
    // the next call retries.
    if (mediaInfo == null && !zumoFile.isFileCached()) {
      try {
        mediaInfo = getZumoService().getMediaInfo(zumoFile, false);
      }
      catch (Exception e) {
        Log.e(TAG, "Could not get MediaInfo", e);
      }
    }
    return mediaInfo;
  }

  /**
   * File URIs go to the web player only for ".flv"; any other extension, including none, counts as
   * mp4. Remote files use the media info target format, else the file name extension.
   */
  private void determineNativeMode(URI uri) {
    String extension;
    if (URIHelper.isFile(uri)) {
      // We can't rely on the original media info because this might be transcodable even if we
      // present it to the user as directly playable
      extension = StringUtils.substringAfterLast(uri.getPath(), ".").toLowerCase();
      
      if (!extension.equals("flv")) {
        // Assume non-flv files are natively playable.
        extension = "mp4";
      }
    }
    else {
      MediaInfo mediaInfo = getMediaInfo();
      if (mediaInfo != null) {
        extension = mediaInfo.getTargetFormat();
      }
      else {
        extension = StringUtils.substringAfterLast(zumoFile.getFileName(), ".").toLowerCase();
      }
    }

    if (NATIVE_FORMATS.contains(extension)) {
      nativeMode = true;
      if (HTTP_LIVE_STREAMING_FORMAT.equals(extension)) {
        httpLiveStreaming = true;
      }
    }
    else {
      nativeMode = false;
    }
  }

  // --- View initializing methods ---

  private void initWebView() {
    if (webView == null) {
      Log.i("TAG", "loading web view");
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.video_player_web, null);
      setContentView(layout);

      webView = (WebView) layout.findViewById(R.id.web_video_view);
      webView.setBackgroundColor(Color.BLACK);
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setPadding(0, 0, 0, 0);
      webView.setHorizontalFadingEdgeEnabled(false);
      webView.setVerticalFadingEdgeEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      // The page's script calls the JavaScriptInterface methods under the name CONTROLLER.
      webView.addJavascriptInterface(new JavaScriptInterface(), "CONTROLLER");
      // Taps toggle the controls; only ACTION_DOWN is consumed so other events still reach the
      // WebView.
      webView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          boolean consumed = false;
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controller.isShowing()) {
              controller.show();
            }
            else {
              controller.hide();
            }
            consumed = true;
          }
          return consumed;
        }
      });

      if (useSkinnedController) {
        controller = new VideoViewController(this, layout, true, useTabletSkin);
        controller.setMediaPlayer(this);
        controller.setAnchorView(webView);
      }
      else {
        controller = new MediaController(this, false);
        controller.setMediaPlayer(this);
        controller.setAnchorView(webView);
      }

      // The spinner covers the middle of the player, so taps on it are forwarded to keep toggling
      // the controls.
      progressWindow.setTouchInterceptor(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return webView.dispatchTouchEvent(event);
          }
          else {
            return false;
          }
        }
      });
    }
  }

  private void initVideoView() {
    if (videoView == null) {
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = null;

      if (useTabletSkin) {
        layout = inflater.inflate(R.layout.video_player_tab, null);
      }
      else {
        layout = inflater.inflate(R.layout.video_player_native, null);
      }

      setContentView(layout);

      Log.i("TAG", "loading video view");
      videoView = (VideoView) findViewById(R.id.native_video_view);

      if (useSkinnedController) {
        controller = new VideoViewController(this, layout, false, useTabletSkin);
        // Natively the controller drives the VideoView directly, not this activity.
        controller.setMediaPlayer(videoView);
        controller.setAnchorView(videoView);
      }
      else {
        controller = new MediaController(this, false);
        controller.setMediaPlayer(videoView);
        controller.setAnchorView(videoView);
      }

      videoView.setMediaController(controller);
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
          Log.e(TAG, "Error playing media");
          displayErrorDialog();
          // Returning true marks the error handled, so the completion listener is not also called.
          return true;
        }
      });
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          // Hide progress indicator
          hideProgressIndicator();
        }
      });
      progressWindow.setTouchInterceptor(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return videoView.dispatchTouchEvent(event);
          }
          else {
            return false;
          }
        }
      });
    }
  }

  private void playVideo(String videoURL, int position) {
    MediaInfo mediaInfo = getMediaInfo();

    if (mediaInfo != null) {
      if (mediaInfo.hasErrorMessage()) {
        displayErrorDialog(mediaInfo.getErrorMessage());
        return;
      }
      else if (mediaInfo.isDrm()) {
        displayErrorDialog(R.string.video_drmed, zumoFile.getFileName());
        return;
      }
      else {
        if (!mediaInfo.canOpen()) {
          displayErrorDialog();
          return;
        }
      }

      // Transcoded streams can be restarted at any offset; the web player may also enable resuming
      // via keyframes.
      canResume = mediaInfo.needsTranscode();
    }

    // Play the video
    URI uri = null;
    try {
      uri = new URI(videoURL);
    }
    catch (URISyntaxException ex) {
      Log.e(TAG, "Invalid URI: " + videoURL);
      finish();
      return;
    }

    boolean isFile = URIHelper.isFile(uri);

    if (nativeMode) {
      initVideoView();

      if (isFile) {
        File file = new File(uri);
        videoView.setVideoPath(file.getAbsolutePath());
      }
      else {
        videoView.setVideoURI(Uri.parse(videoURL));
      }
      videoView.requestFocus();
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          finish();
        }
      });
      videoView.start();
      if (position > 0) {
        videoView.seekTo(position * 1000);
      }
    }
    else {
      initWebView();

      // A new web session starts with no stall pending.
      seekAfterResume = false;
      String playerURL = null;
      try {
        // Web playback goes through the local media proxy; local files get a proxy URI too.
        getZumoService().startMediaProxy();
        if (isFile) {
          File file = new File(uri);
          videoURL = getZumoService().getFileProxyURI(file.toString());
        }

        playerURL = getZumoService().getVideoPlayerProxyURI(videoURL);
      }
      catch (Exception ex) {
        Log.e(TAG, "Could not get video URL for Flash playback", ex);
        displayErrorDialog();
        return;
      }
      Log.i(TAG, String.format("Playing video: %s, duration: %d", playerURL, duration));
      // The web player seeks only after it reports metadata; onMetadataLoaded uses this value and
      // clears it.
      this.resumePosition = position;
      webView.loadUrl(playerURL);
    }

    // Remote streams show the spinner until the native player is prepared or the web buffer fills.
    if (!isFile) {
      showProgressIndicator();
    }
    isPlaying = true;
  }

  /**
   * Runs at most once per activity. UI work is posted to the UI thread because this is scheduled
   * through RunnableManager.
   */
  private void startVideo() {
    if (!videoStarted) {
      videoStarted = true;

      SharedPreferences prefs = getPositionPreferences();
      int startPosition = prefs.getInt(getVideoKey(zumoFile), 0);
      try {
        // Load the video player
        URI videoURI = URI.create(getZumoService().getVideoStreamURI(zumoFile, 0, false));
        determineNativeMode(videoURI);

        String videoURL;
        if (httpLiveStreaming) {
          videoURL = getZumoService().getHLSVideoStreamURI(zumoFile, 0, false);
        }
        else {
          videoURL = videoURI.toString();
        }

        final String playerURL = videoURL;

        // Local files are always playable; remote ones are blocked when DeviceUtils disallows
        // video over mobile networks.
        boolean playable =
            URIHelper.isFile(videoURI) || !DeviceUtils.shouldDisallowVideoOverMobileNetwork(this);

        if (playable) {
          int desiredOrientation = getDesiredOrientation();
          if (desiredOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(desiredOrientation);
          }

          // Disable music playback if necessary
          try {
            IZumoService service = getZumoService();
            if (service.isMusicPlaying()) {
              service.pauseMusic();
            }
          }
          catch (RemoteException e) {
            // Eat the exception
          }
          // Also asks other music players listening for this command to pause.
          ZumoDroid.getInstance().sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
        }

        final boolean finalPlayable = playable;
        final int finalStartPosition = startPosition;

        runOnUiThread(new SafeRunnable() {
          @Override
          public void safeRun() {
            if (!finalPlayable) {
              ActivityHelper.displayRequireWifiError(VideoPlayerActivity.this,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      VideoPlayerActivity.this.finish();
                    }
                  });
            }
            else {
              // If the user has already watched part of this video show a resume dialog,
              // otherwise start playing immediately
              if (finalStartPosition > 30) {
                displayResumeDialog(playerURL, finalStartPosition);
              }
              else {
                playVideo(playerURL, 0);
              }
            }
          }
        });
      }
      catch (RemoteException re) {
        Log.e(TAG, "Could not play video", re);
        finish();
      }
    }
  }

  /**
   * Keyed as "serverId_fileId", so equal file ids on different servers do not collide.
   */
  private String getVideoKey(ZumoFile file) {
    return file.getServerId() + "_" + file.getFileId();
  }

  // --- ZumoActivity implementation ---

  @Override
  protected void onZumoCreate() {
  }

  @Override
  protected void onZumoStart() {
    Intent intent = getIntent();
    if (intent != null) {
      // The file extra wins; otherwise the video extra is reduced to a basic file and replaced by
      // the service's full file when found.
      zumoFile = intent.getParcelableExtra("com.elrador.droid.activities.video.zumo_file");
      if (zumoFile == null) {
        ZumoVideo video = intent.getParcelableExtra("com.elrador.droid.activities.video.zumo_video");
        if (video == null) {
          Log.e(TAG, "No file or video specified, finishing activity");
          finish();
          return;
        }
        zumoFile = video.toBasicZumoFile();
        try {
          ZumoFile file = getZumoService().getFileById(video.getServerId(),
              video.getFileId());
          if (file != null) {
            zumoFile = file;
          }
        }
        catch (RemoteException ex) {
          // Do nothing
        }
      }

      // Paired with unregisterReceiver in onStop; the two must stay one-to-one.
      registerReceiver(screenLockReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

      RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
        @Override
        public void safeRun() {
          startVideo();
        }
      });
    }
    else {
      finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      unregisterReceiver(screenLockReceiver);
    }
    catch (IllegalArgumentException e) {
      // Not registered when onZumoStart finished early
    }
  }

  // --- Private classes ---

  class JavaScriptInterface {
    public void updateStatus(boolean playing, int current, int bufferredPosition, int duration) {
      VideoPlayerActivity.this.updateStatus(playing, current, bufferredPosition, duration);
    }

    public void onPlaybackError(String details) {
      Log.e(TAG, "Video playback error: " + details);
      runOnUiThread(new SafeRunnable() {
        @Override
        public void safeRun() {
          displayErrorDialog();
        }
      });
    }

    public void onPlaybackFinished() {
      Log.i(TAG, "Playback finished, finishing activity");
      runOnUiThread(new SafeRunnable() {

        @Override
        public void safeRun() {
          finish();
        }
      });
    }

    public void onMetadataLoaded(boolean hasKeyframes) {
      // Keyframes can only turn resuming on, never off.
      if (!canResume) {
        canResume = hasKeyframes;
      }

      if (resumePosition > 0) {
        // Closes the stream started at 0 before the delayed seek requests resumeTo.
        runOnUiThread(new SafeRunnable() {
          @Override
          public void safeRun() {
            callJSMethod("close();");
          }
        });
        final int resumeTo = resumePosition;
        // Cleared so later metadata events do not seek again.
        resumePosition = 0;
        TimerTask resumeTask = new TimerTask() {
          @Override
          public void run() {
            runOnUiThread(new SafeRunnable() {
              @Override
              public void safeRun() {
                Log.i(TAG, "Resuming from: " + resumeTo);
                realSeekTo(resumeTo);
              }
            });
          }
        };
        timer.schedule(resumeTask, RESUME_TIMER_DELAY);
      }
    }

    public void onBufferEmpty() {
      Log.i(TAG, "Buffer empty");
      runOnUiThread(new SafeRunnable() {
        @Override
        public void safeRun() {
          showProgressIndicator();
        }
      });
    }

    public void onBufferFull() {
      Log.i(TAG, "Buffer full");
      runOnUiThread(new SafeRunnable() {
        @Override
        public void safeRun() {
          hideProgressIndicator();
        }
      });
      // A full buffer ends a stall, so start() goes back to a plain play().
      seekAfterResume = false;
    }

    public void log(String message) {
      Log.i(TAG, message);
    }
  }

  // --- Handling of preferences ---

  private SharedPreferences getPositionPreferences() {
    return getSharedPreferences("VideoPositionInfo", Context.MODE_PRIVATE);
  }

  // --- Error dialogs ---

  protected void displayErrorDialog() {
    displayErrorDialog(R.string.video_format, ZumoDroid.getInstance().getAppName());
  }

  protected void displayErrorDialog(int msgResId) {
    displayErrorDialog(getResources().getString(msgResId));
  }

  protected void displayErrorDialog(int msgResId, Object... formatParams) {
    String msg = getResources().getString(msgResId, formatParams);
    displayErrorDialog(msg);
  }

  protected void displayErrorDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.video_error);
    builder.setMessage(message);
    builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        VideoPlayerActivity.this.finish();
      }
    });
    AlertDialog alert = builder.create();
    alert.setOwnerActivity(this);
    alert.show();
  }


  protected void displayResumeDialog(final String videoURL, final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.video_resume_question);
    Resources res = getResources();
    CharSequence[] items = new CharSequence[] {
        String.format(res.getString(R.string.resume_from_format),
            FormatHelper.formatTimeSimple(position)),
        res.getString(R.string.resume_from_start) };
    // Nothing preselected; item 0 resumes at position, item 1 starts at 0.
    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        playVideo(videoURL, (item == 0) ? position : 0);
      }
    });
    // Backing out of the choice closes the player.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        VideoPlayerActivity.this.finish();
      }
    });
    AlertDialog alert = builder.create();
    alert.setOwnerActivity(this);
    alert.show();
  }

  private int getDesiredOrientation() {
    MediaInfo mediaInfo = getMediaInfo();
    ZumoVideo videoInfo = null;
    if (mediaInfo != null) {
      videoInfo = mediaInfo.getVideoInfo();
    }
    else {
      try {
        videoInfo = getZumoService().getVideoNodeById(zumoFile.getServerId(), zumoFile.getFileId());
      }
      catch (Exception e) {
        // Do nothing since videoInfo is null otherwise
      }
    }
    if (videoInfo != null) {
      int width = videoInfo.getWidth();
      int height = videoInfo.getHeight();
      // Sizes of 100 or less leave orientation unspecified. Example: 1280x720 gives landscape,
      // 480x640 portrait; square counts as landscape.
      if (width > 100 && height > 100) {
        return (width >= height) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
      }
    }
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }
}

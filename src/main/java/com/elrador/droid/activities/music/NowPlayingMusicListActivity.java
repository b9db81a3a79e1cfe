package com.elrador.droid.activities.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.services.IZumoServicePlayerCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

/**
 * Music view which has a Now Playing view at the bottom
 */
public abstract class NowPlayingMusicListActivity extends DownloadFilterListActivity {
    /**
     * Inflated in onCreate without a parent. Subclasses place it in their own layout through
     * getNowPlayingView.
     */
    private View mNowPlayingView;
    private TextView mTitleTextView;
    private TextView mArtistTextView;
    private FlexImageView<ZumoSong> mThumbnailView;
    private ThumbnailManager<ZumoSong> thumbnailRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load up the Now Playing view
        LayoutInflater inflater = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the layout's root params are not applied until a subclass adds the
        // view to a container.
        mNowPlayingView = inflater.inflate(R.layout.music_now_playing, null);

        // Cache the views for future use
        mTitleTextView = (TextView) mNowPlayingView.findViewById(R.id.music_now_playing_title);
        mArtistTextView = (TextView) mNowPlayingView.findViewById(R.id.music_now_playing_artist);
        mThumbnailView = (FlexImageView<ZumoSong>) mNowPlayingView
                .findViewById(R.id.music_now_playing_image);
        mThumbnailView.setDefaultImageId(R.drawable.music_background);

        // Start the player activity when we click on the view
        mNowPlayingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("com.elrador.droid.activities.PlaySongs");
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing player activity forward
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        thumbnailRequests = new ThumbnailManager<ZumoSong>(this);
    }

    /**
     * Notification that we're starting the activity by connecting with the
     * elrador service. We now set up the callback for music player updates and
     * retrieve our current state.
     */
    @Override
    protected void onZumoStart() {
        try {
            if (getZumoService() != null) {
                // The delegate is set both here and in onResume, because the service may not be
                // connected yet when the activity resumes.
                getZumoService().setMusicPlayerDelegate(mServiceCallback);
                updateNowPlayingView();
            }
        } catch (RemoteException e) {
            Log.e(getClass().getSimpleName(), "Error setting up music player callbacks", e);
        }
    }

    /**
     * Activity lifecycle hook to notify us that the activity is resuming. We
     * set up the callbacks and update the view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (getZumoService() != null) {
                getZumoService().setMusicPlayerDelegate(mServiceCallback);
                updateNowPlayingView();
            }
        } catch (RemoteException e) {
            Log.e(getClass().getSimpleName(), "Error setting up music player callbacks", e);
        }
    }

    /**
     * Get the now playing view that should appear at the bottom of the screen.
     * 
     * @return The view
     */
    protected final View getNowPlayingView() {
        return mNowPlayingView;
    }

    /**
     * Show or hide the now playing view depending on whether music is playing
     */
    public void updateNowPlayingView() {
        // With no service connected, the view keeps whatever visibility it already had.
        if (getZumoService() != null) {
            try {
                if (getZumoService().isMusicPlaying()) {
                    // Make sure the view is visible, and refresh the details
                    // in the view
                    getNowPlayingView().setVisibility(View.VISIBLE);
                    updateNowPlayingViewDetails(getZumoService().getCurrentSong());
                } else {
                    getNowPlayingView().setVisibility(View.GONE);
                }
            } catch (RemoteException e) {
                Log.e(getClass().getSimpleName(), "Error checking music status", e);
            }
        }
    }

    /**
     * Fill in the details of the "Now Playing" view
     */
    private void updateNowPlayingViewDetails(ZumoSong song) {
        mTitleTextView.setText(SongTextHelper.getTitleText(NowPlayingMusicListActivity.this, song));
        mArtistTextView.setText(SongTextHelper
                .getArtistText(NowPlayingMusicListActivity.this, song));

        // Any earlier request for this view is cancelled first, so only the current song's
        // thumbnail is requested for it.
        thumbnailRequests.cancelRequest(mThumbnailView);
        thumbnailRequests.requestThumbnail(song, mThumbnailView);
    }

    /**
     * Handler for the callbacks from the Elrador service about the status of the
     * playing track
     */
    private final IZumoServicePlayerCallback.Stub mServiceCallback = new IZumoServicePlayerCallback.Stub() {
        // Binder callbacks arrive off the UI thread, so every view change is posted with
        // runOnUiThread.
        public void onSongSelected(final ZumoSong song) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mNowPlayingView.setVisibility(View.VISIBLE);
                    updateNowPlayingViewDetails(song);
                }
            });
        }

        public void onPlaybackStarted(final ZumoSong song) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mNowPlayingView.setVisibility(View.VISIBLE);
                    updateNowPlayingViewDetails(song);
                }
            });
        }

        // Errors leave the view as it is.
        public void onPlaybackError(ZumoSong song, int type, int what, int extra)
                throws RemoteException {
        }

        // A paused song keeps the bar visible with its details.
        public void onPlaybackPaused(final ZumoSong song) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mNowPlayingView.setVisibility(View.VISIBLE);
                    updateNowPlayingViewDetails(song);
                }
            });
        }

        // The view is hidden whatever newQueue says.
        public void onPlaybackStopped(boolean newQueue) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mNowPlayingView.setVisibility(View.GONE);
                }
            });
        }
    };
}

/*
 * Drives music playback on Android through a singleton that keeps two MediaPlayer subclasses: one
 * plays the current song and the other holds the following song prepared ahead of time. A
 * playSongs overload builds the queue. Songs are cached by index in an LRU cache, a shuffle list
 * maps queue positions to song indexes in random mode, and cache misses load pages of 50 songs
 * from the playlist or the artist/album query. Preparing resolves a stream URI and routes remote
 * URIs through a local HTTP proxy, while the player callbacks drive starting, prefetching,
 * advancing and error recovery. Advancing swaps the two player slots and shifts the offsets that
 * point at the current, next and previous songs. stop releases every player, so a playSongs call,
 * which runs setupPlayers, must come before playback can resume.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.widget.MediaController;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.app.RunnableManager;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.proxy.HTTPProxy;
import com.elrador.proxy.HTTPServer;
import com.elrador.utils.LRUCache;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Implements MediaController.MediaPlayerControl so a controller widget can drive the current
 * player, and registers itself as every listener on each player it creates. Callbacks from both
 * players therefore arrive here and are told apart by comparing against currentMediaPlayer and the
 * mediaPlayers set.
 */
public class MusicPlayerManager implements MediaController.MediaPlayerControl,
        OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        OnInfoListener, OnPreparedListener {
    /**
     * MediaPlayer that tracks its own preparation state and the song it was last asked to prepare,
     * because MediaPlayer does not expose whether it is idle, preparing or prepared. isPrepared
     * and isSetup gate the playback calls the manager makes on it.
     */
    private class ZumoMediaPlayer extends MediaPlayer {
        /**
         * Set by onError and cleared by betterReset. onCompletion checks it so that an error
         * returned as unhandled, which makes MediaPlayer report completion, does not also advance
         * the queue.
         */
        private boolean hasError;
        /**
         * Song handed to prepareMediaPlayer. It is set before the reset and betterReset leaves it
         * alone, so after a failed prepare it still names the requested song, which onError passes
         * on.
         */
        private SongInfo preparedSong;
        /**
         * True for local files. Streamed songs start false and may be switched on later by the
         * media info lookup in prepareMediaPlayer; while it is false, seekTo allows only a seek to
         * 0.
         */
        private boolean seekable;
        private PreparedStatus status = PreparedStatus.NOT_PREPARED;

        /**
         * Applies the manager's stored volume to both channels, so a replacement player matches
         * the level last set through setVolume.
         */
        public ZumoMediaPlayer() {
            super();
            this.setVolume(MusicPlayerManager.this.volume, MusicPlayerManager.this.volume);
            this.setOnBufferingUpdateListener(MusicPlayerManager.this);
            this.setOnCompletionListener(MusicPlayerManager.this);
            this.setOnErrorListener(MusicPlayerManager.this);
            this.setOnInfoListener(MusicPlayerManager.this);
            this.setOnPreparedListener(MusicPlayerManager.this);
        }

        /**
         * Counts as ready only when preparation finished and a non-empty queue exists; once stop
         * clears the shuffle queue, this returns false for every player.
         */
        boolean isPrepared() {
            if (MusicPlayerManager.this.songQueue == null
                    || MusicPlayerManager.this.shuffleQueue == null
                    || MusicPlayerManager.this.shuffleQueue.size() == 0) {
                return false;
            }
            return this.status == PreparedStatus.FINISHED;
        }

        /**
         * True while the player holds the given song, by SongInfo.equals, and is preparing or
         * prepared. This lets prepareMediaPlayer and startNextSong skip a second prepare of the
         * same song.
         */
        boolean isSetup(SongInfo song) {
            if (MusicPlayerManager.this.songQueue == null
                    || MusicPlayerManager.this.shuffleQueue == null
                    || MusicPlayerManager.this.shuffleQueue.size() == 0
                    || song == null) {
                return false;
            }
            return song.equals(this.preparedSong)
                    && (this.status == PreparedStatus.STARTED || this.status == PreparedStatus.FINISHED);
        }

        /**
         * Retries the reset once if it throws. The RESETTING state during the call lets onError
         * ignore errors raised by resetting a player mid-prepare, and the finally block leaves the
         * status NOT_PREPARED even if the retry throws.
         */
        void betterReset() {
            try {
                this.status = PreparedStatus.RESETTING;
                this.reset();
                this.hasError = false;
            } catch (Exception e) {
                Log.w(TAG, "Reset() failed, retrying... Player=" + this, e);
                this.reset();
                this.hasError = false;
            } finally {
                this.status = PreparedStatus.NOT_PREPARED;
            }
        }

        /**
         * A released player is left untouched, since MediaPlayer calls on it are not allowed. The
         * async path leaves the status STARTED until onPrepared marks it FINISHED; the sync path
         * marks FINISHED itself once prepare returns.
         */
        void betterPrepare(String songURI, boolean seek, boolean async) throws IllegalStateException, IOException {
            if (this.status == PreparedStatus.RELEASED) {
                return;
            }
            Log.i(TAG, "Preparing song, Player=" + this);
            super.setDataSource(songURI);
            this.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.seekable = seek;
            if (async) {
                this.status = PreparedStatus.STARTED;
                this.prepareAsync();
            } else {
                this.status = PreparedStatus.STARTED;
                this.prepare();
                this.status = PreparedStatus.FINISHED;
            }
        }

        /**
         * Marks the status RELEASED before releasing, so a later betterPrepare on this object
         * returns early.
         */
        @Override
        public void release() {
            this.status = PreparedStatus.RELEASED;
            super.release();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName());
            sb.append("@").append(Integer.toHexString(this.hashCode()));
            sb.append(" Prep Status=").append(this.status);
            sb.append(", Seekable=").append(this.seekable);
            sb.append(", Song=").append(this.preparedSong);
            return sb.toString();
        }
    }

    /**
     * Lifecycle of a ZumoMediaPlayer: NOT_PREPARED after a reset, STARTED while preparing,
     * FINISHED when prepared, RESETTING during betterReset and RELEASED after release.
     */
    private enum PreparedStatus {
        NOT_PREPARED, STARTED, FINISHED, RESETTING, RELEASED
    }

    /**
     * Receives playback events; each call site skips the call while no delegate is set.
     */
    public interface MusicPlayerDelegate {
        /**
         * Indicates various error conditions when trying to start playback.
         * 
         * @param song
         *            Song that could not be played.
         * @param playbackError
         *            the type of Error that was encountered
         * @param what
         *            the type of error that has occurred:
         *            <ul>
         *            <li>MEDIA_ERROR_UNKNOWN
         *            <li>MEDIA_ERROR_SERVER_DIED
         *            </ul>
         * @param extra
         *            an extra code, specific to the error. Typically
         *            implementation dependant.
         */
        public void onPlaybackError(SongInfo song,
                MusicPlayerError playbackError,
                int what,
                int extra);

        /**
         * Sent by pause() only when the current player was playing. Internal pauses during track
         * changes and stop pass false and stay silent.
         */
        public void onPlaybackPaused(SongInfo song);

        /**
         * Sent from start each time the current player begins, including the automatic start after
         * an async prepare completes.
         */
        public void onPlaybackStarted(SongInfo song);

        /**
         * Sent by stop. newQueue is true when the stop comes from a playSongs call about to load a
         * new queue, and false for stop() and for running out of songs.
         */
        void onPlaybackStopped(boolean newQueue);

        /**
         * Sent when a song becomes current, before its player has finished preparing, so
         * onPlaybackError may still follow for the same song.
         */
        public void onSongSelected(SongInfo song);
    }

    /**
     * Maximum number of song entries kept in songQueue.
     */
    private static final int CACHE_SIZE = 2000;
    /**
     * Delay passed to RunnableManager before the newly selected current song is prepared.
     * Rescheduling cancels the pending task, so quick repeated skips end with only the last
     * selection being prepared.
     */
    private static final int FUTURE_NEXT_SONG_DURATION = 750;
    /**
     * Delay passed to RunnableManager before the next song is prefetched; each buffering update
     * below 100 percent starts it over.
     */
    private static final int FUTURE_PREFETCH_DURATION = 15000;
    private static final float INITIAL_MUSIC_VOLUME = 1.0f;
    private static MusicPlayerManager instance;
    public static final String TAG = MusicPlayerManager.class.getSimpleName();
    /**
     * Number of songs fetched per page on a cache miss; pages begin at multiples of this value.
     */
    private static final int PAGE_LIMIT = 50;
    /**
     * Slot whose player plays the current song. The two slots are swapped on every track change,
     * and both become null after shutdownPlayers.
     */
    private ZumoMediaPlayer currentMediaPlayer;
    private MusicPlayerDelegate delegate;
    /**
     * Slot whose player is prefetched with the song after the current one.
     */
    private ZumoMediaPlayer nextMediaPlayer;
    private Future<?> nextSongPlaybackFuture;
    /**
     * Position of the current song: the song index itself in order mode, or a position in
     * shuffleQueue in random mode, which getSong maps to a song index.
     */
    private int offset;
    private Future<?> prefetchFuture;
    /**
     * Source used by paging: the playlist when set, otherwise the artist and album filters, where
     * null means all.
     */
    Playlist selectedPlaylist;
    String selectedArtist;
    String selectedAlbum;
    /**
     * Cache of loaded songs, keyed by their index in the queue.
     */
    private final LRUCache<Integer, SongInfo> songQueue = new LRUCache<Integer, SongInfo>(
            CACHE_SIZE);
    /**
     * Distances from offset to the next and previous songs. They grow beyond 1 after a song next
     * to the current one failed and was skipped.
     */
    private int nextOffset = 1;
    private int prevOffset = 1;
    /**
     * True for playlist and artist/album queues, whose songs are fetched a page at a time on a
     * cache miss. Folder queues load every song up front and leave it false.
     */
    private boolean pagingEnabled = false;
    private boolean downloadedOnly = false;
    /**
     * Average of the last channel volumes given to setVolume; new players start at this level.
     */
    private float volume = INITIAL_MUSIC_VOLUME;
    private boolean random = false;
    /**
     * Whether playback is meant to be running. onPrepared starts the current player only while
     * this is set, and handleError only moves on after a failure while it is set.
     */
    private boolean isActive = false;
    /**
     * Set when the current song's server is still connecting; serverReceiver acts on a status
     * broadcast only while this is true.
     */
    private boolean isReconnecting = false;
    /**
     * One-shot receiver registered by handleError while the current song's server is connecting.
     * It acts only on a broadcast naming that song's server: it moves on with startNextSong if the
     * server came online, or reports it offline to the delegate.
     */
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isReconnecting) {
                isReconnecting = false;
                String serverId =
                        intent.getStringExtra("com.elrador.local.server.serverId");
                boolean isOnline =
                        intent.getBooleanExtra(
                                "com.elrador.local.server.serverStatus", false);
                SongInfo song = getCurrentSong();
                String songServerId = song.getServerId();
                if (songServerId != null && songServerId.equals(serverId)) {
                    if (isOnline) {
                        startNextSong();
                    } else {
                        Log
                                .i(TAG, "Song server is offline, Server ID = "
                                        + songServerId + ", Song=" + song);
                        if (delegate != null) {
                            delegate.onPlaybackError(song,
                                    MusicPlayerError.SONG_SERVER_OFFLINE_ERROR,
                                    0, 0);
                        }
                    }
                }
            }
            // Unregistering here makes the receiver handle at most one broadcast per registration.
            // An IllegalArgumentException means it was already unregistered, for example by pause
            // or stop.
            try {
                ZumoDroid.getAppContext().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // The receiver may not be registered.
            }
        }
    };
    /**
     * Permutation of song indexes 0 to totalSongs-1 built by setupShuffleQueue. Its size is the
     * queue length in both modes, and null means no queue is loaded.
     */
    private List<Integer> shuffleQueue;
    /**
     * Every player created and not yet released or replaced. Callbacks from a player outside this
     * set are treated as coming from a player that no longer holds a slot.
     */
    private final Set<ZumoMediaPlayer> mediaPlayers = Collections
            .synchronizedSet(new HashSet<ZumoMediaPlayer>() {
                private static final long serialVersionUID = -4906922043231321379L;
            });

    private MusicPlayerManager() {
        // Don't allow anyone to construct this...
    }

    /**
     * Creates only the slots that are empty. It must run after stop, which releases and nulls both
     * players, and before a new queue is prepared.
     */
    private synchronized void setupPlayers() {
        if (currentMediaPlayer == null) {
            currentMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(currentMediaPlayer);
        }
        if (nextMediaPlayer == null) {
            nextMediaPlayer = new ZumoMediaPlayer();
            mediaPlayers.add(nextMediaPlayer);
        }
    }

    /**
     * Singleton instance of the Music Player Manager. You should use this
     * instance when dealing with all of the music player!
     * 
     * @return Singleton instance of the music player manager.
     */
    public static synchronized MusicPlayerManager getInstance() {
        if (instance == null) {
            instance = new MusicPlayerManager();
        }
        return instance;
    }

    /**
     * Releases every player and drops the singleton, so the next getInstance builds a fresh
     * manager with an empty queue.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.shutdownPlayers();
            instance = null;
        }
    }

    /**
     * Each status is set to NOT_PREPARED and then release marks it RELEASED. The slots are nulled
     * so that the next setupPlayers creates new players.
     */
    private synchronized void shutdownPlayers() {
        for (ZumoMediaPlayer player : mediaPlayers) {
            player.status = PreparedStatus.NOT_PREPARED;
            player.release();
            if (player == currentMediaPlayer) {
                currentMediaPlayer = null;
            }
            if (player == nextMediaPlayer) {
                nextMediaPlayer = null;
            }
        }
        mediaPlayers.clear();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return (currentMediaPlayer == null) ? 0 : currentMediaPlayer.getAudioSessionId();
    }

    /**
     * Returns playback progress as a percentage of getDuration: a position of 90000 against a
     * duration of 180000 gives 50. The 100L makes the product a long, so positions above 21474836
     * do not overflow int.
     */
    @Override
    public int getBufferPercentage() {
        int dur = this.getDuration();
        return dur == 0 ? 0 : (int) (this.getCurrentPosition() * 100L / dur);
    }

    @Override
    public int getCurrentPosition() {
        // Position is read only from a prepared player, since MediaPlayer does not allow
        // getCurrentPosition in every state; otherwise 0 is returned.
        return (currentMediaPlayer == null) ? 0
                : (!currentMediaPlayer.isPrepared()) ? 0
                        : currentMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        int duration;
        if (this.getCurrentSong() == null) {
            duration = 0;
        } else {
            // Prefer the song's stored length; fall back to the player's
            // duration when it is unknown or already exceeded.
            duration = this.getCurrentSong().getLength() * 1000;
            // The stored length is in seconds, so 200 becomes 200000. With a position of 201000 on
            // a prepared player, the player's own duration is used instead.
            if (currentMediaPlayer != null
                    && currentMediaPlayer.isPrepared()
                    && (duration == 0 || this.getCurrentPosition() > duration)) {
                duration = currentMediaPlayer.getDuration();
            }
        }
        return duration;
    }

    @Override
    public boolean isPlaying() {
        // Returns false for an unprepared player instead of querying MediaPlayer; pause, stop and
        // startNextSong rely on this check.
        return currentMediaPlayer == null ? false
                : !currentMediaPlayer.isPrepared() ? false
                        : currentMediaPlayer.isPlaying();
    }

    public boolean isActive() {
        return this.isActive;
    }

    /**
     * Seeks only on a prepared player. A seek to 0 is allowed even when the player is not
     * seekable, so startPreviousSong can restart a song; any other target needs a seekable player
     * and must not exceed the player's duration, or the call is ignored.
     */
    @Override
    public void seekTo(int msec) {
        if (currentMediaPlayer == null || !currentMediaPlayer.isPrepared()) {
            return;
        } else if (msec == 0
                || (currentMediaPlayer.seekable && msec <= currentMediaPlayer
                        .getDuration())) {
            currentMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void pause() {
        this.pause(true);
    }

    /**
     * Unregisters the reconnect receiver and clears isActive even when nothing is playing, so a
     * prepare finishing later will not auto-start the current player.
     */
    private synchronized void pause(boolean notifyDelegate) {
        this.isReconnecting = false;
        this.isActive = false;
        try {
            ZumoDroid.getAppContext().unregisterReceiver(this.serverReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver may not be registered.
        }

        if (this.isPlaying()) {
            currentMediaPlayer.pause();
            if (notifyDelegate && this.delegate != null) {
                this.delegate.onPlaybackPaused(this.getCurrentSong());
            }
        }
    }

    public void stop() {
        this.stop(false);
    }

    /**
     * The steps run in order: prefetching is cancelled and the player paused silently before the
     * delegate hears of the stop. Then the players are released and every queue field returns to
     * its initial value, so getSong returns null until a new queue is built.
     */
    private synchronized void stop(boolean newQueue) {
        this.isReconnecting = false;
        this.isActive = false;
        try {
            ZumoDroid.getAppContext().unregisterReceiver(this.serverReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver may not be registered.
        }
        if (this.prefetchFuture != null && !this.prefetchFuture.isDone()) {
            this.prefetchFuture.cancel(false /* mayInterruptIfRunning */);
        }
        if (this.isPlaying()) {
            // Do not notify the delegate again!
            this.pause(false /* notifyDelegate */);
        }
        // songQueue is final and initialised, so only the delegate check decides whether
        // onPlaybackStopped is sent.
        if (this.delegate != null && this.songQueue != null) {
            this.delegate.onPlaybackStopped(newQueue);
        }

        // Reset queue stuff!
        this.shutdownPlayers();

        this.songQueue.clear();
        this.shuffleQueue = null;

        this.selectedPlaylist = null;
        this.selectedArtist = null;
        this.selectedAlbum = null;
        this.pagingEnabled = false;
        this.downloadedOnly = false;

        this.random = false;
        this.nextOffset = 1;
        this.prevOffset = 1;
        this.offset = 0;
    }

    /**
     * Starts only a prepared current player. An unprepared one is started later by onPrepared,
     * which calls this method while isActive is set.
     */
    @Override
    public synchronized void start() {
        if (currentMediaPlayer == null) {
            return;
        } else if (!currentMediaPlayer.isPrepared()) {
            return;
        }
        SongInfo song = this.getCurrentSong();
        Log.d(TAG, "Starting Song=" + song);
        this.isActive = true;
        currentMediaPlayer.start();
        if (this.delegate != null) {
            this.delegate.onPlaybackStarted(song);
        }
    }

    /**
     * Starts playback of the current song in the queue at the offset it's
     * supposed to be at!
     */
    private void startQueueAtCurrentSong() {
        // isActive is set before the async prepare so that onPrepared starts playback as soon as
        // the player is ready.
        this.isActive = true;
        this.prepareMediaPlayer(this.currentMediaPlayer,
                this.getCurrentSong(),
                true /* async */);
        if (this.delegate != null) {
            this.delegate.onSongSelected(this.getCurrentSong());
        }
    }

    /**
     * Debounces preparation of the current song by cancelling a pending task before scheduling a
     * new one. The task reads currentMediaPlayer and getCurrentSong when it runs rather than when
     * scheduled, so it prepares whatever is current after the last skip.
     */
    private synchronized void futurePrepareMediaPlayer() {
        if (this.nextSongPlaybackFuture != null
                && !this.nextSongPlaybackFuture.isDone()) {
            this.nextSongPlaybackFuture.cancel(false /* mayInterruptIfRunning */);
        }
        this.nextSongPlaybackFuture = RunnableManager.getInstance()
                .scheduleOneTimeTask(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        MusicPlayerManager.this.prepareMediaPlayer(MusicPlayerManager.this.currentMediaPlayer,
                                MusicPlayerManager.this.getCurrentSong(),
                                true /* async */);
                        synchronized (MusicPlayerManager.this) {
                            MusicPlayerManager.this.nextSongPlaybackFuture = null;
                        }
                    }
                }, FUTURE_NEXT_SONG_DURATION);
    }

    /**
     * Loads a song into a player under the player's own lock, so a concurrent prepare and the
     * media info update cannot interleave on it. Any failure, including a DRM song or a second
     * IllegalStateException, goes to handleError as MEDIA_ERROR_UNKNOWN, with the player's current
     * or next role as it stands at that moment.
     */
    private void prepareMediaPlayer(final ZumoMediaPlayer player,
            final SongInfo song,
            final boolean async) {
        if (player == null || song == null) {
            return;
        }

        URI songURI = null;
        try {
            synchronized (player) {
                // Skips the work when this player already holds this song and is preparing or
                // prepared, for example when the prefetched next player has just become current.
                if (player.isSetup(song)) {
                    return;
                }
                player.status = PreparedStatus.NOT_PREPARED;
                player.preparedSong = song;

                player.betterReset();

                // DRM songs are rejected by throwing. The outer catch turns this into handleError,
                // where song.isDrmProtected selects SONG_DRM_ERROR.
                if (song.isDrmProtected()) {
                    throw new IllegalArgumentException(
                            "Attempting to get URI for DRMed song " + song);
                } else {
                    songURI = ZumoManager.getInstance().getResourceURI(song,
                            ResourceType.STREAM,
                            0,
                            true /* download */,
                            true /* tryReconnect */,
                            false /* onlyInternal */);
                }

                final String uriString;
                boolean seek;
                // Local files play from their absolute path and are seekable. Any other URI is
                // rewritten to the local HTTP proxy, which is started first if needed, and starts
                // out not seekable.
                if (URIHelper.isFile(songURI)) {
                    uriString = new File(songURI).getAbsolutePath();
                    seek = true;
                } else {
                    HTTPServer.getInstance().startIfNotRunning();
                    songURI = HTTPProxy.getProxyURI(songURI.toString());
                    uriString = songURI.toString();
                    seek = false;
                }

                // An IllegalStateException means the player was in a state that forbids setting a
                // source or preparing. The player is reset and the prepare retried once; a second
                // failure reaches the outer catch.
                try {
                    player.betterPrepare(uriString, seek, async);
                } catch (IllegalStateException ise) {
                    Log.w(TAG,
                            "Failed to prepare, retrying for Player=" + player,
                            ise);
                    player.betterReset();
                    player.betterPrepare(uriString, seek, async);
                }
            }
        } catch (Exception e) {
            // songURI is still null when the failure came before the URI was resolved, such as for
            // a DRM song, and then nothing is logged here.
            if (songURI != null) {
                Log.e(TAG, "Error in prepareMediaPlayer(). Player=" + player
                        + ", URI=" + songURI, e);
            }
            this.handleError(player,
                    song,
                    player == this.currentMediaPlayer,
                    MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    0 /* extra */);
            return;
        }

        // Only streamed songs need the media info lookup, and it is scheduled on RunnableManager
        // instead of running inline under the player lock.
        if (!player.seekable) {
            SafeRunnable runnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    try {
                        // The player may be reused at any time, so only
                        // update it while it still holds this song.
                        MediaInfo media = ZumoManager.getInstance()
                                .getMediaInfo(song, false);
                        if (media != null) {
                            synchronized (player) {
                                if (player.isSetup(song)) {
                                    // Seekable unless the stream is transcoded.
                                    player.seekable = !media.needsTranscode();
                                }
                            }
                        }
                    } catch (RemoteServerException e) {
                        Log.w(TAG, "Failed to get media info for Song="
                                + song + ", Reason=" + e);
                    }
                }
            };
            RunnableManager.getInstance().scheduleOneTimeTask(runnable);
        }
    }

    /**
     * @return the song that started playback or null if there is no next song.
     */
    public synchronized SongInfo startNextSong() {
        // A pending prefetch is cancelled first, because it would prepare nextMediaPlayer with
        // getNextSong, and both change below.
        if (this.prefetchFuture != null && !this.prefetchFuture.isDone()) {
            this.prefetchFuture.cancel(false /* mayInterruptIfRunning */);
        }

        SongInfo nextSong = this.getNextSong();

        // With no next song the queue is finished: stop(false) tears it down, null is returned and
        // the delegate gets onPlaybackStopped(false).
        if (nextSong != null) {
            this.pause(false);

            // A player that is preparing or resetting is not reset. Instead, its listeners are
            // replaced with ones that only release it, it is released on a separate thread and
            // dropped from mediaPlayers, and a fresh player fills the slot; after the swap below,
            // that fresh player becomes the next slot.
            if (currentMediaPlayer.status == PreparedStatus.STARTED
                    || currentMediaPlayer.status == PreparedStatus.RESETTING) {
                // The player is busy, so replace it instead of resetting it.
                currentMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
                currentMediaPlayer
                        .setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                currentMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.release();
                    }
                });
                // Release asynchronously.
                final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseMediaPlayer.release();
                    }
                }).start();
                this.mediaPlayers.remove(currentMediaPlayer);
                currentMediaPlayer = null;
                this.setupPlayers();
            } else {
                currentMediaPlayer.betterReset();
            }

            // The swap makes the prefetched player current and turns the old current player into
            // the next slot.
            ZumoMediaPlayer tmp = currentMediaPlayer;
            currentMediaPlayer = nextMediaPlayer;
            nextMediaPlayer = tmp;

            // Example: offset 4 with nextOffset 2, after position 5 failed, moves offset to 6.
            // prevOffset becomes 2, so the previous song is position 4 again and the failed one is
            // skipped.
            int oldNextOffset = this.nextOffset;

            // Shift neighboring songs.
            this.offset += this.nextOffset;
            this.nextOffset = 1;
            this.prevOffset = oldNextOffset;

            this.isActive = true;
            if (this.delegate != null) {
                this.delegate.onSongSelected(nextSong);
            }
            // If the prefetched player already holds nextSong, it is started now, or by onPrepared
            // if still preparing, since isActive is set. Otherwise a delayed prepare is scheduled.
            if (!currentMediaPlayer.isSetup(nextSong)) {
                this.futurePrepareMediaPlayer();
            } else if (!this.isPlaying()) {
                this.start();
            }
        } else {
            this.stop(false);
        }

        return nextSong;
    }

    /**
     * Mirrors startNextSong but moves back by prevOffset; without a previous song it restarts the
     * current one with seekTo(0). A delayed prepare is scheduled for the new current player every
     * time, since the prefetch only loads the following song.
     */
    public synchronized SongInfo startPreviousSong() {
        SongInfo prevSong = this.getPreviousSong();
        if (prevSong != null) {
            if (this.prefetchFuture != null && !this.prefetchFuture.isDone()) {
                this.prefetchFuture.cancel(false /* mayInterruptIfRunning */);
            }
            this.pause(false);

            // Clear out the current player
            if (currentMediaPlayer.status == PreparedStatus.STARTED
                    || currentMediaPlayer.status == PreparedStatus.RESETTING) {
                // The player is busy, so replace it instead of resetting it.
                currentMediaPlayer.setOnErrorListener(new OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        return true;
                    }
                });
                currentMediaPlayer
                        .setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                currentMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.release();
                    }
                });
                // Release asynchronously.
                final ZumoMediaPlayer releaseMediaPlayer = currentMediaPlayer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseMediaPlayer.release();
                    }
                }).start();
                this.mediaPlayers.remove(currentMediaPlayer);
                currentMediaPlayer = null;
                this.setupPlayers();
            } else {
                currentMediaPlayer.betterReset();
            }

            ZumoMediaPlayer tmp = nextMediaPlayer;
            nextMediaPlayer = currentMediaPlayer;
            currentMediaPlayer = tmp;

            // Example: offset 6 with prevOffset 2 moves to 4, and nextOffset becomes 2, so going
            // forward again lands on 6.
            int oldPrevOffset = this.prevOffset;

            // Shift neighboring songs.
            this.offset -= this.prevOffset;
            this.prevOffset = 1;
            this.nextOffset = oldPrevOffset;

            this.isActive = true;
            if (this.delegate != null) {
                this.delegate.onSongSelected(prevSong);
            }

            this.futurePrepareMediaPlayer();
        } else {
            this.seekTo(0);
        }
        return prevSong;
    }

    /**
     * Load up a new queue of all songs by an artist/album with the specified
     * song selected.
     * 
     * @param artist
     *            The artist to query by, or null for all
     * @param album
     *            The album to query by, or null for all
     * @param selectSongId
     *            The index of the song to select, or a negative value for
     *            none.
     * @param downloaded
     *            Should this playlist be limited to downloaded songs only?
     * @param shuffle
     *            should we start by shuffling the queue?
     */
    public synchronized void playSongs(String artist,
            String album,
            int selectSongId,
            boolean downloaded,
            boolean shuffle) {
        // stop releases the players and clears the queue, so setupPlayers has to follow it before
        // anything is prepared.
        this.stop(true /* newQueue */);

        // Let's set this up!
        this.setupPlayers();

        this.selectedArtist = artist;
        this.selectedAlbum = album;
        this.downloadedOnly = downloaded;
        this.random = shuffle;
        this.pagingEnabled = true;
        // Now load up those songs~
        int totalSongs = (int) SongInfo.getTotalSongs(this.selectedArtist,
                this.selectedAlbum,
                this.downloadedOnly);
        // Only the song count is needed here. The songs themselves are fetched a page at a time by
        // getSong, starting with the page holding the selected song when startQueueAtCurrentSong
        // reads it.
        this.setupShuffleQueue(selectSongId, totalSongs);
        this.startQueueAtCurrentSong();
    }

    /**
     * Load up a new queue of all of a given playlist.
     * 
     * @param playlist
     *            The playlist
     * @param selectSongId
     *            The index of the song to select, or a negative value for
     *            none.
     * @param downloaded
     *            Should this playlist be limited to downloaded songs only?
     * @param shuffle
     *            should we start by shuffling the queue?
     */
    public synchronized void playSongs(Playlist playlist,
            int selectSongId,
            boolean downloaded,
            boolean shuffle) {
        if (playlist == null) {
            return;
        }
        this.stop(true /* newQueue */);

        // Let's set this up!
        this.setupPlayers();

        this.selectedPlaylist = playlist;
        this.downloadedOnly = downloaded;
        this.random = shuffle;
        this.pagingEnabled = true;

        // Set up the queue.
        int totalSongs = playlist.getTracks(this.downloadedOnly).size();
        // The queue length comes from the playlist's tracks under the same downloaded filter that
        // getSong later passes when paging through the playlist.
        this.setupShuffleQueue(selectSongId, totalSongs);
        this.startQueueAtCurrentSong();
    }

    /**
     * Load a queue of the songs in the file list, using the selected song if
     * specified.
     * 
     * @param folder
     *            The folder whose songs are queued.
     * @param selectedSong
     *            The selected song in the array... or null for none.
     * @param shuffle
     *            should we start by shuffling the queue?
     */
    public synchronized void playSongs(RemoteFile folder,
            SongInfo selectedSong,
            boolean shuffle) {
        if (folder == null) {
            return;
        }
        this.stop(true /* newQueue */);

        // Let's set this up!
        this.setupPlayers();

        this.random = shuffle;
        // stop left shuffleQueue null, so loadSongList stores every song of the folder from index
        // 0 onward. Paging stays off because the whole list is cached now.
        int count = this.loadSongList(SongInfo.getSongsForFolder(folder),
                0 /* offset */);
        // Find the index of the song!
        int selectSongIndex = -1;
        // The selected song is matched with equals. If it is not found the index stays -1, and no
        // song is placed first.
        if (selectedSong != null) {
            for (int i = 0; i < count; ++i) {
                if (selectedSong.equals(this.songQueue.get(i))) {
                    selectSongIndex = i;
                    break;
                }
            }
        }
        // Finally initialize the shuffle queue!
        this.setupShuffleQueue(selectSongIndex, count);
        this.startQueueAtCurrentSong();
    }

    /**
     * Example with totalSongs 5 and selectedSong 2: the other indexes are shuffled, say to
     * 3,0,4,1; the first is copied to the end and replaced by 2, giving 2,0,4,1,3. In random mode
     * offset becomes 0, which maps to song 2; in order mode offset is 2 itself. A negative
     * selection shuffles all indexes and sets offset to 0.
     */
    private synchronized void setupShuffleQueue(int selectedSong, int totalSongs) {
        List<Integer> newShuffle = Collections
                .synchronizedList(new ArrayList<Integer>(totalSongs));
        for (int i = 0; i < totalSongs; ++i) {
            if (i != selectedSong) {
                newShuffle.add(i);
            }
        }
        // Re-shuffle...
        Collections.shuffle(newShuffle);
        // Insert the song we want at the exact index we want
        if (selectedSong >= 0) {
            if (newShuffle.size() > 0) {
                newShuffle.add(newShuffle.get(0));
                newShuffle.set(0, selectedSong);
            } else {
                newShuffle.add(selectedSong);
            }
        }
        if (this.random) {
            this.offset = 0;
        } else if (selectedSong >= 0) {
            this.offset = selectedSong;
        } else {
            this.offset = 0;
        }
        this.shuffleQueue = newShuffle;
    }

    /**
     * Puts songs into the cache under consecutive indexes starting at offset and returns how many
     * were stored. When a shuffle queue exists, storing stops once the index exceeds its size.
     */
    private int loadSongList(List<SongInfo> songs, int offset) {
        int count = 0;
        for (int j = 0; j < songs.size()
                && (this.shuffleQueue == null || offset + j <= this.shuffleQueue
                        .size()); ++j) {
            this.songQueue.put(offset + j, songs.get(j));
            ++count;
        }
        return count;
    }

    public float getVolume() {
        return this.volume;
    }

    /**
     * Applies the volume to every tracked player while holding the set's lock, which iterating a
     * synchronized set requires. The average is stored for later players: 0.4 and 0.8 store 0.6.
     */
    public void setVolume(float left, float right) {
        synchronized (this.mediaPlayers) {
            for (ZumoMediaPlayer player : this.mediaPlayers) {
                player.setVolume(left, right);
            }
        }
        this.volume = (left + right) / 2.0f;
    }

    public void setDelegate(MusicPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the song at the current queue position.
     */
    public SongInfo getCurrentSong() {
        return this.getSong(this.offset);
    }

    /**
     * Next and previous songs are looked up by their distance from offset, so both return null
     * past either end of the queue.
     */
    public SongInfo getNextSong() {
        return this.getSong(this.offset + this.nextOffset);
    }

    public SongInfo getPreviousSong() {
        return this.getSong(this.offset - this.prevOffset);
    }

    /**
     * Clears the cache, keeping only the currently playing song so that the
     * others are reloaded on demand.
     */
    public synchronized void invalidateCache() {
        // Does nothing for folder queues, whose songs could not be fetched again because paging is
        // off. The current song is re-cached under its song index, mapped through shuffleQueue in
        // random mode, so playback keeps its SongInfo while every other song is fetched again on
        // demand.
        if (!this.pagingEnabled || this.shuffleQueue == null) {
            return;
        }
        // First, pop out the current song!
        int key = this.offset;
        if (this.random) {
            key = this.shuffleQueue.get(key);
        }
        SongInfo currentSong = this.getCurrentSong();
        Log.i(TAG, "Clearing music cache... Song[" + key + "] = " + currentSong);
        this.songQueue.clear();
        if (currentSong != null) {
            this.songQueue.put(key, currentSong);
        }
    }

    /**
     * Looks a queue position up in the cache, mapping it through shuffleQueue in random mode. On a
     * miss with paging enabled, it loads the page holding that song index. Example: index 137
     * gives a page start of 137 - 37 = 100, so songs 100 to 149 are fetched and cached.
     */
    private synchronized SongInfo getSong(int index) {
        if (this.songQueue == null || index < 0
                || this.shuffleQueue == null
                || index >= this.shuffleQueue.size()) {
            return null;
        }
        if (this.random) {
            index = this.shuffleQueue.get(index);
        }
        SongInfo song = this.songQueue.get(index);
        // Folder queues never page, so a song missing from their cache is returned as null.
        if (!this.pagingEnabled || song != null) {
            return song;
        }
        int currentIndex = this.offset;
        if (this.random) {
            currentIndex = this.shuffleQueue.get(currentIndex);
        }
        // Keep the current song if it lies in the page being reloaded.
        int limit = index - index % PAGE_LIMIT;
        SongInfo currentSong = null;
        // The current song is read before the page overwrites keys limit to limit+49 and is put
        // back afterwards, so its cache entry keeps the object that was already there.
        if (limit <= currentIndex && limit + PAGE_LIMIT > currentIndex) {
            currentSong = this.songQueue.get(currentIndex);
        }
        // Time to load the 50 songs in!
        List<SongInfo> resultSongs;
        // Playlist queues page through the playlist; otherwise the artist, album and downloaded
        // filters select the songs.
        if (this.selectedPlaylist != null) {
            resultSongs = this.selectedPlaylist.getSongs(PAGE_LIMIT,
                    limit,
                    this.downloadedOnly);
        } else {
            resultSongs = SongInfo.getSongs(this.selectedArtist,
                    this.selectedAlbum,
                    this.downloadedOnly,
                    PAGE_LIMIT,
                    limit);
        }
        this.loadSongList(resultSongs, limit /* offset */);
        song = this.songQueue.get(index);
        if (currentSong != null) {
            this.songQueue.put(currentIndex, currentSong);
        }
        return song;
    }

    public boolean isRandom() {
        return this.random;
    }

    /**
     * The flag, the shuffle queue and the offset change together under the manager lock, so the
     * offset is always mapped from the mode it was set in.
     */
    public synchronized void setRandom(boolean rand) {
        // Turning random on puts the current song index first in a new shuffle. Because random is
        // already true when setupShuffleQueue runs, offset resets to 0 and the same song stays
        // current. Turning it off replaces offset with the song index at that shuffle position, or
        // 0 when offset is out of range.
        if (this.random != rand) {
            this.random = rand;
            // When switching to random, rebuild the shuffle queue
            // with the current song first.
            if (this.isRandom()) {
                this.setupShuffleQueue(this.offset, this.shuffleQueue.size());
            } else {
                // When leaving random mode, map the offset back
                // to the same song.
                this.offset = this.findOffset(rand, this.offset);
            }
        }
    }

    /**
     * Finds the offset when you're entering or leaving "random mode".
     * 
     * @param from
     *            true when entering random mode
     * @param offset
     *            the offset before the change
     * @return the offset of the same song after the change, or 0
     */
    private synchronized int findOffset(boolean from, int offset) {
        // Example with shuffleQueue 2,0,4,1,3: from false maps position 3 to song 1, and from true
        // maps song 1 back to position 3. An offset outside 0 to size-1 gives 0.
        if (offset < 0 || offset >= this.shuffleQueue.size()) {
            return 0;
        } else if (from) {
            // You are just getting random, what is this song at?
            for (int i = 0; i < this.shuffleQueue.size(); ++i) {
                if (this.shuffleQueue.get(i) == offset) {
                    return i;
                }
            }
            return 0;
        } else {
            return this.shuffleQueue.get(offset);
        }
    }

    /**
     * @return Whether or not the player is looping or not.
     */
    public boolean isLooping() {
        return currentMediaPlayer == null ? false : !currentMediaPlayer
                .isPrepared() ? false : currentMediaPlayer.isLooping();
    }

    /**
     * Sets whether the player should loop or not.
     * 
     * @param looping
     *            true if the player should loop, false if not.
     */
    public void setLooping(boolean looping) {
        if (currentMediaPlayer == null || !currentMediaPlayer.isPrepared()) {
            return;
        }
        currentMediaPlayer.setLooping(looping);
    }

    /**
     * Only the current player's buffering counts, and an update at 100 percent leaves any pending
     * prefetch in place. Each update below 100 cancels and reschedules the prefetch, so it runs
     * one FUTURE_PREFETCH_DURATION delay after the last such update. The task reads
     * nextMediaPlayer and getNextSong when it runs.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // While the current song is still buffering, schedule a prefetch of
        // the next song.
        if (player != currentMediaPlayer || percent == 100) {
            return;
        }

        synchronized (this) {
            if (this.prefetchFuture != null && !this.prefetchFuture.isDone()) {
                this.prefetchFuture.cancel(false /* mayInterruptIfRunning */);
            }

            this.prefetchFuture = RunnableManager.getInstance()
                    .scheduleOneTimeTask(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            MusicPlayerManager.this.prepareMediaPlayer(MusicPlayerManager.this.nextMediaPlayer,
                                    MusicPlayerManager.this.getNextSong(),
                                    true /* async */);
                            Log.i(TAG, "Prefetching next song");
                            synchronized (MusicPlayerManager.this) {
                                MusicPlayerManager.this.prefetchFuture = null;
                            }
                        }
                    }, FUTURE_PREFETCH_DURATION);

        }
    }

    /**
     * A player outside mediaPlayers no longer holds a slot, so it is released instead of being
     * marked ready. The current player is started only while isActive is set, so a prepare that
     * finishes after pause or stop does not start playback; a prepared next player just waits as
     * FINISHED.
     */
    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onPrepared()! Player="
                    + mediaPlayer);
            return;
        }
        ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        if (!this.mediaPlayers.contains(player)) {
            player.release();
            return;
        }

        Log.d(TAG, "Media Player has been prepared, Player=" + player);
        player.status = PreparedStatus.FINISHED;

        if (player == currentMediaPlayer && this.isActive) {
            this.start();
        }
    }

    /**
     * A player flagged by onError is ignored, because an error left unhandled makes MediaPlayer
     * report completion too, and handleError has already decided what follows. Otherwise the
     * finished song advances the queue.
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onCompletion()! Player="
                    + mediaPlayer);
            return;
        }
        ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        if (player.hasError) {
            Log.d(TAG, "Ignoring completion for: " + player);
            return;
        }
        player.status = PreparedStatus.NOT_PREPARED;
        this.startNextSong();
    }

    /**
     * Called to indicate an info or a warning.
     * 
     * @param what
     *            the type of info or warning.
     * 
     *            <ul>
     *            <li>MEDIA_INFO_UNKNOWN
     *            <li>MEDIA_INFO_VIDEO_TRACK_LAGGING
     *            <li>MEDIA_INFO_BAD_INTERLEAVING
     *            <li>MEDIA_INFO_NOT_SEEKABLE
     *            <li>MEDIA_INFO_METADATA_UPDATE
     *            </ul>
     * 
     * @param extra
     *            an extra code, specific to the info. Typically implementation
     *            dependant.
     * @return True if the method handled the info, false if it didn't.
     *         Returning false, or not having an OnInfoListener at all will
     *         cause the info to be discarded.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        // Every info code is only logged and reported as handled; playback state is not changed.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.w(TAG, "Media Info: Bad interleaving. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.w(TAG, "Media Info: Metadata Update. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.w(TAG, "Media Info: Not seekable. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.w(TAG, "Media Info: Unknown. Player=" + player);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.w(TAG, "Media Info: Video track lagging. Player=" + player);
                break;
            default:
                Log.w(TAG, "Media Info: Code=" + what + ", Player=" + player);
                break;
        }
        return true;
    }

    /**
     * Called to indicate an error.
     * 
     * @param what
     *            the type of error that has occurred:
     *            <ul>
     *            <li>MEDIA_ERROR_UNKNOWN
     *            <li>MEDIA_ERROR_SERVER_DIED
     *            </ul>
     * @param extra
     *            an extra code, specific to the error. Typically
     *            implementation dependant.
     * @return True if the method handled the error, false if it didn't.
     *         Returning false, or not having an OnErrorListener at all will
     *         cause the OnCompletionListener to be called.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Errors from a player being reset are reported as handled, so they neither trigger
        // completion nor count as playback failures. For other errors, hasError is set so that the
        // completion following an unhandled error is ignored.
        if (!(mediaPlayer instanceof ZumoMediaPlayer)) {
            Log.e(TAG, "Received Non-ZumoMediaPlayer in onError()! Player="
                    + mediaPlayer);
            return false;
        }
        ZumoMediaPlayer player = (ZumoMediaPlayer) mediaPlayer;
        if (!this.mediaPlayers.contains(player)) {
            player.release();
            return false;
        }
        if (player.status == PreparedStatus.RESETTING) {
            Log.w(TAG,
                    "Media Error: Resetting a player in preparing state. Player="
                            + player);
            return true;
        }
        player.hasError = true;

        final boolean isCurrentPlayer;
        final SongInfo song;
        synchronized (this) {
            isCurrentPlayer = player == currentMediaPlayer;
            song = player.preparedSong;

            // On an unknown error the player is released and replaced.
            switch (what) {
                // The failed player is released under its own lock, so the release waits for any
                // prepareMediaPlayer holding it. A new player then takes its slot: current if it
                // was current, otherwise the next slot.
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.e(TAG, "Media Error: Unknown. Player=" + player);
                    this.mediaPlayers.remove(player);
                    synchronized (player) {
                        player.release();
                    }
                    if (isCurrentPlayer) {
                        currentMediaPlayer = new ZumoMediaPlayer();
                        this.mediaPlayers.add(currentMediaPlayer);
                    } else {
                        nextMediaPlayer = new ZumoMediaPlayer();
                        this.mediaPlayers.add(nextMediaPlayer);
                    }
                    break;
                // The remaining codes are only logged. The player keeps its slot, and recovery is
                // left to handleError.
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.e(TAG, "Media Error: Server died. Player=" + player);
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.e(TAG,
                            "Media Error: Not valid for progressive playback. Player="
                                    + player);
                    break;
                default:
                    Log.e(TAG, "Media Info: Code=" + what + ". Player="
                            + player);
                    break;
            }
        }

        // The role and song were captured under the manager lock before MEDIA_ERROR_UNKNOWN could
        // replace the slot, so handleError knows which slot failed and which song it held.
        return this.handleError(player, song, isCurrentPlayer, what, extra);
    }

    /**
     * Decides what follows a failed prepare or a playback error, and tells the delegate only when
     * the current player failed. Called from onError, a false result lets MediaPlayer report
     * completion, which onCompletion ignores since hasError is set; the result is discarded when
     * called from prepareMediaPlayer.
     */
    private boolean handleError(final ZumoMediaPlayer player,
            final SongInfo song,
            final boolean isCurrentPlayer,
            final int what,
            final int extra) {
        boolean returnVal;
        // A failure with no queue, for example one arriving after stop, is reported as
        // SINGLE_MEDIA_ERROR, and a device without a connection gets NETWORK_ERROR. Both return
        // true and skip any recovery.
        if (this.songQueue == null || this.shuffleQueue == null
                || this.shuffleQueue.size() == 0) {
            Log.e(TAG, "Playback error because we don't have a queue?! Queue="
                    + this.songQueue);
            returnVal = true;
            if (isCurrentPlayer && this.delegate != null) {
                this.delegate.onPlaybackError(song,
                        MusicPlayerError.SINGLE_MEDIA_ERROR,
                        what,
                        extra);
            }
            return returnVal;
        } else if (!ZumoDroid.isOnline()) {
            Log.i(TAG, "Playback error because we're not connected... Song="
                    + song);
            returnVal = true;
            if (isCurrentPlayer && this.delegate != null) {
                this.delegate.onPlaybackError(song,
                        MusicPlayerError.NETWORK_ERROR,
                        what,
                        extra);
            }
            return returnVal;
        }

        ZumoServer server = null;
        if (song != null) {
            server = ZumoManager.getInstance().getServerById(song.getServerId());
        }

        Log.w(TAG, "Playback error isCurrent=" + isCurrentPlayer + ", Server="
                + server + ", Song=" + song + ", Player=" + player);

        // The song's server is still connecting: wait for its status change.
        if (server != null
                && !server.isOnline()
                && !server.isZumoDrive()
                && server.getServerInfo().isFirstDiscovery()) {
            // Applies to a server that is offline, is not isZumoDrive and is in its first
            // discovery. Only a current-player failure waits for the reconnect: isReconnecting and
            // the receiver registration let serverReceiver act on the next status broadcast. A
            // next-player failure is just returned as handled.
            Log.i(TAG, "Song server is connecting, Server=" + server
                    + ", Song=" + song);
            returnVal = true;
            if (isCurrentPlayer) {
                this.isReconnecting = true;
                ZumoDroid.getAppContext().registerReceiver(this.serverReceiver,
                        new IntentFilter("com.elrador.droid.status.ONLINE_STATUS_CHANGED"));
                if (this.delegate != null) {
                    this.delegate.onPlaybackError(song,
                            MusicPlayerError.SONG_SERVER_RECONNECTING_ERROR,
                            what,
                            extra);
                }
            }
            return returnVal;
        }

        // Figure out whether or not we should start the next song...
        // We should only start the next song if...
        // 1.) The current player errored & is the current playing song.
        // 2.) The next player errorred & is the next song.
        if (song != null) {
            // We can start the next only if it's active.
            if (this.isActive) {
                // The song must still hold its role, so a failure reported after the user moved on
                // does nothing. Example: offset 3 with nextOffset 1 and position 4 failing in the
                // next player raises nextOffset to 2 and prepares position 5; startNextSong later
                // jumps from 3 to 5.
                if (isCurrentPlayer && song.equals(this.getCurrentSong())) {
                    Log.i(TAG, "Starting next song after failure");
                    this.startNextSong();
                } else if (!isCurrentPlayer && song.equals(this.getNextSong())) {
                    Log.i(TAG, "Preparing the next song after failure");
                    ++this.nextOffset;
                    this.prepareMediaPlayer(this.nextMediaPlayer,
                            this.getNextSong(),
                            true /* async */);
                } else {
                    Log.i(TAG, "Doing nothing after failure");
                }
            } else {
                Log.i(TAG, "Doing nothing after failure");
            }
        }

        // From here the error is returned as unhandled. For the current player, the delegate
        // learns the cause in this order: DRM, then an offline server, then a generic recoverable
        // error.
        returnVal = false;
        if (song != null && song.isDrmProtected()) {
            Log.i(TAG, "Song has DRM, Song=" + song);
            if (isCurrentPlayer && this.delegate != null) {
                this.delegate.onPlaybackError(song,
                        MusicPlayerError.SONG_DRM_ERROR,
                        what,
                        extra);
            }
        } else if (server != null && !server.isOnline()) {
            Log.i(TAG, "Song server is offline, Server=" + server + ", Song="
                    + song);
            if (isCurrentPlayer && this.delegate != null) {
                this.delegate.onPlaybackError(song,
                        MusicPlayerError.SONG_SERVER_OFFLINE_ERROR,
                        what,
                        extra);
            }
        } else if (isCurrentPlayer && this.delegate != null) {
            this.delegate.onPlaybackError(song,
                    MusicPlayerError.RECOVERABLE_ERROR,
                    what,
                    extra);
        }
        return returnVal;
    }
}

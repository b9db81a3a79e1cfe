package com.elrador.droid.services;

/** Music player events; errorType is a MusicPlayerError ordinal. */
interface IZumoServicePlayerCallback {
    void onSongSelected(in ZumoSong song);
    void onPlaybackStarted(in ZumoSong song);
    void onPlaybackPaused(in ZumoSong song);
    void onPlaybackStopped(boolean willContinuePlayback);
    void onPlaybackError(in ZumoSong song, int errorType, int what, int extra);
}

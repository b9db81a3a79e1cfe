// Parcelables and Java-written interfaces that the .aidl files under com/elrador/droid/services use.
// Those files name them without imports: "parcelable" in com.elrador.api.parcelable is an AIDL
// keyword, so an import of that package does not parse; aidl resolves the simple names from here.
parcelable android.net.Uri;
parcelable com.elrador.api.parcelable.LocalServerStatus;
parcelable com.elrador.api.parcelable.MediaInfo;
parcelable com.elrador.api.parcelable.MusicSyncResults;
parcelable com.elrador.api.parcelable.PhotoAlbumSyncResults;
parcelable com.elrador.api.parcelable.PhotoSyncResults;
parcelable com.elrador.api.parcelable.PlaylistSyncResults;
parcelable com.elrador.api.parcelable.UpdateInfo;
parcelable com.elrador.api.parcelable.VideoSyncResults;
parcelable com.elrador.api.parcelable.ZumoCombinedAggregate;
parcelable com.elrador.api.parcelable.ZumoFile;
parcelable com.elrador.api.parcelable.ZumoPhoto;
parcelable com.elrador.api.parcelable.ZumoPlaylist;
parcelable com.elrador.api.parcelable.ZumoSong;
parcelable com.elrador.api.parcelable.ZumoTransferItem;
parcelable com.elrador.api.parcelable.ZumoVideo;
interface com.elrador.droid.services.IZumoServiceDownloadMusicGroupCallback;
interface com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback;

package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

/**
 * A video or a video folder node, its fields in one ContentValues (the column names of
 * video_nodes) that is parcelled as a whole. Nodes have negative width and height.
 */
public class ZumoVideo implements ZumoMedia {

    private final ContentValues info;
    private long fileId = -1;
    private String serverId;

    public ZumoVideo(ContentValues cv) {
        this.info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    /**
     * From a server reply: id, deleted, length (seconds), width, height, relative_path,
     * audio_streams, subtitle_streams, album, album_id, date_taken (seconds), drm, and the file's
     * own fields in file_info.
     */
    public ZumoVideo(Map<String, Object> infoMap, LocalServerInfo server) {
        info = new ContentValues();
        Map<String, Object> fileInfo = APIHelper.getMap(infoMap, "file_info", null);

        serverId = APIHelper.getValue(fileInfo, "server_id", server == null ? null : server.getServerId());
        fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);
        long lastMod = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000L;
        long dateTaken = APIHelper.getLongValue(infoMap, "date_taken", -1);
        // Like photos: seconds become milliseconds, and a missing date falls back to the mtime.
        dateTaken = (dateTaken > 0) ? dateTaken * 1000L : lastMod;
        Object length = infoMap.get("length");

        info.put("file_id", fileId);
        info.put("server_id", serverId);
        info.put("last_modified", lastMod);
        info.put("size", APIHelper.getLongValue(fileInfo, "size", 0));
        info.put("file_name", APIHelper.getValue(fileInfo, "name", null));
        info.put("metadata_id", APIHelper.getLongValue(infoMap, "id", -1));
        info.put("deleted", APIHelper.getBooleanValue(infoMap, "deleted", false));
        info.put("length", (length instanceof Number) ? ((Number) length).doubleValue() : 0d);
        info.put("width", APIHelper.getIntValue(infoMap, "width", -1));
        info.put("height", APIHelper.getIntValue(infoMap, "height", -1));
        info.put("relative_path", APIHelper.getValue(infoMap, "relative_path", null));
        info.put("audio_streams", TypeUtils.joinStrings((List) infoMap.get("audio_streams")));
        info.put("subtitle_streams", TypeUtils.joinStrings((List) infoMap.get("subtitle_streams")));
        info.put("album", APIHelper.getValue(infoMap, "album", null));
        info.put("album_id", APIHelper.getLongValue(infoMap, "album_id", -1));
        info.put("date_taken", dateTaken);
        info.put("drm", APIHelper.getBooleanValue(infoMap, "drm", false));
    }

    public int describeContents() {
        return info.describeContents();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, 0);
    }

    public long getFileId() {
        return fileId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getFileName() {
        return info.getAsString("file_name");
    }

    public long getFileSize() {
        Long size = info.getAsLong("size");
        return (size == null) ? 0 : size;
    }

    public FileCategory getCategory() {
        return FileCategory.Video;
    }

    public long getLastModified() {
        Long lastModified = info.getAsLong("last_modified");
        return (lastModified == null) ? 0 : lastModified;
    }

    public boolean isFileCached() {
        Boolean value = info.getAsBoolean("file_cached");
        return (value == null) ? false : value;
    }

    public boolean isUserDownloaded() {
        Boolean value = info.getAsBoolean("user_downloaded");
        return (value == null) ? false : value;
    }

    /**
     * The video node id, used for node children and node thumbnails.
     */
    public long getMediaId() {
        return info.getAsLong("metadata_id");
    }

    /**
     * Rows read from the database carry no "deleted" key: they are not deleted.
     */
    public boolean isDeleted() {
        Boolean value = info.getAsBoolean("deleted");
        return (value == null) ? false : value;
    }

    public boolean isNode() {
        return getWidth() < 0 && getHeight() < 0;
    }

    /** Seconds. */
    public double getLength() {
        Double length = info.getAsDouble("length");
        return (length == null) ? 0 : length;
    }

    public int getWidth() {
        return info.getAsInteger("width");
    }

    public int getHeight() {
        return info.getAsInteger("height");
    }

    public String getRelativePath() {
        return info.getAsString("relative_path");
    }

    public List<String> getAudioStreams() {
        return TypeUtils.toStringList(info.getAsString("audio_streams"));
    }

    public List<String> getSubtitleStreams() {
        return TypeUtils.toStringList(info.getAsString("subtitle_streams"));
    }

    public String getAlbum() {
        return info.getAsString("album");
    }

    public long getAlbumId() {
        Long albumId = info.getAsLong("album_id");
        return (albumId == null) ? -1 : albumId;
    }

    public long getDateTaken() {
        Long dateTaken = info.getAsLong("date_taken");
        return (dateTaken == null) ? 0 : dateTaken;
    }

    public boolean isDrmProtected() {
        Boolean value = info.getAsBoolean("drm");
        return (value == null) ? false : value;
    }

    /**
     * The plain file behind this video, for screens that take a ZumoFile.
     */
    public ZumoFile toBasicZumoFile() {
        ContentValues cv = new ContentValues();
        cv.put("file_id", getFileId());
        cv.put("server_id", getServerId());
        cv.put("file_name", getFileName());
        cv.put("size", getFileSize());
        cv.put("category", FileCategory.Video.ordinal());
        cv.put("last_modified", getLastModified());
        cv.put("type", "file");
        cv.put("parent_file_id", -1L);
        cv.put("file_cached", isFileCached());
        cv.put("user_downloaded", isUserDownloaded());
        return new ZumoFile(cv);
    }

    @Override
    public String toString() {
        return (new StringBuilder(getClass().getSimpleName())).append(" FileID=").append(getFileId())
            .append(", ServerID=").append(getServerId()).append(", FileName=").append(getFileName()).toString();
    }

    public static final Creator<ZumoVideo> CREATOR = new Creator<ZumoVideo>() {
        public ZumoVideo createFromParcel(Parcel in) {
            return new ZumoVideo((ContentValues) in.readParcelable(null));
        }

        public ZumoVideo[] newArray(int size) {
            return new ZumoVideo[size];
        }
    };
}

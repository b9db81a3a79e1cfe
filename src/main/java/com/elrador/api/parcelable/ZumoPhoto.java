/*
 * Represents one photo as a ZumoMedia that keeps its properties, such as image size, orientation,
 * time taken, camera, place and album, in a single ContentValues. The map constructor accepts two
 * shapes of record. With a local server, file identity, size, name and modification time come from
 * a nested "file_info" map. Without one, these come from top-level keys and no server id or
 * modification time is recorded. Photo-specific fields always come from the top-level map, and
 * parcelling writes only the ContentValues, from which the creator rebuilds the object.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.Map;

public class ZumoPhoto implements ZumoMedia {

    private final ContentValues info;
    private long fileId = -1;
    private String serverId;

    /**
     * Needs a "file_id" entry, since it is unboxed; serverId stays null when "server_id" is
     * absent.
     */
    public ZumoPhoto(ContentValues cv) {
        this.info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    public ZumoPhoto(Map<String, Object> infoMap, LocalServerInfo server) {
        info = new ContentValues();

        Map<String, Object> fileInfo = null;
        // The nested map is optional and is read only on the branch with a server.
        if (infoMap.containsKey("file_info"))
            fileInfo = (Map<String, Object>) infoMap.get("file_info");

        // lastMod stays 0 on the serverless branch, which has no modification time to read.
        long lastMod = 0, filesize = 0;
        String filename;

        if (server != null) {
            serverId = APIHelper.getValue(fileInfo, "server_id", null);
            fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);

            lastMod = APIHelper.getLongValue(fileInfo, "local_modified", 0);
            // Converts seconds to milliseconds, e.g. 1200 becomes 1200000.
            lastMod *= 1000L;
            filesize = APIHelper.getLongValue(fileInfo, "size", 0);
            filename = APIHelper.getValue(fileInfo, "name", null);
        } else {
            // Serverless records name their fields differently: "file_id", "file_size" and
            // "file_name" at the top level.
            serverId = null;
            fileId = APIHelper.getLongValue(infoMap, "file_id", -1);
            filesize = APIHelper.getLongValue(infoMap, "file_size", 0);
            filename = APIHelper.getValue(infoMap, "file_name", null);
        }

        info.put("file_id", fileId);
        info.put("server_id", serverId);
        info.put("last_modified", lastMod);
        info.put("size", filesize);
        info.put("file_name", filename);
        info.put("metadata_id", APIHelper.getLongValue(infoMap, "id", -1));
        info.put("deleted", APIHelper.getBooleanValue(infoMap, "deleted", false));
        long date_taken = APIHelper.getLongValue(infoMap, "date_taken", -1);
        // A positive date_taken is scaled from seconds to milliseconds, e.g. 1000 becomes 1000000.
        // A zero, negative or missing value falls back to lastMod, which is already in
        // milliseconds, or is 0 without a server.
        if (date_taken > 0) date_taken *= 1000L;
        else date_taken = lastMod;
        // Height, width and orientation are stored as longs, with -1 when missing, and their
        // getters read them back as ints.
        info.put("height", APIHelper.getLongValue(infoMap, "height", -1));
        info.put("width", APIHelper.getLongValue(infoMap, "width", -1));
        info.put("date_taken", date_taken);
        info.put("orientation", APIHelper.getLongValue(infoMap, "orientation", -1));
        info.put("mime_type", APIHelper.getValue(infoMap, "mime_type", null));
        info.put("author", APIHelper.getValue(infoMap, "author", null));
        info.put("latitude", APIHelper.getValue(infoMap, "latitude", null));
        info.put("longitude", APIHelper.getValue(infoMap, "longitude", null));
        info.put("altitude", APIHelper.getValue(infoMap, "altitude", null));
        info.put("camera_make", APIHelper.getValue(infoMap, "camera_make", null));
        info.put("camera_model", APIHelper.getValue(infoMap, "camera_model", null));
        info.put("location", APIHelper.getValue(infoMap, "location", null));
        info.put("album", APIHelper.getValue(infoMap, "album", null));
        // Defaults to -1 when absent, and getAlbumId returns it boxed.
        info.put("album_id", APIHelper.getLongValue(infoMap, "album_id", -1));
    }

    public int describeContents() {
        return info.describeContents();
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues crosses the parcel; fileId and serverId are rebuilt from its
        // "file_id" and "server_id" entries.
        dest.writeParcelable(info, 0);
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileId()
     */
    public long getFileId() {
        return this.fileId;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getServerId()
     */
    public String getServerId() {
        return this.serverId;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileName()
     */
    public String getFileName() {
        return info.getAsString("file_name");
    }

    /**
     * @see com.elrador.api.parcelable.ZumoMedia#getMediaId()
     */
    public long getMediaId() {
        return info.getAsLong("metadata_id");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getCategory()
     */
    public FileCategory getCategory() {
        // Always Photo, whatever the source record said; no category is stored.
        return FileCategory.Photo;
    }

    /**
     * @see com.elrador.api.parcelable.ZumoMedia#isDeleted()
     */
    public boolean isDeleted() {
        // Unboxes the flag, so a ContentValues from elsewhere must carry "deleted"; the map
        // constructor always writes it.
        return info.getAsBoolean("deleted");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getLastModified()
     */
    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    public int getHeight() {
        // getAsInteger narrows the stored long, and -1 marks a value the map lacked.
        return info.getAsInteger("height");
    }

    public int getWidth() {
        return info.getAsInteger("width");
    }

    public long getDateTaken() {
        // In milliseconds; when the map gave no positive date, this holds the modification time
        // instead.
        return info.getAsLong("date_taken");
    }

    public int getOrientation() {
        return info.getAsInteger("orientation");
    }

    public String getMimeType() {
        return info.getAsString("mime_type");
    }

    public String getAlbum() {
        return info.getAsString("album");
    }

    public Long getAlbumId() {
        return info.getAsLong("album_id");
    }

    public String getAuthor() {
        return info.getAsString("author");
    }

    public String getLatitude() {
        return info.getAsString("latitude");
    }

    public String getLongitude() {
        return info.getAsString("longitude");
    }

    public String getLocation() {
        return info.getAsString("location");
    }

    public String getAltitude() {
        return info.getAsString("altitude");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#isFileCached()
     */
    public boolean isFileCached() {
        Boolean retValue = info.getAsBoolean("file_cached");
        // The map constructor never sets "file_cached" or "user_downloaded", so these read false
        // unless a supplied ContentValues carries them.
        return (retValue == null) ? false : retValue;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#isUserDownloaded()
     */
    public boolean isUserDownloaded() {
        Boolean retValue = info.getAsBoolean("user_downloaded");
        return (retValue == null) ? false : retValue;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileSize()
     */
    public long getFileSize() {
        return info.getAsLong("size");
    }

    public String getCameraMake() {
        return info.getAsString("camera_make");
    }

    public String getCameraModel() {
        return info.getAsString("camera_model");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same scheme as ZumoFile: the id is folded to 32 bits by xoring its halves, then the
        // server id is mixed in.
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ZumoPhoto)) return false;
        ZumoPhoto other = (ZumoPhoto) obj;
        // Matching negative ids decide nothing, because Object.equals compares identity, which is
        // already ruled out, so two photos with id -1 are never equal.
        if (getFileId() != other.getFileId())
            return false;
        else
            if (getFileId() < 0L)
                return super.equals(other);
        // With equal non-negative ids, the server ids must also match, and two nulls count as
        // equal.
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return (new StringBuilder(getClass().getSimpleName())).append(" FileID=").append(getFileId())
            .append(", ServerID=").append(getServerId()).append(", FileName=").append(getFileName()).toString();
    }

    public static final Creator<ZumoPhoto> CREATOR = new Creator<ZumoPhoto>() {
        public ZumoPhoto createFromParcel(Parcel in) {
            // Reads the single ContentValues that writeToParcel wrote.
            return new ZumoPhoto((ContentValues) in.readParcelable(null));
        }

        public ZumoPhoto[] newArray(int size) {
            return new ZumoPhoto[size];
        }
    };
}

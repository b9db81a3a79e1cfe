/*
 * Wraps one combined-aggregate metadata record as a ZumoMedia that keeps all its properties in a
 * single ContentValues. A record arrives in one of two forms. A parsed map is flattened by the
 * second constructor into that ContentValues under fixed keys. A ContentValues that already holds
 * those keys is used directly by the first constructor and by the parcel creator. Parcelling
 * writes only the ContentValues, so the file id and server id are rebuilt from its "file_id" and
 * "server_id" entries on the receiving side, and every getter reads back one of those same keys.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ZumoCombinedAggregate implements ZumoMedia {

    /**
     * Backing store for every property; the getters read from it and writeToParcel writes it
     * whole.
     */
    private final ContentValues info;
    private final String serverId;
    private long fileId = -1;

    /**
     * The ContentValues must hold a "file_id" entry, because the Long it returns is unboxed into
     * the primitive field; a missing "server_id" only leaves serverId null.
     */
    public ZumoCombinedAggregate(ContentValues cv) {
        this.info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    public ZumoCombinedAggregate(Map<String, Object> infoMap, LocalServerInfo server) {
        // Only records tied to a local server can be parsed; a null server always ends here with
        // an exception.
        if (server == null) {
            throw new UnsupportedOperationException("ZumoDrive does not support CombinedAggregate Metadata");
        }

        info = new ContentValues();

        Map<String, Object> fileInfo = (Map<String, Object>) infoMap.get("file_info");

        serverId = APIHelper.getValue(fileInfo, "server_id", null);
        fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);

        // The map gives seconds and the stored value is milliseconds, e.g. 1500 becomes 1500000.
        long lastModified = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000L;

        info.put("file_id", fileId);
        info.put("server_id", serverId);
        info.put("last_modified", lastModified);
        info.put("size", APIHelper.getLongValue(fileInfo, "size", 0));
        info.put("file_name", APIHelper.getValue(fileInfo, "name", null));
        info.put("metadata_id", APIHelper.getLongValue(infoMap, "id", -1));
        // The file_info flag, itself defaulting to false, is passed as the default for the
        // top-level lookup, so a top-level "deleted" entry wins when present.
        info.put("deleted", APIHelper.getBooleanValue(infoMap, "deleted", APIHelper.getBooleanValue(fileInfo, "deleted", false)));
        info.put("parent_id", APIHelper.getLongValue(infoMap, "parent_id", -1));
        info.put("relative_path", APIHelper.getValue(infoMap, "relative_path", null));

        // Any type other than exactly "folder", including a missing type, counts as a leaf.
        boolean isLeaf = !StringUtils.equals(APIHelper.getValue(fileInfo, "type", null), "folder");

        // Category is stored as an ordinal, defaulting to FileCategory.Other's, and getCategory
        // maps it back through FileCategory.getFileType.
        info.put("category", APIHelper.getIntValue(fileInfo, "category", FileCategory.Other.ordinal()));
        info.put("is_leaf", isLeaf);
    }

    public int describeContents() {
        return info.describeContents();
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues is written; CREATOR passes it to the ContentValues constructor,
        // which restores fileId and serverId from it, so both keys must stay in info.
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
     * @see com.elrador.api.parcelable.ZumoMedia#isDeleted()
     */
    public boolean isDeleted() {
        // Unboxes the stored flag, so a ContentValues from elsewhere needs a "deleted" entry; the
        // map constructor always writes one.
        return info.getAsBoolean("deleted");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileName()
     */
    public String getFileName() {
        return info.getAsString("file_name");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getCategory()
     */
    public FileCategory getCategory() {
        return FileCategory.getFileType(info.getAsInteger("category"));
    }

    /**
     * @see com.elrador.api.parcelable.ZumoMedia#getMediaId()
     */
    public long getMediaId() {
        // Same unboxing rule as isDeleted: "metadata_id" must be present, and the map constructor
        // stores -1 when the map has no id.
        return info.getAsLong("metadata_id");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getLastModified()
     */
    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    public boolean isNode() {
        return !isLeaf();
    }

    public boolean isLeaf() {
        // A missing "is_leaf" entry reads as false, which makes isNode report true.
        Boolean retValue = info.getAsBoolean("is_leaf");
        return (retValue == null) ? false : retValue;
    }

    public boolean isPhoto() {
        // A folder never counts as a photo or video, whatever category it carries.
        return isLeaf() && getCategory() == FileCategory.Photo;
    }

    public boolean isVideo() {
        return isLeaf() && getCategory() == FileCategory.Video;
    }

    public String getRelativePath() {
        return info.getAsString("relative_path");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#isFileCached()
     */
    public boolean isFileCached() {
        // The map constructor never sets "file_cached" or "user_downloaded", so these read false
        // unless a supplied ContentValues carries them.
        Boolean retValue = info.getAsBoolean("file_cached");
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

    @Override
    public String toString() {
        return (new StringBuilder(getClass().getSimpleName())).append(" FileID=").append(getFileId())
            .append(", ServerID=").append(getServerId()).append(", FileName=").append(getFileName()).toString();
    }

    public static final Creator<ZumoCombinedAggregate> CREATOR = new Creator<ZumoCombinedAggregate>() {
        public ZumoCombinedAggregate createFromParcel(Parcel in) {
            // Mirrors writeToParcel, which writes the ContentValues alone.
            return new ZumoCombinedAggregate((ContentValues) in.readParcelable(null));
        }

        public ZumoCombinedAggregate[] newArray(int size) {
            return new ZumoCombinedAggregate[size];
        }
    };
}

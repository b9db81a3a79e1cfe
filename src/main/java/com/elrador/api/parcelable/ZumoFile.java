/*
 * Holds one file or folder record, parsed from either a map or a ContentValues. All scalar
 * properties are kept in a ContentValues under fixed keys, with the chain of ancestors kept beside
 * it as a list. The map constructor picks its id and parent-id keys by whether a server id is
 * present, and recurses into an "ancestors" list to build one ZumoFile per entry. Parcelling
 * writes the ContentValues followed by the ancestor list, and the creator reads them back in that
 * same order. Identity for equals and hashCode is the pair of file id and server id, with negative
 * ids getting no identity beyond the instance itself.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoFileBase;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** Server-agnostic information about a particular file */
public class ZumoFile implements ZumoFileBase, Parcelable {

    /**
     * Sentinel for an unknown file or parent id; equals treats any negative id as having no
     * identity of its own.
     */
    public static final long NO_ID = -1L;

    private ContentValues info;
    private long fileId = NO_ID;
    private String serverId;
    /**
     * Null when built from a ContentValues alone or from a map without an "ancestors" key; after a
     * parcel round trip it is always a list, possibly empty.
     */
    private List<ZumoFile> ancestors;

    /**
     * Requires a "file_id" entry, which is unboxed into the primitive field; the ancestors list is
     * kept as given, not copied.
     */
    public ZumoFile(ContentValues cv, List<ZumoFile> ancestors) {
        this.info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
        this.ancestors = ancestors;
    }

    @SuppressWarnings("unchecked")
    public ZumoFile(Map<String, Object> infoMap) {
        info = new ContentValues();

        serverId = (String) infoMap.get("server_id");
        final String idKey, parentKey;
        // A record without a server id is read through the "real_" keys, and one with a server id
        // through the "local_server_" keys; e.g. a map with no server_id, real_id 7 and
        // real_parent_id 3 gives file id 7 and parent id 3.
        if (serverId == null) {
            idKey = "real_id";
            parentKey = "real_parent_id";
        } else {
            idKey = "local_server_file_id";
            parentKey = "local_server_parent_id";
        }

        fileId = APIHelper.getLongValue(infoMap, idKey, NO_ID);

        info.put("file_id", fileId);
        info.put("server_id", serverId);
        // Prefers "local_modified", falls back to "content_last_mod", then to 0; unlike the media
        // classes, the value is stored without scaling.
        info.put("last_modified", APIHelper.getLongValue(infoMap, "local_modified", APIHelper.getLongValue(infoMap, "content_last_mod", 0L)));
        info.put("size", APIHelper.getLongValue(infoMap, "size", 0));
        info.put("file_name", APIHelper.getValue(infoMap, "name", null));
        info.put("category", APIHelper.getIntValue(infoMap, "category", FileCategory.Other.ordinal()));
        info.put("type", APIHelper.getValue(infoMap, "type", null));

        info.put("parent_file_id", APIHelper.getLongValue(infoMap, parentKey, NO_ID));

        info.put("digest", APIHelper.getValue(infoMap, "digest", null));
        info.put("preview_type", APIHelper.getValue(infoMap, "preview_type", null));
        info.put("preview_url", APIHelper.getValue(infoMap, "preview_url", null));

        // Each ancestor map goes through this same constructor, so its own server id decides its
        // keys and any ancestors nested inside it are parsed too.
        if (infoMap.containsKey("ancestors")) {
            List<Map<String, Object>> ancestorJson = (List<Map<String, Object>>) infoMap.get("ancestors");
            ancestors = new ArrayList<ZumoFile>(ancestorJson.size());

            for (Map<String, Object> ancestor : ancestorJson)
                ancestors.add(new ZumoFile(ancestor));
        }
    }

    public int describeContents() {
        return info.describeContents();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, 0);
        // The ancestor list follows the ContentValues, and CREATOR must read them in this order.
        dest.writeTypedList(ancestors);
    }

    public ZumoFile(ContentValues cv) {
        this(cv, null);
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileId()
     */
    public long getFileId() {
        return fileId;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getServerId()
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileName()
     */
    public String getFileName() {
        return info.getAsString("file_name");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getLastModified()
     */
    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getCategory()
     */
    public FileCategory getCategory() {
        return FileCategory.getFileType(info.getAsInteger("category"));
    }

    public long getParentFileId() {
        // Returns NO_ID when the parsed map had no parent id.
        return info.getAsLong("parent_file_id");
    }

    public boolean isDirectory() {
        // A null type is not a directory.
        return StringUtils.equals(getType(), "folder");
    }

    public String getType() {
        return info.getAsString("type");
    }

    /**
     * @see com.elrador.api.ZumoFileBase#getFileSize()
     */
    public long getFileSize() {
        return info.getAsLong("size");
    }

    public String getDigest() {
        return info.getAsString("digest");
    }

    public String getPreviewURL() {
        return info.getAsString("preview_url");
    }

    public String getPreviewType() {
        return info.getAsString("preview_type");
    }

    public String getServerPlatform() {
        return info.getAsString("platform");
    }

    public void setServerPlatform(String platform) {
        // The platform is only ever stored here, never by the map constructor.
        info.put("platform", platform);
    }

    public boolean hasSetServerPlatform() {
        // Key presence alone decides this, so setServerPlatform(null) still counts as set.
        return info.containsKey("platform");
    }

    public List<ZumoFile> getAncestors() {
        // Returns the internal list itself, so changes made by the caller show up in this object.
        return ancestors;
    }


    /**
     * @see com.elrador.api.ZumoFileBase#isFileCached()
     */
    public boolean isFileCached() {
        // The map constructor never fills these cache and download flags, so each reads false
        // unless a supplied ContentValues has it.
        Boolean retValue = info.getAsBoolean("file_cached");
        if (retValue == null) retValue = false;
        return retValue;
    }

    public boolean isPreviewCached() {
        Boolean retValue = info.getAsBoolean("preview_cached");
        if (retValue == null) retValue = false;
        return retValue;
    }

    public boolean isThumbnailCached() {
        Boolean retValue = info.getAsBoolean("thumbnail_cached");
        if (retValue == null) retValue = false;
        return retValue;
    }

    /**
     * @see com.elrador.api.ZumoFileBase#isUserDownloaded()
     */
    public boolean isUserDownloaded() {
        Boolean retValue = info.getAsBoolean("user_downloaded");
        if (retValue == null) retValue = false;
        return retValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by xoring its halves, then mixes in the server id; e.g.
        // id 5 with no server id gives 31 * (31 + 5) = 1116.
        result = prime * result + (int) (getFileId() ^ (getFileId() >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ZumoFile)) return false;
        ZumoFile other = (ZumoFile) obj;
        // Different ids never match; equal negative ids fall through to Object identity, already
        // ruled out above, so two files with id -1 are equal only if they are the same instance.
        if (getFileId() != other.getFileId())
            return false;
        else
            if (getFileId() < 0L)
                return super.equals(other);
        // With equal non-negative ids, the server ids must match as well, and two nulls count as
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
            .append(", ServerID=").append(getServerId()).append(", FileName=").append(getFileName())
            .append(", ParentID=").append(getParentFileId()).toString();
    }

    public static final Creator<ZumoFile> CREATOR = new Creator<ZumoFile>() {
        public ZumoFile createFromParcel(Parcel in) {
            ContentValues cv = (ContentValues) in.readParcelable(null);
            // A fresh list is always passed in, so the rebuilt file has non-null ancestors even
            // when the written one had none.
            ArrayList<ZumoFile> ancestors = new ArrayList<ZumoFile>();
            in.readTypedList(ancestors, CREATOR);

            return new ZumoFile(cv, ancestors);
        }

        public ZumoFile[] newArray(int size) {
            return new ZumoFile[size];
        }
    };
}

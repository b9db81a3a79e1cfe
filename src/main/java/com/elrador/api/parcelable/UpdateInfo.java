/*
 * Describes an app update: its type, a download URL and a version string. The map constructor
 * turns the response's update_type string into an UpdateType. Both it and CREATOR go through the
 * three-argument constructor, which turns a null type into NONE. Across a Parcel the type travels
 * as its ordinal and is looked up again with getUpdateType(int).
 */
package com.elrador.api.parcelable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UpdateInfo implements Parcelable {

    /**
     * Each constant carries the string the API uses for it. The constant order also fixes the
     * ordinals written to Parcels, so reordering the constants changes what parcelled values read
     * back as.
     */
    public enum UpdateType {
        REQUIRED("required"),
        MAJOR("major"),
        MINOR("minor"),
        BUG("bug"),
        NONE("none");

        private String apiValue;

        UpdateType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Linear match on apiValue. StringUtils.equals is null-safe, so a null or unknown string
         * returns null, which the constructor then maps to NONE.
         */
        public static UpdateType getUpdateType(String typeString) {
            for (UpdateType type : UpdateType.values()) {
                if (StringUtils.equals(type.apiValue, typeString)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The reverse of ordinal(), used by CREATOR; a number outside the constants returns null.
         */
        public static UpdateType getUpdateType(int typeInt) {
            for (UpdateType type : UpdateType.values()) {
                if (type.ordinal() == typeInt) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final String UPDATE_VERSION = "version";
    private static final String UPDATE_URL = "update_url";
    private static final String UPDATE_TYPE = "update_type";

    /**
     * This initial NONE is always replaced, because every constructor path ends in the
     * three-argument one, which assigns type.
     */
    private UpdateType type = UpdateType.NONE;
    private String url;
    private String version;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type.ordinal());
        parcel.writeString(url);
        parcel.writeString(version);
    }

    public UpdateInfo(UpdateType type, String url, String version) {
        this.type = type == null ? UpdateType.NONE : type;
        this.url = url;
        this.version = version;
    }

    public UpdateInfo(Map<String, Object> values) {
        this(UpdateType.getUpdateType(APIHelper.getValue(values, UPDATE_TYPE, null)),
                APIHelper.getValue(values, UPDATE_URL, null),
                APIHelper.getValue(values, UPDATE_VERSION, null));
    }

    public UpdateType getUpdateType() {
        return type;
    }

    /**
     * Needs both a type other than NONE and a version that differs from comparisonVersion. For
     * example, MINOR with version 2.1 checked against 2.0 gives true, and against 2.1 gives false.
     * NONE gives false whatever the versions are. Two null versions count as equal.
     */
    public boolean updateAvailable(String comparisonVersion) {
        return !UpdateType.NONE.equals(type) && !StringUtils.equals(this.version, comparisonVersion);
    }

    public boolean updateRequired() {
        return UpdateType.REQUIRED.equals(type);
    }

    public String getUpdateUrl() {
        return url;
    }

    /**
     * Returns null rather than parsing when no URL was given.
     */
    public Uri getUpdateUri() {
        return url == null ? null : Uri.parse(url);
    }

    public String getUpdateVersion() {
        return version;
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR
            = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            UpdateType type = UpdateType.getUpdateType(in.readInt());
            String url = in.readString();
            String version = in.readString();
            return new UpdateInfo(type, url, version);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}

/*
 * Holds the server's verdict on one media item: the target format and extension, whether it needs
 * transcoding, whether it can be opened, whether it is DRM protected, an error message and
 * optional video details. An instance is built either from a response map by the map constructor,
 * which fills each field through the setters, or from a Parcel by CREATOR, which starts from the
 * empty constructor and calls the same setters. writeToParcel and createFromParcel must handle the
 * seven fields in the same order, because the Parcel carries no keys.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MediaInfo implements Parcelable {

    /**
     * Keys looked up in the response map given to the map constructor.
     */
    private static final String TARGET_FORMAT_PARAM = "target_format";
    private static final String TARGET_EXTENSION_PARAM = "target_extension";
    private static final String NEEDS_TRANSCODE_PARAM = "needs_transcode";
    private static final String CAN_OPEN_PARAM = "can_open";
    private static final String IS_DRM_PARAM = "is_drm";
    private static final String ERROR_MESSAGE_PARAM = "error_message";
    private static final String VIDEO_INFO_PARAM = "video_info";

    private String targetFormat;
    private String targetExtension;
    private boolean needsTranscode;
    private boolean canOpen;
    private boolean isDrm;
    private String errorMessage;
    private ZumoVideo videoInfo;

    /**
     * A missing string key leaves null and a missing boolean key leaves false, the defaults passed
     * to APIHelper. serverInfo is used only to build the nested ZumoVideo.
     */
    public MediaInfo (Map<String, Object> values, LocalServerInfo serverInfo) {
        this.setTargetFormat(APIHelper.getValue(values, TARGET_FORMAT_PARAM, null));
        this.setTargetExtension(APIHelper.getValue(values, TARGET_EXTENSION_PARAM, null));
        this.setNeedsTranscode(APIHelper.getBooleanValue(values, NEEDS_TRANSCODE_PARAM, false));
        this.setCanOpen(APIHelper.getBooleanValue(values, CAN_OPEN_PARAM, false));
        this.setIsDrm(APIHelper.getBooleanValue(values, IS_DRM_PARAM, false));
        this.setErrorMessage(APIHelper.getValue(values, ERROR_MESSAGE_PARAM, null));

        // videoInfo is set only when the map holds a video_info map, so otherwise it stays null
        // and callers of getVideoInfo must check for that.
        Map<String, Object> videoValues = APIHelper.getMap(values, VIDEO_INFO_PARAM, null);
        if (videoValues != null) {
            this.setVideoInfo(new ZumoVideo(videoValues, serverInfo));
        }
    }

    /**
     * Leaves every field at its Java default; CREATOR uses it and then sets each field from the
     * Parcel.
     */
    public MediaInfo() {
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public String getTargetExtension() {
        return targetExtension;
    }

    public void setTargetExtension(String targetExtension) {
        this.targetExtension = targetExtension;
    }

    public boolean needsTranscode() {
        return needsTranscode;
    }

    public void setNeedsTranscode(boolean needsTranscode) {
        this.needsTranscode = needsTranscode;
    }

    public boolean canOpen() {
        return canOpen;
    }

    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * True only when the message is neither null nor zero length, since StringUtils.isEmpty treats
     * both as empty.
     */
    public boolean hasErrorMessage() {
        return !StringUtils.isEmpty(this.errorMessage);
    }

    public void setVideoInfo(ZumoVideo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public ZumoVideo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(targetFormat);
        parcel.writeString(targetExtension);
        // Booleans are written as 1 or 0 and read back with > 0, so each flag keeps its value
        // across the Parcel.
        parcel.writeInt(needsTranscode ? 1 : 0);
        parcel.writeInt(canOpen ? 1 : 0);
        parcel.writeInt(isDrm ? 1 : 0);
        parcel.writeString(errorMessage);
        // A null videoInfo is written as a null marker, so readParcelable gives null back for it.
        parcel.writeParcelable(videoInfo, 0);
    }

    public static final Parcelable.Creator<MediaInfo> CREATOR
            = new Parcelable.Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            MediaInfo mi = new MediaInfo();
            mi.setTargetFormat(in.readString());
            mi.setTargetExtension(in.readString());
            mi.setNeedsTranscode(in.readInt() > 0);
            mi.setCanOpen(in.readInt() > 0);
            mi.setIsDrm(in.readInt() > 0);
            mi.setErrorMessage(in.readString());
            // ZumoVideo's class loader is passed so that the nested object's class can be found
            // while it is read back.
            mi.setVideoInfo(in.<ZumoVideo>readParcelable(ZumoVideo.class.getClassLoader()));
            return mi;
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}

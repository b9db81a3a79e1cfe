package com.elrador.api.parcelable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.constants.ConnectionType;

/**
 * The Class LocalServerStatus is App status information for ZumoLib.
 *
 */
public class LocalServerStatus implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields travel inside a Bundle keyed by name, so these keys must match the ones read back
        // in createFromParcel.
        Bundle bundle = new Bundle();
        bundle.putString("server_name", name);
        bundle.putString("server_id", serverId);
        bundle.putInt("connection_type", connectionType);
        bundle.putBoolean("first_discovery", firstDiscovery);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<LocalServerStatus> CREATOR
            = new Parcelable.Creator<LocalServerStatus>() {
        @Override
        public LocalServerStatus createFromParcel(Parcel in) {
            Bundle bundle = in.readBundle();
            String name = bundle.getString("server_name");
            String serverId = bundle.getString("server_id");
            // Bundle.getInt returns 0 for a missing key, not -1, so an absent entry decodes as the
            // first ConnectionType rather than as not connected.
            int connectionType = bundle.getInt("connection_type");
            boolean firstScan = bundle.getBoolean("first_discovery");
            return new LocalServerStatus(name, serverId, connectionType, firstScan);
        }

        @Override
        public LocalServerStatus[] newArray(int size) {
            return new LocalServerStatus[size];
        }
    };

    /** The name. */
    private String name;

    /** The server id. */
    private String serverId;

    /** The connection type. */
    private int connectionType;

    /** true if this is the first server we've discovered */
    private boolean firstDiscovery;

    /**
     * Instantiates a new status
     *
     * @param name
     *            the name
     * @param serverId
     *            the server id
     * @param connectionType
     *            the connection type -- -1 indicates unknown connection type aka not connected
     * @param firstDiscovery
     *            true if this was the first discovered connection
     */
    public LocalServerStatus(
            String name, String serverId, int connectionType, boolean firstDiscovery) {
        this.name = name;
        this.serverId = serverId;
        this.connectionType = connectionType;
        this.firstDiscovery = firstDiscovery;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the server id.
     *
     * @return the server id
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Gets the connection type.
     * Returns null if not connected
     *
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        // Any value other than -1 is used as a ConnectionType ordinal. Reordering the enum changes
        // what a stored value means, and a value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        return connectionType == -1 ? null : ConnectionType.values()[connectionType];
    }

    /*
     * Returns true if we can connect to the local server.
     */
    public boolean isReachable() {
        // True exactly when connectionType is not -1.
        return getConnectionType() != null;
    }

    public boolean getFirstDiscovery() {
        return firstDiscovery;
    }
}

package com.elrador.constants;

/**
 * How a local server is reached, best first: a lower ordinal is a better connection.
 * LocalServerStatus sends the ordinal across the binder (values()[i]) and the database stores the
 * name, so keep both the order and the names.
 */
public enum ConnectionType {
    LAN,
    WAN,
    RELAY;

    // Aliases, not constants, so the ordinals above do not shift.
    public static final ConnectionType BEST = LAN;
    public static final ConnectionType WORST = RELAY;
}

package com.elrador.constants;

/**
 * Look of a transfer queue's notification. Clients name it by constant name (valueOf).
 */
public enum TransferNotificationType {
    DEFAULT,
    PROGRESSBAR,
    MUSIC,
    PHOTOGALLERY,
    FILEMANAGER
}

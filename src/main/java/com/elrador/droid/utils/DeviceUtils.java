/*
 * Identifies the device model from build properties and answers feature questions from it:
 * membership in the supported casting set, whether video may stream over mobile data, and
 * SDK-version checks. getDeviceType matches the build against each DeviceType's stored string once
 * and caches the result for the process. The other model checks read that cached value. Each enum
 * constant holds its match string, whether mobile video is allowed, and whether that string is
 * compared with the device field or the product field.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elrador.droid.ZumoDroid;

import java.util.EnumSet;
import java.util.Set;

public class DeviceUtils {

    /**
     * Null until the first getDeviceType call and never null afterwards; it is read and written
     * under the class lock that getDeviceType holds.
     */
    private static DeviceType currentDeviceType = null;

    /**
     * Backs isSupportedZumoCastDevice. DOMINO_PLUS and OTHER are not in it, so both return false.
     */
    public static final Set<DeviceType> SUPPORTED_ZUMOCAST_DEVICES = EnumSet.of(
            DeviceType.EDISON,
            DeviceType.EDISON_UPDATE,
            DeviceType.ELECTRIFY,
            DeviceType.SOLANA,
            DeviceType.SUNFIRE,
            DeviceType.SUNFIRE_KDDI_UPDATE,
            DeviceType.SUNFIRE_US_SPR_UPDATE,
            DeviceType.SUNFIRE_USC_UPDATE,
            DeviceType.TARGA,
            DeviceType.TARGA_UPDATE,
            DeviceType.JORDAN_UMTS,
            DeviceType.ELWAY_PLUS,
            DeviceType.SHADOW,
            DeviceType.OLYMPUS,
            DeviceType.OLYMPUS_UPDATE_1,
            DeviceType.OLYMPUS_UPDATE_2,
            DeviceType.OLYMPUS_UPDATE_3);

    /**
     * Walks the constants in declaration order and stops at the first match, so an earlier
     * constant would win if two shared a string. The string is compared with Build.PRODUCT, or
     * with Build.DEVICE when the constant sets isDeviceField. OTHER's string is null, which never
     * equals either field, so OTHER comes only from the fallback below. synchronized keeps
     * concurrent first calls from racing on the cache.
     */
    public static synchronized DeviceType getDeviceType() {
        if (currentDeviceType == null) {
            for (DeviceType type : DeviceType.values()) {
                if (!type.isDeviceField() && Build.PRODUCT.equals(type.getProduct())) {
                    currentDeviceType = type;
                    break;
                } else if (type.isDeviceField() && Build.DEVICE.equals(type.getProduct())) {
                    currentDeviceType = type;
                    break;
                }
            }

            if (currentDeviceType == null) {
                currentDeviceType = DeviceType.OTHER;
            }
        }

        return currentDeviceType;
    }

    public static boolean isSupportedZumoCastDevice() {
        return isSupportedZumoCastDevice(getDeviceType());
    }

    public static boolean isSupportedZumoCastDevice(DeviceType type) {
        return SUPPORTED_ZUMOCAST_DEVICES.contains(type);
    }

    /**
     * True only when connecting over mobile and the model disallows mobile video or data saver is
     * on. Example: a model built with false for mobile video, on mobile, returns true whatever
     * data saver says. For a model that allows mobile video, the data saver query runs before the
     * mobile check.
     */
    public static boolean shouldDisallowVideoOverMobileNetwork(Context context) {
        return (!getDeviceType().supportsVideoOverMobile() || MotoUtils.isDataSaverOn(context)) && ZumoDroid.isConnectingOverMobile();
    }

    /** Same test with the application context. */
    public static boolean shouldDisallowVideoOverMobileNetwork() {
        return shouldDisallowVideoOverMobileNetwork(ZumoDroid.getAppContext());
    }

    /**
     * HLS support and tablet status are both answered by the same SDK version test.
     */
    public static boolean canSupportsHLS(){
        return isHoneycombOrAbove();
    }

    public static boolean isHoneycombOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isTablet(){
        return isHoneycombOrAbove();
    }

    /**
     * Returns the installed version code of the package named in the call, or 0 when that package
     * is not installed.
     */
    public static int getFlashVersionCode() {
        int code = 0;
        PackageManager pm = ZumoDroid.getInstance().getPackageManager();

        PackageInfo info = null;
        try {
            info = pm.getPackageInfo("com.adobe.flashplayer", 0);
        } catch (PackageManager.NameNotFoundException nfe) {
            info = null;
        }

        if (info != null) {
            code = info.versionCode;
        }

        return code;
    }

    public enum DeviceType {
        EDISON("edison_att_us", false),
        EDISON_UPDATE("MB865_att", false),
        ELECTRIFY("uscc_us"),
        SOLANA("solana_vzw"),
        SUNFIRE("moto_sunfire"),
        SUNFIRE_USC_UPDATE("MB853_usc"),
        SUNFIRE_US_SPR_UPDATE("MB855_us_spr"),
        SUNFIRE_KDDI_UPDATE("MB855_kddi"),
        TARGA("targa_vzw"),
        TARGA_UPDATE("XT875_verizon"),
        SHADOW("shadow_vzw"),
        OLYMPUS("olyatt"),
        OLYMPUS_UPDATE_1("MB860_att"),
        OLYMPUS_UPDATE_2("MB861_att"),
        OLYMPUS_UPDATE_3("ME860_att"),
        ELWAY_PLUS("umts_elway", true, true),
        DOMINO_PLUS("XT531"),
        JORDAN_UMTS("umts_jordan", true, true),
        OTHER(null);

        /**
         * Aliases of existing constants; values() does not list them, so they add no extra
         * candidates in getDeviceType.
         */
        public static final DeviceType ATRIX = OLYMPUS;
        public static final DeviceType ATRIX_2 = EDISON;
        public static final DeviceType DROID_X = SHADOW;
        public static final DeviceType DROID_3 = SOLANA;
        public static final DeviceType DROID_BIONIC = TARGA;
        public static final DeviceType DROID_BIONIC_UPDATE = TARGA_UPDATE;
        public static final DeviceType PHOTON = SUNFIRE;
        public static final DeviceType DEFY_PLUS = JORDAN_UMTS;

        /**
         * With only a string, mobile video is allowed and the string is matched against the
         * product field; the two-argument form sets mobile video, and the three-argument form also
         * chooses the device field.
         */
        DeviceType(String product) {
            this(product, true, false);
        }

        DeviceType(String product, boolean supportsVideoOverMobile) {
            this(product, supportsVideoOverMobile, false);
        }

        DeviceType(String product, boolean supportsVideoOverMobile, boolean isDeviceField) {
            this.product = product;
            this.supportsVideoOverMobile = supportsVideoOverMobile;
            this.isDeviceField = isDeviceField;
        }

        /**
         * Set once in the constructor; product is null only for OTHER.
         */
        private String product;
        private boolean supportsVideoOverMobile;
        private boolean isDeviceField;

        public String getProduct() {
            return product;
        }

        public boolean supportsVideoOverMobile() {
            return supportsVideoOverMobile;
        }

        public boolean isDeviceField() {
            return isDeviceField;
        }
    }
}

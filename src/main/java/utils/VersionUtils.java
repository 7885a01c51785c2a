package utils;

import android.os.Build;

/**
 * Checks of the platform version.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    /**
     * EncoderProfiles and CamcorderProfile.getAll came with API 31.
     */
    public static boolean isEncoderProfilesSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}

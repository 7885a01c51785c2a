package core;

import com.obrarel.ekyc110.R;

/**
 * Numbers the eKYC screens read from resources.
 */
public final class IntegerRes {
    public static final int autoCaptureCount = R.integer.autoCaptureCount;

    public static final int videoDuration = R.integer.videoDuration;

    private IntegerRes() {
    }
}

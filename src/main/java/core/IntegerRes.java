package core;

import com.obrarel.ekyc110.R;

/**
 * Numbers the eKYC screens read from resources.
 */
public final class IntegerRes {
    public static final int autoCaptureCount = R.integer.autoCaptureCount;

    private IntegerRes() {
    }
}

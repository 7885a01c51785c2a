package core;

import com.obrarel.ekyc110.R;

/**
 * Videos of the eKYC screens.
 */
public final class RawRes {
    public static final int passportVideo = R.raw.passport_video;

    private RawRes() {
    }
}

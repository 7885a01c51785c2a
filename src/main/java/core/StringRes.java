package core;

import com.obrarel.ekyc110.R;

/**
 * Texts of the eKYC screens.
 */
public final class StringRes {
    public static final int scanMykadFront = R.string.scanMykadFront;
    public static final int scanMykadBack = R.string.scanMykadBack;
    public static final int scanFrontOf = R.string.scanFrontOf;
    public static final int scanBackOf = R.string.scanBackOf;
    public static final int idDetected = R.string.idDetected;
    public static final int notReady = R.string.notReady;
    public static final int processingFront = R.string.processingFront;
    public static final int processingBack = R.string.processingBack;
    public static final int scanPassport = R.string.scanPassport;
    public static final int processingPassport = R.string.processingPassport;

    private StringRes() {
    }
}

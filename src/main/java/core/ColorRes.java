package core;

import com.obrarel.ekyc110.R;

/**
 * Colours of the eKYC screens.
 */
public final class ColorRes {
    public static final int highlight = R.color.highlight;

    private ColorRes() {
    }
}

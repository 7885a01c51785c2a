package nfc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates of the chip's MRZ.
 */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * An MRZ date (YYMMDD, the century taken within 80 years before and 20 after today) as
     * yyyy-MM-dd; a date that does not parse is given back as it is.
     */
    public static String formatDate(String yymmdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new SimpleDateFormat("yyMMdd", Locale.US).parse(yymmdd));
        } catch (ParseException e) {
            return yymmdd;
        }
    }
}

/*
 * The NFC reader's side of the passport chip stand-in: a Robolectric shadow of IsoDep whose
 * transceive hands each APDU to the PassportChip held to the reader (see hold).
 */
package passportchip;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {
    private static PassportChip chip;

    /** Holds a chip to the reader (null takes it away). */
    public static void hold(PassportChip held) {
        chip = held;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (chip == null) {
            throw new android.nfc.TagLostException("Tag was lost.");
        }
        try {
            return chip.transceive(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Resetter
    public static void reset() {
        chip = null;
    }
}

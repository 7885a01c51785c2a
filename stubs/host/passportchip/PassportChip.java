/*
 * Stand-in for a passport's chip, a device that can't be had here: it answers the APDUs of an
 * ICAO 9303 reader as the chip does. It has no EF.CardAccess (so no PACE); it runs Basic Access
 * Control from the MRZ it was given (a wrong MRZ key fails the mutual authentication), then
 * secure messaging (3DES, retail MAC, send sequence counter), and serves EF.COM, DG1 (the MRZ),
 * DG2 (a face image), DG11 and DG15 (an RSA public key), encoded by JMRTD's own data group
 * classes.
 */
package passportchip;

import org.jmrtd.Util;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class PassportChip {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SECURITY_NOT_SATISFIED = {0x69, (byte) 0x82};
    private static final byte[] AUTHENTICATION_FAILED = {0x63, 0x00};
    private static final byte[] WRONG_INS = {0x6D, 0x00};
    private static final byte[] ZERO_IV = new byte[8];

    private final Map<Short, byte[]> files = new HashMap<>();
    private final SecretKey accessEnc;
    private final SecretKey accessMac;
    private final SecureRandom random = new SecureRandom();
    private byte[] rndIc;
    private SecretKey sessionEnc;
    private SecretKey sessionMac;
    private long ssc;
    private byte[] selected;

    /**
     * A chip holding the given MRZ, face image (JPEG bytes) and public key; dates are YYMMDD.
     */
    public PassportChip(MRZInfo mrz, byte[] faceJpeg, int faceWidth, int faceHeight, PublicKey publicKey,
                        String fullName, String placeOfBirth) throws Exception {
        // The key seed takes the MRZ's document number field, nine characters padded with '<'.
        String documentNumber = String.format("%-9s", mrz.getDocumentNumber()).replace(' ', '<');
        byte[] seed = Util.computeKeySeed(documentNumber, mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
        accessEnc = Util.deriveKey(seed, Util.ENC_MODE);
        accessMac = Util.deriveKey(seed, Util.MAC_MODE);
        FaceImageInfo image = new FaceImageInfo(mrz.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, null, faceWidth, faceHeight,
                new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        // Only EF.COM and four data groups are held; there is no EF.SOD, which a real eMRTD always
        // carries for passive authentication, so selecting it gives file not found.
        files.put((short) 0x011E, new COMFile("1.7", "4.0.0",
                new int[] {0x61, 0x75, 0x6B, 0x6F}).getEncoded());
        files.put((short) 0x0101, new DG1File(mrz).getEncoded());
        files.put((short) 0x0102, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded());
        files.put((short) 0x010B, new DG11File(fullName, null, mrz.getPersonalNumber(), (String) null,
                Collections.singletonList(placeOfBirth), null, null, null, null, null, null, null, null).getEncoded());
        // DG15 is served, but no private key is held and INTERNAL AUTHENTICATE falls to WRONG_INS,
        // whereas a chip with DG15 answers that command for active authentication.
        files.put((short) 0x010F, new DG15File(publicKey).getEncoded());
    }

    /** Answers one command APDU. */
    public synchronized byte[] transceive(byte[] apdu) throws Exception {
        boolean secured = (apdu[0] & 0x0C) == 0x0C;
        if (secured) {
            if (sessionMac == null) {
                return SECURITY_NOT_SATISFIED;
            }
            apdu = unwrap(apdu);
            if (apdu == null) {
                sessionEnc = null;
                sessionMac = null;
                return SECURITY_NOT_SATISFIED;
            }
        }
        byte[] response = answer(apdu);
        return secured ? wrap(response) : response;
    }

    private byte[] answer(byte[] apdu) throws Exception {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0xA4: // SELECT
                // Any application identifier is accepted here; a real chip answers only its eMRTD
                // application and reports file not found for others.
                if (p1 == 0x04) {
                    sessionEnc = null;
                    sessionMac = null;
                    return OK;
                }
                if (data.length == 2) {
                    selected = files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
                    return selected == null ? NOT_FOUND : OK;
                }
                return NOT_FOUND;
            case 0x84: // GET CHALLENGE
                rndIc = new byte[8];
                random.nextBytes(rndIc);
                return concat(rndIc, OK);
            case 0x82: // EXTERNAL AUTHENTICATE
                return authenticate(data);
            case 0xB0: // READ BINARY
                if (selected == null || sessionMac == null) {
                    return SECURITY_NOT_SATISFIED;
                }
                // The top bit of P1 is dropped and the rest is read as offset bits, so a READ
                // BINARY by short file identifier, which ISO 7816-4 marks by setting that bit,
                // reads the selected file at a wrong offset instead of the file the identifier
                // names.
                int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
                int length = apdu.length > 4 ? (apdu[apdu.length - 1] & 0xFF) : 0;
                if (length == 0) {
                    length = 256;
                }
                int end = Math.min(selected.length, offset + length);
                return concat(Arrays.copyOfRange(selected, Math.min(offset, end), end), OK);
            default:
                return WRONG_INS;
        }
    }

    /** BAC mutual authentication: E.IFD || M.IFD in, E.IC || M.IC out. */
    private byte[] authenticate(byte[] data) throws Exception {
        if (rndIc == null || data.length != 40) {
            return AUTHENTICATION_FAILED;
        }
        byte[] cipherText = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(accessMac, cipherText), Arrays.copyOfRange(data, 32, 40))) {
            return AUTHENTICATION_FAILED;
        }
        byte[] plain = des(Cipher.DECRYPT_MODE, accessEnc, cipherText);
        byte[] rndIfd = Arrays.copyOfRange(plain, 0, 8);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rndIc)) {
            return AUTHENTICATION_FAILED;
        }
        byte[] kIfd = Arrays.copyOfRange(plain, 16, 32);
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] answer = des(Cipher.ENCRYPT_MODE, accessEnc, concat(concat(rndIc, rndIfd), kIc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (kIfd[i] ^ kIc[i]);
        }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = 0;
        for (int i = 4; i < 8; i++) {
            ssc = (ssc << 8) | (rndIc[i] & 0xFF);
        }
        for (int i = 4; i < 8; i++) {
            ssc = (ssc << 8) | (rndIfd[i] & 0xFF);
        }
        rndIc = null;
        return concat(concat(answer, mac(accessMac, answer)), OK);
    }

    /** Checks a protected command's MAC and returns it plain; null when the MAC is wrong. */
    private byte[] unwrap(byte[] apdu) throws Exception {
        ssc++;
        byte[] header = {(byte) (apdu[0] & 0xF0 | 0x0C), apdu[1], apdu[2], apdu[3]};
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + lc);
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        byte[] plainData = new byte[0];
        byte[] le = null;
        byte[] receivedMac = null;
        int i = 0;
        while (i < body.length) {
            int tag = body[i] & 0xFF;
            int length = body[i + 1] & 0xFF;
            int start = i + 2;
            if (length == 0x81) {
                length = body[i + 2] & 0xFF;
                start = i + 3;
            }
            byte[] value = Arrays.copyOfRange(body, start, start + length);
            if (tag == 0x8E) {
                receivedMac = value;
            } else {
                macInput.write(body, i, start + length - i);
                if (tag == 0x87) {
                    plainData = Util.unpad(des(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(value, 1, value.length)));
                } else if (tag == 0x97) {
                    le = value;
                }
            }
            i = start + length;
        }
        byte[] expected = mac(sessionMac, concat(concat(sscBytes(), Util.pad(header, 8)), macInput.toByteArray()));
        if (receivedMac == null || !Arrays.equals(receivedMac, expected)) {
            return null;
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(header, 0, 4);
        if (plainData.length > 0) {
            plain.write(plainData.length);
            plain.write(plainData, 0, plainData.length);
        }
        if (le != null) {
            plain.write(le, 0, le.length);
        }
        return plain.toByteArray();
    }

    /** Protects a response: its data encrypted (DO87), its status (DO99) and a MAC (DO8E). */
    private byte[] wrap(byte[] response) throws Exception {
        ssc++;
        byte[] data = Arrays.copyOf(response, response.length - 2);
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        if (data.length > 0) {
            byte[] encrypted = concat(new byte[] {0x01}, des(Cipher.ENCRYPT_MODE, sessionEnc, Util.pad(data, 8)));
            objects.write(0x87);
            if (encrypted.length > 0x7F) {
                objects.write(0x81);
            }
            objects.write(encrypted.length);
            objects.write(encrypted, 0, encrypted.length);
        }
        objects.write(new byte[] {(byte) 0x99, 0x02, response[response.length - 2], response[response.length - 1]}, 0, 4);
        byte[] macValue = mac(sessionMac, Util.pad(concat(sscBytes(), objects.toByteArray()), 8));
        objects.write(new byte[] {(byte) 0x8E, 0x08}, 0, 2);
        objects.write(macValue, 0, 8);
        return concat(objects.toByteArray(), OK);
    }

    private byte[] sscBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(ZERO_IV));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("ISO9797Alg3WithISO7816-4Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}

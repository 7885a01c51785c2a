/*
 * Builds a minimal MP4 file in which each sample is one whole JPEG picture. convert runs the work
 * on the calling thread and sends only the outcome to the main thread. write first compresses each
 * upright frame, then builds the ftyp, mdat and moov boxes from the sizes of those pictures. The
 * sample tables point at absolute file offsets, so they depend on the exact write order.
 */
package kyc;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import capture.FrameBitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes analysed camera frames, turned upright, into an MP4 video of JPEG frames at 30 fps.
 */
public class VideoConverter {
    /**
     * With a timescale of 1000 per second, each frame lasts 33 ms, just under 30 frames a second.
     */
    private static final int FRAME_MILLIS = 33;

    /**
     * Writes the video to outPath and tells the callback on the main thread: "success", or the
     * error's message.
     */
    public void convert(List<FrameBitmap> frames, String outPath, ConversionCallback callback) {
        String status;
        try {
            // Works on a copy of the caller's list. An empty list fails with "no frames", which
            // becomes the error status.
            write(new ArrayList<>(frames), outPath);
            status = "success";
        } catch (Exception e) {
            status = "Video conversion failed: " + e.getMessage();
        }
        String result = status;
        // The result is held in a final local so the lambda can capture it; the callback is posted
        // to the main looper even when convert runs there.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(result));
    }

    private static void write(List<FrameBitmap> frames, String outPath) throws IOException {
        if (frames.isEmpty()) {
            throw new IOException("no frames");
        }
        List<byte[]> samples = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (FrameBitmap frame : frames) {
            // A rotation of 0, 360 or -360 keeps the bitmap as it is, while 90 turns it and swaps
            // width and height. The sample entry takes its size from the last frame only.
            Bitmap upright = frame.rotation % 360 == 0 ? frame.bitmap : KycApi.rotateBitmap(frame.bitmap, frame.rotation);
            width = upright.getWidth();
            height = upright.getHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            samples.add(jpeg.toByteArray());
        }
        // For 90 frames this gives 2970, in the same millisecond timescale used by mvhd and mdhd.
        int duration = samples.size() * FRAME_MILLIS;
        byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2mp41"));
        // Eight bytes of mdat header plus every JPEG: two pictures of 40000 and 41000 bytes make
        // 81008.
        long mdatSize = 8;
        for (byte[] sample : samples) {
            mdatSize += sample.length;
        }
        byte[] sizes = new byte[samples.size() * 4];
        for (int i = 0; i < samples.size(); i++) {
            System.arraycopy(u32(samples.get(i).length), 0, sizes, i * 4, 4);
        }
        byte[] matrix = concat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] sampleEntry = box("jpeg", new byte[6], u16(1), new byte[16], u16(width), u16(height), u32(0x480000),
                u32(0x480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff));
        // One time-to-sample entry gives every sample 33 ticks, and one chunk holds all the
        // samples. The single chunk offset is ftyp's length plus the 8-byte mdat header, which is
        // where the first JPEG begins.
        byte[] stbl = box("stbl",
                box("stsd", u32(0), u32(1), sampleEntry),
                box("stts", u32(0), u32(1), u32(samples.size()), u32(FRAME_MILLIS)),
                box("stsc", u32(0), u32(1), u32(1), u32(samples.size()), u32(1)),
                box("stsz", u32(0), u32(0), u32(samples.size()), sizes),
                box("stco", u32(0), u32(1), u32(ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", u32(1), new byte[8]),
                box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", u32(0), u32(0), u32(0), u32(1000), u32(duration), u16(0x55c4), u16(0)),
                box("hdlr", u32(0), u32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0")), minf);
        byte[] trak = box("trak", box("tkhd", u32(3), u32(0), u32(0), u32(1), u32(0), u32(duration), new byte[8],
                u16(0), u16(0), u16(0), u16(0), matrix, u32(width << 16), u32(height << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(duration), u32(0x10000),
                u16(0x100), new byte[10], matrix, new byte[24], u32(2)), trak);
        // The order must match that chunk offset: ftyp, then the mdat size and type, then the
        // pictures, then moov.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(outPath))) {
            out.write(ftyp);
            out.writeInt((int) mdatSize);
            out.write(ascii("mdat"));
            for (byte[] sample : samples) {
                out.write(sample);
            }
            out.write(moov);
        }
    }

    /**
     * The size counts the 8-byte header, so box("url ", u32(1)) is 12 bytes.
     */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(u32(body.length + 8), ascii(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Big-endian, as MP4 fields are.
     */
    private static byte[] u32(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    private static byte[] u16(int value) {
        return new byte[] {(byte) (value >>> 8), (byte) value};
    }
}

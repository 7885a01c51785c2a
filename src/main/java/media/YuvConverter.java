package media;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Helper class for working with YUV images
 */
public class YuvConverter {

    /**
     * Detects chroma planes that share one interleaved buffer offset by a byte, which allows a
     * bulk copy.
     */
    public static boolean isSemiPlanarUV(
            Image.Plane[] planes,
            int width,
            int height) {
        ByteBuffer v = planes[1].getBuffer();
        ByteBuffer u = planes[2].getBuffer();
        int uPos = u.position();
        int vLimit = v.limit();
        // Shift the buffers by one byte to check whether they overlap as interleaved VU data
        u.position(uPos + 1);
        v.limit(vLimit - 1);
        // Expected length is 2*w*h/4 - 2 in integer math; for 640x480 that is 153600 - 2 = 153598.
        boolean isValid = (u.remaining() == (2 * width * height / 4) - 2 && u.compareTo(v) == 0);
        // Restores position and limit so the buffers are left as found for the copy that follows.
        u.position(uPos);
        v.limit(vLimit);
        return isValid;
    }

    public static void copyPlane(
            Image.Plane plane,
            int width,
            int height,
            byte[] data,
            int offset,
            int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();

        // Rows are rounded up because the last row may lack row-stride padding: limit 153599 with
        // stride 640 gives 240.
        int numRow = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        // Guards the height/numRow division below against an empty buffer.
        if (numRow == 0) {
            return;
        }
        // This is 1 for a full-size plane and 2 for a half-height chroma plane, for example 480 /
        // 240 = 2.
        int scaleY = height / numRow;
        int numCol = width / scaleY;

        int outputPos = offset;
        int rowStart = 0;
        for (int row = 0; row < numRow; row++) {
            int inputPos = rowStart;
            for (int col = 0; col < numCol; col++) {
                // Absolute get, so reading here never moves the buffer's position.
                data[outputPos] = buffer.get(inputPos);
                outputPos += pixelStride;
                inputPos += plane.getPixelStride();
            }
            rowStart += plane.getRowStride();
        }
    }

    public ByteBuffer toNv21Buffer(
            Image.Plane[] planes,
            int width,
            int height) {

        int width_x_height = width * height;
        // Luma plus two quarter-size chroma planes: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[ width_x_height + (width_x_height / 4 * 2) ];
        if (isSemiPlanarUV(planes, width, height)) {
            // The actual cb/cr planes happen to be available for the most part.
            // Therefore, we can just copy them directly.
            planes[0].getBuffer().get(data, 0, width_x_height);

            ByteBuffer cr = planes[1].getBuffer();
            ByteBuffer cb = planes[2].getBuffer();
            // One byte from planes[2] goes first, then planes[1] from the next offset. These
            // relative gets advance buffer positions, and this path does not rewind them.
            cb.get(data, width_x_height, 1);
            cr.get(data, width_x_height+1, (2 * width_x_height / 4) - 1 );
        } else {
            // Generic case. Slower, but works for any planar format.
            copyPlane(planes[0], width, height, data, 0, 1);
            // Interleaves the chroma: planes[2] fills even offsets from w*h, and planes[1] fills
            // the odd ones after it.
            copyPlane(planes[1], width, height, data, width_x_height + 1, 2);
            copyPlane(planes[2], width, height, data, width_x_height, 2);
        }
        return ByteBuffer.wrap(data);
    }
}

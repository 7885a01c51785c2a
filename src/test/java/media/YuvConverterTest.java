/*
 * Checks that YuvConverter.toNv21Buffer assembles a 4x2 NV21 frame from Y, U and V planes, first
 * with interleaved chroma and then with separate chroma planes. The frame holds 8 luma bytes
 * followed by 4 chroma bytes.
 */
package media;

import static org.junit.Assert.assertArrayEquals;

import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;

public class YuvConverterTest {
    private static final int W = 4;
    private static final int H = 2;
    private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8};
    /** NV21 output: Y, then V and U interleaved, V first. */
    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 50, 20, 51, 21};

    /**
     * Builds a plane that only reports the given buffer and strides.
     */
    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Test
    public void interleavedChromaIsCopiedInBulk() {
        byte[] vu = {50, 20, 51, 21};
        // Planes come in Y, U, V order. U and V are views into one array one byte apart, each with
        // pixel stride 2, so from V's start the array already reads 50, 20, 51, 21, the NV21
        // chroma order.
        Image.Plane[] planes = {
                plane(ByteBuffer.wrap(Y), W, 1),
                plane(ByteBuffer.wrap(vu, 1, 3).slice(), W, 2),
                plane(ByteBuffer.wrap(vu, 0, 3).slice(), W, 2)};
        assertArrayEquals(NV21, new YuvConverter().toNv21Buffer(planes, W, H).array());
    }

    @Test
    public void separateChromaPlanesAreCopiedPerPixel() {
        // Here U holds 20, 21 and V holds 50, 51 in separate buffers, each 2 bytes per row with
        // pixel stride 1, so the converter must interleave them with V first.
        Image.Plane[] planes = {
                plane(ByteBuffer.wrap(Y), W, 1),
                plane(ByteBuffer.wrap(new byte[] {20, 21}), W / 2, 1),
                plane(ByteBuffer.wrap(new byte[] {50, 51}), W / 2, 1)};
        assertArrayEquals(NV21, new YuvConverter().toNv21Buffer(planes, W, H).array());
    }
}

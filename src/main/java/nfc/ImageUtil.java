/*
 * Turns an image from a chip data group into an Android Bitmap plus a JPEG copy in Base64.
 * decodeImage reads all of the declared bytes, then picks a decoder by MIME type: JPEG 2000 goes
 * through the private JJ2000 pipeline, WSQ through JNBIS, and anything else through BitmapFactory.
 * If no bitmap results, it throws IOException. Otherwise the bitmap is recompressed as JPEG at
 * quality 90, whatever the source format was.
 */
package nfc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.jmrtd.lds.ImageInfo;
import org.jnbis.api.Jnbis;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes the images of the chip's data groups (faces, fingers, displayed portrait or signature)
 * by their MIME type: JPEG, JPEG 2000 (JJ2000) or WSQ (JNBIS).
 */
public final class ImageUtil {
    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private ImageUtil() {
    }

    /**
     * The image as a Bitmap, and as JPEG in Base64 (with line breaks).
     */
    public static ImageResult decodeImage(Context context, ImageInfo info) throws IOException {
        byte[] bytes = new byte[info.getImageLength()];
        // readFully throws EOFException when the stream ends before getImageLength bytes, so a
        // short image fails instead of decoding a half-filled array.
        new DataInputStream(info.getImageInputStream()).readFully(bytes);
        String mimeType = info.getMimeType();
        Bitmap bitmap;
        if (ImageInfo.JPEG2000_MIME_TYPE.equals(mimeType)) {
            bitmap = decodeJpeg2000(bytes);
        } else if (ImageInfo.WSQ_MIME_TYPE.equals(mimeType)) {
            org.jnbis.api.model.Bitmap gray = Jnbis.wsq().decode(bytes).asBitmap();
            int[] argb = new int[gray.getWidth() * gray.getHeight()];
            for (int i = 0; i < argb.length; i++) {
                // WSQ gives 8-bit gray. Each byte is masked to 0..255 and multiplied by 0x010101
                // to copy it into red, green and blue, and alpha is set opaque. Example: gray 0x80
                // becomes 0xFF808080.
                argb[i] = 0xFF000000 | (gray.getPixels()[i] & 0xFF) * 0x010101;
            }
            bitmap = Bitmap.createBitmap(argb, gray.getWidth(), gray.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // BitmapFactory returns null rather than throwing for bytes it cannot decode; the
            // check below turns that into an IOException.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode the " + mimeType + " image");
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new ImageResult(bitmap, Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Builds JJ2000's decoder chain by hand: header, bitstream reader, entropy decoder, ROI
     * descaler, dequantizer, inverse wavelet, then inverse component transform. It then copies
     * each tile's samples into one ARGB array.
     */
    private static Bitmap decodeJpeg2000(byte[] bytes) throws IOException {
        ISRandomAccessIO in = new ISRandomAccessIO(new java.io.ByteArrayInputStream(bytes));
        FileFormatReader format = new FileFormatReader(in);
        format.readFileFormat();
        // A JP2 file wraps the codestream in boxes. Seeking to the first codestream makes the
        // header decoder start there, while a bare codestream is read from its start.
        if (format.JP2FFUsed) {
            in.seek(format.getFirstCodeStreamPos());
        }
        ParameterList defaults = new ParameterList();
        // Gathers each decoder option's default value, which sits in the fourth column, into the
        // fallback list that the real (empty) parameter list consults.
        for (String[] parameter : Decoder.getAllParameters()) {
            if (parameter[3] != null) {
                defaults.put(parameter[0], parameter[3]);
            }
        }
        ParameterList parameters = new ParameterList(defaults);
        HeaderInfo info = new HeaderInfo();
        HeaderDecoder header = new HeaderDecoder(in, parameters, info);
        // The original bit depth of each component, passed on to the dequantizer and the component
        // transform.
        int[] depth = new int[header.getNumComps()];
        for (int c = 0; c < depth.length; c++) {
            depth[c] = header.getOriginalBitDepth(c);
        }
        DecoderSpecs specs = header.getDecoderSpecs();
        BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, info);
        InverseWT wavelet = InverseWT.createInstance(header.createDequantizer(
                header.createROIDeScaler(header.createEntropyDecoder(reader, parameters), parameters, specs), depth, specs), specs);
        // Decodes at the full resolution level that the bitstream reports.
        wavelet.setImgResLevel(reader.getImgRes());
        BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, parameters);

        int width = image.getImgWidth();
        int[] argb = new int[width * image.getImgHeight()];
        // Every pixel starts as opaque black, so each component can OR its byte into its own
        // channel.
        java.util.Arrays.fill(argb, 0xFF000000);
        Coord tiles = image.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                // Draws at most three components; a fourth, such as alpha, is skipped.
                for (int c = 0; c < Math.min(depth.length, 3); c++) {
                    DataBlkInt block = new DataBlkInt(0, 0, image.getTileCompWidth(image.getTileIdx(), c),
                            image.getTileCompHeight(image.getTileIdx(), c));
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    // The component's offset in the output grid, corrected for the image origin
                    // and the subsampling.
                    int x0 = image.getCompULX(c) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(c));
                    int y0 = image.getCompULY(c) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(c));
                    int bits = image.getNomRangeBits(c);
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            // Samples are centred on zero. Adding 2^(bits-1) makes them unsigned,
                            // and the next line scales them to 8 bits and clamps them. Example
                            // with 12 bits: a sample of -48 becomes 2000, which shifted right by 4
                            // gives 125.
                            int value = block.data[block.offset + y * block.scanw + x] + (1 << (bits - 1));
                            value = Math.max(0, Math.min(255, bits > 8 ? value >> (bits - 8) : value << (8 - bits)));
                            int pixel = (y0 + y) * width + x0 + x;
                            // With fewer than three components, the value fills all three channels
                            // as gray. Otherwise component 0 goes to red (shift 16), 1 to green
                            // (shift 8) and 2 to blue (shift 0).
                            argb[pixel] |= depth.length < 3 ? value * 0x010101 : value << (16 - 8 * c);
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(argb, width, image.getImgHeight(), Bitmap.Config.ARGB_8888);
    }
}

/*
 * Converts a captured android.media.Image into an opaque ARGB bitmap, either by decoding a JPEG's
 * encoded bytes or by computing every pixel of a three-plane YUV frame.
 */
package app.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * Turns a camera image into an ARGB_8888 bitmap: JPEG stills are decoded, YUV_420_888 preview
     * frames are converted with the BT.601 full-range formulas.
     */
    public static Bitmap toBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (image.getFormat() == ImageFormat.JPEG) {
            // A JPEG image holds the whole encoded file in its first plane, so the buffer's
            // remaining bytes are copied out and decoded.
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Row and pixel strides come from each plane, so padded rows and interleaved
                // chroma are read at their true offsets; & 0xFF turns the signed byte into 0 to
                // 255.
                int luma = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()) & 0xFF;
                // Chroma is stored at half resolution in both directions, so row/2 and col/2 make
                // each U and V sample serve a 2x2 block of pixels; subtracting 128 centres it on
                // zero.
                int cb = (u.get(row / 2 * planes[1].getRowStride() + col / 2 * planes[1].getPixelStride()) & 0xFF) - 128;
                int cr = (v.get(row / 2 * planes[2].getRowStride() + col / 2 * planes[2].getPixelStride()) & 0xFF) - 128;
                // Results can leave the 0 to 255 range and are clamped: luma 250 with cr 20 gives
                // 250 + 28.04, which rounds to 278 and is stored as 255.
                int r = clamp(Math.round(luma + 1.402f * cr));
                int g = clamp(Math.round(luma - 0.344136f * cb - 0.714136f * cr));
                int b = clamp(Math.round(luma + 1.772f * cb));
                // Alpha is fixed at 0xFF, and red, green and blue take bits 16, 8 and 0; pixels
                // are stored row by row.
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}

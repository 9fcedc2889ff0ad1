/*
 * Decodes a YUV frame into ARGB ints using integer arithmetic, writing one output pixel for each
 * luma byte.
 */
package net.jalsavo.basekit;

public class ImageConv
{
    // Converts YUV 4:2:0 data (luma plane followed by interleaved chroma pairs) to ARGB pixels.
    public static void Yuv420ToRgb8888(byte[] input, int[] output, int width, int height)
    {
        int iy = 0;
        int oy = 0;
        int t = width * height;
        for (int y = 0; y < height; y++) {
            boolean uvp = true;
            int u = 0;
            int v = 0;
            // Each chroma row serves two luma rows, and each V,U byte pair serves two neighboring
            // pixels, switched by uvp; V is read before U.
            int ui = t + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int ty = input[iy] & 0xFF;
                int y1192 = 1192 * Math.max(ty - 16, 0);
                if (uvp) {
                    v = (input[ui++] & 0xFF) - 128;
                    u = (input[ui++] & 0xFF) - 128;
                }
                uvp = !uvp;
                // Channels are clamped to 0..262143, which is 18 bits, and the shifts below keep
                // the 8 bits above the low 10. For example, Y=235 with U=V=0 gives
                // 1192*219=261048, and 261048>>10=254, so the pixel is 0xFFFEFEFE.
                int r = Math.max(0, Math.min((y1192 + 1634 * v), 262143));
                int g = Math.max(0, Math.min((y1192 - 833 * v - 400 * u), 262143));
                int b = Math.max(0, Math.min((y1192 + 2066 * u), 262143));
                output[oy++] = 0xFF000000 | (r << 6) & 0xff0000 | (g >> 2) & 0xff00 | (b >> 10) & 0xff;
                iy++;
            }
        }
    }
}

package com.dalnelix.util;

import android.graphics.Bitmap;

/**
 * Background blur: scales the picture down, then box-blurs it (a horizontal and a vertical pass).
 */
public class BlurUtil {

    public static Bitmap doBlur(Bitmap src, int scaleRatio, int radius) {
        if (src == null) {
            return null;
        }
        int w = Math.max(1, src.getWidth() / scaleRatio);
        int h = Math.max(1, src.getHeight() / scaleRatio);
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, tmp, w, h, radius, 1, w);
        boxBlur(tmp, pixels, h, w, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel with radius neighbours on either side along lines of len pixels
     * (step apart; lines stride apart), repeating the edge pixels past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int stride) {
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = i - radius; j <= i + radius; j++) {
                    int p = in[base + Math.min(len - 1, Math.max(0, j)) * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}

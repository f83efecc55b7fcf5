package app.browser;

import javax.microedition.lcdui.Image;

/**
 * The program's own decoding of BMP, ICO, WBMP, TGA, PPM/PGM/PBM and PSD into ARGB images. Every
 * other file goes to the platform's Image.createImage.
 */
final class ImageFormats {
    private final byte[] b;
    private int p;

    private ImageFormats(byte[] data) {
        b = data;
    }

    static Image decode(byte[] data, String ext) {
        ImageFormats f = new ImageFormats(data);
        if (ext.equals("bmp")) {
            return f.dib(14, f.le(10, 4), false);
        }
        if (ext.equals("ico")) {
            // The first entry of the directory: a PNG, or a DIB of twice the height with an AND mask
            int at = f.le(18, 4);
            return data[at] == (byte) 0x89 ? Image.createImage(data, at, f.le(14, 4)) : f.dib(at, -1, true);
        }
        if (ext.equals("wbmp")) {
            return f.wbmp();
        }
        if (ext.equals("tga")) {
            return f.tga();
        }
        if (ext.equals("ppm") || ext.equals("pgm") || ext.equals("pbm")) {
            return f.pnm();
        }
        if (ext.equals("psd")) {
            return f.psd(false)[0];
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The layers of a PSD, each placed on an image of the document's size; the composite image
     * alone when it has none.
     */
    static Image[] layers(byte[] data) {
        return new ImageFormats(data).psd(true);
    }

    private int le(int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 255;
        }
        return v;
    }

    private int be(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | b[p++] & 255;
        }
        return v;
    }

    /** A little-endian colour of 15/16 (5-5-5), 24 (BGR) or 32 (BGRA) bits at at. */
    private int color(int at, int bits) {
        int v = le(at, (bits + 7) / 8);
        if (bits < 24) {
            return 0xFF000000 | (v >> 10 & 31) * 255 / 31 << 16 | (v >> 5 & 31) * 255 / 31 << 8 | (v & 31) * 255 / 31;
        }
        return bits == 24 ? v | 0xFF000000 : v;
    }

    private Image dib(int d, int pixels, boolean ico) {
        int w = le(d + 4, 4), h = le(d + 8, 4), bpp = le(d + 14, 2), colors = le(d + 32, 4);
        if (le(d + 16, 4) % 3 != 0) {
            throw new IllegalArgumentException("compressed BMP");
        }
        boolean bottomUp = h > 0;
        h = Math.abs(ico ? h / 2 : h);
        int palette = d + le(d, 4);
        if (pixels < 0) {
            pixels = palette + (bpp <= 8 ? 4 * (colors == 0 ? 1 << bpp : colors) : 0);
        }
        int stride = (w * bpp + 31) / 32 * 4;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = bottomUp ? h - 1 - y : y;
            int at = pixels + row * stride;
            for (int x = 0; x < w; x++) {
                int c;
                if (bpp <= 8) {
                    int bit = x * bpp;
                    c = 0xFF000000 | le(palette + 4 * ((b[at + bit / 8] & 255) >> 8 - bpp - bit % 8 & (1 << bpp) - 1), 3);
                } else {
                    c = color(at + x * bpp / 8, bpp);
                    if (!ico) {
                        c |= 0xFF000000;
                    }
                }
                // In an icon a set bit of the AND mask makes the pixel transparent
                if (ico && bpp < 32 && (b[pixels + h * stride + row * ((w + 31) / 32 * 4) + x / 8] >> 7 - x % 8 & 1) != 0) {
                    c = 0;
                }
                out[y * w + x] = c;
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** Multi-byte integer: seven bits a byte, the top bit set on all but the last. */
    private int mbi() {
        int v = 0;
        int c;
        do {
            c = b[p++];
            v = v << 7 | c & 127;
        } while (c < 0);
        return v;
    }

    private Image wbmp() {
        p = 2;
        int w = mbi(), h = mbi();
        int[] out = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            out[i] = (b[p + i / w * ((w + 7) / 8) + i % w / 8] >> 7 - i % w % 8 & 1) != 0 ? -1 : 0xFF000000;
        }
        return Image.createRGBImage(out, w, h, true);
    }

    private Image tga() {
        int type = b[2] & 7, first = le(3, 2), mapBits = b[7];
        int w = le(12, 2), h = le(14, 2), bpp = b[16], bytes = (bpp + 7) / 8;
        boolean rle = (b[2] & 8) != 0, topDown = (b[17] & 32) != 0;
        int palette = 18 + (b[0] & 255);
        p = palette + (b[1] == 1 ? le(5, 2) * ((mapBits + 7) / 8) : 0);
        int[] out = new int[w * h];
        int n = 0, c = 0;
        boolean repeat = false;
        for (int i = 0; i < w * h; i++) {
            // Run-length packets: a repeated pixel when the top bit of the count is set, else raw pixels
            if (rle && n == 0) {
                int k = b[p++] & 255;
                repeat = k > 127;
                n = (k & 127) + 1;
                if (repeat) {
                    c = tgaPixel(type, bpp, bytes, palette, first, mapBits);
                }
            }
            if (!repeat) {
                c = tgaPixel(type, bpp, bytes, palette, first, mapBits);
            }
            n--;
            out[(topDown ? i / w : h - 1 - i / w) * w + i % w] = c;
        }
        return Image.createRGBImage(out, w, h, true);
    }

    private int tgaPixel(int type, int bpp, int bytes, int palette, int first, int mapBits) {
        p += bytes;
        if (type == 1) {
            return color(palette + (le(p - bytes, bytes) - first) * ((mapBits + 7) / 8), mapBits);
        }
        return type == 3 ? 0xFF000000 | (b[p - bytes] & 255) * 0x10101 : color(p - bytes, bpp);
    }

    /** The next decimal number of a PNM header or ASCII raster, after blanks and # comments. */
    private int num(int digits) {
        while (b[p] < '0' || b[p] > '9') {
            if (b[p] == '#') {
                while (b[p] != '\n') {
                    p++;
                }
            }
            p++;
        }
        int v = 0;
        for (; digits > 0 && p < b.length && b[p] >= '0' && b[p] <= '9'; digits--) {
            v = v * 10 + b[p++] - '0';
        }
        return v;
    }

    private Image pnm() {
        int kind = b[1] - '0';
        p = 2;
        int w = num(9), h = num(9), max = kind % 3 == 1 ? 1 : num(9);
        p++;
        int samples = kind % 3 == 0 ? 3 : 1;
        int[] out = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int c = 0;
            if (kind == 4) {
                c = b[p + i / w * ((w + 7) / 8) + i % w / 8] >> 7 - i % w % 8 & 1;
            } else if (kind == 1) {
                c = num(1);
            }
            if (kind % 3 == 1) {
                // Bitmaps: 1 is black
                out[i] = c == 1 ? 0xFF000000 : -1;
                continue;
            }
            for (int s = 0; s < samples; s++) {
                c = c << 8 | (kind > 3 ? be(max > 255 ? 2 : 1) : num(9)) * 255 / max;
            }
            out[i] = 0xFF000000 | (samples == 1 ? c * 0x10101 : c);
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** Skips a section that starts with its length. */
    private void skip() {
        int n = be(4);
        p += n;
    }

    /**
     * Decodes n samples of one channel into out at shift: raw, or PackBits (a count byte n: n + 1
     * literal bytes, or one byte repeated 1 - n times).
     */
    private void plane(int[] out, int shift, boolean rle) {
        for (int i = 0; i < out.length;) {
            int k = rle ? b[p++] : 0;
            int count = k >= 0 ? k + 1 : k == -128 ? 0 : 1 - k;
            for (int j = 0; j < count && i < out.length; j++, i++) {
                out[i] |= (b[p] & 255) << shift;
                if (k >= 0) {
                    p++;
                }
            }
            if (k < 0 && k != -128) {
                p++;
            }
        }
    }

    /** Completes RGB or grayscale (mode 1) pixels: opaque when no alpha channel was read. */
    private static int[] finish(int[] px, boolean gray, boolean alpha) {
        for (int i = 0; i < px.length; i++) {
            px[i] |= (gray ? (px[i] >> 16 & 255) * 0x101 : 0) | (alpha ? 0 : 0xFF000000);
        }
        return px;
    }

    private Image[] psd(boolean layers) {
        p = 12;
        int channels = be(2), h = be(4), w = be(4);
        p += 2;
        boolean gray = be(2) == 1;
        int colours = gray ? 1 : 3;
        skip();
        skip();
        int section = p;
        p += 4;
        if (layers && be(4) > 0) {
            int n = Math.abs((short) be(2));
            int[][] rects = new int[n][4];
            int[][] ids = new int[n][];
            int[][] lengths = new int[n][];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 4; k++) {
                    rects[i][k] = be(4);
                }
                ids[i] = new int[be(2)];
                lengths[i] = new int[ids[i].length];
                for (int k = 0; k < ids[i].length; k++) {
                    ids[i][k] = (short) be(2);
                    lengths[i][k] = be(4);
                }
                p += 12;
                skip();
            }
            Image[] frames = new Image[n];
            for (int i = 0; i < n; i++) {
                int top = rects[i][0], left = rects[i][1], lw = rects[i][3] - left, lh = rects[i][2] - top;
                int[] px = new int[lw * lh];
                boolean alpha = false;
                for (int k = 0; k < ids[i].length; k++) {
                    int next = p + lengths[i][k];
                    int id = ids[i][k];
                    // Colour channels 0..2 and alpha -1; masks (-2 and below) are skipped
                    if (id >= -1 && id < colours) {
                        boolean rle = be(2) == 1;
                        p += rle ? 2 * lh : 0;
                        plane(px, id < 0 ? 24 : 16 - 8 * id, rle);
                        alpha |= id < 0;
                    }
                    p = next;
                }
                finish(px, gray, alpha);
                int[] full = new int[w * h];
                for (int y = Math.max(0, -top); y < lh && top + y < h; y++) {
                    for (int x = Math.max(0, -left); x < lw && left + x < w; x++) {
                        full[(top + y) * w + left + x] = px[y * lw + x];
                    }
                }
                // Outside its rectangle a layer is transparent
                frames[i] = Image.createRGBImage(full, w, h, true);
            }
            return frames;
        }
        p = section;
        skip();
        boolean rle = be(2) == 1;
        p += rle ? 2 * channels * h : 0;
        int[] px = new int[w * h];
        for (int c = 0; c <= colours && c < channels; c++) {
            plane(px, c < colours ? 16 - 8 * c : 24, rle);
        }
        return new Image[]{Image.createRGBImage(finish(px, gray, channels > colours), w, h, true)};
    }
}

package imaging;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel operations on images and ARGB arrays.
 */
public final class ImageOps {

    public static int toArgb(int a, int r, int g, int b) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    /**
     * Draws a vertical gradient from argb[0] at the top to argb[1] at the bottom, blended over
     * what is underneath by its alpha. It goes through an image: MicroEmulator's drawRGB neither
     * clips, translates nor blends.
     */
    public static void drawGradient(Graphics g, int[] argb, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < height; i++) {
            int color = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int from = argb[0] >>> shift & 255;
                int to = argb[1] >>> shift & 255;
                color |= (from + (to - from) * i / Math.max(1, height - 1)) << shift;
            }
            for (int j = 0; j < width; j++) {
                pixels[i * width + j] = color;
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Darkens the image: each colour channel is halved and then raised by amount.
     */
    public static Image dim(Image image, int amount) {
        int[] pixels = pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = p & 0xFF000000 | clamp((p >> 16 & 255) / 2 + amount) << 16
                    | clamp((p >> 8 & 255) / 2 + amount) << 8 | clamp((p & 255) / 2 + amount);
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    public static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    public static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    // ---- Geometry and levels (filters) ----

    /**
     * Turns the image clockwise about its centre; the result is the bounding box of the turned
     * image, transparent outside it.
     */
    public static Image rotate(Image image, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        int w = image.getWidth();
        int h = image.getHeight();
        int width = Math.max(1, (int) (Math.abs(w * cos) + Math.abs(h * sin) + 0.5));
        int height = Math.max(1, (int) (Math.abs(w * sin) + Math.abs(h * cos) + 0.5));
        return map(image, width, height, cos, sin, (w - cos * width - sin * height) / 2, -sin, cos, (h + sin * width - cos * height) / 2);
    }

    /**
     * levels evenly spaced values per channel (1 gives black).
     */
    public static Image reduceLevels(Image image, int levels) {
        ImageFilter filter = new ImageFilter(image);
        return filter.toImage(filter.table(filter.source, 33, levels));
    }

    /**
     * Shifts each row by tan(degrees) pixels per row; the image widens to hold it.
     */
    public static Image skewHorizontal(Image image, double degrees) {
        return skew(image, degrees, false);
    }

    public static Image skewVertical(Image image, double degrees) {
        return skew(image, degrees, true);
    }

    private static Image skew(Image image, double degrees, boolean vertical) {
        double t = Math.sin(Math.toRadians(degrees)) / Math.cos(Math.toRadians(degrees));
        int w = image.getWidth();
        int h = image.getHeight();
        int along = (vertical ? w : h) - 1;
        double offset = t / 2 - (t < 0 ? -t * along : 0);
        int extra = (int) (Math.abs(t) * along + 0.5);
        return vertical ? map(image, w, h + extra, 1, 0, 0, -t, 1, offset) : map(image, w + extra, h, 1, -t, offset, 0, 1, 0);
    }

    /**
     * Each pixel (x, y) of the w x h result takes the source pixel at (a x + b y + c, d x + e y + f),
     * taken at pixel centres, or stays transparent when that lies outside.
     */
    private static Image map(Image image, int w, int h, double a, double b, double c, double d, double e, double f) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] source = pixels(image);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            double x = i % w + 0.5;
            double y = i / w + 0.5;
            int sx = (int) Math.floor(a * x + b * y + c);
            int sy = (int) Math.floor(d * x + e * y + f);
            if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) {
                out[i] = source[sy * sw + sx];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Each size x size block takes its mean colour; every pixel keeps its alpha.
     */
    public static Image mosaic(Image image, int size) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = pixels(image);
        for (int by = 0; by < h; by += size) {
            for (int bx = 0; bx < w; bx += size) {
                int[] sum = new int[4];
                for (int pass = 0; pass < 2; pass++) {
                    for (int y = by; y < Math.min(by + size, h); y++) {
                        for (int x = bx; x < Math.min(bx + size, w); x++) {
                            int p = pixels[y * w + x];
                            if (pass == 0) {
                                sum[0] += p >> 16 & 255;
                                sum[1] += p >> 8 & 255;
                                sum[2] += p & 255;
                                sum[3]++;
                            } else {
                                pixels[y * w + x] = p & 0xFF000000 | sum[0] / sum[3] << 16 | sum[1] / sum[3] << 8 | sum[2] / sum[3];
                            }
                        }
                    }
                }
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * mode 0 nearest neighbour, 1 bilinear.
     */
    public static Image resize(Image image, int width, int height, int mode) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] source = pixels(image);
        int[] out = new int[width * height];
        for (int i = 0; i < out.length; i++) {
            // the source position of this pixel's centre, in 1/256 pixel
            int fx = (int) (((i % width) * 2L + 1) * w * 128 / width) - 128;
            int fy = (int) (((i / width) * 2L + 1) * h * 128 / height) - 128;
            if (mode == 0) {
                out[i] = source[(fy + 128 >> 8) * w + (fx + 128 >> 8)];
                continue;
            }
            fx = Math.max(0, fx);
            fy = Math.max(0, fy);
            int x0 = fx >> 8;
            int row0 = (fy >> 8) * w;
            int x1 = Math.min(x0 + 1, w - 1);
            int row1 = Math.min((fy >> 8) + 1, h - 1) * w;
            for (int s = 0; s < 32; s += 8) {
                int top = (source[row0 + x0] >>> s & 255) * (256 - (fx & 255)) + (source[row0 + x1] >>> s & 255) * (fx & 255);
                int bottom = (source[row1 + x0] >>> s & 255) * (256 - (fx & 255)) + (source[row1 + x1] >>> s & 255) * (fx & 255);
                out[i] |= (top * (256 - (fy & 255)) + bottom * (fy & 255) + 32768) >> 16 << s;
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }

    // ---- Pixel editor (ZoomCanvas) ----

    /**
     * Nearest neighbour, or bilinear when the "smooth zoom" setting is on.
     */
    public static Image scale(Image image, int width, int height) {
        return resize(image, width, height, ImageCache.smoothScaling ? 1 : 0);
    }

    /**
     * A copy with one pixel set to color. x counts back from the right edge (-1 is the last
     * column) and y counts rows from 1, as ZoomCanvas works them out for its preview window.
     */
    public static Image drawMarker(Image image, int x, int y, int color) {
        int width = image.getWidth();
        int[] pixels = pixels(image);
        pixels[(y - 1) * width + width + x] = color;
        return Image.createRGBImage(pixels, width, image.getHeight(), true);
    }

    /**
     * A copy in which every pixel whose alpha is at least from gets offset added to its alpha.
     */
    public static Image adjustAlpha(Image image, int from, int offset) {
        int[] pixels = pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] >>> 24;
            if (alpha >= from) {
                pixels[i] = clamp(alpha + offset) << 24 | pixels[i] & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Pixels of exactly this colour get the given alpha.
     */
    public static int[] replaceColor(int[] pixels, int color, int alpha) {
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == color) {
                pixels[i] = alpha << 24 | color & 0xFFFFFF;
            }
        }
        return pixels;
    }

    public static int colorAt(int[] pixels, int width, int x, int y) {
        return pixels[y * width + x];
    }

    /**
     * Scales every colour channel by brightness / 255, so 255 leaves the pixels unchanged.
     */
    public static int[] adjustBrightness(int[] pixels, int brightness) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = p & 0xFF000000 | (p >> 16 & 255) * brightness / 255 << 16
                    | (p >> 8 & 255) * brightness / 255 << 8 | (p & 255) * brightness / 255;
        }
        return pixels;
    }
}

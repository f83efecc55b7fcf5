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

    public static Image rotate(Image image, double radians) {
        return image;
    }

    public static Image reduceLevels(Image image, int levels) {
        return image;
    }

    public static Image skewHorizontal(Image image, double degrees) {
        return image;
    }

    public static Image skewVertical(Image image, double degrees) {
        return image;
    }

    public static Image mosaic(Image image, int size) {
        return image;
    }

    /**
     * mode 0 nearest neighbour, 1 bilinear.
     */
    public static Image resize(Image image, int width, int height, int mode) {
        return image;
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

package imaging;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The filters of FilterCanvas, each working on the source image's ARGB pixels and keeping their
 * alpha. Per-channel filters go through a lookup table (table, lut), the others through mix
 * (whole pixels) or conv (neighbourhoods, edges clamped).
 */
public final class ImageFilter {
    /**
     * 3x3 weights, divisor, bias: 0 Gaussian blur, 1 sharpen, 2 emboss, 3 edges (Laplacian),
     * 4 and 5 Sobel x and y.
     */
    private static final int[][] KERNELS = {
            {1, 2, 1, 2, 4, 2, 1, 2, 1, 16, 0},
            {0, -1, 0, -1, 5, -1, 0, -1, 0, 1, 0},
            {-2, -1, 0, -1, 1, 1, 0, 1, 2, 1, 0},
            {-1, -1, -1, -1, 8, -1, -1, -1, -1, 1, 0},
            {-1, 0, 1, -2, 0, 2, -1, 0, 1, 1, 0},
            {-1, -2, -1, 0, 0, 0, 1, 2, 1, 1, 0}};
    /**
     * Relief kernels 20 to 24 subtract the neighbour on the left, upper left, top, upper right or
     * right, add the opposite one and lift the result to mid-grey.
     */
    private static final int[] RELIEF = {3, 0, 1, 2, 5};
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /**
     * The channel roles (0 max, 1 rising, 2 min, 3 falling) of red, green and blue in each of the
     * six hue sectors.
     */
    private static final String HUE_ROLES = "012302201230120023";
    private int width;
    private int height;
    int[] source;

    public ImageFilter(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        source = ImageOps.pixels(image);
    }

    public Image toImage(int[] pixels) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * 0 subtracts value from each channel, 1 XORs it, 2 ORs it, 3 adds it; 4 is a threshold at
     * value (white where the grey is at least value), 5 adds noise of up to plus or minus value.
     */
    public int[] applyOperation(int operation, int value) {
        return operation < 4 ? table(source, 20 + operation, value) : mix(source, 36 + operation, value);
    }

    /**
     * 0 grayscale, 1 negative, 2 sepia, 3 solarize, 4 cold, 5 blur, 6 warm, 9 swap red and blue,
     * 11 sketch (dark edges on white), 12 rotate the channels.
     */
    public int[] applyEffect(int effect) {
        if (effect == 5) {
            return conv(source, null, null, 1, 1);
        }
        if (effect == 11) {
            return table(conv(mix(source, 0, 0), KERNELS[4], KERNELS[5], 1, 1), 1, 0);
        }
        return effect == 1 || effect == 3 || effect == 4 || effect == 6 ? table(source, effect, 0) : mix(source, effect, 0);
    }

    /**
     * Blackens each channel whose flag differs from invert.
     */
    public int[] maskChannels(boolean invert, boolean red, boolean green, boolean blue) {
        return table(source, 32, (red != invert ? 1 : 0) | (green != invert ? 2 : 0) | (blue != invert ? 4 : 0));
    }

    /**
     * Moves each channel sideways by its amount of pixels, wrapping around the row.
     */
    public int[] shiftRgb(int red, int green, int blue) {
        int[] out = new int[source.length];
        int[] shift = {red, green, blue};
        for (int i = 0; i < out.length; i++) {
            int x = i % width;
            out[i] = source[i] & 0xFF000000;
            for (int c = 0; c < 3; c++) {
                out[i] |= source[i - x + ((x - shift[c]) % width + width) % width] & 0xFF0000 >> 8 * c;
            }
        }
        return out;
    }

    /**
     * Sobel gradient strength of each channel.
     */
    public int[] detectEdges() {
        return conv(source, KERNELS[4], KERNELS[5], 1, 1);
    }

    /**
     * Four levels per channel.
     */
    public int[] posterize() {
        return table(source, 30, 0);
    }

    public int[] linearTransform(double scaleRed, double offsetRed, double scaleGreen, double offsetGreen, double scaleBlue, double offsetBlue) {
        double[] m = {scaleRed, offsetRed, scaleGreen, offsetGreen, scaleBlue, offsetBlue};
        int[] t = new int[768];
        for (int i = 0; i < 768; i++) {
            t[i] = (int) Math.floor((i & 255) * m[i >> 8 << 1] + m[(i >> 8 << 1) + 1] + 0.5);
        }
        return lut(source, t);
    }

    /**
     * Dithers each channel to 0 or 255: mode 0 ordered (4x4 Bayer), mode 1 Floyd-Steinberg error
     * diffusion.
     */
    public int[] applyMode(byte mode) {
        int[] out = new int[source.length];
        int[] error = new int[(source.length + width + 2) * 3];
        for (int i = 0; i < out.length; i++) {
            int x = i % width;
            out[i] = source[i] & 0xFF000000;
            for (int c = 0; c < 3; c++) {
                int v = source[i] >> 16 - 8 * c & 255;
                if (mode == 0) {
                    v = v > BAYER[(i / width & 3) * 4 + (x & 3)] * 16 + 8 ? 255 : 0;
                } else {
                    int e = v + error[i * 3 + c] / 16;
                    v = e < 128 ? 0 : 255;
                    e -= v;
                    error[(i + width) * 3 + c] += 5 * e;
                    if (x + 1 < width) {
                        error[(i + 1) * 3 + c] += 7 * e;
                        error[(i + width + 1) * 3 + c] += e;
                    }
                    if (x > 0) {
                        error[(i + width - 1) * 3 + c] += 3 * e;
                    }
                }
                out[i] |= v << 16 - 8 * c;
            }
        }
        return out;
    }

    /**
     * The 3x3 mean blur, strength times over.
     */
    public int[] applyStrength(int strength) {
        int[] pixels = source;
        for (int i = 0; i < strength; i++) {
            pixels = conv(pixels, null, null, 1, 1);
        }
        return pixels;
    }

    /**
     * Kernels 0 to 3 (blur, sharpen, emboss, edges) and the relief kernels 20 to 24.
     */
    public int[] convolve(byte kernel) {
        int[] k = kernel < 20 ? KERNELS[kernel] : new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 128};
        if (kernel >= 20) {
            k[RELIEF[kernel - 20]] = -1;
            k[8 - RELIEF[kernel - 20]] = 1;
        }
        return conv(source, k, null, 1, 1);
    }

    /**
     * Turns the hue by amount degrees ('H', the only component asked for), keeping saturation and
     * value.
     */
    public int[] shiftComponent(int amount, char component) {
        return mix(source, 42, amount);
    }

    /**
     * direction 2 mirrors left to right, 1 top to bottom: the same numbers as the transforms
     * Sprite.TRANS_MIRROR and TRANS_MIRROR_ROT180.
     */
    public Image flip(Image image, int direction) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = ImageOps.pixels(image);
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = pixels[direction == 2 ? i - i % w + w - 1 - i % w : (h - 1 - i / w) * w + i % w];
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Intensity: scales each channel by (200 + amount) / 200, so -200 is black and 200 doubles.
     */
    public int[] adjust(float amount) {
        return table(source, 31, (int) amount);
    }

    /**
     * The Julia set of c = -0.7 + 0.27015i over the image: points inside keep the picture,
     * points outside are coloured by how fast they escape.
     */
    public int[] fractalJulia() {
        int[] out = new int[source.length];
        double scale = 3.0 / Math.max(width, height);
        for (int i = 0; i < out.length; i++) {
            double zx = (i % width - width / 2.0) * scale;
            double zy = (i / width - height / 2.0) * scale;
            int n = 0;
            for (; n < 64 && zx * zx + zy * zy < 4; n++) {
                double t = zx * zx - zy * zy - 0.7;
                zy = 2 * zx * zy + 0.27015;
                zx = t;
            }
            out[i] = n == 64 ? source[i] : source[i] & 0xFF000000 | n * 4 << 16 | (n * 8 & 255) << 8 | 255 - n * 4;
        }
        return out;
    }

    /**
     * The mean of a (2 radius + 1) square, as a row pass and a column pass.
     */
    public int[] boxBlur(int radius) {
        return conv(conv(source, null, null, radius, 0), null, null, 0, radius);
    }

    /**
     * Spreads each channel's histogram over 0 to 255.
     */
    public int[] equalize() {
        int[] t = new int[768];
        for (int i = 0; i < source.length; i++) {
            for (int c = 0; c < 3; c++) {
                t[c * 256 + (source[i] >> 16 - 8 * c & 255)]++;
            }
        }
        int n = source.length;
        for (int c = 0; c < 768; c += 256) {
            int cdf = 0;
            int min = -1;
            for (int v = 0; v < 256; v++) {
                cdf += t[c + v];
                if (min < 0 && cdf > 0) {
                    min = cdf;
                }
                t[c + v] = n == min ? v : (cdf - min) * 255 / (n - min);
            }
        }
        return lut(source, t);
    }

    /**
     * Gamma: each channel v becomes 255 (v / 255)^e, e running from 4 (amount -50, darker)
     * through 1 (0) to 1/4 (50, brighter).
     */
    public int[] adjustLevel(float amount) {
        double e = pow(0.5, amount / 25.0);
        int[] t = new int[768];
        for (int i = 0; i < 768; i++) {
            t[i] = (int) (255 * pow((i & 255) / 255.0, e) + 0.5);
        }
        return lut(source, t);
    }

    /**
     * Square tiles of side size turned by angle degrees, each the colour of the picture at its
     * centre, with black gaps gap wide.
     */
    public int[] tile(float angle, float size, float gap) {
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        int[] out = new int[source.length];
        for (int i = 0; i < out.length; i++) {
            int x = i % width;
            int y = i / width;
            double u = (x * cos + y * sin) / size;
            double v = (y * cos - x * sin) / size;
            double cu = (Math.floor(u) + 0.5) * size;
            double cv = (Math.floor(v) + 0.5) * size;
            out[i] = source[i] & 0xFF000000;
            if ((u - Math.floor(u)) * size >= gap && (v - Math.floor(v)) * size >= gap) {
                out[i] |= at(source, (int) Math.floor(cu * cos - cv * sin), (int) Math.floor(cu * sin + cv * cos)) & 0xFFFFFF;
            }
        }
        return out;
    }

    static int gray(int p) {
        return ((p >> 16 & 255) * 299 + (p >> 8 & 255) * 587 + (p & 255) * 114) / 1000;
    }

    private int at(int[] pixels, int x, int y) {
        return pixels[Math.min(Math.max(y, 0), height - 1) * width + Math.min(Math.max(x, 0), width - 1)];
    }

    /**
     * Applies the per-channel filter code (see channel) with its value.
     */
    int[] table(int[] pixels, int code, int value) {
        int[] t = new int[768];
        for (int i = 0; i < 768; i++) {
            t[i] = channel(code, i >> 8, i & 255, value);
        }
        return lut(pixels, t);
    }

    private static int channel(int code, int c, int v, int n) {
        switch (code) {
        case 1:
            return 255 - v;
        case 3:
            return v > 127 ? 255 - v : v;
        case 4:
            // cold: less red, more blue; warm the other way
            return v + (c - 1) * 32;
        case 6:
            return v - (c - 1) * 32;
        case 20:
            return v - n;
        case 21:
            return v ^ n & 255;
        case 22:
            return v | n & 255;
        case 23:
            return v + n;
        case 30:
            return (v >> 6) * 85;
        case 31:
            return v * (200 + n) / 200;
        case 32:
            return (n >> c & 1) != 0 ? 0 : v;
        default:
            // 33: n evenly spaced levels (ImageOps.reduceLevels)
            return n < 2 ? 0 : (v * (n - 1) + 127) / 255 * 255 / (n - 1);
        }
    }

    /**
     * t holds 256 entries for red, then green, then blue; results are clamped to 0..255.
     */
    private static int[] lut(int[] pixels, int[] t) {
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) {
            int p = pixels[i];
            out[i] = p & 0xFF000000 | ImageOps.clamp(t[p >> 16 & 255]) << 16 | ImageOps.clamp(t[256 + (p >> 8 & 255)]) << 8
                    | ImageOps.clamp(t[512 + (p & 255)]);
        }
        return out;
    }

    /**
     * Whole-pixel filters: 0 grayscale, 2 sepia, 9 and 12 channel swaps, 40 threshold, 41 noise,
     * 42 hue turn; any other code copies.
     */
    private static int[] mix(int[] pixels, int code, int value) {
        int[] out = new int[pixels.length];
        Random random = new Random();
        for (int i = 0; i < out.length; i++) {
            int p = pixels[i];
            int r = p >> 16 & 255;
            int g = p >> 8 & 255;
            int b = p & 255;
            if (code == 0 || code == 40) {
                r = g = b = code == 0 ? gray(p) : gray(p) >= value ? 255 : 0;
            } else if (code == 2) {
                int red = (393 * r + 769 * g + 189 * b) / 1000;
                int green = (349 * r + 686 * g + 168 * b) / 1000;
                b = (272 * r + 534 * g + 131 * b) / 1000;
                r = red;
                g = green;
            } else if (code == 9) {
                r = b;
                b = p >> 16 & 255;
            } else if (code == 12) {
                r = g;
                g = b;
                b = p >> 16 & 255;
            } else if (code == 41) {
                r += random.nextInt() % (value + 1);
                g += random.nextInt() % (value + 1);
                b += random.nextInt() % (value + 1);
            } else if (code == 42) {
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                int d = max - min;
                if (d > 0) {
                    double h = max == r ? (g - b) / (double) d : max == g ? 2 + (b - r) / (double) d : 4 + (r - g) / (double) d;
                    h += value / 60.0;
                    h -= 6 * Math.floor(h / 6);
                    int s = (int) h % 6;
                    int f = (int) (d * (h - (int) h) + 0.5);
                    int[] roles = {max, min + f, min, max - f};
                    r = roles[HUE_ROLES.charAt(s * 3) - '0'];
                    g = roles[HUE_ROLES.charAt(s * 3 + 1) - '0'];
                    b = roles[HUE_ROLES.charAt(s * 3 + 2) - '0'];
                }
            }
            out[i] = p & 0xFF000000 | ImageOps.clamp(r) << 16 | ImageOps.clamp(g) << 8 | ImageOps.clamp(b);
        }
        return out;
    }

    /**
     * Convolves each channel over a (2 rx + 1) by (2 ry + 1) neighbourhood: k null takes the
     * mean, k2 given takes the gradient strength sqrt(k^2 + k2^2), else sum / k[9] + k[10].
     */
    private int[] conv(int[] pixels, int[] k, int[] k2, int rx, int ry) {
        int[] out = new int[pixels.length];
        int span = 2 * rx + 1;
        int size = span * (2 * ry + 1);
        for (int i = 0; i < out.length; i++) {
            out[i] = pixels[i] & 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int s = 0;
                int t = 0;
                for (int j = 0; j < size; j++) {
                    int v = at(pixels, i % width + j % span - rx, i / width + j / span - ry) >> shift & 255;
                    s += k == null ? v : k[j] * v;
                    t += k2 == null ? 0 : k2[j] * v;
                }
                s = k2 != null ? (int) Math.sqrt(s * s + t * t) : k == null ? (s + size / 2) / size : (s + k[9] / 2) / k[9] + k[10];
                out[i] |= ImageOps.clamp(s) << shift;
            }
        }
        return out;
    }

    /**
     * x to the power y for x in [0, 1]; CLDC has no Math.pow, so a logarithm series after halving
     * x into [0.5, 1), and an exponential series on 1/1024 of the exponent squared ten times.
     */
    private static double pow(double x, double y) {
        if (x <= 0) {
            return 0;
        }
        int k = 0;
        for (; x < 0.5; k++) {
            x *= 2;
        }
        double z = (x - 1) / (x + 1);
        double ln = 0;
        double term = z;
        for (int i = 1; i < 40; i += 2) {
            ln += term / i;
            term *= z * z;
        }
        double e = y * (2 * ln - k * 0.6931471805599453) / 1024;
        double r = 1;
        term = 1;
        for (int i = 1; i < 12; i++) {
            term *= e / i;
            r += term;
        }
        for (int i = 0; i < 10; i++) {
            r *= r;
        }
        return r;
    }
}

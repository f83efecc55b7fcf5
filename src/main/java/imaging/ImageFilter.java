package imaging;

import javax.microedition.lcdui.Image;

/**
 * The filters of FilterCanvas, each working on the source image's ARGB pixels.
 */
public final class ImageFilter {
    private int width;
    private int height;
    private int[] source;

    public ImageFilter(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        source = ImageOps.pixels(image);
    }

    public Image toImage(int[] pixels) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    private int[] copy() {
        int[] pixels = new int[source.length];
        System.arraycopy(source, 0, pixels, 0, source.length);
        return pixels;
    }

    public int[] applyOperation(int operation, int value) { return copy(); }
    public int[] applyEffect(int effect) { return copy(); }
    public int[] maskChannels(boolean invert, boolean red, boolean green, boolean blue) { return copy(); }
    public int[] shiftRgb(int red, int green, int blue) { return copy(); }
    public int[] detectEdges() { return copy(); }
    public int[] posterize() { return copy(); }
    public int[] linearTransform(double scaleRed, double offsetRed, double scaleGreen, double offsetGreen, double scaleBlue, double offsetBlue) { return copy(); }
    public int[] applyMode(byte mode) { return copy(); }
    public int[] applyStrength(int strength) { return copy(); }
    public int[] convolve(byte kernel) { return copy(); }
    public int[] shiftComponent(int amount, char component) { return copy(); }
    public Image flip(Image image, int direction) { return image; }
    public int[] adjust(float amount) { return copy(); }
    public int[] fractalJulia() { return copy(); }
    public int[] boxBlur(int radius) { return copy(); }
    public int[] equalize() { return copy(); }
    public int[] adjustLevel(float amount) { return copy(); }
    public int[] tile(float angle, float size, float gap) { return copy(); }
}

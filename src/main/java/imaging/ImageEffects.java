package imaging;

import javax.microedition.lcdui.Image;

public final class ImageEffects {
    /**
     * Automatic threshold: white where the grey is at least the image's mean grey, else black.
     */
    public static Image process(Image image) {
        ImageFilter filter = new ImageFilter(image);
        long sum = 0;
        for (int i = 0; i < filter.source.length; i++) {
            sum += ImageFilter.gray(filter.source[i]);
        }
        return filter.toImage(filter.applyOperation(4, (int) (sum / filter.source.length)));
    }
}

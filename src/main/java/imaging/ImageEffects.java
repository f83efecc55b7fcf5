package imaging;

import javax.microedition.lcdui.Image;

public final class ImageEffects {
    public static Image process(Image image) {
        return image;
    }
}

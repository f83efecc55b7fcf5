package app.browser;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    public Image loadBytes(int offset, int length) {
        return Image.createImage(70, 15);
    }
}

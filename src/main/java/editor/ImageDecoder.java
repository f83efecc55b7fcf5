package editor;

import javax.microedition.lcdui.Image;

public final class ImageDecoder {
    public ImageDecoder(byte[] data) {
    }

    public Image getImage() {
        return null;
    }
}

package ext.media.gif;

import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class GifEncoder {
    public void start(OutputStream out) throws Exception {
    }

    public void setQuality(int quality) {
    }

    public void setTransparent(int color) {
    }

    public void addFrame(Image image) throws Exception {
    }

    public void finish() throws Exception {
    }
}

package ext.media;

import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class JpegEncoder {
    public JpegEncoder(Image image, int quality, OutputStream out) throws Exception {
    }
}

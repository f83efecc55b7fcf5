package ext.media.png;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PngDataEncoder {
    public void encode(Image image, DataOutputStream out) throws Exception {
    }
}

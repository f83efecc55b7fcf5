package ext.media.png;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PngEncoder {
    public void encode(DataOutputStream out, Image image, boolean flag) throws Exception {
    }
}

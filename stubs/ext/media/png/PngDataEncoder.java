// Stand-in for the second phone-side PNG encoder (qualities from 20 on): the same javax.imageio
// PNG writing as PngEncoder, with its default compression.
package ext.media.png;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PngDataEncoder {
    public void encode(Image image, DataOutputStream out) throws Exception {
        new PngEncoder().encode(out, image, false);
    }
}

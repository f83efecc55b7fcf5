// Stand-in for the first phone-side PNG encoder (UploadForm and ActionScreen use it for qualities
// under 20): hands the image's ARGB pixels on to javax.imageio's PNG writer; the flag asks for the
// strongest compression.
package ext.media.png;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

public final class PngEncoder {
    public void encode(DataOutputStream out, Image image, boolean flag) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, w, h, argb, 0, w);
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (flag) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0f);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(buffered, null, null), param);
        writer.dispose();
        ios.close();
    }
}

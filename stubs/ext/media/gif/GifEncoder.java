// Stand-in for the phone-side GIF encoder that UploadForm, ActionScreen and ConvertScreen call:
// each frame is handed on to javax.imageio's GIF writer as one image of a sequence (several frames
// make an animated GIF). Pixels of the transparent colour become transparent; javax.imageio picks
// the palette itself, so the quality has no counterpart there and is not used.
package ext.media.gif;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

public final class GifEncoder {
    private ImageWriter writer;
    private ImageOutputStream ios;
    private Integer transparent;

    public void start(OutputStream out) throws Exception {
        writer = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
        ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
    }

    public void setQuality(int quality) {
    }

    public void setTransparent(int color) {
        transparent = Integer.valueOf(color & 0xFFFFFF);
    }

    public void addFrame(Image image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int rgb = argb[i] & 0xFFFFFF;
            argb[i] = transparent != null && rgb == transparent.intValue() ? 0 : 0xFF000000 | rgb;
        }
        BufferedImage buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, w, h, argb, 0, w);
        writer.writeToSequence(new IIOImage(buffered, null, null), null);
    }

    public void finish() throws Exception {
        writer.endWriteSequence();
        writer.dispose();
        ios.close();
    }
}

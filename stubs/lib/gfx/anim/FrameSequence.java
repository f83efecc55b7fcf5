/*
 * Stand-in (stubs/) for a GIF frame decoder: reads every frame of a GIF through javax.imageio, lays
 * each onto the GIF's logical screen as the previous frame's disposal method leaves it, and hands
 * the frames out as phone images.
 */
package lib.gfx.anim;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.microedition.lcdui.Image;

public final class FrameSequence {
    private final List<Image> frames = new ArrayList<Image>();

    public void load(InputStream is) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(is));
        int n = reader.getNumImages(true);
        if (n == 0) {
            throw new IOException("no GIF frame in the stream");
        }
        IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        int w = screen == null ? reader.getWidth(0) : Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        int h = screen == null ? reader.getHeight(0) : Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++) {
            BufferedImage frame = reader.read(i);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode at = node(meta, "ImageDescriptor");
            IIOMetadataNode control = node(meta, "GraphicControlExtension");
            int x = Integer.parseInt(at.getAttribute("imageLeftPosition"));
            int y = Integer.parseInt(at.getAttribute("imageTopPosition"));
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            BufferedImage before = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            before.setData(canvas.getData());
            Graphics2D g = canvas.createGraphics();
            g.drawImage(frame, x, y, null);
            int[] argb = canvas.getRGB(0, 0, w, h, null, 0, w);
            frames.add(Image.createRGBImage(argb, w, h, true));
            if (disposal.equals("restoreToBackgroundColor")) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(x, y, frame.getWidth(), frame.getHeight());
            } else if (disposal.equals("restoreToPrevious")) {
                canvas = before;
            }
            g.dispose();
        }
        reader.dispose();
    }

    private static IIOMetadataNode node(Object tree, String name) {
        for (org.w3c.dom.Node n = ((IIOMetadataNode) tree).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return (IIOMetadataNode) n;
            }
        }
        return null;
    }

    public int frameCount() {
        return frames.size();
    }

    /** The frame, or null past the last one. */
    public Image getFrame(int index) {
        return index < frames.size() ? frames.get(index) : null;
    }
}

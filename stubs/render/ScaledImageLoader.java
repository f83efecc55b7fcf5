/*
 * Stand-in (stubs/) for an SWF renderer. It reads the SWF header (FWS plain, CWS zlib-compressed),
 * the stage size in twips and the SetBackgroundColor tag, and draws the first frame at the asked
 * size as the stage rectangle, scaled to fit and centred, in the background colour on white. Shapes,
 * text and sprites are not drawn.
 */
package render;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledImageLoader {
    private final Image image;

    public ScaledImageLoader(InputStream is, int width, int height) throws Exception {
        DataInputStream in = new DataInputStream(is);
        byte[] head = new byte[8];
        in.readFully(head);
        String signature = new String(head, 0, 3, "ISO-8859-1");
        if (signature.equals("CWS")) {
            in = new DataInputStream(new InflaterInputStream(is));
        } else if (!signature.equals("FWS")) {
            throw new IOException("not an SWF file");
        }
        // The stage RECT: 5 bits of field size, then xMin, xMax, yMin, yMax as signed fields
        int bits = in.readUnsignedByte();
        int size = bits >> 3;
        int left = 3;
        int[] rect = new int[4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < size; j++) {
                if (left == 0) {
                    bits = in.readUnsignedByte();
                    left = 8;
                }
                rect[i] = rect[i] << 1 | bits >> --left & 1;
            }
            rect[i] = size == 0 ? 0 : rect[i] << 32 - size >> 32 - size;
        }
        in.readInt(); // frame rate and frame count
        int background = 0xFFFFFF;
        try {
            while (true) {
                int code = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                int length = code & 63;
                if (length == 63) {
                    length = Integer.reverseBytes(in.readInt());
                }
                code >>= 6;
                if (code == 0) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                if (code == 9) {
                    background = (body[0] & 255) << 16 | (body[1] & 255) << 8 | body[2] & 255;
                    break;
                }
            }
        } catch (EOFException e) {
            // No End tag: the tags read so far count
        }
        int stageW = (rect[1] - rect[0]) / 20;
        int stageH = (rect[3] - rect[2]) / 20;
        int w = width;
        int h = height;
        if (stageW > 0 && stageH > 0) {
            if (stageW * height > stageH * width) {
                h = Math.max(1, stageH * width / stageW);
            } else {
                w = Math.max(1, stageW * height / stageH);
            }
        }
        image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect((width - w) / 2, (height - h) / 2, w, h);
    }

    /** Draws the frame in the middle of the clip. */
    public void draw(Graphics g) {
        g.drawImage(image, g.getClipX() + g.getClipWidth() / 2, g.getClipY() + g.getClipHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public Image getImage() {
        return image;
    }
}

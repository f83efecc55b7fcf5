package editor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the program's own raw format (.aps): big-endian int width, int height, then width*height
 * ARGB ints row by row.
 */
public final class ImageDecoder {
    private final byte[] data;

    public ImageDecoder(byte[] data) {
        this.data = data;
    }

    /** The image, or null when the data is short or damaged. */
    public Image getImage() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int width = in.readInt();
            int[] pixels = new int[width * in.readInt()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            return Image.createRGBImage(pixels, width, pixels.length / width, true);
        } catch (Exception e) {
            return null;
        }
    }
}

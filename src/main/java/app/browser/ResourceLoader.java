package app.browser;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Cuts images out of the packed resource /res/pack: bytes 0..762 hold the file browser's icon strip
 * (blank placeholder art).
 */
public final class ResourceLoader {
    /** The image held in length bytes at offset, or null when they cannot be read. */
    public Image loadBytes(int offset, int length) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/pack"));
            byte[] data = new byte[length];
            in.readFully(new byte[offset]);
            in.readFully(data);
            in.close();
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }
}

package render;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledImageLoader {
    public ScaledImageLoader(InputStream is, int width, int height) throws Exception {
    }

    public void draw(Graphics g) {
    }

    public Image getImage() {
        return null;
    }
}

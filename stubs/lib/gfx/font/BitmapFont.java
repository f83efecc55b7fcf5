package lib.gfx.font;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public int lineHeight;

    public BitmapFont(InputStream is) throws Exception {
    }

    public int textWidth(String text) {
        return 0;
    }

    public void drawText(Graphics g, int x, int y, String text) {
    }
}

/*
 * Stand-in for the bitmap font library the program draws text with (no served package). It reads
 * the /fonts/N.fnt files that ship with the program: one byte line height, one byte glyph count,
 * then per glyph one byte character code, one byte width and, for each of the line-height rows,
 * (width + 7) / 8 bytes of pixels, the highest bit leftmost. Glyph pixels are black, as in a
 * font drawn from an image; the Graphics colour is left as it was.
 */
package lib.gfx.font;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public int lineHeight;
    private byte[][] glyphs = new byte[256][];
    private int[] widths = new int[256];

    public BitmapFont(InputStream is) throws Exception {
        DataInputStream in = new DataInputStream(is);
        lineHeight = in.readUnsignedByte();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int c = in.readUnsignedByte();
            widths[c] = in.readUnsignedByte();
            glyphs[c] = new byte[(widths[c] + 7) / 8 * lineHeight];
            in.readFully(glyphs[c]);
        }
    }

    private static int code(char c) {
        return c < 256 ? c : '?';
    }

    public int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += widths[code(text.charAt(i))];
        }
        return width;
    }

    public void drawText(Graphics g, int x, int y, String text) {
        int color = g.getColor();
        g.setColor(0);
        for (int i = 0; i < text.length(); i++) {
            int c = code(text.charAt(i));
            int bytes = (widths[c] + 7) / 8;
            for (int row = 0; glyphs[c] != null && row < lineHeight; row++) {
                for (int col = 0; col < widths[c]; col++) {
                    if ((glyphs[c][row * bytes + col / 8] >> 7 - col % 8 & 1) != 0) {
                        g.fillRect(x + col, y + row, 1, 1);
                    }
                }
            }
            x += widths[c];
        }
        g.setColor(color);
    }
}

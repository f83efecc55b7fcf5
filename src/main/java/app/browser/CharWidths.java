/*
 * Wraps a platform Font so that widthOf gives the pixel width of each character.
 */
package app.browser;

import javax.microedition.lcdui.Font;

public final class CharWidths {
    private Font font;

    public static CharWidths forFont(Font font) {
        CharWidths widths = new CharWidths();
        widths.font = font;
        return widths;
    }

    public int widthOf(char c) {
        return font.charWidth(c);
    }
}

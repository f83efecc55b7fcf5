/*
 * Reads text once in load, splits it into display lines with wrap, and paints the run of lines
 * from topLine that fits between the header and footer bars. Call load before showing the screen,
 * since it sets the title, the return screen and the lines; until then there are no lines. Up and
 * down scroll one line and repeat while held, and either soft key returns to the screen given to
 * load.
 */
package app.core;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text from a resource path or a file:// URL, wrapped to the screen width.
 */
public final class TextViewer extends Canvas {
    private Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    private String[] lines = new String[0];
    private int topLine;
    private Displayable back;
    private String title;

    public TextViewer() {
        setFullScreenMode(true);
    }

    public void load(String path, Displayable back, String title) {
        this.back = back;
        this.title = title;
        String text;
        try {
            InputStream is;
            FileConnection fc = null;
            if (path.startsWith("file://")) {
                fc = (FileConnection) Connector.open(path, Connector.READ);
                is = fc.openInputStream();
            } else {
                is = getClass().getResourceAsStream(path);
            }
            text = ScreenLayout.readUtf8(is);
            is.close();
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
            // Any failure while opening or reading shows the exception's text in place of the
            // file.
            text = e.toString();
        }
        // Subtracting 8 leaves 4 pixels on each side, matching the x of 4 used in paint.
        lines = wrap(text, font, getWidth() - 8);
        topLine = 0;
    }

    /**
     * Breaks each line at spaces so that no piece is wider than width; a word wider than that
     * gets a line of its own.
     */
    static String[] wrap(String text, Font font, int width) {
        Vector result = new Vector();
        String[] paragraphs = ScreenLayout.split(text);
        for (int i = 0; i < paragraphs.length; i++) {
            String rest = paragraphs[i].replace('\r', ' ');
            while (font.stringWidth(rest) > width) {
                int cut = rest.length();
                // Steps back one space at a time until the head fits. With "aaa bbb ccc" where
                // only seven characters fit, cut goes from 11 to 7, "aaa bbb" is emitted and rest
                // becomes "ccc".
                while (cut > 0 && font.stringWidth(rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                // No space lets any head fit, so the first word is taken whole, or all of rest
                // when it has no space.
                if (cut <= 0) {
                    cut = rest.indexOf(' ') > 0 ? rest.indexOf(' ') : rest.length();
                }
                result.addElement(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            result.addElement(rest);
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    private int visibleLines() {
        // Counts whole lines between the two bars; a partial line at the bottom is not drawn.
        return (getHeight() - 2 * BarRenderer.getBarHeight()) / font.getHeight();
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(AppState.textColor);
        int y = BarRenderer.getBarHeight() + 1;
        for (int i = topLine; i < lines.length && i < topLine + visibleLines(); i++) {
            g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        BarRenderer.drawHeader(g, title);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Scrolling stops once the last line is visible, so the view never runs past the end.
        if (action == DOWN && topLine + visibleLines() < lines.length) {
            topLine++;
        } else if (action == UP && topLine > 0) {
            topLine--;
        } else if (keyCode == KeyCodes.rightSoftKey || keyCode == KeyCodes.leftSoftKey) {
            PPM.display.setCurrent(back);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}

/*
 * Displays one image full screen at an offset x,y. The arrow keys shift that offset by 16 pixels,
 * and each paint pulls it back into range through clamp, so between paints it may be out of range.
 * The header shows the image's size, and the right soft key returns to the screen passed in.
 */
package app.browser;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image: centred when it fits the screen, else panned with the arrows. The right soft key
 * goes back.
 */
public final class ImageScreen extends Canvas {
    private final Image image;
    private final Displayable back;
    /**
     * Left edge of the image on screen; zero or negative while the image is wider than the view.
     */
    private int x;
    private int y;

    public ImageScreen(Image image, Displayable back) {
        setFullScreenMode(true);
        this.image = image;
        this.back = back;
    }

    /** Centres a size smaller than the view, else keeps the view within the image. */
    private static int clamp(int pos, int view, int size) {
        // An image that fits is centred: view 240 and size 100 give 70. Otherwise pos is held
        // between view - size and 0: view 240 and size 400 keep it in -160..0.
        return size <= view ? (view - size) / 2 : Math.max(view - size, Math.min(0, pos));
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        String title = "";
        if (image != null) {
            x = clamp(x, getWidth(), image.getWidth());
            y = clamp(y, getHeight(), image.getHeight());
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            title = image.getWidth() + "x" + image.getHeight();
        }
        BarRenderer.drawHeader(g, title);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(back);
        } else if (action == LEFT || action == RIGHT) {
            // LEFT raises x, which moves the image right and reveals its left part.
            x += action == LEFT ? 16 : -16;
        } else if (action == UP || action == DOWN) {
            y += action == UP ? 16 : -16;
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}

package app.extra;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;
import imaging.EditorCanvas;
import imaging.ImageCache;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Flips and rotates a preview of the canvas: left and right rotate it by 90 degrees, up flips it
 * left to right, down top to bottom. FIRE or the left soft key makes it the canvas; the right soft
 * key goes back and leaves the canvas as it was.
 */
public final class ImageTransformScreen extends Canvas {
    private Image image = Image.createImage(EditorCanvas.canvasImage, 0, 0, EditorCanvas.canvasWidth, EditorCanvas.canvasHeight, Sprite.TRANS_NONE);
    private Displayable back;

    public ImageTransformScreen(Displayable back) {
        setFullScreenMode(true);
        this.back = back;
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        BarRenderer.drawHint(g, "<,> " + ScreenLayout.texts[111], "^,v " + ScreenLayout.texts[143], "");
        BarRenderer.drawHeader(g, ScreenLayout.texts[152]);
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int transform = action == LEFT ? Sprite.TRANS_ROT270 : action == RIGHT ? Sprite.TRANS_ROT90
                : action == UP ? Sprite.TRANS_MIRROR : action == DOWN ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        if (transform != Sprite.TRANS_NONE) {
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
        } else if (keyCode == KeyCodes.leftSoftKey || action == FIRE) {
            EditorCanvas.saveUndo();
            ImageCache.set(image);
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(back);
        }
        repaint();
    }
}

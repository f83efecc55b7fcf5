/*
 * Shows a full-screen preview of message in a bitmap font loaded from /fonts/<n>.fnt, and lets the
 * user step through fonts with left and right. Each step changes AppState.fontIndex and
 * immediately reloads AppState.loadedFont, so the choice is global while browsing. Confirming
 * keeps the current font and opens the editor. The right soft key restores the index from entry
 * and returns to previousScreen.
 */
package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import lib.gfx.font.BitmapFont;

public final class FontPreviewCanvas extends Canvas {

    private int screenWidth;
    private int screenHeight;
    private int originalFontIndex;
    private String message;
    private Displayable previousScreen;

    public FontPreviewCanvas(String message, Displayable previousScreen) {
        this.setFullScreenMode(true);
        this.previousScreen = previousScreen;
        this.message = message;
        // The index at entry is kept so that the right soft key can undo browsing.
        this.originalFontIndex = AppState.fontIndex;
        // The font is loaded before the first paint, because paint measures and draws with
        // loadedFont.
        loadFont();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    public final void paint(Graphics g) {
        this.setFullScreenMode(true);
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        BarRenderer.drawHeader(g, String.valueOf(AppState.fontIndex));
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[47]);
        // Centres the message using the bitmap font's own text width and line height.
        AppState.loadedFont.drawText(g, (this.screenWidth / 2) - (AppState.loadedFont.textWidth(this.message) / 2), (this.screenHeight / 2) - (AppState.loadedFont.lineHeight / 2), this.message);
    }

    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == Canvas.RIGHT) {
            AppState.fontIndex++;
            loadFont();
        } else if (action == Canvas.LEFT && AppState.fontIndex > 1) {
            AppState.fontIndex--;
            loadFont();
        } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.leftSoftKey) {
            AppState.fontPreviewActive = false;
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (keyCode == KeyCodes.rightSoftKey) {
            AppState.fontIndex = this.originalFontIndex;
            loadFont();
            PPM.display.setCurrent(this.previousScreen);
        }
        this.repaint();
    }

    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    private static void loadFont() {
        try {
            // Index 0 leaves the current loadedFont in place.
            if (AppState.fontIndex == 0) {
                return;
            }
            InputStream is = FontPreviewCanvas.class.getResourceAsStream("/fonts/" + AppState.fontIndex + ".fnt");
            AppState.loadedFont = new BitmapFont(is);
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            // On any failure the index drops by one, but loadedFont is not reloaded for the lower
            // index.
            AppState.fontIndex--;
        }
    }
}

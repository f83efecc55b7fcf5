/*
 * Lets the user inspect and recolour an image pixel by pixel: the image's pixels are copied into
 * an int array that every edit rewrites and every paint turns back into an image. The first
 * constructor takes the pixels from AppState.exportImage, and the second takes them from the
 * current ImageCache slot and sets the editor flags. editMode then decides where the left soft
 * key, or a tap in the bottom-left corner, writes the result. Keys and the pointer move a cursor
 * in canvas coordinates, and the pixel under it is the cursor position minus the offset. Fire or a
 * tap replaces a colour, keys 1 and 3 change brightness, and a zoom factor of 2 or more adds a
 * magnified preview.
 */
package app.zoom;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;

import imaging.ImageCache;

import app.browser.FileBrowser;

import app.image.BarRenderer;

import imaging.ImageOps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZoomCanvas extends Canvas {
    private int canvasHeight;
    private int canvasWidth;
    /**
     * Canvas position of the image's top-left corner; paint shifts it in steps of 25 to scroll the
     * image under the cursor.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int imageHeight;
    private int imageWidth;
    /**
     * The cursor is in canvas coordinates and starts at 10, the edge margin at which paint begins
     * scrolling.
     */
    private int cursorX = 10;
    private int cursorY = 10;
    /**
     * Arm length of the cursor cross in pixels.
     */
    private byte crossSize = 4;
    /**
     * 1 for a single key press, 5 while a key repeats; keyReleased resets it.
     */
    private byte moveStep = 1;
    /**
     * Tolerance passed to ImageOps.replaceColor, kept in 0..255 with wrap-around; it is only used
     * on fire or a tap.
     */
    private short filterAmount = 255;
    private short brightness = 255;
    private Displayable previousScreen;
    private int[] pixels;
    private int colorIndex = 0;
    /**
     * 0 when editing AppState.exportImage, 1 when editing an ImageCache slot.
     */
    private byte editMode;
    private Image zoomImage;
    /**
     * 1 turns the preview off; the zoom keys cycle it through 1..9.
     */
    private int zoomFactor = 1;
    /**
     * Backdrop colours cycled by the star key.
     */
    private int[] palette = new int[]{13421772, 16711935, 4473924,  61166};

    public ZoomCanvas(Displayable screen) {
        this.previousScreen = screen;
        super.setFullScreenMode(true);
        this.canvasWidth = super.getWidth();
        this.canvasHeight = super.getHeight();
        this.editMode = 0;
        ImageCache.editorMode = 0;
        // Copies the export image into the pixel array, so edits stay local until the left soft
        // key writes them back.
        this.imageWidth = AppState.exportImage.getWidth();
        this.imageHeight = AppState.exportImage.getHeight();
        this.pixels = new int[this.imageWidth * this.imageHeight];
        AppState.exportImage.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
    }

    public ZoomCanvas(final Displayable screen, final byte editMode) {
        this.previousScreen = screen;
        super.setFullScreenMode(true);
        this.canvasWidth = super.getWidth();
        this.canvasHeight = super.getHeight();
        this.editMode = 1;
        ImageCache.editorMode = 3;
        ImageCache.editorActive = true;
        // Takes the pixels of the slot ImageCache.currentIndex points at.
        this.loadImage(ImageCache.images[ImageCache.currentIndex]);
    }

    private void loadImage(final Image image) {
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.pixels = new int[this.imageWidth * this.imageHeight];
        // The scanline length equals the width, so row y starts at index y * imageWidth.
        image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
    }

    public final void paint( final Graphics gfx) {
        // Re-requested on each paint, while the width and height stay those read in the
        // constructor.
        super.setFullScreenMode(true);
        gfx.setColor(12632256);
        gfx.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        gfx.setColor(this.palette[this.colorIndex]);
        // Backdrop in the chosen palette colour; it shows through transparent pixels because
        // the pixels are drawn with their alpha.
        gfx.fillRect(this.offsetX, this.offsetY, this.imageWidth, this.imageHeight);
        gfx.setColor(0);
        // One-pixel black frame just outside the image.
        gfx.drawRect(-1 + this.offsetX, -1 + this.offsetY, this.imageWidth + 1, 1 + this.imageHeight);
        // Rebuilt from the array on every paint, with alpha, so edits show at once.
        gfx.drawImage(Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true), this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        if (this.zoomFactor >= 2) {
            try {
                final int size = ImageCache.previewSize;
                // Top-left of the magnified region: centred on the cursor's image pixel, then
                // clamped into the image. Example: previewSize 80, zoom 4 gives a region 20 wide;
                // cursor image x 95 on a 100-wide image gives 85, clamped to 100 - 20 = 80.
                final int previewX = Math.min(Math.max(this.cursorX - this.offsetX - size / 2 / this.zoomFactor, 0), this.imageWidth - size / this.zoomFactor);
                final int previewY = Math.min(Math.max(this.cursorY - this.offsetY - size / 2 / this.zoomFactor, 0), this.imageHeight - size / this.zoomFactor);
                try {
                    this.zoomImage = Image.createImage(Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, false), previewX, previewY, size / this.zoomFactor, size / this.zoomFactor, 0);
                } catch (Exception cause) {
                    try {
                        this.zoomFactor += 4;
                        this.zoomImage = Image.createImage(Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, false), previewX, previewY, size / this.zoomFactor, size / this.zoomFactor, 0);
                    } catch (Exception ex) {
                        this.zoomImage = Image.createImage(size, size);
                    }
                }
                // Marker colour inside the preview: accent colour or opaque red
                int markerColor;
                if (ImageCache.useAccentColor) {
                    // accentColor carries no alpha, so the top byte is set to make the marker
                    // opaque.
                    markerColor = (0xFF000000 | AppState.accentColor);
                }
                else {
                    markerColor = -65536;
                }
                // The marker is drawn only while the cursor lies over an image pixel.
                if (this.cursorX - this.offsetX >= 0 && this.cursorX - this.offsetX < this.imageWidth && this.cursorY - this.offsetY >= 0 && this.cursorY - this.offsetY < this.imageHeight) {
                    this.zoomImage = ImageOps.drawMarker(this.zoomImage, this.cursorX - this.offsetX - (previewX + size / this.zoomFactor), this.zoomImage.getHeight() - Math.abs(this.cursorY - this.offsetY + 1 - (previewY + size / this.zoomFactor)), markerColor);
                }
                this.zoomImage = ImageOps.scale(this.zoomImage, size, size);
                // Converts the opacity percentage to an alpha shift: 100 gives 0, 60 gives 153 -
                // 255 = -102.
                this.zoomImage = ImageOps.adjustAlpha(this.zoomImage, 0, AppState.previewOpacity * 255 / 100 - 255);
            } catch (Exception cause2) {
                cause2.printStackTrace();
                this.zoomImage = Image.createImage(ImageCache.previewSize, ImageCache.previewSize);
            }
            gfx.setColor(ImageCache.frameColor);
            // A frame one pixel outside the preview, whose top sits just below the header bar.
            gfx.drawRect(this.canvasWidth - 1 - this.zoomImage.getWidth(), BarRenderer.getBarHeight() - 1, this.zoomImage.getWidth() + 1, this.zoomImage.getHeight() + 1);
            // The preview hugs the right edge.
            gfx.drawImage(this.zoomImage, this.canvasWidth, BarRenderer.getBarHeight(), Graphics.TOP | Graphics.RIGHT);
        }
        BarRenderer.drawFooter(gfx, ScreenLayout.texts[5], ScreenLayout.texts[4]);
        // Within 10 pixels of an edge, the cursor and the offset move together by 25, so the image
        // pixel under the cursor stays the same. Example: width 240, cursorX 231 becomes 206 and
        // offsetX becomes -25. The image was already drawn this pass, so it moves on the next
        // paint, while the cross and header use the new values at once.
        if (this.cursorX > this.canvasWidth - 10) {
            this.offsetX -= 25;
            this.cursorX -= 25;
        }
        if (this.cursorX < 10) {
            this.offsetX += 25;
            this.cursorX += 25;
        }
        if (this.cursorY > this.canvasHeight - 10) {
            this.offsetY -= 25;
            this.cursorY -= 25;
        }
        if (this.cursorY < 10) {
            this.offsetY += 25;
            this.cursorY += 25;
        }
        drawCursorCross(gfx, this.crossSize);
        // The header shows the filter amount, the brightness and the cursor's image coordinates.
        BarRenderer.drawHeaderWithPosition(gfx, String.valueOf(this.filterAmount) + " | " + String.valueOf(this.brightness), this.cursorX - this.offsetX, this.cursorY - this.offsetY);
    }

    // Cross around the cursor, leaving the centre pixel free
    private void drawCursorCross(final Graphics gfx, final byte size) {
        // Each arm starts one pixel away from the cursor, so the pixel itself stays visible.
        gfx.setColor(AppState.accentColor);
        gfx.drawLine(this.cursorX + 1, this.cursorY, this.cursorX + size, this.cursorY);
        gfx.drawLine(this.cursorX - size, this.cursorY, this.cursorX - 1, this.cursorY);
        gfx.drawLine(this.cursorX, this.cursorY - size, this.cursorX, this.cursorY - 1);
        gfx.drawLine(this.cursorX, this.cursorY + 1, this.cursorX, this.cursorY + size);
    }

    private void applyEffect(final int effect) {
        // Converts the cursor from canvas to image coordinates.
        final int x = this.cursorX - this.offsetX;
        final int y = this.cursorY - this.offsetY;
        if (effect == 0 && x >= 0 && y >= 0 && x < this.imageWidth && y < this.imageHeight) {
            // Effect 0 takes its colour from the image pixel under the cursor; off the image it does nothing.
            this.pixels = ImageOps.replaceColor(this.pixels, ImageOps.colorAt(this.pixels, this.imageWidth, x, y), this.filterAmount);
        }
        if (effect == 1) {
            // Works on the current array, which already holds earlier edits, so repeated presses
            // build on each other.
            this.pixels = ImageOps.adjustBrightness(this.pixels, this.brightness);
        }
    }

    public final void keyRepeated(final int keyCode) {
        // A held key moves the cursor 5 pixels per repeat through the normal key path.
        this.moveStep = 5;
        this.keyPressed(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        this.moveStep = 1;
    }

    public final void keyPressed(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        // Saves the edited pixels before leaving: back into the cache slot and the editor, or into
        // exportImage and a file browser that returns here.
        if (keyCode == KeyCodes.leftSoftKey) {
            if (this.editMode == 1) {
                ImageCache.images[ImageCache.currentIndex] = Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true);
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }
            else {
                AppState.exportImage = Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true);
                PPM.display.setCurrent(new FileBrowser(AppState.currentPath, this));
            }
        }
        else if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(this.previousScreen);
        }
        else if (gameAction == Canvas.UP && this.cursorY >= 0 && this.cursorY <= this.canvasHeight ) {
            this.cursorY -= this.moveStep;
        }
        else if (gameAction == Canvas.DOWN && this.cursorY >= 0 &&this.cursorY <= this.canvasHeight ) {
            this.cursorY += this.moveStep;
        }
        else if (gameAction == Canvas.LEFT && this.cursorX >= 0 && this.cursorX <= this.canvasWidth ) {
            this.cursorX -= this.moveStep;
        }
        else if (gameAction == Canvas.RIGHT && this.cursorX >= 0 && this.cursorX <= this.canvasWidth ) {
            this.cursorX += this.moveStep;
        }else if (gameAction == Canvas.FIRE ) {
            this.applyEffect(0);
        }
        else if (keyCode == KeyCodes.zoomInKey) {
            ++this.zoomFactor;
            if (this.zoomFactor > 9) {
                this.zoomFactor = 1;
            }
        }
        else if (keyCode == KeyCodes.zoomOutKey) {
            --this.zoomFactor;
            if (this.zoomFactor <= 0) {
                this.zoomFactor = 9;
            }
        }
        else if (keyCode == Canvas.KEY_STAR) {
            ++this.colorIndex;
            if (this.colorIndex > this.palette.length - 1) {
                this.colorIndex = 0;
            }
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            // short leaves room for -1 and 256, so the wrap checks see those values before
            // resetting.
            --this.filterAmount;
            if (this.filterAmount < 0) {
                this.filterAmount = 255;
            }
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            ++this.filterAmount;
            if (this.filterAmount > 255) {
                this.filterAmount = 0;
            }
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            --this.brightness;
            if (this.brightness < 0) {
                this.brightness = 255;
            }
            // A brightness change is applied to the whole image immediately, unlike the filter
            // amount.
            this.applyEffect(1);
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            ++this.brightness;
            if (this.brightness > 255) {
                this.brightness = 0;
            }
            this.applyEffect(1);
        }
        else if (keyCode == Canvas.KEY_NUM0 && ImageCache.editorMode == 3) {
            ++this.zoomFactor;
            if (this.zoomFactor > 9) {
                this.zoomFactor = 1;
            }
        }
        else if (keyCode == Canvas.KEY_POUND) {
            if (ImageCache.editorMode == 3) {
                try {
                    // Stores the current edits first, so the slot left behind keeps them.
                    ImageCache.images[ImageCache.currentIndex] = Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true);
                    // Step back to the previous non-empty slot, wrapping around
                    while (true) {
                        // The loop always ends, because the slot just written is non-null; at
                        // worst it comes back to the same slot.
                        --ImageCache.currentIndex;
                        if (ImageCache.currentIndex < 0) {
                            ImageCache.currentIndex = (byte)(ImageCache.images.length - 1);
                        }
                        if (ImageCache.images[ImageCache.currentIndex] != null) {
                            break;
                        }
                    }
                    // Only the pixels change; the cursor, the offsets and the zoom carry over to
                    // the newly loaded image.
                    this.loadImage(ImageCache.images[ImageCache.currentIndex]);
                } catch (Exception ex) {}
            }
        }
        this.repaint();
    }

    protected final void pointerDragged(final int cursorX, final int cursorY) {
        // Dragging moves the cursor without editing.
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.repaint();
    }

    protected final void pointerPressed(final int x, final int y) {
        final int barHeight = BarRenderer.getBarHeight();
        // A tap in the bottom-left area, two bar heights wide and one bar high, acts like the left
        // soft key.
        if (x < barHeight * 2 && y > this.canvasHeight - barHeight) {
            if (this.editMode == 1) {
                ImageCache.images[ImageCache.currentIndex] = Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true);
                PPM.display.setCurrent(PPM.instance.editorCanvas);
                return;
            }
            AppState.exportImage = Image.createRGBImage(this.pixels, this.imageWidth, this.imageHeight, true);
            PPM.display.setCurrent(new FileBrowser(AppState.currentPath, this));
        }
        else {
            // The matching bottom-right area acts like the right soft key.
            if (x > this.canvasWidth - barHeight * 2 && y > this.canvasHeight - barHeight) {
                PPM.display.setCurrent(this.previousScreen);
                return;
            }
            this.cursorX = x;
            this.cursorY = y;
            // Any other tap moves the cursor and applies the colour replacement there.
            this.applyEffect(0);
            this.repaint();
        }
    }

    protected final void pointerReleased(final int cursorX, final int cursorY) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        // Releasing also applies the colour replacement at the release point, so a tap in the
        // image runs it on both press and release.
        this.applyEffect(0);
        this.repaint();
    }

}

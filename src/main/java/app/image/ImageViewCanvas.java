/*
 * Opens a file by path and shows it full screen. In textMode it shows one image scaled by
 * render.ScaledImageLoader; otherwise it shows a frame sequence the user pages through with left
 * and right, wrapping at both ends. Confirming sets the image name to the title, stores the
 * displayed image in ImageCache and switches to the editor; the right soft key returns to
 * previousScreen. All reading happens in the constructor, which prints and rethrows any failure.
 */
package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewCanvas extends Canvas {

    private int screenWidth;
    private int screenHeight;
    private int currentIndex;
    private int imageCount;
    private boolean textMode;
    private Object content;
    private String title;
    private Displayable previousScreen;

    public ImageViewCanvas(Displayable previousScreen, String filePath, boolean textMode) throws Exception {
        this.setFullScreenMode(true);
        this.textMode = textMode;
        this.previousScreen = previousScreen;
        this.currentIndex = 0;
        // In textMode the count stays 1, so left and right keep the index at 0.
        this.imageCount = 1;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();

        FileConnection conn = null;
        InputStream is = null;
        try {
            conn = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            is = conn.openInputStream();
            // When the path contains no '/', lastIndexOf returns -1 and the whole path becomes the
            // file name.
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            // The title is the file name without its extension. A name without '.' throws here,
            // and so does a file that cannot be read or decoded: the caller shows no viewer.
            this.title = fileName.substring(0, fileName.lastIndexOf('.'));
            
            if (textMode) {
                // If reading the editor canvas image throws, the catch below keeps the screen size
                // as the target.
                int targetWidth = this.screenWidth;
                int targetHeight = this.screenHeight;
                
                try {
                    // Größe des aktuellen Quellbildes ermitteln
                    int srcWidth = imaging.EditorCanvas.canvasImage.getWidth();
                    int srcHeight = imaging.EditorCanvas.canvasImage.getHeight();
                    
                    if (srcWidth >= 5 && srcHeight >= 5) {
                        // Quellbildgröße verwenden, sofern mindestens 5x5
                        targetWidth = srcWidth;
                        targetHeight = srcHeight;
                    }
                } catch (Exception e) {
                    // Verwende verfügbare Breite/Höhe
                }
                
                this.content = new render.ScaledImageLoader(is, targetWidth, targetHeight);
            } else {
                this.content = new lib.gfx.anim.FrameSequence();
                ((lib.gfx.anim.FrameSequence) this.content).load(is);
                // This count bounds the wrap-around in keyPressed.
                this.imageCount = ((lib.gfx.anim.FrameSequence) this.content).frameCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The stream is closed right after the loader is built, or on failure, so all reading
            // must be done within the constructor or load call.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    public final void paint(Graphics g) {
        this.setFullScreenMode(true);
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.textMode) {
            ((render.ScaledImageLoader) this.content).draw(g);
            BarRenderer.drawHeader(g, this.title);
        } else {
            Image frame = ((lib.gfx.anim.FrameSequence) this.content).getFrame(this.currentIndex);
            g.drawImage(frame, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The header shows a 1-based frame number.
            BarRenderer.drawHeader(g, String.valueOf(this.currentIndex + 1));
        }
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[47]);
    }

    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == Canvas.RIGHT) {
            this.currentIndex++;
            // For example, with 3 frames, right from index 2 wraps to 0 and left from 0 wraps to
            // 2.
            if (this.currentIndex >= this.imageCount) {
                this.currentIndex = 0;
            }
        } else if (action == Canvas.LEFT) {
            this.currentIndex--;
            if (this.currentIndex < 0) {
                this.currentIndex = this.imageCount - 1;
            }
        } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.leftSoftKey) {
            PPM.instance.imageName = this.title;
            Image img;
            if (this.textMode) {
                img = ((render.ScaledImageLoader) this.content).getImage();
            } else {
                img = ((lib.gfx.anim.FrameSequence) this.content).getFrame(this.currentIndex);
            }
            // The chosen image is stored before the display switches, so the editor finds it on
            // arrival.
            imaging.ImageCache.set(img);
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(this.previousScreen);
        }
        this.repaint();
    }

    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }
}

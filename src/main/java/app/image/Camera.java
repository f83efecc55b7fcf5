/*
 * Viewfinder for a capture source. The constructor builds and starts a Player, a timer started in
 * showNotify repaints every 200 ms until hideNotify cancels it, and each paint draws a fresh
 * snapshot centred on black. FIRE stores a snapshot through ImageCache.set, sets
 * ImageCache.cameraState to 1, closes the player and shows the editor. The right soft key does the
 * same without storing a frame.
 */
package app.image;

import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import imaging.ImageCache;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera's viewfinder, painted from a snapshot on each repaint. FIRE takes the frame into the
 * canvas and shows the editor; the right soft key returns to the editor without one.
 */
public final class Camera extends Canvas {
    private Player player;
    private VideoControl video;
    private Timer timer;

    public Camera(String source, int mode) {
        setFullScreenMode(true);
        try {
            player = Manager.createPlayer(source);
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            player.start();
        } catch (Exception e) {
            // A source that fails to open leaves video null, so each call to frame() throws and
            // the viewfinder stays black.
            e.printStackTrace();
        }
    }

    private Image frame() throws Exception {
        byte[] bytes = video.getSnapshot(null);
        return Image.createImage(bytes, 0, bytes.length);
    }

    protected void showNotify() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 200, 200);
    }

    protected void hideNotify() {
        timer.cancel();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(frame(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            // No frame: the viewfinder stays black
        }
        BarRenderer.drawHeader(g, ScreenLayout.texts[6]);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            try {
                ImageCache.set(frame());
                ImageCache.cameraState = 1;
            } catch (Exception e) {
                // When no frame can be taken, the camera stays on screen and the player keeps
                // running.
                return;
            }
        } else if (keyCode != KeyCodes.rightSoftKey) {
            // Any other key is ignored.
            return;
        }
        if (player != null) {
            player.close();
        }
        PPM.display.setCurrent(PPM.instance.editorCanvas);
    }
}

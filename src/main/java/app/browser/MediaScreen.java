/*
 * Plays a file through a media Player built in the constructor, and on each paint turns a snapshot
 * into an Image to show its video. A timer started in showNotify repaints every 200 ms until
 * hideNotify cancels it, so showNotify must run first. If the player cannot be built or cannot
 * give a frame, the screen stays black but the bars are still drawn. The right soft key stops and
 * closes the player, then shows the screen passed in.
 */
package app.browser;

import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Plays a media file. The emulator cannot overlay direct video, so each repaint shows the player's
 * current frame from a snapshot. The right soft key stops the player and goes back.
 */
public final class MediaScreen extends Canvas {
    private final Displayable back;
    private final String title;
    private Player player;
    private VideoControl video;
    private Timer timer;

    public MediaScreen(Displayable back, String path) {
        setFullScreenMode(true);
        this.back = back;
        // The title is the part after the last slash, or the whole path when there is none.
        title = path.substring(path.lastIndexOf('/') + 1);
        try {
            player = Manager.createPlayer("file://" + path);
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
            // Passing null asks for the default snapshot format.
            byte[] bytes = video.getSnapshot(null);
            g.drawImage(Image.createImage(bytes, 0, bytes.length), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            // No frame: the screen stays black
        }
        BarRenderer.drawHeader(g, title);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KeyCodes.rightSoftKey) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            PPM.display.setCurrent(back);
        }
    }
}

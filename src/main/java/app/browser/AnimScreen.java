/*
 * Reads the whole file once in the constructor into an array of frames: PSD layers through
 * ImageFormats.layers, or GIF frames through FrameSequence. A timer started in showNotify raises
 * the shared index every 200 ms and asks for a repaint. hideNotify cancels that timer, so frames
 * advance only while the screen is shown. paint draws the frame at index modulo the frame count
 * and puts its position in the header.
 */
package app.browser;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;
import lib.gfx.anim.FrameSequence;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the frames of a GIF, or the layers of a PSD one after another, five a second. The right
 * soft key goes back.
 */
public final class AnimScreen extends Canvas {
    private final Displayable back;
    private final String name;
    /**
     * Starts as an empty array, so when the PSD decoding fails, paint draws only the background
     * and the bars.
     */
    private Image[] frames = new Image[0];
    private int index;
    private Timer timer;

    public AnimScreen(Displayable back, String path, String name, boolean psd) {
        setFullScreenMode(true);
        this.back = back;
        this.name = name;
        byte[] data = FileUtil.readBytes(path + name);
        try {
            if (psd) {
                frames = ImageFormats.layers(data);
            } else {
                FrameSequence sequence = new FrameSequence();
                sequence.load(new ByteArrayInputStream(data));
                frames = new Image[sequence.frameCount()];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = sequence.getFrame(i);
                }
            }
        } catch (Throwable e) {
            // A damaged file plays no frames
        }
    }

    protected void showNotify() {
        // A new Timer is made on each showing, because a cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // The index only grows here, and paint reduces it modulo the frame count.
                index++;
                repaint();
            }
        }, 200, 200);
    }

    protected void hideNotify() {
        timer.cancel();
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        String title = name;
        if (frames.length > 0) {
            // With 3 frames and an index of 7, frame 7 % 3 = 1 is drawn and the title ends in 2/3.
            int i = index % frames.length;
            g.drawImage(frames[i], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            title = name + " " + (i + 1) + "/" + frames.length;
        }
        BarRenderer.drawHeader(g, title);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        // Only the right soft key acts, and it matches the footer's label texts[4].
        if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(back);
        }
    }
}

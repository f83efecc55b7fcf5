package app.browser;

import ext.media.gif.GifEncoder;
import lib.gfx.anim.FrameSequence;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * GIF conversions: joining numbered images into one animated GIF, and laying a GIF's frames side
 * by side.
 */
public final class ConvertScreen {
    /**
     * Joins 1.x, 2.x, ... of the folder, in order until a number is missing, into the animated GIF
     * 1.x.gif in the same folder.
     */
    public ConvertScreen(Displayable back, String path, String name) {
        String ext = name.substring(1);
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name + ".gif");
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            GifEncoder gif = new GifEncoder();
            gif.start(out);
            for (int i = 1; FileUtil.exists(path + i + ext); i++) {
                gif.addFrame(FileUtil.loadImage(path, i + ext));
            }
            gif.finish();
            out.close();
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** All frames of a GIF side by side in one image. */
    public static Image decodeStream(InputStream is) throws Exception {
        FrameSequence sequence = new FrameSequence();
        sequence.load(is);
        int n = sequence.frameCount();
        int w = sequence.getFrame(0).getWidth();
        int h = sequence.getFrame(0).getHeight();
        int[] pixels = new int[n * w * h];
        for (int i = 0; i < n; i++) {
            sequence.getFrame(i).getRGB(pixels, i * w, n * w, 0, 0, w, h);
        }
        return Image.createRGBImage(pixels, n * w, h, true);
    }
}

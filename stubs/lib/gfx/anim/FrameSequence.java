package lib.gfx.anim;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FrameSequence {
    public void load(InputStream is) throws Exception {
    }

    public int frameCount() {
        return 0;
    }

    public Image getFrame(int index) {
        return null;
    }
}

package app.zoom;

import javax.microedition.lcdui.Displayable;

public final class PngConverter {
    public PngConverter(Displayable back, String name) {
    }
}

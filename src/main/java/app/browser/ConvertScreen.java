package app.browser;

import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ConvertScreen {
    public ConvertScreen(Displayable back, String path, String name) {
    }

    public static Image decodeStream(InputStream is) throws Exception {
        return null;
    }
}

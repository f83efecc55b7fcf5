package app.browser;

import javax.microedition.lcdui.Displayable;

public final class ActionScreen {
    public ActionScreen(String title, FileBrowser browser, String path) {
    }
}

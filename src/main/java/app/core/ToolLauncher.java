package app.core;

import javax.microedition.lcdui.Displayable;

public final class ToolLauncher {
    public ToolLauncher() {
    }
}

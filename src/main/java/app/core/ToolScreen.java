package app.core;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.image.FontPreviewCanvas;
import imaging.EditorCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks the text to place, then shows the font preview to pick its font. The editor places the
 * text at the cursor on FIRE once the preview is confirmed.
 */
public final class ToolScreen extends TextBox implements CommandListener {
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 2);

    public ToolScreen() {
        super(ScreenLayout.texts[9], "", 100, TextField.ANY);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (getString().length() > 0) {
            EditorCanvas.text = getString();
            AppState.fontPreviewActive = true;
            PPM.display.setCurrent(new FontPreviewCanvas(getString(), this));
        }
    }
}

/*
 * A form with width, height and hex colour fields, prefilled from AppState. OK parses all three,
 * builds a mutable image of that size filled with the colour, passes it to ImageCache.set and
 * shows the editor. Back returns to the screen passed in.
 */
package app.browser;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import imaging.ImageCache;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Asks the size and colour of a new image; OK makes it the canvas and shows the editor.
 */
public final class NewImageScreen extends Form implements CommandListener {
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 2);
    private TextField widthField = new TextField(ScreenLayout.texts[60] + ":", String.valueOf(AppState.thumbWidth), 4, TextField.NUMERIC);
    private TextField heightField = new TextField(ScreenLayout.texts[61] + ":", String.valueOf(AppState.thumbHeight), 4, TextField.NUMERIC);
    /**
     * OR-ing in 0x1000000 gives seven hex digits, and dropping the first one keeps leading zeros:
     * a tint of 0x00FF00 becomes 100ff00, then 00ff00.
     */
    private TextField colorField = new TextField(ScreenLayout.texts[63] + ":", Integer.toHexString(0x1000000 | AppState.tintColor).substring(1), 6, TextField.ANY);
    private Displayable back;

    public NewImageScreen(Displayable back) {
        super(ScreenLayout.texts[0]);
        this.back = back;
        append(widthField);
        append(heightField);
        append(colorField);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            PPM.display.setCurrent(back);
            return;
        }
        int width;
        int height;
        int color;
        try {
            width = Integer.parseInt(widthField.getString());
            height = Integer.parseInt(heightField.getString());
            // The colour is read as hex after trimming spaces, so ff0000 is red.
            color = Integer.parseInt(colorField.getString().trim(), 16);
        } catch (NumberFormatException e) {
            // Unparsable input keeps the form on screen with nothing changed; a zero or negative
            // size below does the same.
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageCache.set(image);
        PPM.display.setCurrent(PPM.instance.editorCanvas);
    }
}

/*
 * A form with width and height fields prefilled with the current canvas size. OK builds a new
 * image of that size filled with AppState.tintColor and draws the old canvas at its top left
 * corner, so a larger size extends the canvas and a smaller one crops it. It then records undo and
 * passes the result to ImageCache.set before showing the editor.
 */
package app.extra;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;
import imaging.ImageCache;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Canvas size: OK crops the canvas or extends it to the width and height asked, keeping its top
 * left corner; new space gets the colour of a new image. Back leaves the canvas as it was.
 */
public final class ImageEditScreen extends Form implements CommandListener {
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 2);
    private TextField widthField = new TextField(ScreenLayout.texts[60] + ":", String.valueOf(EditorCanvas.canvasWidth), 4, TextField.NUMERIC);
    private TextField heightField = new TextField(ScreenLayout.texts[61] + ":", String.valueOf(EditorCanvas.canvasHeight), 4, TextField.NUMERIC);
    private Displayable back;

    public ImageEditScreen(Displayable back) {
        super(ScreenLayout.texts[110]);
        this.back = back;
        append(widthField);
        append(heightField);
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
        try {
            width = Integer.parseInt(widthField.getString());
            height = Integer.parseInt(heightField.getString());
        } catch (NumberFormatException e) {
            // Unparsable input leaves the form on screen with the canvas untouched, and so does a
            // zero or negative size below.
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // For example, a 100x80 canvas resized to 120x60 keeps its top 60 rows and gains a
        // 20-pixel tinted strip on the right.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(AppState.tintColor);
        g.fillRect(0, 0, width, height);
        g.drawImage(EditorCanvas.canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Runs while EditorCanvas still holds the old canvas, before ImageCache.set replaces it.
        EditorCanvas.saveUndo();
        ImageCache.set(image);
        PPM.display.setCurrent(PPM.instance.editorCanvas);
    }
}

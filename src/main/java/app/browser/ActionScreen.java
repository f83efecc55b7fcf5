/*
 * Asks for a file name, adds the extension of AppState.exportFormat, creates or empties that file
 * in the given folder and writes AppState.exportImage into it with the encoder for that format.
 * The constructor shows the box at once. OK writes the file and returns to the FileBrowser. Back
 * returns without writing. A failure to open or write shows an error alert that leads back to the
 * browser.
 */
package app.browser;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;

import ext.media.JpegEncoder;
import ext.media.gif.GifEncoder;
import ext.media.png.PngDataEncoder;
import ext.media.png.PngEncoder;
import imaging.ImageOps;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks a file name and writes AppState.exportImage in AppState.exportFormat into the folder the
 * picker shows, then goes back to the picker.
 */
public final class ActionScreen extends TextBox implements CommandListener {
    /**
     * Indexed by AppState.exportFormat, so formats 1 and 2 both give .png and formats 3 and 4 both
     * give .gif.
     */
    private static final String[] EXTENSIONS = {".jpg", ".png", ".png", ".gif", ".gif", ".aps"};
    // Opaque colour that stands for transparent pixels in a GIF
    private static final int GIF_KEY = 0xFF65D821;
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 2);
    private FileBrowser browser;
    private String path;

    public ActionScreen(String title, FileBrowser browser, String path) {
        // The name is prefilled from PPM.instance.imageName and may be at most 64 characters long.
        super(title, PPM.instance.imageName, 64, TextField.ANY);
        this.browser = browser;
        this.path = path;
        // The picker takes its folder back from here.
        AppState.currentPath = path;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        PPM.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            PPM.display.setCurrent(browser);
            return;
        }
        String name = getString().trim();
        // A blank or all-space name shows the alert and then returns to this box with its text
        // kept.
        if (name.length() == 0) {
            PPM.display.setCurrent(new Alert(getTitle(), "No file name", null, AlertType.ERROR), this);
            return;
        }
        name += EXTENSIONS[AppState.exportFormat];
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name);
            try {
                // An existing file is cut to zero length, so a smaller image leaves no old bytes
                // after its end.
                if (fc.exists()) {
                    fc.truncate(0);
                } else {
                    fc.create();
                }
                DataOutputStream out = fc.openDataOutputStream();
                write(AppState.exportImage, out);
                out.close();
            } finally {
                fc.close();
            }
            PPM.display.setCurrent(browser);
        } catch (Exception e) {
            PPM.display.setCurrent(new Alert(getTitle(), "Cannot write " + path + name + "\n" + e.getMessage(), null, AlertType.ERROR), browser);
        }
    }

    private static void write(Image image, DataOutputStream out) throws Exception {
        int format = AppState.exportFormat;
        int quality = AppState.exportQuality;
        if (format == 0) {
            new JpegEncoder(image, quality, out);
        } else if (format <= 2 && quality < 20) {
            new PngEncoder().encode(out, image, quality == 0);
        } else if (format <= 2) {
            new PngDataEncoder().encode(image, out);
        } else if (format <= 4) {
            // Mostly transparent pixels become the key colour, all others opaque.
            int[] pixels = ImageOps.pixels(image);
            for (int i = 0; i < pixels.length; i++) {
                // Alpha 128 or lower becomes the key, so 0x80FF0000 turns into GIF_KEY, while
                // 0x81FF0000 becomes 0xFFFF0000.
                pixels[i] = pixels[i] >>> 24 <= 128 ? GIF_KEY : pixels[i] | 0xFF000000;
            }
            GifEncoder gif = new GifEncoder();
            gif.start(out);
            gif.setQuality(quality);
            gif.setTransparent(GIF_KEY);
            // The frame is built without alpha, since after the loop every value is opaque.
            gif.addFrame(Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), false));
            gif.finish();
        } else {
            // The program's own raw format, as editor.ImageDecoder reads it back
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            int[] pixels = ImageOps.pixels(image);
            for (int i = 0; i < pixels.length; i++) {
                out.writeInt(pixels[i]);
            }
        }
    }
}

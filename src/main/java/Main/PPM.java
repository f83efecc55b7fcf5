package Main;

import app.browser.MenuCanvas;
import imaging.EditorCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the strings, makes the icons and the editor, and shows the start menu.
 */
public final class PPM extends MIDlet {
    public static Display display;
    public static PPM instance;
    public EditorCanvas editorCanvas;
    public Image[] toolIcons;
    public Image[] imageIcons;
    public Image placeholderImage;
    public String imageName = "image";

    public PPM() {
        instance = this;
    }

    protected void startApp() {
        // A resumed MIDlet keeps its screens.
        if (display != null && editorCanvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        try {
            ScreenLayout.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The art is missing: every icon is a blank placeholder.
        placeholderImage = Image.createImage(176, 16);
        editorCanvas = new EditorCanvas();
        toolIcons = new Image[editorCanvas.toolNames.length];
        for (int i = 0; i < toolIcons.length; i++) {
            toolIcons[i] = Image.createImage(16, 16);
        }
        imageIcons = new Image[4];
        for (int i = 0; i < imageIcons.length; i++) {
            imageIcons[i] = Image.createImage(16, 16);
        }
        display.setCurrent(new MenuCanvas((byte) 0));
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

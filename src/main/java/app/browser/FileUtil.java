package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileUtil {
    public static Vector listDirectory(String path) {
        return new Vector();
    }

    public static boolean exists(String path) {
        return false;
    }

    public static byte[] readBytes(String path) {
        return new byte[0];
    }

    public static Image loadImage(String path, String name) {
        return null;
    }

    public static Image loadJpeg(String path, String name) {
        return null;
    }

    public static Image loadFontImage(String path, String name) {
        return null;
    }

    public static void convertFile(String path, String name, int slot) {
    }

    public static void loadPpb(String path, String name) {
    }
}

package app.browser;

import Main.AppState;
import Main.PPM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import imaging.ImageOps;
import lib.gfx.font.BitmapFont;

/**
 * Files on the phone's roots: listing and reading them, and loading images, fonts and brushes.
 * Paths are "/" for the list of roots, else "/root/folder/..." as in a file:// URL.
 */
public final class FileUtil {
    /** The brush file opened last, as MenuCanvas.drawBrush reads one: [column][row], 1 paints. */
    public static byte[][] brush;

    /**
     * The roots at "/", else the entries of the folder; folder names end in "/". Empty when the
     * folder cannot be read.
     */
    public static Vector listDirectory(String path) {
        Vector list = new Vector();
        try {
            FileConnection fc = path.equals("/") ? null : (FileConnection) Connector.open("file://" + path, Connector.READ);
            Enumeration e = fc == null ? FileSystemRegistry.listRoots() : fc.list();
            while (e.hasMoreElements()) {
                list.addElement(e.nextElement());
            }
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
        }
        return list;
    }

    public static boolean exists(String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            boolean found = fc.exists();
            fc.close();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /** The whole file, or what could be read of it. */
    public static byte[] readBytes(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            InputStream in = fc.openInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            fc.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    /** The image in the file, or null when it cannot be decoded. */
    public static Image loadImage(String path, String name) {
        try {
            return ImageFormats.decode(readBytes(path + name), name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        } catch (Throwable e) {
            return null;
        }
    }

    /** The image scaled down to fit the screen, keeping its proportions. */
    public static Image loadJpeg(String path, String name) {
        Image img = loadImage(path, name);
        int w = PPM.instance.editorCanvas.getWidth();
        int h = PPM.instance.editorCanvas.getHeight();
        if (img == null || img.getWidth() <= w && img.getHeight() <= h) {
            return img;
        }
        if (img.getWidth() * h > img.getHeight() * w) {
            h = Math.max(1, img.getHeight() * w / img.getWidth());
        } else {
            w = Math.max(1, img.getWidth() * h / img.getHeight());
        }
        return ImageOps.resize(img, w, h, 1);
    }

    private static BitmapFont loadFont(String path, String name) {
        try {
            return new BitmapFont(new ByteArrayInputStream(readBytes(path + name)));
        } catch (Exception e) {
            return null;
        }
    }

    /** A sample of the font's glyphs (! to ~) on a white image as wide as the screen. */
    public static Image loadFontImage(String path, String name) {
        BitmapFont font = loadFont(path, name);
        if (font == null) {
            return null;
        }
        int w = PPM.instance.editorCanvas.getWidth();
        Image img = Image.createImage(w, glyphs(font, null, w));
        glyphs(font, img.getGraphics(), w);
        return img;
    }

    /** Lays the glyphs out in rows no wider than width, drawing them when g is given; the height. */
    private static int glyphs(BitmapFont font, Graphics g, int width) {
        int x = 2;
        int y = 2;
        for (char c = '!'; c <= '~'; c++) {
            String s = String.valueOf(c);
            int cw = font.textWidth(s) + 1;
            if (x + cw > width) {
                x = 2;
                y += font.lineHeight;
            }
            if (g != null) {
                font.drawText(g, x, y, s);
            }
            x += cw;
        }
        return y + font.lineHeight + 2;
    }

    /** Loads the font file into font slot 1, 2 or 3. */
    public static void convertFile(String path, String name, int slot) {
        BitmapFont font = loadFont(path, name);
        if (slot == 1) {
            AppState.imageBuffer = font;
        } else if (slot == 2) {
            AppState.secondaryBuffer = font;
        } else {
            AppState.tertiaryBuffer = font;
        }
    }

    /** Loads a brush file: UTF name, short columns, short rows, then a byte per cell column by column. */
    public static void loadPpb(String path, String name) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(path + name)));
            in.readUTF();
            byte[][] cells = new byte[in.readShort()][in.readShort()];
            for (int i = 0; i < cells.length; i++) {
                in.readFully(cells[i]);
            }
            brush = cells;
        } catch (Exception e) {
        }
    }
}

/*
 * Exercises the image upload form end to end through the phone emulator. Each test puts a small
 * image into AppState, opens the form from a FileBrowser's menu, fills login and password, issues
 * the upload command and reads the result from the third field. Requests reach a local
 * GalleryServer through the http proxy system properties, and standard output is copied into a
 * shared buffer so printed lines can be searched.
 */
package app.image;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.Phone;
import app.browser.FileBrowser;
import com.sun.net.httpserver.HttpServer;
import gallery.GalleryServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.app.ui.Message;

/**
 * The upload form's jobs against the gallery stand-in on this machine, reached through the proxy
 * settings as the program is run.
 */
public class UploadTest {
    static String port;
    static FileBrowser picker;
    /**
     * Grows across all tests and is never cleared, so a search in it also sees output from earlier
     * uploads.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    @Rule
    public Timeout timeout = Timeout.seconds(60); // a dead event thread hangs, not fails

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Port 0 is passed, so the port actually bound is read back from the server's address.
        HttpServer gallery = GalleryServer.start(0);
        port = String.valueOf(gallery.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        final PrintStream out = System.out;
        // Tees each byte into both the log and the original stream; autoflush keeps the console
        // output prompt.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
    }

    /** An image, the picker over the editor, its menu's Upload item. */
    static Form open(int format) {
        // The 12x8 image has a 6x5 rectangle of 0x3366CC over x 2..7 and y 1..5, so the pixel at
        // 4,3 checked later lies inside it.
        Image image = Image.createImage(12, 8);
        Graphics g = image.getGraphics();
        g.setColor(0x3366CC);
        g.fillRect(2, 1, 6, 5);
        AppState.exportImage = image;
        AppState.exportFormat = format;
        picker = new FileBrowser("/c/", PPM.instance.editorCanvas);
        Phone.show(picker);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.DOWN); // the form takes keys
        return (Form) Phone.current();
    }

    static TextField field(Form form, int i) {
        return (TextField) form.get(i);
    }

    static String upload(Form form, String login, String password) throws Exception {
        field(form, 0).setString(login);
        field(form, 1).setString(password);
        Phone.command(ScreenLayout.texts[5]);
        return field(form, 2).getString();
    }

    static byte[] fetch(String address) throws Exception {
        return new URL(address).openStream().readAllBytes();
    }

    @Test
    public void uploadSendsEachFormatAndTheAddressGivesItBack() throws Exception {
        for (int format : new int[]{0, 1, 3}) {
            Form form = open(format);
            // Keeps only the number in a final line such as "2048 bytes"; (?s) lets .* cross
            // newlines, and if the text has no such line it stays whole and the size check fails.
            String size = field(form, 2).getString().replaceAll("(?s).*\n(\\d+) bytes$", "$1");
            String address = upload(form, "pixel", "secret");
            assertTrue(address, address.startsWith("http://gallery83.example/gallery/"));
            // The suffix array is indexed by format, so format 0 must end in .jpg and format 3 in
            // .gif.
            assertTrue(address.endsWith(new String[]{".jpg", "", ".png", ".gif"}[format]));
            byte[] picture = fetch(address);
            assertEquals(size, String.valueOf(picture.length));
            java.awt.image.BufferedImage back = ImageIO.read(new ByteArrayInputStream(picture));
            assertEquals(12, back.getWidth());
            assertEquals(8, back.getHeight());
            // JPEG is lossy, so the exact colour is only checked for the other formats.
            if (format != 0) {
                assertEquals(0x3366CC, back.getRGB(4, 3) & 0xFFFFFF);
            }
        }
    }

    @Test
    public void loginIsKeptAndSentTransliterated() throws Exception {
        // Each pair holds a login as typed and the form in which it should appear after " from "
        // in the printed output.
        String[][] logins = {{"Иван Ёжиков", "ivan yozhikov"}, {"Щука Шёпот", "shuka wyopot"},
            {"ЪЬэЮя", "xyuya"}, {"Anna_7", "anna_7"}};
        for (String[] login : logins) {
            assertTrue(upload(open(1), login[0], "пароль").startsWith("http://"));
            assertTrue(log.toString("UTF-8").contains(" from " + login[1] + "\n"));
            Form again = open(1);
            assertEquals(login[0], field(again, 0).getString());
            assertEquals("пароль", field(again, 1).getString());
        }
    }

    @Test
    public void refusedOrUnreachableGallerySaysSoAndBackGoesWhereItShould() throws Exception {
        Form form = open(1);
        assertEquals("error: no login" + ScreenLayout.texts[157], upload(form, "", "secret"));
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so the
        // proxy connection is refused; finally restores the real port even if the assertion fails.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            assertTrue(upload(form, "pixel", "secret").startsWith("java.net.ConnectException"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(upload(form, "pixel", "secret").startsWith("http://"));
        // After a completed upload, texts[4] leads to the editor canvas; from a freshly opened
        // form it leads back to the picker.
        Phone.command(ScreenLayout.texts[4]);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        open(1);
        Phone.command(ScreenLayout.texts[4]);
        assertSame(picker, Phone.current());
    }

    @Test
    public void openAsksThePlatformToOpenTheAddress() throws Exception {
        final Vector messages = new Vector();
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        Form form = open(3);
        String address = upload(form, "pixel", "secret");
        Phone.command(ScreenLayout.texts[121]);
        // The message can arrive later, so this polls up to 500 times at 20 ms, about ten seconds.
        for (int i = 0; i < 500 && messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Vector.toString ends with ], so this checks that the last collected message ends with
        // the uploaded address.
        assertTrue(messages.toString(), messages.toString().endsWith(address + "]"));
    }
}

package app.browser;

import static org.junit.Assert.*;

import app.Phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DecodersTest {
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = -1, K = 0xFF000000, Y = 0xFF808080;
    /** The 3x2 picture most samples hold. */
    static final int[] PIC = {R, G, B, W, K, Y};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof String ? ((String) part).getBytes("ISO-8859-1") : (byte[]) part);
        }
        return out.toByteArray();
    }

    static int[] fill(int color, int n) {
        int[] px = new int[n];
        Arrays.fill(px, color);
        return px;
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    static byte[] io(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static BufferedImage pic(int type) {
        BufferedImage img = new BufferedImage(3, 2, type);
        img.setRGB(0, 0, 3, 2, PIC, 0, 3);
        return img;
    }

    /** A PSD of w x h: the composite (raw, or one literal PackBits packet a row), then layers as RGBA. */
    static byte[] psd(int w, int h, int[] composite, boolean rle, int[]... layers) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(info);
        o.writeShort(layers.length);
        for (int[] layer : layers) {
            o.write(b(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, h, 0, 0, 0, w, 0, 4));
            for (int c = -1; c < 3; c++) {
                o.writeShort(c);
                o.writeInt(2 + w * h);
            }
            o.write(bytes("8BIMnorm", b(255, 0, 0, 0, 0, 0, 0, 0)));
        }
        for (int[] layer : layers) {
            for (int c = -1; c < 3; c++) {
                o.writeShort(0);
                for (int px : layer) {
                    o.write(px >> (c < 0 ? 24 : 16 - 8 * c));
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.write(bytes("8BPS", b(0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, h, 0, 0, 0, w, 0, 8, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0)));
        f.writeInt(info.size() + 4);
        f.writeInt(info.size());
        info.writeTo(f);
        f.writeShort(rle ? 1 : 0);
        for (int i = 0; rle && i < 3 * h; i++) {
            f.writeShort(w + 1);
        }
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < w * h; i++) {
                if (rle && i % w == 0) {
                    f.write(w - 1);
                }
                f.write(composite[i] >> 16 - 8 * c);
            }
        }
        return file.toByteArray();
    }

    /** File name, bytes, the pixels it decodes to (null: no image). */
    static Object[][] samples() throws Exception {
        byte[] bmp = io(pic(BufferedImage.TYPE_INT_RGB), "bmp");
        BufferedImage bw = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_BINARY);
        bw.setRGB(0, 0, 3, 2, new int[]{W, K, W, K, W, K}, 0, 3);
        byte[] dib = Arrays.copyOfRange(bmp, 14, bmp.length);
        dib[8] = 4;
        return new Object[][]{
            {"a.bmp", bmp, PIC},
            {"b.bmp", io(bw, "bmp"), new int[]{W, K, W, K, W, K}},
            {"c.wbmp", io(bw, "wbmp"), new int[]{W, K, W, K, W, K}},
            // icon: 24 bits, AND mask bit of the top left pixel set
            {"d.ico", bytes(b(0, 0, 1, 0, 1, 0, 3, 2, 0, 0, 1, 0, 24, 0, 64, 0, 0, 0, 22, 0, 0, 0), dib, b(0, 0, 0, 0, 128, 0, 0, 0)), new int[]{0, G, B, W, K, Y}},
            {"e.tga", b(0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 2, 0, 24, 0, 255, 255, 255, 0, 0, 0, 128, 128, 128, 0, 0, 255, 0, 255, 0, 255, 0, 0), PIC},
            // run-length, top-down, colour-mapped: a run of 2 then one raw pixel
            {"f.tga", b(0, 1, 9, 0, 0, 2, 0, 24, 0, 0, 0, 0, 3, 0, 1, 0, 8, 32, 0, 0, 255, 255, 0, 0, 129, 0, 0, 1), new int[]{R, R, B}},
            {"g.ppm", bytes("P3\n# comment\n3 2\n255\n255 0 0 0 255 0 0 0 255\n255 255 255 0 0 0 128 128 128\n"), PIC},
            {"h.ppm", bytes("P6 3 2 255\n", b(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 128, 128, 128)), PIC},
            {"i.pgm", bytes("P2 2 1 4\n0 4\n"), new int[]{K, W}},
            {"j.pgm", bytes("P5 2 1 65535\n", b(255, 255, 0, 0)), new int[]{W, K}},
            {"k.pbm", bytes("P1 3 1\n101"), new int[]{K, W, K}},
            {"l.pbm", bytes("P4 3 1\n", b(0xA0)), new int[]{K, W, K}},
            {"m.psd", psd(3, 2, PIC, false), PIC},
            {"n.psd", psd(3, 2, PIC, true, new int[6]), PIC},
            {"o.png", io(pic(BufferedImage.TYPE_INT_RGB), "png"), PIC},
            {"p.bmp", Arrays.copyOf(bmp, 40), null},
            {"q.png", bytes("not a png"), null},
        };
    }

    @Test
    public void decodesEachFormat() throws Exception {
        File dir = new File(Phone.root, "dec");
        dir.mkdirs();
        for (Object[] s : samples()) {
            Files.write(new File(dir, (String) s[0]).toPath(), (byte[]) s[1]);
            Image img = FileUtil.loadImage("/c/dec/", (String) s[0]);
            int[] px = null;
            if (img != null) {
                px = new int[img.getWidth() * img.getHeight()];
                img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            }
            assertArrayEquals((String) s[0], (int[]) s[2], px);
        }
    }
}

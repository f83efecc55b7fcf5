package app.image;

import Main.Account;
import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;

import ext.media.UploadRequest;
import ext.media.gif.GifEncoder;
import ext.media.gif.ServerInfo;
import ext.media.png.PngDataEncoder;
import ext.media.png.PngEncoder;
import imaging.ImageOps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// Web server upload form class for PPM
public final class UploadForm extends Form implements CommandListener {

    // Command for opening the uploaded image (or the site) in the browser
    private Command openCommand = new Command(ScreenLayout.texts[121], Command.HELP, 2);
    // Command for going back
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 3);
    // Command for starting upload
    private Command uploadCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);

    // Text field for login name
    private TextField loginField = new TextField(ScreenLayout.texts[154], Account.login, 30, TextField.ANY);
    // Text field for password
    private TextField passwordField = new TextField(ScreenLayout.texts[155], Account.password, 30, TextField.PASSWORD);
    // Text field for status/URL
    private TextField messageField = new TextField("", ScreenLayout.texts[156] + "\nThanks to pixel_fox\n" + ServerInfo.hostName + "83.example", 1024, TextField.ANY);

    /**
     * Screen that Back returns to while no upload has succeeded.
     */
    private Displayable previousDisplay;
    private String resultUrl = ""; // Server response; the picture URL if successful
    /**
     * Stays null when the encoder throws or the export format matches no case.
     */
    private byte[] imageBytes; // Encoded picture data
    private String imageFormat = "png"; // MIME subtype of the encoded picture
    private String fileExtension = "png"; // Filename extension for the image format

    // Encodes the image according to the selected format and quality; the caller shows the form
    public UploadForm(Displayable returnDisplay) {

        super(ScreenLayout.texts[153]);

        previousDisplay = returnDisplay;

        // Formats 1, 2 and 5 all give PNG, and 3 and 4 give GIF. Any other value encodes nothing.
        // JPEG and GIF get the quality as an argument, while encodePng reads
        // AppState.exportQuality itself.
        switch (AppState.exportFormat) {
            case 0: encodeJpeg(AppState.exportImage, AppState.exportQuality);
            break;
            case 1: encodePng(AppState.exportImage);
            break;
            case 2: encodePng(AppState.exportImage);
            break;
            case 3: encodeGif(AppState.exportImage, AppState.exportQuality);
            break;
            case 4: encodeGif(AppState.exportImage, AppState.exportQuality);
            break;
            case 5: encodePng(AppState.exportImage);
            break;
        }

        // Asks for a collection once encoding is done and the encoders' temporary buffers are no
        // longer referenced.
        System.gc();

        // A failed encoding leaves no bytes; the field keeps the encoder's error.
        if (imageBytes != null) messageField.setString(messageField.getString() + "\n" + imageBytes.length + " bytes");

        append(loginField);
        append(passwordField);
        append(messageField);

        addCommand(uploadCommand);
        addCommand(backCommand);
        addCommand(openCommand);
        setCommandListener(this);

    }

    public final void commandAction(Command command, Displayable screen) {

        // After a successful upload, Back goes to the editor canvas instead of the screen that
        // opened this form.
        if (command == backCommand && resultUrl.startsWith("http://"))

            PPM.display.setCurrent(PPM.instance.editorCanvas);

        else if (command == backCommand)

            PPM.display.setCurrent(previousDisplay);

        // Open shows the uploaded picture only when both stored credentials are longer than one
        // character and an upload succeeded; otherwise it opens the site root. If the platform
        // cannot handle the request, this form is made current again.
        if (command == openCommand)

            try {
                if (Account.login.length() > 1 && Account.password.length() > 1 && resultUrl.startsWith("http://"))

                    PPM.instance.platformRequest(resultUrl);

                else PPM.instance.platformRequest("http://" + ServerInfo.hostName + "83.example/");

            } catch (ConnectionNotFoundException e) {

                PPM.display.setCurrent(this);
            }
        // List.SELECT_COMMAND also starts an upload, but only when this form is the screen it came
        // from.
        if ((command == uploadCommand || command == List.SELECT_COMMAND) && screen == this)

            try {
                Account.login = loginField.getString();
                Account.password = passwordField.getString();

                // The user name is transliterated and lowercased, while the password is sent as
                // typed.
                Hashtable header = new Hashtable();
                header.put("user", transliterate(Account.login));
                header.put("pass", Account.password);
                // The key is joined to itself, then a fixed suffix is added.
                header.put("ppm_value", ServerInfo.uploadKey.concat(ServerInfo.uploadKey).concat("7m7"));

                UploadRequest r = new UploadRequest("http://" + ServerInfo.hostName + "83.example/gallery/mup.php", header, "fail",
                    "original_filename." + fileExtension,
                    "image/" + imageFormat, imageBytes);

                for (int i = 0; i <= 7; i++) {

                    resultUrl = r.send((byte)i);

                    if (resultUrl.startsWith("http://")) i = 8;
                }

                // On failure, a localized message is added after the server's reply text.
                if (!resultUrl.startsWith("http://")) resultUrl += ScreenLayout.texts[157];

                messageField.setString(resultUrl);

            } catch (Exception e) {

                // Shows the exception text followed by whatever the last attempt left in
                // resultUrl.
                messageField.setString(e.toString() + resultUrl);

                e.printStackTrace();
            }

    }

    // Converts Cyrillic characters in the input string to Latin transliteration
    private static String transliterate(String in) {

        String str = "";

        String[] rus = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р",
            "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ь", "ы", "э", "ю", "я", "А", "Б", "В", "Г", "Д", "Е",
            "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ",
            "Ъ", "Ь", "Ы", "Э", "Ю", "Я"};

        String[] eng = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r",
            "s", "t", "u", "f", "h", "c", "ch", "w", "sh", "", "", "y", "x", "yu", "ya", "A", "B", "v", "G", "D", "E",
            "YO", "ZH", "Z", "I", "J", "K", "L", "M", "N", "O", "P", "R", "S", "T", "U", "F", "H", "C", "CH", "w",
            "SH", "", "", "Y", "X", "YU", "YA"};

        for (int i = 0; i < in.length(); i++) {

            int j = 0;

            // Linear search over all 66 entries of rus. A match appends its eng entry and breaks
            // with j below 66.
            while (j < 66) {

                String tmp = in.substring(i, i + 1);

                if (tmp.equals(rus[j])) {

                    str = str + eng[j];

                    break;
                }

                j++;
            }

            // j reaches 66 only when nothing matched, so the character is copied unchanged.
            // Example: "Иван" becomes "Ivan", and the lowercase step below turns that into "ivan".
            if (j == 66) str = str + in.substring(i, i + 1);
        }

        // Lowercasing covers the whole result, both copied characters and uppercase mappings.
        return str.toLowerCase();
    }

    // Encodes the image as JPEG with the specified quality level
    private void encodeJpeg(Image img, int quality) {

        try {
            imageFormat = "jpeg";
            fileExtension = "jpg";

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // The encoder writes into output from its constructor, so the object itself is never
            // kept.
            new ext.media.JpegEncoder(img, quality, output);

            output.flush();
            imageBytes = output.toByteArray();
            output.close();

        } catch (Exception e) {

            messageField.setString(e.toString());
        }
    }

    // Encodes the image as GIF using the given quality setting
    private void encodeGif(Image img, int dithering) {

        try {
            imageFormat = "gif";
            fileExtension = "gif";

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            GifEncoder gifEncoder = new GifEncoder();
            // The stream is started first, then quality and transparency are set, then the one
            // frame is added. finish completes the data before the bytes are read.
            gifEncoder.start(output);
            gifEncoder.setQuality(dithering);
            // Same ARGB color that replaceTransparent paints over transparent pixels, so those
            // pixels come out transparent in the GIF. An opaque source pixel of exactly this color
            // does too.
            gifEncoder.setTransparent(ImageOps.toArgb(255, 101, 216, 33));
            gifEncoder.addFrame(replaceTransparent(img));
            gifEncoder.finish();

            imageBytes = output.toByteArray();
            output.flush();
            output.close();

        } catch (Exception e) {

            messageField.setString(e.toString());
        }
    }

    // Encodes the image as PNG with one of two encoders, chosen by the quality setting
    private void encodePng(Image img) {

        try {
            imageFormat = "png";
            fileExtension = "png";

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut;

            // Settings below 20 use the first encoder, 0 enabling its flag
            if (AppState.exportQuality < 20) {
                PngEncoder pngEnc = new PngEncoder();

                // The encoder's flag is true only when the quality setting is exactly 0.
                pngEnc.encode(dataOut = new DataOutputStream(output), img, AppState.exportQuality == 0);
            } else {
                PngDataEncoder pngDataEnc = new PngDataEncoder();

                pngDataEnc.encode(img, dataOut = new DataOutputStream(output));
            }

            // Closing the data stream flushes it into output before toByteArray reads the bytes.
            dataOut.close();
            imageBytes = output.toByteArray();
            output.close();

        } catch (Exception e) {

            messageField.setString(e.toString());
        }
    }
    // Replaces mostly transparent pixels with the opaque color used as the GIF transparency key
    // and makes all other pixels fully opaque
    private static Image replaceTransparent(Image img) {

        int width = img.getWidth();
        int height = img.getHeight();

        // One int per pixel, read row by row with a scan length equal to the width.
        int[] rgb = new int[width * height];

        img.getRGB(rgb, 0, width, 0, 0, width, height);

        for (int i = 0; i < rgb.length; i++) {

            // The unsigned shift keeps alpha in 0 to 255. Example: alpha 128 counts as transparent
            // and gets the key color, while 129 keeps its RGB and becomes fully opaque.
            int alpha = rgb[i] >>> 24;
            int red = rgb[i] >> 16 & 0xFF;
            int green = rgb[i] >> 8 & 0xFF;
            int blue = rgb[i] & 0xFF;

            if (alpha <= 128) rgb[i] = 0xFF65D821; // Transparency key color (255, 101, 216, 33)
            else
                rgb[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }

        // Alpha processing is off, so the new image is fully opaque and only the key color marks
        // transparency.
        return Image.createRGBImage(rgb, width, height, false);
    }
}

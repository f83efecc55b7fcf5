/*
 * Reads the UTF-8 resource /lang/en at startup and splits it into the static texts array, so
 * texts[i] is line i of the file; screens take their command labels from fixed indices such as
 * texts[4] and texts[5].
 */
package Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The string table, one line of /lang/en per index.
 */
public final class ScreenLayout {
    public static String[] texts;

    public static void load() throws IOException {
        InputStream is = ScreenLayout.class.getResourceAsStream("/lang/en");
        texts = split(readUtf8(is));
        is.close();
    }

    /**
     * Reads a whole UTF-8 stream; CLDC has no reader that does it in one call.
     */
    public static String readUtf8(InputStream is) throws IOException {
        DataInputStream data = new DataInputStream(is);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int b;
        // Collects every byte before decoding, so a multi-byte character is never cut in two.
        while ((b = data.read()) != -1) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    public static String[] split(String text) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Only a line feed ends an entry, so a carriage return before it stays in the line;
        // "a\n\nb" gives {"a", "", "b"}.
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        // A last line with no newline is still kept, while an empty text gives an empty array.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

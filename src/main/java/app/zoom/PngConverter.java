/*
 * Opens name.png under AppState.currentPath, creating it when missing, and writes
 * AppState.exportImage to it through PngEncoder. All the work runs in the constructor, and any
 * failure is only printed, so the caller is not told.
 */
package app.zoom;

import Main.AppState;
import ext.media.png.PngEncoder;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Writes AppState.exportImage as name.png into AppState.currentPath.
 */
public final class PngConverter {
    public PngConverter(Displayable back, String name) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + AppState.currentPath + name + ".png");
            if (!fc.exists()) {
                fc.create();
            }
            DataOutputStream out = fc.openDataOutputStream();
            new PngEncoder().encode(out, AppState.exportImage, true);
            out.close();
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

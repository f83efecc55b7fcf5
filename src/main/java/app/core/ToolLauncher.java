package app.core;

import Main.AppState;
import Main.PPM;
import app.image.Camera;
import imaging.ImageCache;

/**
 * Starts the camera when it is enabled in the settings.
 */
public final class ToolLauncher {
    public ToolLauncher() {
        if (AppState.cameraEnabled) {
            PPM.display.setCurrent(new Camera(ImageCache.cameraSource, 0));
        }
    }
}

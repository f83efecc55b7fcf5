/*
 * Stand-in (stubs/): the part of JSR-135's VideoControl that the program calls. MicroEmulator
 * 2.0.4 has no VideoControl; see Manager in this folder.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /**
     * The current frame as PNG bytes; the type argument is ignored.
     */
    byte[] getSnapshot(String type) throws MediaException;
}

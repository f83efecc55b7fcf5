/*
 * Stand-in (stubs/) for the phone's MMAPI (JSR-135) camera and video player. MicroEmulator 2.0.4
 * ships a Manager whose createPlayer(String) returns null, so this class takes its place with the
 * one member the program calls. "capture://video" gives a camera whose frames the stand-in
 * computes from the clock; a file:// media file gives a player whose frames show the file's name,
 * size and play time, since no served package decodes 3GP, MP4, MPEG or WMV video. No audio.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new StandInPlayer(locator, -1);
        }
        if (locator.startsWith("file://")) {
            FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
            try {
                InputStream in = file.openInputStream();
                long size = 0;
                while (in.read() != -1) {
                    size++;
                }
                in.close();
                return new StandInPlayer(locator.substring(locator.lastIndexOf('/') + 1), size);
            } finally {
                file.close();
            }
        }
        throw new MediaException("Cannot create a player for " + locator);
    }

    private static final class StandInPlayer implements Player, VideoControl {
        private final String name;
        private final long size;
        private int state = UNREALIZED;
        private long startedAt;
        private long mediaTime;

        StandInPlayer(String name, long size) {
            this.name = name;
            this.size = size;
        }

        public void realize() {
            state = Math.max(state, REALIZED);
        }

        public void prefetch() {
            state = Math.max(state, PREFETCHED);
        }

        public void start() {
            if (state != STARTED) {
                startedAt = System.currentTimeMillis() - mediaTime / 1000;
                state = STARTED;
            }
        }

        public void stop() {
            if (state == STARTED) {
                mediaTime = getMediaTime();
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
        }

        public void close() {
            // Only the state changes, so start after close still reaches STARTED here, whereas
            // MMAPI players throw IllegalStateException once closed.
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            mediaTime = time;
            startedAt = System.currentTimeMillis() - time / 1000;
            return time;
        }

        public long getMediaTime() {
            return state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            // This stub always reports TIME_UNKNOWN, even for a file of known size.
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return size < 0 ? "video/raw" : "video/" + name.substring(name.lastIndexOf('.') + 1);
        }

        public void setLoopCount(int count) {
        }

        /**
         * Listeners are ignored, so no PlayerListener events such as END_OF_MEDIA are ever sent,
         * unlike MMAPI players.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            // The list is empty even though getControl returns this player as a VideoControl.
            return new Control[0];
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        /**
         * A camera frame is a colour wheel turning with the clock; a media frame shows the file.
         */
        public byte[] getSnapshot(String type) throws MediaException {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException();
            }
            BufferedImage frame = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            long time = getMediaTime() / 1000;
            if (size < 0) {
                for (int y = 0; y < 120; y++) {
                    for (int x = 0; x < 160; x++) {
                        float hue = (float) (Math.atan2(y - 60, x - 80) / (2 * Math.PI) + time / 4000.0);
                        frame.setRGB(x, y, Color.HSBtoRGB(hue, Math.min(1f, (float) Math.hypot(x - 80, y - 60) / 60f), 1f));
                    }
                }
            } else {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 160, 120);
                g.setColor(Color.WHITE);
                g.drawString(name, 4, 20);
                g.drawString(size + " bytes", 4, 40);
                g.drawString(time / 1000 + " s", 4, 60);
                g.fillRect(0, 110, (int) (time / 100 % 160), 10);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                // Always PNG, whatever type asks for; MMAPI encodes the snapshot in the requested
                // format.
                ImageIO.write(frame, "png", png);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return png.toByteArray();
        }
    }
}

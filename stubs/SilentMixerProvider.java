// Stand-in for the sound card (a device these machines lack): a Java Sound mixer whose clips read
// their audio and play it silently, with the timing and line events of a real clip. Not part of
// the game and never in the MIDlet JAR; it is on the class path of the tests and of `exec:exec`.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Stand-in for the sound card", "1") {
    };
    static final Line.Info CLIP = new DataLine.Info(Clip.class, null);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return new SilentMixer();
    }

    /** Lines without controls (volume and the like). */
    abstract static class NoControls {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }
    }

    /** Hands out any number of silent clips. */
    static final class SilentMixer extends NoControls implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{CLIP};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(Clip.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("no such line: " + info);
            }
            return new SilentClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Lists no open lines even after clips have been handed out, unlike Mixer.getSourceLines,
         * which returns the source lines currently open on the mixer.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        /**
         * Listeners given to this mixer are dropped, so it never reports OPEN or CLOSE events,
         * whereas a Java Sound line calls its listeners' update method when its status changes.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /**
     * Holds the frames it is opened with and plays them against the clock: START when playback
     * begins, STOP when it is stopped or reaches the end of the last loop.
     */
    static final class SilentClip extends NoControls implements Clip {
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private AudioFormat format;
        private byte[] data;
        private boolean open;
        private boolean running;
        private int framePosition;
        private int loopsLeft;
        private long startedAt;
        private int startFrame;
        private int generation;

        public synchronized void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
        }

        public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            if (open) {
                throw new IllegalStateException("already open");
            }
            this.format = format;
            this.data = new byte[bufferSize];
            System.arraycopy(data, offset, this.data, 0, bufferSize);
            framePosition = 0;
            open = true;
            send(LineEvent.Type.OPEN);
        }

        public synchronized void close() {
            if (open) {
                stopPlayback();
                open = false;
                send(LineEvent.Type.CLOSE);
            }
        }

        public void start() {
            play(0);
        }

        public void loop(int count) {
            // LOOP_CONTINUOUSLY is turned into Integer.MAX_VALUE extra passes, which is a finite
            // count, whereas a Java Sound clip loops without end until it is stopped.
            play(count == LOOP_CONTINUOUSLY ? Integer.MAX_VALUE : count);
        }

        public synchronized void stop() {
            stopPlayback();
        }

        public void flush() {
        }

        /**
         * Returns at once, unlike DataLine.drain, which blocks until the queued audio has played
         * out.
         */
        public void drain() {
        }

        private synchronized void play(int loops) {
            if (!open || running) {
                return;
            }
            loopsLeft = loops;
            running = true;
            startedAt = System.currentTimeMillis();
            startFrame = framePosition;
            final int playing = ++generation;
            send(LineEvent.Type.START);
            Thread clock = new Thread("silent clip") {
                public void run() {
                    playUntilEnd(playing);
                }
            };
            clock.setDaemon(true);
            clock.start();
        }

        private void playUntilEnd(int playing) {
            synchronized (this) {
                while (running && generation == playing) {
                    long left = millis(getFrameLength() - startFrame) - (System.currentTimeMillis() - startedAt);
                    if (left <= 0) {
                        if (loopsLeft-- > 0) {
                            startFrame = 0;
                            startedAt = System.currentTimeMillis();
                            continue;
                        }
                        framePosition = getFrameLength();
                        running = false;
                        send(LineEvent.Type.STOP);
                        return;
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private void stopPlayback() {
            if (running) {
                framePosition = currentFrame();
                running = false;
                generation++;
                notifyAll();
                send(LineEvent.Type.STOP);
            }
        }

        private int currentFrame() {
            if (!running) {
                return framePosition;
            }
            long frames = (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000);
            return (int) Math.min(getFrameLength(), startFrame + frames);
        }

        private long millis(int frames) {
            return (long) (frames * 1000L / format.getFrameRate());
        }

        private void send(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, currentFrame());
            for (LineListener listener : new ArrayList<LineListener>(listeners)) {
                listener.update(event);
            }
        }

        public synchronized int getFrameLength() {
            return data == null ? AudioSystem.NOT_SPECIFIED : data.length / format.getFrameSize();
        }

        public long getMicrosecondLength() {
            return millis(getFrameLength()) * 1000;
        }

        public synchronized void setFramePosition(int frames) {
            framePosition = Math.max(0, Math.min(frames, getFrameLength()));
            startFrame = framePosition;
            startedAt = System.currentTimeMillis();
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1000000));
        }

        /**
         * Loop points are ignored here, so every loop replays the whole clip from frame 0 to its
         * end, whereas Clip.setLoopPoints narrows the looped span and rejects invalid points.
         */
        public void setLoopPoints(int start, int end) {
        }

        public synchronized int getFramePosition() {
            return currentFrame();
        }

        public long getLongFramePosition() {
            return getFramePosition();
        }

        public long getMicrosecondPosition() {
            return millis(getFramePosition()) * 1000;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return data == null ? 0 : data.length;
        }

        public int available() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(Clip.class, format);
        }

        public void open() {
            throw new IllegalArgumentException("a clip opens with its audio");
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public synchronized void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }
}

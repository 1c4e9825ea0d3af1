package cn.renrador.record.module;

import android.os.Handler;
import android.os.Looper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;

import cn.renrador.model.symbol.RecordState;
import cn.renrador.utils.FileUtils;

/**
 * Records the board into an H.264 .mp4 (jcodec) in the save directory. A worker thread takes the
 * newest frame from the callback every frame interval and, unless paused, writes one video frame;
 * the last frame repeats while nothing changes, so the video time is frames / FPS. Callbacks run on the main
 * thread: the recorded seconds, RESISTANCE when the longest duration is reached, and the
 * progress after stop (100 saving, 101 written, 0 failed).
 */
public class RecordManager {

    public interface RecordCallback {
        /** The newest frame as ARGB pixels of the video size, or null when unchanged. */
        int[] getRecordByteBuffer();

        void onRecordTime(int sec);

        void onStateChanged(RecordState state);

        void onRecordProgress(int progress);
    }

    private static final int FPS = 5;
    private static final int MAX_SIDE = 640;
    private final RecordCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int maxDuration;
    private int videoWidth = 2;
    private int videoHeight = 2;
    private String saveVideoDir;
    private String fileName;
    private SequenceEncoder encoder;
    private volatile Thread worker;
    private volatile boolean recording;
    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile boolean released;
    private volatile boolean limitReported;

    public RecordManager(RecordCallback callback) {
        this.callback = callback;
    }

    /** Longest recording in seconds; 0 means no limit. */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    /** The video keeps the area's proportions, at most MAX_SIDE pixels on its long side, in even sizes. */
    public void setDrawAreaSize(int width, int height) {
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(width, height));
        videoWidth = Math.max(2, Math.round(width * scale / 2) * 2);
        videoHeight = Math.max(2, Math.round(height * scale / 2) * 2);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getFrameInterval() {
        return 1000 / FPS;
    }

    /** True from start until stop, paused or not. */
    public boolean isRecording() {
        return recording;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean needsFrame() {
        return recording && !paused;
    }

    public void setSaveVideoDir(String path) {
        saveVideoDir = path;
    }

    public String getSaveVideoDir() {
        return saveVideoDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSuffix() {
        return ".mp4";
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) limitReported = false;
    }

    /** Opens the file and starts recording; 1 on success, 0 when already recording or the file cannot be made. */
    public int start() {
        if (recording || released) return 0;
        if (saveVideoDir == null) saveVideoDir = FileUtils.getDefaultDir();
        File dir = new File(saveVideoDir);
        dir.mkdirs();
        fileName = FileUtils.createFileName() + getFileSuffix();
        try {
            encoder = SequenceEncoder.createSequenceEncoder(new File(dir, fileName), FPS);
        } catch (Exception e) {
            return 0;
        }
        paused = false;
        stopped = false;
        limitReported = false;
        recording = true;
        Thread thread = new Thread(this::record, "RecordManager");
        worker = thread;
        thread.start();
        return 1;
    }

    public void stop() {
        if (recording) {
            recording = false;
            stopped = true;
        }
    }

    /** Stops without callbacks; the file written so far is still closed properly. */
    public void release() {
        released = true;
        recording = false;
    }

    private void record() {
        SequenceEncoder encoder = this.encoder;
        Thread self = Thread.currentThread();
        Picture picture = Picture.create(videoWidth, videoHeight, ColorSpace.RGB);
        boolean hasFrame = false;
        int frames = 0, lastSec = -1;
        try {
            while (recording && worker == self) {
                long start = System.nanoTime();
                int[] pixels = callback.getRecordByteBuffer();
                if (pixels != null) {
                    toRgb(pixels, picture);
                    hasFrame = true;
                }
                if (hasFrame && !paused) {
                    encoder.encodeNativeFrame(picture);
                    frames++;
                }
                final int sec = frames / FPS;
                if (sec != lastSec) {
                    lastSec = sec;
                    post(() -> callback.onRecordTime(sec));
                }
                if (maxDuration > 0 && sec >= maxDuration && !paused && !limitReported) {
                    limitReported = true;
                    post(() -> callback.onStateChanged(RecordState.RESISTANCE));
                }
                Thread.sleep(Math.max(10, getFrameInterval() - (System.nanoTime() - start) / 1000000));
            }
            post(() -> callback.onRecordProgress(100));
            if (frames == 0) encoder.encodeNativeFrame(picture);
            encoder.finish();
            post(() -> callback.onRecordProgress(101));
        } catch (Exception e) {
            try {
                encoder.finish();
            } catch (Exception ignored) {
            }
            post(() -> callback.onRecordProgress(0));
        }
    }

    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (!released) r.run();
        });
    }

    /** ARGB pixels into jcodec's RGB plane, whose bytes hold each value minus 128. */
    private static void toRgb(int[] argb, Picture picture) {
        byte[] rgb = picture.getPlaneData(0);
        int n = Math.min(argb.length, rgb.length / 3);
        for (int i = 0, j = 0; i < n; i++) {
            int c = argb[i];
            rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
            rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
            rgb[j++] = (byte) ((c & 0xff) - 128);
        }
    }
}

/*
 * Records mono 16-bit PCM from the microphone on a background thread and encodes it into an MP3
 * file at filePath through Mp3LameUtil. It reports progress and errors to an optional Handler as
 * the MSG_ codes. The encoder lives in Mp3LameUtil's static fields, so its initEncoder, encode,
 * flush and close calls all act on one shared encoder. setHandler should come before start2 for
 * the early messages to be delivered. start2 and stop coordinate through recording, starting and
 * stopRequested, which are changed under this object's lock. stop joins the worker only when
 * recording had already begun.
 */
package com.gartebex.parent.jtjy_app_parent.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * 录制为mp3
 */
public class Mp3Recorder {

    static {
        System.loadLibrary("yjxymp3lame");
    }

    /**
     * Codes sent as the what of empty messages. A normal run sends MSG_STARTED, then MSG_FINISHED
     * once the file is closed; the error codes are sent at the step that failed.
     */
    public static final int MSG_STARTED = 0;
    public static final int MSG_FINISHED = 1;
    public static final int MSG_BUFFER_ERROR = 2;
    public static final int MSG_FILE_ERROR = 3;
    public static final int MSG_RECORD_START_ERROR = 4;
    public static final int MSG_READ_ERROR = 5;
    public static final int MSG_ENCODE_ERROR = 6;
    public static final int MSG_WRITE_ERROR = 7;
    public static final int MSG_CLOSE_ERROR = 8;

    private Handler handler = null;
    private int sampleRate;
    private String filePath;
    private volatile boolean recording = false;
    // Set by start2 until the worker has set recording or given up; written under this lock.
    private volatile boolean starting = false;
    // Set by stop() so a worker that has not yet set recording does not begin the loop.
    private boolean stopRequested = false;
    private Thread worker;

    /**
     * Only the sample rate is checked here; a bad filePath surfaces later as MSG_FILE_ERROR from
     * the worker.
     */
    public Mp3Recorder(String filePath, int sampleRate) {
        if (sampleRate <= 0) {
            throw new InvalidParameterException(
                    "Invalid sample rate specified.");
        }
        this.filePath = filePath;
        this.sampleRate = sampleRate;
    }

    public void start2() {
        synchronized (this) {
            // A second start2 while a worker is starting or recording is ignored.
            if (recording || starting) return;
            starting = true;
            stopRequested = false;
        }
        worker = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // getMinBufferSize returns a negative error code when the rate or format is
                // unsupported or the query fails.
                int bufferSize=AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                if (bufferSize < 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_BUFFER_ERROR);
                    }
                    // Clearing starting lets start2 be called again; recording never became true.
                    starting = false;
                    return;
                }
                // The recorder's internal buffer is twice the minimum size.
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize *2);
                // Five seconds of samples at 2 × 1, for example 16000 Hz gives 160000 shorts. read
                // below asks for up to bufferSize shorts, so bufferSize must not exceed this
                // length.
                short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];
                // Follows the 1.25 × samples + 7200 worst-case MP3 sizing, applied to twice the
                // sample count; 160000 shorts gives 407200 bytes.
                byte[] mp3Buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];

                FileOutputStream output;
                try {
                    output = new FileOutputStream(new File(filePath));
                } catch (FileNotFoundException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_FILE_ERROR);
                    }
                    audioRecord.release();
                    starting = false;
                    return;
                }

                /**
                 * 初始化
                 */
                Mp3LameUtil.initEncoder(sampleRate, 1, sampleRate, 32);
                // Encodes one zero sample before recording; only the left array is read for one
                // channel, and the returned bytes are discarded.
                Mp3LameUtil.encode(new short[1],new short[2],1,new byte[50]);

                synchronized (Mp3Recorder.this) {
                    // If stop ran while the worker was starting, recording stays false. The loop
                    // is then skipped, but the recorder still starts and the file is still
                    // flushed, closed and reported.
                    recording = !stopRequested;
                    starting = false;
                }
                try {
                    try {
                        audioRecord.startRecording();
                    } catch (IllegalStateException e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_RECORD_START_ERROR);
                        }
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                        audioRecord.release();
                        // Returning inside the outer try still runs its finally, but MSG_FINISHED
                        // is not sent on this path.
                        return;
                    }
                        try {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_STARTED);
                            }
                            while (recording) {
                                int readSize = audioRecord.read(buffer, 0, bufferSize);
                                if (readSize < 0) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_READ_ERROR);
                                    }
                                    break;
                                } else if (readSize == 0) {
                                    continue;
                                }
                                // The same array is passed for both channels; with one channel the
                                // encoder reads only the left.
                                int encResult = Mp3LameUtil.encode(buffer, buffer, readSize, mp3Buffer);
                                if (encResult < 0) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_ENCODE_ERROR);
                                    }
                                    break;
                                } else if (encResult == 0) {
                                    continue;
                                }
                                try {
                                    output.write(mp3Buffer, 0, encResult);
                                } catch (IOException e) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_WRITE_ERROR);
                                    }
                                    break;
                                }
                            }
                            // Drains frames the encoder still holds after the loop ends, whether
                            // it ended by stop or by an error break.
                            int flushResult = Mp3LameUtil.flush(mp3Buffer);
                            if (flushResult < 0) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_ENCODE_ERROR);
                                }
                            }
                            if (flushResult > 0) {
                                try {
                                    output.write(mp3Buffer, 0, flushResult);
                                } catch (IOException e) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_WRITE_ERROR);
                                    }
                                }
                            }
                            try {
                                output.close();
                            } catch (IOException e) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_CLOSE_ERROR);
                                }
                            }
                        } finally {
                            // Stops and releases the microphone even if the loop throws.
                            audioRecord.stop();
                            audioRecord.release();
                        }
                } finally {
                    /**
                     * 关闭编码器并重置录音状态
                     */
                    Mp3LameUtil.close();
                    // Resets recording on every exit, including error breaks and the start-failure
                    // return, so isRecording reads false afterwards.
                    recording = false;
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_FINISHED);
                }
            }
        };
        worker.start();
    }

    public void stop() {
        // Signals the worker and, when it was recording, waits until it has flushed and closed the
        // file, so the file is complete when stop returns.
        boolean wasRecording;
        synchronized (this) {
            wasRecording = recording;
            recording = false;
            stopRequested = true;
        }
        try {
            // No join when stop runs on the worker itself, which would never return. A stop during
            // the starting phase returns without waiting, so the file may still be open.
            if (wasRecording && worker != Thread.currentThread()) worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}

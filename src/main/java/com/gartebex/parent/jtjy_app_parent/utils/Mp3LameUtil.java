package com.gartebex.parent.jtjy_app_parent.utils;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * 封装LAME类
 */
public class Mp3LameUtil {
    static {
        // The native library this class was written for; the methods below no longer need it, as they
        // drive the pure-Java port of LAME (jump3r) instead.
        System.loadLibrary("yjxymp3lame");
    }

    private static LameEncoder encoder;
    private static int channels;

    /**
     * 以质量7初始化
     * @param inSampleRate      输入采样率
     * @param inChannel         输入通道
     * @param outSampleRate     输出采样率
     * @param outBitrate        输出比特率
     */
    public  static void initEncoder(int inSampleRate, int inChannel, int outSampleRate ,int outBitrate){
          // Fixes the encoder quality at 7.
          init(inSampleRate,inChannel,outSampleRate,outBitrate,7);
    }
    /**
     * 初始化
     * @param inSampleRate      输入采样率
     * @param inChannel         输入通道
     * @param outSampleRate     输出采样率
     * @param outBitrate        输出比特率
     * @param quality           质量
     */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, inChannel, true, false);
        channels = inChannel;
        encoder = new LameEncoder(pcm, outBitrate, inChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
        encoder.setFormat(pcm, new AudioFormat(outSampleRate, 16, inChannel, true, false));
    }

    /**
     *
     * @param buffer_l      左声道
     * @param buffer_r      右声道
     * @param samples       读取的长度
     * @param mp3_buf       缓冲区
     * @return              写入缓冲区的字节数，负数表示出错
     */
    public static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3_buf) {
        // 16-bit little-endian PCM, the channels interleaved.
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, at = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short sample = c == 0 ? buffer_l[i] : buffer_r[i];
                pcm[at++] = (byte) sample;
                pcm[at++] = (byte) (sample >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3_buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }
    /**
     * Writes any encoded bytes still held by the encoder into mp3_buf and returns their count.
     */
    public static int flush(byte[] mp3_buf) {
        try {
            return encoder.encodeFinish(mp3_buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }
    /**
     * Releases the encoder; init is needed again before the next encode.
     */
    public static void close() {
        if (encoder != null) encoder.close();
        encoder = null;
    }

}

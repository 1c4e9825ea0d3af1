package com.gartebex.parent.jtjy_app_parent.utils;

/**
 * 封装LAME类
 */
public class Mp3LameUtil {
    static {
        // Loads the native library behind the methods below; it must be loaded before any native
        // call.
        System.loadLibrary("yjxymp3lame");
    }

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
    public static native void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality);

    /**
     *
     * @param buffer_l      左声道
     * @param buffer_r      右声道
     * @param samples       读取的长度
     * @param mp3_buf       缓冲区
     * @return              写入缓冲区的字节数，负数表示出错
     */
    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3_buf);
    /**
     * Writes any encoded bytes still held by the encoder into mp3_buf and returns their count.
     */
    public static native int flush(byte[] mp3_buf);
    /**
     * Releases the encoder; init is needed again before the next encode.
     */
    public static native void close();

}

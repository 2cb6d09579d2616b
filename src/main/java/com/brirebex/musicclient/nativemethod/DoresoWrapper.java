/*
 * Exposes static entry points of the Doreso native library for PCM resampling, request signing,
 * matrix generation, MP3 decoding and encryption, each checking its Java arguments before the
 * native call. saveFile writes a byte array to a timestamped .pcm file under a doresosdk folder in
 * external storage.
 */
package com.brirebex.musicclient.nativemethod;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DoresoWrapper {
    static {
        try {
            // Loads the library when the class is first used; the catch only prints a message.
            System.loadLibrary("Doreso");
        }catch (Exception e){
            System.err.println("loadLibrary error!");
        }
    }

    /**
     * @desc pcm格式音频重采样
     * @param in  pcm媒体流
     * @param inLen pcm媒体流的长度
     * @param sampsRate 采样率
     * @param nchannels 声道数
     * @param bLittleEndian 是否是小端点
     * @return byte[] 重采样之后的pcm数据
     */
    public static byte[] resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian) {
        byte[] res = null;
        // Null is returned without native work unless the buffer is non-null and the length,
        // sample rate and channel count are all positive.
        if (in != null && inLen > 0 && sampsRate > 0 && nchannels > 0 ) {
            res = native_resample(in, inLen, sampsRate, nchannels, bLittleEndian);
        }
        return res;
    }

    /**
     * @desc 对请求参数生成签名
     * @param params  请求参数
     * @return String sig
     */
    public static String genSig(String params) {
        // A null or empty input returns an empty string without calling native code.
        return (params == null || "".equals(params)) ? "" : native_gen_sig(params);
    }

    public static byte[] genNiceMatrix(byte[] pcmData,int pcmDataLen) {
        if (pcmData == null) return null;
        // Unlike the DClient overloads, no config array is passed to native code.
        return native_gen_nice_matrix(pcmData,pcmDataLen);
    }


    public static void saveFile(byte[] fingerMatrix){
        FileOutputStream fos = null;
        // The file name uses the current millisecond clock, so calls made in different
        // milliseconds write separate files.
        File file = new File(Environment.getExternalStorageDirectory(), "/doresosdk/" + "9k_res" + System.currentTimeMillis() + ".pcm");
        try {
            // Creates the folder if needed. Write and close failures are only printed, and the
            // stream is closed in finally whenever it was opened.
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            fos.write(fingerMatrix);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解码MP3文件
     * @param filePath 播放文件路径
     * @param playTime 播放时间
     * @param isRandom
     * @return 解码出来的pcm数据
     */
    public static byte[] decodeMP3(String filePath, int playTime, boolean isRandom) {
         // The path is trimmed before both the existence check and the native call; a null, empty
         // or nonexistent path yields null.
         return (filePath == null || "".equals(filePath) || !new File(filePath.trim()).exists()) ? null
                : native_decode_mp3(filePath.trim(), playTime, isRandom);
    }

    /**
     * 加密接口
     * @param iv: 初始矢量（初始矢量的长度必须是16个字节，如果调用者提供的不是16个字节长度，则在数组的首部进行补位处理）
     * @param ik: 因子值（要是32个字节以上或者未填,未超过则报警且执行补位操作，如果超过32个字节则报警并且进行截断操作）
     * @return byte[长度为4的倍数]（输出为加密后数据，如果返回NULL则说明使用方法不对）
     */
    public static byte[] niceEnc(byte[] iv, int ivLen, byte[] ik, int ikLen) {
        // Returns null when either array is null; otherwise both lengths go to native code
        // unchanged.
        return ((iv == null || "".equals(iv)) || (ik == null || "".equals(iv))) ? null
                : native_nice_enc(iv, ivLen, ik, ikLen);
    }

    private native static byte[] native_nice_enc(byte[] iv, int ivLen, byte[] ik, int ikLen);

    private native static byte[] native_gen_nice_matrix(byte[] pcmData,int pcmDataLen);

    private native static byte[] native_resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian);

    private native static String native_gen_sig(String params);

    private native static byte[] native_decode_mp3(String filePath, int playTime, boolean isRandom);
}

/*
 * Wraps one native audio-fingerprint session of the DClient library, identified by a handle that
 * is 0 when no session exists or after release. The constructor creates the session,
 * setSessionConfig and setSessionType configure it, resume feeds PCM chunks, and stop,
 * getExtNiceData and getHumNiceData work on what was fed. The session type decides which of stop,
 * ext encoding and hum encoding reach native code. Instance methods that check the handle return
 * null, 0 or false once it is 0. Static helpers for resampling, signing, matrix generation and
 * encryption call the library without any session.
 */
package com.brirebex.musicclient.nativemethod;

public class DClientSessionWrapper {

    /**
     * Handle returned by native init. Every instance method except setSessionType checks it for 0
     * before calling native code.
     */
    private long mNativeSessionId = 0;

    /**
     * 0-分段参数（秒），1-滑动参数（秒），2-提取哼唱码最长压缩次数，3-提取耳机码最长压缩次数，
     * 4-匹配哼唱最长压缩次数，5-匹配耳机最长压缩次数
     */
    private int[] mConfig = new int[] {40, 15, 6, 6, 6, 6, 0};
    private int mType;
    /**
     * Default seven-entry config used by the static genNiceMatrix overloads when no matching
     * config is given; the same array instance is passed to native code on each call.
     */
    private static int[] ALL_CONFIG = new int[] {40, 15, 6, 6, 6, 6, 0};
    /**
     * Values for setSessionType: ALL allows both encodings, EXT skips stop and hum encoding, and
     * HUM skips ext encoding.
     */
    public static class SessionType {
        public static final int ALL = 0;
        public static final int EXT = 1;
        public static final int HUM = 2;
    }

    static {
        // Loads the native library once, when the class is loaded; the catch only prints a
        // message.
        try {
            System.loadLibrary("DClient");
        }catch (Exception e){
            System.err.println("DClient loadLibrary error!");
        }
    }

    public DClientSessionWrapper() {
        // The returned handle is stored as is, so a 0 result leaves the instance in the same state
        // as after release.
        mNativeSessionId = native_dclient_init();
    }

    /**
     * 设置session配置信息，分别为，分段参数，滑动参数，提取哼唱码最长压缩次数，提取耳机码最长压缩次数，匹配哼唱最长压缩次数，匹配耳机最长压缩次数
     * @param config
     */
    public void setSessionConfig(int[] config) {
        // Replaced only when the length matches mConfig (7 entries). The caller's array is kept,
        // not copied, and handed to the native session.
        if (config != null && config.length == mConfig.length) {
            mConfig = config;
            if (mNativeSessionId != 0) native_dclient_set_config(mNativeSessionId, config);
        }
    }

    /**
     * Caches the type for the gating checks in stop and the encode methods, and forwards it to the
     * session.
     */
    public void setSessionType(int type){
        mType = type;
        native_dclient_set_type(mNativeSessionId, type);
    }

    public int getSessionType(){
        return mType;
    }

    /**
     * Frees the native session once; later calls see a 0 handle and return without native work.
     */
    public void release() {
        if (0 != mNativeSessionId) {
            native_dclient_finalizer(mNativeSessionId);
            // 防止重复释放或释放后继续使用
            mNativeSessionId = 0;
        }
    }

    public byte[] getAllWavData() {
        if (mNativeSessionId == 0 ) return null;
        return native_dclient_get_all_wav_data(mNativeSessionId);
    }

    public int getAllWavDataLen() {
        if (mNativeSessionId == 0 ) return 0;
        return native_dclient_get_all_wav_data_len(mNativeSessionId);
    }

    /**
     * 送入PCM录音数据，成功返回true
     * @param pcmData 播放的录音数据
     * @param pcmDataLen 录音数据的长度
     */
    public boolean resume(byte[] pcmData, int pcmDataLen) {
        // Returns false without native work for a released session, null data or zero length;
        // otherwise a native result of 0 means success.
        if (mNativeSessionId == 0 || pcmData == null || pcmDataLen == 0 ) {
            return false;
        }
        int res = native_dclient_resume(mNativeSessionId, pcmData, pcmDataLen);
        return res == 0;
    }

    public void stop(){
        // EXT sessions skip the native stop.
        if ((mNativeSessionId != 0) && (mType != SessionType.EXT)){
           native_dclient_stop(mNativeSessionId);
        }
    }

    /**
     * 根据session的id取音频的耳机码
     * @return
     */
    public byte[] getExtNiceData(int time) {
        byte[] res = null;
        // Runs for ALL or EXT sessions and encodes with native type 0; a negative time is clamped
        // to 0, e.g. -5 becomes 0.
        if ((mNativeSessionId != 0) && (mType != SessionType.HUM)) {
            if(time <0){
                time = 0;
            }
            res = native_dclient_encode(mNativeSessionId, 0, time);
        }
        return res;
    }

    /**
     * 根据session的id取音频的哼唱码
     * @return
     */
    public byte[] getHumNiceData() {
        byte[] res = null;
        if ((mNativeSessionId != 0) && (mType != SessionType.EXT)) {
            // Encodes with native type 1 and a time of 0, only for ALL or HUM sessions.
            res = native_dclient_encode(mNativeSessionId, 1 ,0);
        }
        return res;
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
        // Returns null unless the buffer is non-null and the length, sample rate and channel count
        // are all positive.
        if (in != null && inLen > 0 && sampsRate > 0 && nchannels > 0 ) {
            res = native_resample(in, inLen, sampsRate, nchannels, bLittleEndian);
        }
        return res;
    }


    /**
     * @see com.brirebex.musicclient.nativemethod.DoresoWrapper#genSig
     * @param params
     * @return
     */
    public static String genSig(String params) {
        // A null or empty input returns an empty string without calling native code.
        return (params == null || "".equals(params)) ? "" : native_gen_sig(params);
    }

    public static byte[] genNiceMatrix(byte[] pcmData, int pcmDataLen, int[] config) {
        if (pcmData == null) return null;
        // A config whose length is not seven, such as a six-entry array, is replaced by
        // ALL_CONFIG.
        if (config == null || config.length != ALL_CONFIG.length) {
            config = ALL_CONFIG;
        }
        return native_gen_nice_matrix(pcmData,pcmDataLen, config);
    }

    public static byte[] genNiceMatrix(byte[] pcmData,int pcmDataLen) {
        if (pcmData == null) return null;
        return native_gen_nice_matrix(pcmData,pcmDataLen, ALL_CONFIG);
    }

    /**
     * 加密接口
     *
     * @param iv:
     *            初始矢量（初始矢量的长度必须是16个字节，如果调用者提供的不是16个字节长度，则在数组的首部进行补位处理）
     * @param ik:
     *            因子值（要是32个字节以上或者未填,未超过则报警且执行补位操作，如果超过32个字节则报警并且进行截断操作）
     * @return byte[长度为4的倍数]（输出为加密后数据，如果返回NULL则说明使用方法不对）
     */
    public static byte[] niceEnc(byte[] iv, int ivLen, byte[] ik, int ikLen) {
        // Returns null when either array is null; otherwise both lengths are passed through to
        // native code unchanged.
        return ((iv == null || "".equals(iv)) || (ik == null || "".equals(iv))) ? null
                : native_nice_enc(iv, ivLen, ik, ikLen);
    }

    private native static byte[] native_nice_enc(byte[] iv, int ivLen, byte[] ik, int ikLen);

    private native static byte[] native_gen_nice_matrix(byte[] pcmData, int pcmDataLen, int[] config);

    private native static byte[] native_resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian);

    private native static String native_gen_sig(String params);

    private native long native_dclient_init();

    private native void native_dclient_finalizer(long sessionId);

    private native void native_dclient_set_config(long sesionId, int[] config);

    private native void native_dclient_set_type(long sessionId, int type);

    private native byte[] native_dclient_get_all_wav_data(long sessionId);

    private native int native_dclient_get_all_wav_data_len(long sessionId);

    private native int native_dclient_resume(long sessionId, byte[] pcmData, int pcmDataLen);

    private native byte[] native_dclient_encode(long sessionId, int type, int time);

    private native void native_dclient_stop(long sessionId);
}

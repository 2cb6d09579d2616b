package com.brirebex.musicclient.audiotrack;

/**
 * The format of a PCM buffer for AudioPlayer: sample rate, channel configuration and encoding
 * (AudioFormat constants).
 */
public class AudioParam {
	/** 采样率 */
	public int mFrequency;
	/** 声道 */
	public int mChannel;
	/** 采样精度 */
	public int mSampBit;
}

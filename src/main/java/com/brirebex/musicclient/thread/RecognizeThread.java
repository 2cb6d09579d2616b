package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;

import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.brirebex.musicclient.util.PhoneUtil;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;

/**
 * Recognises a kept recording on a worker thread: the listener hears threadStart, then
 * onComplete with the service's answer (DoresoJSON) or onError.
 */
public class RecognizeThread extends Thread {

	private final Context mContext;
	private final ThreadListener mListener;
	private final OrmUnidentify mOrmUnidentify;
	private volatile boolean mCancel = false;

	/** The callers' listeners move to their own threads themselves; handler is theirs. */
	public RecognizeThread(Context context, ThreadListener listener, OrmUnidentify ormUnidentify, Handler handler) {
		mContext = context;
		mListener = listener;
		mOrmUnidentify = ormUnidentify;
	}

	public OrmUnidentify getOrmUnidentify() {
		return mOrmUnidentify;
	}

	public void cancel() {
		mCancel = true;
	}

	@Override
	public void run() {
		mListener.threadStart();
		String result = recognize(mContext, mOrmUnidentify.getData());
		if (mCancel) {
			return;
		}
		if (result == null) {
			mListener.onError("recognize failed");
		} else {
			mListener.onComplete(result);
		}
	}

	/**
	 * Sends the fingerprints of 8 kHz 16-bit mono PCM to the recognition service, on the calling
	 * thread; answers the service's JSON, or null when it could not be asked.
	 */
	public static String recognize(Context context, byte[] pcm) {
		DClientSessionWrapper session = new DClientSessionWrapper();
		session.setSessionType(DClientSessionWrapper.SessionType.ALL);
		session.resume(pcm, pcm.length);
		session.stop();
		byte[] ext = session.getExtNiceData(pcm.length / 16000);
		byte[] hum = session.getHumNiceData();
		session.release();

		String uuid = PhoneUtil.getUserid(context);
		String time = String.valueOf(System.currentTimeMillis());
		RequestParams params = new RequestParams();
		params.put("uuid", uuid);
		params.put("time", time);
		params.put("sig", DClientSessionWrapper.genSig(uuid + time));
		params.put("ext", new ByteArrayInputStream(ext), "ext");
		params.put("hum", new ByteArrayInputStream(hum), "hum");
		return MRadarRestClient.postSync(MRadarUrl.RECOGNIZE, params);
	}
}

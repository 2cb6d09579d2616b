package com.brirebex.musicclient.thread;

import android.content.Context;
import android.text.TextUtils;

import com.brirebex.musicclient.nativemethod.DoresoWrapper;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.sql.SQLException;

/**
 * Names the local songs that have no md5 yet: 10 s of each MP3 is decoded and recognised, and a
 * single match gives the song its md5. Runs while the SDK's TAG_RECOGNIZE switch is on.
 */
public class TagThread extends Thread {

	private final Context mContext;
	private volatile boolean mCancel = false;

	public TagThread(Context context) {
		mContext = context;
	}

	public void reqCancel() {
		mCancel = true;
	}

	@Override
	public void run() {
		PlaylistHelper helper = PlaylistHelper.getHelper(mContext);
		try {
			for (OrmLocal local : helper.getDao_local().queryForAll()) {
				if (mCancel) {
					break;
				}
				if (!TextUtils.isEmpty(local.getMd5()) || local.getMusic_path() == null
						|| !local.getMusic_path().toLowerCase().endsWith(".mp3")) {
					continue;
				}
				byte[] pcm = DoresoWrapper.decodeMP3(local.getMusic_path(), 10, false);
				String json = pcm == null || pcm.length == 0 ? null : RecognizeThread.recognize(mContext, pcm);
				DoresoMusicTrack[] tracks = DoresoJSON.GetJSONString(json);
				if (tracks.length == 1) {
					local.setMd5(tracks[0].getMd5());
					helper.getDao_local().update(local);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}
}

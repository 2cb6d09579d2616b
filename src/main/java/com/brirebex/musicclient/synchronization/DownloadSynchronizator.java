/*
 * Plugs the download table into RowSynchronizator. Every row of the table is of this kind, a row
 * is keyed by its md5, and only finished downloads are sent.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the account's downloaded songs: a download is sent once complete. Songs pulled from the
 * account come in as complete downloads (state 1), which the downloaded list shows after the
 * service's refresh broadcast (DownloadManager.reloadData); ActivityDownload opens them by md5.
 */
public class DownloadSynchronizator extends RowSynchronizator<OrmDownloadEntry, DownloadEntryHelper> {

	public DownloadSynchronizator(Context context) {
		super(context, "download");
	}

	@Override
	protected DownloadEntryHelper openHelper() {
		return DownloadEntryHelper.getHelper(mContext);
	}

	@Override
	protected Dao<OrmDownloadEntry, ?> getDao(DownloadEntryHelper helper) {
		return helper.getDaoDownload();
	}

	@Override
	protected boolean isMine(OrmDownloadEntry row) {
		return true;
	}

	@Override
	protected boolean isToPush(OrmDownloadEntry row) {
		// Unfinished downloads stay pending and are skipped; once their state reaches 1, the next
		// pushAdd sends them.
		return row.getDownloadState() == 1;
	}

	@Override
	protected String keyOf(OrmDownloadEntry row) {
		// The md5 is also the synkey, so a pulled entry whose md5 is already here is not added a
		// second time.
		return row.getMd5();
	}

	@Override
	protected JSONObject toJson(OrmDownloadEntry row) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("md5", row.getMd5());
		o.put("name", row.getTrackName());
		o.put("artist", row.getArtistName());
		o.put("album", row.getAlbumName());
		o.put("albumtracknum", row.getAlbumTrackNum());
		o.put("trackid", row.getTrackID());
		return o;
	}

	@Override
	protected OrmDownloadEntry fromJson(JSONObject o) throws JSONException {
		OrmDownloadEntry row = new OrmDownloadEntry();
		// md5 is required: a pulled item without it throws, which ends that pull's loop.
		row.setMd5(o.getString("md5"));
		// optString with a null fallback leaves a missing field null instead of an empty string.
		row.setTrackName(o.optString("name", null));
		row.setArtistName(o.optString("artist", null));
		row.setAlbumName(o.optString("album", null));
		row.setAlbumTrackNum(o.optInt("albumtracknum"));
		row.setTrackID(o.optLong("trackid"));
		// A pulled song is stored as already finished, with state 1 and progress 100.
		row.setDownloadState(1);
		row.setProgress(100);
		return row;
	}
}

package com.brirebex.musicclient.player;

/** Events of the player, delivered on the main thread. */
public interface PlayerEngineListener {
	void onTrackStart(MusicTrack track);

	void onTrackResume(MusicTrack track);

	void onTrackPause(MusicTrack track);

	void onTrackStop(MusicTrack track);

	/** errorCode 0 and 2: network, 6: no such song, others: unknown. */
	boolean onTrackError(int errorCode, MusicTrack track);

	void onTrackProgress(long positionMs);

	void onTrackPreparing(MusicTrack track);

	void onTrackBuffering(int percent);

	void onTrackPrepared(MusicTrack track);

	void onTrackCached(MusicTrack track);
}

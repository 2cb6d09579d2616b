package com.brirebex.musicclient.record;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads songs out of the service's answers. A recognition result (also the song lists of
 * artist_music, the text search and a user's favourite songs) is a JSON object whose "data" array
 * holds the songs:
 *
 * <pre>
 * {"status":1,"data":[{"name":"Morning Light","artist":"Anna Berg","album":"First Days",
 *                      "md5":"59c6e15b32a134797136d002786287bf","rating":0.93,"offset":42000}]}
 * </pre>
 *
 * name, artist, album and md5 are strings; rating is the match score from 0 to 1; offset is the
 * position in ms in the song where the recording matched (for the lyrics). One song is a single
 * match; several are the candidates of a hum or of an unclear recording, best first. A missing
 * field reads as empty or 0; no "data" array, or text that is not JSON, gives no songs.
 */
public class DoresoJSON {

	/** The songs of an answer; never null, empty when the text is not such an answer. */
	public static DoresoMusicTrack[] GetJSONString(String json) {
		try {
			return GetJSONString(new JSONObject(json));
		} catch (Exception e) {
			return new DoresoMusicTrack[0];
		}
	}

	public static DoresoMusicTrack[] GetJSONString(JSONObject json) {
		JSONArray data = json == null ? null : json.optJSONArray("data");
		if (data == null) {
			return new DoresoMusicTrack[0];
		}
		List<DoresoMusicTrack> tracks = new ArrayList<DoresoMusicTrack>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.optJSONObject(i);
			if (o == null) {
				continue;
			}
			DoresoMusicTrack track = new DoresoMusicTrack();
			track.setName(o.optString("name"));
			track.setArtist(o.optString("artist"));
			track.setAlbum(o.optString("album"));
			track.setMd5(o.optString("md5"));
			track.setRating(o.optDouble("rating", 0));
			track.setOffset(o.optLong("offset", 0));
			tracks.add(track);
		}
		return tracks.toArray(new DoresoMusicTrack[tracks.size()]);
	}

	public static List<DoresoMusicTrack> getTrackList(String json) {
		return new ArrayList<DoresoMusicTrack>(Arrays.asList(GetJSONString(json)));
	}
}

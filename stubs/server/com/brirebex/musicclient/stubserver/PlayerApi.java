/*
 * Stand-in server (see StubServer): album and artist images, a song's stream link, the stream
 * itself and its lyric. Images and audio are made here from the catalogue: a solid-colour PNG
 * whose colour comes from the song's md5 (or the artist's name), and a short WAV tone whose pitch
 * comes from the md5.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class PlayerApi {

	/** Length of every stream, in seconds, at 8000 samples of 8 bits a second, mono. */
	static final int STREAM_SECONDS = 4;
	static final int SAMPLE_RATE = 8000;

	static void register(final StubServer s) {
		final Store st = s.store;
		// size: small, mid or big; an unknown song answers no image
		s.on("image/get_album", req -> {
			JSONObject song = st.song(req.get("md5"));
			if (song == null) {
				return new byte[0];
			}
			return png(side(req.get("size")), colour(song.getString("md5")));
		});
		s.on("image/get_artist", req -> {
			String artist = req.get("artistname", "");
			for (JSONObject song : st.songs) {
				if (song.optString("artist").equalsIgnoreCase(artist)) {
					return png(side(req.get("size")), colour(song.getString("artist")));
				}
			}
			return new byte[0];
		});
		// code 1 and the stream's URL on this server; code 0: no such song
		s.on("musicData/getmp3Link.php", req -> {
			JSONObject song = st.song(req.get("md5"));
			if (song == null) {
				return new JSONObject().put("code", 0).toString();
			}
			return new JSONObject().put("code", 1)
					.put("url", s.url() + "/musicData/stream.php?md5=" + song.getString("md5")).toString();
		});
		s.on("musicData/stream.php", req -> {
			JSONObject song = st.song(req.get("md5"));
			return song == null ? new byte[0] : wav(song.getString("md5"));
		});
		// the LRC text; empty when the song has none
		s.on("musicData/getlrc.php", req -> {
			JSONObject song = st.song(req.get("md5"));
			return song == null ? "" : song.optString("lyric", "");
		});
	}

	static int side(String size) {
		if ("small".equals(size)) {
			return 60;
		}
		if ("big".equals(size)) {
			return 240;
		}
		return 120;
	}

	/** An opaque RGB colour from a key. */
	static int colour(String key) {
		return key.hashCode() & 0xFFFFFF;
	}

	/** A side x side PNG of one colour. */
	static byte[] png(int side, int rgb) throws IOException {
		byte[] row = new byte[1 + side * 3];
		for (int x = 0; x < side; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < side; y++) {
			raw.write(row);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(side);
		d.writeInt(side);
		d.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** A WAV tone of STREAM_SECONDS, its pitch (200-800 Hz) from the md5. */
	static byte[] wav(String md5) {
		int n = SAMPLE_RATE * STREAM_SECONDS;
		double hz = 200 + Math.abs(md5.hashCode() % 600);
		byte[] out = new byte[44 + n];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
		}
		return out;
	}
}

package com.brirebex.musicclient.lyric;

import android.content.Context;

import com.brirebex.musicclient.googleplay.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sentences of an LRC file, in time order. A line may carry several time tags
 * ([mm:ss], [mm:ss.xx], [mm:ss.xxx] or [mm:ss:xx]) and then stands at each of those times;
 * [offset:ms] moves every time earlier by ms (later when negative); other header tags
 * ([ti:], [ar:], [al:], [by:]) and lines without a time tag are skipped.
 */
public class LyricsBody {

	private static final Pattern TIME = Pattern.compile("^(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?$");

	/** Why the last lyric could not be had; shown by ScrollLrcView in place of the lyric. */
	private static String sLastLrcErrorMsg;

	private final List<Sentence> mSentences = new ArrayList<Sentence>();

	private static class Sentence {
		final int time;
		final String text;

		Sentence(int time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	private LyricsBody() {
	}

	/** The lyric of an .lrc file, or null when the file is missing, unreadable or has no timed line. */
	public static LyricsBody getLyric(Context context, String filePath) {
		String text = null;
		if (filePath != null) {
			File file = new File(filePath);
			if (file.isFile()) {
				try {
					text = read(file);
				} catch (Exception e) {
					text = null;
				}
			}
		}
		if (text == null) {
			sLastLrcErrorMsg = context.getString(R.string.lrc_file_not_found);
			return null;
		}
		LyricsBody body = parse(text);
		if (body.getSentenceCnt() == 0) {
			sLastLrcErrorMsg = context.getString(R.string.lrc_none);
			return null;
		}
		return body;
	}

	/** Throws when no failure has been recorded; the caller then shows its own text. */
	public static String getLastLrcErrorMsg() {
		if (sLastLrcErrorMsg == null) {
			throw new IllegalStateException("no lyric error recorded");
		}
		return sLastLrcErrorMsg;
	}

	static void setLastLrcErrorMsg(String msg) {
		sLastLrcErrorMsg = msg;
	}

	public int getSentenceCnt() {
		return mSentences.size();
	}

	public String getSentenceText(int i) {
		return mSentences.get(i).text;
	}

	/** The sentence being sung at ms: the last one starting at or before it; -1 before the first. */
	public int getCurrentIndex(int ms) {
		int index = -1;
		for (int i = 0; i < mSentences.size(); i++) {
			if (mSentences.get(i).time <= ms) {
				index = i;
			} else {
				break;
			}
		}
		return index;
	}

	private static String read(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return new String(data, 0, n, "UTF-8");
		} finally {
			in.close();
		}
	}

	static LyricsBody parse(String text) {
		LyricsBody body = new LyricsBody();
		int offset = 0;
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		for (String line : text.split("\r\n|\n|\r")) {
			List<Integer> times = new ArrayList<Integer>();
			int pos = 0;
			while (pos < line.length() && line.charAt(pos) == '[') {
				int end = line.indexOf(']', pos);
				if (end < 0) {
					break;
				}
				String tag = line.substring(pos + 1, end).trim();
				Matcher m = TIME.matcher(tag);
				if (m.matches()) {
					int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
					String frac = m.group(3);
					if (frac != null) {
						ms += Integer.parseInt(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
					}
					times.add(ms);
				} else if (tag.toLowerCase().startsWith("offset:")) {
					try {
						offset = Integer.parseInt(tag.substring(7).trim().replace("+", ""));
					} catch (NumberFormatException e) {
						// a malformed offset is no offset
					}
				}
				pos = end + 1;
			}
			String sentence = line.substring(pos).trim();
			for (int t : times) {
				body.mSentences.add(new Sentence(t, sentence));
			}
		}
		if (offset != 0) {
			for (int i = 0; i < body.mSentences.size(); i++) {
				Sentence s = body.mSentences.get(i);
				body.mSentences.set(i, new Sentence(Math.max(0, s.time - offset), s.text));
			}
		}
		// stable: lines at the same time keep the file's order
		Collections.sort(body.mSentences, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
			}
		});
		return body;
	}
}

package com.brirebex.musicclient;

import android.icu.text.Transliterator;

/**
 * Pinyin helpers for sorting song and singer names by their spelling.
 */
public class PinyinComparator {

	public static class PinyinUtils {

		private static Transliterator sHanLatin;

		/**
		 * The first letter of each Chinese character's pinyin, lower case; other characters stay
		 * as they are. "周杰伦" gives "zjl", "Anna" gives "Anna".
		 */
		public static String converterToFirstSpell(String chines) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < chines.length(); i++) {
				char c = chines.charAt(i);
				if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
					String py = hanLatin().transliterate(String.valueOf(c));
					sb.append(py.length() > 0 ? Character.toLowerCase(py.charAt(0)) : c);
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		private static synchronized Transliterator hanLatin() {
			if (sHanLatin == null) {
				sHanLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
			}
			return sHanLatin;
		}
	}
}

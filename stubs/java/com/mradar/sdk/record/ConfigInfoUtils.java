package com.mradar.sdk.record;

/**
 * Stand-in for the maker's recognition SDK settings, which cannot be had here. TAG_RECOGNIZE
 * switches the background tagging of local music: off.
 */
public class ConfigInfoUtils {

	public static int TAG_RECOGNIZE = 0;
}

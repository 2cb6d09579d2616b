/*
 * Plain data holder for a play source's name, icon and URL.
 */
package com.brirebex.musicclient.googleplay;

class PlaySource {

	String name;
	String icon;
	String url;
}

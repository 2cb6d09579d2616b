/*
 * Hashes the first signing certificate of the named package with MD5 and writes the digest as
 * lowercase hex. It answers "" for an unknown package, for no signatures, or for any other
 * exception.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class MD5 {

	/** The MD5 of the package's first signing certificate in hex; empty when it has none. */
	public static String getSign(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			Signature sign = info.signatures[0];
			byte[] digest = MessageDigest.getInstance("MD5").digest(sign.toByteArray());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so %02x always gives two digits:
				// byte -1 becomes ff, and 10 becomes 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}

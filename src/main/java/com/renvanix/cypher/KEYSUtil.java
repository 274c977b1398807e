/*
 * Declares static native methods whose bodies come from the "transport" library, which the static
 * block loads when the class first initializes; if that load fails, so does the class.
 */
package com.renvanix.cypher;

public class KEYSUtil {

	public static native String genKeys();
	public static native boolean isNeedGenKeys();
	public static native String decriptCardKey(String sData);
	public static native boolean rsa_pk_verify(String outerbuf, String bsignature);
	public static native String getCardICCID();
	public static native void savePKey(String pubKeyFilePathName);
	static{System.loadLibrary("transport");}
	
}

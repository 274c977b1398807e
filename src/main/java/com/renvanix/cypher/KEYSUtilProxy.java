/*
 * Forwards each static call unchanged to the same-named native method of KEYSUtil and returns its
 * result as is, so the first call made here also triggers KEYSUtil's library load.
 */
package com.renvanix.cypher;

public class KEYSUtilProxy {
	public static String genKeys(){
		return KEYSUtil.genKeys();
	}
	public static boolean isNeedGenKeys(){
		return KEYSUtil.isNeedGenKeys();
	}
	public static String decriptCardKey(String sData){
		return KEYSUtil.decriptCardKey(sData);
	}
	public static boolean rsa_pk_verify(String outerbuf, String bsignature){
		return KEYSUtil.rsa_pk_verify(outerbuf, bsignature);
	}
	public static String getCardICCID(){
		return KEYSUtil.getCardICCID();
	}
	public static void savePKey(String pubKeyFilePathName){
		KEYSUtil.savePKey(pubKeyFilePathName);
	}
}

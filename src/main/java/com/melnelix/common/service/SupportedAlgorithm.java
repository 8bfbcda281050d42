/*
 * Lowercase algorithm identifiers shared by agreements and security settings: two digests, 3DES
 * and three RC2 variants.
 */
package com.melnelix.common.service;

public interface SupportedAlgorithm {
	public static final String _SHA1 = "sha1";
	public static final String _MD5 = "md5";
	public static final String _3DES = "3des";
	public static final String RC2_40 = "rc2_40";
	public static final String RC2_64 = "rc2_64";
	public static final String RC2_128 = "rc2_128";
}

/*
 * Digest algorithms for the message integrity check; the factory maps spec strings onto these.
 */
package com.melnelix.mule.modules.as2.common;

public enum MicAlgorithmEnum {

    sha1, md5
}

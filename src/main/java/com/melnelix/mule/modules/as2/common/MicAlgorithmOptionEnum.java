/*
 * The same digests plus none, which the factory assigns when the spec names neither.
 */
package com.melnelix.mule.modules.as2.common;

public enum MicAlgorithmOptionEnum {

    sha1, md5, none
}

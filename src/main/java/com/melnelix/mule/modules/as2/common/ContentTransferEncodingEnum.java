/*
 * Content transfer encoding options; Java identifiers cannot start with a digit, hence the leading
 * underscores.
 */
package com.melnelix.mule.modules.as2.common;

public enum ContentTransferEncodingEnum {

    _7bit, _8bit, base64, binary, quoted_printable
}

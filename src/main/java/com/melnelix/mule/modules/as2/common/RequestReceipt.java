package com.melnelix.mule.modules.as2.common;

public enum RequestReceipt {

    /**
     * No receipt, a signed receipt, or an unsigned receipt.
     */
    none, signed, unsigned
}
